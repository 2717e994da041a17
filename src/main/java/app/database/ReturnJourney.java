/*
 * Keeps the return leg of a round trip with exactly the storage logic of BusBookingApi, only in a
 * different preference file. The constructor passes that file name to the protected super
 * constructor, and every inherited save and get then works on the return file. saveReturnRoute
 * only forwards its arguments unchanged to saveOnwardRoute.
 */
package app.database;

import android.app.Activity;

/**
 * The return leg of a return trip, kept with the same members as BusBookingApi in its own
 * preference file.
 */
public class ReturnJourney extends BusBookingApi {

    /**
     * The name "ReturnJourney" is what separates this store from the onward one; both use
     * identical key names inside their files.
     */
    public ReturnJourney(Activity context) {
        super(context, "ReturnJourney");
    }

    /**
     * Writes the route into this object's file, not the onward file, because saveOnwardRoute uses
     * the file name chosen at construction. Arguments are forwarded in the same order, so a caller
     * fills both legs with the same argument list.
     */
    public void saveReturnRoute(int companyId, String companyName, int fromCityId, String fromCityName, int toCityId,
                                String toCityName, int routeId, int routeTimeId, String routeName, String routeTime,
                                String cityTime, String arrivalTime, int busType, String busTypeName, String bookingDate,
                                int arrangementId, String arrangementName, String acSeatRate, String acSleeperRate,
                                String acSlumberRate, String nonAcSeatRate, String nonAcSleeperRate,
                                String nonAcSlumberRate, String boardingPoints, String droppingPoints, int emptySeats,
                                String referenceNumber, String acSeatServiceTax, String acSleeperServiceTax,
                                String acSlumberServiceTax, String nonAcSeatServiceTax, String nonAcSleeperServiceTax,
                                String nonAcSlumberServiceTax, String baseAcSeat, String baseAcSleeper,
                                String baseAcSlumber, String baseNonAcSeat, String baseNonAcSleeper,
                                String baseNonAcSlumber, int busSeatType, String serviceTax, String serviceTaxRoundUp,
                                int isIncludeTax) {
        saveOnwardRoute(companyId, companyName, fromCityId, fromCityName, toCityId, toCityName, routeId, routeTimeId,
                routeName, routeTime, cityTime, arrivalTime, busType, busTypeName, bookingDate, arrangementId,
                arrangementName, acSeatRate, acSleeperRate, acSlumberRate, nonAcSeatRate, nonAcSleeperRate,
                nonAcSlumberRate, boardingPoints, droppingPoints, emptySeats, referenceNumber, acSeatServiceTax,
                acSleeperServiceTax, acSlumberServiceTax, nonAcSeatServiceTax, nonAcSleeperServiceTax,
                nonAcSlumberServiceTax, baseAcSeat, baseAcSleeper, baseAcSlumber, baseNonAcSeat, baseNonAcSleeper,
                baseNonAcSlumber, busSeatType, serviceTax, serviceTaxRoundUp, isIncludeTax);
    }
}
