/*
 * Builds the user page from AppContext's current user and wires its four buttons to ZxtUserService
 * calls or to local dialogs. Each server call is asynchronous, and replies and failures come back
 * as TipEvents on the bus. The shared reply helper turns a string reply into a tip and runs
 * follow-up work only on success. The user and service fields are set in onCreateView, so the
 * button handlers depend on it having run. The gesture pattern is stored locally under the user
 * id, where LockScreenHandler reads it when the app returns from the background.
 */
package com.zj.appframework.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zj.appframework.AppConfig;
import com.zj.appframework.AppContext;
import com.zj.appframework.databinding.FragmentUserBinding;
import com.zj.appframework.dialog.BindIMEIDialog;
import com.zj.appframework.dialog.BossnoSelectDialog;
import com.zj.appframework.dialog.ModifyPasswordDialog;
import com.zj.appframework.dialog.UnBindIMEIDialog;
import com.zj.appframework.event.TipEvent;
import com.zj.appframework.model.UserEntity;
import com.zj.appframework.service.ServiceUtil;
import com.zj.appframework.service.ZxtUserService;

import java.io.IOException;
import java.util.List;

import net.zj.gmcc.ui.LockPatternView;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的: 当前用户信息, 绑定手机、修改密码、绑定BOSS工号与设置手势密码
 */
public class UserFragment extends Fragment {
    /**
     * The same object as AppContext's current user, so setBossno here updates both the bound view
     * and the object AppContext holds.
     */
    private UserEntity user;
    private ZxtUserService service;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentUserBinding binding = FragmentUserBinding.inflate(inflater, container, false);
        user = AppContext.getInstance().getCurrentUser();
        binding.setUser(user);
        // Built on each view creation against the ZXT server address from AppConfig.
        service = ServiceUtil.getRetrofit(AppConfig.SERVER_ZXT_URL).create(ZxtUserService.class);
        binding.btnBindImei.setOnClickListener(v -> bindImei());
        binding.btnModifyPassword.setOnClickListener(v -> modifyPassword());
        binding.btnBindBossno.setOnClickListener(v -> bindBossno());
        binding.btnSetGestureLock.setOnClickListener(v -> setGestureLock());
        return binding.getRoot();
    }

    private void bindImei() {
        // Asks first whether this user and the phone's IMEI are bound. A body of exactly "true"
        // means bound; anything else, including a null body from an error reply, means not bound.
        service.isBindImei(user.userId, AppContext.getInstance().getIMEI()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                new BindIMEIDialog(getActivity(), "true".equals(response.body())) {
                    @Override
                    protected void sure(String imei) {
                        dismiss();
                        // isBind comes from the dialog. A bound phone goes to the unbind dialog,
                        // and an unbound one sends the entered IMEI to bindImei with no follow-up
                        // work.
                        if (isBind) {
                            new UnBindIMEIDialog(user.token, getActivity()).show();
                        } else {
                            service.bindImei(user.token, imei).enqueue(reply(null));
                        }
                    }
                }.show();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                EventBus.getDefault().post(new TipEvent("网络错误"));
            }
        });
    }

    private void modifyPassword() {
        new ModifyPasswordDialog(getActivity()) {
            @Override
            protected void sure(String oldPwd, String newPwd) {
                // The dialog closes only after a success reply; on an error reply the server's
                // message is shown and the dialog stays open for another try.
                service.editInfo(user.token, "password", oldPwd, newPwd).enqueue(reply(this::dismiss));
            }

            @Override
            protected void resetPwd() {
                // The reset reply also closes the dialog only on success.
                service.resetpasswd(user.token).enqueue(reply(this::dismiss));
            }
        }.show();
    }

    private void bindBossno() {
        service.getValidBossnoByBranchCode(user.branchCode).enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                // An unsuccessful reply shows nothing here; only network failures post a tip.
                if (response.isSuccessful()) {
                    new BossnoSelectDialog(getActivity()) {
                        @Override
                        public void onSelect(final String bossno) {
                            // The BOSS number goes in the argument where the password change
                            // passes the old password, with null for the second value. On success
                            // it is written to the user, which refreshes the bound view, and
                            // AppContext saves it.
                            service.editInfo(user.token, "bossno", bossno, null).enqueue(reply(() -> {
                                user.setBossno(bossno);
                                AppContext.getInstance().save();
                            }));
                        }
                    }.show(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                EventBus.getDefault().post(new TipEvent("网络错误"));
            }
        });
    }

    private void setGestureLock() {
        LockPatternView patternView = new LockPatternView(getActivity());
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("请绘制手势密码").setView(patternView).create();
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // The pattern is stored as a string keyed by the user id as text, the same key
                // LockScreenHandler reads. A new pattern replaces the old one for this user.
                AppContext.getInstance().getSharedData().gestureLockKeys.put("" + user.userId, LockPatternView.patternToString(pattern));
                AppContext.getInstance().save();
                EventBus.getDefault().post(new TipEvent("手势密码设置成功"));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the server's reply; onSuccess runs when the server answers with a success status.
     */
    private Callback<String> reply(final Runnable onSuccess) {
        // On a success status the body becomes the tip; otherwise the error body's text does. For
        // example, a 400 reply with body X shows X and skips onSuccess. A null onSuccess just
        // shows the tip, and if reading the error body throws IOException, no tip appears.
        return new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    String msg = response.isSuccessful() ? response.body() : response.errorBody().string();
                    EventBus.getDefault().post(new TipEvent(msg));
                    if (response.isSuccessful() && onSuccess != null) {
                        onSuccess.run();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                EventBus.getDefault().post(new TipEvent("网络错误"));
            }
        };
    }
}
