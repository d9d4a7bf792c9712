/*
 * Manages one subchart slot inside a ViewGroup. It builds a ChartView for a chosen indicator type,
 * swaps it into the container and saves the choice into ChartState. In multiMode the choice goes
 * to subchartIds and is saved with the widget options; otherwise it goes to indicatorValues. It
 * also wires the indicator-picker button and the sub-count button. As an EventCallback it relays
 * chart events to the ChartScreen listener, translating ids in the 4000 range into subchart
 * changes.
 */
package app.chart;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.ui.IndicatorConfigDialog;
import app.alarm.ui.ListDialog;
import app.chart2.ChartScreen;
import app.chart3.AdxChart;
import app.chart3.AroonChart;
import app.chart3.ChartView;
import app.chart3.CfmChart;
import app.chart3.MacdView;
import app.chart3.OnBalanceVolumeChart;
import app.chart3.OscillatorView;
import app.chart3.PvoSigChart;
import app.chart3.StochRsiIndicator;
import app.chart3.StochasticIndicator;
import app.chart3.VolumeChart;
import app.chart3.WilliamsRChart;
import app.font.TextStyle;
import app.ui.EventCallback;
import app.util.AppUtil;

import lanvedex.framework.R;

/*
	this class shows a subchart with a button to select the indicator
 */
public class SubChartContainer implements EventCallback {

    ChartSeries share;
    int index;
    ChartView chart;

    ViewGroup container;
    Context context;
    ChartScreen listener;
    boolean showNums = false;
    boolean multiMode;

    /**
     * No chart exists until setSubchart runs, so invalidateChart must not be called before that.
     */
    public SubChartContainer(Context context, ViewGroup parent, int index, final ChartScreen listener) {
        this.index = index;
        this.context = context;
        this.container = parent;
        this.listener = listener;
        this.container.setBackgroundColor(0xffa0a0a0);
    }

    /**
     * Both flags are read only by setSubchart and showSubNumMenu, so they take effect on the next
     * call to either. Any chart already shown has its drawing disabled here.
     */
    public void setFlags(boolean showNums, boolean multiMode) {
        this.showNums = showNums;
        this.multiMode = multiMode;
        if (chart != null)
            chart.setDrawingDisabled(true);
    }

    public void showIndicatorPicker(View view) {
        // ids, titles and the boolean array below are parallel, with 24 entries each. ids[i] is
        // the chart type for titles[i] and is passed to createChart through setSubchart. Types
        // with no branch in createChart, such as 12 here, fall through to a VolumeChart.
        int ids[] = new int[]{
                26, 13, 38, 41, 36, 17, 39, 32, 37, 15, 9, 24, 31, 18, 14, 33, 10, 11, 21, 25, 29, 30, 34, 12
        };
        String titles[] = new String[]{
                "Accumulation Distri Line (ADL)",
                "Average Directional Index (ADX)",
                "Aroon indicator",
                "Aroon Oscillator",
                "Average True Range (ATR)",
                "Chaikin Oscillator",
                "Chaikin Flow Money",
                "Commodity Channel Index (CCI)",
                "Mass Index",
                "Money Flow Index (MFI)",
                "MACD",
                "On Balance Volume (OBV)",
                "Price and Volume Trend (PVT)",
                "Rate of Change (ROC)",
                "Relative Strength Index (RSI)",
                "William %R",
                "Stochastic Fast",
                "Stochastic Full",
                "StochRSI",
                "Triple Exponential Average (TRIX)",
                "Positive Volume Index (PVI)",
                "Negative Volume Index (NVI)",
                "Percentage Volume Oscillator (PVO)",
                "Volume"
        };
        final ListDialog dialog = new ListDialog("Indicator");
        dialog.addItems(ids, titles, new boolean[]{
                false, true, true, false, true, true, true, true, true, true, true, false, true, true, true, true, true, true, false, false, true, true, true, false});
        dialog.setListener(new ListDialog.ItemSelectListener() {
            @Override
            public void onConfig(int chartType) {
                showParamDialog(chartType);
            }

            @Override
            public void onSelect(int chartType) {
                // The new chart is built and stored before options are saved, and the dialog
                // closes only after both steps.
                setSubchart(chartType);
                ChartState.getInstance().saveOptions();
                dialog.dismiss();
            }
        });

        dialog.show(context);

    }

    void showParamDialog(int chartType) {
        IndicatorConfigDialog dlg = new IndicatorConfigDialog(context, new IndicatorConfigDialog.ConfigListener() {

            @Override
            public void onConfigChanged(boolean persist) {
                // Here this is the anonymous ConfigListener, not the container, so ChartScreen
                // sees that object as the sender of command 90.
                listener.handleEvent(this, 90, 0, null);
            }
        });
        dlg.handleCommand(chartType);
    }

    @Override
    public int onEvent(Object sender, int command, int id, Object data) {
        // For command 100, ids 2500 and 2501 are passed through unchanged. An id in [4000, 4100)
        // selects chart type id − 4000 and is then reported as 2501. For example, 4013 builds type
        // 13, an AdxChart. Other ids are ignored, and the method always returns 0.
        if (command == 100) {
            if ((id == 2500) || (id == 2501))
                listener.handleEvent(this, command, id, data);
            else if (id >= 4000 && id < 4100) {
                setSubchart(id - 4000);
                listener.handleEvent(this, command, 2501, null);
            }
        }
        if (command == 97)
            listener.handleEvent(this, command, id - 4000, data);
        return 0;
    }

    /**
     * The old view is removed first so the container never holds two charts. The new chart gets
     * the current share before it is added. Because addView places the chart last, on top, the
     * picker button and the count button are brought back to the front. The container must contain
     * both R.id.button_changeSubChart and R.id.button_sub_nums, because findViewById results are
     * dereferenced without a null check.
     */
    public void setSubchart(int chartType) {
        if (this.chart != null)
            this.container.removeView(this.chart);
        ChartView chart = this.createChart(chartType);
        chart.setShare(share);
        if (this.multiMode) {
            // index must be a valid position in subchartIds or indicatorValues, or the array store
            // throws.
            ChartState.getInstance().subchartIds[index] = chartType;
            ChartState.getInstance().saveWidgetOptions();
        } else {
            AppUtil.logTrace(String.format("mOptSubChart2: setSubchart %d = %d", index, chartType));
            ChartState.getInstance().indicatorValues[index] = chartType;
            ChartState.getInstance().saveOptions0();
        }
        this.chart = chart;
        this.container.addView(this.chart);
        this.container.bringChildToFront(this.container.findViewById(R.id.button_changeSubChart));
        // The click listener is reassigned on every call, so only the latest one is active.
        this.container.findViewById(R.id.button_changeSubChart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showIndicatorPicker(v);

            }
        });
        if (showNums) {
            this.container.findViewById(R.id.button_sub_nums).setVisibility(View.VISIBLE);
            this.container.bringChildToFront(this.container.findViewById(R.id.button_sub_nums));
            this.container.findViewById(R.id.button_sub_nums).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSubNumMenu(v);
                }
            });
            ((TextView) this.container.findViewById(R.id.button_sub_nums)).setText("" + (multiMode ? ChartState.getInstance().widgetSubchartCount : ChartState.getInstance().axisMode));
        } else
            this.container.findViewById(R.id.button_sub_nums).setVisibility(View.GONE);
    }

    /**
     * The share is kept for charts built later by setSubchart and is also pushed to the chart
     * currently shown.
     */
    public void setShare(ChartSeries share) {
        this.share = share;
        if (chart != null)
            chart.setShare(share);
    }

    public ChartView getChart() {
        return chart;
    }

    void showSubNumMenu(View v) {
        // Five choices are offered normally, but multiMode offers only the first three.
        int count = 5;
        final String titles[] = new String[]{
                "1 sub-indicator", "2 sub-indicators", "3 sub-indicators", "4 sub-indicators", "5 sub-indicators"
        };
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        if (this.multiMode)
            count = 3;
        for (int i = 0; i < count; i++) {
            popup.getMenu().add(titles[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String s = item.getTitle().toString();
                // The selected title is matched back to a number. "3 sub-indicators" has no branch
                // and keeps the default of 3.
                int n = 3;
                if (s.equals(titles[0]))
                    n = 1;
                else if (s.equals(titles[1]))
                    n = 2;
                else if (s.equals(titles[3]))
                    n = 4;
                else if (s.equals(titles[4]))
                    n = 5;
                if (multiMode) {
                    ChartState.getInstance().widgetSubchartCount = n;
                    ChartState.getInstance().saveWidgetOptions();
                } else
                    ChartState.getInstance().axisMode = n;
                // saveOptions runs in both modes, after saveWidgetOptions in multiMode. updateUi
                // then lets the screen react to the new count.
                ChartState.getInstance().saveOptions();
                listener.updateUi();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Maps a chart type to a ChartView subclass with an if-chain. Several types share
     * OscillatorView and differ only by setChartType. Any unmatched type, including 12, falls back
     * to VolumeChart. Every result shows a marker line.
     */
    ChartView createChart(int chartType) {
        ChartView ret = null;
        TextStyle font = ChartState.getInstance().getFontSmall();
        if (chartType == 20) {
            ret = new OscillatorView(context, font);
            ret.setChartType(20);
            ret.showMarkerLine = true;
        } else if (chartType == 25) {
            ret = new OscillatorView(context, font);
            ret.setChartType(25);
            ret.showMarkerLine = true;
        } else if (chartType == 24) {
            ret = new OnBalanceVolumeChart(context, font);
            ret.showMarkerLine = true;
        } else if (chartType == 9) {
            ret = new MacdView(context, font);
            ret.showMarkerLine = true;
        } else if (chartType == 37) {
            ret = new OscillatorView(context, font);
            ret.setChartType(37);
            ret.showMarkerLine = true;
        } else if (chartType == 15) {
            ret = new OscillatorView(context, font);
            ret.setChartType(15);
            ret.showMarkerLine = true;
        } else if (chartType == 14) {
            ret = new OscillatorView(context, font);
            ret.setChartType(14);
            ret.showMarkerLine = true;
        } else if (chartType == 33) {
            ret = new WilliamsRChart(context, font);
            ret.showMarkerLine = true;
        } else if (chartType == 13) {
            ret = new AdxChart(context, font);
            ret.showMarkerLine = true;
        } else if (chartType == 10) {
            ret = new StochasticIndicator(context, font, true);
            ret.showMarkerLine = true;
        } else if (chartType == 11) {
            ret = new StochasticIndicator(context, font, false);
            ret.showMarkerLine = true;
        } else if (chartType == 26) {
            ret = new OscillatorView(context, font);
            ret.setChartType(26);
            ret.showMarkerLine = true;
        } else if (chartType == 17) {
            ret = new OscillatorView(context, font);
            ret.setChartType(17);
            ret.showMarkerLine = true;
        } else if (chartType == 39) {
            ret = new CfmChart(context, font);
            ret.showMarkerLine = true;
        } else if (chartType == 18) {
            ret = new OscillatorView(context, font);
            ret.setChartType(18);
            ret.showMarkerLine = true;
        } else if (chartType == 21) {
            ret = new StochRsiIndicator(context, font);
            ret.setChartType(21);
            ret.showMarkerLine = true;
        } else if (chartType == 29) {
            ret = new OscillatorView(context, font);
            ret.setChartType(29);
            ret.showMarkerLine = true;
        } else if (chartType == 30) {
            ret = new OscillatorView(context, font);
            ret.setChartType(30);
            ret.showMarkerLine = true;
        } else if (chartType == 31) {
            ret = new OscillatorView(context, font);
            ret.setChartType(31);
            ret.showMarkerLine = true;
        } else if (chartType == 32) {
            ret = new OscillatorView(context, font);
            ret.setChartType(32);
            ret.showMarkerLine = true;
        } else if (chartType == 34) {
            ret = new PvoSigChart(context, font);
            ret.showMarkerLine = true;
        } else if (chartType == 36) {
            ret = new OscillatorView(context, font);
            ret.setChartType(36);
            ret.showMarkerLine = true;
        } else if (chartType == 38 || chartType == 41) {
            // 41 is the picker's Aroon oscillator, drawn by AroonChart as type 39
            ret = new AroonChart(context, font, chartType == 41 ? 39 : chartType);
            ret.showMarkerLine = true;
        }
        if (ret == null) {
            ret = new VolumeChart(context, font);
            ret.setListener(this);
            ret.showMarkerLine = true;
        }
        // Every chart, including the fallback, ends with the ChartScreen listener set here.
        ret.setListener(listener);
        return ret;
    }

    /**
     * Throws NullPointerException if called before the first setSubchart, since chart is still
     * null.
     */
    public void invalidateChart() {
        chart.invalidate();
    }
}
