/*
 * Downloads fresh data for every symbol in a group through a chain of NetProtocol requests. start
 * logs in with stored credentials. onLoggedIn fills the code queue, syncShareGroups sends the
 * codes, and loadNextShare then requests one symbol at a time, each reply starting the next.
 * DoneCallback fires with true once the queue is empty, or with false on a login or sync failure.
 */
package com.lanvedex.notification;

import android.content.Context;

import app.alarm.NetProtocol;
import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.GlobalData;
import app.alarm.NameRegistry;
import app.ui.IntStack;
import app.util.AppUtil;

public class AlarmSyncTask {
	interface LoginCallback {
		void onResult(boolean success);
	}
	
	interface DoneCallback {
		void onDone(boolean success, NameRegistry alerts);
	}
	
	NameRegistry group;
	ChartState app;
	/**
	 * Holds the codes of symbols still to be downloaded. onLoggedIn fills it and loadNextShare
	 * drains it.
	 */
	IntStack queue = new IntStack();
	DoneCallback callback;
	
	
	public AlarmSyncTask(ChartState app, Context context) {
		this.app = app;
		String url = app.getServerUrl();
		GlobalData.init(context);
	}
	
	/**
	 * Overwrites the callback and group fields, so a task runs one sync at a time.
	 */
	public void start(NameRegistry _group, DoneCallback _callback) {
		callback = _callback;
		group = _group;
		
		login(new LoginCallback() {
			@Override
			public void onResult(boolean success) {
				if (success)
					onLoggedIn(success);
				else
					callback.onDone(false, group);
			}
		});
	}
	
	/**
	 * Sends all queued codes, followed by an init request. A null text reply starts the per-symbol
	 * loading, and any non-null text ends the sync as a failure.
	 */
	void syncShareGroups() {
		NetProtocol request = new NetProtocol(app, app.getServerUrl(), new NetProtocol.Listener() {
			@Override
			public void onStatus(int status) {}
			@Override
			public void onText(String text) {
				if (text != null)
					callback.onDone(false, group);
				else
					loadNextShare();
			}
			
		});
		request.sendCodes(queue);
		request.sendInitRequest();
	}
	
	void login(LoginCallback callback) {
		// Reads stored credentials from GlobalData, which the constructor has initialised.
		String 	email = GlobalData.getString("email");
		String 	pass = GlobalData.getString("pass");
		loginWith(email, pass, callback);
	}
	
	void loginWith(String email, String pass, final LoginCallback callback) {
		String url = app.getServerUrl();
		// Without a server URL, the login fails at once and nothing is sent.
		if (url == null || url.length() == 0) {
			callback.onResult(false);
			return;
		}
		
		NetProtocol request = new NetProtocol(app, url, new NetProtocol.Listener() {
			@Override
			public void onStatus(int status) {}
			@Override
			public void onText(String text) {
				// Success is judged by whether app holds a session after the reply, not by the
				// reply text.
				callback.onResult(app.hasSession());
			}
		});
		request.sendLoginWithPassword(email, pass);
		request.sendStop();
		request.sendAccountQuery();
		// Each request in this class queues its commands and ends with sendInitRequest.
		request.sendInitRequest();
	}
	
	void onLoggedIn(boolean success) {
		if (success == false) {
			callback.onDone(false, group);
			return;
		}
		
		try {
			// Codes are pushed in group order, and findNameOffset results are not checked here.
			for (int i=0; i<group.size(); ++i) {
				String symbol = group.getAt(i);
				int sym_code = app.symbolIndex.findNameOffset(symbol);
				queue.push(sym_code);
			}
			
			syncShareGroups();
			
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Handles one symbol per request, and each reply calls this method again, so the downloads run
	 * one after another. An empty queue finishes the sync with success.
	 */
	void loadNextShare() {
		if (queue.getSize() == 0) {
			callback.onDone(true, group);
			return;
		}
		
		final int code = queue.pop();
		NetProtocol cmds = new NetProtocol(app, app.getServerUrl(), new NetProtocol.Listener() {
			@Override
			public void onStatus(int status) {}
			@Override
			public void onText(String text) {
				AppUtil.logTrace("Load 1 share done, loading another...");
				loadNextShare();
			}
		});
		
		ChartSeries series = new ChartSeries(app);
		String symbol = app.symbolIndex.getNameById(code);
		// A code with no name is skipped by moving on to the next code at once.
		if (symbol == null || symbol.length() == 0) {
			loadNextShare();
			return;
		}
		
		series.setName(symbol);
		// Loads the locally saved series first, so that getLastFlag reflects the stored data sent
		// with the request.
		series.loadSave(false);
		
		cmds.sendShareRequest(code, series.getLastFlag());
		cmds.sendInitRequest();
	}
}
