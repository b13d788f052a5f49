/*
 * Drives a host app's side of the SDK on a Robolectric device and prints what it sees. It starts a
 * backend replacement on port 8980 and initialises the SDK with a fixed configuration. It then
 * sets a login listener on the shared AccountProxyImpl, opens the login centre activity, prints
 * its three button labels and prints the stored current account. The activity is built only after
 * the backend is listening and the SDK is initialised, and every step runs inside the try block so
 * the backend is closed when the test ends.
 */
package com.lanvavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;

import com.lanvavik.sdk.im.IConfiguration;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.activity.ApusLoginActivity;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.stubs.backend.ImBackend;
import com.lanvavik.usercenter.AccountProxyImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, with Robolectric as the device: the backend replacement at the address the
 * shipped im_global.prop names, the SDK initialised, the login centre opened. Run it with
 * "mvn -q test -Dtest=ExampleHost"; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Fixed identity the SDK is initialised with; each getter returns a constant, so every run
     * looks like the same host app.
     */
    private static final IConfiguration CONFIGURATION = new IConfiguration() {
        public String getAppId() { return "1000"; }
        public String getBuild() { return "1.0.0.1"; }
        public int getClientType() { return 1; }
        public int getVersionCode() { return 1; }
        public String getMccCountryCode() { return "460"; }
        public String getClientId() { return "example-client"; }
        public String getGoogleClientId() { return "example.apps.googleusercontent.com"; }
        public String getSourceApp() { return "example-host"; }
    };

    @Test
    public void openTheLoginCentre() throws Exception {
        // Port 8980 is fixed rather than 0, so the backend sits at the address the settings name;
        // try-with-resources closes it even when a later step throws.
        try (ImBackend backend = ImBackend.start(8980)) {
            System.out.println("backend replacement at " + backend.getBaseUrl());
            Application app = RuntimeEnvironment.getApplication();
            SdkManager.init(app, CONFIGURATION);
            // AccountProxyImpl is a singleton holding one listener, so this replaces any listener
            // set before; each callback only prints.
            AccountProxyImpl.getInstance().setLoginListener(new AccountProxyImpl.LoginListener() {
                public void onLoginSuccess(ApusAccountManager.Account account) {
                    System.out.println("login centre: signed in as " + account.mSupaNo);
                }

                public void onLoginFail(int errorId) {
                    System.out.println("login centre: failed with " + errorId);
                }

                public void onLoginCancel() {
                    System.out.println("login centre: cancelled");
                }
            });

            // setup() takes the activity through creation and resume before its views are read.
            ApusLoginActivity centre = Robolectric.buildActivity(ApusLoginActivity.class).setup().get();
            // Runs the work posted to the main looper during setup, so the screen has settled when
            // its buttons are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : new int[] {R.id.facebook_login_button, R.id.g_plus_sign_in_button,
                    R.id.btn_apus_login}) {
                // The cast requires each of the three ids to be a Button in the centre's layout.
                System.out.println("button: " + ((Button) centre.findViewById(id)).getText());
            }
            // Null when no account was persisted as current, which the next line prints as none.
            ApusAccountManager.Account account = ApusAccountManager.Account.getCurrentAccount(app);
            System.out.println("current account: " + (account == null ? "none" : account.toJson()));
            centre.onBackPressed();
        }
    }
}
