package consent;

/**
 * Options a screen may hand to the consent flow; none are set in this app.
 */
public class ConsentOptions {
}
