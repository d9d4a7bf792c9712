/*
 * Shows a market panel with up to three index boxes and a content area below them. initViews
 * inflates view_market and wires each box to selectTab and its history icon to openHistory. It
 * then fills the boxes from the shared ChartState data loader and selects the first box. Selecting
 * a box sets selectedQuote and shows the summary. The sub-tab buttons switch the content frame
 * between a summary, a trade chart and two bubble charts, and only the view being shown keeps a
 * non-null field. refresh redraws the boxes and whatever content is present, and orientation
 * changes swap between the portrait and landscape sets of sub-tab buttons.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvedex.activities.ActivityHistoryChart;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.Fundamentals;
import app.alarm.NameRegistry;
import app.alarm.PriceSeries;
import app.alarm.RecordView;
import app.chart3.BubbleChart;
import app.chart3.TradeChartView;
import app.chart.CandleView;
import app.util.AppUtil;

import lanvedex.framework.R;

public class ViewMarket extends FrameLayout {
	ViewGroup root;
	/**
	 * The box currently highlighted; selectTab repaints it gray before highlighting the new one.
	 */
	View selectedItem;
	/**
	 * The index quote whose details fill the content area. It stays null until at least two loader
	 * entries exist.
	 */
	Fundamentals selectedQuote;

	public ViewMarket(Context context) {
		super(context);
		initViews();
	}

	public ViewMarket(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ViewMarket(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	void initViews() {
		root = (ViewGroup) LayoutInflater.from(getContext()).inflate(
				R.layout.view_market, null);
		addView(root);

		int[] ids = new int[] { R.id.vnx, R.id.hnx, R.id.upcom };
		for (int i = 0; i < ids.length; i++) {
			View item = root.findViewById(ids[i]);
			// View.findViewById returns the view itself when its own id matches, so the two
			// lookups on frame below resolve to frame itself.
			View frame = item.findViewById(R.id.brief_market_frame);
			
			frame.findViewById(R.id.brief_market_frame).setOnClickListener(tabClickListener);
			// The tag is the box's layout id, which selectTab and openHistory map to loader entry
			// 0, 1 or 2.
			frame.findViewById(R.id.brief_market_frame).setTag(ids[i]);
			
			View button = item.findViewById(R.id.row_history_icon);
			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHistory(v);
				}
			});
			
			button.setTag(ids[i]);
			
			// The first box is recorded so selectTab below starts with it highlighted.
			if (i == 0)
				selectedItem = frame;
		}

		// Starts with the portrait buttons; onConfigurationChanged switches later.
		setPortraitLayout(true);

		updateBriefs();
		// When fewer than two entries exist yet, selectTab returns before highlighting anything.
		selectTab(selectedItem);
	}

	View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectTab(v);
		}
	};

	/**
	 * Each sub-tab button's view id is the content id that showContent checks.
	 */
	View.OnClickListener subTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showContent(v.getId());
		}
	};

	/**
	 * chartView, timeChart and summaryView are set to null in showContent before the new content
	 * is built, so refresh only touches what is on screen.
	 */
	TradeChartView chartView;
	BubbleChart timeChart;
	View summaryView;
	CandleView candleView;

	/**
	 * Tapping a block in a bubble chart opens the snapshot popup for that symbol.
	 */
	BubbleChart.BlockSelectListener chartSymbolListener = new BubbleChart.BlockSelectListener() {
		@Override
		public void onBlockSelected(String symbol) {
			openSymbolHistory(symbol);
		}
	};

	void updateSummary() {

		// Both must be set: summaryView exists only on the summary sub-tab, and selectedQuote
		// exists only after data loads. candleView is created together with summaryView.
		if (summaryView == null ||  selectedQuote == null) {
			return;
		}

		ChartSeries series = ChartState.getInstance().symbolIndex.getProductById(selectedQuote.id);
		candleView.setShare(series);
		candleView.invalidate();

		Fundamentals quote = selectedQuote;
		View view = summaryView;
		// Positive change is green; zero and negative change both take the red colour.
		int textColor = quote.change > 0 ? 0xFF00F000 : 0xFFF00000;
		String symbol = quote.code.replace("^", "");
		((TextView) view.findViewById(R.id.symbol)).setText(symbol);
		((TextView) view.findViewById(R.id.date)).setText("(" + quote.dateText + ")");
		TextView text = (TextView) view.findViewById(R.id.point);
		text.setText(String.format("%.2f", quote.current));
		text.setTextColor(textColor);
		text = (TextView) view.findViewById(R.id.change);
		// The percentage is change relative to reference. For example, a change of 5 on a
		// reference of 1000 shows "(5.00, 0.50%)".
		text.setText(String.format("(%.2f, %.2f%%)", quote.change, quote.change * 100 / quote.reference));
		text.setTextColor(textColor);
		((TextView) view.findViewById(R.id.volume))
				.setText(String.format("%str",
						AppUtil.formatThousands(quote.volume / 1000.0f)));
		((TextView) view.findViewById(R.id.value)).setText(String.format(
				"%s tỉ", AppUtil.formatThousands(quote.turnover / 1000.0)));

		// In the "%str" formats here, %s is followed by a literal "tr". A volume of 2,500,000 is
		// divided by 1000 and shown as formatThousands(2500) with "tr" appended.
		double[] ab = { 0,0 };
		// Fills ab[0] with summed bid volumes and ab[1] with summed ask volumes for the selected
		// quote's exchange.
		computeTradeTotals(ab, selectedQuote.index);

		((TextView) view.findViewById(R.id.DuMua)).setText(String.format(
				"%str", AppUtil.formatThousands(ab[0] / 1000.0)));
		((TextView) view.findViewById(R.id.DuBan)).setText(String.format(
				"%str", AppUtil.formatThousands(ab[1] / 1000.0)));
		((TextView) view.findViewById(R.id.up)).setText(""
				+ quote.advances);
		((TextView) view.findViewById(R.id.nochange)).setText(""
				+ quote.unchanged);
		((TextView) view.findViewById(R.id.down)).setText(""
				+ quote.declines);
	}

	void updateBriefs() {

		// With fewer than two entries, the index data has not loaded and the boxes keep their
		// inflated text.
		if (ChartState.getInstance().dataLoader.getEntryCount() < 2) {
			return;
		}

		int[] ids = new int[] { R.id.vnx, R.id.hnx, R.id.upcom };
		// Caps the count at three boxes. For example, 5 entries fill 3 boxes, while 2 entries fill
		// 2 and the third box is hidden.
		int count = ChartState.getInstance().dataLoader.getEntryCount() <= 3 ? ChartState.getInstance().dataLoader.getEntryCount()
				: 3;
		if (count == 2) {
			root.findViewById(ids[2]).setVisibility(View.GONE);
		}

		for (int i = 0; i < count; i++) {
			Fundamentals quote = ChartState.getInstance().dataLoader.getEntry(i);

			// The first entry becomes the default selection the first time data arrives.
			if (selectedQuote == null) {
				selectedQuote = quote;
			}

			int color = quote.change > 0 ? 0xFF00F000 : 0xFFF00000;
			View view = root.findViewById(ids[i]);
			TextView text;
			((TextView) view.findViewById(R.id.symbol)).setText(quote.code);

			text = (TextView) view.findViewById(R.id.point);
			text.setText(String.format("%.2f", quote.current));
			text.setTextColor(color);
			text = (TextView) view.findViewById(R.id.change);
			text.setText(String.format("(%.2f, %.2f%%)", quote.change, quote.change * 100 / quote.reference));
			text.setTextColor(color);
			((TextView) view.findViewById(R.id.volume)).setText(String.format(
					"%.2ftr", (double) (quote.volume / 1000.0f)));
			((TextView) view.findViewById(R.id.value)).setText(String.format(
					"%.2f tỉ", quote.turnover / 1000.0));
			((TextView) view.findViewById(R.id.up)).setText(""
					+ quote.advances);
			((TextView) view.findViewById(R.id.nochange)).setText(""
					+ quote.unchanged);
			((TextView) view.findViewById(R.id.down)).setText(""
					+ quote.declines);
		}

	}

	public void refresh() {
		// The boxes are redrawn first because that may set selectedQuote for the first time, and
		// the content updates below need it.
		updateBriefs();

		if (selectedQuote == null) {
			return;
		}

		if (chartView != null) {
			chartView.invalidate();
		}

		if (timeChart != null) {
			// Bubble charts reload by the quote's exchange index.
			timeChart.refresh(selectedQuote.index);
		}

		if (summaryView != null) {
			updateSummary();
		}

	}

	Activity getActivity() {
		return (Activity) getContext();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only landscape selects the landscape container; every other orientation value uses the
		// portrait one.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setPortraitLayout(false);
		} else {
			setPortraitLayout(true);
		}
	}

	/**
	 * Each orientation has its own copy of the four sub-tab buttons, so the listener is attached
	 * to the copies in the container being shown.
	 */
	void setPortraitLayout(boolean portrait) {

		if (portrait) {

			root.findViewById(R.id.index_content_portrait).setVisibility(
					View.VISIBLE);
			root.findViewById(R.id.index_content_landscape).setVisibility(
					View.GONE);
			int[] subIds = new int[] { R.id.tongquan, R.id.dothiphien,
					R.id.dongtien, R.id.trongso };
			for (int i = 0; i < subIds.length; i++) {
				View btn = root.findViewById(R.id.index_content_portrait)
						.findViewById(subIds[i]);
				btn.setOnClickListener(subTabClickListener);
			}

		} else {
			root.findViewById(R.id.index_content_portrait).setVisibility(
					View.GONE);
			root.findViewById(R.id.index_content_landscape).setVisibility(
					View.VISIBLE);

			int[] ids = new int[] { R.id.tongquan, R.id.dothiphien,
					R.id.dongtien, R.id.trongso };
			for (int i = 0; i < ids.length; i++) {
				View btn = root.findViewById(R.id.index_content_landscape)
						.findViewById(ids[i]);
				btn.setOnClickListener(subTabClickListener);
			}

		}
	}

	void selectTab(View view) {
		// The tag is read before the data check, so the view must carry an Integer tag, as the box
		// frames do.
		int id = (Integer) view.getTag();
		
		if (ChartState.getInstance().dataLoader.getEntryCount() < 2) {
			return;
		}

		
		// On the first call, selectedItem is the same frame as view, so that frame is painted gray
		// and then immediately blue.
		if (selectedItem != null) {
			selectedItem.setBackgroundColor(0xA0404040);
		}
		view.setBackgroundColor(0xA0306BFF);
		selectedItem = view;

		// Maps box layout ids to loader entries: vnx to 0, hnx to 1, upcom to 2. An unmatched id
		// keeps the previous quote.
		if (id == R.id.vnx) {
			selectedQuote = ChartState.getInstance().dataLoader.getEntry(0);
		} else if (id == R.id.hnx) {
			selectedQuote = ChartState.getInstance().dataLoader.getEntry(1);
		} else if (id == R.id.upcom) {
			selectedQuote = ChartState.getInstance().dataLoader.getEntry(2);
		}
		
		// Every box change resets the content area to the summary sub-tab.
		showContent(R.id.tongquan);
	}

	void showContent(int id) {
		ViewGroup group = (ViewGroup) root.findViewById(R.id.index_content_frame);
		
		// Clearing the frame and the content references first keeps refresh from redrawing a chart
		// that has left the frame.
		group.removeAllViews();
		chartView = null;
		timeChart = null;
		summaryView = null;

		if (id == R.id.tongquan) {
			// The summary is built even with no quote; updateSummary then returns early and the
			// texts stay as inflated.
			summaryView = LayoutInflater.from(getActivity()).inflate(
					R.layout.view_market_summary, null);
			candleView = new CandleView(getActivity());
			group.addView(summaryView);

			((FrameLayout) summaryView.findViewById(R.id.today_candle))
					.addView(candleView);

			updateSummary();

		} else if (selectedQuote == null) {
			// No index quote is selected before the quotes load, so the chart sub-tabs leave the
			// frame empty.
		} else if (id == R.id.dothiphien) {
			PriceSeries price = ChartState.getInstance().getSubchart(selectedQuote.id);
			chartView = new TradeChartView(getActivity(), price );
			group.addView(chartView);

		} else if (id == R.id.dongtien) {
			timeChart = new BubbleChart(getActivity(), selectedQuote.index, chartSymbolListener);
			group.addView(timeChart);
			// dongtien and trongso build the same BubbleChart and differ only in MODE_AMOUNT
			// versus MODE_SHARE.
			timeChart.setChartType(BubbleChart.MODE_AMOUNT);
		} else if (id == R.id.trongso) {
			timeChart = new BubbleChart(getActivity(),selectedQuote.index, chartSymbolListener);
			group.addView(timeChart);
			timeChart.setChartType(BubbleChart.MODE_SHARE);
		}
	}

	/**
	 * Mo lich su gia nganh
	 */
	void openHistory(View view) {
		// The history icon's tag is the box id, mapped to loader entries as in selectTab.
		int id = (Integer) view.getTag();
		Fundamentals quote = null;

		if (id == R.id.vnx) {
			quote = ChartState.getInstance().dataLoader.getEntry(0);
		} else if (id == R.id.hnx) {
			quote = ChartState.getInstance().dataLoader.getEntry(1);
		} else if (id == R.id.upcom) {
			quote = ChartState.getInstance().dataLoader.getEntry(2);
		}

		// Ids of zero or below are skipped before any series lookup.
		if (quote == null || quote.id <= 0) {
			return;
		}

		ChartSeries series = ChartState.getInstance().symbolIndex.getProductById(quote.id);

		if (series != null) {
			// The series is deactivated and reset before the history screen starts. The screen
			// also receives every loaded index code as its list.
			series.setActiveFlag(false);
			series.reset();

			NameRegistry list = new NameRegistry();
			for (int i = 0; i < ChartState.getInstance().dataLoader.getEntryCount(); i++) {
				list.add(ChartState.getInstance().dataLoader
						.getEntry(i).code);
			}

			ActivityHistoryChart.start(getActivity(), series, list);

		}

	}

	/**
	 * Mo lich su gia
	 */
	void openSymbolHistory(final String symbol) {
		// The popup's history action looks up the symbol by name only when it is tapped.
		OnClickListener historyClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
					
				ChartSeries series = ChartState.getInstance().symbolIndex.getProductByName(symbol);
					series.setActiveFlag(false);
					series.reset();
					ActivityHistoryChart.start(getActivity(), series, null);
			}
		};
		
		PriceboardSnapshotView.showAsPopup(getActivity(), symbol, null, false, null, historyClick);
	}

	/**
	 * Tinh tong khoi luong Mua - chao ban trong theo doi
	 */
	void computeTradeTotals(double[] data, int board) {
		// Sums the three best bid and ask volumes over every indexed record on the given exchange,
		// skipping missing and special records. For example, bids of 100, 50 and 20 add 170 to
		// DuMua. data must have a length of at least 2.
		int count = ChartState.getInstance().symbolIndex.getRecordCount();
		double DuMua = 0;
		double DuBan = 0;
		for (int i = 0; i < count; i++) {
			int symbol = ChartState.getInstance().symbolIndex.getRecordValue(i);
			RecordView ob = ChartState.getInstance().dataLoader.lookupRecord(symbol, null);
			if (ob == null || ob.getExchange() != board || ob.isSpecial()) {
				continue;
			}

			DuMua = DuMua + ob.getBidVolume1() + ob.getBidVolume2()
					+ ob.getBidVolume3();

			DuBan = DuBan + ob.getAskVolume1() + ob.getAskVolume2() + ob.getAskVolume3();

		}
		data[0] = DuMua;
		data[1] = DuBan;
	}

}
