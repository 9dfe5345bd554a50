/*
 * Carries the message of a failed consent form, which toString returns unchanged.
 */
package consent;

/**
 * A consent or privacy form could not be loaded or shown.
 */
public class ConsentFormError {
    private final String message;

    public ConsentFormError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
