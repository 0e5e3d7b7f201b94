/*
 * Robolectric tests, built on AppTestBase's helpers, for the app's support code: the update check
 * against the market server, the login screen's toast and progress dialogs, network timeouts with
 * retry, the crash-log handler, and the DES, date, JSON and password tools. Several tests change
 * process-wide static state: ServiceUtil's defaultClient, AppConfig's server URLs and the default
 * uncaught-exception handler. The client and the handler are put back in finally blocks so that
 * later tests see the usual setup. Results that arrive on other threads are captured in lists or
 * one-element arrays and awaited with waitFor before they are asserted.
 */
package com.zj.appframework;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.activity.MainActivity;
import com.zj.appframework.event.LoadingNetEvent;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.service.ServiceUtil;
import com.zj.appframework.service.ZxtUserService;
import com.zj.appframework.tools.DESUtil;
import com.zj.appframework.tools.DateUtils;
import com.zj.appframework.tools.JsonUtil;
import com.zj.appframework.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Update check, tips and progress, crash log, tools. */
public class SupportTest extends AppTestBase {

    /**
     * Reads the newest dialog Robolectric recorded, which must be a ProgressDialog or the cast
     * throws, and checks both its message and that it has already been dismissed.
     */
    private static void assertClosedProgress(String message) {
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        assertFalse(d.isShowing());
    }

    /**
     * Registers a package with the shadow package manager, so the app's version lookups see this
     * versionCode for the package name.
     */
    private void install(String pkg, int version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * The one-element array lets the subscriber lambda store a result in a captured local, since
     * lambdas can't assign locals. A null entry means no answer yet, so waitFor holds until the
     * check has emitted.
     */
    private static Boolean checkUpdate(AppEntity entity) {
        Boolean[] r = new Boolean[1];
        AppManager.getInstance().checkAppUpdateFromNet(entity).subscribe(b -> r[0] = b);
        waitFor(() -> r[0] != null);
        return r[0];
    }

    @Test
    public void updateCheckSaysWhetherTheServerHasANewerVersion() throws Exception {
        install("com.example.mail", 2);
        install("com.example.attendance", 5);
        signIn();
        List<List<AppEntity>> got = new ArrayList<>();
        AppManager.getInstance().getRemoteApps().subscribe(got::add);
        waitFor(() -> !got.isEmpty());
        // The positions follow the order of the server's list for the signed-in user, and the next
        // line guards that the third entry really is the attendance app.
        AppEntity mail = got.get(0).get(0), attendance = got.get(0).get(2);
        assertEquals("com.example.attendance", attendance.getPackageName());
        assertTrue(checkUpdate(mail));          // installed 2, market 3
        assertFalse(checkUpdate(attendance));   // installed 5, market 5
        // the user lacks app 104: the server answers success:false
        AppEntity other = new ObjectMapper().readValue(
                "{\"appid\":104,\"packageName\":\"com.example.workorder\"}", AppEntity.class);
        // Installed as version 0, any market version would count as newer, so the false below must
        // come from the server refusing the app rather than from a version comparison.
        install("com.example.workorder", 0);
        assertFalse(checkUpdate(other));
    }

    @Test
    public void tipsToastAndProgressDialogOpensAndCloses() {
        LoginActivity login = startLogin();
        // An empty password makes the login stop at input validation: a toast ("incomplete input")
        // appears and the login progress dialog is closed again.
        submit(login, "zhangsan", "");
        waitFor(() -> true);
        assertEquals("输入信息不完整!", toast());
        assertClosedProgress("系统正在登录……");
        // With full credentials the login goes on until an activity is started, which is what the
        // wait below looks for.
        submit(login, "zhangsan", "Zs123456");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // the sticky loading dialog is closed and dropped, and the event's callback opened the main screen
        assertClosedProgress("正在加载信息,稍等…");
        // No sticky LoadingNetEvent may stay registered, or a later subscriber would receive the
        // finished load again.
        assertNull(EventBus.getDefault().getStickyEvent(LoadingNetEvent.class));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes itself after starting the main screen, so Back doesn't return
        // to it.
        assertTrue(login.isFinishing());
    }

    /** A loopback server that answers nothing: it holds each connection open, or closes it at once. */
    private static ServerSocket deafServer(List<Socket> accepted, boolean hold) throws Exception {
        // Port 0 lets the OS choose a free port, which callers read back through getLocalPort.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                // The loop runs until the caller closes the server; accept then throws, the empty
                // catch swallows it and the thread ends. Callers must pass a synchronized list
                // because this thread adds to it while the test reads it.
                while (true) {
                    Socket s = server.accept();
                    accepted.add(s);
                    // A closed connection makes the client fail at once with a plain IOException,
                    // while a held one makes it wait until its read timeout runs out.
                    if (!hold) {
                        s.close();
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    /** The same client (cookie jar, retry interceptor), with a short read timeout instead of 10 s. */
    private static OkHttpClient shortReadTimeout() throws Exception {
        Field f = ServiceUtil.class.getDeclaredField("defaultClient");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(null);
        // newBuilder keeps the rest of the client's configuration. The original client is returned
        // so the caller can restore it in finally; otherwise every later test would run with a 150
        // ms timeout.
        f.set(null, client.newBuilder().readTimeout(150, TimeUnit.MILLISECONDS).build());
        return client;
    }

    @Test
    public void timeoutIsRetriedAndReportedOnTheLoadingScreen() throws Exception {
        List<Socket> held = Collections.synchronizedList(new ArrayList<>());
        ServerSocket silent = deafServer(held, true);
        OkHttpClient client = shortReadTimeout();
        try {
            // Both server slots point at the silent server, so whichever line the app tries, it
            // gets no answer.
            String line = "http://127.0.0.1:" + silent.getLocalPort() + "/zxtnew/";
            AppConfig.SERVER_ZXT_URLS[0] = line;
            AppConfig.SERVER_ZXT_URLS[1] = line;
            // The watcher is attached after create(), when the view exists, and before
            // start().resume(), so no tip written from then on is missed.
            ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).create();
            Set<String> tips = new HashSet<>();
            ((TextView) c.get().findViewById(R.id.loading_tip)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence t, int a, int b, int n) { }
                // The tip is overwritten on every retry, so only a listener sees the passing
                // values; the set folds repeated texts into one.
                public void onTextChanged(CharSequence t, int a, int b, int n) {
                    tips.add(t.toString());
                }
                public void afterTextChanged(Editable e) { }
            });
            c.start().resume();
            // The final tip ("network error, please exit and retry") appears after the retries are
            // used up.
            waitFor(() -> tips.contains("网络异常，请退出重试！"));
            // The retry tips count down from 10 to 0, which is eleven attempts after the first.
            // The message of each assertion lists every tip seen.
            for (int n = 10; n >= 0; n--) {
                assertTrue(tips.toString(), tips.contains("网络异常" + n + ",正在重试..."));
            }
        } finally {
            // Closing the silent server ends its accept thread; the held sockets are closed
            // separately because closing the server doesn't close them.
            setStatic(ServiceUtil.class, "defaultClient", client);
            silent.close();
            for (Socket s : held.toArray(new Socket[0])) {
                s.close();
            }
        }
    }

    @Test
    public void otherErrorsAndTimedOutFormPostsAreNotSentAgain() throws Exception {
        List<Socket> closed = Collections.synchronizedList(new ArrayList<>());
        List<Socket> held = Collections.synchronizedList(new ArrayList<>());
        OkHttpClient client = shortReadTimeout();
        // try-with-resources closes both servers before the finally block runs, and that ends both
        // accept threads.
        try (ServerSocket closing = deafServer(closed, false); ServerSocket silent = deafServer(held, true)) {
            ZxtUserService closes = ServiceUtil.getRetrofit("http://127.0.0.1:" + closing.getLocalPort() + "/").create(ZxtUserService.class);
            try {
                closes.checkRunningState().execute();
                fail();
            } catch (IOException e) {
                assertFalse(e instanceof SocketTimeoutException); // the real cause
            }
            // Exactly one accepted connection shows the failed request was not sent a second time.
            assertEquals(1, closed.size());
            // the server may have bound the phone before the reply timed out
            ZxtUserService hangs = ServiceUtil.getRetrofit("http://127.0.0.1:" + silent.getLocalPort() + "/").create(ZxtUserService.class);
            try {
                hangs.bindImei("token", IMEI).execute();
                fail();
            } catch (SocketTimeoutException expected) {
            }
            // One held connection shows the timed-out form post was not resent.
            assertEquals(1, held.size());
        } finally {
            setStatic(ServiceUtil.class, "defaultClient", client);
            for (Socket s : held.toArray(new Socket[0])) {
                s.close();
            }
        }
    }

    @Test
    public void uncaughtExceptionIsAppendedToTheCrashLog() throws Exception {
        Thread.UncaughtExceptionHandler registered = Thread.getDefaultUncaughtExceptionHandler();
        // The app registered AppException as the default handler before this test ran.
        assertTrue(registered instanceof AppException);
        // the system's handler, which ends the process, is handed each crash after the log
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        // Registering again after the recorder is installed makes AppException pass each crash on
        // to the recorder, which stands in for the system handler. Reversing these two steps would
        // leave nothing to count crashes.
        AppException.register();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File log = new File(Environment.getExternalStorageDirectory(), "gmcc/Log/error.txt");
            // Each crash happens on a fresh thread, and join returns only after that thread's
            // uncaught-exception handling has finished, so the log is complete when it is read.
            crash("first crash");
            crash("second crash");
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text.contains("IllegalStateException: first crash"));
            // The second crash comes after the first in the file, so the log is appended to rather
            // than overwritten.
            assertTrue(text.indexOf("second crash") > text.indexOf("first crash"));
            // no external storage: nothing is written
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            crash("third crash");
            assertEquals(text, new String(Files.readAllBytes(log.toPath()), "UTF-8"));
            // All three crashes are handed on, including the one that wasn't logged, so a missing
            // storage card doesn't stop the crash from reaching the next handler.
            assertEquals(3, handed.size());
        } finally {
            // Restores the instance that was there before, so the recording lambda doesn't outlive
            // the test.
            Thread.setDefaultUncaughtExceptionHandler(registered);
        }
    }

    private static void crash(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }

    @Test
    public void desAndDateTools() throws Exception {
        String secret = DESUtil.enDesCrypt("zhangsan", "Bingo422");
        // Eight account bytes encrypt to 32 uppercase hex digits, meaning 16 bytes: the result is
        // a full block longer than the input.
        assertTrue(secret.matches("[0-9A-F]{32}"));
        assertEquals("zhangsan", DESUtil.deDesCrypt(secret, "Bingo422"));
        // The one-argument overloads must round-trip too, including multibyte characters.
        assertEquals("密码Ab1", DESUtil.deDesCrypt(DESUtil.enDesCrypt("密码Ab1")));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // UTF-8 with autoflush makes the captured bytes decode back to the same Chinese text that
        // main printed.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            DESUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The expected text is built from a fresh encryption of the same input, so the test relies
        // on encryption giving the same output every time. Carriage returns are stripped so the
        // test passes with either line separator.
        assertEquals("加密前：" + DESUtil.enDesCrypt("啊啊啊啊啊啊啊") + "\n解密后：啊啊啊啊啊啊啊\n",
                buf.toString("UTF-8").replace("\r", ""));

        String fmt = "yyyy-MM-dd HH:mm:ss";
        java.util.Date d = DateUtils.parse("2024-02-28 23:30:15", fmt);
        // One day forward from 23:30:15 lands on the next midnight, and 28 days back also lands on
        // midnight. So getOffsetDate moves by whole days and drops the time of day; the forward
        // step crosses into a leap day and the backward one crosses a month end.
        assertEquals("2024-02-29 00:00:00", DateUtils.toString(DateUtils.getOffsetDate(d, 1), fmt));
        assertEquals("2024-01-31 00:00:00", DateUtils.toString(DateUtils.getOffsetDate(d, -28), fmt));
        // getOffsetHour keeps minutes and seconds: two hours after 23:30:15 give 01:30:15 on the
        // next day.
        assertEquals("2024-02-29 01:30:15", DateUtils.toString(DateUtils.getOffsetHour(d, 2), fmt));
        // Text that doesn't match the pattern gives null instead of an exception.
        assertNull(DateUtils.parse("28/02/2024", fmt));
        // A null date is formatted as the current time, so both sides give today's day.
        assertEquals(DateUtils.toString(new java.util.Date(), "yyyy-MM-dd"), DateUtils.toString(null, "yyyy-MM-dd"));
    }

    @Test
    public void jsonRepliesAndPasswordRule() throws Exception {
        String reply = "{\"RESPONSES\":[{\"RETURNCD\":\"1\",\"RETURNDESC\":\"成功\","
                + "\"PARAMS\":[{\"TOTAL\":\"2\",\"ROW\":[{\"NAME\":\"a\"},{\"NAME\":\"b\"}]}]}]}";
        // getValuesFromJson puts the ROW array of the first PARAMS entry under "data", while
        // getValueFromJson puts the whole PARAMS entry there, from which TOTAL is read.
        JSONArray rows = (JSONArray) JsonUtil.getValuesFromJson(reply).get("data");
        assertEquals("b", rows.getJSONObject(1).getString("NAME"));
        assertEquals("2", ((JSONObject) JsonUtil.getValueFromJson(reply).get("data")).getString("TOTAL"));
        // getResultFromJson returns the first response's RETURNCD and RETURNDESC as a pair.
        assertArrayEquals(new String[]{"1", "成功"}, JsonUtil.getResultFromJson(reply));
        // Input that isn't JSON, a response list with no entries, and null all give empty maps and
        // a fixed failure pair, code "0" with a "submission failed, please resubmit" text, rather
        // than an exception.
        for (String bad : new String[]{"<html>", "{\"RESPONSES\":[]}", null}) {
            assertTrue(JsonUtil.getValuesFromJson(bad).isEmpty());
            assertTrue(JsonUtil.getValueFromJson(bad).isEmpty());
            assertArrayEquals(new String[]{"0", "数据提交失败啦！请重新提交。"}, JsonUtil.getResultFromJson(bad));
        }

        assertTrue(StringUtils.isComplexPassword("Abcdefg1"));
        // The rejected cases show the rule: at least 8 characters, with an uppercase letter, a
        // lowercase letter and a digit all present; null is rejected rather than thrown on.
        for (String weak : new String[]{"Abcdef1", "abcdefg1", "ABCDEFG1", "Abcdefgh", null}) {
            assertFalse(weak, StringUtils.isComplexPassword(weak));
        }
    }
}
