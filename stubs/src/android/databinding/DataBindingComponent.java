// Small stand-in for the view data binding runtime library, written for this app.
package android.databinding;

/** Marker for a component that supplies binding adapters; this app supplies none. */
public interface DataBindingComponent {
}
