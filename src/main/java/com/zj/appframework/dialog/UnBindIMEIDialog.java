/*
 * Unbinds the device IMEI in two steps through the Retrofit ZxtUserService, with the same auth
 * value for both calls. The obtain button requests a verification code for auth. The confirm
 * button requires a non-empty code and then sends the unbind request. Both calls run
 * asynchronously and report each outcome as a TipEvent on the default EventBus. The dialog closes
 * only when the unbind call returns HTTP success.
 */
package com.zj.appframework.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zj.appframework.AppConfig;
import com.zj.appframework.R;
import com.zj.appframework.event.TipEvent;
import com.zj.appframework.service.ServiceUtil;
import com.zj.appframework.service.ZxtUserService;
import com.zj.appframework.tools.StringUtils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnBindIMEIDialog {
    AlertDialog dialog;
    LayoutInflater inflater;
    Button obtainBtn;
    Button sureBtn;
    EditText vcodeEdit;

    /**
     * Each dialog instance builds its own service proxy from the Retrofit instance for
     * AppConfig.SERVER_ZXT_URL.
     */
    ZxtUserService zxtUserService = ServiceUtil.getRetrofit(AppConfig.SERVER_ZXT_URL).create(ZxtUserService.class);

    /**
     * auth is final because both click listeners capture it, and it is sent unchanged with every
     * request this dialog makes.
     */
    public UnBindIMEIDialog(final String auth, Context context) {

        dialog = new AlertDialog.Builder(context).create();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_unbind_imei, null);
        dialog.setView(view);

        vcodeEdit = (EditText) view.findViewById(R.id.edit_unbind_vcode);
        obtainBtn = (Button) view.findViewById(R.id.btn_get_unbind_code);
        sureBtn = (Button) view.findViewById(R.id.btn_sure);

        obtainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sends a new code request; nothing here stops repeated taps.
                zxtUserService.obtainUnbindCode(auth)
                        .enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                try {
                                    // Shows the body on success or the error body on an HTTP
                                    // error; the dialog stays open either way so the code can be
                                    // entered.
                                    EventBus.getDefault().post(new TipEvent(response.isSuccessful()?response.body():response.errorBody().string()));

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable throwable) {
                                // A transport failure gives a fixed network error tip.
                                EventBus.getDefault().post(new TipEvent("网络错误"));

                            }
                        });
            }

        });

        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code is rejected locally and no request is sent.
                if (StringUtils.isEmpty(vcodeEdit.getText().toString())) {
                    EventBus.getDefault().post(new TipEvent("验证码不能为空!"));
                } else {
                    // Sends auth, an empty second argument and the typed code as they are, with no
                    // trimming.
                    zxtUserService.unbindImei(auth,"",vcodeEdit.getText().toString())
                            .enqueue(new Callback<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {
                                    try {
                                        EventBus.getDefault().post(new TipEvent(response.isSuccessful()?response.body():response.errorBody().string()));
                                        // Any successful HTTP status closes the dialog, with no
                                        // check of the body text; an error status leaves it open
                                        // after its tip.
                                        if(response.isSuccessful()) dialog.dismiss();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable throwable) {
                                    // A transport failure gives the fixed network error tip and
                                    // keeps the dialog open with the code still entered.
                                    EventBus.getDefault().post(new TipEvent("网络错误"));

                                }
                            });
                }
            }
        });
    }

    public void show() {
        dialog.show();

    }
}
