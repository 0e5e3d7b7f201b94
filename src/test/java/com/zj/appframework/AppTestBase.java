/*
 * Base for Robolectric tests that drive the real activities against an AppMarketServer started for
 * each test. setUpPhone starts the server, points the app's ZXT addresses at it, clears the
 * AppManager singleton and gives the phone a readable device id; resetServerAndBus stops the
 * server and drops the EventBus default instance. The helpers drive the login form, wait on the
 * main looper for asynchronous replies, and read toasts and dialogs. Codes the server issues, such
 * as the image code or SMS codes, are read from server.outbox rather than from the screen.
 */
package com.zj.appframework;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppMarketServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in server, with the phone's part played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Device id given to the shadow TelephonyManager, so code asking the phone for its device id
     * gets this value.
     */
    public static final String IMEI = "861234567890123";
    protected static AppMarketServer server;
    protected Application app;

    @Before
    public void setUpPhone() throws Exception {
        server = AppMarketServer.start(0);
        // Both entries point at the same server, so whichever address the app uses reaches it.
        AppConfig.SERVER_ZXT_URLS[0] = server.zxtUrl();
        AppConfig.SERVER_ZXT_URLS[1] = server.zxtUrl();
        // Sets the private static instance field to null, dropping the AppManager left by an
        // earlier test.
        setStatic(AppManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Granted so that reading the device id is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** Each test changes the server's users, so the next one gets a freshly seeded server. */
    @After
    public void resetServerAndBus() throws Exception {
        server.stop();
        // With defaultInstance null, the next EventBus.getDefault builds a new bus, so this test's
        // subscribers and sticky events do not reach the next test.
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /**
     * Reflection helper for private static fields; a wrong name throws NoSuchFieldException and
     * fails the test setup.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, also for replies that arrive from OkHttp's threads, until done. */
    protected static void waitFor(BooleanSupplier done) {
        // Deadline of 15 s. The condition is checked after each idle, so one that is already true
        // returns at once without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs whatever background threads have posted to the main looper since the
            // last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Failing here ends the wait with a "timed out" assertion error.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text satisfies the wait
     * at once. On timeout, the message names the toast actually seen.
     */
    protected static void waitForToast(String text) {
        try {
            waitFor(() -> text.equals(toast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast \"" + toast() + "\" instead of \"" + text + "\"");
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app from its launcher activity and waits for the login form. */
    protected LoginActivity startLogin() {
        // setup runs the activity through create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForForm(login);
        return login;
    }

    /** Waits until the form shows its image code, so the code's session cookie is kept. */
    protected static void waitForForm(LoginActivity login) {
        waitFor(() -> login.findViewById(R.id.vcodeImg) != null
                && ((ImageView) login.findViewById(R.id.vcodeImg)).getDrawable() != null);
    }

    /** Types account, password and the issued image code into the form and submits it. */
    protected static LoginActivity submit(LoginActivity login, String account, String password) {
        type(login, R.id.userTxt, account);
        type(login, R.id.pwdTxt, password);
        // Types the image code most recently recorded in the outbox.
        type(login, R.id.vcodeTxt, server.outbox.get("vcode"));
        login.findViewById(R.id.submitBtn).performClick();
        return login;
    }

    /** Waits for the list of the two users a login returned and picks the one at this position. */
    protected static void pickUser(int position) {
        // Waits first for a dialog holding user_list, then for its adapter to hold exactly two
        // entries, so it fits only logins that return two users.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.user_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.user_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Clicks by position with no item view; position 0 is the first user.
        list.performItemClick(null, position, 0);
    }

    /** Signs in as zhangsan and starts the main screen the login asks for. */
    protected MainActivity signIn() {
        LoginActivity login = submit(startLogin(), "zhangsan", "Zs123456");
        // peek leaves the intent queued for next to consume.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(login, MainActivity.class).get();
    }

    /** Starts the activity the given one asked for, as the phone would. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken once.
        Intent it = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, it).setup();
    }
}
