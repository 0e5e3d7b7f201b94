/*
 * Collects mobile number, account and branch code, and asks the server through the Retrofit
 * ZxtUserService to start password recovery. A click first requires all three fields to be
 * non-empty, and otherwise posts a TipEvent instead of calling. The request runs asynchronously
 * and every outcome is reported as a TipEvent on the default EventBus. The dialog closes only when
 * the call succeeds and its body contains the marker 发送; otherwise it stays open for another try.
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

public class ForgetPasswordDialog   {
    AlertDialog dialog;
    LayoutInflater inflater;
    EditText mobileEdit;
    EditText accountEdit;
    EditText pcCodeEdit;
    Button sureBtn;

    /**
     * Each dialog instance builds its own service proxy from the Retrofit instance for
     * AppConfig.SERVER_ZXT_URL.
     */
    ZxtUserService zxtUserService = ServiceUtil.getRetrofit(AppConfig.SERVER_ZXT_URL).create(ZxtUserService.class);

    public ForgetPasswordDialog(Context context) {

        dialog = new AlertDialog.Builder(context).create();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_forget_password, null);
        dialog.setView(view);

        mobileEdit = (EditText) view.findViewById(R.id.edit_mobile);
        accountEdit = (EditText) view.findViewById(R.id.edit_account);
        pcCodeEdit = (EditText) view.findViewById(R.id.edit_branch_code);

        sureBtn = (Button) view.findViewById(R.id.btn_sure);
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One empty field is enough to stop the call; the same tip is shown whichever
                // field it is.
                if (StringUtils.isEmpty(mobileEdit.getText().toString()) || StringUtils.isEmpty(accountEdit.getText().toString()) || StringUtils.isEmpty(pcCodeEdit.getText().toString()) ) {
                    EventBus.getDefault().post(new TipEvent("各输入框不能为空!"));
                } else {
                    // The arguments go as account, mobile, then branch code, which is upper-cased
                    // first, so "ab12" is sent as "AB12".
                    zxtUserService.forgetPassword(accountEdit.getText().toString(), mobileEdit.getText().toString(), pcCodeEdit.getText().toString().toUpperCase())
                            .enqueue(new Callback<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {
                                    try {
                                        // A successful reply shows its body text, while an HTTP
                                        // error shows the error body, whose string() read can
                                        // throw the IOException caught below.
                                        EventBus.getDefault().post(new TipEvent(response.isSuccessful()?response.body():response.errorBody().string()));
                                        // Success alone is not enough: the body must also contain
                                        // 发送, so a 200 reply without it still leaves the dialog
                                        // open.
                                        if(response.isSuccessful() && response.body().contains("发送")){
                                            dialog.dismiss();
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable throwable) {
                                    // Transport failures give a fixed network error tip and leave
                                    // the dialog open with its input intact.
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
