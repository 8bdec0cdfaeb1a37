package ui.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.annotation.RestrictTo;

import java.util.Locale;

/**
 * Transforms the text contents of a {@link android.widget.TextView} to upper case.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UppercaseTransformation implements TransformationMethod {

    /**
     * Read once at construction, so later configuration changes don't reach this instance.
     */
    private Locale locale;

    /**
     * Constructs a new transformation to upper case characters.
     * 
     * @param context The {@link Context} that will be used to retrieve the {@link Locale}.
     */
    public UppercaseTransformation(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    /**
     * Applies the transformation to the original input with the specified rules.
     * 
     * @see TransformationMethod#getTransformation(CharSequence, View)
     */
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Upper-casing follows the context's locale, so locale-specific mappings apply. A null
        // source returns null. The result is a plain String, so any spans in the source are
        // dropped.
        return source != null ? source.toString().toUpperCase(locale) : null;
    }

    /**
     * Invoked whenever the {@link View} that connects to {@link TransformationMethod} fires a
     * {@link android.view.View.OnFocusChangeListener#onFocusChange(View, boolean)}.
     * 
     * @see TransformationMethod#onFocusChanged(View, CharSequence, boolean, int, Rect)
     */
    @Override
    public void onFocusChanged(View view, CharSequence source, boolean focused, int direction,
            Rect rect) {
    }
}
