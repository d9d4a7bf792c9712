/*
 * Applies the period picked in the popup. The item title is passed as the period to the fragment's
 * IndicatorRanker for the popup's group. Both price boards then redraw, and a toast shows the
 * group label followed by the title.
 */
package app.filter.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import lanvedex.framework.MainActivity;

class PopupItemListener
implements PopupMenu.OnMenuItemClickListener
{

	final FilterPopupListener popupListener;
	
	PopupItemListener(FilterPopupListener paramFilterPopupListener)
	{
		popupListener=paramFilterPopupListener;		
	}
	@Override
	public boolean onMenuItemClick(MenuItem paramMenuItem)
	{
		// The title is used exactly as shown, which works because FilterPopupListener built each
		// item from the option strings.
		popupListener.fragment.presets.applyIndicator(popupListener.group, paramMenuItem.getTitle().toString());
		popupListener.fragment.portraitBoard.refreshList();
		popupListener.fragment.landscapeBoard .refreshList();
		MainActivity.getInstance().showToast(popupListener.group.getLabel()+" "+paramMenuItem.getTitle());		
		return true;
	}
}
