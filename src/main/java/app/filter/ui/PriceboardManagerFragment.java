/*
 * Shows a price board for one group of symbols at a time, with tabs for either the user's own
 * groups or the sector groups held by ChartState, and two lists (portrait and landscape) of which
 * only one is visible. onCreateView finds the views and calls showMyGroups, which goes through
 * setGroups to rebuild the tabs and through selectGroup to hand the chosen group to both lists.
 * The floating menu button leads through showMenu and onMenuItemSelected to dialogs that change
 * groups and symbols in ChartState and then sync with the server. A pull on the swipe layout runs
 * refresh, which guards with the loading flag and calls refreshData to send requests through
 * NetProtocol. The reply callback clears the flag and reloads both lists on the UI thread.
 */
package app.filter.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.viewlibs.SlidingTabStrip;
import com.lanvedex.views.ActionSheetHelper;
import com.lanvedex.views.MenuAdapter;
import com.lanvedex.views.ViewPriceboardLandscape;
import com.lanvedex.views.ViewPriceboardPortrait;

import app.alarm.ChartState;
import app.alarm.Fundamentals;
import app.alarm.NetProtocol;
import app.alarm.NameRegistry;
import app.alarm.ui.DialogHelper;
import app.ui.IntStack;
import app.util.AppUtil;

import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

/**
 * Price board with two kinds of group tabs: the user's own groups and the sector groups.
 */
public class PriceboardManagerFragment extends Fragment
{
    // currently selected group
    NameRegistry selectedGroup;
    // groups shown as tabs
    Vector<NameRegistry> sharegroups;
    // when set, refreshData also reloads every stored symbol
    boolean reloadAll = false;

    /**
     * Builds the fragment; with reloadAll true, requestReload sets the flag so refreshData also
     * resends every stored entry. The arguments bundle carries a single int under one key, and
     * nothing in this class reads it back.
     */
    public static PriceboardManagerFragment newInstance(boolean reloadAll) {
        PriceboardManagerFragment fragment = new PriceboardManagerFragment();
        if(reloadAll)
            fragment.requestReload();
        Bundle args = new Bundle();
        args.putInt("keyword", 123);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Set by refresh and cleared in the reply callback of refreshData or when its request cannot
     * be sent, so a second pull while a request is pending just stops the spinner.
     */
    boolean loading = false; // if reloading then doesn't load more
    @Override
    public void onPause()
    {
        super.onPause();
    }

    boolean initialized;
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * List of share groups
     * groups : groups to show as tabs
     * hasSettingMenu : whether the settings menu is shown
     */
    boolean showAddButton = true;
    /**
     * Replaces the shown group list, rebuilds the tabs and selects the first group. The floating
     * button follows hasSettingMenu only while the fragment is visible to the user. tabStrip is
     * null until onCreateView, so a call made earlier only stores the list and the selection. An
     * empty list leaves the tabs empty and selectedGroup unchanged.
     */
    public void setGroups(Vector<NameRegistry> groups, boolean hasSettingMenu)
    {
        sharegroups = groups;
        showAddButton = hasSettingMenu;

        if(getUserVisibleHint())
        {
            // show edit menu only with custom groups
            if(showAddButton)
            {
                MainActivity activity = MainActivity.getInstance();
                activity.showFloatingButton(R.mipmap.popup_menu, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        showMenu();
                    }
                });
            }
            else
            {
                MainActivity activity = MainActivity.getInstance();
                activity.hideFloatingButton();
            }
        }

        if(tabStrip != null) {
            Vector<String> titles = new Vector<>();
            for(int i=0; i<sharegroups.size(); i++) {
                titles.add(sharegroups.elementAt(i).getLabel());
            }
            // Tab clicks are mapped back to a group by label, compared ignoring case, so two
            // groups whose labels differ only in case both resolve to the first of them.
            tabStrip.setTabs(titles, new SlidingTabStrip.OnTabSelectedListener(){ public void onTabSelected(String title){
                NameRegistry selected = null;
                for(int i=0; i<sharegroups.size(); i++)
                {
                    selected = sharegroups.elementAt(i);
                    // If no label matches, the loop ends with selected holding the last group, and
                    // that group is then selected; selected stays null only when the list is
                    // empty.
                    if(selected.getLabel().equalsIgnoreCase(title))
                        break;
                }
                if(selected != null) {
                    selectGroup(selected);
                }
            }});
            tabStrip.selectTab(0);
        }

        // Selecting the first group directly keeps selectedGroup in step with tab 0, which was
        // chosen above.
        if(sharegroups.size()>0) {
            selectGroup(sharegroups.firstElement());
        }
    }

    /**
     * Stores the group that refreshData and the add-symbol dialog act on. Once the views exist, it
     * gives the group to both lists and shows the one that matches the last orientation recorded
     * by onConfigurationChanged. Both lists are set together, so a later rotation only has to swap
     * visibility. The null check on portraitList also covers landscapeList, because onCreateView
     * assigns both.
     */
    void selectGroup(NameRegistry group){
        selectedGroup = group;
        if(portraitList != null)
        {
            portraitList.setSharegroup(group);
            landscapeList.setSharegroup(group);
        }
        if(portraitList != null)
        {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                portraitList.setVisibility(View.GONE);
                landscapeList.setVisibility(View.VISIBLE);
            }
            else {
                portraitList.setVisibility(View.VISIBLE);
                landscapeList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the group and symbol menu as an action sheet with every entry of the adapter plus a
     * footer layout; the id of the picked item goes to onMenuItemSelected.
     */
    void showMenu()
    {
        BaseAdapter adapter = MenuAdapter.createGroupAndSymbolMenu(getActivity());
        ActionSheetHelper.showWithLayouts(MainActivity.getInstance(), adapter.getCount(), adapter, 0, R.layout.menu_footer, new ActionSheetHelper.ActionSheetListener() {
            @Override
            public void onItemSelected(int id) {
                onMenuItemSelected(id);
            }
        });
    }

    /**
     * Dispatches by menu item id; options and help only write a trace line, and ids not listed
     * here are ignored.
     */
    void onMenuItemSelected(final int id)
    {
        if(id == R.id.id_scan_system_for_trend) {
            scanSystemForTrend();
        }
        else if(id == R.id.id_add_symbol) {
            addSymbol();
        }
        else if(id == R.id.id_remove_symbol) {
        }
        else if(id == R.id.id_add_group) {
            addGroup();
        }
        else if(id == R.id.id_remove_group) {
            removeGroup();
        }

        else if(id == R.id.id_options){
            AppUtil.logTrace("id_options");
        }
        else if(id == R.id.id_help){
            AppUtil.logTrace("id_help");
        }
    }

    void scanSystemForTrend()
    {

    }

    /**
     * Asks for a group name; dataManager.createGroup returns null on success, or else an error
     * message that is shown as a toast. On success setGroups rebuilds the tabs from the current
     * sharegroups list, and the favourites are saved and synced. dataManager is assigned at the
     * end of onCreateView, so this must run after the view is created.
     */
    void addGroup()
    {
        DialogHelper.showInputDialog(MainActivity.getInstance(), "Th\u00eam nh\u00f3m", "Th\u00eam", "Hu\u1ef7", new DialogHelper.ResultCallback(){
            @Override
            public void onResult(Object error, String input)
            {
                String err = dataManager.createGroup(input);
                if(err == null) {
                    setGroups(sharegroups, showAddButton);

                    ChartState.getInstance().saveFavorites();
                    ChartState.getInstance().syncWithServer(getActivity());
                }
                else {
                    Toast.makeText(MainActivity.getInstance(), err, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Refuses with a toast when ChartState holds no groups, since a symbol has to go into one.
     * Otherwise the entered text is trimmed and looked up in symbolIndex. Only a positive offset
     * counts as a known symbol: it is added to the selected group, saved and synced, and the
     * portrait list is refreshed.
     */
    void addSymbol()
    {
        if(ChartState.getInstance().groups.size()==0)
        {
            MainActivity.getInstance().showToast("B\u1ea1n h\u00e3y t\u1ea1o nh\u00f3m tr\u01b0\u1edbc khi th\u00eam m\u00e3 c\u1ed5 phi\u1ebfu.");
            return;
        }

        DialogHelper.showWaitDialog(MainActivity.getInstance(), "Th\u00eam m\u00e3 c\u1ed5 phi\u1ebfu", "Hu\u1ef7", new DialogHelper.ResultCallback() {
            @Override
            public void onResult(Object userData, String input) {
                // check whether symbol input is valid or invalid
                String symbol = input.trim();
                int code = ChartState.getInstance().symbolIndex.findNameOffset(symbol);
                // selectedGroup is read when the dialog returns, not when it opens, so a tab
                // changed in between receives the symbol.
                final NameRegistry group = selectedGroup;
                if(code>0) {
                    group.add(symbol);
                    ChartState.getInstance().saveFavorites();
                    ChartState.getInstance().syncWithServer(getActivity());
                    portraitList.refreshList();
                }
                else {
                    Toast.makeText(MainActivity.getInstance(), "M\u00e3 c\u1ed5 phi\u1ebfu kh\u00f4ng \u0111\u00fang.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Captures the selected group before the confirmation dialog opens, so the group named in the
     * message is the one deleted even if the tab changes meanwhile. Only button index 1 deletes;
     * any other index leaves the group in place. With no selection a toast is shown and no dialog
     * opens.
     */
    void removeGroup()
    {
        final NameRegistry group = selectedGroup;
        if(group == null)
        {
            Toast.makeText(MainActivity.getInstance(), "Could not remove this group", Toast.LENGTH_SHORT).show();
            return;
        }
        final String label = group.getLabel();

        DialogHelper.showMessageDialog(MainActivity.getInstance(), "C\u1ea3nh b\u00e1o", "Xo\u00e1 nh\u00f3m theo d\u00f5i: " + label + "?", "Xo\u00e1", "Hu\u1ef7", new DialogHelper.IndexCallback(){
            @Override
            public void onSelected(int index) {
                if(index == 1){
                    deleteGroup(group);
                }
            }
        });
    }

    /**
     * Removes the group from ChartState, rebuilds the tabs from sharegroups, syncs with the server
     * and returns to the first tab. Unlike adding, favourites are not saved here before the sync.
     */
    void deleteGroup(NameRegistry group)
    {
        ChartState.getInstance().removeGroup(group);

        setGroups(sharegroups, showAddButton);

        ChartState.getInstance().syncWithServer(getActivity());
        tabStrip.selectTab(0);
    }

    /**
     * This is a callback that will inform this PF when it becomes visible or invisible
     * @param isVisible : visible
     */
    @Override
    public void setUserVisibleHint(boolean isVisible)
    {
        // On becoming visible, the floating button and the groups are set after a 100 ms delay
        // posted to a Handler on the calling thread's looper; when hidden, the button is removed
        // at once. The delayed task always shows the button first, and setGroups then hides it
        // again when showAddButton is false and the visible hint is still set.
        super.setUserVisibleHint(isVisible);
        AppUtil.logTrace("FragmentPriceboardManager.setUserVisibleHint=" + isVisible);
        if(isVisible)
        {
            new Handler().postDelayed(new Runnable(){public void run(){
                // re-add floating button
                MainActivity activity = MainActivity.getInstance();
                activity.showFloatingButton(R.mipmap.popup_menu, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        showMenu();
                    }
                });
                setGroups(sharegroups, showAddButton);
                initialized = true;
            }}, 100);
        }
        else
        {
            // hide this floating button
            MainActivity activity = MainActivity.getInstance();
            activity.hideFloatingButton();
        }
    }

    View rootView;
    ChartState dataManager;
    ViewPriceboardPortrait portraitList;
    ViewPriceboardLandscape landscapeList;
    SlidingTabStrip tabStrip;
    SwipeRefreshLayout refreshLayout;
    /**
     * Finds the views, wires the pull-to-refresh and the two buttons that switch the kind of
     * group, and opens the user's groups. dataManager is assigned only at the end, after
     * showMyGroups has already run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_priceboard_manager, container, false);
        final ViewGroup frameList = (ViewGroup) rootView.findViewById(R.id.view_priceboard_frame);
        // pager tab
        tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.tabs);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout2);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        // tab sharegroups
        // sync list item
        portraitList = (ViewPriceboardPortrait) rootView.findViewById(R.id.view_priceboard);
        // Enables swipe-to-refresh only when the list is at its very top, meaning the first
        // visible item is index 0 and its top edge is not above the list. For example,
        // firstVisibleItem 0 with the first child's top at -12 disables pulling, so a downward
        // drag scrolls the list instead of refreshing. An empty list counts as being at the top.
        portraitList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // detect first visible item changed
                final boolean firstCondition = (firstVisibleItem != 0);
                int top = (portraitList.getChildCount() == 0) ? 0 : portraitList.getChildAt(0).getTop();
                // detect scroll one
                final boolean secondCondition = (top < 0);
                boolean isTop = !(firstCondition || secondCondition);
                refreshLayout.setEnabled(isTop);
            }
        });

        // landscape list
        landscapeList = (ViewPriceboardLandscape) rootView.findViewById(R.id.view_priceboard_lanscape);
        // Runs the same top check as the portrait list, so whichever list is being scrolled
        // decides whether a pull can start.
        landscapeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // detect first visible item changed
                final boolean firstCondition = (firstVisibleItem != 0);
                int top = (landscapeList.getChildCount() == 0) ? 0 : landscapeList.getChildAt(0).getTop();
                // detect scroll one
                final boolean secondCondition = (top < 0);
                boolean isTop = !(firstCondition || secondCondition);
                refreshLayout.setEnabled(isTop);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        // open my groups
        showMyGroups();
        // Each of the two labels switches the set of tabs and recolours both labels.
        rootView.findViewById(R.id.groupMygroups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyGroups();
            }
        });

        // sectors
        rootView.findViewById(R.id.groupSectors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSectors();
            }
        });
        tabStrip.setBackgroundColor(32768);

        MainActivity activity = MainActivity.getInstance();
        // Kept for addGroup, which creates new groups through it.
        this.dataManager = activity.getAppState();

        return rootView;
    }

    /**
     * Shows the user's own groups
     */
    void showMyGroups()
    {
        // The user's own groups come with the settings menu, so the floating button is shown while
        // visible. The clicked label is coloured 0xFFFF8000 and the other label white.
        setGroups(ChartState.getInstance().groups, true);

        ((TextView)rootView.findViewById(R.id.groupMygroups)).setTextColor(0xFFFF8000);
        ((TextView)rootView.findViewById(R.id.groupSectors)).setTextColor(Color.WHITE);
        tabStrip.selectTab(0);
    }

    void showSectors()
    {
        // Sector groups come from ChartState.shareGroups without the settings menu, so setGroups
        // hides the floating button while the fragment is visible.
        setGroups(ChartState.getInstance().shareGroups, false);

        ((TextView)rootView.findViewById(R.id.groupMygroups)).setTextColor(Color.WHITE);
        ((TextView)rootView.findViewById(R.id.groupSectors)).setTextColor(0xFFFF8000);
        tabStrip.selectTab(0);
    }

    /**
     * Yeu cau phai reload tat ca du lieu khi refresh
     */
    public void requestReload()
    {
        // Nothing in this class clears the flag, so every later refreshData also resends all
        // stored entries.
        reloadAll = true;
    }


    /**
     * The swipe listener passes autoHide true, which turns the spinner on before sending;
     * refreshData's failure path or its reply callback turns it off again.
     */
    void refresh(boolean autoHide)
    {
        if(loading)
        {
            refreshLayout.setRefreshing(false);
            return;
        }
        if(autoHide)
        {
            refreshLayout.setRefreshing(true);
        }
        loading = true;
        refreshData();
    }

    /**
     * refresh data
     * First, request basic, quote price of this group
     */
    void refreshData()
    {
        // Without getActivity(), nothing is sent and loading stays as refresh left it.
        if(getActivity() == null) {
            return;
        }
        // One NetProtocol connection to ChartState's server URL carries every request of this
        // refresh.
        NetProtocol conn = new NetProtocol(ChartState.getInstance().getServerUrl(),
        new NetProtocol.Listener()
        {
            public void onText(String text) {
                // The flag is cleared before the activity check, so a reply that arrives after the
                // fragment is detached still lets the next refresh send.
                loading = false;
                if(getActivity() == null) {
                    return;
                }
                // The spinner and list updates touch views, so they are posted with runOnUiThread.
                getActivity().runOnUiThread(new Runnable(){
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        portraitList.refreshList();
                        landscapeList.refreshList();
                    }
                });
            }

            public void onStatus(int status) {
            }
        });

        // reload all of favorite symbols by connecting to server
        if(reloadAll)
        {
            // Each stored index is requested from the last time of its own subchart, together
            // with its news.
            for (int i = 0; i < ChartState.getInstance().dataLoader.getEntryCount(); i++) {
                Fundamentals fundamentals = ChartState.getInstance().dataLoader.getEntry(i);
                int id = fundamentals.id;
                int lastTime = ChartState.getInstance().getSubchart(id).getLastTime();
                conn.sendPortfolio(fundamentals.code, id, 0, lastTime);
                conn.requestNews(fundamentals.code);
            }
        }

        // Collects the positive symbolIndex offsets of the selected group's symbols. Unknown names
        // are skipped, and nothing is sent when none is known; for a group holding one known and
        // one unknown name, only the known name's offset is pushed.
        if(selectedGroup != null) {
            IntStack codes = new IntStack(20);
            for(int c=0; c<selectedGroup.size(); c++) {
                String symbol = selectedGroup.getAt(c);
                int code = ChartState.getInstance().symbolIndex.findNameOffset(symbol);
                if(code > 0) {
                    codes.push(code);
                }
            }
            if(codes.getSize() > 0) {
                conn.sendCodes(codes);
            }
        }

        // A failure here is printed and ends the load, so refresh returns normally and a later
        // pull can send again.
        try
        {
            // Called after the portfolio, news and code requests on the same connection.
            conn.sendInitRequest();
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            loading = false;
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Starts as portrait and is updated only by onConfigurationChanged; selectGroup reads it to
     * choose which list to show.
     */
    int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Swaps the visible list when it does not match the new orientation. It touches both lists, so
     * it relies on onCreateView having run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {

            if(landscapeList.getVisibility()==View.GONE)
            {
                landscapeList.setVisibility(View.VISIBLE);
                portraitList.setVisibility(View.GONE);
            }
        }
        else
        {
            if(portraitList.getVisibility()==View.GONE)
            {
                portraitList.setVisibility(View.VISIBLE);
                landscapeList.setVisibility(View.GONE);
            }
        }
    }

}
