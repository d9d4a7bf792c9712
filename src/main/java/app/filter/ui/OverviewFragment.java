/*
 * Shows a market overview with three tabs, each swapping a view into one container, and keeps the
 * data fresh through a single reusable NetProtocol loader. refresh queues requests for every index
 * entry, adds slower requests at most every 30 seconds, and sends them all. The loader's text
 * callback redraws the market view and reloads the price board. Resuming and pulling down both
 * call refresh, and the paused and loading flags stop it from running while paused or twice at
 * once.
 */
package app.filter.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.viewlibs.SlidingTabStrip;
import com.lanvedex.views.ChangesOfGroupView;
import com.lanvedex.views.ViewMarket;
import com.lanvedex.views.ViewPriceboardPortrait;

import app.alarm.ChartState;
import app.alarm.Fundamentals;
import app.alarm.NameRegistry;
import app.alarm.NetProtocol;

import java.util.Vector;

import lanvedex.framework.R;

public class OverviewFragment extends Fragment {
    SlidingTabStrip tabStrip;

	public static OverviewFragment newInstance() {
		OverviewFragment fragment = new OverviewFragment();
		Bundle args = new Bundle();
		args.putInt("keyword", 123);
		fragment.setArguments(args);
		return fragment;
	}
	
	View rootView;
	ViewGroup container;
	SwipeRefreshLayout refreshLayout;
	/**
	 * paused blocks refresh entirely. loading blocks overlapping requests and is cleared when the
	 * loader returns text or the request cannot be sent.
	 */
	boolean paused, loading;
	/**
	 * Created once in onCreateView and reused; refresh calls reset before queuing new requests, so
	 * earlier ones are not sent again.
	 */
	NetProtocol marketLoader;
	ViewMarket marketView;
	ChangesOfGroupView changesView;
	ViewPriceboardPortrait priceboardView;
	/**
	 * Starting at 0 means the first refresh always includes the 30-second extra requests.
	 */
	long lastRefreshTime = 0;

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// paused is cleared before refresh is called, otherwise refresh would return at once.
		paused = false;
		refresh(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_overview_markets, container, false);
        
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout2);
        
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				refresh(true);
			}
        });

        // Lắng nghe phát hiện có dữ liệu mới.
        marketLoader = new NetProtocol(ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
            @Override
            public void onText(String text) {
    			// loading is cleared before the getActivity() check, so a reply that arrives while detached
    			// does not block later refreshes.
    			loading = false;
    			if (getActivity() == null)
    				return;
                getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							refreshLayout.setRefreshing(false);
						} catch (Throwable e) {}
					}});
                // marketView already exists because onCreateView calls showMarketView, while
                // priceboardView exists only once its tab has been opened, hence the null check.
                marketView.refresh();
                if (priceboardView != null)
                	priceboardView.reloadData();
            }
            
            @Override
            public void onStatus(int code) {}
        });
        
        tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.tabs);
        this.container =  (ViewGroup) rootView.findViewById(R.id.view_container);
		final Vector<String> tabs = new Vector<String>();
	    tabs.add("VNIndex");
	    tabs.add("Chỉ số khác");
	    tabs.add("Thay đổi ngành");
        tabStrip.setTabs(tabs, new SlidingTabStrip.OnTabSelectedListener() {
            @Override
            public void onTabSelected(String tabTitle) {
                if (tabTitle.equals("VNIndex"))
                	showMarketView();
                else if (tabTitle.equals("Chỉ số khác"))
                	showPriceboardView();
                else if (tabTitle.equals("Thay đổi ngành"))
                	showChangesView();
            }
        });
        showMarketView();
        return rootView;
	}
	
	View currentView;
	/**
	 * Lets the host delegate back presses. Only the group-changes view may consume one through
	 * goBack; otherwise false leaves it to the host.
	 */
	public boolean handleBack() {
		if (currentView == changesView)
			return changesView.goBack();
		return false;
	}
	
	/**
	 * Unlike the other two views, a new ChangesOfGroupView is built each time this tab is chosen,
	 * so any state the previous one held is dropped.
	 */
	void showChangesView() {
		container.removeAllViews();
		changesView = new ChangesOfGroupView(getContext());
		container.addView(changesView);
		currentView = changesView;
	}
	
	void showMarketView() {
        if (marketView == null) {
        	marketView = new ViewMarket(getContext());
        }
        container.removeAllViews();
        container.addView(marketView);
        currentView = marketView;
	}

	void showPriceboardView() {
        if (priceboardView == null) {
        	priceboardView = new ViewPriceboardPortrait(getContext());
        }
        container.removeAllViews();
        container.addView(priceboardView);
		// The share group is reassigned on every display, so the board follows the current
		// extraGroup.
		NameRegistry sharegroupObj = ChartState.getInstance().extraGroup;
		priceboardView.setSharegroup(sharegroupObj);
        currentView = priceboardView;
	}
	  
	void refresh(boolean request) {
    	if (paused || loading) {
    		refreshLayout.setRefreshing(false);
    		return;
    	}
    	loading = true;
        // Each index requests the intraday points after the ones its series already holds, plus a
        // quote.
        marketLoader.reset();
    	for (int i = 0; i < ChartState.getInstance().dataLoader.getEntryCount(); i++) {
    		Fundamentals ind = ChartState.getInstance().dataLoader.getEntry(i);
    		// len is the point count already loaded for this index id; for example, a subchart
    		// holding 120 points sends 120.
    		int len = ChartState.getInstance().getSubchart(ind.id).getCount();
    		marketLoader.sendPortfolio(ind.code, ind.id, 0, len);
        	marketLoader.sendTradeRequest(ind.id, null);
    	}
    	// Các yêu cầu bổ sung chỉ gửi tối đa 30 giây một lần
    	long now = System.currentTimeMillis();
    	// With lastRefreshTime 0 the first call passes. A call 20 seconds after the last extra
    	// batch skips it, and one 31 seconds after includes it.
    	if (now - lastRefreshTime > 30000) {
        	marketLoader.sendTradeRequest(-1, null);
        	marketLoader.requestOpens();
        	lastRefreshTime = System.currentTimeMillis();
    	}
        marketLoader.requestMsgId();
        try {
			marketLoader.sendInitRequest();
		} catch (Throwable e) {
			e.printStackTrace();
			loading = false;
			refreshLayout.setRefreshing(false);
		}
    }
	    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	}

}
