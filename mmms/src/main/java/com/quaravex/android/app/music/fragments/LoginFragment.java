/*
 * Runs the login screen, which after a version check tries a cached access token, then an SMS code
 * taken from the launch URI, then an SMS token request whose code arrives by local broadcast, and
 * falls back to manual forms for MSISDN, SMS code or password. Each step starts an intent service,
 * and its result comes back through onReceiveResult, which routes by service name and, for logins,
 * by the codeType extra. The retained DataFragment holds the login mode, the UI mode and flags
 * such as whether a token was requested or the manual form was shown, so a rotation neither
 * repeats the request nor loses the form. A Handler timeout switches to manual SMS code entry when
 * no SMS arrives in time, and the receiver cancels that timeout when one does. Any successful
 * login starts MainActivity with the launch intent's extras, action and data, then finishes this
 * activity.
 */
package com.quaravex.android.app.music.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.GetSMSTokenIntentService;
import com.quaravex.android.app.music.communication.services.LoginIntentService;
import com.quaravex.android.app.music.communication.services.UpdateInfoIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.utils.telephony.TelephonyUtil;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontEditText;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * Needs a host activity that implements OnFragmentInteractionListener, and reads the stored
 * msisdn, accessToken, accessTokenExpirationDate and password through the sharedPreferences field.
 */
public class LoginFragment extends AbstractLoginFragment
{
    /**
     * 15 * 1000 = 15000 ms: how long scheduleSmsTimeout waits for the SMS before the runnable
     * shows manual SMS code entry.
     */
    private static final int SMS_TIMEOUT_IN_MILLISECONDS = 15 * 1000;

    /**
     * Found or created under the tag "data" by initDataFragment; because it is retained, the same
     * instance and its flags are seen again after a rotation.
     */
    private DataFragment dataFragment;
    private String dataFragmentTag = "data";

    private CustomFontTextView infoTextView;
    private View errorBox;
    private CustomFontTextView errorBoxMessage;
    private CustomFontEditText msisdnEditText;
    private CustomFontEditText passwordEditText;
    private CustomFontEditText smsCodeEditText;
    private CustomFontButton getSmsCodeButton;
    private CustomFontButton loginButton;
    private CustomFontTextView loginModePasswordLink;
    private CustomFontTextView loginModeSmsCodeLink;
    /**
     * Replaced by a new instance for each tracked login event before its page name is set and
     * sent.
     */
    private ATParams tagParams;

    /**
     * Requests an SMS code on done, go, send, an unspecified action or an Enter key event;
     * returning false lets the default editor handling go on as well. In the password form this
     * field's IME option is NEXT, which none of these checks match, so there the keyboard action
     * moves focus instead of requesting a code.
     */
    private TextView.OnEditorActionListener msisdnEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                submitMsisdnForSmsCode();
            return false;
        }
    };

    /**
     * Same action set as the MSISDN listener, but it submits the login form, which then follows
     * the current login mode.
     */
    private TextView.OnEditorActionListener passwordEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                submitLogin();
            return false;
        }
    };

    /**
     * Same action set again; the code typed here is sent through submitLogin in SMS_CODE login
     * mode.
     */
    private TextView.OnEditorActionListener smsCodeEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                submitLogin();
            return false;
        }
    };

    /**
     * Created with the looper of the thread that builds the fragment; the timeout runnable is
     * posted to it and cancelled on it.
     */
    private final Handler handler = new Handler();

    // Shows the sms code entry once no sms arrived in time.
    private Runnable smsTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Swallowing is turned off here, and showManualLogin also turns processing off, so the
            // receiver only logs an SMS that arrives after the timeout.
            MmmsApplication.getInstance().setSmsSwallowEnabled(false);
            dataFragment.setLoginMode(LoginMode.SMS_CODE);
            dataFragment.setUiMode(UiMode.SMS_CODE);
            showManualLogin(false);
        }
    };

    /**
     * Receives local broadcasts with action "smsCodeReceived" and reads the code from the
     * "smsCode" extra. A code is used only while processing is enabled; then the pending timeout
     * is cancelled and the code is sent with the cached MSISDN.
     */
    private final BroadcastReceiver smsCodeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String smsCode = intent.getStringExtra("smsCode");
            if (smsCode == null)
                Logger.debug(R.string.loginActivity_smsCodeIsNull);
            else
            {
                Logger.debug(R.string.loginActivity_smsCodeReceived, Constants.Resources.undisclose(smsCode));

                if (!dataFragment.isSmsProcessingEnabled())
                    Logger.info(R.string.loginActivity_smsProcessingDisabled, Constants.Resources.undisclose(smsCode));
                else
                {
                    Logger.info(R.string.loginActivity_smsProcessingEnabled, Constants.Resources.undisclose(smsCode));
                    // Late SMS receiving:
                    // This will stop the timeout if it is not yet expired.
                    handler.removeCallbacks(smsTimeoutRunnable);

                    // Marks the attempt as automatic, so a failed login goes to the password form
                    // rather than back to SMS code entry.
                    dataFragment.setManualLoginAttempt(false);
                    String msisdn = sharedPreferences.getString("msisdn", null);
                    loginWithSmsCode(msisdn, smsCode);
                }
            }
        }
    };

    /**
     * Takes no arguments; all state comes from the retained data fragment and shared preferences.
     */
    public static LoginFragment newInstance()
    {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The data fragment must exist before any check below reads its flags.
        initDataFragment();

        // The rest of the start-up runs only when this call returns true.
        if (ConnectivityUtil.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(getActivity()))
        {
            // This step is skipped if the screen rotated and manual login is already displayed;
            // onViewCreated shows the form again once the view exists.
            if (dataFragment.isManualLoginAlreadyDisplayed())
            {
            }
            else
            {
                // Registered here and unregistered in onDetach, so a code can be received while
                // the loading screen waits for the SMS.
                registerSmsReceiver();

                dataFragment.setSmsProcessingEnabled(true);

                // Rotating the screen shall not result in another request for an SMS token.
                if (!dataFragment.isSmsTokenAlreadyRequested())
                {
                    // commit writes synchronously, so the stored JSESSIONID entry is gone before
                    // the version request starts.
                    sharedPreferences.edit().remove("JSESSIONID").commit();
                    // The launch URI is handled by this flow, so onResume does not submit it too.
                    dataFragment.handledLaunchUri = getActivity().getIntent().getData();
                    // Its result arrives in onRequiredMajorVersionResultReceived, which goes on to
                    // the cached token check.
                    requestRequiredMajorVersion();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // onCreate runs before this. Swallowing stays on only while a requested SMS is still
        // awaited, as after a rotation; otherwise requestSmsToken turns it on again.
        final boolean smsAwaited = dataFragment.isSmsTokenAlreadyRequested() && dataFragment.isSmsProcessingEnabled();
        MmmsApplication.getInstance().setSmsSwallowEnabled(smsAwaited);
        bindViews();

        // Loading is shown first. If the manual form was already displayed before a rotation, it
        // is drawn again without an error box. Otherwise the timeout is scheduled only while an
        // SMS is awaited; onDetach cancelled the old one, so a rotation restarts the full
        // 15-second wait.
        showLoading();

        if (dataFragment.isManualLoginAlreadyDisplayed())
            showManualLogin(false);
        else if (smsAwaited)
            scheduleSmsTimeout();


    }

    /**
     * Looks up the data fragment by tag in the activity's fragment manager and adds a new one when
     * none exists. After a rotation the lookup returns the instance kept by setRetainInstance. The
     * field holds the new instance at once, even though commit only schedules the add.
     */
    private void initDataFragment()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dataFragment = (DataFragment) fm.findFragmentByTag(dataFragmentTag);

        if (dataFragment == null)
        {
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, dataFragmentTag).commit();
        }
    }

    /**
     * Must run after the view exists, since each lookup goes through getView(); it wires the three
     * editor listeners and the four click listeners.
     */
    private void bindViews()
    {
        infoTextView = (CustomFontTextView) getView().findViewById(R.id.infoTextView);
        errorBox = getView().findViewById(R.id.errorBox);
        errorBoxMessage = (CustomFontTextView) getView().findViewById(R.id.errorBoxMessage);

        msisdnEditText = (CustomFontEditText) getView().findViewById((R.id.msisdnEditText));
        msisdnEditText.setOnEditorActionListener(msisdnEditorActionListener);
        passwordEditText = (CustomFontEditText) getView().findViewById((R.id.passwordEditText));
        passwordEditText.setOnEditorActionListener(passwordEditorActionListener);
        smsCodeEditText = (CustomFontEditText) getView().findViewById((R.id.smsCodeEditText));
        smsCodeEditText.setOnEditorActionListener(smsCodeEditorActionListener);

        getSmsCodeButton = (CustomFontButton) getView().findViewById(R.id.getSmsCodeButton);
        loginButton = (CustomFontButton) getView().findViewById(R.id.loginButton);
        loginModePasswordLink = (CustomFontTextView) getView().findViewById(R.id.loginModePasswordLink);
        loginModeSmsCodeLink = (CustomFontTextView) getView().findViewById(R.id.loginModeSmsCodeLink);

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLoginButtonClick();
            }
        });

        getSmsCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onGetSmsCodeButtonClick();
            }
        });

        loginModePasswordLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLoginModePasswordLinkClick();
            }
        });

        loginModeSmsCodeLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLoginModeSmsCodeLinkClick();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }


    /**
     * Forwards the URI to the attached listener, and does nothing once onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity when it does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // If rotated, the sms arrived in the activity underneath,
        // it will not be swallowed when manual login is showing and no sms is expected.
        dataFragment.setSmsProcessingEnabled(false);
        // Cancels a pending timeout so the runnable cannot switch modes or touch views after
        // detaching.
        handler.removeCallbacks(smsTimeoutRunnable);

        // Passes the on-destroy message resource for the warning that unregisterSmsReceiver logs
        // on failure.
        unregisterSmsReceiver(R.string.loginActivity_failedToUnregisterSmsCodeReceiverOnDestroy);
        mListener = null;

    }

    /**
     * Casts the host activity to AbstractActivity; hideLoading calls this each time the form
     * becomes visible.
     */
    private void addActivityToolbar(){
        ((AbstractActivity)getActivity()).addToolbar();
    }

    /**
     * Inflates the manual_login menu before calling the superclass.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater)
    {
        inflater.inflate(R.menu.manual_login, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent)
    {

    }

    @Override
    protected void handleHandlerMessage(Object message)
    {

    }

    /**
     * Routes each service result by name: SMS token, version check or login. Results from any
     * other service are ignored.
     */
    @Override
    public void onReceiveResult(int resultCode,
                                Bundle resultData,
                                String intentServiceName)
    {
        if (GetSMSTokenIntentService.NAME.equals(intentServiceName))
        {
            onSmsTokenResult(resultCode, resultData);
        }
        else if (UpdateInfoIntentService.NAME.equals(intentServiceName))
        {
            onRequiredMajorVersionResultReceived(resultCode, resultData);
        }
        else if (LoginIntentService.NAME.equals(intentServiceName))
        {
            onLoginResult(resultCode, resultData);
        }
    }

    /**
     * Lets the superclass handle the version result first; the login flow then continues with the
     * cached token check.
     */
    @Override
    protected void onRequiredMajorVersionResultReceived(int resultCode, Bundle resultData)
    {
        super.onRequiredMajorVersionResultReceived(resultCode, resultData);

        continueAfterVersionCheck();
    }

    private void continueAfterVersionCheck()
    {
        tryCachedAccessToken();
    }

    /**
     * Dispatches login results by the codeType string in the result bundle; an unknown or missing
     * type leaves the screen as it is.
     */
    private void onLoginResult(int resultCode, Bundle resultData)
    {
        final String codeType = resultData.getString("codeType");
        if ("ACCESS_TOKEN".equals(codeType))
        {
            onAccessTokenResult(resultCode, resultData);
        }
        else if ("SMS_CODE".equals(codeType))
        {
            onSmsCodeLoginResult(resultCode, resultData);
        }
        else if ("PASSWORD".equals(codeType))
        {
            onPasswordLoginResult(resultCode, resultData);
        }
    }

    /**
     * A valid cached token is tried first with the UI mode INVALID, since no form is shown while
     * it runs; without one, the launch intent decides the next step.
     */
    private void tryCachedAccessToken()
    {
        final boolean hasCachedAccessToken = hasValidCachedAccessToken();
        if (hasCachedAccessToken)
        {
            dataFragment.setLoginMode(LoginMode.ACCESS_TOKEN);
            dataFragment.setUiMode(UiMode.INVALID);
            final String accessToken = sharedPreferences.getString("accessToken", null);
            final String msisdn = sharedPreferences.getString("msisdn", null);
            loginWithAccessToken(accessToken, msisdn);
        }
        else
        {
            loginFromLaunchIntent();
        }
    }

    /**
     * Returns true only when msisdn, accessToken and an expiration date are all stored and the
     * date lies more than one day ahead; the Long.MIN_VALUE default marks a missing date. Example:
     * a token expiring 12 hours from now gives expiration minus 86400000 ms, which is 12 hours in
     * the past and so less than now, so it counts as expired; one expiring in 48 hours is still
     * valid.
     */
    private boolean hasValidCachedAccessToken()
    {
        final String msisdn = sharedPreferences.getString("msisdn", null);
        final String accessToken = sharedPreferences.getString("accessToken", null);
        final long expirationDateInMillis = sharedPreferences.getLong("accessTokenExpirationDate", Long.MIN_VALUE);

        final boolean hasCachedAccessToken;
        if (msisdn != null && accessToken != null && expirationDateInMillis != Long.MIN_VALUE)
        {
            final long nowInMillis = System.currentTimeMillis();
            // The token is treated as expired one day before its expiration date.
            if (expirationDateInMillis - 86400000L < nowInMillis)
            {
                hasCachedAccessToken = false;
                Logger.info(R.string.loginActivity_cachedAccessTokenExpired,
                        Constants.Resources.undisclose(accessToken),
                        expirationDateInMillis,
                        86400000L,
                        nowInMillis);
            }
            else
            {
                hasCachedAccessToken = true;
                Logger.info(R.string.loginActivity_cachedAccessTokenFoundAndValid,
                        Constants.Resources.undisclose(accessToken),
                        expirationDateInMillis,
                        86400000L,
                        nowInMillis);
            }
        }
        else
        {
            hasCachedAccessToken = false;
            Logger.info(R.string.loginActivity_cachedAccessTokenNotFound);
        }

        return hasCachedAccessToken;
    }

    /**
     * Starts the login service with the token; its result is handled by onAccessTokenResult once
     * onLoginResult sees the ACCESS_TOKEN type.
     */
    private void loginWithAccessToken(String accessToken,
                                      String msisdn)
    {
        Intent intent = LoginIntentService.newAccessTokenIntent(getActivity(), msisdn, accessToken);
        startIntentServiceForResult(intent);
    }

    /**
     * A rejected token is tracked, and the flow falls back to the launch URI or a fresh SMS token
     * request, as on a first start without a token.
     */
    private void onAccessTokenResult(int resultCode, Bundle resultData)
    {
        final boolean loginSuccess = Activity.RESULT_OK == resultCode;

        if (loginSuccess)
            onLoginSuccess();
        else {
            tagParams = new ATParams();
            tagParams.setPage("Login failed - AccessToken");
            tagParams.xt_sendTag();
            this.loginFromLaunchIntent();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Uri launchDeeplinkData = getActivity().getIntent().getData();
        // The login starts only when both the scheme and the authority match the configured SMS
        // code deep link resources and the URI was not handled before; other URIs are ignored here.
        if((launchDeeplinkData != null) && (launchDeeplinkData.getScheme().equals(getString(R.string.deeplink_scheme_sms_code))) && (launchDeeplinkData.getAuthority().equals(getString(R.string.deeplink_url_sms_code))) && !launchDeeplinkData.equals(dataFragment.handledLaunchUri)) {
            // loginWithUri records this URI as handled, so later resumes with the same intent do
            // not start a second login.
            this.loginWithUri(launchDeeplinkData);
            Logger.info("Login with sms link " + Constants.Resources.undisclose(launchDeeplinkData.toString()));
            showLoading();
        }
    }

    /**
     * Any launch URI is treated as an SMS code link, whatever its scheme; only when there is none
     * does the SMS token request start.
     */
    private void loginFromLaunchIntent()
    {
        Uri launchIntentData = getActivity().getIntent().getData();
        if (launchIntentData != null)
            loginWithUri(launchIntentData);
        else
            ensureMobileDataThenRequestSmsToken();
    }

    /**
     * Sends the value that URLBuilder.getLastPathElement returns for the URI as the SMS code,
     * together with the cached MSISDN. The attempt counts as automatic, so a failure shows the
     * password form.
     */
    private void loginWithUri(Uri uri)
    {
        Logger.info(R.string.loginActivity_applicationLaunchedWithUri, Constants.Resources.undisclose(uri.toString()));
        dataFragment.setManualLoginAttempt(false);
        dataFragment.handledLaunchUri = uri;
        final String msisdn = sharedPreferences.getString("msisdn", null);
        final String smsCode = URLBuilder.getLastPathElement(uri);
        loginWithSmsCode(msisdn, smsCode);
    }

    /**
     * Sends the SMS token request without an MSISDN when the active network is mobile data, or
     * when a mobile route to the OAuth host can be forced. Forcing runs in doInBackground off the
     * main thread, and onPostExecute continues on the main thread. If forcing fails, the request
     * falls back to an MSISDN lookup.
     */
    private void ensureMobileDataThenRequestSmsToken()
    {
        if (ConnectivityUtil.isActiveNetworkMobileData(getActivity()))
            requestSmsToken((String) null);
        else
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                    return forceMobileConnectionToOAuth(params);
                }

                @Override
                protected void onPostExecute(Boolean success)
                {
                    onMobileConnectionForced(success);
                }

                protected Boolean forceMobileConnectionToOAuth(Void... params)
                {
                    return ConnectivityUtil.forceMobileConnectionForAddress(getActivity(), Constants.OAUTH_HOST);
                }

                protected void onMobileConnectionForced(Boolean forced)
                {
                    if (forced)
                        requestSmsToken((String) null);
                    else
                        requestSmsTokenWithMsisdnLookup();

                }
            }.execute();
        }
    }

    /**
     * Prefers the cached MSISDN over the one TelephonyUtil reads from the device; when both are
     * null or empty, the user must type the number in the MSISDN form.
     */
    private void requestSmsTokenWithMsisdnLookup()
    {
        final String msisdn;
        final String cachedMsisdn = sharedPreferences.getString("msisdn", null);
        if (!StringUtil.isNullOrEmpty(cachedMsisdn))
        {
            msisdn = cachedMsisdn;
        }
        else
            msisdn = TelephonyUtil.getMsisdn(getActivity());


        if (!StringUtil.isNullOrEmpty(msisdn))
            requestSmsToken(msisdn);
        else
        {
            showMsisdnLoginMode();
        }
    }

    /**
     * Login mode SMS_CODE with UI mode MSISDN: the user enters a number and asks for a code, and
     * validateForm checks only the number field.
     */
    private void showMsisdnLoginMode()
    {
        dataFragment.setLoginMode(LoginMode.SMS_CODE);
        dataFragment.setUiMode(UiMode.MSISDN);
        showManualLogin(false);
    }

    /**
     * Sets up the number form: the get-code button instead of the login button, plus a link to
     * password mode. The DONE IME option makes the keyboard action request the code.
     * TelephonyUtil.getMsisdn is evaluated as the default even when a cached number exists, but
     * the cached value wins.
     */
    private void showMsisdnForm()
    {
        infoTextView.setText(getString(R.string.please_login_with_msisdn));
        msisdnEditText.setVisibility(View.VISIBLE);
        msisdnEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setVisibility(View.GONE);
        smsCodeEditText.setVisibility(View.GONE);
        getSmsCodeButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        loginModePasswordLink.setVisibility(View.VISIBLE);
        loginModeSmsCodeLink.setVisibility(View.GONE);

        final String cachedMsisdn = sharedPreferences.getString("msisdn", TelephonyUtil.getMsisdn(getActivity()));
        if (!StringUtil.isNullOrEmpty(cachedMsisdn))
        {
            msisdnEditText.setText(cachedMsisdn);
        }
    }

    /**
     * Takes the same path as the keyboard action on the MSISDN field.
     */
    public void onGetSmsCodeButtonClick()
    {
        submitMsisdnForSmsCode();
    }

    /**
     * An empty number field shows the form error and keeps the form; otherwise loading replaces
     * the form and the typed number is sent.
     */
    private void submitMsisdnForSmsCode()
    {
        final boolean formValid = validateForm();
        if (!formValid)
        {
            showErrorMessage(R.string.error_box_message_form);
            showErrorBox();

        }
        else
        {
            showLoading();
            requestSmsToken(msisdnEditText.getText().toString());
        }
    }

    /**
     * Marks the token as requested, so a rotation does not send it again, and turns on processing
     * and swallowing so the receiver acts on the arriving code. A null or empty MSISDN selects the
     * intent without a number; onSmsTokenResult reads the calledWithMsisdn flag of the result to
     * choose its fallback.
     */
    private void requestSmsToken(String msisdn)
    {
        dataFragment.setSmsTokenAlreadyRequested(true);

        // The token request and swallowing an incoming sms code shall only be enabled if
        // the screen displaying the launcher / login screen or the manual login is actually "in front".
        dataFragment.setSmsProcessingEnabled(true);
        MmmsApplication.getInstance().setSmsSwallowEnabled(true);

        final Intent intent;
        if (msisdn == null || "".equals(msisdn) )
            intent = GetSMSTokenIntentService.newIntent(getActivity());
        else
            intent = GetSMSTokenIntentService.newIntent(getActivity(), msisdn);
        startIntentServiceForResult(intent);
    }

    /**
     * On API 23 and later, binding the process to a null network clears any binding so later
     * traffic uses the default network; earlier versions do nothing here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void clearProcessNetworkBinding()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ((ConnectivityManager) MmmsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);

    }

    /**
     * RESULT_CANCELED means the request failed; any other code means a code was sent, and the
     * timeout starts.
     */
    private void onSmsTokenResult(int resultCode, Bundle resultData)
    {
        if (resultCode != Activity.RESULT_CANCELED)
        {
            // SMS code requested successfully, show manual login after timeout only.
            Logger.info("Request an SMS token with MSISDN succeeded, not showing manual login, waiting til SMS receiving timeout.");
            clearProcessNetworkBinding();
            scheduleSmsTimeout();
        }
        else
        {
            // The header code only picks the log text and the error message. 600 and 500 keep the
            // error_box_message_500 default, 400 selects error_box_message_400, and any other
            // value selects the generic error_box_message. Example: 400 logs the 400 text, and
            // error_box_message_400 is shown only if the branch below reaches the password form.
            final int headerResultCode = resultData.getInt("resultCodeBundle");

            String error;
            int errorMessageResId = R.string.error_box_message_500;
            switch (headerResultCode)
            {
                case 600:
                    error = "Connection to oAuth is failed. Is data connection working?";
                    break;
                case 500:
                    error = "oAuth responded with error 500";
                    break;
                case 400:
                    error = "oAuth responded with error 400";
                    errorMessageResId = R.string.error_box_message_400;
                    break;
                default:
                    error = "Unknown oAuth error.";
                    errorMessageResId = R.string.error_box_message;
            }

            Logger.info(error);

            final boolean shouldSpecifyMsisdnWhenRequestingSmsToken = !resultData.getBoolean("calledWithMsisdn");
            if (shouldSpecifyMsisdnWhenRequestingSmsToken)
            {
                // SMS code requested unsuccessfully without MSISDN, fallback, try with MSISDN.
                Logger.info("Request an SMS token without MSISDN failed, fallback to specifying MSISDN.");
                requestSmsTokenWithMsisdnLookup();
            }
            else
            {
                // SMS code requested unsuccessfully with MSISDN, show manual login in password mode.
                Logger.info("Request an SMS token with MSISDN failed, showing manual login with Internet password.");
                dataFragment.setLoginMode(LoginMode.PASSWORD);
                dataFragment.setUiMode(UiMode.MSISDN_PASSWORD);
                showErrorMessage(errorMessageResId);
                showManualLogin(true);
            }
            // Runs after either branch, so a retry request has already been started before the
            // process binding is cleared.
            clearProcessNetworkBinding();

        }
    }

    /**
     * Sends the MSISDN and code to the login service; the receiver, the launch URI and the manual
     * SMS code form all use it.
     */
    private void loginWithSmsCode(String msisdn, String smsCode)
    {
        Intent intent = LoginIntentService.newSmsCodeIntent(getActivity(), msisdn, smsCode);
        startIntentServiceForResult(intent);
    }

    /**
     * On failure, a manual attempt keeps SMS code entry so the user can retype the code, while an
     * automatic one from the receiver or a URI switches to the password form; both show the SMS
     * error box.
     */
    private void onSmsCodeLoginResult(int resultCode, Bundle resultData)
    {
        final boolean loginSuccess = Activity.RESULT_OK == resultCode;

        if (loginSuccess)
            onLoginSuccess();
        else
        {
            if (dataFragment.isManualLoginAttempt())
            {
                dataFragment.setLoginMode(LoginMode.SMS_CODE);
                dataFragment.setUiMode(UiMode.SMS_CODE);
            }
            else
            {
                dataFragment.setLoginMode(LoginMode.PASSWORD);
                dataFragment.setUiMode(UiMode.MSISDN_PASSWORD);
            }

            tagParams = new ATParams();
            tagParams.setPage("Login failed - SmsCode");
            tagParams.xt_sendTag();
            showErrorMessage(R.string.error_box_message_login_sms);
            showManualLogin(true);
        }
    }


    /**
     * Removing any pending runnable before posting keeps at most one timeout, so each call
     * restarts the full 15-second wait.
     */
    private void scheduleSmsTimeout()
    {
        // After the scheduled time the sms code entry is shown.
        handler.removeCallbacks(smsTimeoutRunnable);
        handler.postDelayed(smsTimeoutRunnable, SMS_TIMEOUT_IN_MILLISECONDS);
    }

    /**
     * Shows only the code field and the login button; the password link stays available as an
     * alternative.
     */
    private void showSmsCodeForm()
    {
        infoTextView.setText(getString(R.string.please_login_with_sms_code));
        msisdnEditText.setVisibility(View.GONE);
        passwordEditText.setVisibility(View.GONE);
        smsCodeEditText.setVisibility(View.VISIBLE);
        getSmsCodeButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        loginModePasswordLink.setVisibility(View.VISIBLE);
        loginModeSmsCodeLink.setVisibility(View.GONE);
    }

    /**
     * Switches to the number-and-password form without an error box.
     */
    public void onLoginModePasswordLinkClick()
    {
        dataFragment.setLoginMode(LoginMode.PASSWORD);
        dataFragment.setUiMode(UiMode.MSISDN_PASSWORD);
        showManualLogin(false);
    }


    /**
     * Sets up the number-and-password form with a link back to SMS mode; the NEXT IME option on
     * the number field moves focus to the password field. A cached password is filled in; with a
     * number but no password, focus goes to the password field. Nothing is filled in when neither
     * a cached nor a device number is found.
     */
    private void showPasswordForm()
    {
        infoTextView.setText(getString(R.string.please_login_with_password));
        msisdnEditText.setVisibility(View.VISIBLE);
        msisdnEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordEditText.setVisibility(View.VISIBLE);
        smsCodeEditText.setVisibility(View.GONE);
        getSmsCodeButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        loginModePasswordLink.setVisibility(View.GONE);
        loginModeSmsCodeLink.setVisibility(View.VISIBLE);

        final String cachedMsisdn = sharedPreferences.getString("msisdn", TelephonyUtil.getMsisdn(getActivity()));
        final String cachedPassword = sharedPreferences.getString("password", "");
        if (!StringUtil.isNullOrEmpty(cachedMsisdn))
        {
            msisdnEditText.setText(cachedMsisdn);
            if (cachedPassword.length() > 0)
            {
                passwordEditText.setText(cachedPassword);
            }
            else
                passwordEditText.requestFocus();
        }
    }

    /**
     * Sends the typed number and password; the result is handled by onPasswordLoginResult once
     * onLoginResult sees the PASSWORD type.
     */
    private void loginWithPassword(String msisdn, String password)
    {
        Intent intent = LoginIntentService.newPasswordIntent(getActivity(), msisdn, password);
        startIntentServiceForResult(intent);
    }

    /**
     * A failed password login keeps the form and shows the generic error box.
     */
    private void onPasswordLoginResult(int resultCode, Bundle resultData)
    {

        final boolean loginSuccess = Activity.RESULT_OK == resultCode;
        if (loginSuccess)
            onLoginSuccess();
        else
        {
            tagParams = new ATParams();
            tagParams.setPage("Login failed - Password");
            tagParams.xt_sendTag();
            showErrorMessage(R.string.error_box_message);
            showManualLogin(true);
        }
    }

    /**
     * Returns to number entry in SMS code mode rather than straight to code entry, so the user
     * requests a new code first.
     */
    public void onLoginModeSmsCodeLinkClick()
    {
        dataFragment.setLoginMode(LoginMode.SMS_CODE);
        dataFragment.setUiMode(UiMode.MSISDN);
        showManualLogin(false);
    }

    /**
     * Every path into a manual form goes through here. Setting manualLoginAlreadyDisplayed makes
     * onCreate skip the automatic flow and makes onViewCreated draw the form again after a
     * rotation. Turning processing off makes the receiver only log a late SMS. The error box shows
     * whatever message the caller set beforehand.
     */
    private void showManualLogin(boolean errorOccured)
    {
        dataFragment.setManualLoginAlreadyDisplayed(true);

        // The token request and swallowing an incoming sms code shall only be disabled if
        // the screen displaying the launcher / login screen has been replaced by the
        // manual login screen.
        MmmsApplication.getInstance().setSmsSwallowEnabled(false);
        dataFragment.setSmsProcessingEnabled(false);

        // Will hide the loading layout and show the login form.
        hideLoading();

        if (errorOccured)
            showErrorBox();
        else
            hideErrorBox();


        // INVALID or an unhandled mode only logs, so no form fields are set up.
        final LoginFragment.UiMode uiMode = dataFragment.getUiMode();
        switch (uiMode)
        {
            case INVALID:
                Logger.error(R.string.loginActivity_showManualLogin_uiModeInvalid);
                break;
            case MSISDN:
                showMsisdnForm();
                break;
            case SMS_CODE:
                showSmsCodeForm();
                break;
            case MSISDN_PASSWORD:
                showPasswordForm();
                break;
            default:
                Logger.warn(R.string.loginActivity_showManualLogin_uiModeNotImplemented, uiMode.name());
        }
    }

    public void onLoginButtonClick()
    {
        submitLogin();
    }

    /**
     * Validation follows the UI mode, while the request follows the login mode. In SMS_CODE mode
     * the MSISDN comes from shared preferences, not from the form; in PASSWORD mode it is the
     * typed one. Both hide the keyboard and mark the attempt as manual.
     */
    private void submitLogin()
    {
        boolean formValid = validateForm();
        if (!formValid)
        {
            showErrorMessage(R.string.error_box_message_form);
            showErrorBox();
        }
        else
        {
            showLoading();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            final LoginFragment.LoginMode loginMode = dataFragment.getLoginMode();
            switch (loginMode)
            {
                case INVALID:
                    Logger.error(R.string.loginActivity_login_loginModeInvalid, loginMode.name());
                    break;
                case SMS_CODE:
                    imm.hideSoftInputFromWindow(smsCodeEditText.getWindowToken(), 0);
                    dataFragment.setManualLoginAttempt(true);
                    loginWithSmsCode(sharedPreferences.getString("msisdn", null), smsCodeEditText.getText().toString());
                    break;
                case PASSWORD:
                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    dataFragment.setManualLoginAttempt(true);
                    loginWithPassword(msisdnEditText.getText().toString(), passwordEditText.getText().toString());
                    break;
                // Token logins start only from the cached token, never from the form.
                case ACCESS_TOKEN:
                    Logger.error(R.string.loginActivity_login_loginModeNotSupported, loginMode.name());
                    break;
                default:
                    Logger.warn(R.string.loginActivity_login_loginModeNotImplemented, loginMode.name());
            }
        }
    }

    /**
     * Checks only that the fields of the current UI mode are non-empty; INVALID or an unknown mode
     * counts as invalid. Example: in MSISDN_PASSWORD, a number with an empty password makes the
     * form invalid.
     */
    private boolean validateForm()
    {
        boolean valid = true;
        final LoginFragment.UiMode uiMode = dataFragment.getUiMode();
        switch (uiMode)
        {
            case INVALID:
                Logger.error(R.string.loginActivity_validateForm_uiModeInvalid);
                valid = false;
                break;
            case MSISDN:
                if (msisdnEditText.getText().length() == 0)
                    valid = false;
                break;
            case SMS_CODE:
                if (smsCodeEditText.getText().length() == 0)
                    valid = false;
                break;
            case MSISDN_PASSWORD:
                if (msisdnEditText.getText().length() == 0 ||
                        passwordEditText.getText().length() == 0)
                    valid = false;
                break;
            default:
                Logger.warn(R.string.loginActivity_validateForm_uiModeNotImplemented, uiMode.name());
                valid = false;
        }

        return valid;
    }

    /**
     * The loading view and background image replace the form while a request runs.
     */
    private void showLoading()
    {
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.backgroundImage).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loginForm).setVisibility(View.GONE);
    }

    /**
     * Reverses showLoading and also adds the activity toolbar for the form.
     */
    private void hideLoading()
    {
        addActivityToolbar();
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        getView().findViewById(R.id.backgroundImage).setVisibility(View.GONE);
        getView().findViewById(R.id.loginForm).setVisibility(View.VISIBLE);
    }

    private void showErrorBox()
    {
        errorBox.setVisibility(View.VISIBLE);
    }

    /**
     * Only sets the text; callers decide separately whether the box is visible.
     */
    private void showErrorMessage(int errorMessageResId)
    {
        errorBoxMessage.setText(getString(errorMessageResId));
    }

    private void hideErrorBox()
    {
        errorBox.setVisibility(View.GONE);
    }

    /**
     * Marks the application as logged in and starts MainActivity. It copies the launch intent's
     * extras only when there are any, plus its action and data, so a deep link reaches the next
     * screen, then finishes this activity.
     */
    private void onLoginSuccess()
    {
        // The token request and swallowing an incoming shall only be disabled if
        // the success screen is showing.
        MmmsApplication.getInstance().setSmsSwallowEnabled(false);

        tagParams = new ATParams();
        tagParams.setPage("Login success");
        tagParams.xt_sendTag();

        hideErrorBox();
        ((MmmsApplication)getActivity().getApplication()).setLoggedIn(true);


        final Intent intent = MainActivity.createIntent(getActivity(), true);

        final Uri launchDeeplinkData = getActivity().getIntent().getData();
        if (getActivity().getIntent().getExtras() != null && !getActivity().getIntent().getExtras().isEmpty())
        {
            intent.putExtras(getActivity().getIntent());
        }

        if (getActivity().getIntent().getAction() != null)
            intent.setAction(getActivity().getIntent().getAction());
        if(launchDeeplinkData != null)
            intent.setData(launchDeeplinkData);


        startActivity(intent);
        getActivity().finish();
    }


    /**
     * Listens through LocalBroadcastManager, so only in-process broadcasts with action
     * smsCodeReceived arrive.
     */
    private void registerSmsReceiver()
    {
        final IntentFilter smsCodeReceivedIntentFilter = new IntentFilter("smsCodeReceived");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsCodeReceiver, smsCodeReceivedIntentFilter);
    }

    /**
     * Any exception from unregistering is caught and logged with the given message resource
     * instead of being thrown.
     */
    private void unregisterSmsReceiver(int errorMessage)
    {
        try
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsCodeReceiver);
        }
        catch (Exception e)
        {
            Logger.warn(errorMessage);
        }
    }


    // Retained fragment that keeps the login state across rotations.
    public static class DataFragment extends Fragment
    {
        /**
         * Set once a token request is sent; onCreate and onViewCreated read it to avoid a second
         * request after a rotation.
         */
        private boolean smsTokenAlreadyRequested;
        /**
         * Gates whether smsCodeReceiver acts on a code. It is on while an SMS is awaited and off
         * once the manual form shows or the fragment detaches.
         */
        private boolean smsProcessingEnabled;
        /**
         * Once true, onCreate skips the automatic flow and onViewCreated draws the form again.
         */
        private boolean manualLoginAlreadyDisplayed;
        /**
         * Selects which form showManualLogin draws and which fields validateForm checks; it stays
         * null until a mode is set.
         */
        private LoginFragment.UiMode uiMode;
        /**
         * True for logins typed into the form and false for codes from the receiver or a URI; it
         * decides where a failed SMS login goes.
         */
        private boolean manualLoginAttempt;
        /**
         * The launch URI already used for a login; onResume compares against it to skip a repeat.
         */
        private Uri handledLaunchUri;
        /**
         * Selects the login service call in submitLogin; it starts as PASSWORD.
         */
        private LoginFragment.LoginMode loginMode = LoginFragment.LoginMode.PASSWORD;

        public boolean isSmsTokenAlreadyRequested()
        {
            return smsTokenAlreadyRequested;
        }

        public void setSmsTokenAlreadyRequested(boolean smsTokenAlreadyRequested)
        {
            this.smsTokenAlreadyRequested = smsTokenAlreadyRequested;
        }

        public boolean isSmsProcessingEnabled()
        {
            return smsProcessingEnabled;
        }

        /**
         * Logs each change of the flag before storing it.
         */
        public void setSmsProcessingEnabled(boolean smsProcessingEnabled)
        {
            Logger.info(R.string.loginActivity_smsProcessingState, smsProcessingEnabled);
            this.smsProcessingEnabled = smsProcessingEnabled;
        }

        public boolean isManualLoginAlreadyDisplayed()
        {
            return manualLoginAlreadyDisplayed;
        }

        public void setManualLoginAlreadyDisplayed(boolean manualLoginAlreadyDisplayed)
        {
            this.manualLoginAlreadyDisplayed = manualLoginAlreadyDisplayed;
        }

        public LoginFragment.UiMode getUiMode()
        {
            return uiMode;
        }

        public void setUiMode(LoginFragment.UiMode uiMode)
        {
            this.uiMode = uiMode;
        }

        public LoginFragment.LoginMode getLoginMode()
        {
            return loginMode;
        }

        public void setLoginMode(LoginFragment.LoginMode loginMode)
        {
            this.loginMode = loginMode;
        }

        public boolean isManualLoginAttempt()
        {
            return manualLoginAttempt;
        }

        public void setManualLoginAttempt(boolean manualLoginAttempt)
        {
            Logger.info(R.string.loginActivity_manualLoginAttemptSet, manualLoginAttempt);
            this.manualLoginAttempt = manualLoginAttempt;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Keeps this instance across configuration changes such as a rotation, so the flags
            // above survive while LoginFragment is recreated.
            setRetainInstance(true);
        }
    }

}
