package com.quaravex.android.app.music.utils.connectivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.NetworkErrorActivity;
import com.quaravex.android.app.music.utils.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks network state, shows the network error screen, and forces traffic onto mobile data.
 */
public final class ConnectivityUtil {

  /**
   * null means the network callback has not fired yet. It is written from the callback and read by
   * the polling loop. Calls are serialized, so they do not overlap on it.
   */
  private static volatile Boolean hipriBindResult;
  private ConnectivityUtil() {

  }

  /**
   * Shows the {@link NetworkErrorActivity} if no network connectivity is detected or if could not
   * be determined. If network connectivity not revealed, logs on {@code warn} level, additionally
   * adding a call to
   * {@link com.quaravex.android.app.music.activities.NetworkErrorActivity}. For details see
   * {@link #showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(Activity, Fragment)} method.
   *
   * @param activity the host {@code Activity}.
   * @return {@code true} if a network connection is detected, {@code false} otherwise.
   */
  @SuppressLint("InlinedApi")
  public static boolean showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(Activity activity) {

    // A null fragment selects the activity-only log messages.
    return showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck( activity, null );
  }

  /**
   * Shows the {@link NetworkErrorActivity} if no network connectivity is detected or if could not
   * be determined. If network connectivity not revealed, logs on {@code warn} level, additionally
   * adding a call to
   * {@link com.quaravex.android.app.music.activities.NetworkErrorActivity}.
   *
   * @param activity the host {@code Activity}.
   * @param fragment the host {@link Fragment}.
   * @return {@code true} if a network connection is detected, {@code false} otherwise.
   */
  @SuppressLint("InlinedApi")
  public static boolean showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(Activity activity,
      Fragment fragment) {

    // the method result
    boolean result = false;
    // get the connectivity service
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(
          Context.CONNECTIVITY_SERVICE );
      // From Lollipop, any connected network counts whatever its type. Before, only mobile data
      // and WiFi are checked.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        result = false;
        Network[] allNetworks = connectivityManager.getAllNetworks();
        for (Network network : allNetworks) {
          NetworkInfo networkInfo = connectivityManager.getNetworkInfo( network );
          // One connected network is enough. The loop runs on, but result never goes back to
          // false.
          if (networkInfo != null && networkInfo.getState().equals( NetworkInfo.State.CONNECTED)) {
            result = true;
          }
        }
      } else {
        // get the mobile data network state
        NetworkInfo mobileDataNetworkInfo = connectivityManager.getNetworkInfo(
            ConnectivityManager.TYPE_MOBILE );
        if ( mobileDataNetworkInfo != null
            && mobileDataNetworkInfo.getState() == NetworkInfo.State.CONNECTED ) {
          result = true;
        } else {
          result = false;
        }
        if ( !result ) {
          // if mobile data is not active, check for WiFi
          NetworkInfo wiFiNetworkInfo = connectivityManager.getNetworkInfo(
              ConnectivityManager.TYPE_WIFI );
          result = wiFiNetworkInfo != null && wiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
      }
      if ( !result ) {
        // the else case - network error - does not need to do anything, since the activity starts it
        // in the if block
        if ( fragment == null ) {
          Logger.warn(
              R.string.connectivityUtil_noConnectivityOnActivityLaunchingNetworkErrorScreen,
              activity.getClass()
                      .getSimpleName()
          );
        } else {
          Logger.warn(
              R.string.connectivityUtil_noConnectivityOnFragmentLaunchingNetworkErrorScreen,
              activity.getClass()
                      .getSimpleName(), fragment.getClass()
                                                .getSimpleName()
          );
        }
      }
    } catch ( Exception e ) {
      // the result keeps the value reached before the error
      if ( fragment == null ) {
        Logger.error( R.string.connectivityUtil_failedToCheckConnectivityFromActivity, e,
            activity.getClass()
                    .getSimpleName()
        );
      } else {
        Logger.error( R.string.connectivityUtil_failedToCheckConnectivityFromFragment, e,
            activity.getClass()
                    .getSimpleName(), fragment.getClass()
                                              .getSimpleName()
        );
      }
    }
    // Also reached after an exception, so a failed check shows the error screen unless a
    // connection was already found.
    if ( !result ) {
      // no network connection - start NetworkErrorActivity and reset the current activity task
      Intent intent = new Intent( activity, NetworkErrorActivity.class );
      // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11; older versions fall back to CLEAR_TOP.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
      } else {
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
      }
      activity.startActivity( intent );
      // The calling activity is finished, so a caller that gets false should stop using it.
      activity.finish();

    }
    return result;
  }

  /**
   * Checks if currently <em>active</em> network connection is <b>mobile data</b> network.
   *
   * @param context the {@code Context} instance on which to check for network connectivity.
   * @return {@code true} if the current active network is mobile data, {@code false} otherwise.
   */
  public static boolean isActiveNetworkMobileData(Context context) {

    return isActiveNetworkOfType( context, ConnectivityManager.TYPE_MOBILE );
  }

  /**
   * Checks if currently active network connection is <b>WiFi</b> netwok.
   *
   * @param context the {@code Context} instance on which to check for network connectivity.
   * @return {@code true} if the current active network is WiFi, {@code false} otherwise.
   */
  public static boolean isActiveNetworkWiFi(Context context) {

    return isActiveNetworkOfType( context, ConnectivityManager.TYPE_WIFI );
  }

  /**
   * Checks if currently active network connection is connected and of the given type.
   *
   * @param context the {@code Context} instance on which to check for network connectivity.
   * @param type    the type of the network as defined in {@link ConnectivityManager}
   * @return {@code true} is the  active network is of type given as {@code type} argument, {@code
   * false} otherwise.
   */
  private static boolean isActiveNetworkOfType(Context context, int type) {

    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE );
    NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
    // True only when there is an active network, it is connected, and its type matches.
    return !(activeNetworkInfo == null || !activeNetworkInfo.isConnected())
        && activeNetworkInfo.getType()
        == type;
  }

  /**
   * Requests Android to start a dedicated network for the given {@code hostName} or its
   * IPv4 representation.
   *
   * @param hostName           the remote host for which to create a dedicated network.
   * @return {@code true} If the request succeeded, {@code false} otherwise.
   */
  @TargetApi( 22 )
  public static boolean forceMobileConnectionForAddressBeforeM( Context context, String hostName ) {

    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE );

    boolean result;
    if ( connectivityManager == null ) {
      result = false;
      Logger.debug(
          R.string.connectivityUtil_forceMobileConnectionForAddress_connectivityManagerNull
      );
    } else if ( connectivityManager.getActiveNetworkInfo() == null ) {
      result = false;
      Logger.debug(
          R.string.connectivityUtil_forceMobileConnectionForAddress_connectivityManagerNull
      );
    } else {
      NetworkInfo mobileHiPriNetworkInfo = connectivityManager.getNetworkInfo(
          ConnectivityManager.TYPE_MOBILE_HIPRI );
      if ( mobileHiPriNetworkInfo == null ) {
        result = false;
        Logger.debug(
            R.string.connectivityUtil_forceMobileConnectionForAddress_mobileHiPriNotSupported
        );
      } else {
        NetworkInfo.State mobileHiPriState = mobileHiPriNetworkInfo.getState();
        Logger.debug(
            R.string.connectivityUtil_forceMobileConnectionForAddress_mobileHiPriState,
            mobileHiPriState
        );
        // An existing or pending hipri connection counts as success without requesting a route to
        // the host.
        if ( mobileHiPriState == NetworkInfo.State.CONNECTED
            || mobileHiPriState == NetworkInfo.State.CONNECTING ) {
          result = true;
          Logger.debug(
              R.string.connecvitityUtil_forceMobileConnectionForAddress_mobileHiPriAlreadyConnectedOrConnecting
          );
        } else {
          // The code reads -1 as failure and 0 as already enabled. Any other value means a request
          // was started that must be waited for.
          int startUsingResult = connectivityManager.startUsingNetworkFeature(
              ConnectivityManager.TYPE_MOBILE, "enableHIPRI"
          );
          Logger.debug(
              R.string.connectivityUtil_forceMobileConnectionForAddress_startUsingMobileHiPriResult,
              startUsingResult
          );
          if ( -1 == startUsingResult ) {
            result = false;
            Logger.error(
                R.string.connectivityUtil_forceMobileConnectionForAddress_failedStartUsingMobileHiPri,
                startUsingResult
            );
          } else if ( 0 == startUsingResult ) {
            result = true;
            Logger.debug(
                R.string.connectivityUtil_forceMobileConnectionForAddress_mobileHiPriIsAlreadyEnabled
            );
          } else {
            int hostAddress;
            Logger.debug(
                R.string.connectivityUtil_forceMobileConnectionForAddress_lookingUpHost, hostName
            );
            hostAddress = resolveHostToIpv4( hostName );
            if ( -1 == hostAddress ) {
              result = false;
              Logger.error(
                  R.string.connectivityUtil_forceMobileConnectionForAddress_failedToLookupHost,
                  hostName
              );
            } else {
              // At most 8 reads with 7 sleeps of 500 ms between them, about 3.5 s in all.
              long WAKE_UP_SLEEP_TIME = 500;
              long MAX_WAKEUP_TRIES = 8;
              int wakevUpTries = 0;
              NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
              try {
                do {
                  Logger.debug(
                      R.string.connectivityUtil_forceMobileConnectionForAddress_waitingForMobileHiPriWakeUpStep,
                      wakevUpTries,
                      MAX_WAKEUP_TRIES, WAKE_UP_SLEEP_TIME
                  );
                  if ( wakevUpTries > 0 ) {
                    // first time does not sleep
                    Thread.sleep( WAKE_UP_SLEEP_TIME );
                  }
                  mobileHiPriNetworkInfo = connectivityManager.getNetworkInfo(
                      ConnectivityManager.TYPE_MOBILE_HIPRI );
                  networkState = mobileHiPriNetworkInfo.getState();
                  wakevUpTries++;
                } while ( wakevUpTries < MAX_WAKEUP_TRIES && networkState != NetworkInfo.State.CONNECTED );
                // Only a network that never reached CONNECTED takes this branch.
                if ( networkState != NetworkInfo.State.CONNECTED ) {
                  Logger.warn(
                      R.string.connectivityUtil_forceMobileConnectionForAddress_failedToWakeUpMobileHiPriMaxTriesReached,
                      MAX_WAKEUP_TRIES
                  );
                  return false;
                } else {
                  Logger.debug(
                      R.string.connectivityUtil_forceMobileConnectionForAddress_mobileHiPriWokeUp
                  );
                }

              } catch ( InterruptedException e ) {
                Logger.warn(
                    R.string.connectivityUtil_forceMobileConnectionForAddress_failedToWakeUpMobileHiPriExecutionInterrupted
                );
              }
              // Reached after the network woke or after an interrupted wait. The host is passed as
              // the int built by resolveHostToIpv4.
              result =
                  connectivityManager.requestRouteToHost( ConnectivityManager.TYPE_MOBILE_HIPRI,
                      hostAddress );
              Logger.debug(
                  R.string.connectivityUtil_forceMobileConnectionForAddress_requestResultToHostResult,
                  result
              );
              if ( !result ) {
                Logger.error(
                    R.string.connectivityUtil_forceMobileConnectionForAddress_failedToRequestRouteToHost,
                    hostName
                );
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Requests Android to bind the process to a mobile data network with internet capability.
   *
   * @return {@code true} If the request succeeded, {@code false} otherwise.
   */
  @TargetApi( Build.VERSION_CODES.M )
  public static synchronized boolean forceMobileConnectionForAddressFromM(Context context) {

    final ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

    if ( connectivityManager == null ) {
      Logger.debug( R.string.connectivityUtil_forceMobileConnectionForAddress_connectivityManagerNull );
      return false;
    }

    final NetworkRequest.Builder request = new NetworkRequest.Builder();
    request.addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET );
    request.addTransportType( NetworkCapabilities.TRANSPORT_CELLULAR );

    // Cleared before registering, so a value left by an earlier call is not taken as this call's
    // result.
    hipriBindResult = null;
    final ConnectivityManager.NetworkCallback networkCallback =
        new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(Network network) {

            // Binding sends all of the process's traffic through this network. It outlasts the
            // callback's unregistration below.
            hipriBindResult = connectivityManager.bindProcessToNetwork( network );
          }
        };
    connectivityManager.registerNetworkCallback( request.build(), networkCallback );

    // Same budget as before M: up to 8 checks and about 3.5 s of sleeping.
    final long WAKE_UP_SLEEP_TIME = 500;
    final long MAX_WAKEUP_TRIES = 8;
    int wakeUpTries = 0;

    try {
      do {
        Logger.debug(R.string.connectivityUtil_forceMobileConnectionForAddress_waitingForMobileHiPriWakeUpStep,
            wakeUpTries,
            MAX_WAKEUP_TRIES, WAKE_UP_SLEEP_TIME);
        if (wakeUpTries > 0)
          Thread.sleep(WAKE_UP_SLEEP_TIME);
        wakeUpTries++;
      } while ((wakeUpTries < MAX_WAKEUP_TRIES && hipriBindResult == null));
      // Only a bind result that never arrived ends here with false.
      if (hipriBindResult == null) {
        Logger.warn(
            R.string.connectivityUtil_forceMobileConnectionForAddress_failedToWakeUpMobileHiPriMaxTriesReached,
            MAX_WAKEUP_TRIES
        );
        connectivityManager.unregisterNetworkCallback( networkCallback );
        return false;
      } else {
        Logger.debug(R.string.connectivityUtil_forceMobileConnectionForAddress_mobileHiPriWokeUp);
      }

    } catch ( InterruptedException e ) {
      Logger.warn( R.string.connectivityUtil_forceMobileConnectionForAddress_failedToWakeUpMobileHiPriExecutionInterrupted );
    }

    // An interrupted wait before the callback fired counts as failure.
    if (hipriBindResult == null) {
      hipriBindResult = false;
    }
    connectivityManager.unregisterNetworkCallback(networkCallback);
    return hipriBindResult;
  }

  /**
   * From M the destination is unused, since binding applies to the whole process and not to one
   * host.
   */
  public static boolean forceMobileConnectionForAddress(Context context, String destinationAddress) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return forceMobileConnectionForAddressFromM(context);
    } else {
      return forceMobileConnectionForAddressBeforeM(context, destinationAddress);
    }
  }

  /**
   * Resolves host address as an IPv4 {@code int}.
   *
   * @param address the host address to resolve.
   * @return the IPv4 representation of {@code address} as an {@code int} number.
   */
  private static int resolveHostToIpv4(String address) {

    // the result
    int result = -1;
    // the address as INetAddress
    InetAddress destinationAddress;

    try {
      destinationAddress = InetAddress.getByName( address );
    } catch ( UnknownHostException e ) {
      return result;
    }

    // retrieve the IP bytes
    byte[] destinationAddressBytes = destinationAddress.getAddress();

    // The & 0xFF masks turn signed bytes into 0..255 so the shifts do not sign-extend. Only the
    // first four bytes are read.
    int b0 = (int) destinationAddressBytes[3] & 0xFF;
    int b1 = (int) destinationAddressBytes[2] & 0xFF;
    int b2 = (int) destinationAddressBytes[1] & 0xFF;
    int b3 = (int) destinationAddressBytes[0] & 0xFF;

    result = (int) ( (b1 << 16) | (b2 << 8) | b3 );
    result = result | (b0 << 24);

    return result;
  }
}
