package com.lanvavik.gcm.component;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.lanvavik.sdk.im.IConfiguration;
import com.lanvavik.sdk.im.SdkManager;
import com.lanvavik.sdk.im.api.account.AccountApi;
import com.lanvavik.sdk.im.api.account.ApusAccountManager.Account;
import com.lanvavik.sdk.im.api.conn.ConnectionApi;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.api.user.UserApi;
import com.lanvavik.sdk.im.net.iface.GcmConnectionManager;
import com.lanvavik.sdk.im.responses.message.BindConnResponse;
import com.lanvavik.stubs.backend.ImBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the host app: one backend replacement per test run, the SDK's settings pointed at it
 * through the files-dir copy of im_global.prop, SdkManager initialised, and GatewayService run
 * for each intent the SDK starts it with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Public so tests that do not extend this class can initialise the SDK the same way.
     */
    public static final IConfiguration CONFIG = new IConfiguration() {
        public String getAppId() { return "1000"; }
        public String getBuild() { return "1.0.1.1000"; }
        public int getClientType() { return 1; }
        public int getVersionCode() { return 1; }
        public String getMccCountryCode() { return "460"; }
        public String getClientId() { return "client-1"; }
        public String getGoogleClientId() { return "google-client"; }
        public String getSourceApp() { return "test-host"; }
    };

    /**
     * Counts uniqueName calls across every test in this JVM.
     */
    private static final AtomicInteger sNames = new AtomicInteger();
    protected static ImBackend sBackend;

    protected Application app;
    /** Where a test's callbacks put what they got. */
    protected final AtomicReference<Object> result = new AtomicReference<Object>();

    @Before
    public void startHost() throws Exception {
        // The backend starts once per JVM and stays up for the tests that follow; port 0 lets the
        // system pick a free one.
        synchronized (SdkTestCase.class) {
            if (sBackend == null) {
                sBackend = ImBackend.start(0);
            }
        }
        app = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric starts without one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Rewritten on every test, before SdkManager.init, with the backend's address as each
        // host.
        File prop = app.getFileStreamPath("im_global.prop");
        try (FileWriter out = new FileWriter(prop)) {
            for (String key : new String[] {"user", "message", "relation", "upload"}) {
                // Both hosts of each service name the backend, so whichever one the SDK picks
                // lands there.
                out.write(key + "_host1=" + sBackend.getBaseUrl() + "\n");
                out.write(key + "_host2=" + sBackend.getBaseUrl() + "\n");
            }
            out.write("upload_path=" + ImBackend.UPLOAD_PATH + "\n");
        }
        try (FileWriter out = new FileWriter(prop.getPath() + ".sig")) {
            out.write("2\n");
        }
        // Runs after the files exist, on every test.
        SdkManager.init(app, CONFIG);
    }

    protected static String uniqueName(String prefix) {
        // Example: prefix "reg", nanoTime % 1 000 000 = 123456, seventh call gives "reg123456x7";
        // the counter alone keeps names apart within one JVM.
        return prefix + System.nanoTime() % 1000000 + "x" + sNames.incrementAndGet();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Lets the main looper deliver Volley's answers and runs the services the SDK started,
     * until the condition holds; fails after 20 seconds.
     */
    protected void pumpUntil(String what, Condition condition) throws Exception {
        // 20 000 ms from the first pump.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Pumps before checking, so answers already queued are delivered first.
            pumpOnce();
            if (condition.holds()) {
                return;
            }
            // Checked after the condition, so a condition met on the last pump still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Gives Volley's network threads time to post their answers to the main looper.
            Thread.sleep(10);
        }
    }

    /**
     * Pumps until a callback has put something into result, and takes it.
     */
    protected Object await(String what) throws Exception {
        // A callback that stores null is never seen as an answer.
        pumpUntil(what, () -> result.get() != null);
        // Clearing it makes the next await wait for a new value rather than this one.
        return result.getAndSet(null);
    }

    /**
     * As await, but an exception that a callback got is thrown.
     */
    protected Object awaitSuccess(String what) throws Exception {
        Object value = await(what);
        // An exception travels through result like any other value and is thrown only here.
        if (value instanceof Exception) {
            throw (Exception) value;
        }
        return value;
    }

    protected void pumpOnce() {
        // Runs the tasks queued on the paused main looper, including Volley's deliveries.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /**
     * Each started GatewayService intent handled as Android would: a created service, its
     * onHandleIntent, then destroyed.
     */
    protected void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so each runs once; starts made
        // while one runs are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and dropped.
            if (GatewayService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<GatewayService> service =
                        Robolectric.buildService(GatewayService.class, intent).create();
                service.get().onHandleIntent(intent);
                service.destroy();
            }
        }
    }

    /**
     * A new user registered through UserApi and persisted as current, as the sign-up screen
     * does.
     */
    protected Account signUp(String name) throws Exception {
        // The password is given twice, matching, as the sign-up form sends it.
        new UserApi(app).registerViaApus("android-id", CONFIG.getClientId(), CONFIG.getSourceApp(),
                "1", name, "secret1", "secret1", name + " nick",
                new UserApi.ApusRegisterResponseWrapper(app) {
                    @Override
                    public void onResponseSuccess(int ret, String msg, Account account,
                            JSONObject raw, Bundle options) {
                        result.set(account);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.set(e);
                    }
                });
        // All callers share the one result field, so only one request may wait at a time.
        return persist("the account of " + name);
    }

    /**
     * The user logged in through UserApi and persisted as current, as the login screen does.
     */
    protected Account logIn(String name) throws Exception {
        new UserApi(app).loginViaApus("android-id", CONFIG.getClientId(), CONFIG.getSourceApp(),
                "1", name, "secret1", new UserApi.ApusLoginResponseWrapper(app) {
                    @Override
                    public void onResponseSuccess(int ret, String msg, Account account,
                            JSONObject raw, Bundle options) {
                        result.set(account);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.set(e);
                    }
                });
        return persist("the account of " + name);
    }

    private Account persist(String what) throws Exception {
        ((Account) awaitSuccess(what)).persist(app, true);
        // Returns the account read back after persist, not the object the callback gave.
        return Account.getCurrentAccount(app);
    }

    /**
     * What a host app does for push: a registration id from GCM, stored, bound to the current
     * account; returns the id once the account is linked (status 1).
     */
    protected String bindPushConnection() throws Exception {
        String registrationId = GcmConnectionManager.fetchRegistrationIdRemotely(app);
        GcmConnectionManager.storeRegistrationIdLocal(app, registrationId, "1");
        new ConnectionApi(app).bindConn(registrationId, new BindConnResponse(app) {
            @Override
            public void onSuccessResponse(int code, String msg, JSONObject json, Bundle status) {
                // Only code 0 links the account; any other code leaves the status as it is, so the
                // wait below times out.
                if (code == 0) {
                    new AccountApi(app).onRegistrationIdBound();
                }
            }

            @Override
            public void onErrorResponse(Exception e) {
                fail("binding failed: " + e);
            }
        });
        // The current account's status, re-read on every pump.
        pumpUntil("the push connection", () -> Account.getCurrentAccount(app).mAccountStatus
                == Account.ACCOUNT_STATUS_ON_GCM_SESSION);
        return registrationId;
    }

    /**
     * The account as its row stands now.
     */
    protected Account stored(Account account) {
        // Reads the row again by its local id, so changes the SDK made since show.
        Cursor cursor = app.getContentResolver().query(DbProvider.CONTENT_ACCOUNT_URI, null,
                "_id=" + account.mLocalId, null, null);
        // The row must exist; an empty cursor fails here.
        cursor.moveToFirst();
        Account row = Account.readFromCursor(cursor);
        cursor.close();
        return row;
    }

    /**
     * Sends the message through MessageApi; the reply's code, or the exception it failed with.
     */
    protected Object send(Message message) throws Exception {
        // A failed reply gives its code just as a success does; only a transport error gives an
        // exception, which is returned, not thrown.
        new MessageApi(app).sendMessage(message, new MessageApi.SendMessageResponseWrapper(app) {
            @Override
            public void onSuccessResponse2(int code, String info, JSONObject allResponse) {
                result.set(code);
            }

            @Override
            public void onFailedResponse2(int code, String info, JSONObject allResponse) {
                result.set(code);
            }

            @Override
            public void onErrorResponse2(Exception e) {
                result.set(e);
            }
        });
        return await("the reply to a message");
    }

    /**
     * The broadcasts the SDK sent with this action so far.
     */
    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Robolectric keeps every broadcast sent since the test began, in order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    protected static void write(File file, byte[] data) throws IOException {
        // Replaces any previous contents of the file.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(data);
        }
    }
}
