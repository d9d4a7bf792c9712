/*
 * Receives the home-screen widget's broadcasts and turns them into work. System updates start
 * UpdateWidgetService once per widget id. The next and refresh buttons change or keep the shown
 * symbol and start the data service, and the launch button opens the sign-in activity. The current
 * symbol is stored in GlobalData under "widget_symbol", and the "hasWidget" flag records whether a
 * widget exists. Each handler calls initData first, so FileStore, the data directory, ChartState
 * and GlobalData are ready before those values are read or saved.
 */
package com.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanvedex.activities.ActivitySiginManager;

import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.NameRegistry;
import app.ui.FileStore;
import app.util.AppUtil;

public class LanvedexWidgetProvider extends AppWidgetProvider {

	/**
	 * Chart state from initData; loadWidgetOptions is called on it before the symbol group is
	 * built.
	 */
	ChartState dataManager;	
	/**
	 * Symbol group, rebuilt on every next or refresh tap; its order decides which symbol comes
	 * next.
	 */
	NameRegistry symbols;
	
	/**
	 * Must run before any GlobalData read or write in this class; the data directory is set only
	 * if nothing earlier in the process has set it.
	 */
	void initData(Context ct) {	
		FileStore.init(ct);
		if (DataPaths.dataDir == null) {
            ct.getFilesDir().getAbsolutePath();
            DataPaths.dataDir = Environment.getExternalStorageDirectory() 
            	+ "/Android/data/" + ct.getPackageName() + "/files/lanvedex";
        }
        dataManager = ChartState.initialize(ct, false);
        GlobalData.init(ct);
	}
	
	@Override
	public void onDeleted(Context ct, int[] appWidgetIds) {
		initData(ct);	
		// Clears the flag that onUpdate sets, and save persists the change.
		GlobalData.putBoolean(false, "hasWidget");	
		GlobalData.save();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtil.logTrace("widget action: onReceive");
		String action = intent.getAction();
		AppUtil.logTrace("widget action: " + action);		
		
		// Broadcasts without an action go straight to the framework's own dispatch.
		if(action == null){
            super.onReceive(context, intent);
            return;
		}
		
		final String widgetId;
		
		// Both actions come from the PendingIntents built in UpdateWidgetService, and the widget
		// id arrives as a string extra, not an int.
		if(action.equals("ACTION_GO_NEXT") || action.equalsIgnoreCase("ACTION_REFRESH")){
			initData(context);
			dataManager.loadWidgetOptions();
			widgetId = intent.getStringExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
			symbols = ActivityWidgetSetup.createDefaultGroup();			
        	
        	String symbol = GlobalData.getString("widget_symbol");
        	AppUtil.logTrace("widget action: current symbol: " + symbol);
        	// A stored symbol that is missing from a non-empty group falls back to the group's
        	// first entry, so the branch below sees a missing symbol only when the group is empty.
        	if(!symbols.contains(symbol) && symbols.size() > 0)
        		symbol = symbols.getAt(0);
        	
        	if(action.equalsIgnoreCase("ACTION_GO_NEXT") || !symbols.contains(symbol)){
        		boolean next = false; 
        		if(symbols.size() > 0)
	        		for(int i = 0; i < symbols.size(); i++){
	        			if(symbols.getAt(i).equalsIgnoreCase(symbol)){
	        				int j = i + 1;
	        				if(j >= symbols.size())
	        					j = 0;
	        				symbol = symbols.getAt(j);
	        				next = true;
	        				break;
	        			}
				}
	        	// No match means an empty group or an unmatched symbol, so the first entry or an
	        	// empty string is used instead.
	        	if(!next){
	        		if(symbols.size() > 0)
	        			symbol = symbols.getAt(0);
	        		else
	        			symbol = "";
	        		AppUtil.logTrace("widget update: next symbol: " + symbol);
	        	} else {
	        		AppUtil.logTrace("widget update group: next symbol " + symbol);
	        	}
	        	// Shows the placeholder image at once while the data service does its work.
	        	UpdateWidgetService.updateWidgetViews(widgetId, "Next...", context);    		
        	}else{
        		UpdateWidgetService.updateWidgetViews(widgetId, "Refreshing...", context);     			
        	}
        	// An unknown symbol leaves nothing valid to show, so the setup screen opens instead of
        	// an update.
        	if(!symbols.contains(symbol)){
     	    	Intent setupIntent = new Intent(context.getApplicationContext(), ActivityWidgetSetup.class);
     	    	setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	    	context.startActivity(setupIntent);	    			
     		}else if(symbol != null && symbol.length() != 0){
				AppUtil.logTrace("widget update: next symbol: " + symbol);
				// The new symbol is saved before the service starts, so anything that reads
				// "widget_symbol" afterwards sees it.
				GlobalData.putString(symbol, "widget_symbol");
				GlobalData.save();
        	    Intent intent1 = new Intent(context.getApplicationContext(), 
    	    			UpdateDataWidgetService.class);	
    	    	intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    	    	context.startService(intent1);
        	} else {
        		Intent setupIntent = new Intent(context.getApplicationContext(), ActivityWidgetSetup.class);
        		setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             	context.startActivity(setupIntent);	    			
             	AppUtil.logTrace("widget update: next symbol: NULL");
        	}
        	// Returning here skips super.onReceive, so these two actions never reach the default
        	// dispatch.
        	return;
		} else if(action.equalsIgnoreCase("ACTION_LAUNCH_WIDGET")){
			Intent intent2 = 
				new Intent(context.getApplicationContext(), ActivitySiginManager.class);			
			intent2.putExtra("widget", true);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent2);
		}		
		// ACTION_LAUNCH_WIDGET and system actions fall through to the framework, which routes
		// updates and deletions to onUpdate and onDeleted.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {	
		
		AppUtil.logTrace("widget 0");
		String action = "Update";
		AppUtil.logTrace("widget action: " + action);
		initData(context);
		dataManager.loadWidgetOptions();
		AppUtil.logTrace("widget 1");
		final int N = appWidgetIds.length;
		AppUtil.logTrace("widget 2");
		// Marks that a widget exists; onDeleted clears the flag.
		GlobalData.putBoolean(true, "hasWidget");	
		GlobalData.save();
	    // Perform this loop procedure for each App Widget that belongs to this provider
	    for ( int i=0; i<N; i++ ) {
	        int appWidgetId = appWidgetIds[i];
	        
	        AppUtil.logTrace("widget 3");
	        Intent intent = new Intent(context.getApplicationContext(), 
	    			UpdateWidgetService.class);	
			// The id is sent as a string to match the getStringExtra reads in the provider and the
			// service.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, "" + appWidgetId);
			// Empty hook, called once per widget just before its service start.
			onUpdateFinished(context);
			context.startService(intent);
	    }
	}
	void onUpdateFinished(Context ct) {	}
}
