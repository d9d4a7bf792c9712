/*
 * Keeps holdings as PortfolioEntry objects in insertion order inside an ObjectStack, with
 * bounds-checked lookup, append, removal by name and an in-place sort by name.
 */
package app.alarm;

import app.ui.ObjectStack;

public class Portfolio {

    ObjectStack items = new ObjectStack(20);

    /**
     * Returns null for an index outside 0..size-1.
     */
    public PortfolioEntry getItem(int index) {
        if ((index < 0) || (index >= items.size())) {
            return null;
        }
        return (PortfolioEntry) items.get(index);
    }

    public int size() {
        return items.size();
    }

    /**
     * Selection sort: each pass finds the smallest remaining name with case-sensitive compareTo
     * and swaps it to position i, so names end in ascending order.
     */
    public void sort() {
        int i = 0;
        while (i < items.size() - 1) {
            PortfolioEntry current = (PortfolioEntry) items.get(i);
            PortfolioEntry max = current;
            int n = -1;
            for (int k = i + 1; k < items.size(); k++) {
                PortfolioEntry item = (PortfolioEntry) items.get(k);
                // max holds the smallest name seen so far; the strict comparison keeps the earlier
                // of two equal names.
                if (item.name.compareTo(max.name) < 0) {
                    n = k;
                    max = item;
                }
            }
            // n stays -1 when nothing later is smaller, so no swap happens.
            if (n > i) {
                items.swap(i, n);
            }
            i++;
        }
    }

    /**
     * There is no duplicate check, so adding a symbol twice gives two entries.
     */
    public void add(String symbol, int start, int buyPrice, int quantity) {
        PortfolioEntry item = new PortfolioEntry(symbol, start, buyPrice, quantity);
        items.push(item);
    }

    /**
     * The match ignores case, and only the first matching item is removed.
     */
    public void removeByName(String name) {
        for (int i = 0; i < items.size(); i++) {
            PortfolioEntry item = (PortfolioEntry) items.get(i);
            if (item.name.equalsIgnoreCase(name)) {
                items.removeAt(i);
                break;
            }
        }
    }

    public void clear() {
        items.clear();
    }
}
