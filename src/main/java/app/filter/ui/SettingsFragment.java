/*
 * Settings screen that shows the app version, account email and expiry, lets the user tune two
 * stored filter thresholds with sliders, and offers password change, sign-out and a wipe of cached
 * data. onCreateView wires every control: slider moves go through updateSettingValue into
 * GlobalData, while password change and history download go through NetProtocol requests whose
 * callbacks report back by toast or progress dialog. Clearing data and signing out both end by
 * finishing the activity and opening the sign-in screen. The history download chains two requests,
 * and the second starts only after the first reports success.
 */
package app.filter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanvedex.activities.ActivitySiginManager;

import app.alarm.AlarmKeys;
import app.alarm.NetProtocol;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.ui.DialogHelper;
import app.ui.FileStore;
import app.util.AppUtil;

import java.io.File;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class SettingsFragment extends Fragment {        
	View				rootView;
	/**
	 * Fetched from MainActivity in onCreateView; downloadHistory reads its server URL, so it
	 * relies on the view having been created first.
	 */
	ChartState 			session;
	/**
	 * Built in downloadHistory and updated by the callbacks of both download stages; its OK button
	 * dismisses it.
	 */
	AlertDialog 		progressDialog;
	/**
	 * Holds the download in progress; each stage sets it to null when it succeeds.
	 */
	NetProtocol			downloader;
	
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();		
        Bundle args = new Bundle();
        args.putInt("keyword", 1234);
	    fragment.setArguments(args);
	    return fragment;
    }
	
    @Override
    public void onPause() {
        super.onPause();    
    }
 
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
    	rootView = inflater.inflate(R.layout.fragment_setting, container, false);
    	session = MainActivity.getInstance().getAppState();
    	// Used for the title if the package lookup below throws.
    	String versionName = "5.0";
    	try {
    		Activity activity = getActivity();
	    	versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}
        ((TextView)rootView.findViewById(R.id.tvTitle)).setText("lanveDex " + versionName);
        
        TextView tvEmail = (TextView) rootView.findViewById(R.id.setting_email);
		String email = GlobalData.getString("email");
        tvEmail .setText(email);
        
        // history download is only offered to this account
        if (email.equalsIgnoreCase("owner@mail.example")) {
        	rootView.findViewById(R.id.all_share_history).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.all_share_history).setOnClickListener(new View.OnClickListener() {

        	    @Override
        	    public void onClick(View v) {
        	    	downloadHistory();
        	    }
        	});
        }
        
        TextView tvDate = (TextView) rootView.findViewById(R.id.setting_expired_date);
        // A negative sortOrder (days left) hides the whole expiry row rather than showing a number.
        if (ChartState.getInstance().sortOrder>=0)
        	tvDate.setText(ChartState.getInstance().sortOrder+"");
        else
        	rootView.findViewById(R.id.setting_expired_date_frame).setVisibility(View.GONE);
                
        SeekBar sb1 = (SeekBar) rootView.findViewById(R.id.seekBarVolumeMin);
        // Defaults of 5000 and 100 apply when nothing is stored, as in ChartState.filterStocks;
        // both bars span 0 to 50000.
        int minVolume = GlobalData.getInt("minvol", 5000);
        int minPrice = GlobalData.getInt("minprice", 100);
        sb1.setMax(50000);
        // Progress and label are set before the listener is attached, and with a null key, so
        // showing the stored value does not write it back.
        sb1.setProgress(minVolume);
        updateSettingValue(minVolume, null, R.id.setting_volume_min);
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        	
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {

        	}
        	
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		// Every step of a drag stores the value at once; nothing waits for the touch to
        		// stop.
        		updateSettingValue(progress, "minvol", R.id.setting_volume_min);
        	}
        });

        SeekBar sb2 = (SeekBar) rootView.findViewById(R.id.seekBarPriceMin);
        sb2.setMax(50000);
        sb2.setProgress(minPrice);
        updateSettingValue(minPrice, null, R.id.setting_price_min);
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        	
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {

        	}
        	
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		updateSettingValue(progress, "minprice", R.id.setting_price_min);
        	}
        });

        rootView.findViewById(R.id.button_changePass).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChangePasswordDialog();
			}
		});
        
        rootView.findViewById(R.id.button_signout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signOut();
			}
		});
        
        rootView.findViewById(R.id.button_clear_reload_historical).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearHistoricalData();
			}
		});
                
        return rootView;
    }
            
    /**
     * Kept as a field so the listener below can read the pending notice and the error from this
     * same request.
     */
    NetProtocol req;
    void changePassword(String pass) {
    	// Trimmed first, so a blank or spaces-only entry gets the error toast and no request is
    	// sent.
    	pass = pass.trim();
    	if (pass.length() < 1) {
    		Toast.makeText(getContext(), "Mật khẩu không hợp lệ", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	// This loading indicator is hidden only in onText, whatever the outcome.
    	MainActivity.getInstance().showLoading(true, false, null);
    	req = ChartState.getInstance().createNetProtocol(new NetProtocol.Listener() {

			@Override
			public void onText(String text) {
				// A null text means the server replied: its notice, else its error, is shown.
				if (text==null && req.hasPending())
					text = req.popPending(new int[1]);
				if (text==null)
					text = req.getErrorMessage();
				if (text==null)
					text = "Đổi mật khẩu thành công";
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
				MainActivity.getInstance().hideProgressDialog();
			}

			@Override
			public void onStatus(int data) {
				
			}});
    	// The request is queued with requestNews before sendInitRequest starts the exchange.
    	req.requestNews(pass);
    	req.sendInitRequest();
    }
    
    void showChangePasswordDialog() {
    	DialogHelper.showInputDialog(getActivity(), "Mật khẩu mới", "Đổi mật khẩu", "Bỏ qua", new DialogHelper.ResultCallback() {
			
			@Override
			public void onResult(Object data, String result) {
				// result is the entered text, passed on untrimmed; changePassword trims and checks
				// it.
				changePassword(result);
			}
			
			@Override
			public void onCancel() {			

			}
		});
    }
    
    void clearHistoricalData() {
    	// Matching is by substring, not exact name: a file named a.filter.bak is kept because it
    	// contains .filter.
    	String[] excl = {"globaldata.dat", AlarmKeys.fileName, "filtersets.dat", ".filter", "attached"};
    	try {
	    	File[] fs = FileStore.listFiles(DataPaths.dataDir);
	    	for (File f : fs) {
	    		String name = f.getName();
	    		boolean bdel = true;
	    		for (String e : excl) {
	    			if (name.indexOf(e)>=0) {
	    				bdel = false;
	    				break;
	    			}
	    		}
	    		if (bdel) {
	    			AppUtil.logTrace("deleted file: " + name);
	    			f.delete();
	    		}
	    		else
	    			AppUtil.logTrace("keeping file: " + name);
	    	}
    	} catch(Throwable e) {
    		// A throw while listing or deleting ends the loop early, but the reset and sign-out
    		// below still run.
    		e.printStackTrace();
    	}
    	
    	// The shared chart state is rebuilt however far the file loop got, and then the user is
    	// signed out.
    	ChartState.getInstance(); ChartState.create();
    	System.gc();
    	signOut();
    }
    
    void downloadHistory() {
		String host = session.getServerUrl();

		AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
		db.setTitle("Downloading");
		db.setMessage("Please wait...");
		db.setCancelable(false); // disable dismiss by tapping outside of the dialog
		db.setPositiveButton("OK",
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	progressDialog.dismiss();
	                }
	            });
		// show() returns the dialog, so the OK handler and the callbacks can update or dismiss it
		// later.
		progressDialog = db.show();
		
		downloader = new NetProtocol(session, host, new NetProtocol.Listener() {

			@Override
			public void onText(String text) {
				getActivity().runOnUiThread(new Runnable() {

		            @Override
		            public void run() {
		            	// A null text marks success: the field is cleared and the older range is
		            	// requested with a fresh NetProtocol. Any other text shows only a generic
		            	// error.
		            	if (text==null) {
		            		downloader = null;
		            		downloadOlderHistory();
		            	}
		            	else
		            		progressDialog.setMessage("Error");
		            }
		        });
			}

			@Override
			public void onStatus(int data) {
				getActivity().runOnUiThread(new Runnable() {

		            @Override
		            public void run() {
		            	// The raw count is divided by a million for display, e.g. 2500000 shows
		            	// downloaded: 2.50.
		            	progressDialog.setMessage(String.format("downloaded: %.2f", data/1000000f));
		            }
		        });
			}});
		
		// The start day is today's day number minus 300, turned back into a day by fromDayNumber;
		// the second stage uses 600.
		int d = AppUtil.fromDayNumber(AppUtil.toDayNumber(AppUtil.today()) - 300L);
    	downloader.requestZipSubscribe(d, "history.zip");
    	downloader.sendInitRequest();
	}
	
    void downloadOlderHistory() {
    	String host = session.getServerUrl();
		downloader = new NetProtocol(session, host, new NetProtocol.Listener() {

			@Override
			public void onText(String text) {
				getActivity().runOnUiThread(new Runnable() {

		            @Override
		            public void run() {
		            	if (text==null) {
		            		// Only this second success ends the chain; the dialog stays open until
		            		// OK is pressed.
		            		progressDialog.setMessage("Done, run gdrive to sync");
		            		downloader = null;
		            	}
		            	else
		            		progressDialog.setMessage("Error");
		            }
		        });
			}

			@Override
			public void onStatus(int data) {
				getActivity().runOnUiThread(new Runnable() {

		            @Override
		            public void run() {
		            	progressDialog.setMessage(String.format("downloaded: %.2f", data/1000000f));
		            }
		        });
			}});
		int d = AppUtil.fromDayNumber(AppUtil.toDayNumber(AppUtil.today()) - 600L);
    	// The file name differs from the first stage's history.zip.
    	downloader.requestZipSubscribe(d, "history2.zip");
    	downloader.sendInitRequest();
    }
    
    @Override
    public void setUserVisibleHint(boolean flag) {
        super.setUserVisibleHint(flag);
    }
        
    void signOut() {
    	Activity a = getActivity();
    	// The current activity is finished before the sign-in screen starts, so back navigation
    	// does not return to these settings.
    	a.finish();
    	a.startActivity(new Intent(a, ActivitySiginManager.class));
    }
    	
    void updateSettingValue(int value, String key, int resId) {
    	((TextView) rootView.findViewById(resId)).setText(""+value);
    	// Only calls with a key write to GlobalData; the initial display passes null and just sets
    	// the label.
    	if (key!=null) {
	    	GlobalData.putInt(value, key);
	    	GlobalData.save();
    	}
    }
    
}
