/*
 * Adapts a vector of dialog items to list rows, each showing its label and, for configurable
 * items, a config control. Row and config taps go straight to the ItemSelectListener as onSelect
 * and onConfig with the item's id. Any exception they throw, including one from a null listener,
 * is caught and printed so it does not leave the click handler.
 */
package app.alarm.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import lanvedex.framework.R;

public class MenuAdapter extends BaseAdapter {
    public MenuAdapter(Vector<ListDialogItem> menuItems, ListDialog.ItemSelectListener l) {
        // The vector is kept by reference, so items added to it later change the count and the
        // rows.
        items = menuItems;
        listener = l;
    }

    Vector<ListDialogItem> items;
    ListDialog.ItemSelectListener listener;


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as id; listeners receive the item's own id instead.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // A recycled view keeps whatever it showed before. The label, the visibility and both
        // click listeners are therefore set again below for the current item.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            v = inflater.inflate(R.layout.row_dialog_menu_item, null);
        }

        final ListDialogItem item = (ListDialogItem) getItem(i);
        ((TextView) v.findViewById(R.id.menuTitle)).setText(item.label);
        if (item.configurable ) {
            v.findViewById(R.id.menuConfig).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the item is
            // configurable.
            v.findViewById(R.id.menuConfig).setVisibility(View.INVISIBLE);
        }
        v.setTag(item);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onSelect(item.id);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        v.findViewById(R.id.menuConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onConfig(item.id);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        return v;
    }
}
