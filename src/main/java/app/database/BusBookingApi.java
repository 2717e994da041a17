/*
 * Keeps one booking leg as key/value pairs in a private SharedPreferences file and reads them back
 * through plain getters. The save methods fill the file in stages, and each writes only its own
 * keys with one synchronous commit. The file name is fixed at construction, so a subclass that
 * passes another name gets an identical but separate store. Getters never return null for a
 * missing key: ints come back as 0, and strings as "" or "0".
 */
package app.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The onward leg of a booking: the route picked in AvailableRoutesActivity, the seats picked in
 * SeatArrangementActivity and the boarding/dropping points picked in the pager, read back by the
 * payment screen. ReturnJourney keeps the return leg the same way in its own preference file.
 */
public class BusBookingApi {

    /**
     * Used only to open the preference file; fileName picks which file, so any two instances built
     * with the same name share every value.
     */
    private Context mContext;
    private String fileName;

    public BusBookingApi(Activity context) {
        this(context, "BusBookingApi");
    }

    /**
     * Lets a subclass pick its own file; ReturnJourney passes "ReturnJourney", so its values never
     * mix with the onward leg's.
     */
    protected BusBookingApi(Activity context, String fileName) {
        mContext = context;
        this.fileName = fileName;
    }

    /**
     * Android hands back the same cached instance for a given name, so opening it in every getter
     * is a lookup rather than a fresh file read.
     */
    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    private String text(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    /**
     * A missing key reads as 0, so an unset id and a stored 0 cannot be told apart.
     */
    private int number(String key) {
        return preferences().getInt(key, 0);
    }

    /**
     * Only these keys are overwritten; seat, boarding and dropping keys from an earlier booking
     * stay in the file until their own save method runs again.
     */
    public void saveOnwardRoute(int companyId, String companyName, int fromCityId, String fromCityName, int toCityId,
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
        // A single editor means all keys become visible together when commit returns, so a screen
        // started right after this call reads a consistent route.
        SharedPreferences.Editor editor = preferences().edit();
        editor.putInt("CompanyID", companyId);
        editor.putString("CompanyName", companyName);
        editor.putInt("FromCityId", fromCityId);
        editor.putString("FromCityName", fromCityName);
        editor.putInt("ToCityId", toCityId);
        editor.putString("ToCityName", toCityName);
        editor.putInt("RouteID", routeId);
        editor.putInt("RouteTimeID", routeTimeId);
        editor.putString("RouteName", routeName);
        editor.putString("RouteTime", routeTime);
        editor.putString("CityTime", cityTime);
        editor.putString("ArrivalTime", arrivalTime);
        editor.putInt("BusType", busType);
        editor.putString("BusTypeName", busTypeName);
        editor.putString("BookingDate", bookingDate);
        editor.putInt("ArrangementID", arrangementId);
        editor.putString("ArrangementName", arrangementName);
        editor.putString("AcSeatRate", acSeatRate);
        editor.putString("AcSleeperRate", acSleeperRate);
        editor.putString("AcSlumberRate", acSlumberRate);
        editor.putString("NonAcSeatRate", nonAcSeatRate);
        editor.putString("NonAcSleeperRate", nonAcSleeperRate);
        editor.putString("NonAcSlumberRate", nonAcSlumberRate);
        editor.putString("BoardingPoints", boardingPoints);
        editor.putString("DroppingPoints", droppingPoints);
        editor.putInt("EmptySeats", emptySeats);
        editor.putString("ReferenceNumber", referenceNumber);
        editor.putString("AcSeatServiceTax", acSeatServiceTax);
        // The stored key spellings shorten Sleeper and Slumber to Slp and Slmb, unlike the
        // parameter names; any reader must use the key as written here.
        editor.putString("AcSlpServiceTax", acSleeperServiceTax);
        editor.putString("AcSlmbServiceTax", acSlumberServiceTax);
        editor.putString("NonAcSeatServiceTax", nonAcSeatServiceTax);
        editor.putString("NonAcSlpServiceTax", nonAcSleeperServiceTax);
        editor.putString("NonAcSlmbServiceTax", nonAcSlumberServiceTax);
        editor.putString("BaseAcSeat", baseAcSeat);
        editor.putString("BaseAcSlp", baseAcSleeper);
        editor.putString("BaseAcSlmb", baseAcSlumber);
        editor.putString("BaseNonAcSeat", baseNonAcSeat);
        editor.putString("BaseNonAcSlp", baseNonAcSleeper);
        editor.putString("BaseNonAcSlmb", baseNonAcSlumber);
        editor.putInt("BusSeatType", busSeatType);
        editor.putString("ServiceTax", serviceTax);
        editor.putString("ServiceTaxRoundUp", serviceTaxRoundUp);
        editor.putInt("IsIncludeTax", isIncludeTax);
        // commit writes synchronously, unlike apply, so the values are on disk before the next
        // screen starts.
        editor.commit();
    }

    /**
     * Same staged behaviour as saveOnwardRoute: it writes only the picked-seat keys, and the three
     * seat-type counts are ints, while the fares stay strings as given.
     */
    public void saveSeatSelection(int seatCount, String seatNos, String totalSeatRate, String totalServiceTax,
                                  String totalBaseFare, String seatGenderList, int seatTypeZeroCount,
                                  int seatTypeOneCount, int seatTypeTwoCount, String seatTypeZeroFare,
                                  String seatTypeOneFare, String seatTypeTwoFare, String seatRates, String genders,
                                  String serviceTaxes, String baseFares, String seatDetails, String passengerDetails,
                                  String surchargeTotal) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putInt("SeatCount", seatCount);
        editor.putString("SeatNos", seatNos);
        editor.putString("TotalSeatRate", totalSeatRate);
        editor.putString("TotalServiceTax", totalServiceTax);
        editor.putString("TotalBaseFare", totalBaseFare);
        editor.putString("SeatGenderList", seatGenderList);
        editor.putInt("SeatTypeZeroCount", seatTypeZeroCount);
        editor.putInt("SeatTypeOneCount", seatTypeOneCount);
        editor.putInt("SeatTypeTwoCount", seatTypeTwoCount);
        editor.putString("SeatTypeZeroFare", seatTypeZeroFare);
        editor.putString("SeatTypeOneFare", seatTypeOneFare);
        editor.putString("SeatTypeTwoFare", seatTypeTwoFare);
        editor.putString("SeatRates", seatRates);
        editor.putString("Genders", genders);
        editor.putString("ServiceTaxes", serviceTaxes);
        editor.putString("BaseFares", baseFares);
        editor.putString("SeatDetails", seatDetails);
        editor.putString("PassengerDetails", passengerDetails);
        editor.putString("SurchargeTotal", surchargeTotal);
        editor.commit();
    }

    /**
     * Boarding and dropping are saved separately, so either can be re-picked without touching the
     * other or the route.
     */
    public void saveBoarding(String name, int id, String address, String time) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putString("BoardingPointName", name);
        editor.putInt("BoardingPointId", id);
        editor.putString("BoardingPointAddress", address);
        editor.putString("BoardingTime", time);
        editor.commit();
    }

    public void saveDropping(String name, int id, String address, String time) {
        SharedPreferences.Editor editor = preferences().edit();
        editor.putString("DroppingPointName", name);
        editor.putInt("DroppingPointId", id);
        editor.putString("DroppingPointAddress", address);
        editor.putString("DroppingTime", time);
        editor.commit();
    }

    // The chosen route
    public int getCompanyId() { return number("CompanyID"); }
    /**
     * getCompanyId and getOperatorId read the same key; FromCityName and ToCityName likewise each
     * have two getters.
     */
    public int getOperatorId() { return number("CompanyID"); }
    public String getOperatorName() { return text("CompanyName", ""); }
    public int getFromCityId() { return number("FromCityId"); }
    public String getFromCity() { return text("FromCityName", ""); }
    public String getSourceCityName() { return text("FromCityName", ""); }
    public int getToCityId() { return number("ToCityId"); }
    public String getToCity() { return text("ToCityName", ""); }
    public String getDestinationCityName() { return text("ToCityName", ""); }
    public int getRouteId() { return number("RouteID"); }
    public int getRouteTimeId() { return number("RouteTimeID"); }
    public String getRouteName() { return text("RouteName", ""); }
    /**
     * The departure time comes from CityTime, not RouteTime, which is stored but has no getter
     * here.
     */
    public String getDepartureTime() { return text("CityTime", ""); }
    public String getArrivalTime() { return text("ArrivalTime", ""); }
    public int getBusTypeId() { return number("BusType"); }
    public String getBusTypeName() { return text("BusTypeName", ""); }
    public int getArrangementId() { return number("ArrangementID"); }
    public String getBoardingPoints() { return text("BoardingPoints", ""); }
    public String getDroppingPoints() { return text("DroppingPoints", ""); }
    /**
     * Trip id, reference number and trip code are all the one ReferenceNumber value.
     */
    public String getTripId() { return text("ReferenceNumber", ""); }
    public String getReferenceNumber() { return text("ReferenceNumber", ""); }
    public String getTripCode() { return text("ReferenceNumber", ""); }
    public int getSeatType() { return number("BusSeatType"); }
    public String getServiceTax() { return text("ServiceTax", ""); }

    // The picked seats
    public int getPassengerCount() { return number("SeatCount"); }
    public String getSeatIds() { return text("SeatNos", ""); }
    /**
     * Amount getters default to "0" instead of "", so an unset amount still reads as a number;
     * total fare and net fare are the same stored total.
     */
    public String getTotalFare() { return text("TotalSeatRate", "0"); }
    public String getNetFare() { return text("TotalSeatRate", "0"); }
    public String getGst() { return text("TotalServiceTax", "0"); }
    public String getBaseFare() { return text("TotalBaseFare", "0"); }
    /**
     * Both of these read SeatGenderList, while getSeatFareDetails below reads the separate
     * SeatDetails key.
     */
    public String getSeatDetails() { return text("SeatGenderList", ""); }
    public String getSeatList() { return text("SeatGenderList", ""); }
    /**
     * Joins the three type counts in order zero, one, two; counts 2, 1 and 0 give "2,1,0", and an
     * unsaved selection gives "0,0,0".
     */
    public String getSeatTypes() {
        return number("SeatTypeZeroCount") + "," + number("SeatTypeOneCount") + "," + number("SeatTypeTwoCount");
    }
    public String getSeatServiceTaxes() { return text("ServiceTaxes", ""); }
    public String getServiceTaxes() { return text("ServiceTaxes", ""); }
    public String getSeatBaseFares() { return text("BaseFares", ""); }
    public String getBaseFares() { return text("BaseFares", ""); }
    public String getSeatFareDetails() { return text("SeatDetails", ""); }
    public String getSurcharge() { return text("SurchargeTotal", "0"); }
    public String getSurchargeAmount() { return text("SurchargeTotal", "0"); }

    // The boarding and dropping points
    public String getBoardingPoint() { return text("BoardingPointName", ""); }
    public String getBoardingPointName() { return text("BoardingPointName", ""); }
    public int getBoardingPointId() { return number("BoardingPointId"); }
    public String getBoardingTime() { return text("BoardingTime", ""); }
    public String getDroppingPointName() { return text("DroppingPointName", ""); }
    public int getDroppingPointId() { return number("DroppingPointId"); }
    public String getDroppingTime() { return text("DroppingTime", ""); }

    // Values no screen of the search flow writes: the payment screens read their defaults
    public String getBookingKey() { return text("BookingKey", ""); }
    /**
     * Amount keys here default to "0" and type keys to "", matching the rule the other getters
     * follow.
     */
    public String getCommissionAmount() { return text("CommissionAmount", "0"); }
    public String getCommissionType() { return text("CommissionType", ""); }
    public String getConvenienceFeeAmount() { return text("ConvenienceFeeAmount", "0"); }
    public String getConvenienceFeeType() { return text("ConvenienceFeeType", ""); }
    public String getServiceChargeAmount() { return text("ServiceChargeAmount", "0"); }
    public String getServiceChargeType() { return text("ServiceChargeType", ""); }
    public String getTicket() { return text("Ticket", "0"); }
}
