/*
 * Signs a user in through Facebook, a Google account or ApusSdkLoginActivity, then reports
 * progress and outcome to an optional ILoginCallback. For Facebook and Google, the resulting token
 * is registered with the server through UserApi. The Facebook path runs from MyLoginButton and the
 * LoginManager callback registered in onCreate. The Google path runs from the button click through
 * the Play services check, account picking and FetchTokenTask, which fetches the token off the UI
 * thread. Results from the account chooser, the Google recovery screen, the login activity and
 * Facebook all return through onActivityResult. setFacebookStyle and goneGoogle only take effect
 * if called before onCreateView.
 */
package com.lanvavik.sdk.im.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvavik.gcm.component.ImSessionHelper;
import com.lanvavik.sdk.im.Constants;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.activity.ApusSdkLoginActivity;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private static final boolean DEBUG = false;

    private static final String TAG = "LoginFragment";

    // The request code must be 0 or greater.
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * Shared by the Play services error dialog and the UserRecoverableAuthException screen; under
     * this code onActivityResult looks for an auth token in the result extras.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
    /**
     * On RESULT_OK under this code, the stored current account is read and reported as registered.
     */
    private static final int REQUEST_CODE_APUS_LOGIN = 1002;

    private String mEmail; // Name of the chosen Google account; passed to getToken()
    private FetchTokenTask mFetchTokenTask;
    private UserApi mUserApi;
    /**
     * androidId and clientId come from the arguments set by newInstance and are passed unchanged
     * to both register calls; they stay null when no arguments were set.
     */
    private String androidId;
    private String clientId;

    /**
     * Receives onActivityResult for Facebook logins and forwards them to the FacebookCallback
     * registered in onCreate.
     */
    private CallbackManager callbackManager;

    /**
     * Kept so onDestroy can dismiss the Play services dialog if it is still showing.
     */
    private Dialog mPlayServicesErrorDialog;
    private Button mSignInButton;

    private MyLoginButton mLoginButton;

    /**
     * Read only in onCreateView; any value other than MyLoginButton.STYLE_WHITE gives the blue
     * look.
     */
    private int style;

    private static final String BUNDLE_FRAGMENT_ANDROIDID = "BUNDLE_FRAGMENT_ANDROIDID";
    private static final String BUNDLE_FRAGMENT_CLIENTID = "BUNDLE_FRAGMENT_CLIENTID";

    /**
     * Hides the Google button only if set before onCreateView runs; an existing view is not
     * changed.
     */
    private boolean goneGoogle;

    /**
     * Optional listener; every call site checks it for null, so events are dropped when none is
     * set.
     */
    ILoginCallback mLoginCallback;

    /**
     * Stores the ids as arguments so onCreate can read them back, also after the system recreates
     * the fragment.
     */
    public static LoginFragment newInstance(String androidId, String clientId) {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_FRAGMENT_ANDROIDID, androidId);
        bundle.putString(BUNDLE_FRAGMENT_CLIENTID, clientId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setLoginCallback(ILoginCallback loginCallback) {
        mLoginCallback = loginCallback;
    }

    public void setFacebookStyle(int style) {
        this.style = style;
    }

    public void goneGoogle() {
        goneGoogle = true;
    }

    /**
     * Registers on the shared LoginManager singleton, so the callback below handles the Facebook
     * results that onActivityResult passes to callbackManager; cancelling reports nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            androidId = bundle.getString(BUNDLE_FRAGMENT_ANDROIDID);
            clientId = bundle.getString(BUNDLE_FRAGMENT_CLIENTID);
        }

        mUserApi = new UserApi(getActivity().getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only a non-empty access token is registered with the server; a result
                        // without one counts as an authorization failure.
                        if (loginResult != null && loginResult.getAccessToken() != null &&
                                !TextUtils.isEmpty(loginResult.getAccessToken().getToken())) {
                            String token = loginResult.getAccessToken().getToken();
                            registerViaFacebook(token);
                        } else {
                            if (mLoginCallback != null) {
                                mLoginCallback
                                        .onLoginFailed(ILoginCallback.ERROR_AUTHORIZATION);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Authorization errors are reported as such, any other Facebook error as
                        // ERROR_OTHER.
                        if (mLoginCallback != null) {
                            mLoginCallback.onLoginFailed(
                                    error instanceof FacebookAuthorizationException
                                            ? ILoginCallback.ERROR_AUTHORIZATION
                                            : ILoginCallback.ERROR_OTHER);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        mLoginButton = (MyLoginButton) view.findViewById(R.id.facebook_login_button);
        // setFragment makes the Facebook login result come back to this fragment's
        // onActivityResult, which hands it to callbackManager.
        mLoginButton.setFragment(this);
        mLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        mLoginButton.setStyle(style);
        mLoginButton.setLoginClickCallback(new MyLoginButton.LoginClickCallback() {
            @Override
            public void onLoginClick(String token) {
                // A reused, unexpired token is registered at once; null means the Facebook login
                // screen is about to open and its result arrives later through the
                // FacebookCallback. onPrePrepare is sent only after registerViaFacebook returns,
                // so with a reused token it follows onPreRegister.
                if (token != null) {
                    registerViaFacebook(token);
                }

                if (mLoginCallback != null) {
                    mLoginCallback.onPrePrepare(Constants.UTYPE_FACEBOOK);
                }
            }
        });

        mSignInButton = (Button) view.findViewById(R.id.g_plus_sign_in_button);
        mSignInButton.setOnClickListener(this);

        view.findViewById(R.id.btn_apus_login).setOnClickListener(this);

        if (goneGoogle) {
            mSignInButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Dismisses a still-showing error dialog unless its activity is finishing, ignoring any error
     * while doing so, and cancels a running token fetch so AsyncTask skips its onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPlayServicesErrorDialog != null) {
            try {
                Context context = mPlayServicesErrorDialog.getContext();
                boolean activityFinishing = context instanceof Activity && ((Activity) context).isFinishing();

                if (!activityFinishing && mPlayServicesErrorDialog != null && mPlayServicesErrorDialog.isShowing()) {
                    mPlayServicesErrorDialog.dismiss();
                }
            } catch (Throwable t) {
            }
        }

        if (mFetchTokenTask != null) {
            mFetchTokenTask.cancel(true);
            mFetchTokenTask = null;
        }
    }

    /**
     * The chooser and recovery codes return early; the login activity code and every other code
     * fall through to callbackManager, which is how Facebook results reach the FacebookCallback.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Set the mEmail member variable and start the token fetch.
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled chooser reports nothing and leaves mEmail unchanged.
                mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                fetchToken();
            }
            return;
        } else if (requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            // A cancelled recovery reports nothing; only an OK result without a token reports
            // ERROR_OTHER, also when the error dialog's screen returns no intent at all.
            if (resultCode == Activity.RESULT_OK) {
                // The recovery activity hands back the auth token in its extras.
                Bundle extra = data == null ? null : data.getExtras();
                if (extra != null) {
                    String token = extra.getString("authtoken");
                    if (token != null) {
                        // A recovered token goes straight to registration, without the
                        // invalidate-and-refetch that FetchTokenTask does.
                        registerViaGooglePlus(token);
                        return;
                    }
                }
                if (mLoginCallback != null) {
                    mLoginCallback.onLoginFailed(ILoginCallback.ERROR_OTHER);
                }
            }
            return;
        } else if (requestCode == REQUEST_CODE_APUS_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // The account is read from the stored current account; the result intent is not
                // examined.
                ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(getActivity());
                if (mLoginCallback != null) {
                    mLoginCallback.onRegisterSuccess(account);
                }
            } else if (mLoginCallback != null) {
                mLoginCallback.onLoginFailed(ILoginCallback.ERROR_OTHER);
            }
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.g_plus_sign_in_button) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Check that the device is capable of connecting to Google Play Services.
            int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            // A recoverable status shows Google's fix-up dialog, any other unavailable status
            // returns silently, and only SUCCESS goes on to account picking.
            if (available != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
                    showErrorDialog(available);
                }
                return;
            }

            // Begin the process of retrieving an AuthToken by selecting the Google
            // account to be used.
            pickUserAccount();
        } else if (id == R.id.btn_apus_login) {
            startActivityForResult(new Intent(getActivity(), ApusSdkLoginActivity.class), REQUEST_CODE_APUS_LOGIN);
        }
    }

    /**
     * Starts an activity that allows the user pick a Google account.
     */
    private void pickUserAccount() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        AccountManager accountManager = AccountManager.get(getActivity());
        android.accounts.Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts != null) {
            // With exactly one Google account it is used without asking; with none or several, the
            // system chooser opens and its choice returns through onActivityResult. A null array
            // does nothing.
            if (accounts.length == 1) {
                mEmail = accounts[0].name;
                fetchToken();
            } else {
                String[] accountTypes = new String[]{"com.google"};
                String[] features = null;
                // alwaysPromptForAccount is true, so the chooser is always shown; no preselected
                // account, allowed list or options are passed.
                Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes,
                        true, null, null, features, null);
                startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
            }
        }
    }

    /**
     * This method is a hook for background threads and async tasks that need to
     * provide the user a response UI when an exception occurs.
     */
    public void handleException(final Exception e) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Callers such as FetchTokenTask run on a background thread, so dialog and activity work
        // is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GooglePlayServicesAvailabilityException is a subclass of
                // UserRecoverableAuthException, so it must be tested first or it would take the
                // intent branch.
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e)
                            .getConnectionStatusCode();
                    showErrorDialog(statusCode);
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                }
            }
        });
    }

    /**
     * getErrorDialog can return null, and then nothing is shown; the dialog is also skipped if its
     * activity is finishing or it is already showing, and any exception from show is ignored.
     */
    private void showErrorDialog(int code) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mPlayServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(code, getActivity(),
                REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);

        if (mPlayServicesErrorDialog == null) {
            return;
        }

        try {
            Context context = mPlayServicesErrorDialog.getContext();
            if (context != null && context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity != null && activity.isFinishing()) {
                    return;
                }
            }

            if (mPlayServicesErrorDialog != null && mPlayServicesErrorDialog.isShowing()) {
                return;
            }

            mPlayServicesErrorDialog.show();
        } catch (Throwable t) {
        }
    }

    /**
     * Attempt to get a token to access Google+. Because the GoogleAuthUtil.getToken method
     * is blocking, we start an asynchronous task to fetch the token.
     */
    private void fetchToken() {
        // Without an account, pickUserAccount runs; it calls back here with mEmail set when it
        // finds a single account, otherwise the chooser result does.
        if (mEmail == null) {
            // No account chosen yet.
            pickUserAccount();
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Without a network the flow stops with ERROR_NET before onPrePrepare or any background
        // work.
        if (!ImSessionHelper.isNetworkAvailable(getActivity().getApplicationContext())) {
            if (mLoginCallback != null) {
                mLoginCallback.onLoginFailed(ILoginCallback.ERROR_NET);
            }
            return;
        }
        // An AsyncTask can execute only once, so each fetch gets a new task; the field keeps the
        // latest one for onDestroy to cancel.
        mFetchTokenTask = new FetchTokenTask(getActivity(), mEmail);
        mFetchTokenTask.execute();
    }

    /**
     * Fetches a Google token on a background thread: onPreExecute sends onPrePrepare,
     * doInBackground fetches, and onPostExecute either registers the token or reports errorId. The
     * activity is captured at creation and used throughout.
     */
    final class FetchTokenTask extends AsyncTask<Void, Void, String> {

        private String email;
        private Activity activity;
        // Set when the token can't be had; onPostExecute reports it on the UI thread.
        private int errorId = 0;

        FetchTokenTask(Activity activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mLoginCallback != null) {
                mLoginCallback.onPrePrepare(Constants.UTYPE_GOOGLE);
            }
        }

        /**
         * Fetches a token, invalidates it and fetches a fresh one.
         */
        private String fetchFreshToken() {
            String tokenWithCode = null;
            try {
                tokenWithCode = fetchToken();
                if (tokenWithCode == null) {
                    return null;
                }

                // GoogleAuthUtil can return a cached token, so invalidating the first one makes
                // the second getToken issue a new one; a failed invalidation is ignored and the
                // second fetch still runs.
                try {
                    GoogleAuthUtil.invalidateToken(activity, tokenWithCode);
                } catch (Exception e) {
                }

                return fetchToken();
            } catch (Exception e) {
                // Any exception ends in null: an IOException, such as a network failure, maps to
                // ERROR_NET, and anything else, runtime errors included, maps to ERROR_OTHER.
                errorId = e instanceof IOException
                        ? ILoginCallback.ERROR_NET : ILoginCallback.ERROR_OTHER;
                return null;
            }
        }

        /**
         * Returns the token, or null after a Google auth error; IOException passes up to
         * fetchFreshToken. UserRecoverableAuthException must be caught before its superclass
         * GoogleAuthException: it leaves errorId at 0, so onPostExecute stays silent while
         * recovery runs, whereas other auth errors set ERROR_AUTHORIZATION.
         */
        private String fetchToken() throws IOException {
            try {
                // The configured Google client id goes after the server client_id prefix, followed
                // by the plus.login and profile scopes.
                final String scopes = "oauth2:server:client_id:"
                        + SdkManager.getConfig().getGoogleClientId()
                        + ":api_scope:https://www.googleapis.com/auth/plus.login"
                        + " profile";
                return GoogleAuthUtil.getToken(activity, email, scopes);
            } catch (UserRecoverableAuthException userAuthEx) {
                // Start the user recoverable action using the intent returned by
                // getIntent()
                // The waiting UI is closed on the UI thread before the user is sent to the
                // recovery screen, whose token returns through onActivityResult.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoginCallback != null) {
                            mLoginCallback.onPrepareFinish();
                        }
                    }
                });
                // Starts the recovery activity, or the Play services dialog for an availability
                // error, on the UI thread.
                handleException(userAuthEx);
            } catch (GoogleAuthException fatalException) {
                errorId = ILoginCallback.ERROR_AUTHORIZATION;
            }
            return null;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchFreshToken();
        }

        @Override
        protected void onPostExecute(String token) {
            // A null token ends the flow here: a failure is reported, while a recoverable error
            // goes on in the recovery screen.
            if (token != null) {
                registerViaGooglePlus(token);
            } else if (errorId != 0 && mLoginCallback != null) {
                mLoginCallback.onLoginFailed(errorId);
            }
        }
    }

    /**
     * Announces onPreRegister(UTYPE_FACEBOOK), then sends the token, ids and source app to the
     * server. On success the account is persisted before onRegisterSuccess, and any error becomes
     * ERROR_NET. Nothing happens if the activity is gone or finishing.
     */
    final void registerViaFacebook(String token) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mLoginCallback != null) {
            mLoginCallback.onPreRegister(Constants.UTYPE_FACEBOOK);
        }
        mUserApi.registerViaFacebook(androidId, clientId, token,
                SdkManager.getConfig().getSourceApp(), "1",
                new UserApi.FacebookRegisterResponseWrapper(getActivity().getApplicationContext()) {

                    @Override
                    public void onResponseSuccess(int code, String status, ApusAccountManager.Account account, JSONObject data, Bundle otherVals) {
                        account.persist(mContext, true);
                        if (mLoginCallback != null) {
                            mLoginCallback.onRegisterSuccess(account);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Every error, whatever its cause, is reported as ERROR_NET.
                        if (mLoginCallback != null) {
                            mLoginCallback.onLoginFailed(ILoginCallback.ERROR_NET);
                        }
                    }
                });
    }

    /**
     * Same flow as registerViaFacebook for a Google token, announced with UTYPE_GOOGLE and sent
     * through registerViaGooglePuls. It is reached from FetchTokenTask and from a token returned
     * by the recovery screen.
     */
    private void registerViaGooglePlus(String token) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mLoginCallback != null) {
            mLoginCallback.onPreRegister(Constants.UTYPE_GOOGLE);
        }
        mUserApi.registerViaGooglePuls(androidId, clientId, token, SdkManager.getConfig().getSourceApp(), "1",
                new UserApi.GooglePlusRegisterResponseWrapper(getActivity().getApplicationContext()) {

                    @Override
                    public void onResponseSuccess(int code, String status, ApusAccountManager.Account account, JSONObject data, Bundle otherVals) {
                        account.persist(mContext, true);
                        if (mLoginCallback != null) {
                            mLoginCallback.onRegisterSuccess(account);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (mLoginCallback != null) {
                            mLoginCallback.onLoginFailed(ILoginCallback.ERROR_NET);
                        }
                    }
                });
    }
}
