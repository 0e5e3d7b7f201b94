/*
 * Tests the login page end to end against the server from AppTestBase: password login, image code,
 * SMS code, several users for one account, a phone bound elsewhere, a forced password change and a
 * forgotten password. Each test submits through the real form and waits for toasts or dialogs with
 * the base helpers. Codes the server issued are read from its outbox. A successful login shows up
 * as an intent for MainActivity, which waitForMainScreen consumes and checks.
 */
package com.zj.appframework;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login form against the stand-in server. */
public class LoginTest extends AppTestBase {

    private void waitForMainScreen() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the latest dialog once it contains the given view, which tells apart dialogs that
     * follow one another.
     */
    private static Dialog dialogWith(int viewId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void passwordLoginOpensMainScreen() {
        submit(startLogin(), "zhangsan", "Zs123456");
        waitForMainScreen();
        // User 1001 is zhangsan's, and the typed account is kept in shared data for the next form.
        assertEquals(1001L, AppContext.getInstance().getCurrentUser().userId);
        assertEquals("zhangsan", AppContext.getInstance().getSharedData().lastedUserEditInput);
    }

    @Test
    public void incompleteOrWrongLoginStaysOnTheForm() {
        LoginActivity login = submit(startLogin(), "zhangsan", "");
        waitForToast("输入信息不完整!");
        // Removing the code lets the later wait see a newly issued one. The same old code is typed
        // again, so only the password is wrong.
        String oldCode = server.outbox.remove("vcode");
        type(login, R.id.pwdTxt, "Wrong1234");
        type(login, R.id.vcodeTxt, oldCode);
        login.findViewById(R.id.submitBtn).performClick();
        waitForToast("用户名或密码错误");
        // After a wrong login, the code field is cleared, a new code is fetched and no activity
        // has started.
        assertEquals("", text(login, R.id.vcodeTxt));
        waitFor(() -> server.outbox.containsKey("vcode"));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void tapOnImageCodeLoadsANewOneForTheSameSession() {
        LoginActivity login = startLogin();
        // The first code is taken out so the wait below needs a new code from the tap. submit then
        // types the newest code, which must be accepted for the session.
        String first = server.outbox.remove("vcode");
        login.findViewById(R.id.vcodeImg).performClick();
        waitFor(() -> server.outbox.containsKey("vcode"));
        assertNotNull(((android.widget.ImageView) login.findViewById(R.id.vcodeImg)).getDrawable());
        submit(login, "zhangsan", "Zs123456");
        waitForMainScreen();
        assertNotNull(first);
    }

    @Test
    public void smsLogin() {
        LoginActivity login = startLogin();
        // SMS mode shows the SMS field and hides the image code field.
        login.findViewById(R.id.radio_sms).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.smsTxt).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.vcode_field).getVisibility());
        TextView send = login.findViewById(R.id.txt_sms_send);
        send.performClick();
        waitForToast("用户名不能为空!");
        type(login, R.id.userTxt, "zhangsan");
        send.performClick();
        waitForToast("短信已发送");
        // After sending, the button stays disabled and its label changes to the resend text.
        assertFalse(send.isEnabled());
        waitFor(() -> send.getText().toString().startsWith("重发"));
        // The SMS code is read from the outbox entry keyed sms: plus the account.
        type(login, R.id.smsTxt, server.outbox.get("sms:zhangsan"));
        login.findViewById(R.id.submitBtn).performClick();
        waitForMainScreen();
    }

    @Test
    public void severalUsersOfOneAccountArePicked() {
        submit(startLogin(), "lisi", "Ls123456");
        // lisi gets two users, and position 1 is user 1003.
        pickUser(1);
        waitForMainScreen();
        assertEquals(1003L, AppContext.getInstance().getCurrentUser().userId);
    }

    @Test
    public void phoneBoundElsewhereIsUnboundWithACode() {
        submit(startLogin(), "wangwu", "Ww123456");
        waitForToast("该账号已绑定其他手机");
        // The unbind dialog is found by its code field. An empty code is refused, the code is then
        // requested, and the sent code from the outbox unbinds the phone and closes the dialog.
        Dialog dialog = dialogWith(R.id.edit_unbind_vcode);
        click(dialog, R.id.btn_sure);
        waitForToast("验证码不能为空!");
        click(dialog, R.id.btn_get_unbind_code);
        waitForToast("验证码已发送");
        ((TextView) dialog.findViewById(R.id.edit_unbind_vcode)).setText(server.outbox.get("unbind:wangwu"));
        click(dialog, R.id.btn_sure);
        waitForToast("解绑成功");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void passwordThatMustChangeFollowsTheRulesInOrder() {
        submit(startLogin(), "sunqi", "Sq123456");
        pickUser(1);
        Dialog dialog = dialogWith(R.id.edit_new_pwd2);
        // Each row is the old password, new password, repeat and expected toast. Each row passes
        // the rules checked before its expected one, so the order shows precedence: empty fields,
        // same as old, under 8 characters, repeats differ, then missing upper case, lower case or
        // digit. For example, Ab1 fails on length before the repeat is compared; the last row
        // passes.
        String[][] cases = {
                {"", "", "", "各输入框不能为空!"},
                {"Sq123456", "Sq123456", "Sq123456", "新密码和旧密码不能相同!"},
                {"Sq123456", "Ab1", "Ab1", "新密码不能小于8位!"},
                {"Sq123456", "Ab123456", "Ab123457", "2次输入的新密码不同，请重新输入!"},
                {"Sq123456", "abcdefgh", "abcdefgh", "新密码必须含有大小写字母已经数字且长度不能小于8位如(AbZc*#32)"},
                {"Sq123456", "Ab123456", "Ab123456", "密码修改成功,请重新登录!"}};
        for (String[] c : cases) {
            ((TextView) dialog.findViewById(R.id.edit_old_pwd)).setText(c[0]);
            ((TextView) dialog.findViewById(R.id.edit_new_pwd)).setText(c[1]);
            ((TextView) dialog.findViewById(R.id.edit_new_pwd2)).setText(c[2]);
            click(dialog, R.id.btn_sure);
            waitForToast(c[3]);
        }
        // A successful change closes the dialog, and the signed-in user stays 1007.
        assertFalse(dialog.isShowing());
        assertEquals(1007L, AppContext.getInstance().getCurrentUser().userId);
    }

    @Test
    public void forgottenPasswordIsSentWhenTheDetailsMatch() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.text_forget_password).performClick();
        // Found by its branch code field; empty fields are refused first.
        Dialog dialog = dialogWith(R.id.edit_branch_code);
        click(dialog, R.id.btn_sure);
        waitForToast("各输入框不能为空!");
        ((TextView) dialog.findViewById(R.id.edit_account)).setText("zhangsan");
        ((TextView) dialog.findViewById(R.id.edit_mobile)).setText("13800000001");
        ((TextView) dialog.findViewById(R.id.edit_branch_code)).setText("gz01");
        click(dialog, R.id.btn_sure);
        waitForToast("新密码已发送到您的手机");
        assertFalse(dialog.isShowing());
        // Once account, mobile and branch code match, the server records a new non-empty password
        // for the account.
        assertTrue(server.outbox.containsKey("password:zhangsan"));
        assertNotEquals("", server.outbox.get("password:zhangsan"));
    }
}
