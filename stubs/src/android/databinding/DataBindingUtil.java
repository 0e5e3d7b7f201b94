// Small stand-in for the view data binding runtime library, written for this app.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

/** Inflates binding layouts and finds the generated binding class from the root's tag. */
public class DataBindingUtil {
    private static DataBindingComponent sDefaultComponent;

    /** The component handed to bindings when none is given; this app sets none. */
    public static DataBindingComponent getDefaultComponent() {
        // No setter exists here, so this stays null; the library has setDefaultComponent to change
        // it.
        return sDefaultComponent;
    }

    /** Inflates {@code layoutId} and binds it with the default component. */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    /** Inflates {@code layoutId} and binds its root (the added child when attached to the parent). */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        boolean attached = parent != null && attachToParent;
        int start = attached ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attached) {
            // Only the first added child is bound; the library binds every child that a merge
            // layout adds.
            view = parent.getChildAt(start);
        }
        return bind(view, bindingComponent);
    }

    /**
     * Returns the binding of {@code root}, creating it through the static
     * {@code bind(View, DataBindingComponent)} of {@code <package>.databinding.<Layout>Binding},
     * named from the root tag "layout/snake_name_0".
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root, DataBindingComponent bindingComponent) {
        T existing = getBinding(root);
        if (existing != null) {
            return existing;
        }
        Object tag = root.getTag();
        if (!(tag instanceof String) || !((String) tag).endsWith("_0")) {
            throw new IllegalArgumentException("View is not a binding layout, tag: " + tag);
        }
        String layout = (String) tag;
        layout = layout.substring(layout.lastIndexOf('/') + 1, layout.length() - 2);
        StringBuilder name = new StringBuilder(root.getContext().getPackageName()).append(".databinding.");
        for (String part : layout.split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        name.append("Binding");
        try {
            // The library looks the binding up through its generated mapper by layout id, not by
            // reflection on a class name built from the tag.
            return (T) Class.forName(name.toString())
                    .getMethod("bind", View.class, DataBindingComponent.class)
                    .invoke(null, root, bindingComponent);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding class " + name + " for layout " + tag, e);
        }
    }

    /** The binding kept on {@code view} (a bound layout's root), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T getBinding(View view) {
        return (T) ViewDataBinding.getBinding(view);
    }
}
