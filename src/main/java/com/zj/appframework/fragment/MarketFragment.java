/*
 * Lists app groups fetched from the market server in an expandable list, with a search box and one
 * action button per app. onViewCreated registers with EventBus, creates the Retrofit
 * MarketService, binds the views through initUI and then calls searchApp with an empty title for
 * the first load. searchApp refills the list it shares with AppExpandableAdapter and expands every
 * group. Each child row looks its package up in AppManager to pick an add, upgrade or open button,
 * and an AppCountUpdatedEvent redraws the rows so that choice is made again.
 */
package com.zj.appframework.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zj.appframework.AppCode;
import com.zj.appframework.AppConfig;
import com.zj.appframework.AppContext;
import com.zj.appframework.AppManager;
import com.zj.appframework.R;
import com.zj.appframework.activity.MarketDetailActivity;
import com.zj.appframework.event.AppCountUpdatedEvent;
import com.zj.appframework.event.AppLaunchEvent;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.model.MarketAppEntity;
import com.zj.appframework.model.MarketGroupEntity;
import com.zj.appframework.service.ApkService;
import com.zj.appframework.service.MarketService;
import com.zj.appframework.service.ServiceUtil;
import com.zj.appframework.tools.AsynImageLoader;
import com.zj.appframework.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class MarketFragment extends Fragment {
    private ExpandableListView mAppList;
    private EditText mSearchEditor;
    private TextView mSearchBtn;

    private AppExpandableAdapter mAdapter;
    /**
     * Loads the child rows' icons; its Handler is created in the constructor, on the constructing
     * thread's looper.
     */
    private AsynImageLoader mImgLoader;

    private MarketService mService;
    /**
     * Decoded once in initUI and passed to every loadBitmap call.
     */
    private Bitmap mDefaultIcon;
    /**
     * The same list instance is handed to the adapter, so searchApp changes it in place with clear
     * and addAll; assigning a new list here would leave the adapter showing the old one.
     */
    private List<MarketGroupEntity> mMarketAppGroups;
    private ProgressBar mProgressBar;

    public MarketFragment() {
        super();
        //创建对象
        mMarketAppGroups = new ArrayList<MarketGroupEntity>();
        // Both objects are made once per fragment instance and survive when the view is destroyed
        // and recreated.
        mImgLoader = new AsynImageLoader(new Handler());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Subscribes onEvent to AppCountUpdatedEvent on the default bus, until onDestroyView.
        EventBus.getDefault().register(this);
        // Built each time the view is created, against AppConfig.SERVER_URL.
        mService = ServiceUtil.getRetrofit(AppConfig.SERVER_URL).create(MarketService.class);

        // initUI must run before the first search, because searchApp uses mProgressBar at once and
        // its callback uses mAdapter and mAppList.
        initUI();
        //初始化数据
        searchApp("");
    }

    /**
     * Pairs with the register call in onViewCreated; otherwise the bus would keep delivering
     * AppCountUpdatedEvent to this fragment after its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化
     */
    void initUI() {
        // Everything runs in one try block, so an exception part-way leaves the remaining fields
        // and listeners unset and is only printed.
        try {
            //初始化值
            mDefaultIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.market_default);

            mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
            //获取控件
            mAppList = (ExpandableListView) getView().findViewById(R.id.appList);
            mSearchEditor = (EditText) getView().findViewById(R.id.searchEdit);
            mSearchBtn = (TextView) getView().findViewById(R.id.search_btn);
            // The search button's text is drawn with the icon font from the app's assets.
            mSearchBtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/iconfont.ttf"));
            //点击查询事件
            mSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is sent as is; an empty box searches with an empty title,
                    // like the first load.
                    String title = mSearchEditor.getText().toString();
                    searchApp(title);
                }
            });
            //搜索框高度调整 (按钮布局后才有高度)
            mSearchBtn.post(() -> {
                mSearchEditor.setHeight(mSearchBtn.getHeight());
                mSearchEditor.requestLayout();
            });

            //设置适配器
            mAdapter = new AppExpandableAdapter(getActivity(), mMarketAppGroups);
            // The adapter shares mMarketAppGroups, so later searches only need
            // notifyDataSetChanged.
            mAppList.setAdapter(mAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按名称查询应用分组
     */
    protected void searchApp(String title) {
        // The bar is reset and shown before each request and hidden again on each outcome: null
        // body, success or failure.
        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);

            // The request carries the current user's id and the title; Retrofit on Android runs
            // these callbacks on the main thread, so they can update views directly.
            mService.getAppGroups(AppContext.getInstance().getCurrentUser().userId, title).enqueue(new Callback<List<MarketGroupEntity>>() {
                @Override
                public void onResponse(Call<List<MarketGroupEntity>> call, Response<List<MarketGroupEntity>> response) {
                    // A null body, which Retrofit gives for an unsuccessful HTTP status, only
                    // hides the bar and keeps the groups already shown.
                    if (response.body() == null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // Replaces the groups in place so the adapter, which holds this same list,
                    // sees them.
                    mMarketAppGroups.clear();
                    mMarketAppGroups.addAll(response.body());
                    // The hint counts the apps of all groups: 3 groups of 10 apps each show 30.
                    int appCount = 0;
                    for (MarketGroupEntity group : mMarketAppGroups) {
                        appCount += group.getApps().size();
                    }
                    mSearchEditor.setHint("应用共" + appCount + "款");
                    // Notified before expanding so the list already knows the new group count.
                    mAdapter.notifyDataSetChanged();
                    int groupCount = mMarketAppGroups.size();
                    // Every group is expanded, so all returned apps show without tapping a header;
                    // with 3 groups, groups 0, 1 and 2 open.
                    for (int i = 0; i < groupCount; i++) {
                        mAppList.expandGroup(i);
                    }
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(Call<List<MarketGroupEntity>> call, Throwable t) {
                    // On failure the groups and hint from the last success stay as they are.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
    }

    /**
     * 应用数量变化时刷新列表
     */
    @Subscribe
    public void onEvent(AppCountUpdatedEvent event) {
        // Redrawing re-runs getChildView, which looks each package up in AppManager again and
        // picks the button anew.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the fragment's shared group list; group ids are positions and child ids are the market
     * app ids.
     */
    class AppExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<MarketGroupEntity> mData;

        public AppExpandableAdapter(Context context, List<MarketGroupEntity> mData) {
            this.context = context;
            this.mData = mData;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).getApps().get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return mData.get(groupPosition).getApps().get(childPosition).id;
        }

        /**
         * Inflates a new row on every call, ignoring convertView, and fills it from the market
         * entry at this position. If anything throws, the exception is printed and the given
         * convertView, which may be null, is returned instead.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            //子项
            try {
                final MarketAppEntity marketApp = mData.get(groupPosition).getApps().get(childPosition);
                final MarketAppItem item = new MarketAppItem();
                //转换成View对象
                View gridItemView = LayoutInflater.from(context).inflate(R.layout.grid_market_child_item, null);
                item.icon = (ImageView) gridItemView.findViewById(R.id.child_item_icon);
                item.name = (TextView) gridItemView.findViewById(R.id.child_item_name);
                item.dept = (TextView) gridItemView.findViewById(R.id.child_item_dept);
                item.ver = (TextView) gridItemView.findViewById(R.id.child_item_ver);
                item.desc = (TextView) gridItemView.findViewById(R.id.child_item_desc);
                item.flag = (TextView) gridItemView.findViewById(R.id.child_item_flag);
                item.flag.setTag(marketApp);
                gridItemView.setTag(item);
                //项值填充
                if (marketApp != null) {
                    // Icons load only for a non-blank URL; loadBitmap takes just the view and the
                    // default bitmap, so the URL goes on the view's tag first.
                    if (StringUtils.isNotBlank(marketApp.iconUrl)) {
                        item.icon.setTag(marketApp.iconUrl);
                        mImgLoader.loadBitmap(item.icon, mDefaultIcon);
                    }
                    // One gray color is used for all four text views.
                    int textColor = Color.parseColor("#5B5B5B");
                    item.name.setTextColor(textColor);
                    item.name.setText(marketApp.name);
                    item.dept.setTextColor(textColor);
                    item.dept.setText("部门：" + marketApp.department);
                    item.ver.setTextColor(textColor);
                    item.ver.setText("版本：" + marketApp.versionName);
                    item.desc.setTextColor(textColor);
                    item.desc.setText(marketApp.memo);
                    // Looks the app up locally by package name; a null result means no local
                    // match.
                    final AppEntity appInfo = AppManager.getInstance().find(marketApp.pkgname);
                    // Not found locally or not an application gives add; a newer market version
                    // gives upgrade; otherwise open only when installed, else the button
                    // keeps its layout defaults.
                    if (appInfo == null || appInfo.getApptype() != AppCode.APP_TYPE_APPLICATION) {
                        applyAddView(item.flag);
                        item.flag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The third argument is built as name + "v" + version, so "Mail"
                                // with version 3 gives "Mailv3". When the install emits, the
                                // button switches to open with a fresh lookup, since no usable
                                // local entity existed when the row was bound.
                                ApkService.installFromNet(context, marketApp.apkUrl, marketApp.name + "v" + marketApp.appLastVersionNo, 1).subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        applyOpenView(item.flag, AppManager.getInstance().find(marketApp.pkgname));
                                    }
                                });
                            }
                        });
                    } else if (marketApp.appLastVersionNo > appInfo.appLocalVer) {
                        // Reached when the market's version number is higher than the local one:
                        // market 5 against local 4 gives upgrade, while 4 against 4 falls through
                        // to the installed check.
                        applyUpdateView(item.flag);
                        item.flag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The market entry is marked as having a new version before the
                                // download; the local entity is marked installed only when the
                                // install observable emits.
                                marketApp.status = AppCode.APP_STATE_NEW_VERSION;
                                ApkService.installFromNet(context, marketApp.apkUrl, marketApp.name + "v" + marketApp.appLastVersionNo, 2).subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean aBoolean) {
                                        // Updates the local entity found when the row was bound,
                                        // then makes the button launch it.
                                        appInfo.setStatus(AppCode.APP_STATE_INSTALLED);
                                        applyOpenView(item.flag, appInfo);
                                    }
                                });
                            }
                        });
                    } else if (appInfo.getStatus() == AppCode.APP_STATE_INSTALLED) {
                        applyOpenView(item.flag, appInfo);
                    }
                    // Tapping the row opens MarketDetailActivity with the market entry under the
                    // key marketApp.
                    gridItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent it = new Intent(getActivity(), MarketDetailActivity.class);
                            it.putExtra("marketApp", marketApp);
                            startActivity(it);
                        }
                    });
                }
                return gridItemView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Holds the six views of one child row and is set as that row's tag.
         */
        public class MarketAppItem {
            public ImageView icon; //app图标
            public TextView name; //名称
            public TextView dept; //部门
            public TextView ver; //版本描述
            public TextView desc; //描述
            public TextView flag; //标记
        }

        /**
         * 应用打开
         */
        public void applyOpenView(TextView textView,final AppEntity app) {
            // Turns the button into open; setOnClickListener replaces any add or upgrade listener,
            // so later taps post an AppLaunchEvent for the given entity.
            textView.setText("打开");
            textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray_oval_fill));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AppLaunchEvent(app));
                }
            });
        }

        /**
         * 应用安装
         */
        public void applyAddView(TextView textView) {
            // Only sets the look; the caller attaches the install listener right after.
            textView.setText("添加");
            textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue_oval_fill));
        }

        /**
         * 应用更新
         */
        public void applyUpdateView(TextView textView) {
            // Only sets the look, like applyAddView; the caller attaches the upgrade listener.
            textView.setText("升级");
            textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue_oval_fill));
        }


        public int getChildrenCount(int groupPosition) {
            // Each group's size comes straight from its app list, the same lists summed for the
            // search hint.
            return mData.get(groupPosition).getApps().size();
        }

        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        public int getGroupCount() {
            return mData.size();
        }

        public long getGroupId(int groupPosition) {
            // Positions double as group ids; hasStableIds returns false, so they are not expected
            // to persist across data changes.
            return groupPosition;
        }

        /**
         * Unlike child rows, group rows are reused: a new view gets a MarketGroupItem holder in
         * its tag, and a recycled one has that holder read back. On an exception the given
         * convertView is returned.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            try {
                //组项
                MarketGroupItem item = null;
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    //转换成View对象
                    convertView = layoutInflater.inflate(R.layout.grid_market_group_item, null);
                    item = new MarketGroupItem();
                    item.name = (TextView) convertView.findViewById(R.id.market_group_name);
                    convertView.setTag(item);
                } else {
                    item = (MarketGroupItem) convertView.getTag();
                }
                MarketGroupEntity group = mData.get(groupPosition);
                //组赋值
                item.name.setText(group.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // The list's own child-click handling stays off; rows react only through the listeners
            // set on their views in getChildView.
            return false;
        }

        /**
         * 组项
         */
        public class MarketGroupItem {
            /**
             * Holder kept in a group row's tag so a recycled row skips findViewById.
             */
            public TextView name; //名称
            public ImageView icon; //图标
        }
    }
}
