package app.ui;

/**
 * Returns a measured size for the item at itemIndex, given maxWidth.
 */
public interface MeasureCallback {
	int measure(Object id, int itemIndex, int maxWidth, Object callbackId);

}
