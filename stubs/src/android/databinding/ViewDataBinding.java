// Small stand-in for the view data binding runtime library, written for this app.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/** Base of generated bindings: finds the views, observes models and runs deferred rebinds. */
public abstract class ViewDataBinding extends BaseObservable {
    /** View tag key under which the root keeps its binding (any id with a package byte >= 2 is accepted). */
    private static final int BINDING_TAG_KEY = 0x7effda7a;

    private final View mRoot;
    private final FieldListener[] mFieldListeners;
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            // The library waits here until the root is attached to a window; this stub runs the
            // bindings at once.
            executePendingBindings();
        }
    };

    /** Layouts included by this one; this app has none. */
    public static class IncludedLayouts {
    }

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        // Unlike the library, the component is dropped and there is no check that the calling
        // thread has a looper.
        mFieldListeners = new FieldListener[localFieldCount];
    }

    /** Marks everything dirty and schedules a rebind. */
    public abstract void invalidateAll();

    /** True while some change has not been written to the views yet. */
    public abstract boolean hasPendingBindings();

    /** Sets a layout variable by generated id; false if the layout has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);

    /** Called when observed local field {@code localFieldId} reports a change; true to rebind. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Writes the dirty values to the views. */
    protected abstract void executeBindings();

    /** The outermost view of the bound layout. */
    public View getRoot() {
        return mRoot;
    }

    /** Keeps this binding on the root so {@link DataBindingUtil#getBinding(View)} finds it. */
    protected void setRootTag(View view) {
        view.setTag(BINDING_TAG_KEY, this);
    }

    static ViewDataBinding getBinding(View root) {
        Object binding = root == null ? null : root.getTag(BINDING_TAG_KEY);
        return binding instanceof ViewDataBinding ? (ViewDataBinding) binding : null;
    }

    /** Schedules one {@link #executePendingBindings()} on the main looper; repeated calls post once. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // The library posts through Choreographer frame callbacks on newer platforms; this stub
        // always uses a main-looper Handler.
        new Handler(Looper.getMainLooper()).post(mRebindRunnable);
    }

    /** Writes pending changes to the views now. */
    public void executePendingBindings() {
        // There is no guard for calls made while bindings run; the library turns those into a new
        // rebind request.
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /**
     * Observes {@code observable} in slot {@code localFieldId}, dropping the one observed there
     * before; null stops observing. Returns true if the registration changed.
     */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        FieldListener old = mFieldListeners[localFieldId];
        if (old != null) {
            if (old.target == observable) {
                return false;
            }
            old.target.removeOnPropertyChangedCallback(old);
            mFieldListeners[localFieldId] = null;
        }
        if (observable == null) {
            return old != null;
        }
        FieldListener listener = new FieldListener(this, localFieldId, observable);
        mFieldListeners[localFieldId] = listener;
        observable.addOnPropertyChangedCallback(listener);
        return true;
    }

    /** Property listener that holds its binding weakly, so a long-lived model does not keep views alive. */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        final WeakReference<ViewDataBinding> binding;
        final int localFieldId;
        final Observable target;

        FieldListener(ViewDataBinding binding, int localFieldId, Observable target) {
            this.binding = new WeakReference<ViewDataBinding>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int fieldId) {
            ViewDataBinding b = binding.get();
            // The library ignores senders other than the observed target and clears collected
            // listeners through a reference queue; here the listener unregisters itself.
            if (b == null) {
                target.removeOnPropertyChangedCallback(this);
            } else if (b.onFieldChange(localFieldId, sender, fieldId)) {
                b.requestRebind();
            }
        }
    }

    /**
     * Walks the tree under {@code root} and returns its views by slot: the root tagged
     * "layout/..._0" in slot 0, views tagged "binding_N" in slot N and views whose id is a key of
     * {@code viewsWithIds} in the mapped slot.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String s = (String) tag;
            if (s.startsWith("layout") && s.endsWith("_0")) {
                index = 0;
            } else if (s.startsWith("binding_")) {
                index = Integer.parseInt(s.substring("binding_".length()));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }
}
