/*
 * Static helpers that resolve theme attributes through MaterialAttributes and composite ARGB
 * colors with ColorUtils.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public abstract class ThemeColors {
    public static int getAttrDataOrDefault(Context context, int attrId, int defaultValue) {
        TypedValue value = MaterialAttributes.resolve(context, attrId);
        // Returns the attribute's raw data when it resolves, otherwise the given default.
        return value != null ? value.data : defaultValue;
    }

    public static int getResourceIdentifier(Context context, int attrId, String description) {
        return MaterialAttributes.resolveOrThrow(context, attrId, description);
    }

    public static int getViewAttr(View view, int attrId) {
        return MaterialAttributes.resolveOrThrow(view, attrId);
    }

    public static int getViewAttrOrDefault(View view, int attrId, int defaultValue) {
        // Resolves against the view's context, falling back to the default instead of throwing.
        return getAttrDataOrDefault(view.getContext(), attrId, defaultValue);
    }

    public static int blendWithAlpha(int background, int overlay, float alphaFactor) {
        // Scales only the overlay's alpha; for example, an overlay alpha of 200 with factor 0.5
        // becomes round(100.0) = 100, and that overlay is then composited onto the background.
        return compositeColors(background, ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * alphaFactor)));
    }

    public static int compositeColors(int background, int overlay) {
        // ColorUtils takes the foreground first, so the arguments are swapped to keep
        // background-first order for callers.
        return ColorUtils.compositeColors(overlay, background);
    }
}
