/*
 * Holds one instance, created when the class loads, which getInstance always returns.
 */
package app.shared;

/**
 * The one shared instance of the app.
 */
public final class SharedInstance {

    private static final SharedInstance INSTANCE = new SharedInstance();

    private SharedInstance() {
    }

    public static SharedInstance getInstance() {
        return INSTANCE;
    }
}
