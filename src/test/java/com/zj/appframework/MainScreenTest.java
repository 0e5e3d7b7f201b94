/*
 * Robolectric tests that drive the signed-in MainActivity through its app grid, its market tab,
 * the market detail page and the exit popup. Helpers put fake launcher packages into the shadow
 * package manager, send package broadcasts, find grid cells and market rows by the name they show,
 * and send finger-like touches while running the main looper. Each test starts from signIn() or
 * market(), acts through views or broadcasts, and waits with waitFor before asserting. It then
 * checks views, or the intents the shadow application recorded. getNextStartedActivity takes those
 * intents off a queue in order, so a step that starts an activity must have its intent consumed
 * before the next step's intent can be checked.
 */
package com.zj.appframework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj.appframework.activity.ExitPopupActivity;
import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;
import com.zj.appframework.activity.MarketDetailActivity;
import com.zj.appframework.fragment.MarketFragment;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its app grid and market, the market detail and the exit popup. */
@Config(qualifiers = "h1000dp")
public class MainScreenTest extends AppTestBase {

    /** Puts a package with a launcher activity on the phone. */
    private void install(String pkg, int version) {
        // Registers the package with the given version code and then a "<pkg>.Main" activity that
        // has a MAIN/LAUNCHER filter, so a launcher query resolves it; launched() later expects
        // exactly this component.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private void broadcast(String action, String pkg) {
        // The "package:" data URI carries the package name, and the uninstall tests expect the
        // same form; waitFor gets a condition that holds at once, so it serves only as a settle
        // step after the broadcast.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        waitFor(() -> true);
    }

    /** The grid's cell with this name (or the add tile), once the grid has laid it out. */
    private static View cell(Activity main, String name) {
        // Only children the GridView has already laid out are searched, so null means absent or
        // not yet laid out, and callers wrap the lookup in waitFor; every child must contain an
        // appName TextView, or the cast and getText fail.
        GridView grid = (GridView) main.findViewById(R.id.apps_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.appName)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private static int cells(Activity main) {
        return ((GridView) main.findViewById(R.id.apps_grid)).getChildCount();
    }

    /** The market row of this app, once the list has laid it out. */
    private static View row(Activity main, String name) {
        // Group header rows have no child_item_name view, which is why a null TextView is skipped
        // rather than cast and read.
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.appList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.child_item_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String flag(Activity main, String name) {
        // Yields null when the row is missing, so an assertEquals on the label fails with a
        // message instead of throwing.
        View row = row(main, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.child_item_flag)).getText().toString();
    }

    private static String hint(Activity main) {
        // The search box hint carries the app count, e.g. "应用共4款" once the full market list is
        // loaded.
        CharSequence hint = ((TextView) main.findViewById(R.id.searchEdit)).getHint();
        return hint == null ? null : hint.toString();
    }

    private static boolean shown(Activity main, int id) {
        // isShown also needs every ancestor to be visible, so a page hidden by its container reads
        // false even when its own visibility is VISIBLE.
        View v = main.findViewById(id);
        return v != null && v.isShown();
    }

    /** Touches the middle of the view, through the activity, as a finger would, holding it for holdMs. */
    private static void tap(Activity a, View v, long holdMs) {
        // Aims at the view's centre: a view whose top-left is (100, 200) and whose size is 80x40
        // is touched at (140, 220).
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Down and up share the down time t; idling the main looper for holdMs between them lets
        // the long-press timer fire when holdMs exceeds getLongPressTimeout, while 50 ms gives a
        // plain tap.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    private ComponentName launched() {
        // Takes the next queued started intent off the application's queue and returns its
        // component.
        return shadowOf(app).getNextStartedActivity().getComponent();
    }

    private static int badge(View cell) {
        return cell.findViewById(R.id.appFlag).getVisibility();
    }

    private MainActivity market() {
        // The "工单" row is used as the sign that the market list has loaded and been laid out.
        MainActivity main = signIn();
        main.findViewById(R.id.layout_tab_item_market).performClick();
        waitFor(() -> row(main, "工单") != null);
        return main;
    }

    private ActivityController<MarketDetailActivity> detail(MainActivity main, String name) {
        // The row click starts the detail page from main, and next turns that start into a
        // MarketDetailActivity controller.
        row(main, name).performClick();
        return next(main, MarketDetailActivity.class);
    }

    /** Back on the main screen, then a button of the exit popup; its result goes back to the main screen. */
    private void exitPopup(MainActivity main, int button) {
        // Only a back key-down is sent; main must answer it by starting the popup for result with
        // ACTIVITY_CODE_MAIN.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowActivity.IntentForResult it = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppCode.ACTIVITY_CODE_MAIN, it.requestCode);
        // The same intent also sits in the application's started-activity queue; taking it off
        // here keeps later getNextStartedActivity calls from seeing the popup.
        assertEquals(it.intent.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        ExitPopupActivity popup = Robolectric.buildActivity(ExitPopupActivity.class, it.intent).setup().get();
        popup.findViewById(button).performClick();
        assertTrue(popup.isFinishing());
        // Hands the popup's result code and intent back to main, as the system would after the
        // popup finishes.
        shadowOf(main).receiveResult(it.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        waitFor(() -> true);
    }

    @Test
    public void addTileSwitchesToMarketTab() {
        // "添加新应用" is the add tile at the end of the grid; clicking its icon must select the market
        // tab and swap the grid for the list, and the my tab then swaps the list for the IMEI
        // page.
        MainActivity main = signIn();
        waitFor(() -> cell(main, "添加新应用") != null);
        assertTrue(shown(main, R.id.apps_grid));
        cell(main, "添加新应用").findViewById(R.id.appIcon).performClick();
        waitFor(() -> shown(main, R.id.appList));
        assertFalse(shown(main, R.id.apps_grid));
        assertTrue(main.findViewById(R.id.layout_tab_item_market).isSelected());
        main.findViewById(R.id.layout_tab_item_my).performClick();
        waitFor(() -> shown(main, R.id.btn_bind_imei));
        assertFalse(shown(main, R.id.appList));
    }

    @Test
    public void gridLaunchesAndUninstallsInstalledApps() {
        // Two installed apps plus the add tile make three cells; "考勤" exists in the market but is
        // not installed, so the grid never shows it.
        install("com.example.mail", 2);
        install("com.example.contacts", 1);
        MainActivity main = signIn();
        waitFor(() -> cells(main) == 3);
        assertNull(cell(main, "考勤"));
        View mail = cell(main, "邮件");
        assertNotNull(((ImageView) mail.findViewById(R.id.appIcon)).getDrawable());
        mail.findViewById(R.id.appIcon).performClick();
        waitFor(() -> true);
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), launched());

        // A press held past the long-press timeout enters edit mode: every installed cell shows
        // its badge, while the add tile keeps its badge INVISIBLE.
        tap(main, mail.findViewById(R.id.appIcon), ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(View.VISIBLE, badge(cell(main, "通讯录")));
        assertEquals(View.INVISIBLE, badge(cell(main, "添加新应用")));
        // Tapping mail's badge asks the system uninstaller with an ACTION_DELETE intent; the cell
        // only goes away after the PACKAGE_REMOVED broadcast, and edit mode stays on for the rest
        // of the grid.
        tap(main, mail.findViewById(R.id.appFlag), 50);
        Intent uninstaller = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
        assertEquals("package:com.example.mail", uninstaller.getDataString());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        waitFor(() -> cells(main) == 2 && cell(main, "邮件") == null);
        assertEquals(View.VISIBLE, badge(cell(main, "通讯录")));

        // Tapping the app tab leaves edit mode, which hides the badges again.
        tap(main, main.findViewById(R.id.layout_tab_item_app), 50);
        assertEquals(View.INVISIBLE, badge(cell(main, "通讯录")));
    }

    @Test
    public void gridShowsTheLastFetchedListWhenTheServerIsDown() throws Exception {
        // The first sign-in fetches the list while the server is up, giving mail plus the add
        // tile.
        install("com.example.mail", 2);
        MainActivity first = signIn();
        waitFor(() -> cells(first) == 2);
        // The real URL is kept so it can be put back after both failing passes.
        String line = AppConfig.SERVER_URL;
        // Port 0 picks a free port; closing the socket straight away leaves nothing listening
        // there, so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.SERVER_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        // The app starts again: the store is read back from its database and the server is gone,
        // then it answers the list with an error status.
        ((AppContext) app).onCreate();
        // Two kinds of failure, a refused connection and then an error status: each pass drops the
        // AppManager singleton through reflection, creates it again and builds a fresh
        // MainActivity, which must still show the two cells from the stored list.
        for (String down : new String[]{AppConfig.SERVER_URL, line + "down/"}) {
            AppConfig.SERVER_URL = down;
            setStatic(AppManager.class, "instance", null);
            AppManager.create(app);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> cell(main, "邮件") != null);
            assertEquals(2, cells(main));
        }
        AppConfig.SERVER_URL = line;
    }

    @Test
    public void marketOffersAddUpgradeOrOpenAndInstalls() {
        // Compares installed apps with the market entries: the installed mail gets "升级", the
        // installed contacts gets "打开", and the two absent apps get "添加".
        install("com.example.mail", 2);
        install("com.example.contacts", 1);
        MainActivity main = market();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.appList);
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        assertEquals("应用共4款", hint(main));
        View button = main.findViewById(R.id.search_btn);
        // The search button must have a real height, the same as the search box beside it.
        assertTrue(button.getHeight() > 0 && button.getHeight() == main.findViewById(R.id.searchEdit).getHeight());
        assertEquals("升级", flag(main, "邮件"));
        assertEquals("打开", flag(main, "通讯录"));
        assertEquals("添加", flag(main, "考勤"));
        assertEquals("添加", flag(main, "工单"));

        // A search narrows the list to the matching app, and the hint count follows it.
        type(main, R.id.searchEdit, "考勤");
        main.findViewById(R.id.search_btn).performClick();
        waitFor(() -> "应用共1款".equals(hint(main)) && row(main, "邮件") == null);
        // The add flag downloads the package file into the external files dir and then hands it to
        // the installer as ACTION_VIEW with the package-archive MIME type.
        row(main, "考勤").findViewById(R.id.child_item_flag).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(512, new File(app.getExternalFilesDir(null), "考勤v5.apk").length());
        // The market row changes to "打开" only after the install broadcast has reached AppManager;
        // its flag then launches the new app.
        install("com.example.attendance", 5);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.attendance");
        waitFor(() -> AppManager.getInstance().find("com.example.attendance") != null);
        assertEquals("打开", flag(main, "考勤"));
        row(main, "考勤").findViewById(R.id.child_item_flag).performClick();
        assertEquals(new ComponentName("com.example.attendance", "com.example.attendance.Main"), launched());
    }

    @Test
    public void marketDetailButtonsFollowTheInstalledVersion() {
        // With contacts installed, its detail page allows uninstall but not download; the absent
        // mail gets the opposite.
        install("com.example.contacts", 1);
        install("com.example.attendance", 4);
        MainActivity main = market();
        MarketDetailActivity contacts = detail(main, "通讯录").get();
        assertEquals("通讯录", text(contacts, R.id.child_item_name));
        assertFalse(contacts.findViewById(R.id.downloadBtn).isEnabled());
        assertTrue(contacts.findViewById(R.id.uninstallBtn).isEnabled());
        contacts.findViewById(R.id.back_btn).performClick();
        assertTrue(contacts.isFinishing());

        MarketDetailActivity mail = detail(main, "邮件").get();
        assertTrue(mail.findViewById(R.id.downloadBtn).isEnabled());
        assertFalse(mail.findViewById(R.id.uninstallBtn).isEnabled());

        // Installed 4, the user's list says 5 and so does the market: an update.
        MarketDetailActivity attendance = detail(main, "考勤").get();
        assertEquals("一键更新", text(attendance, R.id.downloadBtn));
        assertTrue(attendance.findViewById(R.id.downloadBtn).isEnabled());
        // The uninstall button starts the system uninstaller for its own package; the
        // PACKAGE_REMOVED broadcast must then close only that package's detail page, not the mail
        // page opened earlier.
        attendance.findViewById(R.id.uninstallBtn).performClick();
        assertEquals("package:com.example.attendance", shadowOf(app).getNextStartedActivity().getDataString());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.attendance");
        assertTrue(attendance.isFinishing());
        assertFalse(mail.isFinishing());
    }

    @Test
    public void closedMarketPagesLeaveTheBus() {
        // MarketFragment and MarketDetailActivity must leave the default EventBus when their page
        // goes away, so a detached or destroyed page no longer gets events.
        MainActivity main = market();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment market = null;
        // Keeps the last MarketFragment among the manager's fragments.
        for (Fragment f : fm.getFragments()) {
            market = f instanceof MarketFragment ? f : market;
        }
        fm.beginTransaction().detach(market).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(market));
        fm.beginTransaction().attach(market).commitNow(); // its view is made again
        // After reattachment the list must load and lay out again before a row can be clicked.
        waitFor(() -> row(main, "工单") != null);
        ActivityController<MarketDetailActivity> detail = detail(main, "邮件");
        detail.get().findViewById(R.id.back_btn).performClick();
        detail.destroy();
        assertFalse(EventBus.getDefault().isRegistered(detail.get()));
    }

    @Test
    public void exitPopupExitsSwitchesAccountOrCancels() {
        // Cancel keeps main open. Exit finishes main and starts nothing.
        MainActivity main = signIn();
        exitPopup(main, R.id.imgCancel);
        assertFalse(main.isFinishing());
        exitPopup(main, R.id.imgExit);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // The session is kept: the app starts straight into the main screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity main2 = next(again, MainActivity.class).get();
        exitPopup(main2, R.id.imgSwitch);
        assertTrue(main2.isFinishing());
        assertTrue(AppContext.getInstance().getSharedData().isExpired);
        LoginActivity login = next(main2, LoginActivity.class).get();
        waitFor(() -> login.findViewById(R.id.submitBtn) != null);
    }
}
