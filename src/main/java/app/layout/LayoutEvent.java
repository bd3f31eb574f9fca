package app.layout;

/**
 * A layout change, as Dispatcher.dispatch takes it.
 */
public class LayoutEvent {
}
