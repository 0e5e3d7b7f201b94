/*
 * Binds a UserEntity to the fragment_user layout. The constructor takes the 13 views that
 * mapBindings finds and stores them in fields. setUser and property-change callbacks record what
 * changed as bits in mDirtyFlags and request a rebind. The data binding runtime then calls
 * executeBindings, which takes and clears the bits under a lock, reads only the user values whose
 * bits are set and writes them into the text views. Bit 0x1 stands for the whole user, bits 0x2 to
 * 0x40 each stand for one observable property, and 0x80 means everything. The static inflate and
 * bind methods build instances, and bind checks the root's tag first.
 */
package com.zj.appframework.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zj.appframework.BR;
import com.zj.appframework.R;
import com.zj.appframework.model.UserEntity;

public class FragmentUserBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that have no binding expression to slots 8 to 12 of the bindings array.
     * Slots 0 to 7 hold the root and the seven bound text views, which the constructor later
     * clears of their tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.line, 8);
        sViewsWithIds.put(R.id.btn_bind_imei, 9);
        sViewsWithIds.put(R.id.btn_modify_password, 10);
        sViewsWithIds.put(R.id.btn_set_gesture_lock, 11);
        sViewsWithIds.put(R.id.btn_bind_bossno, 12);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout btnBindBossno;
    @NonNull
    public final android.widget.RelativeLayout btnBindImei;
    @NonNull
    public final android.widget.RelativeLayout btnModifyPassword;
    @NonNull
    public final android.widget.RelativeLayout btnSetGestureLock;
    @NonNull
    public final android.widget.ImageView line;
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    public final android.widget.TextView txtUsername;
    @NonNull
    private final android.widget.TextView accountView;
    @NonNull
    private final android.widget.TextView branchNameView;
    @NonNull
    private final android.widget.TextView bossnoView;
    @NonNull
    private final android.widget.TextView branchCodeView;
    @NonNull
    private final android.widget.TextView mobileView;
    @NonNull
    private final android.widget.TextView roleNameView;
    // variables
    @Nullable
    private UserEntity mUser;

    public FragmentUserBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 is the count of observable local fields. The user is the only one, as slot 0 in
        // updateRegistration and onFieldChange.
        super(bindingComponent, root, 1);
        // 13 is the number of slots, 0 through 12, filled from the view tree.
        final Object[] bindings = mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds);
        this.btnBindBossno = (android.widget.RelativeLayout) bindings[12];
        this.btnBindImei = (android.widget.RelativeLayout) bindings[9];
        this.btnModifyPassword = (android.widget.RelativeLayout) bindings[10];
        this.btnSetGestureLock = (android.widget.RelativeLayout) bindings[11];
        this.line = (android.widget.ImageView) bindings[8];
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // The layout tags were only needed so mapBindings could find these views, so they are
        // cleared once the views are in fields.
        this.rootLayout.setTag(null);
        this.accountView = (android.widget.TextView) bindings[2];
        this.accountView.setTag(null);
        this.branchNameView = (android.widget.TextView) bindings[3];
        this.branchNameView.setTag(null);
        this.bossnoView = (android.widget.TextView) bindings[4];
        this.bossnoView.setTag(null);
        this.branchCodeView = (android.widget.TextView) bindings[5];
        this.branchCodeView.setTag(null);
        this.mobileView = (android.widget.TextView) bindings[6];
        this.mobileView.setTag(null);
        this.roleNameView = (android.widget.TextView) bindings[7];
        this.roleNameView.setTag(null);
        this.txtUsername = (android.widget.TextView) bindings[1];
        this.txtUsername.setTag(null);
        // Stores this binding on the root view, tying the two together.
        setRootTag(root);
        // Sets the all-views bit so the first pass fills every text view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Every mask tested in executeBindings includes 0x80, so this single bit makes all
                // seven values be read and all seven views be written.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending while any bit is still set, that is, until executeBindings has taken and
            // cleared the flags.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any id other than the user variable's is rejected with false.
        if (BR.user == variableId) {
            setUser((UserEntity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setUser(@Nullable UserEntity User) {
        // Attaches a property listener at local field 0, so changes on the new user reach
        // onFieldChange with localFieldId 0.
        updateRegistration(0, User);
        this.mUser = User;
        synchronized(this) {
            // 0x1 is part of every mask, so replacing the user refreshes all seven views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.user);
        super.requestRebind();
    }
    @Nullable
    public UserEntity getUser() {
        return mUser;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the user, is registered; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeUser((UserEntity) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a property id into its dirty bit and returns true so that a rebind is requested.
     * Property ids not listed return false and nothing is refreshed.
     */
    private boolean onChangeUser(UserEntity User, int fieldId) {
        // Field id BR._all means the whole object changed, so it sets the same bit as replacing the
        // user and refreshes every view.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.userName) {
            // user.userName
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.userAccount) {
            // user.userAccount
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.branchName) {
            // user.branchName
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.bossno) {
            // user.bossno
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.userMobile) {
            // user.userMobile
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.userRoleName) {
            // user.userRoleName
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking the flags and clearing them in one locked step means any change that arrives
        // during this pass sets fresh bits and leads to another pass, rather than being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String userBranchName = null;
        java.lang.String userBossno = null;
        java.lang.String userUserName = null;
        java.lang.String userIsNullUserNameUserName = null;
        boolean userNameIsNull = false;
        com.zj.appframework.model.UserEntity user = mUser;
        java.lang.String userUserAccount = null;
        java.lang.String userBranchCode = null;
        java.lang.String userUserMobile = null;
        java.lang.String userUserRoleName = null;

        // 0xff covers bits 0x1 to 0x80, that is, every bit that setUser, onChangeUser or
        // invalidateAll can set.
        if ((dirtyFlags & 0xffL) != 0) {


            // 0x89 is 0x80|0x8|0x1, so the branch name is read on a full refresh, on a new user,
            // or on a branchName change. A null user leaves the value null.
            if (((dirtyFlags & 0x89L) != 0)) {
                    if (user != null) {
                        // read user.branchName
                        userBranchName = user.getBranchName();
                    }
            }
            if (((dirtyFlags & 0x91L) != 0)) {
                    if (user != null) {
                        // read user.bossno
                        userBossno = user.getBossno();
                    }
            }
            // 0x83 is 0x80|0x2|0x1: a full refresh, a new user, or a userName change.
            if (((dirtyFlags & 0x83L) != 0)) {

                    if (user != null) {
                        // read user.userName
                        userUserName = user.getUserName();
                    }


                        // read user.userName == null
                        userNameIsNull = (userUserName) == (null);
                    if (((dirtyFlags & 0x83L) != 0)) {
                        if (userNameIsNull) {
                                dirtyFlags |= 0x200L;
                        }
                        else {
                                dirtyFlags |= 0x100L;
                        }
                    }
                    // A null name, including the case of a null user, shows " @ ". So
                    // setUser(null) puts " @ " in txtUsername and null in the other six views.
                    if (userNameIsNull) {

                            // read user.userName == null ? " @ " : user.userName
                            userIsNullUserNameUserName = " @ ";
                    }
                    else {

                            // read user.userName == null ? " @ " : user.userName
                            userIsNullUserNameUserName = userUserName;
                    }
            }
            // 0x81 has no property bit of its own, so branchCode is refreshed only by a new user
            // or a full refresh. Changing that field alone does not update the view.
            if (((dirtyFlags & 0x81L) != 0)) {
                    if (user != null) {
                        // read user.branchCode
                        userBranchCode = user.branchCode;
                    }
            }
            if (((dirtyFlags & 0xa1L) != 0)) {
                    if (user != null) {
                        // read user.userMobile
                        userUserMobile = user.getUserMobile();
                    }
            }
            if (((dirtyFlags & 0xc1L) != 0)) {
                    if (user != null) {
                        // read user.userRoleName
                        userUserRoleName = user.getUserRoleName();
                    }
            }
            if (((dirtyFlags & 0x85L) != 0)) {
                    if (user != null) {
                        // read user.userAccount
                        userUserAccount = user.getUserAccount();
                    }
            }
        }
        // Each view is written under the same mask that read its value, so a view is touched only
        // when its value was read in this pass.
        if ((dirtyFlags & 0x85L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.accountView, userUserAccount);
        }
        if ((dirtyFlags & 0x89L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.branchNameView, userBranchName);
        }
        if ((dirtyFlags & 0x91L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.bossnoView, userBossno);
        }
        if ((dirtyFlags & 0x81L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.branchCodeView, userBranchCode);
        }
        if ((dirtyFlags & 0xa1L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.mobileView, userUserMobile);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.roleNameView, userUserRoleName);
        }
        if ((dirtyFlags & 0x83L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.txtUsername, userIsNullUserNameUserName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * Inflates fragment_user under root, attaching it only when attachToRoot is true, using the
     * default binding component.
     */
    @NonNull
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentUserBinding>inflate(inflater, R.layout.fragment_user, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates the layout with no parent and then binds it, so it goes through the same tag
        // check as bind.
        return bind(inflater.inflate(R.layout.fragment_user, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentUserBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentUserBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view carrying this layout's root tag is accepted; any other view, including one
        // with no tag, throws a RuntimeException before any binding is built.
        if (!"layout/fragment_user_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentUserBinding(bindingComponent, view);
    }
}
