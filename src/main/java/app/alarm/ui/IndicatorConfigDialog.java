/*
 * Presents editing forms for chart indicator parameters and writes accepted values into the shared
 * ChartState settings object. handleCommand records the indicator key in pendingKey and opens a
 * form of one to three fields through showConfigDialog, after which the per-indicator show method
 * prefills those fields from settings. Pressing OK runs applyDialogInput, which reads the fields
 * back, range-checks each value, stores those that pass, and then the caller saves options and
 * notifies the ConfigListener. Pivot points use their own layout with two popup menus and a toggle
 * instead of text fields. Validation failures are reported in a MessageDialog that calls back into
 * onEvent.
 */
package app.alarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.alarm.ChartState;
import app.ui.EventCallback;
import app.util.AppUtil;
import app.util.DensityUtil;
import lanvedex.framework.R;
import xframe.ui.MessageDialog;

public class IndicatorConfigDialog implements EventCallback {

    /**
     * Fired after settings have been saved; every call made from this class passes true.
     */
    public interface ConfigListener {
        void onConfigChanged(boolean paramChanged);
    }

    /**
     * Obtained once in the constructor; every form reads its initial values from this object and
     * applyDialogInput writes accepted values back into it.
     */
    ChartState settings;
    Context context;
    /**
     * Holds whichever dialog was opened last; the OK handlers dismiss it through this field, so
     * each new form replaces it.
     */
    AlertDialog dialog;
    ConfigListener listener;
    /**
     * Key of the indicator whose form is open. applyDialogInput chooses its branch by this value,
     * and both it and onEvent reset it to -1, after which no branch matches.
     */
    int pendingKey;
    /**
     * Edit boxes of the current form, filled by buildInputLayout at indexes 0 to fieldCount-1.
     * Slots past that count keep the views of an earlier, larger form, and the fourth slot is
     * never assigned in this class.
     */
    EditText[] inputFields = {null, null, null, null};

    public IndicatorConfigDialog(Context ctx, ConfigListener listener) {
        context = ctx;
        this.listener = listener;
        settings = ChartState.getInstance();
        DensityUtil.setLimit(200);
    }

    /**
     * Receives callbacks through EventCallback, including those from the MessageDialog that
     * applyDialogInput builds with this object as its callback. Command 125 with value 1 repeats
     * the apply, save and notify sequence; because applyDialogInput has already set pendingKey to
     * -1, a repeat matches no indicator branch and only the save and the notification take effect.
     * Command 126 clears pendingKey. The return value is 0 in every case.
     */
    @Override
    public int onEvent(Object app, int cmd, int value, Object data) {

        if (cmd == 125) {
            if (value == 1) {
                applyDialogInput();
                settings.saveOptions();
                listener.onConfigChanged(true);
            }
        }

        if (cmd == 126) {
            AppUtil.logTrace("------dismiss dialog");
            pendingKey = -1;
        }
        return 0;
    }

    /**
     * Parses field n as an int and returns 0 on any failure, such as empty text, non-digits,
     * overflow or a slot whose view was never built, because Throwable is caught. Ranges that
     * admit 0 therefore accept a blank field: a blank PVI field gives 0, which lies within 0 to
     * 500 and is stored.
     */
    int readInt(int n) {
        int res = 0;
        try {
            res = Integer.parseInt(inputFields[n].getText().toString());
        } catch (Throwable ex) {}
        return res;
    }

    /**
     * The key is stored before any form opens because the OK handler reads pendingKey to decide
     * which settings to update. A key missing from the lists below opens nothing but still
     * replaces pendingKey.
     */
    public void handleCommand(int key) {
        pendingKey = key;

        // Three separate if groups test disjoint keys, so each listed key opens exactly one form;
        // key 13 matches here and then falls through both later chains without another match.
        if (key == 13) showAdxConfig();
        if (key == 38) showAroonConfig();
        else if (key == 6) showBollingerConfig();
        else if (key == 17) showChaikinOscillatorConfig();
        else if (key == 39) showChaikinMoneyFlowConfig();
        else if (key == 33) showWilliamRConfig();
        else if (key == 8) showIchimokuConfig();
        else if (key == 9) showMacdConfig();
        else if (key == 15) showMfiConfig();
        else if (key == 7) showPsarConfig();
        else if (key == 18) showRocConfig();
        else if (key == 14) showRsiConfig();
        else if (key == 10) showStochasticFastConfig();
        else if (key == 11) showFullStochasticConfig();
        else if (key == 29) showPviConfig();
        else if (key == 30) showNviConfig();
        else if (key == 31) showVptConfig();
        else if (key == 32) showCciConfig();

        // This chain is independent of the one above; key 40 builds its own layout rather than
        // going through showConfigDialog.
        if (key == 36) showAtrConfig();
        else if (key == 37) showMassIndexConfig();
        else if (key == 35) showVolatilityStopConfig();
        else if (key == 34) showPvoConfig();
        else if (key == 28) showEnvelopesConfig();
        else if (key == 40) showPivotPointsConfig();

    }

    /**
     * The prefill calls must come after showConfigDialog, because building the layout is what
     * fills inputFields with this form's edit boxes; writing them after the dialog is shown works
     * because the views already exist.
     */
    void showBollingerConfig() {
        showConfigDialog("Bollinger config (14/2.0)", 2, new String[]{"Period", "Deviation"}, context);
        setIntField(0, (int)settings.bollingerPeriod);
        setFloatField(1, settings.bollingerDeviation);
    }

    void showCciConfig() {
        showConfigDialog("CCI property (0.015 / 20)", 2, new String[]{"Constant", "Loop back period"}, context);
        setFloatField(0, settings.cciConstant);
        setIntField(1, (int)settings.cciPeriod);
    }

    void showChaikinMoneyFlowConfig() {
        showConfigDialog("Chaikin Flow Money (14)", 1, new String[]{"CFM period"}, context);
        setIntField(0, settings.cfmPeriod);
    }


    /**
     * The Chaikin oscillator periods live in the first slot of fastParams and slowParams and are
     * cast to int for display.
     */
    void showChaikinOscillatorConfig() {
        showConfigDialog("Chaikin Oscillator (3/5)", 2, new String[]{"EMA1 of ADL", "EMA2 of ADL"}, context);
        setIntField(0, (int)settings.fastParams[0]);
        setIntField(1, (int)settings.slowParams[0]);
    }

    /**
     * Line-1 percentage lives in bandWidth and line-2 in bandUpper; both go through setFloatField
     * and so appear with two decimals.
     */
    void showEnvelopesConfig() {
        showConfigDialog("Moving Average Envelopes", 3, new String[]{"SMA period (14)", "%SMA of line 1 (2.5)", "%SMA of line 2 (5.0)"}, context);
        setIntField(0, (int) settings.envelopePeriod);
        setFloatField(1, settings.bandWidth);
        setFloatField(2, settings.bandUpper);
    }

    void showIchimokuConfig() {
        showConfigDialog("Ichimoku Kinko Hyo", 3, new String[]{"Period 1 (9)", "Period 2 (26)", "Period 3 (52)"}, context);
        setIntField(0, (int)settings.ichimokuTenkan);
        setIntField(1, (int)settings.ichimokuKijun);
        setIntField(2, (int)settings.ichimokuSpanB);
    }

    void showMacdConfig() {
        showConfigDialog("MACD (12/26/9)", 3, new String[]{"MACD Fast", "MACD Slow", "MACD Signal"}, context);
        setIntField(0, (int)settings.emaFastPeriod);
        setIntField(1, (int)settings.emaSlowPeriod);
        setIntField(2, (int)settings.macdSignal);
    }

    /**
     * The MFI period lives in kParams[0] and its EMA period in levelSpacing.
     */
    void showMfiConfig() {
        showConfigDialog("MFI config (14)", 2, new String[]{"Period", "EMA of MFI"}, context);
        setIntField(0, (int)settings.kParams[0]);
        setIntField(1, (int)settings.levelSpacing);
    }

    void showMassIndexConfig() {
        showConfigDialog("Mass Index (9, 25)", 2, new String[]{"Loopback for difference", "Loopback for summary"}, context);
        setIntField(0, settings.massIndexEmaPeriod);
        setIntField(1, settings.massIndexSumPeriod);
    }

    void showNviConfig() {
        showConfigDialog("NVI property", 1, new String[]{"EMA of NVI"}, context);
        setIntField(0, (int)settings.nviEmaPeriod);
    }

    /**
     * Both PSAR values are floats rounded to two decimals for display, so a stored step of 0.002
     * appears as "0.00".
     */
    void showPsarConfig() {
        showConfigDialog("PSAR (0.02/0.2)", 2, new String[]{"Step period", "Max step deviation"}, context);
        setFloatField(0, settings.sarStep);
        setFloatField(1, settings.sarMax);
    }

    void showPviConfig() {
        showConfigDialog("PVI property", 1, new String[]{"EMA of PVI"}, context);
        setIntField(0, (int)settings.pviEmaPeriod);
    }

    void showPvoConfig() {
        showConfigDialog("PVO (12/26/9)", 3, new String[]{"Fast EMA", "Slow EMA", "PVO Signal"}, context);
        setIntField(0, (int)settings.pvoFast);
        setIntField(1, (int)settings.pvoSlow);
        setIntField(2, (int)settings.pvoSignal);
    }

    void showVptConfig() {
        showConfigDialog("VPT property", 1, new String[]{"EMA of PVT"}, context);
        setIntField(0, (int)settings.vptEmaPeriod);
    }

    /**
     * Pivot points use a dedicated layout. The period and method are written to ChartState as soon
     * as a popup item is picked, while the toggle's state is copied only when OK is pressed.
     * applyDialogInput is not called from this dialog, so pendingKey 40 is never consumed there.
     */
    void showPivotPointsConfig() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_config_pivotpoints, null);

        View btn1 = layout.findViewById(R.id.pp_period);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPeriodMenu(v);
            }
        });

        String periodItems[] = {"1 week", "1 month"};
        // Stored values outside 0 to 1 are reset to 0 before indexing the label array, so a
        // widgetPeriod of 5 becomes 0 and the button reads "1 week".
        if (ChartState.getInstance().widgetPeriod < 0 || ChartState.getInstance().widgetPeriod > 1)
            ChartState.getInstance().widgetPeriod = 0;
        ((Button) btn1).setText(periodItems[ChartState.getInstance().widgetPeriod]);

        View btn2 = layout.findViewById(R.id.pp_method);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMethodMenu(v);
            }
        });

        String methodItems[] = {"Traditional (floor)", "DeMark", "Woodie", "Camarilla", "Fibonacci"};
        // Same clamp for the five methods: a stored mode of 7 becomes 0 and the button shows the
        // first entry.
        if (ChartState.getInstance().widgetMode < 0 || ChartState.getInstance().widgetMode > 4)
            ChartState.getInstance().widgetMode = 0;
        ((Button) btn2).setText(methodItems[ChartState.getInstance().widgetMode]);

        // Starts from the current autoSave flag; its checked state is read back only in the OK
        // handler below.
        final ToggleButton lineLabel = (ToggleButton)layout.findViewById(R.id.pp_line_label);
        lineLabel.setChecked(ChartState.getInstance().autoSave);
        lineLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        dialog = DialogHelper.showViewDialog(context, "Pivot Points", layout, "OK", "Cancel", new DialogHelper.IndexCallback() {
            @Override
            public void onSelected(int index) {
                // Index 1 is treated as OK: autoSave takes the toggle's state, options are saved
                // and the listener is notified. Any other index leaves autoSave unchanged, though
                // a period or method already picked from the menus stays applied.
                if (index == 1) {
                    ChartState.getInstance().autoSave = lineLabel.isChecked();
                    settings.saveOptions();
                    listener.onConfigChanged(true);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

    }

    /**
     * The ROC period lives in rsiBounds[0] and its EMA period in stochSmoothing.
     */
    void showRocConfig() {
        showConfigDialog("ROC config (12)", 2, new String[]{"Period", "EMA of ROC"}, context);
        setIntField(0, (int)settings.rsiBounds[0]);
        setIntField(1, (int)settings.stochSmoothing);
    }

    /**
     * The RSI period lives in dParams[0] and its EMA period in levelStep.
     */
    void showRsiConfig() {
        showConfigDialog("RSI config (14)", 2, new String[]{"Period", "EMA of RSI"}, context);
        setIntField(0, (int)settings.dParams[0]);
        setIntField(1, (int)settings.levelStep);
    }

    void showStochasticFastConfig() {
        showConfigDialog("Stochastic Fast", 2, new String[]{"Look-back period %K (default 14)", "SMA period of fast %K (default 3)"}, context);
        setIntField(0, (int)settings.fastStochPeriod);
        setIntField(1, (int)settings.stochKSmooth);
    }

    void showFullStochasticConfig() {
        showConfigDialog("Full Stochastic", 3, new String[]{"Look-back period of %K (default: 14)", "Smooth %K with period (default 3)", "SMA of smoothed %K (default 3)"}, context);
        setIntField(0, (int)settings.fullStochPeriod);
        setIntField(1, (int)settings.stochSlowK);
        setIntField(2, (int)settings.stochSlowD);
    }

    /**
     * The volatility stop period is a float field, so 20 is shown as "20.00" and read back with
     * readFloat.
     */
    void showVolatilityStopConfig() {
        showConfigDialog("Volatility STOP (20/2.0)", 2, new String[]{"Average True Range Loopback", "Multiply ATR by"}, context);
        setFloatField(0, settings.vstopPeriod);
        setFloatField(1, settings.vstopFactor);
    }

    void showWilliamRConfig() {
        showConfigDialog("William %R config (14)", 1, new String[]{"Period"}, context);
        setIntField(0, (int)settings.williamsRPeriod);
    }

    /**
     * Validates the open form's fields according to pendingKey. Each field is checked and stored
     * on its own, so valid fields are kept even when a sibling fails. errMsg and errTitle are
     * overwritten by every failure, so only the last failing field is reported: with MACD fast 0
     * and slow 500 both are rejected and the message quotes the slow range.
     */
    void applyDialogInput() {
        AppUtil.logTrace("onDialogClicked 4");

        String errMsg = null;
        String errTitle = null;

        // Both ADX tests use v >= 1 && v < 200, so 1 through 199 are accepted and 200 is rejected.
        if (pendingKey == 13) {

            int v0 = readInt(0);
            if (v0 >= 1 && v0 < 200) {
                settings.adxPeriod = v0;
            } else {
                errMsg = "ADX value must be in range: 1 - 200";
                errTitle = "ADX error";
            }

            int v1 = readInt(1);
            if (v1 >= 1 && v1 < 200) {
                settings.adxSmooth = v1;
            } else {
                errMsg = "ADX value must be in range: 1 - 200";
                errTitle = "ADX error";
            }

        }

        // The Aroon period is stored in priceStep and must be 1 through 199.
        if (pendingKey == 38) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 < 200) {
                settings.priceStep = v0;
            } else {
                errMsg = "Loopback value must be in range: 1 - 200";
                errTitle = "Aroon error";
            }
        }

        // The period must be 1 through 199; the deviation must be at least 0.1 and below 5.0, so
        // 4.99 is stored and 5.0 is rejected.
        if (pendingKey == 6) {
            int bb0 = readInt(0);
            float bb1 = readFloat(1);
            if (bb0 >= 1 && bb0 < 200)
                settings.bollingerPeriod = bb0;
            else {
                errMsg = "Bollinger period must be in range 1 - 200";
                errTitle = "Bollinger error";
            }
            if (bb1 >= 0.1 && bb1 < 5.0f) {
                settings.bollingerDeviation = bb1;
            } else {
                errTitle = "Bollinger error";
                errMsg = "Deviation must be in range: 0.1 - 5.0";
            }
        }

        // Each Chaikin EMA period must be 3 through 99; each of the two is stored independently.
        if (pendingKey == 17) {
            int v0 = readInt(0);
            if (v0 >= 3 && v0 < 100) {
                settings.fastParams[0] = v0;
            } else {
                errTitle = "Chaikin error";
                errMsg = "EMA values must be in range: 3 - 100";
            }

            int v1 = readInt(1);
            if (v1 >= 3 && v1 < 100) {
                settings.slowParams[0] = v1;
            } else {
                errTitle = "Chaikin error";
                errMsg = "EMA values must be in range: 3 - 100";
            }
        }

        if (pendingKey == 39) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 < 200) {
                settings.cfmPeriod = v0;
            } else {
                errTitle = "Chaikin Flow Money error";
                errMsg = "Period value must be in range: 1 - 200";
            }
        }

        // The test is inverted, rejecting values outside the range, so 1 through 200 inclusive are
        // accepted.
        if (pendingKey == 33) {
            int v0 = readInt(0);
            if (v0 < 1 || v0 > 200) {
                errTitle = "William &R error";
                errMsg = "Input value must be in range: 1 - 200";
            } else {
                settings.williamsRPeriod  = v0;
            }
        }

        // The three Ichimoku periods have inclusive upper limits of 100, 300 and 400 and are
        // checked separately, with no ordering enforced between them.
        if (pendingKey == 8) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 <= 100) {
                settings.ichimokuTenkan = v0;
            } else {
                errMsg = "Period value must be in range: 1 - 100";
                errTitle = "Ichimoku error";
            }

            int v1 = readInt(1);
            if (v1 >= 1 && v1 <= 300) {
                settings.ichimokuKijun = v1;
            } else {
                errMsg = "Period value must be in range: 1 - 300";
                errTitle = "Ichimoku error";
            }

            int v2 = readInt(2);
            if (v2 >= 1 && v2 <= 400) {
                settings.ichimokuSpanB = v2;
            } else {
                errMsg = "Period value must be in range: 1 - 400";
                errTitle = "Ichimoku error";
            }
        }

        // Fast accepts 1 to 100, slow 3 to 300, signal 3 to 100, all inclusive; no check ties fast
        // to slow, so fast 30 with slow 10 stores both.
        if (pendingKey == 9) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 <= 100) {
                settings.emaFastPeriod = v0;
            } else {
                errMsg = "Fast loop back must be in range: 1 - 100";
                errTitle = "MACD error";
            }

            int v1 = readInt(1);
            if (v1 >= 3 && v1 <= 300) {
                settings.emaSlowPeriod = v1;
            } else {
                errMsg = "Slow loop back must be in range: 3 - 300";
                errTitle = "MACD error";
            }

            int v2 = readInt(2);
            if (v2 >= 3 && v2 <= 100) {
                settings.macdSignal = v2;
            } else {
                errMsg = "Signal range should be: 1 - 100";
                errTitle = "MACD error";
            }

        }

        // The second MFI field accepts 0, so a blank entry parses to 0 and is stored.
        if (pendingKey == 15) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 <= 200) {
                settings.kParams[0] = v0;
            } else {
                errTitle = "MFI error";
                errMsg = "MFI period must be in range: 1 - 200";
            }

            int v2 = readInt(1);
            if (v2 >= 0 && v2 <= 30) {
                settings.levelSpacing = v2;
            } else {
                errTitle = "MFI error";
                errMsg = "EMA value must be in range: 0 - 30";
            }
        }

        // Both PSAR bounds are inclusive; an unparsable field gives 0, which fails both tests and
        // leaves the old value.
        if (pendingKey == 7) {
            float v0 = readFloat(0);
            if (v0 >= 0.002f && v0 <= 0.1f) {
                settings.sarStep = v0;
            } else {
                errTitle = "PSAR error";
                errMsg = "Step period must be in range: 0.002 - 0.1";
            }

            float v1 = readFloat(1);
            if (v1 >= 0.1f && v1 <= 0.3f) {
                settings.sarMax = v1;
            } else {
                errTitle = "PSAR error";
                errMsg = "Max step deviation must be in range: 0.1 - 0.3";
            }
        }

        // The period must be 1 to 200 and the EMA 0 to 30, both inclusive.
        if (pendingKey == 18) {
            int v0 = readInt(0);
            if (v0 < 1 || v0 > 200) {
                errTitle = "ROC error";
                errMsg = "ROS period must be in range: 1 - 200";
            } else {
                settings.rsiBounds[0] = v0;
            }

            int v1 = readInt(1);
            if (v1 < 0 || v1 > 30) {
                errTitle = "ROC error";
                errMsg = "EMA must be in range: 0 - 30";
            } else {
                settings.stochSmoothing = v1;
            }
        }

        // The period must be 1 to 200 and the EMA 0 to 200; a blank EMA field gives 0 and is
        // stored.
        if (pendingKey == 14) {
            int v0 = readInt(0);
            if (v0 < 1 || v0 > 200) {
                errTitle = "RSI error";
                errMsg = "RSI loop back must be in range: 1 - 200";
            } else {
                settings.dParams[0] = v0;
            }

            int v2 = readInt(1);
            if (v2 < 0 || v2 > 200) {
                errTitle = "RSI error";
                errMsg = "EMA must be in range: 0 - 200";
            } else {
                settings.levelStep = v2;
            }
        }

        // Both fast stochastic values must be 1 to 200 inclusive.
        if (pendingKey == 10) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 <= 200) {
                settings.fastStochPeriod = v0;
            } else {
                errTitle = "StochasticF error";
                errMsg = "Period %K must be in range: 1 - 200";
            }

            int v1 = readInt(1);
            if (v1 >= 1 && v1 <= 200) {
                settings.stochKSmooth = v1;
            } else {
                errTitle = "StochasticF error";
                errMsg = "%D must be in range: 1 - 200";
            }
        }

        // Each of the three values must be 1 to 200 inclusive and is stored on its own.
        if (pendingKey == 11) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 <= 200) {
                settings.fullStochPeriod = v0;
            } else {
                errMsg = "%K must be in range: 1 - 200";
                errTitle = "Full Stochastic error";
            }

            int v1 = readInt(1);
            if (v1 >= 1 && v1 <= 200) {
                settings.stochSlowK = v1;
            } else {
                errTitle = "Full Stochastic error";
                errMsg = "%D must be in range: 1 - 200";
            }

            int v2 = readInt(2);
            if (v2 >= 1 && v2 <= 200) {
                settings.stochSlowD = v2;
            } else {
                errTitle = "Full Stochastic error";
                errMsg = "%D must be in range: 1 - 200";
            }
        }

        // Accepts 0 to 500 inclusive, so a blank field stores 0.
        if (pendingKey == 29) {
            int v0 = readInt(0);
            if (v0 < 0 || v0 > 500) {
                errTitle = "PVI property";
                errMsg = "EMA must be in range: 0 - 500";
            } else {
                settings.pviEmaPeriod = v0;
            }
        }

        // Accepts 0 to 100 inclusive.
        if (pendingKey == 31) {
            int v0 = readInt(0);
            if (v0 < 0 || v0 > 100) {
                errTitle = "PVT property";
                errMsg = "EMA must be in range: 0 - 100";
            } else {
                settings.vptEmaPeriod = v0;
            }
        }

        // The constant is read as a float and must be 0 to 10; the period is read as an int and
        // must be 0 to 150.
        if (pendingKey == 32) {
            float v0 = readFloat(0);
            if (v0 >= 0.0f && v0 <= 10.0f) {
                settings.cciConstant = v0;
            } else {
                errTitle = "CCI property";
                errMsg = "The Constant mus be in range: 0 - 10";
            }

            int v1 = readInt(1);
            if (v1 < 0 || v1 > 150) {
                errTitle = "CCI property";
                errMsg = "Loop back period must be in range: 0 - 150";
            } else {
                settings.cciPeriod = v1;
            }
        }

        // The difference loopback must be 1 to 100 and the summary loopback 1 to 250.
        if (pendingKey == 37) {
            int v0 = readInt(0);
            if (v0 < 1 || v0 > 100) {
                errTitle = "Mass Index property";
                errMsg = "Loopback for difference must be in range: 1 - 100";
            } else {
                settings.massIndexEmaPeriod = v0;
            }

            int v1 = readInt(1);
            if (v1 < 1 || v1 > 250) {
                errTitle = "Mass Index property";
                errMsg = "Loopback for summary must be in range: 1 - 250";
            } else {
                settings.massIndexSumPeriod = v1;
            }
        }

        // Accepts 0 to 500 inclusive, like PVI.
        if (pendingKey == 30) {
            int v0 = readInt(0);
            if (v0 < 0 || v0 > 500) {
                errTitle = "NVI property";
                errMsg = "EMA must be in range: 0 - 500";
            } else {
                settings.nviEmaPeriod = v0;
            }
        }

        // Fast accepts 1 to 100, slow 3 to 300 and signal 1 to 100, each stored independently.
        if (pendingKey == 34) {
            int v0 = readInt(0);
            if (v0 >= 1 && v0 <= 100) {
                settings.pvoFast = v0;
            } else {
                errTitle = "PVO error";
                errMsg = "Fast loop back must be in range: 1 - 100";
            }

            int v1 = readInt(1);
            if (v1 >= 3 && v1 <= 300) {
                settings.pvoSlow = v1;
            } else {
                errTitle = "PVO error";
                errMsg = "Slow loop back must be in range: 3 - 100";
            }

            int v2 = readInt(2);
            if (v2 >= 1 && v2 <= 100) {
                settings.pvoSignal = v2;
            } else {
                errTitle = "MACD error";
                errMsg = "Signal range should be:1  - 100";
            }
        }

        // Only this group is joined with keys 36 and 28 by else-if; since pendingKey holds a
        // single value, the chaining skips nothing that could otherwise match.
        if (pendingKey == 35) {
            float v0 = readFloat(0);
            // The loopback must be at least 0 and below 100, so 99.5 is stored and 100 is
            // rejected; the multiplier must be 0.1 to 10 inclusive.
            if (v0 >= 0.0f && v0 < 100.0f) {
                settings.vstopPeriod = v0;
            } else {
                errTitle = "VSTOP error";
                errMsg = "Loopback value must be in range: 0 - 100";
            }

            float v1 = readFloat(1);
            if (v1 >= 0.1f && v1 <= 10.0f) {
                settings.vstopFactor = v1;
            } else {
                errTitle = "VSTOP error";
                errMsg = "Multiply value must be in rage: 0.1 - 10.0";
            }
        } else if (pendingKey == 36) {
            int v0 = readInt(0);
            // Rejects values of 0 or less and 100 or more, so 1 through 99 are stored; these two
            // fields are the ones showAtrConfig reads back.
            if (v0 <= 0 || v0 >= 100) {
                errTitle = "ATR error";
                errMsg = "Loopback value must be in range: 0 - 100";
            } else {
                settings.stochSmoothing = v0;
            }

            int ll = readInt(1);
            if (ll <= 0 || ll >= 100) {
                errTitle = "ATR error";
                errMsg = "EMA's loopback value must be in range: 0 - 100";
            } else {
                settings.lineStyle = ll;
            }
        } else if (pendingKey == 28) {
            // The period must be 1 to 199, and each percentage at least 0 and below 30.
            int v0 = readInt(0);
            if (v0 <= 0 || v0 >= 200) {
                errMsg = "Period must be in range: 1-200";
                errTitle = "Envelopes error";
            } else {
                settings.envelopePeriod = v0;
            }

            float v1 = readFloat(1);
            if (v1 >= 0.0f && v1 < 30.0f) {
                settings.bandWidth = v1;
            } else {
                errMsg = "%SMA of line-1 must be in range: 0-30";
                errTitle = "Envelopes error";
            }

            float v2 = readFloat(2);
            if (v2 >= 0.0f && v2 < 30.0f) {
                settings.bandUpper = v2;
            } else {
                errMsg = "%SMA of line-2 must be in range: 0-30";
                errTitle = "Envelopes error";
            }
        }

        // Cleared before the error dialog appears, so a later 125 callback cannot reapply these
        // fields; at most one message is shown however many fields failed.
        pendingKey = -1;
        if (errMsg != null) {
            (new MessageDialog(context, this, errTitle, errMsg, "OK")).show();
        }
    }

    /**
     * Prefills from stochSmoothing and lineStyle, the same fields the ATR branch of
     * applyDialogInput writes.
     */
    void showAtrConfig() {
        showConfigDialog("ATR property (14/5)", 2, new String[]{"Loop back period", "EMA period"}, context);
        setIntField(0, settings.stochSmoothing);
        setIntField(1, settings.lineStyle);
    }

    /**
     * Both ADX periods are cast to int for display.
     */
    void showAdxConfig() {
        showConfigDialog("ADX config", 2, new String[]{"ADX loop back", "DMI loop back"}, context);
        setIntField(0, (int)settings.adxPeriod);
        setIntField(1, (int)settings.adxSmooth);
    }

    /**
     * Lists the periods as menu titles and maps the chosen title back to its index, which becomes
     * widgetPeriod and the button label. The list must match periodItems in showPivotPointsConfig
     * because both are indexed by widgetPeriod.
     */
    void showPeriodMenu(final View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        final String items[] = {"1 week", "1 month"};
        for (String st : items)
            popup.getMenu().add(st);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String clicked = item.getTitle().toString();
                int n = 0;
                while (n < items.length) {
                    // compareTo returning 0 means the titles are equal; the loop returns on the
                    // first match.
                    if (clicked.compareTo(items[n]) == 0) {
                        ChartState.getInstance().widgetPeriod = n;
                        ((Button) anchor).setText(items[ChartState.getInstance().widgetPeriod]);
                        return true;
                    }
                    n ++;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Mirrors readInt: any parse failure yields 0.0, and any text Float.parseFloat accepts, such
     * as "1e-2", is taken as that number.
     */
    float readFloat(int n) {
        float res = 0;
        try {
            res = Float.parseFloat(inputFields[n].getText().toString());
        } catch (Throwable ex) {}
        return res;
    }

    /**
     * Same scheme as the period menu; the order must match methodItems because widgetMode indexes
     * both arrays.
     */
    void showMethodMenu(final View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        final String items[] = {"Traditional (floor)", "DeMark", "Woodie", "Camarilla", "Fibonacci"};

        for (String st : items)
            popup.getMenu().add(st);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String inp = item.getTitle().toString();
                int n = 0;
                // The scan continues after a match, but the titles are distinct, so at most one
                // update happens.
                while (n < items.length) {
                    if (inp.compareTo(items[n]) == 0)
                    {
                        ChartState.getInstance().widgetMode = n;
                        ((Button)anchor).setText(items[ChartState.getInstance().widgetMode]);
                    }
                    n ++;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Chooses the layout by count: 1 and 2 get their own layouts and any other value gets the
     * three-field one. Views are wired only for counts 1 to 3, and titles must hold at least
     * fieldCount entries.
     */
    View buildInputLayout(int fieldCount, String[] titles, Context context) {

        int layoutId = fieldCount == 1? R.layout.dialog_config1:
        (fieldCount == 2? R.layout.dialog_config2: R.layout.dialog_config3);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(layoutId, null);

        if (fieldCount == 1) {
            inputFields[0] = (EditText) layout.findViewById(R.id.field0);
            ((TextView) layout.findViewById(R.id.title0)).setText(titles[0]);
        }

        if (fieldCount == 2) {
            inputFields[0] = (EditText) layout.findViewById(R.id.field0);
            ((TextView) layout.findViewById(R.id.title0)).setText(titles[0]);

            inputFields[1] = (EditText) layout.findViewById(R.id.field1);
            ((TextView) layout.findViewById(R.id.title1)).setText(titles[1]);
        }

        if (fieldCount == 3) {
            inputFields[0] = (EditText) layout.findViewById(R.id.field0);
            ((TextView) layout.findViewById(R.id.title0)).setText(titles[0]);

            inputFields[1] = (EditText) layout.findViewById(R.id.field1);
            ((TextView) layout.findViewById(R.id.title1)).setText(titles[1]);

            inputFields[2] = (EditText) layout.findViewById(R.id.field2);
            ((TextView) layout.findViewById(R.id.title2)).setText(titles[2]);
        }
        return layout;
    }

    void showAroonConfig() {
        showConfigDialog("Aroon config", 1, new String[]{"Aroon period"}, context);
        setIntField(0, (int) settings.priceStep);
    }

    /**
     * Building the layout refreshes inputFields before the dialog is shown. Index 1 runs apply,
     * save and notify even when some values were rejected, since applyDialogInput stores only the
     * fields that pass and reports the rest; other indexes do nothing here.
     */
    void showConfigDialog(String title, int fieldCount, String[] mapTitles, Context context) {
        dialog = DialogHelper.showViewDialog(context, title, buildInputLayout(fieldCount, mapTitles, context), "OK", "Cancel", new DialogHelper.IndexCallback() {
            @Override
            public void onSelected(int n) {
                if (n == 1) {
                    applyDialogInput();
                    settings.saveOptions();
                    listener.onConfigChanged(true);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Concatenation gives plain decimal text, such as 14 becoming "14", which readInt parses back
     * unchanged.
     */
    void setIntField(int n, int val) {
        (inputFields[n]).setText("" + val);
    }

    /**
     * %.2f rounds to two places using the default locale, so 2.0 becomes "2.00".
     */
    void setFloatField(int n, float val) {
        String st = String.format("%.2f", val);
        (inputFields[n]).setText(st);
    }

}
