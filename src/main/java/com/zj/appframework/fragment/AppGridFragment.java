/*
 * Shows the apps emitted by AppManager's localAppsSource as a grid of tiles, followed by one blank
 * entry; any entry with no package name is drawn as an add tile. onCreateView creates the adapter
 * before loadData subscribes, and each emission replaces the adapter's whole list. Tapping an app
 * tile posts an AppLaunchEvent, tapping the add tile posts a TabPageChangeEvent, and tapping a
 * delete badge starts an uninstall through ApkService. A long press shows every app tile's badge
 * at once through one shared DelIconStateModel, and AppContext's touchSubject is then watched to
 * hide them.
 */
package com.zj.appframework.fragment;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj.appframework.AppContext;
import com.zj.appframework.AppManager;
import com.zj.appframework.BR;
import com.zj.appframework.R;
import com.zj.appframework.event.AppLaunchEvent;
import com.zj.appframework.event.TabPageChangeEvent;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.model.DelIconStateModel;
import com.zj.appframework.service.ApkService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Subscription;
import rx.functions.Action1;

/**
 * APP 宫格显示体布局 简约的UI
 */
public class AppGridFragment extends Fragment {
    /**
     * Created in onCreateView just before loadData, whose subscriber writes into its list, so it
     * must exist first.
     */
    GridAdapter mGridAdapter;
    /**
     * Kept so onDestroyView can end the localAppsSource subscription.
     */
    Subscription appDataSubscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_app_grid,container,false);
        GridView gridView=(GridView)view.findViewById(R.id.apps_grid);
        // The adapter is built before loadData in case the source emits during subscribe and fills
        // mGridAdapter.mData at once.
        mGridAdapter=new GridAdapter();
        gridView.setAdapter(mGridAdapter);
        loadData();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Each emission from localAppsSource replaces the adapter's list, adds one blank AppEntity at
     * the end and redraws. With 5 apps emitted, getCount gives 6 and position 5 is the blank
     * entry, which getView draws in its add-tile branch when its package name is null.
     */
    void loadData() {
        appDataSubscription = AppManager.getInstance().localAppsSource.subscribe(new Action1<List<AppEntity>>() {
            @Override
            public void call(List<AppEntity> appEntities) {
                // Clearing first makes each emission replace the list; without it every update
                // would append the apps again after the previous ones.
                mGridAdapter.mData.clear();
                mGridAdapter.mData.addAll(appEntities);
                mGridAdapter.mData.add(new AppEntity());
                // Tells the GridView to re-read getCount and getView for the new list.
                mGridAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the source from writing into this view's adapter; onCreateView subscribes again.
        if (appDataSubscription != null) {
            appDataSubscription.unsubscribe();
        }
    }

    /**
     * Inner class so it can use the fragment's getActivity and getResources; since its constructor
     * calls getActivity, it must be created while the fragment is attached.
     */
    class GridAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public List<AppEntity> mData;
        /**
         * A single model bound to every app tile, so showing or hiding it toggles the delete
         * badges of all tiles together.
         */
        DelIconStateModel delState;
        private Handler handler;

        public GridAdapter() {
            mData=new ArrayList<>();
            delState=new DelIconStateModel();
            handler=new Handler(getActivity().getMainLooper());
            try {
                this.mInflater = getActivity().getLayoutInflater();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled, so each call rebinds the entry at this position and sets the icon's
         * listeners again in both branches instead of keeping what the reused view had.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final AppEntity app=mData.get(position);
            ViewDataBinding dataBinding;
            // A new row is inflated through data binding; a recycled row gives back the binding
            // already attached to it.
            if(convertView==null){
                dataBinding= DataBindingUtil.inflate(mInflater,R.layout.grid_app_item,parent,false);
            }else{
                dataBinding=DataBindingUtil.getBinding(convertView);
            }
            // App tiles share delState; an entry with no package name gets a fresh model, so the
            // shared toggle never shows a badge on it.
            dataBinding.setVariable(BR.delState,app.getPackageName()!=null?delState:new DelIconStateModel());
            View view=dataBinding.getRoot();
            final ImageView appicon=(ImageView)view.findViewById(R.id.appIcon);
            TextView appname=(TextView)view.findViewById(R.id.appName);
            final ImageView appflag=(ImageView)view.findViewById(R.id.appFlag);
            if(app.getPackageName()!=null) {
                //APP
                appicon.setImageDrawable(app.icon);
                appicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //动画
                        appicon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.clickeff));
                        appItemClick(app);
                    }
                });
                // Calling subscribe() with no callbacks starts the uninstall and ignores whatever
                // it emits.
                appflag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //删除
                            ApkService.uninstall(getActivity(),app.getPackageName()).subscribe();

                    }
                });
                // A long press while the badges are hidden shows them and starts one touch
                // listener; a long press while they are already visible changes nothing.
                appicon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (delState.getShow() == View.INVISIBLE) {
                            delState.setShow(View.VISIBLE);
                            // One-element array so the callback below can reach its own
                            // Subscription, which is assigned only after subscribe returns; a
                            // captured local would have to be final and could not be assigned
                            // later.
                            final Subscription[] sps={null};
                            sps[0]= AppContext.getInstance().touchSubject.subscribe(new Action1<MotionEvent>() {
                                @Override
                                public void call(MotionEvent motionEvent) {
                                    View childView;
                                    boolean flag=false;
                                    // Scans only the grid's current children; a touch that starts
                                    // outside every visible badge hides them all and ends this listener
                                    // (the rest of the long press itself is not such a touch).
                                    for(int i=0;i<parent.getChildCount()&&!flag;i++) {
                                        childView=parent.getChildAt(i).findViewById(R.id.appFlag);
                                        // Raw screen coordinates match the on-screen location used
                                        // by isPointInsideView; the loop stops at the first badge
                                        // that contains the touch.
                                        flag=isPointInsideView(motionEvent.getRawX(),motionEvent.getRawY(),childView);
                                    }
                                    if(!flag&&motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                                        delState.setShow(View.INVISIBLE);
                                        sps[0].unsubscribe();
                                    }

                                }
                            });
                        }
                        // Returning true consumes the long press, so no click and no launch follow
                        // when the finger lifts.
                        return true;
                    }
                });
                appname.setText(app.getAppname());
            }else{
                //ADD
                appicon.setImageDrawable(getResources().getDrawable(R.drawable.newapp));
                appname.setText("添加新应用");
                // Clears any long-press listener a recycled app row left on the icon, so the add
                // tile cannot show the badges.
                appicon.setOnLongClickListener(null);
                appicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts the market tab item's view id as the new page index.
                        EventBus.getDefault().post(new TabPageChangeEvent(R.id.layout_tab_item_market));
                    }
                });
            }
            return view;
        }
    }
    //启动动作
    private void appItemClick(AppEntity app) {
        // Any exception thrown by post is printed here and not passed on to the click handler.
        try {
            EventBus.getDefault().post(new AppLaunchEvent(app));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 判断点击坐标在组件所在位置内部
     */
    public static boolean isPointInsideView(float x, float y, View v){
        // Tests the point against the view's on-screen rectangle with strict bounds. For a 48x48
        // view at (100, 200), (120, 210) is inside, while (100, 210) and (148, 210) fall on the
        // edges and count as outside.
        int location[] = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int width=v.getWidth();
        int height=v.getHeight();
        return (x>left && x<left+width && y>top && y<top+height);
    }

}
