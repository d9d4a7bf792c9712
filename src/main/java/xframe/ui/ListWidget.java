/*
 * Wraps a ListView of the given strings in a Widget. A tapped row is reported through the widget's
 * listener together with its id and the tapped string.
 */
package xframe.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.font.TextStyle;
import app.ui.EventCallback;

/** A scrolling list of strings; a pick reports (this, 100, id, item) to the listener. */
public class ListWidget extends Widget {

	ListWidget(Context context, EventCallback listener) {
		super(context, listener, false);
	}

	public static Widget create(Context context, EventCallback listener, final int id, final String[] items, int w, int h,
			TextStyle font) {
		final ListWidget ret = new ListWidget(context, listener);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
				// Reads ret.listener when the tap happens, so a later setListener takes effect.
				// The position indexes the same array the adapter shows.
				ret.listener.onEvent(ret, 100, id, items[position]);
			}
		});
		ret.view = list;
		// Setting the index keeps getIndex equal to the id reported in the events.
		ret.setIndex(id);
		ret.setSize(w, h);
		return ret;
	}
}
