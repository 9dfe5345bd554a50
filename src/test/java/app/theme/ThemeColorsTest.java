/*
 * Checks ThemeColors lookups and blending against a context themed with the app theme, and checks
 * that a MorphView keeps a white background.
 */
package app.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.exatools.laserlevel.R;
import com.rennenia.applib.utils.MorphView;
import com.rennenia.laserlevel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    private final Context themed = new ContextThemeWrapper(TestSupport.context(), R.style.AppTheme);

    @Test
    public void themeAttributesResolveOrFallBack() {
        int accent = 0xFFFF5722;
        assertEquals(accent, ThemeColors.getAttrDataOrDefault(themed, androidx.appcompat.R.attr.colorAccent, 0));
        // When the attribute does not resolve, the given default 7 comes back.
        assertEquals(7, ThemeColors.getAttrDataOrDefault(themed, androidx.preference.R.attr.preferenceTheme, 7));
        // getViewAttr resolves through the view's own context, which carries the same theme.
        assertEquals(accent, ThemeColors.getViewAttr(new View(themed), androidx.appcompat.R.attr.colorAccent));
        assertEquals(accent, ThemeColors.getResourceIdentifier(themed, androidx.appcompat.R.attr.colorAccent, "test"));
    }

    @Test
    public void colorsBlendOverTheBackground() {
        // Half of each: blue and red, both at full 255, give about 128 red and 127 blue, with no
        // green.
        assertEquals(Color.rgb(128, 0, 127), ThemeColors.blendWithAlpha(Color.BLUE, Color.RED, 0.5f));
        // Both colors are opaque, and the expected result is the second one unchanged.
        assertEquals(Color.RED, ThemeColors.compositeColors(Color.BLUE, Color.RED));
    }

    @Test
    public void morphViewDrawsItsConfigurationColor() {
        MorphView view = new MorphView(themed, null);
        assertEquals(Color.WHITE, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        // A default configuration must not change the white background.
        view.setConfiguration(view.new MorphConfiguration());
        assertEquals(Color.WHITE, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
    }
}
