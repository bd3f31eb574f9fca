/*
 * Lazily creates one shared Dispatcher in the static field on the first getInstance call, then
 * returns it.
 */
package app.layout;

public class Dispatcher {

    public static Dispatcher instance;

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public void dispatch(LayoutEvent event) {
    }
}
