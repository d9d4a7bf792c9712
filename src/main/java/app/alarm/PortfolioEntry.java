/*
 * Holds one holding's name, start, buy price and quantity in public mutable fields copied from the
 * constructor.
 */
package app.alarm;

public class PortfolioEntry {
    public String name;
    public int quantity;
    public int buyPrice;
    public int start;

    public PortfolioEntry(String name, int start, int buyPrice, int quantity) {
        this.name = name;
        this.start = start;
        this.buyPrice = buyPrice;
        this.quantity = quantity;
    }
}
