/*
 * Drives the account screens on Robolectric against SdkTestCase's backend; fill types into a
 * CommonEditText's inner EditText and click performs a view click. The sign-up test checks that
 * form errors show as toasts before any request is sent, that a valid form finishes with RESULT_OK
 * and persists the account, and that reusing a name is refused. The login test covers a short, a
 * wrong and the right password. The last test checks that the login screen passes on a successful
 * registration result.
 */
package com.lanvavik.sdk.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.usercenter.ui.CommonEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends SdkTestCase {
    /**
     * The cast requires the id to be a CommonEditText in the screen's layout.
     */
    private static void fill(Activity screen, int id, String text) {
        ((CommonEditText) screen.findViewById(id)).getEditText().setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void signUpScreenChecksTheFormThenRegistersTheAccount() throws Exception {
        String name = uniqueName("reg");
        ApusSdkRegActivity screen = Robolectric.buildActivity(ApusSdkRegActivity.class).setup().get();
        fill(screen, R.id.et_username, name);
        fill(screen, R.id.et_nick, "Al");
        fill(screen, R.id.et_password, "secret1");
        fill(screen, R.id.et_password2, "secret2");
        // Nick Al with mismatching passwords gives the nick error, so the nick check runs before
        // the password-match check.
        click(screen, R.id.btn_apus_login);
        assertEquals(screen.getString(R.string.apus_reg_nick_err), ShadowToast.getTextOfLatestToast());
        fill(screen, R.id.et_nick, "Alice");
        click(screen, R.id.btn_apus_login);
        assertEquals(screen.getString(R.string.apus_reg_pwd2_err), ShadowToast.getTextOfLatestToast());
        // The loading dialog comes up just before a request: nothing was sent
        assertNull(ShadowDialog.getLatestDialog());

        fill(screen, R.id.et_password2, "secret1");
        click(screen, R.id.btn_apus_login);
        // The screen finishes only after the reply arrives, so the looper and the started services
        // are pumped until isFinishing holds.
        pumpUntil("registration", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Account account = Account.getCurrentAccount(app);
        assertEquals("Alice", account.mNickName);
        assertEquals(1, account.mLoginType);

        ApusSdkRegActivity again = Robolectric.buildActivity(ApusSdkRegActivity.class).setup().get();
        fill(again, R.id.et_username, name);
        fill(again, R.id.et_nick, "Alice");
        fill(again, R.id.et_password, "secret1");
        fill(again, R.id.et_password2, "secret1");
        click(again, R.id.btn_apus_login);
        // A second screen with the same name: the backend refuses it, and the toast starts with
        // the fail text and carries the backend's reason.
        pumpUntil("refusal of a taken name", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(again.getString(R.string.apus_reg_fail)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("user name taken"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginScreenRefusesAWrongPasswordAndLogsInWithTheRightOne() throws Exception {
        String name = uniqueName("login");
        Account before = signUp(name);
        ApusSdkLoginActivity screen = Robolectric.buildActivity(ApusSdkLoginActivity.class).setup().get();
        fill(screen, R.id.et_username, name);
        // At five characters this fails the local password check, so the toast is there at once,
        // with no pumping.
        fill(screen, R.id.et_password, "short");
        click(screen, R.id.btn_apus_login);
        assertEquals(screen.getString(R.string.apus_reg_pwd_err), ShadowToast.getTextOfLatestToast());

        fill(screen, R.id.et_password, "wrong-password");
        click(screen, R.id.btn_apus_login);
        pumpUntil("refusal", () -> screen.getString(R.string.apus_login_fail)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // A refused login leaves the current account and its sid untouched.
        assertEquals(before.mSid, Account.getCurrentAccount(app).mSid);

        fill(screen, R.id.et_password, "secret1");
        click(screen, R.id.btn_apus_login);
        pumpUntil("login", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Account account = Account.getCurrentAccount(app);
        assertEquals(before.mSupaNo, account.mSupaNo);
        // Same user number but a new sid: logging in opens a new session and fills identity,
        // random and server time.
        assertNotEquals(before.mSid, account.mSid);
        assertNotNull(account.mIdentity);
        assertNotNull(account.mRandom);
        assertTrue(account.mServerTime > 0);
    }

    @Test
    public void registeringFromTheLoginScreenClosesItWithOk() {
        ApusSdkLoginActivity screen = Robolectric.buildActivity(ApusSdkLoginActivity.class).setup().get();
        click(screen, R.id.tv_reg);
        // Robolectric records the activity started for result instead of launching it.
        // receiveResult then hands back RESULT_OK, as a successful sign-up would.
        Intent registration = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ApusSdkRegActivity.class.getName(), registration.getComponent().getClassName());

        shadowOf(screen).receiveResult(registration, Activity.RESULT_OK, null);
        // The login screen finishes on that result and passes RESULT_OK on to its own caller.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
