/*
 * Holds the app's chart and indicator settings, watch-list groups, recent symbols, portfolio and
 * alarm group in one shared instance, and moves them to and from versioned files under
 * DataPaths.dataDir. initialize builds the instance, points the data directory at external storage
 * and calls loadAll, which creates the record index, price board, portfolio and alarms and then
 * reads filter sets, three option files, widget options and favorites in turn. Each save method
 * writes a version int and then its fields in a fixed order, and the matching load method reads
 * that same order back, so both sides must change together. encodeState and restoreState pack
 * groups and portfolio into one buffer, which syncWithServer sends. Code reaches the shared state
 * through getInstance, which returns null once release has run.
 */
package app.alarm;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import app.chart2.IndicatorDef;
import app.font.FontFactory;
import app.font.TextStyle;
import app.ui.BitmapLoader;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.ui.IntStack;
import app.ui.ObjectStack;
import app.util.AppUtil;
import app.util.DensityUtil;

import com.widget.ActivityWidgetSetup;

import java.util.Vector;

public class ChartState {
	/**
	 * Shared instance: create, initialize and getInstance assign it, and release clears it.
	 */
	static ChartState instance;
	/**
	 * Paths are relative to DataPaths.dataDir: options.dat holds indicator settings as version 3,
	 * options0.dat the subchart layout as version 4, and options2.dat the indicator id list and
	 * main chart period and type as version 4.
	 */
	public static String optionsFile = "com/data/options.dat";
	public static String options2File = "com/data/options2.dat";
	public static String options0File = "com/data/options0.dat";

	/**
	 * Replaces any existing instance with a bare one. Nothing is loaded and appContext is not set
	 * until loadAll runs.
	 */
	public static void create() {
		instance = new ChartState();
	}

	/**
	 * After this call, getInstance returns null until enabled is set true again, because instance
	 * is null and enabled is false. It also drops the static views in RecordView and the shared
	 * arrays in GlobalData and ChartSeries.
	 */
	public static void release() {
		instance = null;
		enabled = false;
		RecordView.scratchView = null;
		RecordView.spareView = null;
		GlobalData.clearAll();
		ChartSeries.freeStaticArrays();
	}

	/**
	 * Gate checked by getInstance; release sets it false.
	 */
	public static boolean enabled = true;

	/**
	 * A lazily made instance holds only constructor values, since no file is read here and
	 * appContext stays null, so the font getters need loadAll to have run first.
	 */
	public static ChartState getInstance() {
		if (!enabled)
			return null;
		if (instance == null)
			instance = new ChartState();
		return instance;
	}

	public static boolean initialized;

	/**
	 * With reset false and an instance already present, only the context is swapped before
	 * loadAll. With reset true or no instance, global data, views and FileStore are set up again
	 * first.
	 */
	public static ChartState initialize(Context context, boolean reset) {
		if (reset) {
			instance = null;
		}
		if (instance == null) {
			GlobalData.reset();
			RecordView.resetViews();
			instance = new ChartState();
			FileStore.init(context);
			// DataPaths.dataDir must be set before loadAll, because every FileStore read and write
			// in this class passes it. For package name p, the directory is external storage plus
			// /Android/data/p/files/lanvedex.
			DataPaths.dataDir = Environment.getExternalStorageDirectory() + "/Android/data/"
									+ context.getPackageName() + "/files" + "/lanvedex";
			FileStore.setBaseDir(DataPaths.dataDir);
			FileStore.init(context);
			DensityUtil.init(context);
			GlobalData.init(context);
		} else {
			// The existing field values stay in place, but loadAll still rebuilds the record
			// index, price board, portfolio and alarm objects.
			instance.appContext = context;
		}
		// Runs on both branches, so each initialize call reloads every settings file.
		instance.loadAll(context);
		return instance;
	}

	Context appContext;
	NameRegistry selectedGroup;
	public RecordStore symbolIndex;
	public PriceBoard dataLoader;
	public AlarmController alertSettings;
	public float bollingerPeriod;
	public float bollingerDeviation;
	public float[] kParams;
	public float[] dParams;
	public float adxPeriod;
	public float adxSmooth;
	public float aroonPeriod;
	public float rocPeriod;
	public float williamsPeriod;
	public float mfiPeriod;
	public float cciSmooth;
	public float rsiSmooth;
	public float sarStep;
	public float sarMax;
	public boolean[] showSignal;
	public float momentumLength;
	public float envelopePeriod;
	/**
	 * Pixel layout values stored as ints in options.dat; the constructor and setDefaults both give
	 * 5 and 12.
	 */
	public int barSpacing;
	public int barWidth;
	public int axisMode;
	public float williamsRPeriod;
	public float stochPeriodD;
	public float fastStochPeriod;
	public float stochKSmooth;
	public float fullStochPeriod;
	public float stochSlowK;
	public float stochSlowD;
	public float pviEmaPeriod;
	public float nviEmaPeriod;
	public float vptEmaPeriod;
	public float cciPeriod;
	public float cciConstant;
	public float pvoFast;
	public float pvoSlow;
	public float pvoSignal;
	public float vstopPeriod;
	public float vstopFactor;
	public int massIndexEmaPeriod;
	public int massIndexSumPeriod;
	public int stochSmoothing;
	public int lineStyle;
	public float priceStep;
	public float bandWidth;
	public float bandUpper;
	public float bandLower;
	public AlarmStorage alarms;
	public NameRegistry alarmGroup;
	public int cfmPeriod;
	public int widgetMode;
	public int widgetPeriod;
	public boolean autoSave;
	public float emaFastPeriod;
	public float emaSlowPeriod;
	public float macdSignal;
	public float ichimokuKijun;
	public String favoriteName;
	public String layoutNote;
	public int sortOrder;
	/** the pending notice from the server, and the login reply's paid flag */
	public String label;
	public boolean autoRefresh;
	/** row count from frame 500, date company_info.dat was saved, last date of the history database */
	public int rowCount, pageIndex, sortMode;
	/** the other indices (msg_id 22) as a group */
	public NameRegistry extraGroup;
	/**
	 * Favorite groups, stored in favorite.dat as version 5. Labels are kept unique
	 * case-insensitively by loadFavorites and createGroup.
	 */
	public Vector<NameRegistry> groups;
	/**
	 * Shared groups; loadAll puts the widget group at index 0. selectFirstGroup and getIndexGroups
	 * read from this list.
	 */
	public Vector<NameRegistry> shareGroups;
	public Portfolio portfolio;
	public boolean hideAll;
	public boolean[] volumeVisible;
	public boolean showLabels;
	public int dataTimeoutMs;
	public boolean showPriceLine;
	public int updateIntervalMs;
	public boolean showVolume;
	public boolean showLegend;
	public int gridColor;
	public float scaleFactor;
	public float[] fastParams;
	public float[] slowParams;
	public float[] rsiBounds;
	public float[] cmfParams;
	public boolean gridVisible;
	public float lineWidth;
	public float lineAlpha;
	public float stochRsiPeriod;
	public float stochRsiSmoothing;
	public float levelSpacing;
	public float fillAlpha;
	public float outlineWidth;
	public float[] bbParams;
	public int indicatorValueN;
	public boolean[] showBand;
	public boolean[] showOutline;
	public float levelStep;
	public boolean[] showFill;
	public boolean[] showLine;
	public int selectedIndex;
	public int subchartCount;
	/**
	 * Five ints written and read as one block in options0.dat; the length of the array sets the
	 * loop count on both sides.
	 */
	public int[] subchartParams;
	public int mainChartType;
	public int mainChartPeriod;
	public int chartMode;
	public int subchartMode;
	/**
	 * levelVisible, levelValues, levelScales, levelColors and subchartIntervals are parallel
	 * five-slot arrays, one slot per level, written as five records in options.dat.
	 */
	public boolean[] levelVisible;
	public float[] levelValues;
	public float[] levelScales;
	public int[] subchartIntervals;
	public int[] levelColors;
	public int subchartId;
	/**
	 * The 36 slots match the 36-iteration loops in loadOptions and saveOptions.
	 */
	public boolean[] indicatorFlags;
	public int subchartIndex;
	/**
	 * Ten values stored in options0.dat. setDefaults fills only slots 0 to 5.
	 */
	public int[] indicatorValues;
	public float kPeriod;
	public float dPeriod;
	public float rsiPeriod;
	public float ichimokuTenkan;
	public float ichimokuSpanB;
	public boolean dirty;
	public boolean showCross;
	public String sessionKey;
	public String caption;
	public String description;
	public int fetchTimeoutMs;
	/**
	 * Cache for getSubchart, matched on stock id.
	 */
	Vector<PriceSeries> subcharts;

	/**
	 * Values here apply until a file is read. loadOptions, or setDefaults when the file is absent
	 * or of another version, overwrites most of them. Array lengths are part of the file formats:
	 * levelValues must keep five slots and indicatorFlags 36, or the save and load loops would go
	 * out of range.
	 */
	public ChartState() {
		BitmapLoader.getInstance();
		new ObjectStack(10);
		favoriteName = "";
		layoutNote = "";
		sortOrder = 0;
		hideAll = false;
		groups = new Vector<NameRegistry>();
		shareGroups = new Vector<NameRegistry>();
		selectedIndex = 0;
		subchartCount = 1;
		subchartParams = new int[] { 0, 0, 0, 0, 0 };
		kParams = new float[] { 0.0F, 0.0F };
		dParams = new float[] { 0.0F, 0.0F };
		stochRsiPeriod = 14.0F;
		williamsRPeriod = 14.0F;
		stochRsiSmoothing = 5.0F;
		priceStep = 25.0F;
		fastParams = new float[] { 0.0F, 0.0F };
		slowParams = new float[] { 0.0F, 0.0F };
		bbParams = new float[] { 3.0F, 10.0F };
		rsiBounds = new float[] { 0.0F, 0.0F };
		cmfParams = new float[] { 15.0F, 9.0F };
		envelopePeriod = 14.0F;
		bandWidth = 2.5F;
		bandUpper = 5.0F;
		bandLower = 10.0F;
		levelStep = 5.0F;
		showLine = new boolean[] { true };
		levelSpacing = 5.0F;
		showFill = new boolean[] { true };
		fillAlpha = 5.0F;
		showOutline = new boolean[] { true };
		outlineWidth = 5.0F;
		showBand = new boolean[] { true };
		vstopPeriod = 20.0F;
		vstopFactor = 2.0F;
		momentumLength = 5.0F;
		showSignal = new boolean[] { true };
		lineStyle = 5;
		lineWidth = 6.0F;
		lineAlpha = 9.0F;
		// loadOptions2 writes these two again from options2.dat, or from the same constants when
		// that file is missing.
		mainChartType = ChartSeries.PERIOD_DAY;
		mainChartPeriod = ChartSeries.rangeC;
		widgetMode = 0;
		widgetPeriod = 0;
		autoSave = false;
		gridVisible = false;
		volumeVisible = new boolean[] { false };
		subchartIntervals = new int[] { 0, 0, 0, 0, 0 };
		levelValues = new float[] { 9.0F, 11.0F, 22.0F, 50.0F, 100.0F };
		levelScales = new float[] { 1.0F, 1.0F, 1.0F, 1.0F, 1.0F };
		levelVisible = new boolean[] { true, true, true, true, true };
		levelColors = new int[] { 0xFF00FF00, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF };
		indicatorFlags = new boolean[36];
		indicatorValues = new int[10];
		// Ten slots, of which saveWidgetOptions and loadWidgetOptions use the first five.
		subchartIds = new int[10];
		showCross = true;
		fetchTimeoutMs = 5000;
		showLabels = false;
		dataTimeoutMs = 50000;
		showPriceLine = true;
		updateIntervalMs = 6000;
		showVolume = true;
		showLegend = true;
		gridColor = 0xFF0000FF;
		scaleFactor = 1.5F;
		barSpacing = 5;
		barWidth = 12;
		axisMode = 2;
		widgetSubchartCount = 2;
		cfmPeriod = 20;
		tickEnabled = false;
		indicatorValueN = 0;
		// entries and indicatorIds start empty; registerIndicators fills them in step during
		// loadAll.
		entries = new ObjectStack();
		indicatorIds = new IntStack();
		subchartVisible = true;
		showMarkers = true;
		subcharts = new Vector<PriceSeries>();
		chartMode = 0;
		subchartMode = 0;
		new Vector<>();
		new Vector<>();
		filterSets = new Vector<NameRegistry>();
		indexGroups = new Vector<NameRegistry>();
		AppUtil.logTrace("mOptSubChart2 new Context");
	}

	public void updateWidget() {
		// Saves the group built by loadWidgetSetting; widgetGroup is null when the widget_enable
		// setting is false.
		ActivityWidgetSetup.saveGroup(widgetGroup);
	}

	/**
	 * Layout is version 4, then widgetSubchartCount, then five ids from subchartIds, which is the
	 * order loadWidgetOptions reads back.
	 */
	public void saveWidgetOptions() {
		DataWriter writer = new DataWriter(100);
		writer.writeInt(4);// version
		writer.writeInt(widgetSubchartCount);
		AppUtil.logTrace("widget manager SAVE number of subchart: " + widgetSubchartCount);
		for (int i = 0; i < 5; ++i) {
			writer.writeInt(subchartIds[i]);
			AppUtil.logTrace("widget manager SAVE subchart = " + subchartIds[i]);
		}
		FileStore.write(writer, DataPaths.dataDir, "options_widget.dat");
	}

	/**
	 * Leaves selectedGroup null when there are no share groups.
	 */
	public void selectFirstGroup() {
		selectedGroup = null;
		if (shareGroups.size() > 0)
			selectedGroup = (NameRegistry) shareGroups.elementAt(0);
	}
	/**
	 * Resets indicatorIds to the nine registered ids, in registration order, unless the list
	 * already has exactly nine entries and each entry is one of those ids. For example, a stored
	 * list of eight ids, or one holding 2406, is replaced.
	 */
	void ensureSubchartIds() {
		int ids[] = {
				2400, 2401, 2403, 2404, 2410, 2409, 2408, 2402, 2405
		};
		boolean ok = indicatorIds.getSize() == ids.length;
		if (ok) {
			for (int i = 0; i < indicatorIds.getSize(); ++i) {
				int idx = indicatorIds.get(i);
				int q;
				boolean found = false;
				// The found flag ends the scan at the first match.
				for (q = 0; q < ids.length && found == false; ++q) {
					if (idx == ids[q]) {
						found = true;
					}
				}
				if (!found) {
					ok = false;
					break;
				}
			}
		}
		// A mismatch clears the stored order completely rather than patching it.
		if (!ok) {
			indicatorIds.clear();
			for (int i = 0; i < ids.length; ++i) {
				indicatorIds.push(ids[i]);
			}
		}
	}
	/**
	 * While selectedGroup is null, each call tries the first share group again, so it can still
	 * return null.
	 */
	public NameRegistry getSelectedGroup() {
		if (selectedGroup == null)
			selectFirstGroup();
		return selectedGroup;
	}

	public void setSelectedGroup(NameRegistry group) {
		selectedGroup = group;
	}

	/**
	 * Created lazily from appContext on first use; style 1 at sizes 12 and 15, and style 5 at size
	 * 16.
	 */
	TextStyle fontSmall, fontTitle, fontLabel;

	public TextStyle getFontSmall() {
		if (fontSmall == null)
			fontSmall = FontFactory.createFont(appContext, 1, 12.0F);
		return fontSmall;
	}

	public TextStyle getFontTitle() {
		if (fontTitle == null)
			fontTitle = FontFactory.createFont(appContext, 1, 15.0F);
		return fontTitle;
	}

	public TextStyle getFontLabel() {
		if (fontLabel == null)
			fontLabel = FontFactory.createFont(appContext, 5, 16.0F);
		return fontLabel;
	}

	/**
	 * Built only while indexGroups is empty, so later calls return the same list, including
	 * whatever share groups were present at the first call. It needs symbolIndex and dataLoader,
	 * which loadAll creates.
	 */
	public Vector<NameRegistry> getIndexGroups() {
		if (indexGroups.size() == 0) {
			NameRegistry group = new NameRegistry();
			group.setStatus(NameRegistry.statusExchange);
			group.setLabel("^VNINDEX");
			group.add("^vnindex");
			// One view object is reused for every lookup, and the name is copied into the group
			// before the next lookup.
			RecordView view = new RecordView();
			// Scans every id in symbolIndex. For the first group, a record on exchange 1 named
			// with three letters is added, and a longer name is skipped.
			for (int i = 0; i < symbolIndex.getRecordCount(); ++i) {
				int id = symbolIndex.getRecordValue(i);
				RecordView found = dataLoader.lookupRecord(id, view);
				if (found == null)
					continue;
				// Each exchange group takes records whose getExchange is 1, 2 or 3 and whose name is
				// exactly three characters.
				if (found.getExchange() != 1)
					continue;
				if (found.getName().length() != 3)
					continue;
				group.add(found.getName());
			}
			indexGroups.addElement(group);
			group = new NameRegistry();
			group.setStatus(NameRegistry.statusExchange);
			group.setLabel("^HASTC");
			group.add("^hastc");
			for (int i = 0; i < symbolIndex.getRecordCount(); ++i) {
				int id = symbolIndex.getRecordValue(i);
				RecordView found = dataLoader.lookupRecord(id, view);
				if (found == null)
					continue;
				if (found.getExchange() != 2)
					continue;
				if (found.getName().length() != 3)
					continue;
				group.add(found.getName());
			}
			indexGroups.addElement(group);
			group = new NameRegistry();
			group.setStatus(NameRegistry.statusExchange);
			group.setLabel("^UPCOM");
			group.add("^UPCOM");
			for (int i = 0; i < symbolIndex.getRecordCount(); ++i) {
				int id = symbolIndex.getRecordValue(i);
				RecordView found = dataLoader.lookupRecord(id, view);
				if (found == null)
					continue;
				if (found.getExchange() != 3)
					continue;
				if (found.getName().length() != 3)
					continue;
				group.add(found.getName());
			}
			indexGroups.addElement(group);
			// The three exchange groups come first, then the share groups in their current order.
			indexGroups.addAll(shareGroups);
		}
		return indexGroups;
	}

	/**
	 * Maps a missing stored session to an empty string, so callers get a non-null value.
	 */
	public String getSession() {
		String session = (String) GlobalData.getIndexObject("session");
		if (session == null)
			session = "";
		return session;
	}

	/**
	 * Layout is version 1, then the group count and groups, then marker 658188, the portfolio
	 * list, marker 658189 and the alarm group. restoreState reads this same order, so any change
	 * must be made in both.
	 */
	public DataWriter encodeState() {
		DataWriter writer = new DataWriter(5 * 1024);
		writer.writeInt(1);
		// Filtered copy; the count written below is its size, so the number of groups read back
		// matches the number written.
		Vector<NameRegistry> copy = new Vector<NameRegistry>(10);
		// Groups with statusLocal are left out. Labels are compared case-insensitively and the
		// first occurrence wins, so "Tech" and "TECH" produce one entry.
		for (int i = 0; i < groups.size(); ++i) {
			NameRegistry group = groups.elementAt(i);
			if (group.getStatus() == NameRegistry.statusLocal)
				continue;
			// check duplicate
			boolean contain = false;
			for (int j = 0; j < copy.size(); ++j) {
				NameRegistry grp = copy.elementAt(j);
				if (grp.getLabel().equalsIgnoreCase(group.getLabel())) {
					contain = true;
					break;
				}
			}
			if (!contain)
				copy.addElement(group);
		}
		writer.writeInt(copy.size());
		for (int i = 0; i < copy.size(); ++i) {
			NameRegistry group = (NameRegistry) copy.elementAt(i);
			if (group.getStatus() != NameRegistry.statusLocal)
				group.writeTo(writer);
		}
		// marker before the portfolio list
		int key = 658188;
		writer.writeInt(key);
		// Each entry is written as name, start, buyPrice and quantity, the order restoreState
		// reads into portfolio.add.
		writer.writeInt(portfolio.size());
		for (int i = 0; i < portfolio.size(); ++i) {
			PortfolioEntry holding = portfolio.getItem(i);
			writer.writeString(holding.name);
			writer.writeInt(holding.start);
			writer.writeInt(holding.buyPrice);
			writer.writeInt(holding.quantity);
		}
		// encode alarm
		key = 658189;
		writer.writeInt(key);
		alarmGroup.writeTo(writer);
		return writer;
	}
	/**
	 * Registers nine indicators in this order. The id set matches the one ensureSubchartIds
	 * checks, and loadOptions2 may later replace the order read from options2.dat.
	 */
	void registerIndicators() {
		registerIndicator(2400, "Master com.chart", "line", false);
		registerIndicator(2401, "Bollinger bands", "bb", true);
		registerIndicator(2403, "Moving average - SMA", "sma", false);
		registerIndicator(2404, "Parabolic PSAR", "psar", true);
		registerIndicator(2410, "Volatility Stop", "vstop", true);
		registerIndicator(2409, "Moving Average Envelopes", "envelops", true);
		registerIndicator(2408, "Ichimoku Kinko Hyo", "ichimoku", true);
		registerIndicator(2402, "Volume By Price", "vbp", false);
		registerIndicator(2405, "Draw trend", "draw", false);
	}

	/**
	 * Keeps entries and indicatorIds in step, one push each per id.
	 */
	void registerIndicator(int id, String name, String chartName, boolean chartInclude) {
		entries.push(new IndicatorDef(chartName, id, false, name, chartInclude));
		indicatorIds.push(id);
	}

	/**
	 * Linear search over cached subcharts by stock id; a miss creates a new series, binds it to
	 * that id and caches it, so a later call with the same id returns the same object.
	 */
	public PriceSeries getSubchart(int index) {
		PriceSeries subchart;
		for (PriceSeries segment : subcharts) {
			if (segment.getStockId() == index)
				return segment;
		}
		subchart = new PriceSeries();
		dataLoader.lookupRecord(index, null);
		subchart.bindStock(index);
		subcharts.add(subchart);
		return subchart;
	}

	/**
	 * getSession maps null to an empty string, so the result depends only on the length.
	 */
	public boolean hasSession() {
		String session = getSession();
		return session != null && session.length() > 0;
	}

	public boolean tickEnabled;

	/**
	 * Also writes options.dat and options0.dat straight away, so a missing or older options file
	 * is replaced by a current one on the next load.
	 */
	void setDefaults() {
		barSpacing = 5;
		barWidth = 12;
		adxSmooth = 14.0F;
		bollingerPeriod = 14.0F;
		aroonPeriod = 2.0F;
		bollingerDeviation = 2.0F;
		rocPeriod = 12.0F;
		emaFastPeriod = 12.0F;
		williamsPeriod = 26.0F;
		emaSlowPeriod = 26.0F;
		mfiPeriod = 9.0F;
		macdSignal = 9.0F;
		cciSmooth = 0.02F;
		sarStep = 0.02F;
		rsiSmooth = 0.2F;
		sarMax = 0.2F;
		kParams[0] = 14.0F;
		kParams[1] = 7.0F;
		dParams[0] = 14.0F;
		dParams[1] = 7.0F;
		kPeriod = 14;
		dPeriod = 14;
		rsiPeriod = 14;
		adxPeriod = 14;
		stochPeriodD = 14;
		ichimokuTenkan = 9;
		ichimokuKijun = 26;
		ichimokuSpanB = 52;
		fastStochPeriod = 14;
		stochKSmooth = 3;
		fullStochPeriod = 14;
		stochSlowK = 3;
		stochSlowD = 3;
		// Only these flag slots are set; the other slots of the 36 keep their values.
		indicatorFlags[1] = true;
		indicatorFlags[2] = false;
		indicatorFlags[6] = true;
		indicatorFlags[8] = false;
		indicatorFlags[7] = true;
		indicatorFlags[4] = false;
		AppUtil.logTrace("mOptSubChart2[i] set default");
		// Slots 6 to 9 are left as they were.
		indicatorValues[0] = 12;
		indicatorValues[1] = 9;
		indicatorValues[2] = 14;
		indicatorValues[3] = 15;
		indicatorValues[4] = 13;
		indicatorValues[5] = 11;
		for (int i = 0; i < volumeVisible.length; ++i) {
			volumeVisible[i] = true;
		}
		fastParams[0] = 3.0F;
		fastParams[1] = 10.0F;
		slowParams[0] = 7.0F;
		slowParams[1] = 20.0F;
		rsiBounds[0] = 12;
		rsiBounds[1] = 6;
		cmfParams[0] = 15;
		cmfParams[1] = 9;
		axisMode = 2;
		williamsRPeriod = 14;
		stochPeriodD = 14;
		pviEmaPeriod = 100.0F;
		nviEmaPeriod = 100.0F;
		vptEmaPeriod = 0.0F;
		cciPeriod = 20.0F;
		cciConstant = 0.015F;
		pvoFast = 12.0F;
		pvoSlow = 26.0F;
		pvoSignal = 9.0F;
		vstopPeriod = 20.0F;
		vstopFactor = 2.0F;
		massIndexEmaPeriod = 9;
		massIndexSumPeriod = 25;
		stochSmoothing = 14;
		lineStyle = 5;
		priceStep = 25;
		bandWidth = 2.5F;
		bandUpper = 5F;
		bandLower = 10F;
		cfmPeriod = 20;
		widgetPeriod = 0;
		widgetMode = 0;
		// autoSave is true after a reset, while the constructor leaves it false.
		autoSave = true;
		saveOptions();
		saveOptions0();
	}

	/**
	 * Appends to groups without clearing them, and skips a read group whose label already exists
	 * case-insensitively. A missing file or any version other than 5 reads nothing.
	 */
	public void loadFavorites() {
		DataReader reader = FileStore.read(DataPaths.dataDir, "favorite.dat");
		int version = reader != null ? reader.readInt() : 0;
		if (reader != null && version == 5) {
			int count = reader.readInt();
			for (int i = 0; i < count; ++i) {
				NameRegistry group = new NameRegistry();
				group.readFrom(reader);
				// check duplicate
				boolean contain = false;
				for (int j = 0; j < groups.size(); ++j) {
					NameRegistry grp = groups.elementAt(j);
					if (grp.getLabel().equalsIgnoreCase(group.getLabel())) {
						contain = true;
						break;
					}
				}
				if (!contain)
					groups.addElement(group);
			}
		}
		// There is at least one favorite group after this call: "My Group" is added when the list
		// is empty.
		if (groups.size() == 0) {
			NameRegistry myGroup = new NameRegistry();
			myGroup.setLabel("My Group");
			groups.addElement(myGroup);
		}
	}

	/**
	 * The file must be version 1. Read sets are appended, and a label already present is skipped
	 * case-insensitively.
	 */
	public void loadFilterSets() {
		DataReader reader = FileStore.read(DataPaths.dataDir, "filtersets.dat");
		int version = reader != null ? reader.readInt() : 0;
		if (reader != null && version == 1) {
			int count = reader.readInt();
			for (int i = 0; i < count; ++i) {
				NameRegistry group = new NameRegistry();
				group.readFrom(reader);
				boolean contain = false;
				for (int j = 0; j < filterSets.size(); ++j) {
					if (filterSets.elementAt(j).getLabel().equalsIgnoreCase(group.getLabel()))
						contain = true;
				}
				if (!contain)
					filterSets.add(group);
			}
		}
	}

	/**
	 * Returns early, keeping the current values, when the file is missing or not version 4. The
	 * reads follow the order that saveOptions0 writes.
	 */
	public void loadOptions0() {
		DataReader reader = FileStore.read(DataPaths.dataDir, options0File);
		if (reader == null)
			return;
		int version = reader.readInt();
		if (version != 4)
			return;
		chartMode = reader.readInt();
		subchartMode = reader.readInt();
		subchartCount = reader.readInt();
		// A stored count of 0 becomes 1, so at least one subchart is laid out.
		if (subchartCount == 0)
			subchartCount = 1;
		for (int i = 0; i < subchartParams.length; ++i) {
			subchartParams[i] = reader.readInt();
		}
		// The remaining checks let a shorter file from an older layout load, with the missing
		// fields left at defaults.
		if (reader.remaining() > 0)
			subchartVisible = reader.readBoolean();
		else
			subchartVisible = true;
		if (reader.remaining() > 0) {
			for (int i = 0; i < 10; ++i) {
				indicatorValues[i] = reader.readInt();
				AppUtil.logTrace(String.format("mOptSubChart2 loadOptions0: %d = %d", i,
						indicatorValues[i]));
			}
		}
		if (reader.remaining() > 0) {
			favoriteName = reader.readString();
			layoutNote = reader.readString();
		}
		// Read without a remaining check. If this read throws, loadAll catches it and keeps the
		// fields read so far.
		showMarkers = reader.readBoolean();
	}

	/**
	 * A missing file or a version other than 4 resets only the main chart period and type, leaving
	 * indicatorIds as registered.
	 */
	public void loadOptions2() {
		DataReader reader = FileStore.read(DataPaths.dataDir, options2File);
		if (reader == null || reader.readInt() != 4) {
			mainChartType = ChartSeries.PERIOD_DAY;
			mainChartPeriod = ChartSeries.rangeC;
			return;
		}
		int count = reader.readInt();
		// A count of 30 or more leaves the registered list untouched, but the reads below still go
		// on from that position.
		if (count < 30) {
			indicatorIds.clear();
			for (int i = 0; i < count; ++i) {
				indicatorIds.push(reader.readInt());
			}
		}
		// Skipped int in the stored layout.
		reader.readInt();
		mainChartPeriod = reader.readInt();
		mainChartType = reader.readInt();
		// Checks the stored order against the registered ids and falls back to them if it does not
		// match.
		ensureSubchartIds();
	}

	/**
	 * A missing file, or any version other than 3, applies setDefaults, which also writes fresh
	 * option files. Otherwise each field is read in the exact order saveOptions writes it.
	 */
	public void loadOptions() {
		DataReader reader = FileStore.read(DataPaths.dataDir, optionsFile);
		if (reader == null)
			setDefaults();
		int version = reader != null ? reader.readInt() : 0;
		if (version != 3)
			setDefaults();
		else {
			bollingerPeriod = reader.readFloat();
			bollingerDeviation = reader.readFloat();
			emaFastPeriod = reader.readFloat();
			emaSlowPeriod = reader.readFloat();
			macdSignal = reader.readFloat();
			sarStep = reader.readFloat();
			sarMax = reader.readFloat();
			kParams[0] = reader.readFloat();
			kParams[1] = reader.readFloat();
			dParams[0] = reader.readFloat();
			dParams[1] = reader.readFloat();
			adxPeriod = reader.readFloat();
			adxSmooth = reader.readFloat();
			aroonPeriod = reader.readFloat();
			rocPeriod = reader.readFloat();
			williamsPeriod = reader.readFloat();
			mfiPeriod = reader.readFloat();
			cciSmooth = reader.readFloat();
			rsiSmooth = reader.readFloat();
			kPeriod = reader.readFloat();
			dPeriod = reader.readFloat();
			rsiPeriod = reader.readFloat();
			ichimokuTenkan = reader.readFloat();
			ichimokuKijun = reader.readFloat();
			ichimokuSpanB = reader.readFloat();
			// These four floats line up with the four zeros saveOptions writes and are discarded.
			reader.readFloat();
			reader.readFloat();
			reader.readFloat();
			reader.readFloat();
			for (int i = 0; i < 5; ++i) {
				levelVisible[i] = reader.readBoolean();
				levelValues[i] = reader.readFloat();
				levelScales[i] = reader.readFloat();
				// The stored color int is read and dropped, so levelColors keep their constructor
				// values.
				reader.readInt();
				subchartIntervals[i] = reader.readInt();
			}
			for (int i = 0; i < 36; ++i) {
				indicatorFlags[i] = reader.readBoolean();
			}
			// Three ints matching the three zeros saveOptions writes.
			for (int i = 0; i < 3; ++i) {
				reader.readInt();
			}
			volumeVisible[0] = reader.readBoolean();
			showLabels = reader.readBoolean();
			dataTimeoutMs = reader.readInt();
			showPriceLine = reader.readBoolean();
			updateIntervalMs = reader.readInt();
			showCross = reader.readBoolean();
			fetchTimeoutMs = reader.readInt();
			showVolume = reader.readBoolean();
			showLegend = reader.readBoolean();
			gridColor = reader.readInt();
			scaleFactor = reader.readFloat();
			fastParams[0] = reader.readFloat();
			fastParams[1] = reader.readFloat();
			slowParams[0] = reader.readFloat();
			slowParams[1] = reader.readFloat();
			rsiBounds[0] = reader.readFloat();
			rsiBounds[1] = reader.readFloat();
			cmfParams[0] = reader.readFloat();
			cmfParams[1] = reader.readFloat();
			gridVisible = reader.readBoolean();
			lineWidth = reader.readFloat();
			// A width of zero or less becomes 6.
			if (lineWidth <= 0)
				lineWidth = 6;
			lineAlpha = reader.readFloat();
			stochRsiPeriod = reader.readFloat();
			stochRsiSmoothing = reader.readFloat();
			showLine[0] = reader.readBoolean();
			levelStep = reader.readFloat();
			showFill[0] = reader.readBoolean();
			levelSpacing = reader.readFloat();
			showOutline[0] = reader.readBoolean();
			fillAlpha = reader.readFloat();
			showBand[0] = reader.readBoolean();
			outlineWidth = reader.readFloat();
			bbParams[0] = reader.readFloat();
			bbParams[1] = reader.readFloat();
			showSignal[0] = reader.readBoolean();
			momentumLength = reader.readFloat();
			envelopePeriod = reader.readFloat();
			reader.readBoolean();
			reader.readBoolean();
			reader.readBoolean();
			barSpacing = reader.readInt();
			barWidth = reader.readInt();
			if (reader.remaining() > 0)
				axisMode = reader.readInt();
			// Clamped to 0 through 6; a stored 9, or a missing value left at a bad number, becomes
			// 2.
			if (axisMode < 0 || axisMode > 6)
				axisMode = 2;
			// Stored as an int and widened back to float.
			williamsRPeriod = reader.readInt();
			if (williamsRPeriod == 0)
				williamsRPeriod = 14;
			stochPeriodD = reader.readFloat();
			if (stochPeriodD == 0)
				stochPeriodD = 14;
			fastStochPeriod = reader.readFloat();
			stochKSmooth = reader.readFloat();
			fullStochPeriod = reader.readFloat();
			stochSlowK = reader.readFloat();
			stochSlowD = reader.readFloat();
			// If either period is zero, all five stochastic values are reset together, so a file
			// with fastStochPeriod 0 and stochSlowK 5 ends with stochSlowK 3.
			if (fastStochPeriod == 0 || fullStochPeriod == 0) {
				fastStochPeriod = 14;
				stochKSmooth = 3;
				fullStochPeriod = 14;
				stochSlowK = 3;
				stochSlowD = 3;
			}
			// These five values may be absent in older files. A zero cciPeriod or cciConstant is
			// then replaced by 20 or 0.015.
			if (reader.remaining() > 0)
				pviEmaPeriod = reader.readFloat();
			if (reader.remaining() > 0)
				nviEmaPeriod = reader.readFloat();
			if (reader.remaining() > 0)
				vptEmaPeriod = reader.readFloat();
			if (reader.remaining() > 0)
				cciPeriod = reader.readInt();
			if (reader.remaining() > 0)
				cciConstant = reader.readFloat();
			if (cciPeriod == 0)
				cciPeriod = 20;
			if (cciConstant == 0)
				cciConstant = 0.015f;
			pvoFast = reader.readFloat();
			pvoSlow = reader.readFloat();
			pvoSignal = reader.readFloat();
			// pvoFast alone decides the reset: pvoFast 0 with pvoSlow 30 gives 12, 26 and 9.
			if (pvoFast == 0) {
				pvoFast = 12;
				pvoSlow = 26;
				pvoSignal = 9;
			}
			vstopPeriod = reader.readFloat();
			vstopFactor = reader.readFloat();
			// As with PVO, only the first value is tested, and the factor is reset with it.
			if (vstopPeriod == 0) {
				vstopPeriod = 20;
				vstopFactor = 2;
			}
			massIndexEmaPeriod = reader.readInt();
			massIndexSumPeriod = reader.readInt();
			if (massIndexEmaPeriod == 0) {
				massIndexEmaPeriod = 9;
				massIndexSumPeriod = 25;
			}
			stochSmoothing = reader.readInt();
			lineStyle = reader.readInt();
			// A zero stochSmoothing also resets lineStyle to 5, whatever was read for it.
			if (stochSmoothing == 0) {
				stochSmoothing = 14;
				lineStyle = 5;
			}
			priceStep = reader.readInt();
			if (priceStep == 0) {
				priceStep = 25;
			}
			// readFloatValue pairs with the writeFloatValue calls in saveOptions; the plain float
			// reads must not be swapped in.
			bandWidth = reader.readFloatValue();
			bandUpper = reader.readFloatValue();
			bandLower = reader.readFloatValue();
			// This zero check covers both bandWidth and envelopePeriod. When it fires, bandLower is
			// left as read.
			if (bandWidth == 0 || envelopePeriod == 0) {
				bandWidth = 2.5F;
				bandUpper = 10F;
				envelopePeriod = 14;
			}
			cfmPeriod = reader.readInt();
			if (cfmPeriod == 0)
				cfmPeriod = 20;
			widgetMode = reader.readInt();
			widgetPeriod = reader.readInt();
			autoSave = reader.readBoolean();
		}
	}

	public NameRegistry recentGroup;

	/**
	 * Ensures recentGroup exists, then fills it from group_recent.dat when present; the file holds
	 * a single group as written by addRecentSymbol.
	 */
	public void loadRecentGroup() {
		if (recentGroup == null) {
			recentGroup = new NameRegistry("Gần đây");
		}
		DataReader reader;
		reader = FileStore.read(DataPaths.dataDir, "group_recent.dat");
		if (reader != null) {
			recentGroup.readFrom(reader);
		}
	}

	public NameRegistry widgetGroup;

	/**
	 * Builds the widget group only when the stored widget_enable flag is true, which is the
	 * default, and marks it with status 8. When disabled, widgetGroup keeps whatever it held
	 * before.
	 */
	public void loadWidgetSetting() {
		if (GlobalData.getBoolean("widget_enable", true)) {
			widgetGroup = ActivityWidgetSetup.createDefaultGroup();
			widgetGroup.setStatus(8);
		}
	}

	/**
	 * Accepts only version 4 and reads the count and five ids in the order saveWidgetOptions
	 * writes. On failure the current values are kept.
	 */
	public void loadWidgetOptions() {
		DataReader reader = FileStore.read(DataPaths.dataDir, "options_widget.dat");
		if (reader == null || reader.readInt() != 4) {
			AppUtil.logTrace("widget managerLOAD failed");
			return;
		}
		widgetSubchartCount = reader.readInt();
		AppUtil.logTrace("widget manager load number of subchart: " + widgetSubchartCount);
		for (int i = 0; i < 5; ++i) {
			subchartIds[i] = reader.readInt();
			AppUtil.logTrace("widget manager LOAD subchart = " + subchartIds[i]);
		}
	}

	/**
	 * Version 3 file holding every share group, the widget group included.
	 */
	public void saveShareGroups() {
		DataWriter writer = new DataWriter(5 * 1024);
		writer.writeInt(3);
		int count = shareGroups.size();
		AppUtil.logTrace("sharegroup: " + count);
		writer.writeInt(count);
		for (int i = 0; i < count; ++i) {
			NameRegistry group = shareGroups.elementAt(i);
			group.writeTo(writer);
		}
		FileStore.write(writer, DataPaths.dataDir, "com/data/sharegroup.dat");
	}

	/**
	 * Writes every group, statusLocal ones included, as version 5, the format loadFavorites
	 * accepts.
	 */
	public void saveFavorites() {
		DataWriter writer = new DataWriter(5 * 1024);
		writer.writeInt(5);
		int count = groups.size();
		writer.writeInt(count);
		for (int i = 0; i < count; ++i) {
			NameRegistry group = groups.elementAt(i);
			group.writeTo(writer);
		}
		FileStore.write(writer, DataPaths.dataDir, "favorite.dat");
	}

	/**
	 * Version 1, the only version loadFilterSets reads.
	 */
	public void saveFilterSets() {
		DataWriter writer = new DataWriter(2 * 1024);
		writer.writeInt(1);
		int count = filterSets.size();
		writer.writeInt(count);
		for (int i = 0; i < count; ++i) {
			NameRegistry group = filterSets.elementAt(i);
			group.writeTo(writer);
		}
		FileStore.write(writer, DataPaths.dataDir, "filtersets.dat");
	}

	/**
	 * Field order must match loadOptions0: mode ints, subchart count and params, the visibility
	 * flag, ten indicator values, two strings, then showMarkers last.
	 */
	public void saveOptions0() {
		DataWriter writer = new DataWriter(100);
		writer.writeInt(4);// version
		writer.writeInt(chartMode);
		writer.writeInt(subchartMode);
		writer.writeInt(subchartCount);
		for (int i = 0; i < subchartParams.length; ++i) {
			writer.writeInt(subchartParams[i]);
		}
		writer.writeBoolean(subchartVisible);
		for (int i = 0; i < 10; ++i) {
			writer.writeInt(indicatorValues[i]);
			AppUtil.logTrace(String.format("mOptSubChart2[i] write: %d=%d", i, indicatorValues[i]));
		}
		writer.writeString(favoriteName);
		writer.writeString(layoutNote);
		writer.writeBoolean(showMarkers);
		FileStore.write(writer, DataPaths.dataDir, options0File);
	}

	/**
	 * Version 3 layout; each write has a matching read in loadOptions at the same position,
	 * including the placeholder zeros and falses, which loadOptions skips.
	 */
	public void saveOptions() {
		DataWriter writer = new DataWriter(2 * 1024);
		writer.writeInt(3);

		writer.writeFloat(bollingerPeriod);
		writer.writeFloat(bollingerDeviation);
		writer.writeFloat(emaFastPeriod);
		writer.writeFloat(emaSlowPeriod);
		writer.writeFloat(macdSignal);
		writer.writeFloat(sarStep);
		writer.writeFloat(sarMax);
		writer.writeFloat(kParams[0]);
		writer.writeFloat(kParams[1]);
		writer.writeFloat(dParams[0]);
		writer.writeFloat(dParams[1]);
		writer.writeFloat(adxPeriod);
		writer.writeFloat(adxSmooth);
		writer.writeFloat(aroonPeriod);
		writer.writeFloat(rocPeriod);
		writer.writeFloat(williamsPeriod);
		writer.writeFloat(mfiPeriod);
		writer.writeFloat(cciSmooth);
		writer.writeFloat(rsiSmooth);
		writer.writeFloat(kPeriod);
		writer.writeFloat(dPeriod);
		writer.writeFloat(rsiPeriod);
		writer.writeFloat(ichimokuTenkan);
		writer.writeFloat(ichimokuKijun);
		writer.writeFloat(ichimokuSpanB);
		// Placeholder floats that keep the layout aligned; loadOptions reads and drops them.
		writer.writeFloat(0);
		writer.writeFloat(0);
		writer.writeFloat(0);
		writer.writeFloat(0);

		for (int i = 0; i < 5; ++i) {
			writer.writeBoolean(levelVisible[i]);
			writer.writeFloat(levelValues[i]);
			writer.writeFloat(levelScales[i]);
			// Written for each level, though loadOptions discards this int on reading.
			writer.writeInt(levelColors[i]);
			writer.writeInt(subchartIntervals[i]);
		}
		AppUtil.logTrace("save SMA option");
		for (int i = 0; i < 36; ++i) {
			writer.writeBoolean(indicatorFlags[i]);
		}
		for (int i = 0; i < 3; ++i) {
			writer.writeInt(0);
		}
		writer.writeBoolean(volumeVisible[0]);
		writer.writeBoolean(showLabels);
		writer.writeInt(dataTimeoutMs);
		writer.writeBoolean(showPriceLine);
		writer.writeInt(updateIntervalMs);
		writer.writeBoolean(showCross);
		writer.writeInt(fetchTimeoutMs);
		writer.writeBoolean(showVolume);
		writer.writeBoolean(showLegend);
		writer.writeInt(gridColor);
		writer.writeFloat(scaleFactor);
		writer.writeFloat(fastParams[0]);
		writer.writeFloat(fastParams[1]);
		writer.writeFloat(slowParams[0]);
		writer.writeFloat(slowParams[1]);
		writer.writeFloat(rsiBounds[0]);
		writer.writeFloat(rsiBounds[1]);
		writer.writeFloat(cmfParams[0]);
		writer.writeFloat(cmfParams[1]);
		writer.writeBoolean(gridVisible);
		writer.writeFloat(lineWidth);
		writer.writeFloat(lineAlpha);
		writer.writeFloat(stochRsiPeriod);
		writer.writeFloat(stochRsiSmoothing);
		writer.writeBoolean(showLine[0]);
		writer.writeFloat(levelStep);
		writer.writeBoolean(showFill[0]);
		writer.writeFloat(levelSpacing);
		writer.writeBoolean(showOutline[0]);
		writer.writeFloat(fillAlpha);
		writer.writeBoolean(showBand[0]);
		writer.writeFloat(outlineWidth);
		writer.writeFloat(bbParams[0]);
		writer.writeFloat(bbParams[1]);
		writer.writeBoolean(showSignal[0]);
		writer.writeFloat(momentumLength);
		writer.writeFloat(envelopePeriod);
		// Three placeholder booleans that loadOptions skips.
		writer.writeBoolean(false);
		writer.writeBoolean(false);
		writer.writeBoolean(false);
		writer.writeInt(barSpacing);
		writer.writeInt(barWidth);
		writer.writeInt(axisMode);
		// Written as an int, so a fractional value is lost; 14.7 is saved as 14. cciPeriod and
		// priceStep below are truncated the same way.
		writer.writeInt((int) williamsRPeriod);
		writer.writeFloat(stochPeriodD);
		writer.writeFloat(fastStochPeriod);
		writer.writeFloat(stochKSmooth);
		writer.writeFloat(fullStochPeriod);
		writer.writeFloat(stochSlowK);
		writer.writeFloat(stochSlowD);
		writer.writeFloat(pviEmaPeriod);
		writer.writeFloat(nviEmaPeriod);
		writer.writeFloat(vptEmaPeriod);
		writer.writeInt((int) cciPeriod);
		writer.writeFloat(cciConstant);
		writer.writeFloat(pvoFast);
		writer.writeFloat(pvoSlow);
		writer.writeFloat(pvoSignal);
		writer.writeFloat(vstopPeriod);
		writer.writeFloat(vstopFactor);
		writer.writeInt(massIndexEmaPeriod);
		writer.writeInt(massIndexSumPeriod);
		writer.writeInt(stochSmoothing);
		writer.writeInt(lineStyle);
		writer.writeInt((int) priceStep);
		// Written with writeFloatValue, unlike the plain floats above, to match the readFloatValue
		// calls in loadOptions.
		writer.writeFloatValue(bandWidth);
		writer.writeFloatValue(bandUpper);
		writer.writeFloatValue(bandLower);
		writer.writeInt(cfmPeriod);
		writer.writeInt(widgetMode);
		writer.writeInt(widgetPeriod);
		writer.writeBoolean(autoSave);
		FileStore.write(writer, DataPaths.dataDir, optionsFile);
	}

	public Vector<NameRegistry> getFilterSets() {
		return filterSets;
	}

	/**
	 * Newest symbol first, at most 100 entries. A symbol already present is neither moved nor
	 * saved again.
	 */
	public void addRecentSymbol(String symbol) {
		if (recentGroup == null) {
			recentGroup = new NameRegistry("Gần đây");
		}
		if (!recentGroup.contains(symbol)) {
			recentGroup.addFirst(symbol);
			// limit the group size
			while (recentGroup.size() > 100) {
				String last = recentGroup.getAt(recentGroup.size() - 1);
				recentGroup.remove(last);
			}
			// save to file
			DataWriter writer = new DataWriter(10 * 1024);
			recentGroup.writeTo(writer);
			FileStore.write(writer, DataPaths.dataDir, "group_recent.dat");
		}
	}
	public boolean subchartVisible;
	Vector<NameRegistry> filterSets;
	public NameRegistry alarmTriggered;
	Vector<NameRegistry> indexGroups;

	/**
	 * Returns false and changes nothing when the label exists, compared case-insensitively.
	 * Otherwise it adds a filter-set group and saves the file at once.
	 */
	public boolean addFilterSet(String name) {
		for (int i = 0; i < filterSets.size(); ++i) {
			NameRegistry set = (NameRegistry) filterSets.elementAt(i);
			if (set.getLabel().equalsIgnoreCase(name))
				return false;
		}
		NameRegistry set = new NameRegistry(name);
		set.setStatus(NameRegistry.statusFilterSet);
		filterSets.add(set);
		saveFilterSets();
		return true;
	}

	/**
	 * Returns null for a null name and the first group that matchesLabel accepts otherwise. A new
	 * group is added to shareGroups but not saved here.
	 */
	public NameRegistry findOrCreateShareGroup(String name) {
		if(name == null) return null;
		for (int i = 0; i < shareGroups.size(); ++i) {
			NameRegistry group = shareGroups.elementAt(i);
			if (group.matchesLabel(name)) {
				return group;
			}
		}
		NameRegistry group = new NameRegistry(name);
		shareGroups.add(group);
		return group;
	}

	public void setSession(String session) {
		GlobalData.putIndexObject("session", session);
	}

	/**
	 * Saves at once, even when the set was not in the list.
	 */
	public void removeFilterSet(NameRegistry set) {
		filterSets.remove(set);
		saveFilterSets();
	}

	/**
	 * Creates the record index before the price board, and the alarm group before the alarms fill
	 * it. Each later load step runs in its own try block, so a corrupt file leaves that step's
	 * fields at their constructor or default values while the remaining steps still run.
	 */
	public void loadAll(Context context) {
		selectedIndex = 0;
		appContext = context;
		symbolIndex = new RecordStore(this);
		symbolIndex.loadShareIds();
		dataLoader = new PriceBoard(this);
		dataLoader.load();
		portfolio = new Portfolio();
		alarmGroup = new NameRegistry("Alarm");
		alarms = new AlarmStorage();
		alarms.fillGroup(alarmGroup);
		alertSettings = new AlarmController();
		loadFilterSets();

		// Any Throwable is swallowed here and in the blocks below.
		try {
			registerIndicators();
		} catch (Throwable e) {
		}
		try {
			loadOptions();
		} catch (Throwable e) {
		}
		try {
			loadOptions0();
		} catch (Throwable e) {
		}
		try {
			loadOptions2();
		} catch (Throwable e) {
		}
		// Not guarded; a missing or wrong-version file only logs and returns.
		loadWidgetOptions();
		try {
			loadFavorites();
			// The old widget group is removed before a new one is built, so a repeated loadAll
			// keeps only one widget group, at index 0.
			shareGroups.remove(widgetGroup);
			loadWidgetSetting();
			if (widgetGroup != null)
				shareGroups.insertElementAt(widgetGroup, 0);
		} catch (Throwable e) {
		}
	}

	/**
	 * Sends the encoded groups, portfolio and alarm group, then an init request. The listener
	 * ignores status and text callbacks, and a failure in the init request is only printed.
	 */
	public void syncWithServer(Activity activity) {
		NetProtocol proto = new NetProtocol(this, getServerUrl(), new NetProtocol.Listener() {
			@Override
			public void onStatus(int status) {
			}

			@Override
			public void onText(String text) {
			}
		});
		proto.sendBuffer(encodeState());
		try {
			proto.sendInitRequest();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A null reader or any version other than 1 or 5 leaves groups and portfolio unchanged.
	 */
	public void restoreState(DataReader reader) {
		int version = 0;
		if (reader != null)
			version = reader.readInt();
		// Accepts both version 5 and the version 1 written by encodeState. Groups whose status is
		// statusAlarm after reading are dropped. The favorites file is rewritten before the portfolio
		// section is read, so a failure after this point still leaves the new groups saved.
		if ((reader != null) && (version == 5 || version == 1)) {
			// load favorites
			groups.removeAllElements();
			// The portfolio is emptied before the marker check, so a buffer without the 658188
			// section leaves it empty.
			portfolio.clear();
			int count = reader.readInt();
			for (int i = 0; i < count; ++i) {
				NameRegistry group = new NameRegistry();
				group.readFrom(reader);
				if (group.getStatus() != NameRegistry.statusAlarm) {
					groups.addElement(group);
				}
			}
			saveFavorites();
			if (reader.remaining() > 0) {
				// marker before the portfolio list
				if (reader.readInt() == 658188) {
					count = reader.readInt();
					portfolio.clear();
					for (int j = 0; j < count; ++j) {
						String name = reader.readString();
						int start = reader.readInt();
						int buyPrice = reader.readInt();
						int quantity = reader.readInt();
						portfolio.add(name, start, buyPrice, quantity);
					}
					portfolio.sort();
				}
				// Consumes the int that follows the portfolio list or the marker check. The alarm
				// group that encodeState writes after its second marker is never read back here.
				reader.readInt();
			}
		}
	}

	/**
	 * Returns a message string for an empty name or an existing label, compared
	 * case-insensitively, and null on success. The new group is not written to favorite.dat here,
	 * unlike removeGroup.
	 */
	public String createGroup(String name) {
		if (name == null || name.length() == 0)
			return "Tên nhóm không hợp lệ.";
		for (int i = 0; i < groups.size(); ++i) {
			NameRegistry group = groups.elementAt(i);
			if (group.getLabel().equalsIgnoreCase(name))
				return "Nhóm đã tồn tại.";
		}
		NameRegistry group = new NameRegistry(name);
		group.setStatus(NameRegistry.statusUser);
		groups.add(group);
		return null;
	}

	/**
	 * Matches by identity, not by label, and rewrites favorite.dat even when the target was not
	 * found.
	 */
	public void removeGroup(NameRegistry target) {
		for (int i = 0; i < groups.size(); ++i) {
			NameRegistry group = (NameRegistry) groups.elementAt(i);
			if (group == target) {
				groups.remove(target);
				break;
			}
		}
		saveFavorites();
	}

	/**
	 * In memory only; neither file is rewritten.
	 */
	public void clearGroups() {
		shareGroups.removeAllElements();
		groups.removeAllElements();
	}

	public boolean showMarkers;
	public ObjectStack entries;
	public IntStack indicatorIds;

	/**
	 * Reads from the current singleton rather than this instance. Ids of 0 or less are skipped. A
	 * stock without a name takes it from its record, and is skipped when there is no record or its
	 * getId is 0.
	 */
	public Vector<ChartSeries> filterStocks(int days, boolean applyFilter) {
		Vector<ChartSeries> data = new Vector<ChartSeries>();
		ChartState state = ChartState.getInstance();
		RecordStore index = state.symbolIndex;

		int count = index.getRecordCount();
		int minVol = GlobalData.getInt("minvol", 5000);
		// The stored setting is divided by 1000, so the default of 100 gives a minimum close of
		// 0.1.
		float minPrice = GlobalData.getFloat("minprice", 100F)/1000;
		// History length to load: days 5 gives 10 bars, and days 20 gives 21.
		int length = (days < 10) ? 10 : (days + 1);
		for (int i = 0; i < count; ++i) {
			int id = index.getRecordValue(i);
			if(id == 242)
			{
				AppUtil.logTrace("242");
			}
			if (id <= 0)
				continue;
			ChartSeries stock = state.symbolIndex.getProductById(id);
			RecordView istock = state.dataLoader.lookupRecord(id, null);
			if (stock.name == null || stock.name.length() == 0) {
				if (istock == null || istock.getId() == 0)
					continue;
				stock.name = istock.getName();
			}
			if (applyFilter) {
				state.symbolIndex.fillProduct(stock, length);
				// Drops special products and stocks without a record or with a volume of zero or
				// less.
				if (stock == null || stock.isSpecial() || istock == null || istock.getVolume() <= 0)
					continue;
				// A stock is kept only if its 10-bar average volume reaches minVol and its close
				// at index days - 1 reaches minPrice; with defaults, an average of 4000 is
				// dropped.
				int vol = stock.averageVolume(10);
				float value = stock.getCloseAt(days - 1);
				if (vol < minVol || value < minPrice)
					continue;
				data.add(stock);
			} else
				data.add(stock);
		}
		return data;
	}

	/**
	 * Uses the stored server_url setting, or the built-in default when it is absent.
	 */
	public String getServerUrl() {
		return GlobalData.getStringOr("server_url", "http://chartserver.example:8888/SmaSrv/SSTK");
	}

	public NetProtocol createNetProtocol(NetProtocol.Listener listener) {
		return new NetProtocol(getServerUrl(), listener);
	}

	/**
	 * The branch order decides ties. Zero is tested first, so value 0 is white even when low is 0.
	 * With high 10, mid 4 and low 1, a value of 5 gives green, 3 gives red, and 4 gives yellow.
	 */
	public int colorForValue(float value, float high, float mid, float low) {
		int color;
		if (value == 0)
			color = 0xFFFFFFFF;
		else if (value == high)
			color = 0xFFFF00FF;
		else if (value == low)
			color = 0xFF00FFFF;
		else if (value > mid)
			color = 0xFF00FF00;
		else if (value < mid)
			color = 0xFFFF0000;
		else
			color = 0xFFFFFF00;
		return color;
	}

	public boolean hideMain;

	public boolean needsRefresh;

	/**
	 * Accepts every id.
	 */
	public boolean isValidIndicator(int indicatorId) {
		return true;
	}
	public int widgetSubchartCount;
	public int subchartIndexUnused;
	public int zoomLevel;
	/**
	 * Ten slots from the constructor; only indices 0 to 4 are persisted in options_widget.dat.
	 */
	public int[] subchartIds;
}
