package app.alarm;

import app.ui.ObjectStack;

public class SymbolList {

    ObjectStack items = new ObjectStack(20);

    /**
     * Returns null for an index outside 0..size-1.
     */
    public SeriesPoint getItem(int index) {
        if ((index < 0) || (index >= items.size())) {
            return null;
        }
        return (SeriesPoint) items.get(index);
    }

    public int size() {
        return items.size();
    }

    public void sort() {
        int i = 0;
        while (i < items.size() - 1) {
            SeriesPoint current = (SeriesPoint) items.get(i);
            SeriesPoint max = current;
            int n = -1;
            for (int k = i + 1; k < items.size(); k++) {
                SeriesPoint item = (SeriesPoint) items.get(k);
                if (item.name.compareTo(max.name) < 0) {
                    n = k;
                    max = item;
                }
            }
            if (n > i) {
                items.swap(i, n);
            }
            i++;
        }
    }

    public void add(String symbol, int value1, int value2, int value3) {
        SeriesPoint item = new SeriesPoint(symbol, value1, value2, value3);
        items.push(item);
    }

    /**
     * The match ignores case, and only the first matching item is removed.
     */
    public void removeByName(String name) {
        for (int i = 0; i < items.size(); i++) {
            SeriesPoint item = (SeriesPoint) items.get(i);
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
