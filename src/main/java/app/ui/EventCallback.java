/*
 * Single entry point through which widgets and chart views report events, returning an int to the
 * sender.
 */
package app.ui;

/**
 * Receives the events of widgets and chart views: the sender, the event group (for example 90 to
 * redraw, 97 for settings, 100 for a click), an id and optional data.
 */
public interface EventCallback {
	int onEvent(Object sender, int group, int id, Object data);

}
