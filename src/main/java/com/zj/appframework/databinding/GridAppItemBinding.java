/*
 * Binds the grid item layout, a RelativeLayout root holding a flag image, an app icon and a name,
 * to one DelIconStateModel. The only bound effect is the flag's visibility, taken from the model's
 * show value. Setting the variable, a change notice from the observed model, or invalidateAll each
 * set a bit in mDirtyFlags and ask for a rebind. executeBindings later takes and clears those bits
 * under the lock and applies the visibility. The static inflate and bind methods are the entry
 * points that build an instance for the layout.
 */
package com.zj.appframework.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.zj.appframework.BR;
import com.zj.appframework.R;
import com.zj.appframework.model.DelIconStateModel;

public class GridAppItemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.appIcon, 2);
        sViewsWithIds.put(R.id.appName, 3);
    }
    // views
    @NonNull
    public final android.widget.ImageView appFlag;
    @NonNull
    public final android.widget.ImageView appIcon;
    @NonNull
    public final android.widget.TextView appName;
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // variables
    @Nullable
    private DelIconStateModel mDelState;
    /**
     * Bit 0x1 means the variable was replaced or the whole model changed, 0x2 means only show
     * changed, and 0x4 means everything is stale; starting at -1 marks all bits dirty before the
     * constructor resets it.
     */
    private long mDirtyFlags = -1L;

    public GridAppItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The final argument of 1 is the number of observed local fields; delState is registered
        // under local id 0.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.appFlag = (android.widget.ImageView) bindings[1];
        // The root and the flag had binding tags so mapBindings could find them; clearing the tags
        // leaves them free for other uses.
        this.appFlag.setTag(null);
        this.appIcon = (android.widget.ImageView) bindings[2];
        this.appName = (android.widget.TextView) bindings[3];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings sets the flag's visibility even if
        // no model is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, so this stays true from a setter or a change notice until
            // executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // setDelState notifies with the same id.
        if (BR.delState == variableId) {
            setDelState((DelIconStateModel) variable);
        }
        else {
            // Returning false tells the caller this layout has no variable with that id, so the
            // value is ignored.
            variableSet = false;
        }
            return variableSet;
    }

    public void setDelState(@Nullable DelIconStateModel DelState) {
        // Moves the change listener from the old model to the new one under local id 0, so later
        // property changes reach onFieldChange; passing null only drops the old registration.
        updateRegistration(0, DelState);
        this.mDelState = DelState;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.delState);
        super.requestRebind();
    }
    @Nullable
    public DelIconStateModel getDelState() {
        return mDelState;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local id 0 is the only registration made by setDelState, so any other id reports no
        // change.
        switch (localFieldId) {
            case 0 :
                return onChangeDelState((DelIconStateModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDelState(DelIconStateModel DelState, int fieldId) {
        // BR._all means the whole model changed and BR.show is a single property. Both return true
        // so a rebind is scheduled.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.show) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags inside one lock means a change arriving during the
            // update sets fresh bits and gets its own later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        int delStateShow = 0;
        com.zj.appframework.model.DelIconStateModel delState = mDelState;

        // The mask 0x7 covers all three dirty bits, so a replaced model, a show change or a full
        // invalidation each reread show.
        if ((dirtyFlags & 0x7L) != 0) {

            // With no model, delStateShow stays 0, which is View.VISIBLE, so the flag is shown.
            if (delState != null) {
                // read delState.show
                delStateShow = delState.getShow();
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // show is passed straight to setVisibility, so it must hold a View visibility
            // constant: for example 8 hides the flag and takes it out of the layout.
            this.appFlag.setVisibility(delStateShow);
        }
    }

    @NonNull
    public static GridAppItemBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static GridAppItemBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Goes through DataBindingUtil so the created instance comes from the binding mapping for
        // grid_app_item, with the given parent and attach choice.
        return (GridAppItemBinding)DataBindingUtil.inflate(inflater, com.zj.appframework.R.layout.grid_app_item, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static GridAppItemBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static GridAppItemBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and then relies on bind to check the root tag.
        return bind(inflater.inflate(com.zj.appframework.R.layout.grid_app_item, null, false), bindingComponent);
    }
    @NonNull
    public static GridAppItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static GridAppItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root inflated from grid_app_item carries this tag, so a view from any other
        // layout is rejected before any cast in the constructor can fail.
        if (!"layout/grid_app_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GridAppItemBinding(bindingComponent, view);
    }
}
