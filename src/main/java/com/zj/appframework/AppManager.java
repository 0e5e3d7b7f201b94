/*
 * Fetches the current user's app list from the server and filters it down to apps installed on the
 * device. refreshLocalApps runs getRemoteApps, which caches the list in AppContext's shared data
 * or falls back to that cache on failure. It then passes the list through checkInstalled and
 * publishes the result on localAppsSource and as an AppCountUpdatedEvent. create(ctx) must run
 * before getInstance(), and AppContext must already hold a current user. checkAppUpdateFromNet
 * separately asks the server about one app and compares versions.
 */
package com.zj.appframework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zj.appframework.event.AppCountUpdatedEvent;
import com.zj.appframework.model.AppCheckEntity;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.service.AppService;
import com.zj.appframework.service.ServiceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

/**
 * 根据用户的角色, 获取对应的应用列表
 *
 */

public class AppManager {

    private List<AppEntity> remoteApps;
    /**
     * The filtered list from the last refresh. find and removeLocalApp work on it, and it is null
     * before the first refresh or after reset().
     */
    private List<AppEntity> localApps;
    private Context ctx;
    private AppService service;
    private static AppManager instance;
    /**
     * Replays only the most recent list, so a late subscriber immediately gets the last filtered
     * apps.
     */
    public ReplaySubject<List<AppEntity>> localAppsSource = ReplaySubject.createWithSize(1);

    public static AppManager getInstance(){
        return instance;
    }

    /**
     * Only the first call creates the instance. Later calls keep the first context.
     */
    public static void create(Context ctx){
        if(instance == null){
            instance = new AppManager();
            instance.ctx = ctx;
        }
    }

    private AppManager(){
        // The base URL is read once here, so later changes to AppConfig.SERVER_URL do not affect
        // this service.
        service = ServiceUtil.getRetrofit(AppConfig.SERVER_URL).create(AppService.class);
    }

    public void reset(){
        remoteApps = null;
        localApps = null;
    }

    /**
     * Each subscription sends a new request. On success it emits the server list, stores it under
     * the user's id and saves. On failure it emits the cached list if one exists. Either way it
     * completes.
     */
    public Observable<List<AppEntity>> getRemoteApps(){

        return Observable.create(new Observable.OnSubscribe<List<AppEntity>>() {
            @Override
            public void call(final Subscriber<? super List<AppEntity>> sub) {
                //从网络端获取用户角色对应的应用列表
                service.listApp(AppContext.getInstance().getCurrentUser().userId).enqueue(new Callback<List<AppEntity>>() {
                    @Override
                    public void onResponse(Call<List<AppEntity>> call, Response<List<AppEntity>> response) {
                        remoteApps = response.body();
                        // A response without a body goes through onFailure, so the cached list is
                        // used instead.
                        if (remoteApps == null) {
                            // an error status carries no list: handled as a failed request
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        AppContext.getInstance().getSharedData().apps.put("" + AppContext.getInstance().getCurrentUser().userId, remoteApps);
                        AppContext.getInstance().save();
                        sub.onNext(remoteApps);
                        sub.onCompleted();
                    }

                    @Override
                    public void onFailure(Call<List<AppEntity>> call, Throwable t) {
                        t.printStackTrace();
                        if(AppContext.getInstance().getApps()!=null) {
                            sub.onNext(AppContext.getInstance().getApps());
                        }
                        sub.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Keeps only APPLICATION-type apps whose package resolves a MAIN activity, and fills in the
     * launch class, icon and installed version. The ArrayList copy is shallow, so these setters
     * also change the entities held in the source list and the shared-data cache.
     */
    private  List<AppEntity> checkInstalled(List<AppEntity> apps){
        //将网络端取得的数据部拷贝一份,使用拷贝的这份数据处理, 防止该数据源被破坏.
        List<AppEntity> destApps = new ArrayList<>(apps);
        try{
            Iterator<AppEntity> itApp = destApps.iterator();
            while(itApp.hasNext()){
                AppEntity app = itApp.next();
                if (app.getApptype() == AppCode.APP_TYPE_APPLICATION){
                    Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
                    resolveIntent.setPackage(app.getPackageName());
                    // An Intent with ACTION_MAIN restricted to the package finds its launchable
                    // activities. An empty result means the package is not installed.
                    List<ResolveInfo> resolveinfoList = ctx.getPackageManager().queryIntentActivities(resolveIntent, PackageManager.GET_INTENT_FILTERS);
                    if (resolveinfoList != null && resolveinfoList.size() > 0 ){
                        // When the package has several matching activities, only the first is used
                        // as the main class.
                        ResolveInfo ri = resolveinfoList.iterator().next();
                        if (ri != null ) {
                            PackageInfo pi = ctx.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                            app.setMainClass(ri.activityInfo.name);
                            // Example: server versionNo 5 and installed versionCode 3 give
                            // APP_STATE_NEW_VERSION. With versionCode 5 or higher, the state is
                            // APP_STATE_INSTALLED.
                            app.setStatus(app.getVersionNo() > pi.versionCode ? AppCode.APP_STATE_NEW_VERSION : AppCode.APP_STATE_INSTALLED);
                            app.icon = ri.activityInfo.loadIcon(ctx.getPackageManager());
                            app.appLocalVer = pi.versionCode;
                        }
                        else{
                            itApp.remove();
                        }
                    }
                    else{
                        itApp.remove();
                    }
                }else {
                    itApp.remove();
                }
            }
        }catch (PackageManager.NameNotFoundException e){
            // A NameNotFoundException ends the loop early. Entries after that point are returned
            // unchecked and unremoved.
            e.printStackTrace();
        }

        return destApps;
    }

    public void removeLocalApp(AppEntity entity){
        if(localApps!=null)
            localApps.remove(entity);
    }

    /**
     * Linear search by package name. It returns null when there is no match or no refreshed list
     * yet.
     */
    public AppEntity find(String pkgName){
        if(localApps!=null) {
            for (AppEntity entity : localApps) {
                if (entity.getPackageName().equals(pkgName)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Replaces localApps with the filtered list, then notifies localAppsSource subscribers and
     * EventBus listeners in that order, so listeners reading localApps see the new list.
     */
    public void refreshLocalApps(){
        getRemoteApps().subscribe(new Action1<List<AppEntity>>() {
            @Override
            public void call(List<AppEntity> appEntities) {
                localApps = checkInstalled(appEntities);
                localAppsSource.onNext(localApps);
                EventBus.getDefault().post(new AppCountUpdatedEvent());
            }
        });
    }

    /**
     * Emits one Boolean: true only when the server reports success and its version is higher than
     * the installed versionCode. A failed request, an unsuccessful response or a missing package
     * all give false.
     */
    public Observable<Boolean> checkAppUpdateFromNet(final AppEntity app){
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                service.checkApp(AppContext.getInstance().getCurrentUser().userId,app.getAppid()).enqueue(new Callback<AppCheckEntity>() {
                    @Override
                    public void onResponse(Call<AppCheckEntity> call, Response<AppCheckEntity> response) {
                        if(response.isSuccessful()){
                            if (response.body().success) {
                                try {
                                    PackageInfo pi = ctx.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                                    subscriber.onNext(response.body().app.getVersionNo() > pi.versionCode);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                    subscriber.onNext(false);
                                }
                            } else {
                                subscriber.onNext(false);
                            }
                        }
                        else {
                            subscriber.onNext(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<AppCheckEntity> call, Throwable t) {
                        subscriber.onNext(false);
                    }
                });
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread());
    }
}
