/*
 * Robolectric tests of the my tab (user fields, IMEI binding, password, boss number) and of the
 * gesture lock. Helpers open dialogs and wait for the new one to show, fill their EditTexts, and
 * draw lock patterns on LockPatternView's 3x3 grid. A new process is imitated by clearing the
 * EventBus and AppManager singletons and running AppContext.onCreate again. The fake server from
 * AppTestBase keeps the codes it sends in server.outbox under keys such as "unbind:zhangsan",
 * which the tests read back.
 */
package com.zj.appframework;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;
import com.zj.appframework.activity.lock.LockActivity;

import java.util.ArrayList;
import java.util.List;

import net.zj.gmcc.ui.LockPatternView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The my page (user fields, IMEI, password, boss number) and the gesture lock. */
public class MyPageTest extends AppTestBase {

    /** Password login as zhangsan, then the my tab. */
    private MainActivity myPage() {
        MainActivity main = signIn();
        main.findViewById(R.id.layout_tab_item_my).performClick();
        // Runs the main looper so the tab switch has taken effect before the my page is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the view and waits for the dialog it opens (possibly after a server reply). */
    private static Dialog open(View clicked) {
        // The dialog already showing is remembered so the wait needs a different, showing dialog,
        // including one that only opens after a server reply.
        Dialog before = ShadowDialog.getLatestDialog();
        clicked.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the password dialog of the my page and submits the old password with a good new one. */
    private static Dialog changePassword(MainActivity main, String oldPassword) {
        // Both new-password fields get the same value, so only the old password decides the
        // outcome; the refusal test passes a wrong one.
        Dialog dialog = open(main.findViewById(R.id.btn_modify_password));
        set(dialog, R.id.edit_old_pwd, oldPassword);
        set(dialog, R.id.edit_new_pwd, "Zs654321");
        set(dialog, R.id.edit_new_pwd2, "Zs654321");
        dialog.findViewById(R.id.btn_sure).performClick();
        return dialog;
    }

    /** A new process: a fresh bus and AppManager, the store read again from the database. */
    private static void restart() throws Exception {
        // Clearing the fields through reflection makes EventBus.getDefault() and AppManager start
        // from new instances, so no subscriber or cached state survives the restart.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(AppManager.class, "instance", null);
        AppContext.getInstance().onCreate();
        AppContext.getInstance().isTrimMemory = true;
    }

    /** Starts the app after a restart; with a live session it goes straight to the main screen. */
    private MainActivity startWithSession() {
        // With a live session LoginActivity starts the next activity on its own; the wait ends
        // once that start is queued.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(login, MainActivity.class).get();
    }

    /** Draws the cells (row * 3 + column) with touch events at their centres. */
    private static void draw(LockPatternView view, int... cells) {
        // Cell centres depend on the view's size, so the view must be laid out first. For cell 5
        // in a 300x300 view: column 5 % 3 = 2 gives x = 2.5 * 100 = 250, row 5 / 3 = 1 gives y =
        // 150.
        waitFor(() -> view.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
            y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first cell gets ACTION_DOWN and the rest ACTION_MOVE, all with the same time t;
            // the UP comes at the last point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog setGesture(MainActivity main, int... cells) {
        Dialog dialog = open(main.findViewById(R.id.btn_set_gesture_lock));
        // Draws on the first LockPatternView found in the dialog's window.
        draw(views(dialog.getWindow().getDecorView(), LockPatternView.class, new ArrayList<>()).get(0), cells);
        return dialog;
    }

    /**
     * Walks the tree depth-first, root before children, so the order follows the view hierarchy
     * and the root itself counts if it matches.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    private static String texts(View root) {
        // Fences every text with '|', e.g. "|GZ01001|GZ01002|GZ01003|", so contains("|x|") matches
        // whole texts only.
        StringBuilder sb = new StringBuilder("|");
        for (TextView v : views(root, TextView.class, new ArrayList<>())) {
            sb.append(v.getText()).append('|');
        }
        return sb.toString();
    }

    private static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void gestureLockAsksAfterRestart() throws Exception {
        // The pattern 0, 1, 2, 5 is stored as the key "0125", which the lock page gets as its
        // lock_key extra after the restart.
        Dialog dialog = setGesture(myPage(), 0, 1, 2, 5);
        waitForToast("手势密码设置成功");
        assertFalse(dialog.isShowing());

        restart();
        LockActivity lock = next(startWithSession(), LockActivity.class).get();
        assertEquals("0125", lock.getIntent().getStringExtra("lock_key"));
        LockPatternView pattern = lock.findViewById(R.id.lock_pattern);
        // A wrong pattern gives the error toast; back cannot close the lock, and only the right
        // pattern finishes it with RESULT_OK.
        draw(pattern, 0, 1, 2);
        assertEquals(lock.getString(R.string.lockpattern_error), toast());
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isFinishing());
        draw(pattern, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void forgottenGestureLeadsToPasswordLoginThatClearsIt() throws Exception {
        setGesture(myPage(), 0, 1, 2, 5);
        restart();
        LockActivity lock = next(startWithSession(), LockActivity.class).get();
        // "Forgot gesture" expires the session and opens password login with task "reset_gesture".
        lock.findViewById(R.id.text_forget_gesture).performClick();
        assertTrue(lock.isFinishing());
        assertTrue(AppContext.getInstance().getSharedData().isExpired);
        LoginActivity login = next(lock, LoginActivity.class).get();
        assertEquals("reset_gesture", login.getIntent().getStringExtra("task"));
        waitForForm(login);
        // another account signs in: the locked-out user's key is the one cleared
        submit(login, "sunqi", "Sq123456");
        // pickUser(0) answers the user choice that the login asks for.
        pickUser(0);
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the app is closed right after this login, before anything else is saved
        restart();
        assertNull(AppContext.getInstance().getSharedData().gestureLockKeys.get("1001"));
    }

    @Test
    public void myPageShowsCurrentUser() {
        MainActivity main = myPage();
        // The parent of the IMEI button holds the user's fields; every expected text must appear
        // whole.
        String shown = texts((View) main.findViewById(R.id.btn_bind_imei).getParent());
        for (String field : new String[] {"张三", "zhangsan", "广州一部", "GZ01001", "GZ01", "13800000001", "业务员"}) {
            assertTrue(shown, shown.contains("|" + field + "|"));
        }
    }

    @Test
    public void bindAndUnbindImei() {
        MainActivity main = myPage();
        // Before binding, the dialog's button reads "绑定" and shows the device IMEI.
        Dialog bind = open(main.findViewById(R.id.btn_bind_imei));
        assertEquals("绑定", ((TextView) bind.findViewById(R.id.btn_sure)).getText().toString());
        assertTrue(((TextView) bind.findViewById(R.id.text_imei)).getText().toString().contains(IMEI));
        bind.findViewById(R.id.btn_sure).performClick();
        waitForToast("绑定成功");

        // Once bound, the same button reads "解绑", and confirming it opens a second dialog that
        // needs the code the server put in its outbox.
        Dialog unbindState = open(main.findViewById(R.id.btn_bind_imei));
        assertEquals("解绑", ((TextView) unbindState.findViewById(R.id.btn_sure)).getText().toString());
        Dialog unbind = open(unbindState.findViewById(R.id.btn_sure));
        unbind.findViewById(R.id.btn_get_unbind_code).performClick();
        waitForToast("验证码已发送");
        set(unbind, R.id.edit_unbind_vcode, server.outbox.get("unbind:zhangsan"));
        unbind.findViewById(R.id.btn_sure).performClick();
        waitForToast("解绑成功");
        assertFalse(unbind.isShowing());
        assertEquals("绑定", ((TextView) open(main.findViewById(R.id.btn_bind_imei)).findViewById(R.id.btn_sure)).getText().toString());
    }

    @Test
    public void modifyAndResetPassword() {
        MainActivity main = myPage();
        // The right old password succeeds and closes the dialog.
        Dialog dialog = changePassword(main, "Zs123456");
        waitForToast("修改成功");
        assertFalse(dialog.isShowing());

        dialog = open(main.findViewById(R.id.btn_modify_password));
        // Reset sends a new password to the outbox and closes the dialog.
        dialog.findViewById(R.id.btn_resetpwd).performClick();
        waitForToast("新密码已发送到您的手机");
        assertFalse(dialog.isShowing());
        assertTrue(server.outbox.containsKey("password:zhangsan"));
    }

    @Test
    public void bindBossnoShowsAndKeepsThePick() throws Exception {
        MainActivity main = myPage();
        Dialog dialog = open(main.findViewById(R.id.btn_bind_bossno));
        ListView list = dialog.findViewById(R.id.list_bossno);
        // The server offers three boss numbers; clicking the third (position 2) saves it, the my
        // page shows it in place of the old one, and it is still the user's after a restart.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("|GZ01001|GZ01002|GZ01003|", texts(list));
        list.performItemClick(list.getChildAt(2), 2, 0);
        waitForToast("修改成功");
        assertFalse(dialog.isShowing());
        String shown = texts((View) main.findViewById(R.id.btn_bind_imei).getParent());
        assertTrue(shown, shown.contains("|GZ01003|") && !shown.contains("|GZ01001|"));

        restart();
        assertEquals("GZ01003", AppContext.getInstance().getCurrentUser().getBossno());
    }

    @Test
    public void refusalsKeepTheDialogAndNetworkErrorsAreTold() {
        MainActivity main = myPage();
        // A wrong old password is refused with a toast, and the dialog stays open so the user can
        // retry.
        Dialog dialog = changePassword(main, "Zs000000");
        waitForToast("原密码错误");
        assertTrue(dialog.isShowing());

        // With the server stopped, the boss number button reports a network error and opens no new
        // dialog.
        server.stop();
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.btn_bind_bossno).performClick();
        waitForToast("网络错误");
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
