/*
 * Holds one reorderable entry: label, icon resource, unique id and check state.
 */
package com.lanvedex.views;

public class ReorderItem {
    public String label;
    public int iconRes;
    public int itemId;
    public boolean checked;


}
