/*
 * Tests the profile calls of UserApi: updating and reading profile fields and extras, the
 * behaviour without SDK configuration, and avatar upload. Most callbacks put the reply or the
 * error into the shared result holder, which awaitSuccess reads. Reading the profile writes the
 * fields into the stored current account, which the assertions then check through
 * Account.getCurrentAccount.
 */
package com.lanvavik.sdk.im.api.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lanvavik.gcm.component.SdkTestCase;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.responses.user.UpdateExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UpdateInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserExtraInfoResponse;
import com.lanvavik.sdk.im.responses.user.UserInfoResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProfileTest extends SdkTestCase {
    /**
     * Passes the whole profile reply, or the error, to the result holder. Several steps below
     * reuse it.
     */
    private UserInfoResponse userInfo() {
        return new UserInfoResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject response, Bundle extra) {
                result.set(response);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        };
    }

    @Test
    public void profileAndExtrasThatAreUpdatedAreReadBack() throws Exception {
        signUp(uniqueName("profile"));
        UserApi api = new UserApi(app);
        Map<String, String> values = new HashMap<String, String>();
        values.put("nickname", "Renamed");
        values.put("mobile", "5550100");
        api.updateUserInfo(values, new UpdateInfoResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject response, Bundle extra) {
                result.set(code);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        assertEquals(0, awaitSuccess("profile update"));
        api.getUserInfo(userInfo());
        awaitSuccess("profile");
        // getUserInfo stores the updated nickname and mobile into the current account row.
        Account account = Account.getCurrentAccount(app);
        assertEquals("Renamed", account.mNickName);
        assertEquals("5550100", account.mMobile);

        Map<String, String> extras = new HashMap<String, String>();
        extras.put("favourite_colour", "blue");
        api.updateUserExtraInfo(extras, new UpdateExtraInfoResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject response, Bundle extra) {
                result.set(code);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        assertEquals(0, awaitSuccess("extras update"));
        api.getUserExtraInfo(new UserExtraInfoResponse(app) {
            @Override
            public void onSuccess(int code, String msg, JSONObject response, Bundle extra) {
                result.set(response);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        JSONObject data = ((JSONObject) awaitSuccess("extras")).getJSONObject("data");
        assertEquals("blue", data.getString("favourite_colour"));
        // The extras reply holds only the single key that was set.
        assertEquals(1, data.length());

        sBackend.expireSessions(Account.getCurrentAccount(app).mSupaNo);
        api.getUserInfo(userInfo());
        // An expired session gives a 40006 reply through onSuccess. The stored nickname is left as
        // it was, so a refused reply does not overwrite the profile.
        assertEquals(40006, ((JSONObject) awaitSuccess("the refusal")).getInt("error_code"));
        assertEquals("Renamed", Account.getCurrentAccount(app).mNickName);
    }

    @Test
    public void withoutConfigurationProfileCallsReportTheSdkIsNotInitialized() throws Exception {
        // Clearing the static configuration makes profile calls fail with "SDK is not
        // initialized". The finally block initialises the SDK again so later tests keep working.
        ReflectionHelpers.setStaticField(SdkManager.class, "sConfig", null);
        try {
            new UserApi(app).getUserInfo(userInfo());
            awaitSuccess("refusal");
            fail("no configuration, yet a profile came back");
        } catch (Exception e) {
            assertEquals("SDK is not initialized", e.getMessage());
        } finally {
            SdkManager.init(app, CONFIG);
        }
    }

    @Test
    public void avatarIsUploadedAndBecomesTheProfilePicture() throws Exception {
        signUp(uniqueName("avatar"));
        File picture = new File(app.getFilesDir(), "me.png");
        // 2048 bytes of a repeating pattern, where (byte)(i * 31) wraps modulo 256, so the file is
        // not empty.
        byte[] bytes = new byte[2048];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        write(picture, bytes);
        // uploadAvatar returns the raw reply bytes synchronously, and they are decoded as UTF-8
        // JSON.
        JSONObject reply = new JSONObject(new String(new UserApi(app).uploadAvatar(picture.getPath()), "UTF-8"));
        assertEquals(0, reply.getInt("error_code"));
        String url = reply.getJSONObject("data").getString("url");

        new UserApi(app).getUserInfo(userInfo());
        awaitSuccess("profile");
        // After the upload, the profile's picture URL is the URL returned by the upload.
        assertEquals(url, Account.getCurrentAccount(app).mPictureUrl);

        File empty = new File(app.getFilesDir(), "empty.png");
        // A zero-length file is refused before upload, with a message that mentions its size.
        write(empty, new byte[0]);
        try {
            new UserApi(app).uploadAvatar(empty.getPath());
            fail("an empty file was uploaded");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("size"));
        }
    }
}
