/*
 * Collects the old password and a new one typed twice, and checks them in a fixed order. The first
 * failing check posts its TipEvent and stops. Only input that passes every check reaches sure(old,
 * new). A separate button calls resetPwd(). Both hooks are empty here, so the actual password
 * change or reset is done by whatever overrides them.
 */
package com.zj.appframework.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zj.appframework.R;
import com.zj.appframework.event.TipEvent;
import com.zj.appframework.model.UserListEntity;
import com.zj.appframework.tools.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class ModifyPasswordDialog {
    AlertDialog dialog;
    LayoutInflater inflater;
    Button resetpwdBtn;
    Button sureBtn;
    EditText oldPwdEdit;
    EditText newPwdEdit;
    EditText newPwd2Edit;

    UserListEntity mUserList;

    public ModifyPasswordDialog(Context context) {

        dialog = new AlertDialog.Builder(context).create();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_modify_password, null);
        dialog.setView(view);

        oldPwdEdit = (EditText) view.findViewById(R.id.edit_old_pwd);
        newPwdEdit = (EditText) view.findViewById(R.id.edit_new_pwd);
        newPwd2Edit = (EditText) view.findViewById(R.id.edit_new_pwd2);
        resetpwdBtn = (Button) view.findViewById(R.id.btn_resetpwd);
        // The reset button runs no validation, so resetPwd is reached even with all fields empty.
        resetpwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPwd();
            }
        });

        sureBtn = (Button) view.findViewById(R.id.btn_sure);
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isEmpty(oldPwdEdit.getText().toString()) || StringUtils.isEmpty(newPwd2Edit.getText().toString()) || StringUtils.isEmpty(newPwdEdit.getText().toString())) {
                    EventBus.getDefault().post(new TipEvent("各输入框不能为空!"));
                } else if(oldPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())){
                    EventBus.getDefault().post(new TipEvent("新密码和旧密码不能相同!"));
                } else if(newPwdEdit.length()<8){
                    EventBus.getDefault().post(new TipEvent("新密码不能小于8位!"));
                }else if (!newPwd2Edit.getText().toString().equals(newPwdEdit.getText().toString())) {
                    EventBus.getDefault().post(new TipEvent("2次输入的新密码不同，请重新输入!"));
                }else if(!StringUtils.isComplexPassword(newPwdEdit.getText().toString())){
                    EventBus.getDefault().post(new TipEvent("新密码必须含有大小写字母已经数字且长度不能小于8位如(AbZc*#32)"));
                } else {
                    // The dialog is not dismissed here; closing after a successful change is left
                    // to the overriding code through dismiss().
                    sure(oldPwdEdit.getText().toString(),newPwdEdit.getText().toString());
                }
            }
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }

    protected void sure(String old_pwd,String new_pwd) {

    }

    protected void resetPwd() {

    }

    public void show() {
        dialog.show();
    }


}
