/*
 * Plain per-symbol record; IndicatorRanker reads its eps, pe and shares fields.
 */
package app.alarm;

public class SymbolInfo {
    public short market;
    public byte flag;
    public float dividendYield;
    public String symbol;
    public float eps;
    public float pe;
    public int shares;
    public int sector;
}
