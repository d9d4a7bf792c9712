/*
 * Drives the main activity's pager pages under Robolectric against a stub server started once for
 * the class, signing in with a new account before each test. Helpers switch pages, tap the
 * floating menu, fill dialogs and draw view trees off-screen. Each helper idles the main looper so
 * posted UI work has run before the next step. Server replies arrive asynchronously, so tests poll
 * with await. Several tests zero a price first, so that a reload is proven when the price turns
 * positive again. Groups, records and settings are read back from the ChartState singleton.
 */
package app.filter.ui;

import static lanvedex.framework.AppHost.await;
import static lanvedex.framework.AppHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvedex.activities.ActivityOfAView;
import com.lanvedex.activities.ActivitySiginManager;

import app.alarm.AlarmKeys;
import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.GlobalData;
import app.alarm.RecordView;
import app.chart3.TradeChartView;
import app.chart3.VolumeProfileView;
import xframe.ui.xDrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import lanvedex.framework.AppHost;
import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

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
import org.robolectric.shadows.ShadowToast;

/** The overview, price board, search and settings pages with the symbol popup, signed in to the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesTest {
    /**
     * Static so it keeps counting across tests; each sign-in then registers a different account
     * name.
     */
    static int accounts;
    MainActivity m;
    ChartState cs;

    /**
     * A class rule, so one stub server serves every test in the class.
     */
    @ClassRule
    public static final TestRule stub = AppHost.stubServer();

    @Before
    public void signIn() throws Exception {
        m = AppHost.registerAndSignIn(AppHost.launch(server), "pages" + (++accounts) + "@mail.example");
        // Read once sign-in has finished, because the tests read groups and records from it.
        cs = ChartState.getInstance();
    }

    <T extends Fragment> T page(Class<T> c, int index) {
        ((ViewPager) m.findViewById(R.id.container)).setCurrentItem(index);
        // Idling 200 ms of main-looper time lets the pager attach the page's fragment before the
        // fragment list is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return c.cast(f);
        // Fails with the class name when no attached fragment has that type.
        throw new AssertionError(c.getName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the floating menu button and the action sheet item with this id. */
    void menu(int id) {
        // Pending posts run first, so the floating button is ready before the click.
        shadowOf(Looper.getMainLooper()).idle();
        m.findViewById(R.id.floatingButton).performClick();
        // find returns the last GridView in the tree, which here is the sheet that was just
        // opened.
        GridView grid = find(m.getWindow().getDecorView(), GridView.class);
        ListAdapter a = grid.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each item view is built from the adapter and matched by its id; the click goes
            // through the grid, with the position also passed as the row id.
            View v = a.getView(i, null, grid);
            if (v.getId() == id) {
                grid.performItemClick(v, i, i);
                // One second of idle time lets the chosen action run and open its dialog.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Types into the latest input dialog and presses its positive button. */
    static void input(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, such as toasts or list updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a symbol into the symbol-entry dialog and presses its OK button. */
    static void symbol(String text) {
        // The symbol dialog's view is a group with the text field at child 0 and the OK button at
        // child 1. No idle follows, unlike in input().
        ViewGroup v = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) v.getChildAt(0)).setText(text);
        v.getChildAt(1).performClick();
    }

    /**
     * Searches depth first and keeps the last match among the children, so a later or deeper
     * descendant wins over v itself. v is returned only when no descendant matches, and null when
     * nothing matches.
     */
    static <T> T find(View v, Class<T> c) {
        T last = null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) last = t;
            }
        return last != null ? last : c.isInstance(v) ? c.cast(v) : null;
    }

    static Bitmap draw(View root, int w, int h) {
        // Exact measure specs are applied before layout so the whole tree has sizes when it draws.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    static void picture(View root, String name) throws Exception {
        // Writes a full-quality 720 x 1280 PNG under target/; try-with-resources closes the stream
        // even if drawing or compressing throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            draw(root, 720, 1280).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Makes a group with FPT in it on the price board page. */
    PriceboardManagerFragment boardWithFpt() {
        PriceboardManagerFragment pb = page(PriceboardManagerFragment.class, 1);
        // The group is made first and the symbol added afterwards, so the symbol lands in that
        // group; the removal test relies on this.
        menu(R.id.id_add_group);
        input("Theo dõi");
        menu(R.id.id_add_symbol);
        symbol("FPT");
        return pb;
    }

    @Test
    public void overviewShowsIndicesOtherIndicesAndSectorsAndRefreshes() throws Exception {
        OverviewFragment ov = page(OverviewFragment.class, 0);
        View vnx = ov.marketView.findViewById(R.id.vnx);
        // The index value comes from the server, so the test polls until the point text is
        // non-empty.
        await(() -> text(vnx, R.id.point).length() > 0);
        assertEquals(cs.dataLoader.getEntry(0).code, text(vnx, R.id.symbol));
        // The other frame shows the same first index code with the ^ removed.
        assertEquals(cs.dataLoader.getEntry(0).code.replace("^", ""), text(ov.marketView.findViewById(R.id.index_content_frame), R.id.symbol));
        picture(m.getWindow().getDecorView(), "overview.png");

        app.alarm.Fundamentals index = cs.dataLoader.getEntry(0);
        // Zeroing the stored value first means the poll passes only after refresh has fetched a
        // new one, which is then shown with two decimals.
        index.current = 0;
        ov.refresh(true);
        await(() -> !ov.loading && index.current > 0);
        assertEquals(String.format("%.2f", index.current), text(vnx, R.id.point));

        await(() -> cs.extraGroup != null && cs.extraGroup.size() > 0);
        ov.tabStrip.selectTab(1);
        // The board adapter has one row more than the extra group has symbols.
        assertEquals(cs.extraGroup.size() + 1, ov.priceboardView.getAdapter().getCount());

        ov.tabStrip.selectTab(2);
        assertSame(ov.changesView, ov.currentView);
    }

    @Test
    public void sectorDrillDownAndBack() {
        OverviewFragment ov = page(OverviewFragment.class, 0);
        ov.tabStrip.selectTab(2);
        ViewGroup box = ov.changesView.findViewById(R.id.view_container);
        xDrawView chart = (xDrawView) box.getChildAt(0);
        await(() -> {
            // Drawing first gives the chart its size and content. The chart is then tapped on a
            // grid, every 8 px down and 16 px across, until the container gains a second child.
            // The whole scan repeats until the data has loaded.
            draw(ov.changesView, 720, 1000);
            for (int y = 0; y < chart.getHeight() && box.getChildCount() == 1; y += 8)
                for (int x = 4; x < chart.getWidth() && box.getChildCount() == 1; x += 16)
                    chart.onTouchUp(x, y);
            return box.getChildCount() == 2;
        });
        // Back must remove the drill-down view and leave only the chart.
        m.onBackPressed();
        assertEquals(1, box.getChildCount());
    }

    @Test
    public void priceBoardListsGroupSymbolsWithPricesAndColoursAndRefreshes() throws Exception {
        PriceboardManagerFragment pb = boardWithFpt();
        // Position 0 is the extra row, so the only symbol of the new group is at position 1.
        View row = pb.portraitList.getAdapter().getView(1, null, pb.portraitList);
        RecordView rec = cs.dataLoader.lookupRecordByName("FPT", null);
        assertEquals("FPT", text(row, R.id.row_code));
        // The shown price is rounded, so it is compared within 0.05.
        assertEquals(rec.getPrice(), Float.parseFloat(text(row, R.id.row_price)), 0.05);
        // The price colour must follow colorForValue applied to price, ceiling, reference and
        // floor.
        assertEquals(cs.colorForValue(rec.getPrice(), rec.getCeiling(), rec.getReference(), rec.getFloor()),
                ((TextView) row.findViewById(R.id.row_price)).getCurrentTextColor());
        picture(m.getWindow().getDecorView(), "priceboard.png");

        // The same zero-then-poll check as on the overview proves that the board refresh reloaded
        // the price.
        rec.setPrice(0);
        pb.refresh(true);
        await(() -> !pb.loading && rec.getPrice() > 0);
    }

    @Test
    public void priceBoardSwitchesBetweenGroupsAndSectors() {
        PriceboardManagerFragment pb = boardWithFpt();
        // The sector button selects the first sector group, and the tab strip then picks the
        // second. The my-groups button returns to the first user group.
        pb.rootView.findViewById(R.id.groupSectors).performClick();
        assertSame(cs.shareGroups.get(0), pb.selectedGroup);
        pb.tabStrip.selectTab(1);
        assertSame(cs.shareGroups.get(1), pb.selectedGroup);
        assertEquals(cs.shareGroups.get(1).size() + 1, pb.portraitList.getAdapter().getCount());
        pb.rootView.findViewById(R.id.groupMygroups).performClick();
        assertSame(cs.groups.get(0), pb.selectedGroup);
    }

    @Test
    public void addingSymbolsAndGroupsIsCheckedAndGroupsCanBeRemoved() {
        PriceboardManagerFragment pb = boardWithFpt();
        assertTrue(cs.groups.get(0).contains("FPT"));
        // An unknown symbol is refused with a toast and is not added.
        menu(R.id.id_add_symbol);
        symbol("XYZQ");
        assertEquals("Mã cổ phiếu không đúng.", ShadowToast.getTextOfLatestToast());
        assertFalse(cs.groups.get(0).contains("XYZQ"));
        menu(R.id.id_add_group);
        // An empty name is refused.
        input("");
        assertEquals("Tên nhóm không hợp lệ.", ShadowToast.getTextOfLatestToast());
        menu(R.id.id_add_group);
        // A name that differs only in letter case from the existing group counts as a duplicate,
        // so there is still only one group.
        input("theo dõi");
        assertEquals("Nhóm đã tồn tại.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cs.groups.size());
        // Removal asks for confirmation; the positive button removes the only group.
        menu(R.id.id_remove_group);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cs.groups.size());
    }

    @Test
    public void landscapeBoardShowsBidsAndAsks() {
        PriceboardManagerFragment pb = boardWithFpt();
        Configuration c = new Configuration(m.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The new configuration goes straight to the activity, which must swap the portrait list
        // for the landscape one.
        m.onConfigurationChanged(c);
        assertEquals(View.VISIBLE, pb.landscapeList.getVisibility());
        assertEquals(View.GONE, pb.portraitList.getVisibility());
        RecordView rec = cs.dataLoader.lookupRecordByName("FPT", null);
        View row = pb.landscapeList.getAdapter().getView(1, null, pb.landscapeList);
        assertEquals("FPT", text(row, R.id.row_code));
        // The best bid and ask show with two decimals.
        assertEquals(String.format("%.2f", rec.getBidPrice1()), text(row, R.id.row_buy1_price));
        assertEquals(String.format("%.2f", rec.getAskPrice1()), text(row, R.id.row_sell1_price));
    }

    @Test
    public void symbolPopupHasFourTabsAndTheNewsPage() {
        PriceboardManagerFragment pb = boardWithFpt();
        menu(R.id.id_add_symbol);
        // A second symbol makes board rows 1 and 2; tapping row 2 opens the popup for that symbol.
        symbol("GAS");
        ListView list = pb.portraitList;
        list.getAdapter().getView(2, null, list).findViewById(R.id.priceboard_row).performClick();
        ViewGroup top = m.findViewById(R.id.topFrameLayout);
        // The popup is the newest child of the top frame.
        View popup = top.getChildAt(top.getChildCount() - 1);
        ViewGroup content = popup.findViewById(R.id.frame_snapshot_content);
        assertTrue(text(content, R.id.tvTitle).startsWith("GAS - Tổng Công ty Khí Việt Nam"));
        // The listed share count is shown with thousands separators.
        assertEquals("2,342,000,000", text(content, R.id.info_niemyet));
        // Each tab replaces the view at child 0 of the content frame.
        popup.findViewById(R.id.tab_realtime).performClick();
        assertTrue(content.getChildAt(0) instanceof TradeChartView);
        popup.findViewById(R.id.tab_price_vol).performClick();
        assertTrue(content.getChildAt(0) instanceof VolumeProfileView);
        popup.findViewById(R.id.tab_news).performClick();
        // The news tab starts another activity instead; building that activity from the captured
        // intent checks the URL its WebView loads.
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(ActivityOfAView.class.getName(), next.getComponent().getClassName());
        ActivityOfAView news = Robolectric.buildActivity(ActivityOfAView.class, next).setup().get();
        WebView web = find(news.findViewById(R.id.view_container), WebView.class);
        assertEquals(server + "/news?symbol=GAS&exchange=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void screenerBoardShowsTheRankedValueColumn() {
        FilterFragment ff = page(FilterFragment.class, 3);
        ff.tabStrip.selectTab(6);
        // One second of idle time lets the board fill after the tab change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = ff.portraitBoard.getAdapter().getView(1, null, ff.portraitBoard);
        // The row's sort column must equal the display text stored for that symbol in the symbol
        // index.
        String display = cs.symbolIndex.getProductByName(text(row, R.id.row_code)).display;
        assertTrue(display.length() > 0);
        assertEquals(display, text(row, R.id.row_sort_param));
    }

    @Test
    public void screenerRefreshesAgainWhenShownAfterBeingHiddenBeforeItsRefreshRan() {
        // The fragment is found without page(), so nothing is idled before the page switches.
        FilterFragment ff = null;
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f instanceof FilterFragment) ff = (FilterFragment) f;
        RecordView rec = cs.dataLoader.lookupRecordByName(ff.currentGroup.getAt(0), null);
        rec.setPrice(0);
        ViewPager pager = m.findViewById(R.id.container);
        // Showing the screener, leaving and returning with no idling in between hides it before
        // its scheduled refresh can run. The price poll passes only if showing the page again
        // triggers a refresh.
        pager.setCurrentItem(3);
        pager.setCurrentItem(2);
        pager.setCurrentItem(3);
        await(() -> rec.getPrice() > 0);
    }

    @Test
    public void repliesThatArriveAfterTheScreenIsRecreatedAreDropped() {
        PriceboardManagerFragment pb = boardWithFpt();
        GainlossManagerFragment gl = page(GainlossManagerFragment.class, 2);
        // A portfolio entry gives the gain-loss page something to fetch.
        cs.portfolio.add("FPT", 0, 80000, 1000);
        pb.refresh(true);
        gl.refresh(true);
        ((ViewPager) m.findViewById(R.id.container)).setCurrentItem(0);
        // Both refreshes are still pending when the pager moves and the activity is recreated; the
        // poll waits for both flags on the old fragments to clear.
        m.recreate();
        await(() -> !pb.loading && !gl.refreshing);
    }

    @Test
    public void searchFindsByTickerAndByCompanyName() {
        SearchSymbolFragment sf = page(SearchSymbolFragment.class, 4);
        EditText edit = sf.rootView.findViewById(R.id.edt_symbol);
        // A partial ticker matches, and a lower-case accented fragment of a company name narrows
        // the results to one symbol.
        edit.setText("FP");
        assertTrue(sf.resultGroup.contains("FPT"));
        edit.setText("sữa việt");
        assertEquals(1, sf.resultGroup.size());
        assertEquals("VNM", sf.resultGroup.getAt(0));
    }

    @Test
    public void minimumVolumeAndPriceSetTheScreenerUniverse() {
        View root = page(SettingsFragment.class, 5).rootView;
        SeekBar vol = root.findViewById(R.id.seekBarVolumeMin), price = root.findViewById(R.id.seekBarPriceMin);
        // with nothing saved, the page shows the minimum that the screener applies
        assertEquals("5000", text(root, R.id.setting_volume_min));
        // With both bars at 0, the count covers every stock with no minimum applied.
        vol.setProgress(0);
        price.setProgress(0);
        int all = cs.filterStocks(1, true).size();
        vol.setProgress(50000);
        // Moving the volume bar saves the value under minvol and updates its label.
        assertEquals(50000, GlobalData.getInt("minvol", 0));
        assertEquals("50000", text(root, R.id.setting_volume_min));
        int traded = cs.filterStocks(1, true).size();
        price.setProgress(50000);
        int dearOnly = cs.filterStocks(1, true).size();
        // Each raised minimum must narrow the list further but still leave some stocks.
        assertTrue(traded > 0 && traded < all && dearOnly > 0 && dearOnly < traded);
    }

    @Test
    public void changePasswordReportsTheServersAnswer() {
        View root = page(SettingsFragment.class, 5).rootView;
        root.findViewById(R.id.button_changePass).performClick();
        input("newsecret");
        // The stub server accepts the first change.
        await(() -> "Đổi mật khẩu thành công.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown session makes the server refuse the second change. String.valueOf turns a
        // null toast text into a string, so the poll never throws.
        cs.setSession("expired");
        root.findViewById(R.id.button_changePass).performClick();
        input("other");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Bạn chưa đăng nhập"));
    }

    @Test
    public void signOutReturnsToSignIn() {
        page(SettingsFragment.class, 5).rootView.findViewById(R.id.button_signout).performClick();
        // Sign-out must finish this activity and start the sign-in activity.
        assertTrue(m.isFinishing());
        assertEquals(ActivitySiginManager.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearDataKeepsSettingsFiltersAndTechnicalAlarms() throws Exception {
        String[] keep = {"globaldata.dat", AlarmKeys.fileName, "filtersets.dat", "trend.filter"};
        // The kept files are created empty so their survival can be checked; priceboard.dat must
        // already exist so that its deletion is observable.
        for (String f : keep) new File(DataPaths.dataDir, f).createNewFile();
        assertTrue(new File(DataPaths.dataDir, "priceboard.dat").exists());
        page(SettingsFragment.class, 5).rootView.findViewById(R.id.button_clear_reload_historical).performClick();
        for (String f : keep) assertTrue(f, new File(DataPaths.dataDir, f).exists());
        assertFalse(new File(DataPaths.dataDir, "priceboard.dat").exists());
        // After the clear, the kept files remain, priceboard.dat is gone and another activity has
        // been started.
        assertNotNull(shadowOf(m).getNextStartedActivity());
    }
}
