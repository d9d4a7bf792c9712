/*
 * A plain value holder: the constructor copies its three arguments into public fields that callers
 * can still change.
 */
package app.alarm.ui;

/**
 * One row of a ListDialog: the id reported back, the title, and whether it shows a settings
 * button.
 */
public class ListDialogItem {
    public int id;
    public String label;
    public boolean configurable;

    public ListDialogItem(int id, String label, boolean configurable) {
        this.id = id;
        this.label = label;
        this.configurable = configurable;
    }
}
