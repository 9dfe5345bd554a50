// Stand-in for Google's User Messaging Platform consent SDK (not served here): consent is not
// required, there is no consent form and no privacy options form. Only the members this app calls.
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
