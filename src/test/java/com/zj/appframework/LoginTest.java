package com.zj.appframework;

import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 8: the login form against the stand-in server. */
public class LoginTest extends AppTestBase {

    @Test
    public void passwordLoginOpensMainScreen() {
        LoginActivity login = startLogin();
        type(login, R.id.userTxt, "zhangsan");
        type(login, R.id.pwdTxt, "Zs123456");
        type(login, R.id.vcodeTxt, server.outbox.get("vcode"));
        login.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1001L, AppContext.getInstance().getUser_2().userId);
    }
}
