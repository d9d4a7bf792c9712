/*
 * Holds a titled list of id and label items and shows them in a button-less dialog. Tapping a row
 * reports that row's id to an ItemSelectListener and then dismisses the dialog. Items are added as
 * parallel arrays and the listener is set before show, which builds a MenuAdapter over this same
 * item vector.
 */
package app.alarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import lanvedex.framework.R;

public class ListDialog {


    public static interface ItemSelectListener {
        void onSelect(int id);
        void onConfig(int id);
    }


    Vector<ListDialogItem> menuItems;
    String title;

    public ListDialog(String pTitle) {
        title = pTitle;
        menuItems = new Vector<>();
    }

    /**
     * titles, and configs when given, need at least ids.length entries. A null configs marks every
     * item as not configurable. Calling it again appends to the list rather than replacing it.
     */
    public void addItems(int[] ids, String[] titles, boolean[] configs) {
        for (int i=0;i<ids.length;i++) {
            boolean config = configs!=null? configs[i] :false;
            ListDialogItem item = new ListDialogItem(ids[i], titles[i], config);
            menuItems.add(item);
        }
    }

    //presenteration variables
    AlertDialog dialog;
    public void show(Context pActivity) {
        LayoutInflater inflater = LayoutInflater.from(pActivity);
        ListView listView = (ListView) inflater.inflate(R.layout.simplelistview, null);
        // The adapter keeps the listener value it receives here. setListener must therefore be
        // called before show for the adapter's own click handlers.
        MenuAdapter adapter = new MenuAdapter(menuItems, listener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the shared vector directly, which matches MenuAdapter using the
                // position as row id.
                ListDialogItem item = menuItems.elementAt(position);
                listener.onSelect(item.id);
                dialog.dismiss();
            }
        });
        dialog= DialogHelper.showViewDialog(pActivity, title, listView, null, null, null);
    }

    ItemSelectListener listener;
    public void setListener(ItemSelectListener pListener) {
        this.listener = pListener;
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    public void dismiss() {
        if (dialog!=null) {
            dialog.dismiss();
            dialog=null;
        }
    }
}
