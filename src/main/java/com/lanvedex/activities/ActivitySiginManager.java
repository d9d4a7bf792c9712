/*
 * Runs the sign-in screen: once storage permissions are granted it wires the buttons, restores
 * saved credentials, fetches a remote config, and logs in, registers or asks for password recovery
 * through NetProtocol clients. A successful login runs loginAccount, then downloadData (which may
 * bulk-load shared data first), then syncData, then openMainScreen, after which the activity
 * finishes itself. alertDialog is the one tracked modal dialog that progress text updates and
 * callbacks dismiss, and client is the latest protocol client whose callbacks read it back. init
 * must run before any network step because it creates handler and reads serverUrl.
 */
package com.lanvedex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.notification.FCMNotificationService;
import com.widget.ActivityWidgetSetup;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.Fundamentals;
import app.alarm.NetProtocol;
import app.alarm.RecordStore;
import app.alarm.ui.DialogHelper;
import app.json.SafeJsonObject;
import app.ui.DataWriter;
import app.ui.FileStore;
import app.util.AppUtil;
import net.obderia.DownloadTask;

import app.net.RequestBuilder;
import app.net.error.RequestException;
import app.net.listener.ResponseListener;
import app.analytics.tracking.Tracker;

import org.json.JSONObject;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

/**
 * Saved credentials live in GlobalData under "email" and "pass". The login path reads them from
 * there, not from the text fields.
 */
public class ActivitySiginManager extends Activity {
    /**
     * Created in init. The protocol callbacks post their delayed dialogs here, and syncData sets
     * it to null just before finishing.
     */
    Handler handler;
    /**
     * Read from ChartState in init and used by every NetProtocol built here. syncData sets it to
     * null when the server returns an error.
     */
    String serverUrl;
    NetProtocol client;
    /**
     * Non-null only while the register dialog is open. It is dismissed and cleared before
     * registration starts.
     */
    Dialog registerDialog;
    /**
     * Each show*Dialog method stores its dialog here. showMessage rewrites its text, and
     * dismissDialog or the dialog's own callback sets it back to null.
     */
    AlertDialog alertDialog;
    String pendingEmail;
    String pendingPassword;

    /**
     * Set from the "widget" intent extra. When true, init signs in automatically and
     * openMainScreen routes to the widget setup screen.
     */
    boolean fromWidget = false;
    /**
     * Parsed from the "json_data" intent extra. It triggers automatic sign-in and is passed on to
     * MainActivity.
     */
    SafeJsonObject launchData = null;

    /**
     * The counter goes up before each request, so onRequestPermissionsResult can stop asking after
     * the limit. Request code 1003 is the one that handler checks.
     */
    private void requestPermissions() {
        permissionRetries++;
        ActivityCompat.requestPermissions(this, permissions, 1003);
    }

    /**
     * Copies the two fields into GlobalData before logging in, because loginAccount reads the
     * credentials back from there. With retry true (automatic sign-in) it does nothing if either
     * field is empty. A button press passes false, so empty values are still sent.
     */
    void signIn(boolean retry) {
        String email = ((TextView) findViewById(R.id.editText_email)).getText().toString();
        String pass = ((EditText) findViewById(R.id.editText_pass)).getText().toString();
        if (retry) {
            if (AppUtil.isNullOrEmpty(email) || AppUtil.isNullOrEmpty(pass))
                return;
        }
        GlobalData.putObject(email, "email");
        GlobalData.putObject(pass, "pass");
        GlobalData.save();
        loginAccount();
    }

    /**
     * Download and protocol callbacks can call this off the UI thread, so the update is posted to
     * it. The second null check covers a dialog closed between posting and running.
     */
    void showMessage(String text) {
        if (alertDialog == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertDialog != null)
                    alertDialog.setMessage(text);
            }
        });
    }

    /**
     * Choosing index 1 only clears the reference and keeps the screen open. Any other choice also
     * releases ChartState and finishes the activity.
     */
    void showErrorDialog(String message) {
        alertDialog = DialogHelper.showMessageDialog(this, "lanveDex", message, "Quay lại", "Thoát", new DialogHelper.IndexCallback() {
            @Override
            public void onSelected(int which) {
                if (which != 1) {
                    ChartState.release();
                    ActivitySiginManager.this.finish();
                }
                alertDialog = null;
            }
        });
    }

    /**
     * One-button dialog whose selection only clears the tracked reference.
     */
    void showInfoDialog(String message) {
        alertDialog = DialogHelper.showMessageDialog(this, "Thông báo", message, "Quay lại", null, new DialogHelper.IndexCallback() {
            @Override
            public void onSelected(int which) {
                alertDialog = null;
            }
        });
    }

    void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Guards init, which can be reached both from onCreate and from a later permission grant.
     */
    boolean initStarted = false;

    /**
     * ChartState is initialized before serverUrl is read from its instance. The title falls back
     * to "5.0" if the package lookup throws.
     */
    void init() {
        if (initStarted)
            return;
        initStarted = true;

        Tracker.start(ActivitySiginManager.this);
        FCMNotificationService.register(ActivitySiginManager.this);
        ChartState.initialize(this.getApplicationContext(), true);
        handler = new Handler();
        ChartState.enabled = true;
        FileStore.setBaseDir(DataPaths.dataDir);
        String ver = "5.0";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ActivitySiginManager.this.setTitle("lanveDex " + ver);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.button_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(false);
            }
        });
        findViewById(R.id.button_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });
        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterDialog();
            }
        });

        // Prefills the fields with the last saved credentials, so automatic sign-in below reuses
        // them.
        String email = GlobalData.getString("email");
        String pass = GlobalData.getString("pass");
        ((EditText) findViewById(R.id.editText_email)).setText(email);
        ((EditText) findViewById(R.id.editText_pass)).setText(pass);

        // Must be set before signIn, because loginAccount hands it to NetProtocol.
        serverUrl = ChartState.getInstance().getServerUrl();
        // Runs on its own. Login does not wait for the config response.
        fetchRemoteConfig();
        // A launch with json data or from the widget signs in at once, but only when both saved
        // fields are non-empty.
        if (launchData != null) {
            signIn(true);
        } else if (fromWidget) {
            signIn(true);
        }
    }

    /**
     * hasPermissions checks index 0 and 1 by position, so both entries must stay in this order.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    int permissionRetries = 0;

    boolean hasPermissions() {
        return (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Example: the first request in onCreate sets the count to 1. The next three denials
     * re-request at counts 1, 2 and 3. The fourth denial (count 4) shows a toast and finishes
     * after 2000 ms. A grant resets the count and runs init, which ignores the call if it already
     * ran.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1003) {
            if (hasPermissions()) {
                permissionRetries = 0;
                init();
            } else if (permissionRetries <= 3) {
                requestPermissions();
            } else {
                AppUtil.showToast("Bạn cần cấp quyền đọc/ghi file cho ứng dụng", ActivitySiginManager.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }
    }

    /**
     * The config URL comes from GlobalData "config_url", with a built-in default. All three keys
     * are read before anything is stored, so a missing key throws and nothing is saved. news_js
     * arrives Base64-encoded and is stored decoded as UTF-8 text, then fetchScripts runs.
     */
    void fetchRemoteConfig() {
        RequestBuilder.load(GlobalData.getStringOr("config_url", "https://storage.example/appconfig/config.txt")).
                build().
                enqueue(new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String urlAllShare = response.getString("url_all_share");
                            String jsFile = response.getString("url_js");
                            String newsJS = response.getString("news_js");
                            byte[] data = Base64.decode(newsJS, Base64.DEFAULT);
                            newsJS = new String(data, "UTF-8");
                            GlobalData.putString(urlAllShare, "url_allshare");
                            GlobalData.putString(jsFile, "url_js");
                            GlobalData.putString(newsJS, "news_js");
                            GlobalData.save();
                            GlobalData.fetchScripts();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(RequestException response) {
                        response.printStackTrace();
                    }
                });
    }

    /**
     * After trimming, the email must have at least 5 characters and the password at least 1.
     * Otherwise a toast is shown and the dialog stays open.
     */
    void showRegisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dlg_register, null);
        view.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) view.findViewById(R.id.editText_email)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.editText_pass)).getText().toString();
                email = email.trim();
                password = password.trim();
                if (email.length() >= 5 && password.length() >= 1) {
                    // The register dialog closes before registerAccount opens the connecting
                    // dialog, so only one dialog is on screen.
                    registerDialog.dismiss();
                    registerDialog = null;
                    pendingEmail = email;
                    pendingPassword = password;
                    registerAccount(pendingEmail, pendingPassword);
                } else {
                    AppUtil.showToast("Email hoặc mật khẩu không hợp lệ.", ActivitySiginManager.this);
                }
            }
        });
        builder.setTitle(getString(R.string.register));
        builder.setView(view);
        registerDialog = builder.show();
        // The keyboard is requested 100 ms later, once the dialog's view has been shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText editText = (EditText) view.findViewById(R.id.editText_email);
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Decides whether to bulk-download shared data before syncing. With no stored URL, or when
     * both the highest stored id and "date_allshare" are within 30 days of today (by
     * AppUtil.dayDifference), it goes straight to syncData. If either gap is more than 30 days it
     * downloads. Every outcome, including failure, ends in syncData.
     */
    void downloadData() {
        String allShareUrl = GlobalData.getString("url_allshare");
        if (AppUtil.isNullOrEmpty(allShareUrl)) {
            syncData();
            return;
        }
        ChartState.getInstance().symbolIndex.loadCommonData();
        int maxId = ChartState.getInstance().symbolIndex.getMaxId();
        int date = GlobalData.getInt("date_allshare", 0);
        int today = AppUtil.today();
        int diff1 = AppUtil.dayDifference(today, maxId);
        int diff2 = AppUtil.dayDifference(today, date);
        boolean bOld = diff1 > 30 || diff2 > 30;
        if (!bOld) {
            syncData();
            return;
        }
        new DownloadTask(this, allShareUrl, new DownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(DownloadTask task, int httpStatusCode, final DataWriter buffer) {
                try {
                    // A buffer whose size is above 1000000 is parsed as protocol frames into the
                    // database file prepared under dataDir. The resulting max id is then saved as
                    // "date_allshare".
                    if (buffer.size() > 1000_000) {
                        NetProtocol client = new NetProtocol(ChartState.getInstance(), "", new NetProtocol.Listener() {
                            @Override
                            public void onStatus(int sent) {

                            }

                            @Override
                            public void onText(String errMsg) {
                            }
                        });
                        String shareDB = RecordStore.databaseFile;
                        FileStore.prepareFile(DataPaths.dataDir + "/" + shareDB);
                        client.keepSession = true;
                        client.parseFrames(buffer.getBytes(), 0, buffer.size());
                        ChartState.getInstance().symbolIndex.loadCommonData();
                        GlobalData.putInt(ChartState.getInstance().symbolIndex.getMaxId(), "date_allshare");
                        GlobalData.save();
                    } else {
                        GlobalData.putInt(0, "date_allshare");
                        GlobalData.putString("", "url_allshare");
                        GlobalData.save();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                syncData();
            }

            @Override
            public void onProgress(DownloadTask task, int len, int totalLen) {
                // Example: len 2097152 shows as 2.00 MB.
                String text = String.format("Đang tải dữ liệu: %.2f MB", len / 1048576.0f);
                showMessage(text);
            }

            @Override
            public void onFailure(DownloadTask task, String message) {
                // The failure callback moves syncData onto the UI thread before continuing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncData();
                    }
                });
            }
        }).startAsync();
    }

    /**
     * Queues a batch of requests on one client and starts it with sendInitRequest. Its onText
     * either opens the main screen, when there is no error and a session exists, or clears
     * serverUrl and shows the error.
     */
    void syncData() {
        NetProtocol c = new NetProtocol(serverUrl, new NetProtocol.Listener() {
            @Override
            public void onText(String errMsg) {
                dismissDialog();
                if (errMsg != null) {
                    serverUrl = null;
                    showErrorDialog(errMsg);
                } else {
                    ChartState state = ChartState.getInstance();
                    if (state.hasSession()) {
                        openMainScreen();
                        // The sign-in activity finishes 500 ms after the next screen is started,
                        // and clears handler first.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler = null;
                                finish();
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onStatus(int sent) {
                String text = String.format("Đang tải dữ liệu: %.2f MB", (double) sent / 1048576);
                showMessage(text);
            }
        });

        c.sendTradeRequest(-1, null);
        c.requestShareGroup();
        c.sendAccountQuery();
        int today = AppUtil.today();
        int pageIndex = ChartState.getInstance().pageIndex;
        int days = today - pageIndex;
        // A keep-alive is sent only when today minus ChartState.pageIndex is at least 2.
        if (days >= 2) {
            c.sendKeepAlive();
        }
        // Entries that are null, have no code or have a non-positive id are skipped. Each other
        // entry asks for data after the value getFlagAt(-1) returns from its saved series.
        for (int i = 0; i < ChartState.getInstance().dataLoader.getEntryCount(); i++) {
            Fundamentals entry = ChartState.getInstance().dataLoader.getEntry(i);
            if (entry == null || entry.code == null || entry.id <= 0)
                continue;
            ChartSeries chartSeries = new ChartSeries(ChartState.getInstance());
            chartSeries.setName(entry.code);
            chartSeries.loadSave(false);
            int lastTime = chartSeries.getFlagAt(-1);
            c.sendShareRequest(entry.id, lastTime);
        }
        // Fallback start date (year << 16 | month << 8 | day) some months back, used when no local data exists
        today = AppUtil.today();
        // Example: month 9 gives month 3 of the same year, day 1. Month 4 gives month 9 of the
        // previous year.
        int year = (today >> 16) & 0xFFFF;
        int month = (today >> 8) & 0xFF;
        if (month > 6) {
            month -= 6;
        } else {
            year--;
            month += 5;
        }
        int timeCache = (year << 16) | (month << 8) | 1;
        ChartState.getInstance().symbolIndex.loadCommonData();
        int time = ChartState.getInstance().symbolIndex.getMaxId();
        // The fallback is used only when the stored max id is 0.
        if (time == 0)
            time = timeCache;
        c.requestSubscribe(time);
        c.requestOpens();
        try {
            c.sendInitRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The only check on the input is that it contains "@". Any other input goes to
     * recoverPassword.
     */
    void showForgotPasswordDialog() {
        DialogHelper.showInputDialog(this, "Nhập email login của bạn", "OK", "Cancel", new DialogHelper.ResultCallback() {
            @Override
            public void onResult(Object context, String input) {
                if (input.indexOf("@") == -1) {
                    Toast.makeText(ActivitySiginManager.this, "Email không hợp lệ.", Toast.LENGTH_SHORT).show();
                } else {
                    recoverPassword(input);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Sends login, stop, status and message-id requests, then sendInitRequest. An exception from
     * that call is only printed. On a session, any pending notice is moved into ChartState.label
     * and downloadData continues the flow. Without a session, the error shown after 250 ms is
     * errMsg, then client.getErrorMessage(), then a generic text.
     */
    void loginAccount() {
        String email = GlobalData.getString("email");
        String password = GlobalData.getString("pass");
        client = new NetProtocol(serverUrl, new NetProtocol.Listener() {
            @Override
            public void onText(final String errMsg) {
                if (ChartState.getInstance().hasSession()) {
                    if (client.hasPending()) {
                        int[] splitPos = new int[1];
                        String notice = client.popPending(splitPos);
                        ChartState.getInstance().label = notice;
                    }
                    downloadData();
                } else {
                    dismissDialog();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String message = errMsg;
                            if (message == null) {
                                message = client.getErrorMessage();
                            }
                            if (message == null)
                                message = "Lỗi kết nối server!";
                            showErrorDialog(message);
                        }
                    }, 250);
                }
            }

            @Override
            public void onStatus(int sent) {
            }
        });
        client.sendLoginWithPassword(email, password);
        client.sendStop();
        client.sendStatusQuery();
        client.requestMsgId();
        try {
            client.sendInitRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Shown after the requests are queued. Its reference becomes alertDialog, so dismissDialog
        // in the callbacks closes it.
        showConnectingDialog();
    }

    /**
     * Cannot be cancelled, so its single button is the only way out. That button releases
     * ChartState and finishes the activity.
     */
    void showConnectingDialog() {
        alertDialog = DialogHelper.showMessageDialog(this, null, "Đang kết nối server, vui lòng chờ...", "Thoát", null, new DialogHelper.IndexCallback() {
            @Override
            public void onSelected(int which) {
                ChartState.release();
                finish();
            }
        });
        alertDialog.setCancelable(false);
    }

    /**
     * The credentials are saved before the request, so a later automatic loginAccount reads these
     * same values. A session means registration succeeded. Without one, a message containing the
     * success phrase still leads straight to loginAccount, and anything else becomes an error
     * dialog.
     */
    void registerAccount(String email, String password) {
        GlobalData.putObject(email, "email");
        GlobalData.putObject(password, "pass");
        GlobalData.save();
        client = new NetProtocol(serverUrl, new NetProtocol.Listener() {
            @Override
            public void onText(final String errMsg) {
                if (ChartState.getInstance().hasSession()) {
                    dismissDialog();
                    showInfoDialog("Đăng ký thành công. Vui lòng đăng nhập để bắt đầu sử dụng lanveDex.");
                } else {
                    dismissDialog();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String message = errMsg;
                            if (message == null)
                                message = client.getErrorMessage();
                            if (message == null)
                                message = "Lỗi kết nối server!";
                            if (message.indexOf("thành công") != -1) {
                                loginAccount();
                            } else {
                                showErrorDialog(message);
                            }
                        }
                    }, 250);
                }
            }

            @Override
            public void onStatus(int sent) {
            }
        });
        client.sendLogin(email, password);
        try {
            client.sendInitRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        showConnectingDialog();
    }

    /**
     * The result is chosen in this order. An errMsg containing "timeout" shows the
     * check-your-mailbox info dialog. A null errMsg falls back to the client's error message. If
     * that is also null, a pending server message is shown as info, or else a generic connection
     * error. Any remaining message is shown as an error dialog.
     */
    void recoverPassword(String email) {
        client = new NetProtocol(serverUrl, new NetProtocol.Listener() {
            @Override
            public void onText(final String errMsg) {
                dismissDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String message = errMsg;
                        if (message == null) {
                            message = client.getErrorMessage();
                        } else if (message != null && message.indexOf("timeout") >= 0) {
                            showInfoDialog("Bạn hãy kiểm tra hòm thư để lấy lại mật khẩu.");
                            return;
                        }
                        if (message == null) {
                            if (client.hasPending()) {
                                int[] splitPos = new int[1];
                                String msg = client.popPending(splitPos);
                                showInfoDialog(msg);
                                return;
                            } else
                                message = "Lỗi kết nối server!";
                        }
                        if (message != null) {
                            showErrorDialog(message);
                        }
                    }
                }, 250);
            }

            @Override
            public void onStatus(int sent) {
            }
        });
        client.requestNotice(email);
        try {
            client.sendInitRequest();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        showConnectingDialog();
    }

    /**
     * The widget path starts the setup screen in a new task and finishes at once. The normal path
     * forwards launchData as "json_data" and leaves finishing to syncData.
     */
    void openMainScreen() {
        if (fromWidget) {
            Intent intent = new Intent(getApplicationContext(), ActivityWidgetSetup.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(ActivitySiginManager.this, MainActivity.class);
            if (launchData != null) {
                intent.putExtra("json_data", launchData.toJsonString());
            }
            startActivity(intent);
        }
    }

    /**
     * Flushes FileStore before the activity closes.
     */
    @Override
    public void onBackPressed() {
        FileStore.flush();
        ChartState.getInstance().hasSession();
        finish();
    }

    /**
     * The layout is set before init runs, because init and setTitle look up its views. launchData
     * is parsed first, so init's automatic sign-in can see it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromWidget = getIntent().getBooleanExtra("widget", false);
        setContentView(R.layout.signin_manager);
        if (getIntent() != null) {
            String jsonData = getIntent().getStringExtra("json_data");
            if (jsonData != null && jsonData.length() > 0)
                launchData = SafeJsonObject.parse(jsonData);
        }
        if (hasPermissions()) {
            init();
        } else {
            requestPermissions();
        }
    }

    /**
     * Writes the title into the layout's tvTitle view rather than the window title, so it works
     * only after setContentView.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
    }
}
