package app.model;

/** The seat-map colours from GetApplicationExtraSettings, cached in SeatLayoutColor. */
public class SeatColors {
    public int id;
    public String available;
    public String booked;
    public String ladies;
    public String selected;
}
