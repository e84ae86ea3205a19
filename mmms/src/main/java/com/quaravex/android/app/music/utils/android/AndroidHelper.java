package com.quaravex.android.app.music.utils.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.utils.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class for Android specific operations.
 */
public final class AndroidHelper {

  /**
   * %1$s takes the package name. The store scheme is tried first and the web URL is the fallback.
   */
  public final static String APPLICATION_STORE_URI_FORMAT = "market://details?id=%1$s";
  public final static String APPLICATION_WEB_URI_FORMAT = "http://play.google.com/store/apps/details?id=%1$s";

  private AndroidHelper() {
  }

  /**
   * Retrieves the application version from the {@link Context}.
   *
   * @param context the {@link Context} instance.
   * @return the application version as {@link String} instance.
   */
  public static String getApplicationVersion( Context context ) {

    String result = null;
    PackageManager packageManager = context.getPackageManager();
    try {
      // Returns null if the package info cannot be read; the failure is logged.
      result = packageManager.getPackageInfo( context.getPackageName(), 0 ).versionName;
    } catch ( Exception e ) {
      Logger.error( R.string.androidHelper_failedToGetApplicationVersion, e );
    }
    return result;
  }

  /**
   * Parses the application <em>version</em> {@link String} instance and extracts the <em>major</em>
   * version.
   *
   * @param version the application <em>version</em> {@link String} instance.
   * @return the major version as an {@code int}.
   */
  public static int getMajorVersion( String version ) {

    // the result of the operation
    int result = -1;

    // the version fields
    String[] fields = version.split( "\\." );
    // split drops trailing empty strings, so a zero-length array only comes from a version made of
    // dots alone. A version without a dot yields one field and is parsed whole.
    if ( fields.length == 0 ) {
      Logger.error(
          R.string.androidHelper_failedToGetApplicationMajorVersion_versionDoesNotContainPoint, version
      );
    } else {
      try {
        result = Integer.parseInt( fields[0] );
      } catch ( NumberFormatException e ) {
        Logger.error(
            R.string.androidHelper_failedToGetApplicationMajorVersion_majorVersionNotInteger,
            e, version
        );
      }
    }
    // Gives -1 when no major version could be read: "3.2.1" gives 3, "beta" gives -1.
    return result;
  }

  /**
   * Reads the contents of the asset file specified by {@code assetFileName} argument.
   *
   * @param context       the {@link Context} instance.
   * @param assetFileName the name of the file in assets.
   * @return a {@link String} instance containing the contents of the asset file.
   * @throws IOException thrown if the asset file could not be opened or read.
   */
  public static String readAssetFileContents( Context context, String assetFileName )
      throws IOException {

    StringBuilder result = new StringBuilder();
    AssetManager assets = context.getAssets();
    // A failure to open propagates as is, before the try block, without the asset name added
    // below.
    InputStream inputStream = assets.open( assetFileName, AssetManager.ACCESS_STREAMING );
    // No charset is given, so the platform default is used.
    InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
    BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
    try {
      String line;
      while ( ( line = bufferedReader.readLine() ) != null ) {
        // general append and format
        result.append( line ).append( "\n" );
      }
      return result.toString();
    } catch ( IOException e ) {
      String msg =
          context.getString( R.string.androidHelper_failedToOpenAsset, assetFileName, e.getMessage() );
      // Read errors are rethrown with the asset name in the message and the cause kept.
      throw new IOException( msg, e );
    } finally {
      // Closing the buffered reader also closes the reader and stream beneath it.
      if ( bufferedReader != null ) {
        try {
          bufferedReader.close();
        } catch ( IOException e ) {
          Logger.error( e.getMessage(), e );
        }
      }
    }
  }

  /**
   * Launches Android market application installed on device to application update. If Android
   * market is not installed, device browser is opened with link to Android market page for the
   * application.
   *
   * @param targetActivity the {@link Context} instance.
   */
  public static void launchApplicationUpdate( Context targetActivity ) {

    // first try to launch Android Market
    String packageName = targetActivity.getPackageName();
    final Uri marketUri = Uri.parse( String.format( APPLICATION_STORE_URI_FORMAT, packageName ) );
    boolean success;
    try {
      Intent intent = new Intent( Intent.ACTION_VIEW, marketUri );
      targetActivity.startActivity( intent );
      success = true;
    } catch ( ActivityNotFoundException e ) {
      Logger.error(
          R.string.loginActivity_failedToLaunchApplicationUpdateWithStoreApp, e, marketUri
      );
      success = false;
    }

    // The browser is tried only when no app handles the store URI. If that fails as well, it is
    // only logged.
    if ( !success ) {
      // if unsuccessful Market launch, try to launch a browser
      final Uri marketWebUri = Uri.parse( String.format( APPLICATION_WEB_URI_FORMAT, packageName ) );
      try {
        Logger.info( R.string.loginActivity_launchingApplicationUpdateInBrowser, marketWebUri );
        Intent intent = new Intent( Intent.ACTION_VIEW, marketWebUri );
        targetActivity.startActivity( intent );
      } catch ( ActivityNotFoundException e ) {
        Logger.error(
            R.string.loginActivity_failedToLaunchApplicationUpdateWithWebBrowser, e, marketWebUri
        );
      }
    }
  }

  /**
   * Forces the Android Media Scanner to scan the given media file at the provided {@link Context}.
   * Does nothing if the file does not exist.
   *
   * @param context the {@link Context} on which the scanner will be started.
   * @param mediaFile the {@link File} instance representing the media file.
   */
  public static void startMediaScanner( Context context, File mediaFile ) {

    // A file that does not exist sends no broadcast.
    if ( mediaFile.exists() ) {

      Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      mediaScanIntent.setData( Uri.fromFile( mediaFile ) );
      context.sendBroadcast( mediaScanIntent );
    }

  }

  /**
   * Starts media player application for given audio file. If an Android application capable of
   * playing music is installed on device, it is launched to play back the file.
   *
   * @param context   the {@link Context}.
   * @param audioFile the file to play.
   */
  public static void startMediaPlayerForAudioFile( Context context, File audioFile ) {

    Intent intent = new Intent();
    intent.setAction( android.content.Intent.ACTION_VIEW );
    intent.setDataAndType( Uri.fromFile( audioFile ), "audio/*" );
    // Nothing is caught here, so ActivityNotFoundException reaches the caller when no app plays
    // audio.
    context.startActivity( intent );
  }

  /**
   * Launches a browser to open the given uri. Does nothing if a suitable browser application is not
   * found on device.
   *
   * @param context the {@link Context}.
   * @param uri     the uri of the web page to launch.
   */
  public static void launchUrlInBrowser( Context context, Uri uri ) {

    try {
      context.startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
    } catch ( ActivityNotFoundException e ) {
      // A missing browser is only logged, and the caller gets no signal.
      Logger.error( R.string.androidHelper_failedToLaunchBrowserForUrl, e );
    }
  }

}
