/*
 * Crash handler that replaces the thread default handler. register() wraps whichever default
 * handler was installed before it. Each uncaught exception is first appended, with a timestamp, to
 * error.txt under gmcc/Log on external storage. The exception is then handed to the earlier
 * handler, which normally ends the process. Logging failures are swallowed, so the earlier handler
 * is still reached.
 */
package com.zj.appframework;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * UncaughtException处理类, 当程序发生Uncaught异常的时候,有该类来接管程序,
 * 同时将错误信息写进文本文件
 */

public class AppException implements Thread.UncaughtExceptionHandler {

    // 调试用的，不用的时候记得把改成false
    private final static boolean Debug = true;

    // 注册前的默认处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private int code;

    private byte type;

    /**
     * Captures the previous default handler before register() replaces it. Calling register()
     * again would chain onto the handler installed by the first call.
     */
    private AppException() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void register(){
        Thread.setDefaultUncaughtExceptionHandler(new AppException());
    }

    /**
     * 自定义错误处理,将错误信息追加写入外部存储的日志文件.
     */
    public void logErr(Throwable ex) {
        //保存异常日志
        String DEFAULT = "error.txt";
        FileWriter fw = null;
        PrintWriter pw = null;
        // Stays the initial empty literal when external storage is not mounted. The reference
        // check below relies on that same literal object to skip logging.
        String logFile = "";
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String savePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/gmcc"
                        + "/Log/";

                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                logFile = savePath + DEFAULT;
            }
            if (logFile == "") {
                return;
            }
            File file = new File(logFile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opens in append mode, so entries from successive crashes accumulate in one file.
            fw = new FileWriter(file, true);
            pw = new PrintWriter(fw);
            pw.println("--------------------" + (new Date()).toLocaleString()
                    + "---------------------");
            ex.printStackTrace(pw);
            pw.close();
            fw.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // Closing again after the explicit closes in the try block is harmless. This path also
            // releases the writers when an exception interrupts the write.
            if (pw != null)
                pw.close();
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Logs first, then delegates. Without an earlier handler, the thread just dies after logging.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logErr(ex);
        // 交还注册前的默认处理类(系统的结束进程)
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

}
