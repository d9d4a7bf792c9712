/*
 * Drives the screener tab of MainActivity under Robolectric against the stub server. Each test
 * signs in fresh through open and then reads the portrait price board through shown. The preset
 * test checks that each preset orders its rows by ChartState's sortKey. The filter-set test
 * creates, edits, runs and deletes a set, and checks each run against closes recomputed from
 * ChartState. The last two tests check that the board refreshes after a pause and that price cells
 * keep two decimals in both orientations.
 */
package lanvedex.framework;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static lanvedex.framework.PortfolioPageTest.confirm;
import static lanvedex.framework.PortfolioPageTest.dialog;
import static lanvedex.framework.PortfolioPageTest.editor;
import static lanvedex.framework.PortfolioPageTest.idle;
import static lanvedex.framework.PortfolioPageTest.menu;
import static lanvedex.framework.PortfolioPageTest.ruleValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvedex.activities.ActivityOfAView;
import com.lanvedex.views.ViewPriceboardLandscape;
import com.lanvedex.views.ViewPriceboardPortrait;
import com.viewlibs.SlidingTabStrip;

import app.alarm.ChartSeries;
import app.alarm.ChartState;
import app.alarm.NameRegistry;
import app.alarm.RecordView;

import java.io.File;
import java.time.Duration;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The stock screener page (page 3): the basic presets, the user's filter sets and the auto-refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenerPageTest {
    /**
     * The activity under test; open replaces it before every test.
     */
    MainActivity m;
    /**
     * The tab position selects a preset or a filter set. selectSet relies on tab i matching entry
     * i of ChartState's filter-set list.
     */
    SlidingTabStrip tabs;
    ViewPriceboardPortrait board;

    /**
     * As a static ClassRule it wraps the whole class run, so one stub server serves all the tests
     * here.
     */
    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    /**
     * Tab index 3 is the screener page. The lookups come after idle so that the fragment's view is
     * read once the tab switch has been handled.
     */
    @Before
    public void open() throws Exception {
        m = AppHost.registerAndSignIn(AppHost.launch(server), new AppStartTest().email);
        dialog().dismiss();
        m.tabLayout.getTabAt(3).select();

        idle();
        tabs = m.filterFragment.getView().findViewById(R.id.tabs);
        board = m.filterFragment.getView().findViewById(R.id.view_priceboard);
    }

    /**
     * Adapter position 0 is never taken as a symbol. The first listed symbol sits at position 1,
     * the row the price-format test also builds, so the result has getCount() - 1 entries.
     */
    Vector<String> shown() {
        Vector<String> symbols = new Vector<>();
        for (int i = 1; i < board.adapter.getCount(); i++) symbols.add((String) board.adapter.getItem(i));
        return symbols;
    }

    /**
     * The value the preset test compares rows by. It throws if the symbol is not in ChartState's
     * symbol index.
     */
    int key(String symbol) {
        return ChartState.getInstance().symbolIndex.getProductByName(symbol).sortKey;
    }

    /**
     * Picks the one-week period from the floating button's popup before walking the ten presets.
     * Preset 0 is already selected on arrival, so the loop selects only tabs 1 to 9.
     */
    @Test
    public void presetsRankTheUniverseWithTheirPeriods() throws Exception {
        m.findViewById(R.id.floatingButton).performClick();
        PopupMenu periods = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Trong 1 tuần", periods.getMenu().getItem(1).getTitle());
        shadowOf(periods).getOnMenuItemClickListener().onMenuItemClick(periods.getMenu().getItem(1));
        assertEquals("Tăng % Trong 1 tuần", ShadowToast.getTextOfLatestToast());
        for (int preset = 0; preset < 10; preset++) {
            if (preset > 0) tabs.selectTab(preset);
            Vector<String> ranked = shown();
            // More than five rows are required so that the order check compares several
            // neighbouring pairs.
            assertTrue(ranked.size() > 5);
            for (int i = 1; i < ranked.size(); i++) {
                int a = key(ranked.get(i - 1)), b = key(ranked.get(i));
                // Presets 1 and 9 must be ascending and all others descending, with ties allowed.
                // For example, keys 7, 5, 5 pass a descending preset, and 5, 7 fail it.
                assertTrue(preset == 1 || preset == 9 ? a <= b : a >= b);
            }
        }
        tabs.selectTab(6);
        AppHost.snapshot(m, new File("target/screener_presets.png"));
        // board.getChildAt(1) is the on-screen row for this first symbol, since child 0 is the
        // same non-symbol position that shown skips.
        String first = shown().get(0);
        assertEquals(ChartState.getInstance().symbolIndex.getProductByName(first).display,
                ((TextView) board.getChildAt(1).findViewById(R.id.row_sort_param)).getText().toString());
    }

    void selectSet(String label) {
        Vector<NameRegistry> sets = ChartState.getInstance().getFilterSets();
        // Without a break, the last set with this label is the one left selected. If no label
        // matches, the current tab stays.
        for (int i = 0; i < sets.size(); i++) if (sets.get(i).getLabel().equals(label)) tabs.selectTab(i);
        idle();
    }

    /** Saves the filter set's rule "price above" with this threshold: the run lists exactly the stocks whose latest close meets it. */
    Vector<String> runsWithThreshold(int threshold) {
        ActivityOfAView ed = editor(m);
        ruleValue(ed, 4, threshold);
        ed.findViewById(R.id.tvRightButton).performClick();
        selectSet("Giá cao");
        TreeSet<String> meeting = new TreeSet<>();
        // The expected set is recomputed from 126 filled sessions of every candidate.
        // getCloseAt(-1) is the latest close.
        for (ChartSeries s : ChartState.getInstance().filterStocks(126, true)) {
            ChartState.getInstance().symbolIndex.fillProduct(s, 126);
            if (s.getCloseAt(-1) >= threshold / 1000f) meeting.add(s.name);
        }
        Vector<String> listed = shown();
        // An empty run would make the set comparison pass trivially, so it fails here first.
        assertFalse(listed.isEmpty());
        // Both sides are TreeSets, so only membership is compared, not the board's order or
        // duplicates.
        assertEquals(meeting, new TreeSet<>(listed));
        return listed;
    }

    @Test
    public void filterSetIsCreatedEditedRunAndDeleted() throws Exception {
        m.filterFragment.getView().findViewById(R.id.filterTechnical).performClick();
        menu(m, R.id.id_add_group);
        ((EditText) dialog().findViewById(R.id.value)).setText("Giá cao");
        confirm();
        // HPG's close 125 sessions back and its latest close fall on different sides of the threshold
        ChartSeries hpg = ChartState.getInstance().symbolIndex.getProductByName("HPG");
        ChartState.getInstance().symbolIndex.fillProduct(hpg, 126);
        // The threshold is the midpoint of the two closes in thousandths. For example, closes 24.0
        // and 27.0 give (24.0 + 27.0) * 500 = 25500, which is 25.5.
        int threshold = Math.round((hpg.getCloseAt(0) + hpg.getCloseAt(-1)) * 500);
        int wide = runsWithThreshold(threshold).size();
        AppHost.snapshot(m, new File("target/screener_filter.png"));
        menu(m, R.id.id_edit_group);
        // Doubling must drop at least one stock. The doubled run must still list some stock,
        // because runsWithThreshold rejects an empty list.
        assertTrue(runsWithThreshold(threshold * 2).size() < wide);
        menu(m, R.id.id_remove_group);
        confirm();
        // Deleting must remove every set with this label, not just hide its tab.
        for (NameRegistry set : ChartState.getInstance().getFilterSets()) assertFalse(set.getLabel().equals("Giá cao"));
    }

    @Test
    public void visibleGroupRefreshesAgainAfterComingBack() {
        String symbol = shown().get(0);
        // Just over a minute passes while the fragment is paused. The price is then zeroed after
        // resuming, so only a refresh that happens after the resume can make it positive again.
        m.filterFragment.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        m.filterFragment.onResume();
        RecordView r = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
        r.setPrice(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // await waits until the zeroed record gets a positive price once more.
        await(() -> r.getPrice() > 0);
    }

    @Test
    public void boardsShowAPriceEndingInOneCentWithBothDecimals() {
        // The expected text is built with the same default-locale format the test runs under. On a
        // dot locale 25.01f gives "25.01", and a one-decimal or rounded cell would fail.
        String price = String.format("%.2f", 25.01f);
        ChartState.getInstance().dataLoader.lookupRecordByName(shown().get(0), null).setPrice(25.01f);
        // getView with a null convertView builds a fresh row, so the cell reflects the price just
        // set rather than a recycled view.
        assertEquals(price, ((TextView) board.adapter.getView(1, null, board).findViewById(R.id.row_price)).getText().toString());
        // A copy is changed so that the activity's current Configuration object is not altered
        // before onConfigurationChanged receives the new one.
        Configuration c = new Configuration(m.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m.onConfigurationChanged(c);
        ViewPriceboardLandscape wide = m.filterFragment.getView().findViewById(R.id.view_priceboard_lanscape);
        assertEquals(View.VISIBLE, wide.getVisibility());
        // The landscape board has its own adapter, so its first symbol is read from that adapter
        // and priced separately.
        ChartState.getInstance().dataLoader.lookupRecordByName((String) wide.adapter.getItem(1), null).setPrice(25.01f);
        assertEquals(price, ((TextView) wide.adapter.getView(1, null, wide).findViewById(R.id.row_trade_price)).getText().toString());
    }
}
