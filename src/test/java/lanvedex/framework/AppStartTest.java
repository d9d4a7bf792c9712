/*
 * Checks the start from the launcher against the stub server: registering, signing in, notices and
 * the main screen's navigation. Every test starts from launch() in @Before, so the remote config
 * is already stored. Tests that need an account call register() or main(), which registers and
 * signs in this instance's email.
 */
package lanvedex.framework;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.lanvedex.activities.ActivitySiginManager;

import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.RecordStore;

import java.io.File;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start from the launcher: sign-in screen, first sync and the main screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Static because JUnit makes a new instance for each test, while the server's accounts persist
     * for the class.
     */
    static int accounts;
    ActivitySiginManager signIn;
    /**
     * The initialiser runs once per instance, giving user1, user2 and so on. PortfolioPageTest
     * creates an instance only to borrow an address, which advances the same counter.
     */
    String email = "user" + (++accounts) + "@mail.example";

    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @Before
    public void launch() throws Exception {
        signIn = AppHost.launch(server);
    }

    /**
     * Returns the newest AlertDialog's message as text. String.valueOf turns a missing message
     * into "null" instead of throwing.
     */
    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    void register(String mail) {
        AppHost.register(signIn, mail, "secret");
    }

    MainActivity main() {
        return AppHost.registerAndSignIn(signIn, email);
    }

    /**
     * Five tabs but six pager pages, so one page has no tab of its own. The sign-in activity must
     * finish after handing over.
     */
    @Test
    public void signInOpensMainScreenWithFiveTabs() {
        MainActivity m = main();
        assertEquals(5, m.tabLayout.getTabCount());
        assertEquals(6, ((ViewPager) m.findViewById(R.id.container)).getAdapter().getCount());
        await(signIn::isFinishing);
    }

    @Test
    public void registerConfirmsTheNewAccount() {
        register(email);
        assertTrue(message().startsWith("Đăng ký thành công"));
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        register(email);
        signIn.findViewById(R.id.button_forget_password).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(email);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> message().startsWith("Hướng dẫn lấy lại mật khẩu"));
    }

    /**
     * A fresh launch gives a clean sign-in screen. With the wrong password no activity starts, so
     * signIn returns null and the newest dialog carries the server's message.
     */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        register(email);
        signIn = AppHost.launch(server);
        assertNull(AppHost.signIn(signIn, email, "wrong"));
        assertEquals("Email hoặc mật khẩu không đúng.", message());
    }

    /**
     * A notice shows after the first sign-in. Building another MainActivity must not show a new
     * one, which is proven by the newest dialog still being the same object.
     */
    @Test
    public void pendingNoticeShowsOnce() {
        main();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message().contains("dùng thử"));
        assertNull(ChartState.getInstance().label);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void remoteConfigStoresTheNewsScript() {
        assertTrue(GlobalData.getString("news_js").contains("function createNewsUrl"));
        assertEquals(server + "/data/allshare.dat", GlobalData.getString("url_allshare"));
        assertEquals(server, MainActivity.getCopyrightUrl());
    }

    /**
     * date_allshare defaults to 0 when absent, so a positive value means the bulk download
     * recorded its date.
     */
    @Test
    public void firstSignInDownloadsTheBulkHistory() {
        main();
        assertTrue(GlobalData.getInt("date_allshare", 0) > 0);
        assertTrue(new File(DataPaths.dataDir, RecordStore.databaseFile).length() > 0);
    }

    /**
     * Tab 4 is checked against MainActivity.tabOptions rather than the literal 4, since pages
     * outnumber tabs by one.
     */
    @Test
    public void tabsAndSwipesMoveBetweenPages() {
        MainActivity m = main();
        ViewPager pager = m.findViewById(R.id.container);
        m.tabLayout.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(3);
        m.tabLayout.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        m.tabLayout.getTabAt(4).select();
        assertEquals(MainActivity.tabOptions, pager.getCurrentItem());
        m.tabLayout.getTabAt(0).select();
        // On tab 0 the floating button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, m.findViewById(R.id.floatingButton).getVisibility());
    }

    /**
     * Back presses follow a fixed order. The first closes the popup; the next shows a rate prompt.
     * Accepting it stores askrate=true in the lanvedex preferences, after which a new MainActivity
     * asks to exit, and confirming finishes it.
     */
    @Test
    public void backClosesPopupThenAsksToRateThenToExit() {
        MainActivity m = main();
        m.showViewAsPopup(new View(m));
        m.onBackPressed();
        await(() -> m.topFrameLayout.getVisibility() == View.GONE);
        // The newest dialog is taken before the second back so the rate prompt can be told apart
        // from the earlier notice.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        m.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(notice, rate);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> m.getSharedPreferences("lanvedex", Context.MODE_PRIVATE).getBoolean("askrate", false));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        assertEquals("Thoát lanveDex?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(again::isFinishing);
    }

    /**
     * The credentials the sign-in screen reads are stored, then the screen is started as a
     * notification tap would start it, with json_data of type 1. It must lead to MainActivity on
     * tabPortfolio, with ui_alarm set and showAlarmTab cleared.
     */
    @Test
    public void pushPayloadOpensTheAlarmTab() {
        register(email);
        GlobalData.putObject(email, "email");
        GlobalData.putObject("secret", "pass");
        GlobalData.save();
        ActivitySiginManager tapped = Robolectric.buildActivity(ActivitySiginManager.class,
                new Intent().putExtra("json_data", "{\"type\":1}")).setup().get();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(tapped).getNextStartedActivity()) != null);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ViewPager pager = m.findViewById(R.id.container);
        await(() -> pager.getCurrentItem() == MainActivity.tabPortfolio);
        assertTrue(GlobalData.getBoolean("ui_alarm", false));
        assertFalse(GlobalData.getIndexData().readBoolean("showAlarmTab"));
    }
}
