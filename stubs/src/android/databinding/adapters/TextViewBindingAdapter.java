// Small stand-in for the view data binding runtime library, written for this app.
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

/** Text setter used by generated bindings. */
public class TextViewBindingAdapter {
    /** Sets the text only when it differs from what the view shows (null counts as empty). */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        // Spans are ignored here; the library compares Spanned text with equals.
        if (text == null ? old == null || old.length() == 0 : TextUtils.equals(text, old)) {
            return;
        }
        view.setText(text);
    }
}
