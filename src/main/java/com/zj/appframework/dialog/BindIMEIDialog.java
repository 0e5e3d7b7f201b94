/*
 * Wraps an AlertDialog that shows the device IMEI from AppContext with one button. The
 * constructor's isBind picks the unbound or the bound display. A button click passes the IMEI to
 * sure(), which is empty here, so a click does nothing unless a subclass overrides it.
 */
package com.zj.appframework.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zj.appframework.AppContext;
import com.zj.appframework.R;

public class BindIMEIDialog {
    AlertDialog dialog;
    LayoutInflater inflater;
    Button sureBtn;
    TextView imeiText;
    protected Boolean isBind = false;

    public BindIMEIDialog(Context context,Boolean isBind) {
        dialog = new AlertDialog.Builder(context).create();
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_bind_imei, null);
        dialog.setView(view);

        imeiText = (TextView) view.findViewById(R.id.text_imei);
        sureBtn = (Button) view.findViewById(R.id.btn_sure);
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The IMEI is read again at click time rather than taken from the displayed text.
                sure(AppContext.getInstance().getIMEI());
            }
        });
        this.isBind = isBind;
        // A true isBind shows the already bound display with the 解绑 label; false shows the 绑定
        // label.
        if (isBind){
            unBindState();
        }else{
            bindState();
        }
    }

    public void dismiss(){
        dialog.dismiss();
    }

    protected void sure(String imei){

    }


    protected void bindState(){
        // Keeps isBind matching the display, so a subclass can switch states later and still read
        // the current one.
        isBind = false;
        sureBtn.setText("绑定");
        imeiText.setText(Html.fromHtml(AppContext.getInstance().getIMEI()));

    }
    protected  void  unBindState(){
        isBind = true;
        sureBtn.setText("解绑");
        // Html.fromHtml turns the font tag into styling, so the appended status text after the
        // IMEI is drawn in red.
        imeiText.setText(Html.fromHtml(AppContext.getInstance().getIMEI()+"<font color='red'>"+"已绑定"+"</font>"));

    }
    public void show(){
        dialog.show();

    }
}
