/*
 * Hosts three tabs in one content frame, each backed by a view (gainlossView, alarmPriceView,
 * alarmSymbolsView) that is built once in onCreateView and swapped in by showTab. The selected
 * title is kept in currentTab. That title drives the floating button set by updateMenu and the add
 * actions routed through showTabMenu and handleAddClick. Pull-to-refresh goes through refresh into
 * refreshData, which sends the portfolio's symbol ids through a NetProtocol loader and redraws the
 * gain/loss list when text comes back. The refreshing flag keeps requests from overlapping.
 */
package app.filter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.viewlibs.SlidingTabStrip;
import com.lanvedex.views.ActionSheetHelper;
import com.lanvedex.views.MenuAdapter;
import com.lanvedex.views.ViewAlarmPriceSymbols;
import com.lanvedex.views.ViewAlarmSetting;
import com.lanvedex.views.ViewAlarmSymbols;
import com.lanvedex.views.ViewGainloss;

import app.alarm.ChartState;
import app.alarm.GlobalData;
import app.alarm.NetProtocol;
import app.alarm.RecordView;
import app.alarm.ResultCallback;
import app.alarm.ui.AlarmPriceDialog;
import app.alarm.ui.DialogHelper;
import app.json.SafeJsonObject;
import app.alert.signals.FilterSettingEditor;
import app.ui.IntStack;
import app.util.AppUtil;

import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

/**
 * Màn hình quản lý lãi lỗ và cảnh báo.
 * Chứa 3 tab: Lãi-Lỗ, Cảnh báo giá, Cảnh báo KT
 */
public class GainlossManagerFragment extends Fragment {
	SlidingTabStrip tabStrip;
	ChartState appData;
    ViewGainloss gainlossView;
    ViewAlarmSymbols alarmSymbolsView;
    ViewAlarmPriceSymbols alarmPriceView;
    String currentTab;
    ViewGroup contentFrame;
    SwipeRefreshLayout refreshLayout;
    /**
     * Guards against overlapping loads. refreshData sets it, and it is cleared when the server
     * answers, when there is nothing to request, or when the request cannot be sent.
     */
    boolean refreshing;

	public static GainlossManagerFragment newInstance() {
		GainlossManagerFragment fragment = new GainlossManagerFragment();
		Bundle args = new Bundle();
		args.putInt("keyword", 123);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container, because the fragment manager
		// attaches the returned root itself.
		View rootView = inflater.inflate(R.layout.fragment_gainloss_manager,
				container, false);
        tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.tabs);
        contentFrame = (ViewGroup) rootView.findViewById(R.id.view_priceboard_frame);
		// appData must be set before the showTab call at the end of this method, because showTab
		// and refreshData read its alertSettings and portfolio.
		appData = MainActivity.getInstance().getAppState();
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout2);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
                refresh(true);
			}
        });
        gainlossView = new ViewGainloss(getActivity());
        // Pull-to-refresh is enabled only when the list sits at its very top, so a downward swipe
        // elsewhere scrolls the list instead.
        gainlossView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
				// An empty list counts as being at the top (offset 0). For example, first visible
				// item 0 with a child top of -12 disables refresh until that row is fully shown.
				int topRowVerticalPosition = gainlossView.getChildCount() == 0 ? 0 : gainlossView.getChildAt(0)
						.getTop();
				refreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
			}

        });
        alarmSymbolsView = new ViewAlarmSymbols(getActivity());
        new ViewAlarmSetting(getActivity());
        alarmPriceView = new ViewAlarmPriceSymbols(getActivity());
        
        // These titles must match the literals tested in showTab, updateMenu, showTabMenu and
        // handleAddClick exactly, because every branch compares tab text.
        final Vector<String> tabs = new Vector<String>();
        final String tab1 = "Lãi - Lỗ", tab2 = "Cảnh báo giá", tab3 = "Cảnh báo KT";
        if (tabStrip != null) {
	        tabs.add(tab1);
	        tabs.add(tab2);
	        tabs.add(tab3);
	        tabStrip.setTabs(tabs, new SlidingTabStrip.OnTabSelectedListener() {
	
	            @Override
	            public void onTabSelected(String tabTitle) {
	            	showTab(tabTitle);
	            }
	        });
        }
        tabStrip.setBackgroundColor(0x8000);
        String defaultTab;
        // A one-shot flag in the index data opens the price-alarm tab; it is cleared at once, so
        // later creations start on the first tab. Selecting that tab on the strip is posted 150 ms
        // later, while showTab below already puts the alarm content in place.
        if (GlobalData.getIndexData().readBoolean("showAlarmTab")) {
			defaultTab = tab2;
			GlobalData.getIndexData().putBoolean(false, "showAlarmTab");
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						// indexOf gives position 1 here. Any failure is only printed, so it cannot
						// break the delayed selection.
						tabStrip.selectTab(tabs.indexOf(tab2));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}}, 150);
        } else {
        	defaultTab = tab1;
        }
        showTab(defaultTab);
        
		return rootView;
	}
	
	/**
	 * Clears the frame and adds the view that matches the title; an unknown title leaves the frame
	 * empty. The same view instances are reused, so their state survives tab switches, and
	 * updateMenu at the end keeps the floating button in step.
	 */
	void showTab(String tabTitle) {
		currentTab = tabTitle;
        contentFrame.removeAllViews();
        if (tabTitle.equals("Lãi - Lỗ")) {
            contentFrame.addView(gainlossView);
        } else if (tabTitle.equals("Cảnh báo KT")) {
        	contentFrame.addView(alarmSymbolsView);
        	// The share group is set on every display, so changes that showAddStockPrompt makes
        	// through fillGroup show up here.
        	alarmSymbolsView.setSharegroup(ChartState.getInstance().alarmGroup);
        } else if (tabTitle.equals("Cảnh báo giá")) {
			// Chưa có dữ liệu cảnh báo giá thì tải về trước khi hiển thị
			if (appData.alertSettings.getAlarms().size() == 0) {
				// The price view is added right away without waiting; when the callback arrives,
				// whatever its code, the progress dialog is hidden and the view refreshes.
				MainActivity.getInstance().showLoading(true, false, null);
				appData.alertSettings.requestAlarms(new ResultCallback(){
						@Override
						public void onResult(int code, Object result) {
							MainActivity.getInstance().hideProgressDialog();
							alarmPriceView.refresh();
						}});
			}
	        contentFrame.addView(alarmPriceView);
        }
        updateMenu();
	}
	
	/**
	 * Routes an action-sheet choice to the add flow of the tab in currentTab; only
	 * R.id.id_add_symbol is handled, and other ids do nothing.
	 */
	void handleAddClick(int actionId) {
    	if (currentTab == "Lãi - Lỗ") {
            switch (actionId) {
            case R.id.id_add_symbol:
    			showAddSymbolDialog();
                break;
            }
    	} else if (currentTab == "Cảnh báo giá") {
        	switch (actionId) {
        	case R.id.id_add_symbol:
        		// The dialog's callback refreshes the price-alarm list whatever code it returns.
        		AlarmPriceDialog dlg = new AlarmPriceDialog(getActivity(), new ResultCallback(){
					@Override
					public void onResult(int code, Object result) {
						alarmPriceView.refresh();
					}});
        		dlg.show();
        		break;
        	}
    	} else if (currentTab == "Cảnh báo KT") {
    		switch (actionId) {
    		case R.id.id_add_symbol:
    			showAddStockPrompt();
    			break;
    		}
    	}
	}
    /**
     * Collects the ids of the portfolio's symbols and requests data for them. findNameOffset
     * results of 0 or below are skipped as unknown names; for example, three holdings with one
     * unknown name send two ids.
     */
    void refreshData() {
    	// A pull that arrives while a load is running only stops the spinner.
    	if (refreshing) {
    		refreshLayout.setRefreshing(false);
    		return;
    	}
    	refreshing = true;
		IntStack symbolIds = new IntStack(20);
		for (int i = 0; i < appData.portfolio.size(); i++) {
			String symbol = appData.portfolio.getItem(i).name;
			int symbolId = ChartState.getInstance().symbolIndex.findNameOffset(symbol);
			if (symbolId > 0)
				symbolIds.push(symbolId);
		}
		// With no ids to send, the flag and spinner are reset at once, so no request is made and
		// the next refresh is not blocked.
		if (symbolIds.getSize() == 0) {
			refreshing = false;
			refreshLayout.setRefreshing(false);
			AppUtil.logTrace("no share in this group");			
			return;
		}
		// onText clears refreshing in the listener itself. The list redraw and the spinner stop
		// are posted with runOnUiThread and skipped once the fragment has no activity.
		NetProtocol dataLoader = new NetProtocol(ChartState.getInstance().getServerUrl(), new NetProtocol.Listener(){
			@Override
			public void onStatus(int code) {}
			@Override
			public void onText(String text) {
    			refreshing = false;
    			if (getActivity() == null)
    				return;
    			getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						gainlossView.refresh();
	        			refreshLayout.setRefreshing(false);
					}});
			}});
		// Codes are queued before sendInitRequest sends them. If sending throws, the flag and
		// spinner are reset here, so refreshing is not left set.
		dataLoader.sendCodes(symbolIds);
		try {
			dataLoader.sendInitRequest();			
		} catch (Throwable e) {
			e.printStackTrace();
			refreshing = false;
			refreshLayout.setRefreshing(false);
		}
    }

	/**
	 * Returns early unless the fragment is marked visible, because the floating button belongs to
	 * the shared activity. Each of the three tabs gets the same popup button opening showTabMenu;
	 * any other title hides it.
	 */
	void updateMenu() {
		if (!getUserVisibleHint())
			return;
        if (currentTab.equals("Lãi - Lỗ")) {
        	MainActivity.getInstance().showFloatingButton(R.mipmap.popup_menu, new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				showTabMenu();
	 			}});
        } else if (currentTab.compareTo("Cảnh báo giá") == 0) {
        	MainActivity.getInstance().showFloatingButton(R.mipmap.popup_menu, new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				showTabMenu();
	 			}});
        } else if (currentTab.equals("Cảnh báo KT")) {
        	MainActivity.getInstance().showFloatingButton(R.mipmap.popup_menu, new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				showTabMenu();
	 			}});
        } else {
            MainActivity.getInstance().hideFloatingButton();
        }
    }
    
    /**
     * Asks for a symbol, a volume (prefilled 1000) and a price, and adds a portfolio position only
     * when the symbol resolves to a record with an id above 0.
     */
    void showAddSymbolDialog() {
    	
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_gainloss_symbol, null);
        final EditText symbolInput = (EditText) dialogLayout.findViewById(R.id.edit_symbol);
        
        ((EditText)dialogLayout.findViewById(R.id.edit_volume)).setText("1000");
        symbolInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, the price field is filled from the record's price, or from the
				// slot value for its id when that price is 0. The value is multiplied by 1000 and
				// truncated, so 12.5 becomes "12500".
				if (!hasFocus) {
					String symbol = symbolInput.getText().toString().toUpperCase();
					RecordView record = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
					if (record != null && record.getId() > 0) {
						float price = record.getPrice();
						if (price == 0)
							price = ChartState.getInstance().dataLoader.getSlotValue(record.getId());
						String strPrice = "" + (int)(price * 1000);
						((EditText)dialogLayout.findViewById(R.id.edit_price)).setText(strPrice);
					} else
						MainActivity.getInstance().showToast("Mã cổ phiếu không đúng.");
				}
			}});
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Mua mã").setView(dialogLayout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	try {
	                String symbol = ((EditText)dialogLayout.findViewById(R.id.edit_symbol)).getText().toString().toUpperCase();
	                int volume = AppUtil.parseIntLenient(((EditText)dialogLayout.findViewById(R.id.edit_volume)).getText().toString());
	        		int price = AppUtil.parseIntLenient(((EditText)dialogLayout.findViewById(R.id.edit_price)).getText().toString());
	    			RecordView record = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
	        		if (record != null && record.getId() > 0) {
		        		// The position is added, the portfolio is synced with the server, and then
		        		// the list is redrawn. Any exception in these steps is only printed, and
		        		// the dialog still closes.
		        		ChartState.getInstance().portfolio.add(symbol, 0, price, volume);
		        		ChartState.getInstance().syncWithServer(getActivity());
		        		gainlossView.refresh();
	        		} else {
	        			MainActivity.getInstance().showToast("Không tìm thấy mã: " + symbol.toUpperCase());
	        		}
            	} catch(Throwable e) {
            		e.printStackTrace();
            	}
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

	/**
	 * Prompts for a technical-alarm symbol. A known symbol (offset above 0) gets its existing
	 * setting, or a new one plus a refill of alarmGroup so the list includes it. The setting then
	 * opens in the filter editor, which writes alarms to file and refreshes the list only when it
	 * reports a save.
	 */
	void showAddStockPrompt(){
		DialogHelper.showWaitDialog(MainActivity.getInstance(), "Thêm mã cổ phiếu", "Quay lại", new DialogHelper.ResultCallback(){
			@Override
			public void onCancel() {}
			@Override
			public void onResult(Object sender, String text) {
				String symbol = text.trim().toUpperCase();
				int symId = ChartState.getInstance().symbolIndex.findNameOffset(symbol);
                if (symId > 0) {
					SafeJsonObject setting = ChartState.getInstance().alarms.findBySymbol(symbol);
                	if (setting == null) {
                		setting = ChartState.getInstance().alarms.getOrCreate(symbol);
                		ChartState.getInstance().alarms.fillGroup(ChartState.getInstance().alarmGroup);
                	}
	            	FilterSettingEditor.open(MainActivity.getInstance(), setting, new FilterSettingEditor.FilterSavedListener(){
						@Override
						public void onSaved(SafeJsonObject setting) {
	        				ChartState.getInstance().alarms.saveToFile();
	        				alarmSymbolsView.refresh();
						}});
            		alarmSymbolsView.refresh();
				} else {
					Toast.makeText(MainActivity.getInstance(), "Mã cổ phiếu không đúng.", Toast.LENGTH_SHORT).show();
				}			
			}});
	}
    
	/**
	 * Shows the floating button for the current tab when the fragment becomes visible and removes
	 * it when hidden, because the button is shared with other screens.
	 */
	@Override
	public void setUserVisibleHint(boolean isFragmentVisible) {
		super.setUserVisibleHint(isFragmentVisible);
		AppUtil.logTrace("FragmentGainlossManager.setUserVisibleHint=" + isFragmentVisible);
		if (isFragmentVisible) {
			updateMenu();
		} else {
            MainActivity.getInstance().hideFloatingButton();			
		}
	}

    /**
     * Opens an action sheet whose menu depends on the current tab; every selection goes back to
     * handleAddClick with the chosen action id.
     */
    void showTabMenu() {
    	if (currentTab == "Lãi - Lỗ") {
	 		BaseAdapter adapter = MenuAdapter.createSingleItemMenu(getActivity());
	 		ActionSheetHelper.showWithLayouts(MainActivity.getInstance(), adapter.getCount(), adapter, 0, R.layout.menu_footer, new ActionSheetHelper.ActionSheetListener() {
				@Override
				public void onItemSelected(int actionId) {
					handleAddClick(actionId);
		 		}});
    	} else if (currentTab == "Cảnh báo giá"){
	 		BaseAdapter adapter = MenuAdapter.createAddSymbolMenu(getActivity());
	 		ActionSheetHelper.showWithLayouts(MainActivity.getInstance(), adapter.getCount(), adapter, 0, R.layout.menu_footer, new ActionSheetHelper.ActionSheetListener() {
				@Override
				public void onItemSelected(int actionId) {
					handleAddClick(actionId);
		 		}});
    	} else if (currentTab == "Cảnh báo KT"){
	 		BaseAdapter adapter = MenuAdapter.createDefaultMenu(getActivity());
	 		ActionSheetHelper.showWithLayouts(MainActivity.getInstance(), adapter.getCount(), adapter, 0, R.layout.menu_footer, new ActionSheetHelper.ActionSheetListener() {
				@Override
				public void onItemSelected(int actionId) {
					handleAddClick(actionId);
		 		}});
    	}
    }

	/**
	 * Shared entry for pull-to-refresh. userRequested shows the spinner before loading, while a
	 * load already in progress just stops the spinner and sends nothing.
	 */
	void refresh(boolean userRequested) {
		if (refreshing) {
    		refreshLayout.setRefreshing(false);
    		return;
		}		
    	if (userRequested)
    		refreshLayout.setRefreshing(true);
    	// refreshData tự đặt cờ refreshing
    	refreshData();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	}

}
