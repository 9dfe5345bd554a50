/*
 * Both the constructor and load do nothing, and the context is not kept.
 */
package recommendations;

import android.content.Context;

/**
 * Loader of recommendations of other apps. This app shows none (no screen enables them), so there
 * is nothing to load.
 */
public class RecomLoader {
    public RecomLoader(Context context) {
    }

    public void load() {
    }
}
