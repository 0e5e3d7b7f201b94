/*
 * Wraps download, install and uninstall in RxJava observables that finish only when the system
 * reports the package change. installFromNet downloads on the io scheduler, then on the main
 * thread starts the system installer and waits for a package-added broadcast. uninstall starts the
 * system uninstaller and waits for that package's removal. Progress also goes out as bus events:
 * loading and loaded around the download, installing or uninstalling before the system screen
 * opens, and installed or uninstalled once the broadcast arrives.
 */
package com.zj.appframework.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zj.appframework.event.AppInstalledEvent;
import com.zj.appframework.event.AppInstallingEvent;
import com.zj.appframework.event.AppUnInstalledEvent;
import com.zj.appframework.event.AppUnInstallingEvent;
import com.zj.appframework.event.LoadedNetEvent;
import com.zj.appframework.event.LoadingNetEvent;
import com.zj.appframework.event.TipEvent;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 应用的下载、安装与卸载. 安装和卸载交给系统, 结果由系统的包广播通知, 在主线程发出.
 */
public class ApkService {

    /**
     * Downloads the apk as name + ".apk", starts the system installer and emits true once a
     * package has been added.
     */
    public static Observable<Boolean> installFromNet(final Context ctx, final String url, final String name, int type) {
        // Nothing runs until subscription; any error from download, such as a failed HTTP status,
        // ends in the handler below.
        return Observable.fromCallable(() -> download(ctx, url, name + ".apk"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(e -> {
                    // The loaded event closes the download dialog in case it is still open. The
                    // tip is then shown and the stream completes empty, so subscribers get neither
                    // a value nor an error.
                    EventBus.getDefault().post(new LoadedNetEvent());
                    EventBus.getDefault().post(new TipEvent("下载失败"));
                    return Observable.empty();
                })
                .flatMap(file -> {
                    // Built before the installer starts but subscribed by flatMap only after this
                    // function returns. Both that and the broadcast run on the main thread, so no
                    // broadcast can arrive before the receiver is registered. pkg is null here, so
                    // any added package completes it.
                    Observable<Boolean> added = packageEvent(ctx, Intent.ACTION_PACKAGE_ADDED, null)
                            .map(pkg -> {
                                EventBus.getDefault().post(new AppInstalledEvent());
                                return true;
                            });
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    // getUriForFile needs a FileProvider with this authority covering the external
                    // files directory, and it throws otherwise.
                    it.setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file),
                            "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI; NEW_TASK allows
                    // starting from a non-activity context.
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    EventBus.getDefault().post(new AppInstallingEvent());
                    ctx.startActivity(it);
                    return added;
                });
    }

    /**
     * Starts the system uninstaller and emits true once the package has been removed.
     */
    public static Observable<Boolean> uninstall(final Context ctx, final String pkg) {
        // defer builds the receiver and starts the uninstaller on each subscription, not when
        // uninstall is called.
        return Observable.defer(() -> {
            Observable<Boolean> removed = packageEvent(ctx, Intent.ACTION_PACKAGE_REMOVED, pkg)
                    .map(p -> {
                        EventBus.getDefault().post(new AppUnInstalledEvent(p));
                        return true;
                    });
            EventBus.getDefault().post(new AppUnInstallingEvent());
            // Example: pkg a.b gives the URI package:a.b, the form the delete action expects.
            Intent it = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return removed;
        });
    }

    private static File download(Context ctx, String url, String fileName) throws Exception {
        // Saved in the app's external files directory, replacing any file of the same name.
        File file = new File(ctx.getExternalFilesDir(null), fileName);
        Response response = ServiceUtil.getOkHttpWithProgress(new ServiceUtil.ProgressListener() {
            @Override
            public void onBegin() {
                EventBus.getDefault().post(new LoadingNetEvent("正在下载" + fileName));
            }

            @Override
            public void onProgress(long totalBytes, long totalLength, boolean done) {
            }

            @Override
            public void onFinish() {
                EventBus.getDefault().post(new LoadedNetEvent());
            }
        }).newCall(new Request.Builder().url(url).build()).execute();
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            // A non-success status throws with the code, for example "HTTP 404", which
            // installFromNet turns into its download-failure tip.
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            sink.writeAll(response.body().source());
        } finally {
            // The response is closed whether writing succeeds or throws.
            response.close();
        }
        return file;
    }

    /**
     * Emits the package name of the first broadcast of this action (for pkg, or any package
     * when pkg is null), then stops listening.
     */
    private static Observable<String> packageEvent(final Context ctx, final String action, final String pkg) {
        // create runs this block once per subscriber, registering one receiver each time.
        return Observable.create(sub -> {
            IntentFilter filter = new IntentFilter(action);
            // Package broadcasts carry a package: data URI, and a filter without this scheme would
            // not match them.
            filter.addDataScheme("package");
            // Registering on the application context keeps the receiver independent of any
            // activity's lifecycle.
            ctx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Example: data package:a.b gives a.b.
                    String name = intent.getData().getSchemeSpecificPart();
                    if (pkg == null || pkg.equals(name)) {
                        // Unregistering before emitting means each subscription gets at most one
                        // value; a broadcast for another package leaves the receiver waiting.
                        context.getApplicationContext().unregisterReceiver(this);
                        sub.onNext(name);
                        sub.onCompleted();
                    }
                }
            }, filter);
        });
    }
}
