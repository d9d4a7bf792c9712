/*
 * Refreshes the data behind the home-screen widget through a chain of server calls, then hands
 * drawing to UpdateWidgetService. onStart sets up storage, state and widget settings, reads the
 * widget id and the saved widget symbol, and starts updateCurrentPrice for a known symbol. Its
 * reply triggers updateHistory, whose reply saves the series and starts UpdateWidgetService with
 * the same widget id. Each step starts only from the previous request's onText callback, so the
 * order is always price, then history, then redraw.
 */
package com.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.NetProtocol;
import app.alarm.RecordView;
import app.ui.FileStore;
import app.ui.IntStack;
import app.util.AppUtil;

import java.io.File;

public class UpdateDataWidgetService extends Service {
    ChartState appState;
    /**
     * Read as a string extra in onStart and passed on unchanged to UpdateWidgetService.
     */
    String widgetId;

    /**
     * Uses the same external lanvedex folder fallback as the setup activity when no data directory
     * is set.
     */
    void initEnvironment(Context context) {
        FileStore.init(context);
        if (DataPaths.dataDir == null) {
            String appPath = context.getFilesDir().getAbsolutePath();
            File extDir = Environment.getExternalStorageDirectory();
            DataPaths.dataDir = extDir + "/Android/data/" + context.getPackageName() + "/files/lanvedex";
        }
        GlobalData.init(context);
    }

    void updateHistory(final ChartSeries series) {
        // once the history arrives, save it and let the widget redraw
        NetProtocol proto = new NetProtocol(ChartState.getInstance(),
                ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
            @Override
            public void onText(String err) {
                AppUtil.logTrace("widget update history done, start update service");
                series.saveShare();
                series.resetState();
                AppUtil.logTrace("widget update get share: " + series.getSelected() + " candle count = " + series.getCount());
                Intent intent = new Intent(getApplicationContext(), UpdateWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                getApplicationContext().startService(intent);
            }

            @Override
            public void onStatus(int status) {

            }
        });
        AppUtil.logTrace("widget update get share: " + series.getSelected() + " candle count = " + series.getCount());
        series.loadSave(false);
        // The series is loaded from storage first, so the request starts from its last saved flag.
        int startDate = series.getLastFlag();
        AppUtil.logTrace("widget update " + series.name + " startDate = " + startDate);
        RecordView ps = ChartState.getInstance().dataLoader.lookupRecord(series.getSelected(), null);
        // Without a quote record no request is sent, so the chain stops and the widget is not
        // redrawn.
        if (ps != null) {
            proto.sendShareRequest(series.getSelected(), startDate);
            proto.sendInitRequest();
        }
        else {
            AppUtil.logTrace("widget update: ps is NULL");
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent is only passed on to the superclass.
        if (intent == null) {
            super.onStart(intent, startId);
            return;
        }
        initEnvironment(getApplicationContext());
        appState = ChartState.initialize(this, false);
        appState.loadWidgetSetting();

        widgetId = intent.getStringExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
        String symbol = GlobalData.getString("widget_symbol");
        AppUtil.logTrace("widget update: symbol=" + symbol);
        // An empty or unknown symbol starts no requests.
        if (symbol != null && symbol.length() > 0) {
            final ChartSeries series = ChartState.getInstance().symbolIndex.getProductByName(symbol);
            if (series != null) {
                updateCurrentPrice(series);
            }
        }
        super.onStart(intent, startId);
    }
    void updateCurrentPrice(final ChartSeries series) {
        // fetch the latest price first, then the history
        NetProtocol proto = new NetProtocol(ChartState.getInstance(),
                ChartState.getInstance().getServerUrl(), new NetProtocol.Listener() {
            @Override
            public void onText(String err) {
                AppUtil.logTrace("widget update current price done: error = " + err);
                ChartState.getInstance().dataLoader.lookupRecordByName(series.name, null);
                updateHistory(series);
            }

            @Override
            public void onStatus(int status) {

            }
        });
        // The price request asks for this one symbol's code only.
        IntStack codes = new IntStack();
        codes.push(series.getSelected());
        proto.sendCodes(codes);
        proto.sendInitRequest();
    }

    /**
     * Returns null, so the service can't be bound and is driven only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
