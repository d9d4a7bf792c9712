/*
 * Searches symbols as the user types, and offers a second tab that shows ChartState's recent
 * group. onCreateView creates a local result group for the first list, loads the recent group into
 * the second, and switches between the lists by tab title. Each text change goes to filterSymbols,
 * which upper-cases the text, takes up to 20 matches from a sorted cache of names and up to 20
 * more through each item's symbol field, then refills the result group and reloads its list. The
 * cache is built once, on the first search. collectByName walks the ids gathered while the cache
 * is built, so it must run after collectByCode.
 */
package app.filter.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.viewlibs.SlidingTabStrip;
import com.lanvedex.views.ViewPriceboardPortrait;

import app.alarm.ChartState;
import app.alarm.SymbolInfo;
import app.alarm.NameRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class SearchSymbolFragment extends Fragment
{
    /**
     * The arguments hold one int under one key, and nothing in this class reads them.
     */
    public static SearchSymbolFragment newInstance() {
        SearchSymbolFragment fragment = new SearchSymbolFragment();
        Bundle args = new Bundle();
        args.putInt("keyword", 123);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search_symbol, container, false);
        tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.tabs);
        newResults = (ViewPriceboardPortrait) rootView.findViewById(R.id.priceboardNew);
        oldResults = (ViewPriceboardPortrait) rootView.findViewById(R.id.priceboardOld);
        // The result list is a local NameRegistry that every filter change clears and refills; the
        // recent tab uses ChartState's recent group.
        resultGroup = new NameRegistry("K\u1ebft qu\u1ea3");

        // init recent results
        initData();

        newResults.setSharegroup(resultGroup);
        oldResults.setSharegroup(ChartState.getInstance().recentGroup);

        if(tabStrip != null) {
            Vector<String> titles = new Vector<>();
            titles.add("T\u00ecm m\u1edbi");
            titles.add("G\u1ea7n \u0111\u00e2y");
            tabStrip.setTabs(titles, new SlidingTabStrip.OnTabSelectedListener(){ public void onTabSelected(String title){
                SearchSymbolFragment.this.onTabSelected(title);
            }});
        }
        tabStrip.setBackgroundColor(32768);
        // Shows the search tab first; the title passed here must equal the first tab title
        // exactly, because onTabSelected compares with equals.
        onTabSelected("T\u00ecm m\u1edbi");


        MainActivity activity = MainActivity.getInstance();
        activity.getAppState();

        EditText edit = ((EditText)rootView.findViewById(R.id.edt_symbol));
        edit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable ed) {
                // Each edit runs a full search. An empty text matches every name, since indexOf of
                // an empty string returns 0, so the first 20 sorted names are shown.
                String filter = ed.toString();
                filterSymbols(filter);
            }

            @Override
            public void beforeTextChanged(CharSequence ed, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence ed, int start, int before,
                                      int count) {

            }
        });

        return rootView;
    }

    NameRegistry resultGroup;
    /**
     * Matches by substring on upper-cased text, so "ab" becomes "AB" and matches any name
     * containing AB. Code matches come first in sorted order, followed by name matches not already
     * collected, so the list holds up to 40 entries.
     */
    void filterSymbols(String text)
    {
        text = text.toUpperCase();
        ArrayList<String> collected = new ArrayList<>();
        // collect by code
        collectByCode(text, collected, 20);
        // collect by name
        collectByName(text, collected, 20);

        // collect and distribute
        resultGroup.clear();
        for(String code : collected) {
            resultGroup.add(code);
        }
        newResults.reloadData();
    }

    /**
     * Any title other than the search title shows the recent list, which is reloaded on each
     * selection so changes made elsewhere appear. INVISIBLE keeps the hidden view's layout space.
     */
    void onTabSelected(String title)
    {
        if(title.equals("T\u00ecm m\u1edbi"))
        {
            rootView.findViewById(R.id.frame_new_search).setVisibility(View.VISIBLE);
            oldResults.setVisibility(View.INVISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.frame_new_search).setVisibility(View.INVISIBLE);
            oldResults.setVisibility(View.VISIBLE);
            oldResults.reloadData();
        }
    }

    /**
     * Both lists are filled together in collectByCode, but only symbolNames is sorted afterwards,
     * so the two are not index-aligned and collectByName walks symbolIds on its own.
     */
    ArrayList<String> symbolNames = new ArrayList<>();
    ArrayList<Integer> symbolIds = new ArrayList<>();

    /**
     * v caps the number of matches added, and the scan stops as soon as that number is reached.
     * Null or empty names are left out of the cache. Because the cache is built only while it is
     * empty, symbols added to the index later are not picked up.
     */
    void collectByCode(String text, ArrayList<String> collected, int v)
    {
        if(symbolNames.size() == 0) {
            int totalSymbols = ChartState.getInstance().symbolIndex.getRecordCount();
            // sort with symbol
            for (int i = 0; i < totalSymbols; i++) {
                int idx = ChartState.getInstance().symbolIndex.getRecordValue(i);
                String symbol = ChartState.getInstance().symbolIndex.getNameById(idx);
                if (symbol == null || symbol.length() == 0) {

                }
                else {
                    symbolNames.add(symbol.toUpperCase());
                    symbolIds.add(idx);
                }
            }
            Collections.sort(symbolNames);
        }

        int added = 0;
        for(String s : symbolNames) {
            int idx = s.indexOf(text);
            if(idx < 0) {
                continue;
            }
            collected.add(s);
            added++;
            if(added == v)return;
        }
    }

    ViewGroup rootView;
    ViewPriceboardPortrait newResults;
    ViewPriceboardPortrait oldResults;
    SlidingTabStrip tabStrip;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    void initData()
    {
        ChartState.getInstance().loadRecentGroup();
    }

    /**
     * Walks symbolIds in index order, matching the text against the item's symbol field but adding
     * the upper-cased name from getNameById. It skips names already collected, so code matches are
     * not repeated. Ids without info, without a symbol or without a name are passed over.
     */
    void collectByName(String text, ArrayList<String> collected, int v)
    {
        int added = 0;
        for(int i=0; i<symbolIds.size(); i++)
        {
            int id = symbolIds.get(i);
            SymbolInfo info = ChartState.getInstance().symbolIndex.getItemById(id);
            if(info == null || info.symbol == null)continue;
            int idx = info.symbol.toUpperCase().indexOf(text);
            if(idx < 0)continue;
            String tenDayDu = ChartState.getInstance().symbolIndex.getNameById(id);
            if(tenDayDu == null)continue;
            tenDayDu = tenDayDu.toUpperCase();
            if(collected.contains(tenDayDu))continue;
            // not in result
            collected.add(tenDayDu);
            added++;
            if(added == v)break;
        }
    }
}
