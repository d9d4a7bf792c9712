/*
 * A plain data holder with no logic: the constructor copies its five arguments into public fields
 * that callers may change afterwards.
 */
package app.chart2;

/**
 * One entry of the indicator registry ChartState fills: the short chart name, the id, whether it
 * is selected, the display name, and whether it draws on the main chart.
 */
public class IndicatorDef {
    public String chartName;
    public int id;
    public boolean selected;
    public String name;
    public boolean chartInclude;

    public IndicatorDef(String chartName, int id, boolean selected, String name, boolean chartInclude) {
        this.chartName = chartName;
        this.id = id;
        this.selected = selected;
        this.name = name;
        this.chartInclude = chartInclude;
    }
}
