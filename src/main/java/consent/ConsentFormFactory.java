/*
 * Builds the ConsentDebugOptions for an activity, which serves as its context.
 */
package consent;

import android.app.Activity;

public final class ConsentFormFactory {
    private ConsentFormFactory() {
    }

    public static ConsentDebugOptions create(Activity activity) {
        return new ConsentDebugOptions(activity);
    }
}
