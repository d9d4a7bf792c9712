/*
 * Shows a stock price board filtered by one group at a time, either in basic mode, which uses
 * preset indicator groups from IndicatorRanker, or in technical mode, which uses user filter sets
 * from ChartState. Switching mode runs setFilterType and then loadGroups, which stores the group
 * list, selects the first group and rebuilds the tabs. selectGroup then applies the preset or runs
 * the filter, binds both boards and sets the floating menu button. While the fragment is resumed
 * and visible, scheduleRefresh and refreshData form a loop on handler. The loop sends the current
 * group's symbol offsets over NetProtocol and reposts itself after each response.
 */
package app.filter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.viewlibs.SlidingTabStrip;
import com.lanvedex.views.ActionSheetHelper;
import com.lanvedex.views.MenuAdapter;
import com.lanvedex.views.ViewPriceboardLandscape;
import com.lanvedex.views.ViewPriceboardPortrait;

import app.alarm.AlarmKeys;
import app.alarm.NetProtocol;
import app.alarm.ChartState;
import app.alarm.GlobalData;
import app.alarm.IndicatorRanker;
import app.alarm.NameRegistry;
import app.alarm.ui.DialogHelper;
import app.json.SafeJsonObject;
import app.alert.signals.AlertRules;
import app.alert.signals.FilterSettingEditor;
import app.ui.IntStack;
import app.util.AppUtil;

import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class FilterFragment extends Fragment {
	View rootView;
	  /**
	   * Taken from the activity's app state in onCreateView; refreshData reads its loader to
	   * choose the next refresh delay.
	   */
	  ChartState dataStore;
	  SlidingTabStrip tabStrip;
	  IndicatorRanker presets;
	  /**
	   * loadGroups stores the vector it is given rather than a copy, so adding a default group
	   * there also changes the caller's vector.
	   */
	  Vector<NameRegistry> groups;
	  /**
	   * Set only by selectGroup; refreshData, the group menu, the floating button and saveFilter
	   * all act on it.
	   */
	  NameRegistry currentGroup;
	  ViewPriceboardLandscape landscapeBoard;
	  ViewPriceboardPortrait portraitBoard;
	   Toast toast;
	  /**
	   * refreshPending keeps at most one refreshRunnable posted. It is cleared when a response
	   * text arrives in refreshData, when the request cannot be sent, and when the fragment is
	   * hidden.
	   */
	  boolean visible,  refreshPending,	hasMenu;
	  /**
	   * Exists only between onResume and onPause; scheduleRefresh and setUserVisibleHint check it
	   * for null before posting.
	   */
	  Handler handler;
	   /**
	    * selectGroup reads this to choose which board to show, and onConfigurationChanged updates
	    * it.
	    */
	   int orientation;
	  /**
	   * True selects the IndicatorRanker presets and false the stored filter sets; setFilterType
	   * changes it before loading, because loadGroups and selectGroup branch on it.
	   */
	  boolean  basicFilterMode ;

	  public FilterFragment() {
		this.visible = true;
		this.refreshPending = false;
		// 1 equals Configuration.ORIENTATION_PORTRAIT, so selectGroup shows the portrait board
		// until a configuration change reports landscape.
		this.orientation = 1;
		this.basicFilterMode = true;
	}
	  public static FilterFragment newInstance() {
		  FilterFragment newFragment = new FilterFragment();
		  Bundle args = new Bundle();
		  args.putInt("keyword", 123);
		  newFragment.setArguments(args);
		  return newFragment;
	}
	  @Override
	  public void onPause() {
		  // Clearing visible and dropping handler both make scheduleRefresh return early until
		  // onResume creates a new handler.
		  visible = false;
		  handler = null;
		  super.onPause();
	}

	@Override
	public void onResume() {
		handler = new Handler();
		// Taking visibility from the user-visible hint keeps a resumed but hidden page from
		// starting the refresh loop; scheduleRefresh(0) then runs the first refresh at once.
		visible = getUserVisibleHint();
		super.onResume();
		scheduleRefresh(0);
	}
	  @Override
	  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
	    rootView = paramLayoutInflater.inflate(R.layout.fragment_filter, paramViewGroup, false);
	    ViewGroup localView1 = (ViewGroup) rootView.findViewById(R.id.view_priceboard_frame);
	    tabStrip = (SlidingTabStrip) this.rootView.findViewById(R.id.tabs);
	    presets = new IndicatorRanker();
	     rootView.findViewById(R.id.refreshLayout2).setEnabled(false);
	    portraitBoard = (ViewPriceboardPortrait) this.rootView.findViewById(R.id.view_priceboard);      
		 landscapeBoard = (ViewPriceboardLandscape) this.rootView.findViewById(R.id.view_priceboard_lanscape);
	    basicFilterMode = GlobalData.getBoolean("filter_type", true);
	    tabStrip.setBackgroundColor(0x00008000);
	    dataStore = MainActivity.getInstance().getAppState();
	    // Runs after the boards and tab strip are found, because the selectGroup and setupTabs
	    // calls it leads to use them.
	    selectBasic();
	     rootView.findViewById(R.id.filterBasic).setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View paramView) {
	    	  selectBasic();
	      }
	    });
	     rootView.findViewById(R.id.filterTechnical).setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View paramView) {
	    	  selectTechnical();
	      }
	    });
	    return this.rootView;
	  }
	  /**
	   * In basic mode, bindFilterButton opens the preset's period popup on the tapped view, or
	   * hides the view when the preset has no period options.
	   */
	  final View.OnClickListener menuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (basicFilterMode)
					bindFilterButton(currentGroup, paramView);
				else
					showFilterMenu();
			}
		};
	/**
	 * Handles the action-sheet ids from showFilterMenu. Add asks for a name, remove asks for
	 * confirmation, and edit reopens the stored settings of the current technical group. group
	 * captures currentGroup now, so the confirm callback removes the group that was current when
	 * the menu was used.
	 */
	void handleGroupMenu( int paramInt)
	{
		AlertDialog.Builder alertbox;
		final NameRegistry group = currentGroup;
		if (paramInt == R.id.id_add_group) {
			
			LayoutInflater factory = LayoutInflater
					.from( getActivity());
			final View dialogView = factory.inflate(
					R.layout.dialog_alarm_setting_value1, null);
			final TextView message = (TextView) dialogView
					.findViewById(R.id.message);
			message.setText("Tên bộ lọc");
		 
			final EditText value = (EditText) dialogView
					.findViewById(R.id.value);
			value.setText("");
			alertbox = new AlertDialog.Builder( getActivity());
			alertbox.setTitle("Tạo bộ lọc");
			alertbox.setView(dialogView);

			 alertbox
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface param2DialogInterface,
								int param2Int) {
							try {
								String str = ((EditText) dialogView
										.findViewById(R.id.value)).getText()
										.toString().trim();
								// The text is trimmed first, so a name made only of spaces is
								// rejected here.
								if (str.equals("")) {
									MainActivity.getInstance().showToast(
										"Tên bộ lọc không hợp lệ.");
									return;
								}

								// When addFilterSet returns false, a toast is shown and nothing is
								// saved.
								if (!ChartState.getInstance().addFilterSet(str)) {
									MainActivity.getInstance().showToast(
											"Lỗi! Bộ lọc này đã tồn tại.");
									return;
								}
								// A new filter starts with only its name and an empty signal list;
								// saveFilter with true opens the editor, and the file is written
								// only when the editor reports a save.
								SafeJsonObject alarm = new SafeJsonObject();
								alarm.putValue((Object) str, "name");
								alarm.putValue(new Vector(), AlarmKeys.signalsKey);
								saveFilter( alarm, true);
							} catch (Throwable throwable) {
								throwable.printStackTrace();
							}
						}
					});
			 alertbox
					.setNegativeButton("Cancel", null);
			alertbox.create().show();
		} 
		else  if (paramInt == R.id.id_remove_group) {
			
			if (group==null) {
				return;
			}
			String str = group.getLabel();
			 DialogHelper.showMessageDialog( MainActivity.getInstance(), "Cảnh báo", "Xoá bộ lọc: "
					+ str + "?", "Xoá", "Huỷ", new DialogHelper.IndexCallback() {
				@Override
				public void onSelected(int index) {
					// Index 1 is the confirming button; after removal the technical groups reload
					// and their first group is selected.
					if (index == 1) {
						ChartState.getInstance().removeFilterSet(group);
						resetToTechnical();
					}
				}
			});
		} 
		else if (paramInt == R.id.id_edit_group) {			
			// Editing applies only in technical mode; the filter is loaded from the file named
			// after the current group's label, and a null result does nothing.
			if (basicFilterMode)
				return;
			SafeJsonObject alarm = AlertRules.loadFilter(AlertRules
					.toFilterFileName(currentGroup.getLabel()));
			if (alarm != null) {
				saveFilter(alarm, false);
				return;
			}
		}
	}

	 Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					refreshData();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		};

		  /**
		   * Runs one refresh cycle. With no group selected yet, it only reposts itself in 15 s.
		   * Otherwise it sends the group's codes, and the next run is scheduled in onText, so each
		   * cycle waits for a response.
		   */
		  void refreshData() {
		    if (getActivity() == null)
		      return;
		    if (this.currentGroup == null)
		    {
		      scheduleRefresh(0x3A98);//15000
		      return;
		    }
		    NetProtocol localApiRequest = new NetProtocol(ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
		      @Override
		      public void onText(String paramString) {
		        // Clearing refreshPending first lets the scheduleRefresh below post the next run:
		        // 60 s once the loader has enough stock data, 15 s until then.
		        refreshPending = false;
		        if (dataStore.dataLoader.hasEnoughStock())
		          scheduleRefresh(0xEA60);//60000
		        else
		          scheduleRefresh(0x3A98);//15000
		        // The boards are redrawn only when the listener receives null text.
		        if (paramString == null)
		        {
		          portraitBoard.refreshList();
		          landscapeBoard.refreshList();
		        }
		      }

		      @Override
		      public void onStatus(int paramInt) {
		      }
		    });
		    IntStack localIntStack = new IntStack(20);
		    // Example: for a group of three names where one resolves to offset 0, two codes are
		    // sent. Offsets of 0 or below are skipped, and sendCodes is not called when none
		    // remain.
		    for (int j = 0; j < currentGroup.size(); j++)
		    {
		      String str = currentGroup.getAt(j);
		      int i = ChartState.getInstance().symbolIndex.findNameOffset(str);
		      if (i > 0)
		        localIntStack.push(i);
		    }
		    if (localIntStack.getSize() > 0)
		      localApiRequest.sendCodes(localIntStack);
		    try
		    {
		      localApiRequest.sendInitRequest();
		    }
		    catch (Throwable throwable)
		    {
		      // If sending throws, refreshPending is cleared so that a later scheduleRefresh (on
		      // resume or when shown) can restart the loop; no retry is posted here.
		      throwable.printStackTrace();
		      refreshPending = false;
		    }
		  }

		  /**
		   * Rebuilds the tabs from the group labels in list order; a tab selection is matched back
		   * to its group by label, ignoring case.
		   */
		  void setupTabs()
		  {
		    if (this.tabStrip != null)
		    {
		      Vector<String> localVector = new Vector<String>();
		      for (int i = 0; i < this.groups.size(); i++)
		        localVector.add((  groups.elementAt(i)).getLabel());
		      this.tabStrip.setTabs(localVector, new SlidingTabStrip.OnTabSelectedListener()	      {
				@Override
				public void onTabSelected(String paramAnonymousString)
		        {
		          NameRegistry group = null;
		          // If no label matches, the loop ends on the last group and that group is
		          // selected; group stays null only when the list is empty.
		          for (int i = 0; i < groups.size(); i++)
		          {
		            group = groups.elementAt(i);
		            if ( group.getLabel().equalsIgnoreCase(paramAnonymousString))
		              break;
		          }
		          if (group != null)
		          {
		            if (basicFilterMode)
		            {
		              selectGroup( group);
		            }
		            else
		            {
		              // In technical mode, selecting a group runs the filter over the charts, so a
		              // toast is shown and the selection runs 100 ms later on handler.
		              toast = Toast.makeText(getActivity(), "Đang xử lý...", Toast.LENGTH_SHORT);
		              toast.show();
		              final NameRegistry selectedGroup = group;
		              handler.postDelayed(new Runnable()
		              {
		                @Override
		                public void run()
		                {
		                  selectGroup( selectedGroup);
		                  toast.cancel();
		                }
		              }
		              , 100L);
		            }
		          }
		        }
		      });
		    }
		  }
		
		  @Override
		  public void setUserVisibleHint(boolean paramBoolean)
		  {
		    super.setUserVisibleHint(paramBoolean);
		    AppUtil.logTrace("FragmentFilterManager.setUserVisibleHint=" + paramBoolean);
		    if (paramBoolean)
		    {
		      // hasMenu was set by the last selectGroup, so the floating button comes back only if
		      // that group offers a menu.
		      if (hasMenu)
		        MainActivity.getInstance().showFloatingButton(R.mipmap.popup_menu_more, menuClickListener);
		      this.visible = true;
		      scheduleRefresh(0);
		      // The first time the fragment becomes visible without groups loaded, they are loaded
		      // after 500 ms. Before onResume there is no handler, and onCreateView loads them.
		      if (groups == null && this.handler != null)
		      {
		          Toast.makeText(this.getActivity(), "Đang xử lý...", Toast.LENGTH_SHORT).show();
		        this.handler.postDelayed(new Runnable()
		        {
		          @Override
		          public void run()
		          {
		            try
		            {
		              setFilterType(basicFilterMode);
		            }
		            catch (Throwable localThrowable)
		            {
		              localThrowable.printStackTrace();
		            }
		          }
		        }
		        , 500L);
		      }
		    }
		    else
		    {
		      MainActivity.getInstance().hideFloatingButton();
		      this.visible = false;
		      // Removing the posted runnable stops the periodic refresh while the fragment is
		      // hidden; clearing refreshPending lets it start again when shown.
		      if (this.handler != null)
		      {
		        this.handler.removeCallbacks(this.refreshRunnable);
		        this.refreshPending = false;
		      }
		    }
		  }
  
	 

	
	 /**
	  * Used in technical mode: the group menu adapter feeds an action sheet, and the id of the
	  * chosen item goes to handleGroupMenu.
	  */
	 void showFilterMenu()
	  {
		BaseAdapter adapter= MenuAdapter.createGroupMenu(getActivity());
		ActionSheetHelper.showWithLayouts(MainActivity.getInstance(),
				adapter.getCount(),adapter, 0, R.layout.menu_footer, new ActionSheetHelper.ActionSheetListener() {
					@Override
					public void onItemSelected(int paramInt)
					{
						FilterFragment.this.handleGroupMenu( paramInt);
					}
				});

	  }
 void setFilterType(boolean basicMode)
	  {
		 basicFilterMode= basicMode;
		 // Basic mode loads the preset names and technical mode loads the stored filter sets;
		 // loadGroups then selects the first one.
		 loadGroups(basicMode?presets.getIndicatorNames():
			 ChartState.getInstance().getFilterSets());
	  }   
 void resetToTechnical() {
	    setFilterType(false);
	  }   
	  
void selectBasic() {
	setFilterType(true);
	 
		((TextView) rootView.findViewById(R.id.filterBasic))
				.setTextColor(0xFFFF8000);
		((TextView) rootView.findViewById(R.id.filterTechnical))
				.setTextColor(Color.WHITE);
	
  }
  void selectTechnical() {
	  setFilterType(false);
		
		((TextView) rootView.findViewById(R.id.filterBasic))
				.setTextColor(Color.WHITE);
		((TextView) rootView.findViewById(R.id.filterTechnical))
				.setTextColor(0xFFFF8000);
	
  }
 

 
  /**
   * Records the orientation for later selectGroup calls. It swaps the boards only when the board
   * for the new orientation is hidden, so a repeated notice changes nothing.
   */
  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    this.orientation= paramConfiguration.orientation;
   if(orientation== Configuration.ORIENTATION_LANDSCAPE)
   {

    	  if (landscapeBoard.getVisibility()== View.GONE)
         {
    		  landscapeBoard.setVisibility(View.VISIBLE);
    		  portraitBoard.setVisibility(View.GONE);
         }
     }
     else
     {

       if(portraitBoard.getVisibility()== View.GONE)
        {
    	   portraitBoard.setVisibility(View.VISIBLE);
    	   landscapeBoard.setVisibility(View.GONE);
        }

     }
  }

   /**
    * Posts refreshRunnable after paramInt ms only when the fragment is visible, resumed and has no
    * run pending. Example: onResume calls this with 0 and setUserVisibleHint(true) calls it again;
    * the second call sees refreshPending and returns, so one loop runs.
    */
   void scheduleRefresh(int paramInt) {
	    if (!this.visible)
	      return;
	    if (this.handler == null)
	      return;
	    if (this.refreshPending)
	      return;
	    this.refreshPending = true;
	    this.handler.postDelayed(this.refreshRunnable, paramInt);
	  }

	  /**
	   * Opens the settings editor on alarm; the save handler runs only if the user saves.
	   */
	  void saveFilter( SafeJsonObject alarm, final boolean createnew)
	  {
		  FilterSettingEditor.open(this.getActivity()  , alarm, new FilterSettingEditor.FilterSavedListener()
		    {
		      @Override
		      public void onSaved(SafeJsonObject paramAnonymousSafeJsonObject)
		      {
		        // The file name comes from the name in the object the editor returns, so the
		        // filter is written under the name it has after editing.
		        String str = AlertRules.toFilterFileName(paramAnonymousSafeJsonObject.readString("name"));
		        AlertRules.saveFilter(paramAnonymousSafeJsonObject, str);
		        // A new filter reloads the technical groups so that its tab appears; an edited
		        // filter re-runs the current group's filter over the charts and redraws both
		        // boards.
		        if (createnew)
		        {
		          resetToTechnical();
		          return;
		        }
		        AlertRules.runFilterOnCharts(currentGroup);
		        portraitBoard.refreshList();
		        landscapeBoard.refreshList();
		      }
		    });
		  }

	  private void loadGroups( Vector< NameRegistry> paramVector)
	  {
	    this.groups = paramVector;
	    if (groups.size() > 0)
	    {
	      selectGroup((NameRegistry)groups.firstElement());
	    }
	   else
	    {
	    	// In technical mode an empty list gets a default group, so there is a group to select
	    	// and at least one tab.
	    	if (!basicFilterMode)
	        paramVector.add(new NameRegistry("Lọc CP"));
	      selectGroup((NameRegistry )groups.firstElement());
	    }
	    // The tabs are built only after the first group has been selected.
	    setupTabs();

	}

 void bindFilterButton(NameRegistry group, View paramView)
  {
    if (group == null)
      return;
    if (this.basicFilterMode)
    {
      Vector<String> periodOptions = presets.getPeriodOptions(group);
      if (periodOptions != null)
      {
        // The view is made visible again before the popup is anchored on it, which undoes an
        // earlier INVISIBLE for a preset without options.
        paramView.setVisibility(View.VISIBLE);
        new FilterPopupListener(this, periodOptions, group).onClick(paramView);
        return;
        }
      paramView.setVisibility(View.INVISIBLE);
    }

  }
 
    /**
     * Applies a group in this order: the data step (the preset indicator with its first period
     * option, or null when it has none, or else the technical filter run over the charts), then
     * currentGroup, then each board's group and cleared selection, the portrait sort suffix, the
     * board visibility for the stored orientation, and finally hasMenu and the floating button.
     */
    void selectGroup(NameRegistry group)
  {
    if (this.basicFilterMode)
    {
      Vector<String> periodOptions = presets.getPeriodOptions(group);
      presets.applyIndicator(group, periodOptions != null ? periodOptions.firstElement() : null);
    }
    else {
      AlertRules.runFilterOnCharts(group);
    }
    this.currentGroup = group;
    if (this.portraitBoard != null)
    {
        this.portraitBoard.clearSelection();	
    	 portraitBoard.setSharegroup(group);
    	 landscapeBoard.setSharegroup(group);
    	 this.landscapeBoard.clearSelection();
   }
    // In basic mode, some preset labels set a suffix for the sort value shown on the portrait
    // board; any other label, and technical mode, pass null.
    if (this.portraitBoard != null) {
    	if (basicFilterMode) {
			if (group.getLabel() == "Tăng %"|| group.getLabel() ==  "Giảm %")
				this.portraitBoard.setShowSortParamDisplay(null);
        else if (group.getLabel() == "Giao dịch Vol")
			this.portraitBoard.setShowSortParamDisplay(null);
        else if (group.getLabel() == "EPS")
			this.portraitBoard.setShowSortParamDisplay("EPS");
		else if (group.getLabel() == "PE")
			this.portraitBoard.setShowSortParamDisplay("PE");
		else if (group.getLabel()== "Vol đột biến")
		this.portraitBoard.setShowSortParamDisplay("%");
		else if (group.getLabel() == "Vốn hoá TT")
			this.portraitBoard.setShowSortParamDisplay("Tỉ");
		else if (group.getLabel() == "Giao dịch Tiền")
			this.portraitBoard.setShowSortParamDisplay("Tỉ");
		else
			this.portraitBoard.setShowSortParamDisplay(null);

	} else
		this.portraitBoard.setShowSortParamDisplay(null);
	}
    if (this.portraitBoard != null) {
		if (orientation== Configuration.ORIENTATION_LANDSCAPE)
	        {
			this.portraitBoard.setVisibility(View.GONE);
				 landscapeBoard .setVisibility(View.VISIBLE);
	    }
		else{
			this.portraitBoard.setVisibility(View.VISIBLE);
			this .landscapeBoard .setVisibility(View.GONE);
		}
	}
		
    // Basic presets get the floating menu only when they have period options, while technical
    // groups always get it for the group action sheet. The button shows only while the fragment is
    // the visible page, and hasMenu lets setUserVisibleHint restore it later.
    if (this.basicFilterMode)
    {
	    Vector<String> periodOptions = this.presets.getPeriodOptions(group);
        hasMenu = periodOptions != null;
        if(periodOptions==null)
           MainActivity.getInstance().hideFloatingButton();
        else
           if(getUserVisibleHint())
             MainActivity.getInstance().showFloatingButton(R.mipmap.popup_menu_more, this.menuClickListener);
  
    }
    else
    {          		 
    	hasMenu = true;
    	if(getUserVisibleHint())
       MainActivity.getInstance().showFloatingButton(R.mipmap.popup_menu_more,
          this.menuClickListener);

    }
    getUserVisibleHint();
  }
  

  
}
