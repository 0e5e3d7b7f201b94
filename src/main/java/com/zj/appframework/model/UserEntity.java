/*
 * User record that is both serializable and observable by data binding. The @Bindable getters feed
 * the user page, and only bossno has a setter that notifies the binding.
 */
package com.zj.appframework.model;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

import com.zj.appframework.BR;

import java.io.Serializable;
import java.util.Date;

/**
 * One signed-in user as the server returns it. status "OK" may sign in; msg is the server's
 * message for any other status.
 */
public class UserEntity extends BaseObservable implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Public fields are written directly; unlike bossno, changes to them send no notice to bound
     * views.
     */
    public long userId;
    public String token;
    public Date logintime;
    public String branchCode;
    private String userName;
    private String userAccount;
    private String branchName;
    private String bossno;
    private String userMobile;
    private String userRoleName;
    private String status;
    private String msg;

    @Bindable
    public String getUserName() {
        return userName;
    }

    @Bindable
    public String getUserAccount() {
        return userAccount;
    }

    @Bindable
    public String getBranchName() {
        return branchName;
    }

    @Bindable
    public String getBossno() {
        return bossno;
    }

    public void setBossno(String bossno) {
        this.bossno = bossno;
        // Without this notice, a bound text showing bossno would keep its old value after
        // UserFragment changes it.
        notifyPropertyChanged(BR.bossno);
    }

    @Bindable
    public String getUserMobile() {
        return userMobile;
    }

    @Bindable
    public String getUserRoleName() {
        return userRoleName;
    }

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
