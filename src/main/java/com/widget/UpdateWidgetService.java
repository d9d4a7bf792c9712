/*
 * Renders the widget's RemoteViews in two stages. updateWidgetViews is a static, immediate pass:
 * it wires the three buttons back to LanvedexWidgetProvider and can show a bundled placeholder
 * image. onStart is reached from onUpdate. It checks the symbol saved under "widget_symbol"
 * against the default group and asks ActivityWidgetSetup to save a chart image; its callback then
 * schedules refreshWidget half a second later. refreshWidget reloads the symbol's series, formats
 * the change between the last two closes, and pushes the final views with the saved chart bitmap.
 */
package com.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import app.chart2.ChartScreen;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.NameRegistry;

import app.ui.DataReader;
import app.ui.FileStore;
import app.util.AppUtil;

import lanvedex.framework.R;

public class UpdateWidgetService extends Service {
		
	/**
	 * Used only as a started service, so no binder is offered.
	 */
	@Override
	public IBinder onBind(Intent arg0) {return null;}
	
	/**
	 * img acts as a mode: null leaves the layout's own content, a string starting with "Refresh"
	 * shows refresh.png, and any other string shows gonext.png.
	 */
	static void updateWidgetViews(String widgetId, String img, Context context) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// widgetNum is the request code of all three PendingIntents; they stay distinct because
		// their actions differ.
		int widgetNum = AppUtil.parseIntLenient(widgetId);
		
		Intent intent = new Intent(context, LanvedexWidgetProvider.class);
		intent.setAction("ACTION_LAUNCH_WIDGET");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetNum, intent, 0);				
		updateViews.setOnClickPendingIntent(R.id.widget_launch_setting, pendingIntent);
						
		Intent intent1 = new Intent(context, LanvedexWidgetProvider.class);
		intent1.setAction("ACTION_GO_NEXT");
		intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
		PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, widgetNum, intent1, 0);				
		updateViews.setOnClickPendingIntent(R.id.widget_next_symbol, pendingIntent1);
		
		Intent intent2 = new Intent(context, LanvedexWidgetProvider.class);
		intent2.setAction("ACTION_REFRESH");
		intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
		PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, widgetNum, intent2, 0);
		updateViews.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent2);
		
		if(img != null){
    		// Hides the background, the button labels and the divider so the placeholder image
    		// stands alone.
    		updateViews.setViewVisibility(R.id.ui_background, View.GONE);    	
    		updateViews.setTextViewText(R.id.widget_next_symbol, ""); 
    		updateViews.setTextViewText(R.id.widget_refresh, ""); 			
			updateViews.setViewVisibility(R.id.widget_sep_vertical, View.INVISIBLE);	
			
			DataReader data;
			if (img.indexOf("Refresh") == 0) {
				data = FileStore.readAsset("refresh.png");
			} else {
				data = FileStore.readAsset("gonext.png");
			}
			Bitmap bmp = BitmapFactory.decodeByteArray(data.getBytes(), 0, data.length());
		    updateViews.setImageViewBitmap(R.id.widget_image, bmp);
		 }

	    // Updating by ComponentName replaces the views of every widget from this provider, so
	    // widgetId only affects the button intents.
	    ComponentName widget = new ComponentName( context, LanvedexWidgetProvider.class);   
	    AppWidgetManager awm = AppWidgetManager.getInstance(context);
	    awm.updateAppWidget(widget, updateViews);
	}
	/**
	 * The Handler is bound to the calling thread's looper, and it runs refreshWidget 500 ms after
	 * the call.
	 */
	void updateWidgetDelayed(final String widgetId, final String img, final Context context){		
		Handler h = new Handler();
		h.postDelayed(new Runnable() {public void run() {refreshWidget(widgetId, img, context);}}, 500);		
	}
	
	// Drops the first two dot-separated parts of the symbol, if there are more than two
	public String stripSymbolPrefix (String symbol) {
		// split takes a regular expression, so the dot is bracketed; for example "A.B.C.D" gives
		// "C.D", and "A.B" is returned unchanged.
		String[] parts = symbol.split("[.]");
		if (parts.length > 2) {
			String stripped = "";
			for (int i = 2; i < parts.length; i++) {
				if (i == 2)
					stripped = parts[i];
				else
					stripped = stripped + "." + parts[i];
			}
			return stripped;
		}
		return symbol;
	}

	@Override 
	public void onStart(Intent intent, int startId) {
		// The system may restart the service with a null intent, and then there is nothing to
		// update.
		if (intent == null) {
			return;
		}
		initData(this.getApplicationContext());
		final String widgetId = 
			intent.getStringExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
				
		// The symbol comes from shared storage, not from the intent; a symbol no longer in the
		// default group is treated as none.
		String symbol = GlobalData.getString("widget_symbol");
		AppUtil.logTrace("widget update: symbol=" + symbol);
		
		if(symbol.length() > 0){
			NameRegistry group = ActivityWidgetSetup.createDefaultGroup();
			if(!group.contains(symbol))
				symbol = "";
		}
		// With no symbol, only the buttons are wired and the layout's default content is kept.
		if(symbol.length() == 0)
			updateWidgetViews(widgetId, null, UpdateWidgetService.this.getApplicationContext());
		else{ 
					// The rest of the update continues in this callback, which also stops the
					// service.
					ActivityWidgetSetup.saveChartImage(
							UpdateWidgetService.this.getApplicationContext(), 
							symbol, new ChartScreen.WidgetSaveCallback(){
								@Override
								public void onSaved(String savedImg) {
									updateWidgetDelayed(widgetId, savedImg, 
											UpdateWidgetService.this.getApplicationContext());
									onUpdateFinished(UpdateWidgetService.this.getApplicationContext());
									UpdateWidgetService.this.stopSelf();
								}					
							});
		}
		
        super.onStart(intent, startId);
	}
	
	void onUpdateFinished(Context ct) {	}
	
	void initData(Context ct) {
		// The data directory is set only once per process, for example
		// "<external>/Android/data/<package>/files/lanvedex".
		if (DataPaths.dataDir == null) {
            ct.getFilesDir().getAbsolutePath();
            DataPaths.dataDir = Environment.getExternalStorageDirectory() 
            	+ "/Android/data/" + ct.getPackageName() + "/files/lanvedex";
        }
		// The returned state is not kept here; refreshWidget reaches it through
		// ChartState.getInstance().
		ChartState.initialize(this, false);
        GlobalData.init(this);
	}
	/**
	 * imgPath is a file path delivered by the save callback, unlike the asset selector that
	 * updateWidgetViews takes.
	 */
	void refreshWidget(String widgetId, String imgPath, Context context){
		AppUtil.logTrace("============UPDATE WIDGET=========");
		RemoteViews updateViews = 
			new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		int widgetNum = AppUtil.parseIntLenient(widgetId);
        
		String symbol;
        
        symbol = GlobalData.getString("widget_symbol");

        int clrQuote = Color.WHITE;
        String quoteText = "";
        // Without a symbol, the title and quote lines keep whatever the layout defines.
        if(symbol.length() > 0){    	  
	    	ChartSeries series = 
	    		ChartState.getInstance().symbolIndex.getProductByName(symbol);
	    	// An unknown series ends the refresh before any views are pushed, so the placeholder
	    	// stays on screen.
	    	if(series != null)
	    		series.loadSave(true);
	    	else
	    		return;
	    	series.setCurrentToEnd();
	    	
	    	AppUtil.logTrace("============UPDATE WIDGET: loadShareFromFile: " + series.getCount());
	    	if(series != null && series.getCount() > 0){
		    	int cnt = series.getCount();
		    	// At least three points are needed; with fewer, the quote text stays empty and
		    	// white.
		    	if(cnt > 2){
		    		float cur = series.getCurrentValue();
		    		// Change between the last two closes: closes of 50 and then 51 give dif 1 and
		    		// per 100*1/50 = 2, shown as "(+1.00; +2.00%)" in green.
		    		float dif = series.getCloseAt(cnt-1) - series.getCloseAt(cnt-2);
		    		// A zero or negative previous close would break the percentage, so no quote is
		    		// produced.
		    		if(series.getCloseAt(cnt-2) > 0){
		    			float per = 100*dif/series.getCloseAt(cnt-2);
		    			
		    			if(dif > 0){
		        			quoteText = String.format(
		        					"%.2f (+%.2f; +%.2f%%)", cur, dif, per); 
		        			clrQuote = Color.GREEN;
		    			}
		        		else{
		        			quoteText = String.format(
		        					"%.2f (%.2f; %.2f%%)", cur, dif, per);     			
		        			clrQuote = Color.RED;
		        		}
		    		}
		    	}
	    	}
	    	AppUtil.logTrace("============UPDATE WIDGET: "+quoteText);
		        
	        symbol = stripSymbolPrefix(symbol);
	        updateViews.setTextViewText(R.id.widget_symbol_title, symbol);
		    updateViews.setTextViewText(R.id.widget_symbol_info, quoteText);
		    updateViews.setTextColor(R.id.widget_symbol_info, clrQuote);
        } else {
        	AppUtil.logTrace("============UPDATE WIDGET: loadShareFromFile: 0 candle");
        }
        
		AppUtil.logTrace("============UPDATE WIDGET=========2");		
        // The button intents are built again because this RemoteViews replaces the earlier one as
        // a whole.
        Intent intent = new Intent(context, LanvedexWidgetProvider.class);
		intent.setAction("ACTION_LAUNCH_WIDGET");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetNum, intent, 0);				
		updateViews.setOnClickPendingIntent(R.id.widget_launch_setting, pendingIntent);
		AppUtil.logTrace("============UPDATE WIDGET=========3");
					
		Intent intent1 = new Intent(context, LanvedexWidgetProvider.class);
		intent1.setAction("ACTION_GO_NEXT");
		intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
		PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, widgetNum, intent1, 0);				
		updateViews.setOnClickPendingIntent(R.id.widget_next_symbol, pendingIntent1);
		AppUtil.logTrace("============UPDATE WIDGET=========4");
		
		Intent intent2 = new Intent(context, LanvedexWidgetProvider.class);
		intent2.setAction("ACTION_REFRESH");
		intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);				
		PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, widgetNum, intent2, 0);
		updateViews.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent2);	
		AppUtil.logTrace("============UPDATE WIDGET=========5");
	    	
    	updateViews.setViewVisibility(R.id.ui_background, View.GONE);    	
    	updateViews.setTextViewText(R.id.widget_ui_title, "");    		
    	updateViews.setTextViewText(R.id.widget_next_symbol, ""); 
    	updateViews.setTextViewText(R.id.widget_refresh, ""); 
    	updateViews.setViewVisibility(R.id.widget_image, View.VISIBLE);
		
			updateViews.setViewVisibility(R.id.widget_sep_horizontal, View.INVISIBLE);
		
		updateViews.setViewVisibility(R.id.widget_sep_vertical, View.INVISIBLE);
		AppUtil.logTrace("============UPDATE WIDGET=========6");
		// A missing or undecodable file leaves the image view without a new bitmap, but the texts
		// and buttons are still pushed.
		if (imgPath != null) {
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
		    if (bmp != null) { 
		    	updateViews.setImageViewBitmap(R.id.widget_image, bmp);
		    } 
		}
		AppUtil.logTrace("============UPDATE WIDGET=========7");
	    ComponentName widget = new ComponentName( context, LanvedexWidgetProvider.class);   
	    AppWidgetManager awm = AppWidgetManager.getInstance(context);
	    awm.updateAppWidget(widget, updateViews);
	}
	
}
