/*
 * Drives the login centre activity under Robolectric and checks what the host app's login listener
 * hears for in-app login, Facebook sign-in, Google sign-in and the logout button. Each test builds
 * the activity and clicks a button. It takes the intent that the click started for result and
 * feeds a result back through the activity's shadow, so no real screen or sign-in service runs.
 * The listener from listen() appends each success (an Account), failure (an error id) or cancel to
 * outcomes, and the tests read that list by index, so the order of steps inside a test matters.
 */
package com.lanvavik.sdk.im.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SDKBroadcast;
import com.lanvavik.sdk.im.activity.ApusLoginActivity;
import com.lanvavik.sdk.im.activity.ApusSdkLoginActivity;
import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.usercenter.AccountProxyImpl;
import com.lanvavik.usercenter.ui.CommonEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoginCentreTest extends SdkTestCase {
    /** What the host app's listener heard, in order. */
    private final List<Object> outcomes = new ArrayList<Object>();

    @Before
    public void listen() {
        // The listener is held by the AccountProxyImpl instance across tests, so it is set before
        // each test and set to null in stopListening. Otherwise one test's outcomes could land in
        // another test's list.
        AccountProxyImpl.getInstance().setLoginListener(new AccountProxyImpl.LoginListener() {
            @Override
            public void onLoginSuccess(Account account) {
                outcomes.add(account);
            }

            @Override
            public void onLoginFail(int errorId) {
                outcomes.add(errorId);
            }

            @Override
            public void onLoginCancel() {
                outcomes.add("cancel");
            }
        });
    }

    @After
    public void stopListening() {
        AccountProxyImpl.getInstance().setLoginListener(null);
    }

    /**
     * setup() runs the activity through create, start and resume, so its views and fragments exist
     * before the first click.
     */
    private ApusLoginActivity centre() {
        return Robolectric.buildActivity(ApusLoginActivity.class).setup().get();
    }

    /**
     * Returns the intent of the activity the click started for result, or null when it started
     * none. Each call takes the next recorded start off the shadow's queue.
     */
    private Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    @Test
    public void inAppLoginFromTheCentreReachesTheHostApp() throws Exception {
        String name = uniqueName("centre");
        signUp(name);
        // Logs the new account out, so the login below starts from no current account.
        new AccountApi(app).onLogout();
        runStartedServices(); // GatewayService takes the logout event now, as a device would
        ApusLoginActivity centre = centre();
        assertEquals(centre.getString(R.string.login_with_facebook),
                ((TextView) centre.findViewById(R.id.facebook_login_button)).getText().toString());
        assertNotNull(centre.findViewById(R.id.g_plus_sign_in_button));

        // A cancelled in-app login screen reaches the listener as ERROR_OTHER, not as a cancel.
        // Cancel is heard only when the centre itself is left, as the end of this test checks.
        Intent login = click(centre, R.id.btn_apus_login);
        assertEquals(ApusSdkLoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(centre).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(ILoginCallback.ERROR_OTHER, outcomes.get(0));

        login = click(centre, R.id.btn_apus_login);
        // The login screen is built from the very intent the centre started, so it gets the same
        // extras.
        ApusSdkLoginActivity screen = Robolectric.buildActivity(ApusSdkLoginActivity.class, login).setup().get();
        ((CommonEditText) screen.findViewById(R.id.et_username)).getEditText().setText(name);
        ((CommonEditText) screen.findViewById(R.id.et_password)).getEditText().setText("secret1");
        screen.findViewById(R.id.btn_apus_login).performClick();
        // The screen is expected to finish itself after a good login. Its result code is then
        // passed back to the centre by hand, because the two activities are built separately and
        // nothing carries the result between them.
        pumpUntil("the login", screen::isFinishing);
        shadowOf(centre).receiveResult(login, shadowOf(screen).getResultCode(), null);

        // Index 1, because the cancelled attempt above filled index 0.
        assertEquals(name + " nick", ((Account) outcomes.get(1)).mNickName);
        assertTrue(centre.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(centre).getResultCode());

        // A fresh centre left with Back is what the listener hears as a cancel.
        ApusLoginActivity another = centre();
        another.onBackPressed();
        assertEquals("cancel", outcomes.get(2));
    }

    @Test
    public void facebookTokenFromTheLoginResultRegistersTheUser() throws Exception {
        ApusLoginActivity centre = centre();
        Intent facebook = click(centre, R.id.facebook_login_button);
        // The Facebook button starts the login by its action rather than by a class name.
        assertEquals(LoginManager.ACTION_LOGIN, facebook.getAction());
        // A cancelled Facebook login is expected to leave no current account and to tell the
        // listener nothing. pumpOnce lets any queued work run before that is checked.
        shadowOf(centre).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        pumpOnce();
        assertNull(Account.getCurrentAccount(app));
        assertTrue(outcomes.isEmpty());
        facebook = click(centre, R.id.facebook_login_button);
        // An OK result with no data is expected to reach the listener as ERROR_OTHER.
        shadowOf(centre).receiveResult(facebook, Activity.RESULT_OK, null);
        assertEquals(ILoginCallback.ERROR_OTHER, outcomes.get(0));

        String token = "facebook-token-" + uniqueName("fb");
        facebook = click(centre, R.id.facebook_login_button);
        shadowOf(centre).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token));
        // The second outcome is the registration's success. Index 0 still holds the earlier
        // ERROR_OTHER.
        pumpUntil("the registration", () -> outcomes.size() == 2);
        Account account = Account.getCurrentAccount(app);
        // This test expects login type 3 for a Facebook account; the Google test below expects 2.
        assertEquals(3, account.mLoginType);
        assertNotNull(account.mAccessToken);
        assertEquals(account.mSupaNo, ((Account) outcomes.get(1)).mSupaNo);
        assertEquals(Activity.RESULT_OK, shadowOf(centre).getResultCode());

        // The current token is static in AccessToken, so finally clears it to keep it from leaking
        // into later tests.
        try {
            // The token from that login is still good: no new login, the same user again
            assertNull(click(centre(), R.id.facebook_login_button));
            pumpUntil("the second registration", () -> outcomes.size() == 3);
            assertEquals(account.mSupaNo, ((Account) outcomes.get(2)).mSupaNo);

            // A token that expired at the epoch: the click must start a new Facebook login and
            // clear the stale current token.
            AccessToken.setCurrentAccessToken(new AccessToken(token, new Date(0)));
            assertEquals(LoginManager.ACTION_LOGIN, click(centre(), R.id.facebook_login_button).getAction());
            assertNull(AccessToken.getCurrentAccessToken());
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void googleAccountOnTheDeviceRegistersTheUserAndNeedsANetwork() throws Exception {
        ApusLoginActivity centre = centre();
        // No account on the device: the chooser's pick is one that the token can't be had for
        Intent chooser = click(centre, R.id.g_plus_sign_in_button);
        shadowOf(centre).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gone@example.com"));
        pumpUntil("the failure", () -> !outcomes.isEmpty());
        assertEquals(ILoginCallback.ERROR_AUTHORIZATION, outcomes.get(0));
        // A Play services recovery screen that answers OK with no intent
        centre.getSupportFragmentManager().findFragmentById(R.id.fragment)
                .onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals(ILoginCallback.ERROR_OTHER, outcomes.get(1));

        // Adds a Google-type account to the device, so that the token lookup for it can now
        // succeed.
        shadowOf(AccountManager.get(app)).addAccount(
                new android.accounts.Account(uniqueName("g") + "@example.com", "com.google"));
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the click is expected to fail at once with ERROR_NET. The network
        // info saved above is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(centre, R.id.g_plus_sign_in_button);
        assertEquals(ILoginCallback.ERROR_NET, outcomes.get(2));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back and an account on the device, the click is expected to register
        // without any chooser result fed back. The fourth outcome is the new Account.
        click(centre, R.id.g_plus_sign_in_button);
        pumpUntil("the registration", () -> outcomes.size() == 4);
        Account account = Account.getCurrentAccount(app);
        assertEquals(2, account.mLoginType);
        assertEquals(account.mSupaNo, ((Account) outcomes.get(3)).mSupaNo);
        assertTrue(centre.isFinishing());
    }

    @Test
    public void logoutButtonLogsTheAccountOut() throws Exception {
        signUp(uniqueName("leaving"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LogoutFrament logout = new LogoutFrament();
        // executePendingTransactions runs the commit now, so getView() below is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, logout).commit();
        host.getSupportFragmentManager().executePendingTransactions();

        logout.getView().findViewById(R.id.logout_button).performClick();
        // The click is expected to drop the current account at once, and the user-logout broadcast
        // to arrive later, exactly once.
        assertNull(Account.getCurrentAccount(app));
        pumpUntil("the logout broadcast", () -> broadcasts(SDKBroadcast.ACTION_USER_LOGOUT).size() == 1);
    }
}
