/*
 * Plain holder for one picked seat: setters store layout position, berth, availability and fare
 * parts exactly as given, and getters expose the number, rate, type, berth, gender, base fare, tax
 * and surcharges. Nothing is computed or checked, so any total across seats is worked out by the
 * caller.
 */
package app.model;

/** A seat picked on the seat map, with its fares and the passenger's gender. */
public class SeatItem {

    private String seatNo;
    private int seatId;
    private String ladiesSeat;
    private int seatType;
    private int seatCategory;
    /**
     * Rate, total, base fare and tax are doubles, so sums over several seats can carry binary
     * rounding, e.g. 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double seatRate;
    private double totalFare;
    private int row;
    private int column;
    private int rowSpan;
    private int columnSpan;
    private int blockType;
    private String upLowBerth;
    private String available;
    /**
     * Unlike the other prices, this one is an int, so any fraction is lost before it is set.
     */
    private int lowPrice;
    private double baseFare;
    private double serviceTax;
    /**
     * Kept as the text handed in, not as a number, so a caller that needs the amount must parse
     * it.
     */
    private String surcharges;
    /**
     * Set separately from the layout values, after the passenger's gender is chosen for this seat.
     */
    private String gender;

    /**
     * Setters do no validation, so null strings and negative numbers are stored as given.
     */
    public void setSeatNo(String seatNo) { this.seatNo = seatNo; }
    public void setSeatId(int seatId) { this.seatId = seatId; }
    public void setLadiesSeat(String ladiesSeat) { this.ladiesSeat = ladiesSeat; }
    public void setSeatType(int seatType) { this.seatType = seatType; }
    public void setSeatCategory(int seatCategory) { this.seatCategory = seatCategory; }
    public void setSeatRate(double seatRate) { this.seatRate = seatRate; }
    public void setTotalFare(double totalFare) { this.totalFare = totalFare; }
    public void setRow(int row) { this.row = row; }
    public void setColumn(int column) { this.column = column; }
    public void setRowSpan(int rowSpan) { this.rowSpan = rowSpan; }
    public void setColumnSpan(int columnSpan) { this.columnSpan = columnSpan; }
    public void setBlockType(int blockType) { this.blockType = blockType; }
    public void setUpLowBerth(String upLowBerth) { this.upLowBerth = upLowBerth; }
    public void setAvailable(String available) { this.available = available; }
    public void setLowPrice(int lowPrice) { this.lowPrice = lowPrice; }
    public void setBaseFare(double baseFare) { this.baseFare = baseFare; }
    public void setServiceTax(double serviceTax) { this.serviceTax = serviceTax; }
    public void setSurcharges(String surcharges) { this.surcharges = surcharges; }
    public void setGender(String gender) { this.gender = gender; }

    public String getSeatNo() { return seatNo; }
    public double getSeatRate() { return seatRate; }
    public int getSeatType() { return seatType; }
    public String getUpLowBerth() { return upLowBerth; }
    public String getGender() { return gender; }
    public double getBaseFare() { return baseFare; }
    public double getServiceTax() { return serviceTax; }
    public String getSurcharges() { return surcharges; }
}
