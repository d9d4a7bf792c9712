/*
 * Builds a PopupMenu anchored on the tapped view with one entry per period option, kept in vector
 * order. Item clicks go to a PopupItemListener, which reads the fragment and group stored here.
 */
package app.filter.ui;

import android.view.View;
import android.widget.PopupMenu;

import app.alarm.NameRegistry;

import java.util.Vector;

class FilterPopupListener
implements View.OnClickListener
{
	final NameRegistry group;

	final FilterFragment fragment;
	final Vector items;


FilterPopupListener(FilterFragment paramFragment, Vector<String> paramVector, NameRegistry group)
{
	this.fragment=paramFragment;
	this.items= paramVector;
	this.group= group;
}

@Override
public void onClick(View paramView)
{
	PopupMenu localPopupMenu = new PopupMenu(this.fragment.getActivity(), paramView);
	// Every option is added first; once j reaches the size, the listener is installed and the menu
	// is shown. An empty vector gives an empty menu.
	for (int j = 0; ; j++)
	{
		if (j >= items.size())
		{
			localPopupMenu.setOnMenuItemClickListener(new PopupItemListener(this));
			localPopupMenu.show();
			return;
		}

		String str = (String)this.items.elementAt(j);
		localPopupMenu.getMenu().add(str);
	}

}
}
