/*
 * Robolectric tests of LoginActivity's loading step, which tries the lines in
 * AppConfig.SERVER_ZXT_URLS in order and keeps the first that answers as AppConfig.SERVER_ZXT_URL.
 * Lines are made dead by pointing them at a free local port with no listener. When no line
 * answers, the loading tip shows an error. With a saved session, the app skips the login form and
 * opens MainActivity.
 */
package com.zj.appframework;

import android.content.Intent;

import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loading screen picks the first server line that answers. */
public class StartTest extends AppTestBase {

    private static String closedLine() throws Exception {
        // Port 0 picks a free port, and the socket is closed on return, so connections to the
        // returned line are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/zxtnew/";
        }
    }

    @Test
    public void noLineAnswersShowsNetworkError() throws Exception {
        AppConfig.SERVER_ZXT_URLS[0] = closedLine();
        AppConfig.SERVER_ZXT_URLS[1] = closedLine();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> "网络异常，请退出重试！".equals(text(login, R.id.loading_tip)));
    }

    @Test
    public void deadFirstLineFallsOverToTheNext() throws Exception {
        AppConfig.SERVER_ZXT_URLS[0] = closedLine();
        // Only the first line is dead, so the fake server's line must be chosen and the login form
        // shown.
        LoginActivity login = startLogin();
        assertEquals(server.zxtUrl(), AppConfig.SERVER_ZXT_URL);
        assertNotNull(login.findViewById(R.id.userTxt));
    }

    @Test
    public void savedSessionGoesStraightToMainScreen() {
        // Once signIn has saved a session, onCreate reloads it. LoginActivity then finishes
        // itself, starts MainActivity with use_last_sign set, and restores the current user.
        signIn();
        AppContext.getInstance().onCreate();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> again.isFinishing());
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getBooleanExtra("use_last_sign", false));
        assertEquals(1001L, AppContext.getInstance().getCurrentUser().userId);
    }
}
