/*
 * Drives the portfolio tab of a freshly signed-in MainActivity. The floating menu adds holdings,
 * server price alarms or technical alarms, depending on which sub-page the SlidingTabStrip shows.
 * Helpers lay the window out at 720x1280 before searching for grid items, since AdapterView
 * children exist only once laid out, and idle() gives the main looper half a second per step.
 * Several checks sign in again or relaunch, proving changes outlive the objects that made them.
 */
package lanvedex.framework;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvedex.activities.ActivityOfAView;
import com.lanvedex.views.ViewAlarmPriceSymbols;
import com.lanvedex.views.ViewAlarmSymbols;
import com.lanvedex.views.ViewGainloss;
import com.viewlibs.SlidingTabStrip;

import app.alarm.AlarmController;
import app.alarm.ChartState;
import app.alarm.PortfolioEntry;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The portfolio page (page 2): holdings, server price alarms and technical alarms, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PortfolioPageTest {
    String email = new AppStartTest().email;
    MainActivity m;

    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @Before
    public void open() throws Exception {
        m = AppHost.registerAndSignIn(AppHost.launch(server), email);
        // Tab 2 of the main tab layout holds portfolioFragment, which page() reads.
        m.tabLayout.getTabAt(2).select();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Without this layout pass, adapter-backed views such as the action sheet grid have no
     * children, and findViewById would not reach them.
     */
    static View laidOut(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 720, 1280);
        return d;
    }

    /** Taps the floating menu button and the action sheet's entry with this id. */
    static void menu(Activity a, int id) {
        a.findViewById(R.id.floatingButton).performClick();
        idle();
        View item = laidOut(a).findViewById(id);
        AdapterView<?> grid = (AdapterView<?>) item.getParent();
        grid.performItemClick(item, grid.getPositionForView(item), 0);
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The rule editor that FilterSettingEditor opened: its rule rows, built as the list builds them. */
    static ActivityOfAView editor(Activity from) {
        ActivityOfAView ed = Robolectric.buildActivity(ActivityOfAView.class, shadowOf(from).getNextStartedActivity())
                .setup().get();
        return ed;
    }

    /**
     * Builds a fresh row from the adapter instead of reading an on-screen child, so it works even
     * for rows not laid out yet.
     */
    static View rule(ActivityOfAView ed, int position) {
        ListView rules = ed.findViewById(R.id.listview_signals);
        return rules.getAdapter().getView(position, null, rules);
    }

    /** Sets a rule's value through its gear dialog, which also checks the rule. */
    static void ruleValue(ActivityOfAView ed, int position, int value) {
        rule(ed, position).findViewById(R.id.alarm_option_setting).performClick();
        ((EditText) dialog().findViewById(R.id.value)).setText("" + value);
        confirm();
    }

    /**
     * Returns the single child of the price-board frame for the chosen sub-page: as the tests cast
     * it, 0 is holdings, 1 price alarms and 2 technical alarms.
     */
    View page(int tab) {
        ((SlidingTabStrip) m.portfolioFragment.getView().findViewById(R.id.tabs)).selectTab(tab);
        idle();
        return ((ViewGroup) m.portfolioFragment.getView().findViewById(R.id.view_priceboard_frame)).getChildAt(0);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    MainActivity signInAgain() throws Exception {
        return (MainActivity) AppHost.signIn(AppHost.launch(server), email, "secret");
    }

    /**
     * The buy dialog fills in the current price in thousandths. Buying at 4/5 of it gives +25%,
     * for example 95500 bought at 76400, since 95500/76400 = 1.25. A later sign-in must reload the
     * holding with quantity 1000, and its deletion must also survive a new sign-in.
     */
    @Test
    public void holdingShowsGainLossAndTotalsAndIsSyncedToTheAccount() throws Exception {
        menu(m, R.id.id_add_symbol);
        AlertDialog buy = dialog();
        EditText symbol = buy.findViewById(R.id.edit_symbol), price = buy.findViewById(R.id.edit_price);
        symbol.setText("FPT");
        // Calling the focus listener directly mimics leaving the field, which is what fills in the
        // price.
        symbol.getOnFocusChangeListener().onFocusChange(symbol, false);
        int now = Integer.parseInt(price.getText().toString());
        // The field holds the price times 1000 as an integer; the delta of 1 allows for rounding
        // the float price.
        assertEquals(now, Math.round(ChartState.getInstance().dataLoader.lookupRecordByName("FPT", null).getPrice() * 1000), 1);
        price.setText("" + now * 4 / 5);
        confirm();
        ViewGainloss list = (ViewGainloss) page(0);
        AppHost.snapshot(m, new File("target/portfolio_gainloss.png"));
        // Child 1 is the holding's row and child 2 the totals.
        View row = list.getChildAt(1), summary = list.getChildAt(2);
        assertEquals("FPT", text(row, R.id.row_code));
        assertEquals("+25.00 %", text(row, R.id.row_gain_percent));
        assertEquals("25.00%", text(summary, R.id.gainloss_total_benefit_percent));
        // Changing the record's price shows on a freshly built row, formatted to two decimals.
        ChartState.getInstance().dataLoader.lookupRecordByName("FPT", null).setPrice(25.01f);
        assertEquals(String.format("%.2f", 25.01f), text(list.getAdapter().getView(1, null, list), R.id.row_price));

        // Signing in again reloads the portfolio from the account, so these values show the buy
        // was synced.
        m = signInAgain();
        PortfolioEntry held = ChartState.getInstance().portfolio.getItem(0);
        assertEquals("FPT", held.name);
        assertEquals(now * 4 / 5, held.buyPrice);
        assertEquals(1000, held.quantity);
        m.tabLayout.getTabAt(2).select();
        idle();
        ((ViewGainloss) page(0)).confirmDelete("FPT");
        confirm();
        assertEquals(0, ChartState.getInstance().portfolio.size());
        signInAgain();
        assertEquals(0, ChartState.getInstance().portfolio.size());
    }

    /**
     * A null price leaves the field as it was filled in. Submitting starts a server request, and
     * the wait ends when MainActivity clears loadingDialog.
     */
    void alarmDialog(String symbol, String price) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.edtSymbol)).setText(symbol);
        if (price != null) ((EditText) d.findViewById(R.id.edtPrice)).setText(price);
        d.findViewById(R.id.buttonAlarmIfCross).performClick();
        await(() -> m.loadingDialog == null);
    }

    /**
     * After adding XYZ and FPT, exactly one alarm, FPT's, must remain. 500000 gives param1 1 and
     * shows in the high column as 500.0; editing to 50010 gives param1 0 and shows in the low
     * column as 50.01, so param2 holds the price in thousandths.
     */
    @Test
    public void priceAlarmIsAddedEditedAndDeletedOnTheServer() throws Exception {
        ViewAlarmPriceSymbols view = (ViewAlarmPriceSymbols) page(1);
        await(() -> m.loadingDialog == null);
        menu(m, R.id.id_add_symbol);
        alarmDialog("XYZ", "50000");
        menu(m, R.id.id_add_symbol);
        alarmDialog("FPT", "500000");
        await(() -> ChartState.getInstance().alertSettings.getAlarms().size() == 1);
        AlarmController.Alarm a = ChartState.getInstance().alertSettings.getAlarms().get(0);
        assertEquals("FPT", a.symbol);
        assertEquals(1, a.param1);
        assertEquals(500000, a.param2);
        AppHost.snapshot(m, new File("target/portfolio_price_alarms.png"));
        assertEquals("500.0", text(view.getChildAt(1), R.id.row_price_guard_high));

        view.showAlarmDialog(a);
        alarmDialog("FPT", "50010");
        await(() -> ChartState.getInstance().alertSettings.getAlarms().get(0).param2 == 50010);
        assertEquals(0, ChartState.getInstance().alertSettings.getAlarms().get(0).param1);
        assertEquals(String.format("%.2f", 50.01f), text(view.getAdapter().getView(1, null, view), R.id.row_price_guard_low));

        view.confirmDelete(ChartState.getInstance().alertSettings.getAlarms().get(0));
        confirm();
        await(() -> ChartState.getInstance().alertSettings.getAlarms().isEmpty());
    }

    /**
     * The add dialog's custom view has the symbol field at child 0 and the confirm control at
     * child 1. Confirming starts the rule editor, which editor() then builds.
     */
    void addTechnicalAlarm(String symbol) {
        menu(m, R.id.id_add_symbol);
        ViewGroup entry = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) entry.getChildAt(0)).setText(symbol);
        entry.getChildAt(1).performClick();
        idle();
    }

    /**
     * Rules at positions 4 and 5 are set to the latest close in thousandths, and saving stores two
     * HPG alarms with HPG first in alarmGroup. Reopening the editor and tapping rule 5 leaves one
     * alarm, checked after a relaunch. Deleting HPG must leave no alarms and an empty group after
     * another relaunch.
     */
    @Test
    public void technicalAlarmIsAddedEditedRemovedAndKeptAfterRestart() throws Exception {
        ViewAlarmSymbols view = (ViewAlarmSymbols) page(2);
        addTechnicalAlarm("HPG");
        ActivityOfAView ed = editor(m);
        // "price above" and "price below" the latest close: both hold on the latest bar alone
        int latest = Math.round(ChartState.getInstance().dataLoader.lookupRecordByName("HPG", null).getPrice() * 1000);
        ruleValue(ed, 4, latest);
        ruleValue(ed, 5, latest);
        View shown = ((ListView) ed.findViewById(R.id.listview_signals)).getChildAt(5);
        // Titles are numbered from 1, so position 5 shows as rule 6, with the value set above
        // appended.
        assertEquals("6: Giá giảm thấp hơn: " + latest, text(shown, R.id.alarm_title));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.alarm_option_check).getVisibility());
        ed.findViewById(R.id.tvRightButton).performClick();
        assertEquals(2, ChartState.getInstance().alarms.getItemsBySymbol("HPG").size());
        assertEquals("HPG", ChartState.getInstance().alarmGroup.getAt(0));
        AppHost.snapshot(m, new File("target/portfolio_technical_alarms.png"));
        assertEquals("HPG", text(view.getChildAt(1), R.id.row_code));
        assertEquals("2", text(view.getChildAt(1), R.id.row_alarmed_count));
        View popup = summaryOf(view.getChildAt(1));
        assertEquals("6,396,000,000", text(popup, R.id.info_niemyet));

        addTechnicalAlarm("HPG");
        ed = editor(m);
        AppHost.snapshot(ed, new File("target/portfolio_alarm_rules.png"));
        rule(ed, 5).performClick();

        ed.findViewById(R.id.tvRightButton).performClick();
        // A fresh launch rebuilds the sign-in activity, so the checks after it read state that
        // outlived the editor.
        AppHost.launch(server);
        assertEquals(520, ChartState.getInstance().alarms.getItemsBySymbol("HPG").get(0).type);
        assertEquals(1, ChartState.getInstance().alarms.getItemsBySymbol("HPG").size());

        view.confirmDelete("HPG");
        confirm();
        AppHost.launch(server);
        // With no alarms left for the symbol, getItemsBySymbol returns null rather than an empty
        // list.
        assertNull(ChartState.getInstance().alarms.getItemsBySymbol("HPG"));
        assertEquals(0, ChartState.getInstance().alarmGroup.size());
    }

    @Test
    public void indexAlarmPopupShowsTheIndexSummary() throws Exception {
        ViewAlarmSymbols view = (ViewAlarmSymbols) page(2);
        addTechnicalAlarm("^VNINDEX");
        // Laying out the window makes the list create the row view that getChildAt reads next.
        laidOut(m);
        assertEquals("^VNINDEX", text(view.getChildAt(1), R.id.row_code));
        View popup = summaryOf(view.getChildAt(1));
        assertEquals("^VNINDEX", text(popup, R.id.tvTitle));
    }

    /** Opens the popup of an alarm list row on its summary tab. */
    View summaryOf(View row) {
        row.performClick();
        ViewGroup top = m.findViewById(R.id.topFrameLayout);
        View popup = top.getChildAt(top.getChildCount() - 1);
        popup.findViewById(R.id.tab_summary).performClick();
        return popup;
    }
}
