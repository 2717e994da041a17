/*
 * Renders one list row per index of the arrays given to the constructor, so every array must be at
 * least as long as routeNames, whose length getCount reports; a shorter one makes getView throw
 * for the missing index. getView reuses the recycled row when there is one and otherwise inflates
 * it. It then fills the name, the time span, the bus line, the list of fares actually sold, and
 * the free seat count from the entries at that position.
 */
package app.trips.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * The rows of the route list: one bus per index of the parallel arrays AvailableRoutesActivity
 * parsed, with its times, the fares it sells and its free seats.
 */
public class RouteAdapter extends BaseAdapter {

    private final Context context;
    /**
     * All of these arrays are read at the same index: index i of each describes the same bus.
     */
    private final String[] routeNames, toCityNames, cityTimes, arrivalTimes, arrangementNames, routeAmenities;
    /**
     * Indexed as fares[kind][position]; the kind index follows the order of FARE_LABELS.
     */
    private final double[][] fares;
    private final int[] emptySeats, busTypes, isSameDay;
    /**
     * Must keep the same order as the rows of fares built in the constructor, or fares would be
     * printed under the wrong label.
     */
    private static final String[] FARE_LABELS = {"AC Seat", "AC Slumber", "AC Sleeper", "Seat", "Slumber", "Sleeper"};

    public RouteAdapter(Context context, String[] routeNames, String[] toCityNames, String[] cityTimes,
                        double[] baseAcSeat, double[] baseAcSlumber, double[] baseAcSleeper,
                        double[] baseNonAcSeat, double[] baseNonAcSlumber, double[] baseNonAcSleeper,
                        int[] emptySeats, int[] busTypes, String[] arrivalTimes, String[] arrangementNames,
                        int[] isSameDay, String[] routeAmenities) {
        this.context = context;
        this.routeNames = routeNames;
        this.toCityNames = toCityNames;
        this.cityTimes = cityTimes;
        // The rows are the six arrays passed in, in the constructor's parameter order: three AC
        // kinds, then three non-AC kinds. That order matches FARE_LABELS.
        this.fares = new double[][]{baseAcSeat, baseAcSlumber, baseAcSleeper, baseNonAcSeat, baseNonAcSlumber,
                baseNonAcSleeper};
        this.emptySeats = emptySeats;
        this.busTypes = busTypes;
        this.arrivalTimes = arrivalTimes;
        this.arrangementNames = arrangementNames;
        this.isSameDay = isSameDay;
        this.routeAmenities = routeAmenities;
    }

    @Override
    public int getCount() {
        // Only routeNames decides the row count; nothing here checks the lengths of the other
        // arrays.
        return routeNames.length;
    }

    @Override
    public Object getItem(int position) {
        return routeNames[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are only stable while the arrays are unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated with attachToRoot false, so parent supplies only the layout
        // parameters. The time text is "departure - arrival", with " (+1)" added only when
        // isSameDay holds 1, e.g. "07:00 AM - 10:30 AM (+1)". The bus text adds " | " and the
        // amenities only when they are non-null and non-empty.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LayoutIds.itemRoute, parent, false);
        ((TextView) row.findViewById(ViewIds.routeNameText)).setText(routeNames[position]);
        ((TextView) row.findViewById(ViewIds.routeTimeText)).setText(cityTimes[position] + " - "
                + arrivalTimes[position] + (isSameDay[position] == 1 ? " (+1)" : ""));
        ((TextView) row.findViewById(ViewIds.routeBusText)).setText(arrangementNames[position]
                + (routeAmenities[position] != null && routeAmenities[position].length() > 0
                ? " | " + routeAmenities[position] : ""));
        // Built up kind by kind; a row whose fares are all zero shows an empty fare text.
        String fareText = "";
        for (int i = 0; i < fares.length; i++) {
            // A fare of zero or less counts as not sold and is left out.
            if (fares[i][position] > 0) {
                // Three spaces separate entries, with none before the first. Example: AC Seat
                // 500.0 and Sleeper 650.0 give "AC Seat 500.0   Sleeper 650.0". Doubles are
                // concatenated as Java prints them, so 500 shows as "500.0".
                fareText = fareText + (fareText.length() > 0 ? "   " : "") + FARE_LABELS[i] + " " + fares[i][position];
            }
        }
        ((TextView) row.findViewById(ViewIds.routeFareText)).setText(fareText);
        ((TextView) row.findViewById(ViewIds.routeSeatsText)).setText(emptySeats[position] + " seats");
        // The seat text is the count followed by " seats", e.g. "12 seats".
        return row;
    }
}
