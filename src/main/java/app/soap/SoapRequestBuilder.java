/*
 * Builds SOAP 1.1 request bodies as strings; nothing here sends them. Every public method passes
 * an operation name and alternating element names and values to envelope, which writes one child
 * element per pair in the given order and escapes each value. The four booking methods go through
 * order instead, which turns long positional argument lists into names from the field tables and
 * adds the Onward and Return prefixes. Calls keep no state and each returns a complete envelope,
 * so they can be made in any order and from any thread.
 */
package app.soap;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SOAP 1.1 request bodies for the operator's web service, one method per request, in
 * the form its callers use. XmlApiClient posts them.
 */
public class SoapRequestBuilder {

    /**
     * Gives one AccountId child under ApplicationVersionCheck; an id of 7 becomes
     * <AccountId>7</AccountId>.
     */
    public String buildVersionCheck(int accountId) {
        return envelope("ApplicationVersionCheck", "AccountId", accountId);
    }

    /**
     * Sends the screen size as two ints alongside the date string, which is passed as text without
     * any reformatting.
     */
    public String buildSplashScreenList(int userId, String currentDate, int screenHeight, int screenWidth) {
        return envelope("ApplicationSplashScreenList", "UserId", userId, "CurrentDate", currentDate,
                "ScreenHeight", screenHeight, "ScreenWidth", screenWidth);
    }

    /**
     * Takes only the user id; the reply lists the source cities.
     */
    public String buildSourcesB2C(int userId) {
        return envelope("GetSources_B2CV2", "UserId", userId);
    }

    /**
     * Needs the source id from the sources reply to ask for the destinations reachable from that
     * city.
     */
    public String buildDestinationsBasedOnSource(int userId, int sourceId) {
        return envelope("GetDestinationsBasedOnSource", "UserId", userId, "SourceId", sourceId);
    }

    /**
     * One UserId child; the reply carries the extra settings such as seat colours.
     */
    public String buildApplicationExtraSettings(int userId) {
        return envelope("GetApplicationExtraSettings", "UserId", userId);
    }

    /**
     * The journey date goes out as the caller formatted it; the ids are written as plain decimal
     * digits.
     */
    public String buildAvailableRoutesRequest(int searchMode, int fromCityId, int toCityId, String journeyDate) {
        return envelope("GetAvailableRoutes_STax", "SearchMode", searchMode, "FromCityId", fromCityId,
                "ToCityId", toCityId, "JourneyDate", journeyDate);
    }

    /**
     * Takes the trip id as a string, while the company id is an int; both end up as element text.
     */
    public String buildSeatArrangementRequest(int companyId, String tripId) {
        return envelope("GetSeatArrangementDetails_STax", "CompanyId", companyId, "TripId", tripId);
    }

    /**
     * Same two values as the seat request, in the opposite element order: TripId first, then
     * CompanyId.
     */
    public String buildBoardingDropRequest(String tripId, int companyId) {
        return envelope("GetBoardingDropDetails", "TripId", tripId, "CompanyId", companyId);
    }

    /**
     * Used for one-way trips too; a null return date or trip code becomes an empty element rather
     * than being left out.
     */
    public String buildFetchDefaultDiscountCoupon(int userId, String email, String onwardJourneyDate,
            String mobile, String name, String onwardTripCode, String returnJourneyDate, String returnTripCode,
            int journeyType) {
        return envelope("FetchDefaultDiscountCoupon", "UserId", userId, "Email", email,
                "OnwardJourneyDate", onwardJourneyDate, "Mobile", mobile, "Name", name,
                "OnwardTripCode", onwardTripCode, "ReturnJourneyDate", returnJourneyDate,
                "ReturnTripCode", returnTripCode, "JourneyType", journeyType);
    }

    /**
     * Net fares and surcharges are doubles, so 250 goes out as "250.0"; the ticket values are
     * strings and go out as given.
     */
    public String buildApplyDiscountCouponRequest(int userId, String couponCode, String email,
            int onwardRouteId, int returnRouteId, int bookingMode, String mobile, int onwardPassengerCount,
            double onwardNetFare, String onwardTripCode, String returnTripCode, String alternateMobile,
            int returnPassengerCount, double returnNetFare, String onwardCouponNote, String returnCouponNote,
            String onwardSeatDetails, String returnSeatDetails, double onwardSurchargeValue,
            double returnSurchargeValue, String onwardTicketValue, String returnTicketValue) {
        // Children keep the argument order, with onward and return values interleaved rather than
        // grouped by leg.
        return envelope("ApplyDiscountCoupon", "UserId", userId, "CouponCode", couponCode, "Email", email,
                "OnwardRouteId", onwardRouteId, "ReturnRouteId", returnRouteId, "BookingMode", bookingMode,
                "Mobile", mobile, "OnwardPassengerCount", onwardPassengerCount, "OnwardNetFare", onwardNetFare,
                "OnwardTripCode", onwardTripCode, "ReturnTripCode", returnTripCode,
                "AlternateMobile", alternateMobile, "ReturnPassengerCount", returnPassengerCount,
                "ReturnNetFare", returnNetFare, "OnwardCouponNote", onwardCouponNote,
                "ReturnCouponNote", returnCouponNote, "OnwardSeatDetails", onwardSeatDetails,
                "ReturnSeatDetails", returnSeatDetails, "OnwardSurchargeValue", onwardSurchargeValue,
                "ReturnSurchargeValue", returnSurchargeValue, "OnwardTicketValue", onwardTicketValue,
                "ReturnTicketValue", returnTicketValue);
    }

    /**
     * The block type and the seat list are opaque strings passed through; the total payable is a
     * double and is written through String.valueOf.
     */
    public String buildBlockSeatRequest(int userId, String referenceNumber, String name, String blockType,
            String seatList, String email, String mobile, int droppingPointId, double totalPayable,
            int passengerCount) {
        return envelope("BlockSeatV2", "UserId", userId, "ReferenceNumber", referenceNumber, "Name", name,
                "BlockType", blockType, "SeatList", seatList, "Email", email, "Mobile", mobile,
                "DroppingPointId", droppingPointId, "TotalPayable", totalPayable,
                "PassengerCount", passengerCount);
    }

    /**
     * One-way order: 10 head values and 53 onward values, which must line up position by position
     * with HEAD_FIELDS, LEG_FIELDS and ID_FIELDS.
     */
    public String buildInsertOrderRequest(int userId, String couponCode, int paymentType, String email,
            String mobile, String name, double totalPayable, double totalDiscount, String alternateMobile,
            String totalSurcharge, String onwardAges, int onwardOperatorId, String onwardOperatorName,
            double onwardBaseFare, String onwardCouponId, int onwardBusTypeId, String onwardBusTypeName,
            String onwardDepartureTime, double onwardDiscountAmount, String onwardSeatDetails,
            int onwardBoardingPointId, String onwardBoardingPointName, String onwardBoardingTime,
            int onwardFromCityId, String onwardFromCityName, String onwardCouponRemark, String onwardTripCode,
            String onwardJourneyDate, String onwardRouteName, double onwardNetFare, double onwardTotalAmount,
            String onwardNames, int onwardDroppingPointId, String onwardDroppingPointName,
            String onwardDroppingTime, String onwardReferenceNumber, String onwardCouponType,
            int onwardRouteId, int onwardArrangementId, int onwardRouteTimeId, double onwardCouponNetFare,
            double onwardTaxDiscount, String onwardSeatTypes, String onwardGenders, String onwardBookingKey,
            String onwardSeatList, double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardSurchargeAmount,
            int onwardToCityId, String onwardToCityName, int onwardPassengerCount,
            double onwardCommissionAmount, String onwardCommissionType, double onwardServiceChargeAmount,
            String onwardServiceChargeType, double onwardConvenienceFeeAmount,
            String onwardConvenienceFeeType, String onwardIdTypes, String onwardIdNumbers) {
        // Passes false so no card fields are expected; with exactly 63 values, order writes no
        // Return elements.
        return order("Insert_Order", false, userId, couponCode, paymentType, email, mobile, name,
                totalPayable, totalDiscount, alternateMobile, totalSurcharge, onwardAges, onwardOperatorId,
                onwardOperatorName, onwardBaseFare, onwardCouponId, onwardBusTypeId, onwardBusTypeName,
                onwardDepartureTime, onwardDiscountAmount, onwardSeatDetails, onwardBoardingPointId,
                onwardBoardingPointName, onwardBoardingTime, onwardFromCityId, onwardFromCityName,
                onwardCouponRemark, onwardTripCode, onwardJourneyDate, onwardRouteName, onwardNetFare,
                onwardTotalAmount, onwardNames, onwardDroppingPointId, onwardDroppingPointName,
                onwardDroppingTime, onwardReferenceNumber, onwardCouponType, onwardRouteId,
                onwardArrangementId, onwardRouteTimeId, onwardCouponNetFare, onwardTaxDiscount,
                onwardSeatTypes, onwardGenders, onwardBookingKey, onwardSeatList, onwardGst,
                onwardLegCouponCode, onwardSurchargeValue, onwardTicketValue, onwardRouteLabel,
                onwardSurchargeAmount, onwardToCityId, onwardToCityName, onwardPassengerCount,
                onwardCommissionAmount, onwardCommissionType, onwardServiceChargeAmount,
                onwardServiceChargeType, onwardConvenienceFeeAmount, onwardConvenienceFeeType, onwardIdTypes,
                onwardIdNumbers);
    }

    /**
     * Round-trip order: the same 63 values as buildInsertOrderRequest, followed by 53 return-leg
     * values in the same field order, 116 in all.
     */
    public String buildReturnInsertOrderRequest(int userId, String couponCode, int paymentType, String email,
            String mobile, String name, double totalPayable, double totalDiscount, String alternateMobile,
            String totalSurcharge, String onwardAges, int onwardOperatorId, String onwardOperatorName,
            double onwardBaseFare, String onwardCouponId, int onwardBusTypeId, String onwardBusTypeName,
            String onwardDepartureTime, double onwardDiscountAmount, String onwardSeatDetails,
            int onwardBoardingPointId, String onwardBoardingPointName, String onwardBoardingTime,
            int onwardFromCityId, String onwardFromCityName, String onwardCouponRemark, String onwardTripCode,
            String onwardJourneyDate, String onwardRouteName, double onwardNetFare, double onwardTotalAmount,
            String onwardNames, int onwardDroppingPointId, String onwardDroppingPointName,
            String onwardDroppingTime, String onwardReferenceNumber, String onwardCouponType,
            int onwardRouteId, int onwardArrangementId, int onwardRouteTimeId, double onwardCouponNetFare,
            double onwardTaxDiscount, String onwardSeatTypes, String onwardGenders, String onwardBookingKey,
            String onwardSeatList, double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardSurchargeAmount,
            int onwardToCityId, String onwardToCityName, int onwardPassengerCount,
            double onwardCommissionAmount, String onwardCommissionType, double onwardServiceChargeAmount,
            String onwardServiceChargeType, double onwardConvenienceFeeAmount,
            String onwardConvenienceFeeType, String onwardIdTypes, String onwardIdNumbers, String returnAges,
            int returnOperatorId, String returnOperatorName, double returnBaseFare, String returnCouponId,
            int returnBusTypeId, String returnBusTypeName, String returnDepartureTime,
            double returnDiscountAmount, String returnSeatDetails, int returnBoardingPointId,
            String returnBoardingPointName, String returnBoardingTime, int returnFromCityId,
            String returnFromCityName, String returnCouponRemark, String returnTripCode,
            String returnJourneyDate, String returnRouteName, double returnNetFare, double returnTotalAmount,
            String returnNames, int returnDroppingPointId, String returnDroppingPointName,
            String returnDroppingTime, String returnReferenceNumber, String returnCouponType,
            int returnRouteId, int returnArrangementId, int returnRouteTimeId, double returnCouponNetFare,
            double returnTaxDiscount, String returnSeatTypes, String returnGenders, String returnBookingKey,
            String returnSeatList, double returnGst, String returnLegCouponCode, String returnSurchargeValue,
            String returnTicketValue, String returnRouteLabel, String returnSurchargeAmount,
            int returnToCityId, String returnToCityName, int returnPassengerCount,
            double returnCommissionAmount, String returnCommissionType, double returnServiceChargeAmount,
            String returnServiceChargeType, double returnConvenienceFeeAmount,
            String returnConvenienceFeeType, String returnIdTypes, String returnIdNumbers) {
        // Same operation name as the one-way order; order adds the Return elements only because
        // values remain after the onward leg.
        return order("Insert_Order", false, userId, couponCode, paymentType, email, mobile, name,
                totalPayable, totalDiscount, alternateMobile, totalSurcharge, onwardAges, onwardOperatorId,
                onwardOperatorName, onwardBaseFare, onwardCouponId, onwardBusTypeId, onwardBusTypeName,
                onwardDepartureTime, onwardDiscountAmount, onwardSeatDetails, onwardBoardingPointId,
                onwardBoardingPointName, onwardBoardingTime, onwardFromCityId, onwardFromCityName,
                onwardCouponRemark, onwardTripCode, onwardJourneyDate, onwardRouteName, onwardNetFare,
                onwardTotalAmount, onwardNames, onwardDroppingPointId, onwardDroppingPointName,
                onwardDroppingTime, onwardReferenceNumber, onwardCouponType, onwardRouteId,
                onwardArrangementId, onwardRouteTimeId, onwardCouponNetFare, onwardTaxDiscount,
                onwardSeatTypes, onwardGenders, onwardBookingKey, onwardSeatList, onwardGst,
                onwardLegCouponCode, onwardSurchargeValue, onwardTicketValue, onwardRouteLabel,
                onwardSurchargeAmount, onwardToCityId, onwardToCityName, onwardPassengerCount,
                onwardCommissionAmount, onwardCommissionType, onwardServiceChargeAmount,
                onwardServiceChargeType, onwardConvenienceFeeAmount, onwardConvenienceFeeType, onwardIdTypes,
                onwardIdNumbers, returnAges, returnOperatorId, returnOperatorName, returnBaseFare,
                returnCouponId, returnBusTypeId, returnBusTypeName, returnDepartureTime, returnDiscountAmount,
                returnSeatDetails, returnBoardingPointId, returnBoardingPointName, returnBoardingTime,
                returnFromCityId, returnFromCityName, returnCouponRemark, returnTripCode, returnJourneyDate,
                returnRouteName, returnNetFare, returnTotalAmount, returnNames, returnDroppingPointId,
                returnDroppingPointName, returnDroppingTime, returnReferenceNumber, returnCouponType,
                returnRouteId, returnArrangementId, returnRouteTimeId, returnCouponNetFare, returnTaxDiscount,
                returnSeatTypes, returnGenders, returnBookingKey, returnSeatList, returnGst,
                returnLegCouponCode, returnSurchargeValue, returnTicketValue, returnRouteLabel,
                returnSurchargeAmount, returnToCityId, returnToCityName, returnPassengerCount,
                returnCommissionAmount, returnCommissionType, returnServiceChargeAmount,
                returnServiceChargeType, returnConvenienceFeeAmount, returnConvenienceFeeType, returnIdTypes,
                returnIdNumbers);
    }

    /**
     * UserId is a String here rather than an int; envelope writes both as text, so the element
     * looks the same either way.
     */
    public String buildCardCustomerResendOtp(String userId, String cardNo, String email, String mobile) {
        return envelope("GetCardCustomerResendOTP", "UserId", userId, "CardNo", cardNo, "Email", email,
                "Mobile", mobile);
    }

    /**
     * Passenger count and fares are the only non-string values; the card number and seat list are
     * passed through as text.
     */
    public String buildCheckValidConfirmPass(String userId, String tripCode, String cardNo, String name,
            String mobile, String email, int passengerCount, String seatList, double totalBaseFare,
            double totalFare) {
        return envelope("B2C_CheckValidConfirmPass", "UserId", userId, "TripCode", tripCode, "CardNo", cardNo,
                "Name", name, "Mobile", mobile, "Email", email, "PassengerCount", passengerCount,
                "SeatList", seatList, "TotalBaseFare", totalBaseFare, "TotalFare", totalFare);
    }

    /**
     * Pass-booking order: 10 head values, then 51 leg values, 21 card values and 2 id values for
     * the onward leg, 84 in all.
     */
    public String buildInsertConfirmPassBooking(int userId, String couponCode, int paymentType, String email,
            String mobile, String name, double totalPayable, double totalDiscount, String alternateMobile,
            String totalSurcharge, String onwardAges, int onwardOperatorId, String onwardOperatorName,
            double onwardBaseFare, String onwardCouponId, int onwardBusTypeId, String onwardBusTypeName,
            String onwardDepartureTime, double onwardDiscountAmount, String onwardSeatDetails,
            int onwardBoardingPointId, String onwardBoardingPointName, String onwardBoardingTime,
            int onwardFromCityId, String onwardFromCityName, String onwardCouponRemark, String onwardTripCode,
            String onwardJourneyDate, String onwardRouteName, double onwardNetFare, double onwardTotalAmount,
            String onwardNames, int onwardDroppingPointId, String onwardDroppingPointName,
            String onwardDroppingTime, String onwardReferenceNumber, String onwardCouponType,
            int onwardRouteId, int onwardArrangementId, int onwardRouteTimeId, double onwardCouponNetFare,
            double onwardTaxDiscount, String onwardSeatTypes, String onwardGenders, String onwardBookingKey,
            String onwardSeatList, double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardSurchargeAmount,
            int onwardToCityId, String onwardToCityName, int onwardPassengerCount,
            double onwardCommissionAmount, String onwardCommissionType, double onwardServiceChargeAmount,
            String onwardServiceChargeType, double onwardConvenienceFeeAmount,
            String onwardConvenienceFeeType, String onwardBaseFareText, String onwardTaxDiscountText,
            String onwardGstText, String onwardPayableText, String onwardCcmBalance, String onwardCardType,
            String onwardCardPin, String onwardCardStatus, String onwardCardPayableAmount,
            String onwardCardOriginalAmount, String onwardPassWalletId, String onwardCardNo,
            String onwardDiscountRechargeWise, String onwardCardDiscount, String onwardCardServiceTax,
            String onwardCardRoundUp, String onwardTotalNetAmount, String onwardNetFareText,
            String onwardCardRemark, String onwardCardReference, String onwardIsPrepaidCard,
            String onwardIdTypes, String onwardIdNumbers) {
        // Passes true, so order inserts PASS_FIELDS between each leg's fields and its id fields.
        return order("Insert_ConfirmPassBooking", true, userId, couponCode, paymentType, email, mobile, name,
                totalPayable, totalDiscount, alternateMobile, totalSurcharge, onwardAges, onwardOperatorId,
                onwardOperatorName, onwardBaseFare, onwardCouponId, onwardBusTypeId, onwardBusTypeName,
                onwardDepartureTime, onwardDiscountAmount, onwardSeatDetails, onwardBoardingPointId,
                onwardBoardingPointName, onwardBoardingTime, onwardFromCityId, onwardFromCityName,
                onwardCouponRemark, onwardTripCode, onwardJourneyDate, onwardRouteName, onwardNetFare,
                onwardTotalAmount, onwardNames, onwardDroppingPointId, onwardDroppingPointName,
                onwardDroppingTime, onwardReferenceNumber, onwardCouponType, onwardRouteId,
                onwardArrangementId, onwardRouteTimeId, onwardCouponNetFare, onwardTaxDiscount,
                onwardSeatTypes, onwardGenders, onwardBookingKey, onwardSeatList, onwardGst,
                onwardLegCouponCode, onwardSurchargeValue, onwardTicketValue, onwardRouteLabel,
                onwardSurchargeAmount, onwardToCityId, onwardToCityName, onwardPassengerCount,
                onwardCommissionAmount, onwardCommissionType, onwardServiceChargeAmount,
                onwardServiceChargeType, onwardConvenienceFeeAmount, onwardConvenienceFeeType,
                onwardBaseFareText, onwardTaxDiscountText, onwardGstText, onwardPayableText, onwardCcmBalance,
                onwardCardType, onwardCardPin, onwardCardStatus, onwardCardPayableAmount,
                onwardCardOriginalAmount, onwardPassWalletId, onwardCardNo, onwardDiscountRechargeWise,
                onwardCardDiscount, onwardCardServiceTax, onwardCardRoundUp, onwardTotalNetAmount,
                onwardNetFareText, onwardCardRemark, onwardCardReference, onwardIsPrepaidCard, onwardIdTypes,
                onwardIdNumbers);
    }

    /**
     * Round-trip pass booking: the 84 onward-order values followed by 74 return-leg values in the
     * same layout, 158 in all.
     */
    public String buildInsertConfirmPassBookingWithReturn(int userId, String couponCode, int paymentType,
            String email, String mobile, String name, double totalPayable, double totalDiscount,
            String alternateMobile, String totalSurcharge, String onwardAges, int onwardOperatorId,
            String onwardOperatorName, double onwardBaseFare, String onwardCouponId, int onwardBusTypeId,
            String onwardBusTypeName, String onwardDepartureTime, double onwardDiscountAmount,
            String onwardSeatDetails, int onwardBoardingPointId, String onwardBoardingPointName,
            String onwardBoardingTime, int onwardFromCityId, String onwardFromCityName,
            String onwardCouponRemark, String onwardTripCode, String onwardJourneyDate,
            String onwardRouteName, double onwardNetFare, double onwardTotalAmount, String onwardNames,
            int onwardDroppingPointId, String onwardDroppingPointName, String onwardDroppingTime,
            String onwardReferenceNumber, String onwardCouponType, int onwardRouteId, int onwardArrangementId,
            int onwardRouteTimeId, double onwardCouponNetFare, double onwardTaxDiscount,
            String onwardSeatTypes, String onwardGenders, String onwardBookingKey, String onwardSeatList,
            double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardSurchargeAmount,
            int onwardToCityId, String onwardToCityName, int onwardPassengerCount,
            double onwardCommissionAmount, String onwardCommissionType, double onwardServiceChargeAmount,
            String onwardServiceChargeType, double onwardConvenienceFeeAmount,
            String onwardConvenienceFeeType, String onwardBaseFareText, String onwardTaxDiscountText,
            String onwardGstText, String onwardPayableText, String onwardCcmBalance, String onwardCardType,
            String onwardCardPin, String onwardCardStatus, String onwardCardPayableAmount,
            String onwardCardOriginalAmount, String onwardPassWalletId, String onwardCardNo,
            String onwardDiscountRechargeWise, String onwardCardDiscount, String onwardCardServiceTax,
            String onwardCardRoundUp, String onwardTotalNetAmount, String onwardNetFareText,
            String onwardCardRemark, String onwardCardReference, String onwardIsPrepaidCard,
            String onwardIdTypes, String onwardIdNumbers, String returnAges, int returnOperatorId,
            String returnOperatorName, double returnBaseFare, String returnCouponId, int returnBusTypeId,
            String returnBusTypeName, String returnDepartureTime, double returnDiscountAmount,
            String returnSeatDetails, int returnBoardingPointId, String returnBoardingPointName,
            String returnBoardingTime, int returnFromCityId, String returnFromCityName,
            String returnCouponRemark, String returnTripCode, String returnJourneyDate,
            String returnRouteName, double returnNetFare, double returnTotalAmount, String returnNames,
            int returnDroppingPointId, String returnDroppingPointName, String returnDroppingTime,
            String returnReferenceNumber, String returnCouponType, int returnRouteId, int returnArrangementId,
            int returnRouteTimeId, double returnCouponNetFare, double returnTaxDiscount,
            String returnSeatTypes, String returnGenders, String returnBookingKey, String returnSeatList,
            double returnGst, String returnLegCouponCode, String returnSurchargeValue,
            String returnTicketValue, String returnRouteLabel, String returnSurchargeAmount,
            int returnToCityId, String returnToCityName, int returnPassengerCount,
            double returnCommissionAmount, String returnCommissionType, double returnServiceChargeAmount,
            String returnServiceChargeType, double returnConvenienceFeeAmount,
            String returnConvenienceFeeType, String returnBaseFareText, String returnTaxDiscountText,
            String returnGstText, String returnPayableText, String returnCcmBalance, String returnCardType,
            String returnCardPin, String returnCardStatus, String returnCardPayableAmount,
            String returnCardOriginalAmount, String returnPassWalletId, String returnCardNo,
            String returnDiscountRechargeWise, String returnCardDiscount, String returnCardServiceTax,
            String returnCardRoundUp, String returnTotalNetAmount, String returnNetFareText,
            String returnCardRemark, String returnCardReference, String returnIsPrepaidCard,
            String returnIdTypes, String returnIdNumbers) {
        // The return leg is written because 74 values remain after the onward leg; a count that
        // stops partway through a leg throws ArrayIndexOutOfBoundsException inside order.
        return order("Insert_ConfirmPassBooking", true, userId, couponCode, paymentType, email, mobile, name,
                totalPayable, totalDiscount, alternateMobile, totalSurcharge, onwardAges, onwardOperatorId,
                onwardOperatorName, onwardBaseFare, onwardCouponId, onwardBusTypeId, onwardBusTypeName,
                onwardDepartureTime, onwardDiscountAmount, onwardSeatDetails, onwardBoardingPointId,
                onwardBoardingPointName, onwardBoardingTime, onwardFromCityId, onwardFromCityName,
                onwardCouponRemark, onwardTripCode, onwardJourneyDate, onwardRouteName, onwardNetFare,
                onwardTotalAmount, onwardNames, onwardDroppingPointId, onwardDroppingPointName,
                onwardDroppingTime, onwardReferenceNumber, onwardCouponType, onwardRouteId,
                onwardArrangementId, onwardRouteTimeId, onwardCouponNetFare, onwardTaxDiscount,
                onwardSeatTypes, onwardGenders, onwardBookingKey, onwardSeatList, onwardGst,
                onwardLegCouponCode, onwardSurchargeValue, onwardTicketValue, onwardRouteLabel,
                onwardSurchargeAmount, onwardToCityId, onwardToCityName, onwardPassengerCount,
                onwardCommissionAmount, onwardCommissionType, onwardServiceChargeAmount,
                onwardServiceChargeType, onwardConvenienceFeeAmount, onwardConvenienceFeeType,
                onwardBaseFareText, onwardTaxDiscountText, onwardGstText, onwardPayableText, onwardCcmBalance,
                onwardCardType, onwardCardPin, onwardCardStatus, onwardCardPayableAmount,
                onwardCardOriginalAmount, onwardPassWalletId, onwardCardNo, onwardDiscountRechargeWise,
                onwardCardDiscount, onwardCardServiceTax, onwardCardRoundUp, onwardTotalNetAmount,
                onwardNetFareText, onwardCardRemark, onwardCardReference, onwardIsPrepaidCard, onwardIdTypes,
                onwardIdNumbers, returnAges, returnOperatorId, returnOperatorName, returnBaseFare,
                returnCouponId, returnBusTypeId, returnBusTypeName, returnDepartureTime, returnDiscountAmount,
                returnSeatDetails, returnBoardingPointId, returnBoardingPointName, returnBoardingTime,
                returnFromCityId, returnFromCityName, returnCouponRemark, returnTripCode, returnJourneyDate,
                returnRouteName, returnNetFare, returnTotalAmount, returnNames, returnDroppingPointId,
                returnDroppingPointName, returnDroppingTime, returnReferenceNumber, returnCouponType,
                returnRouteId, returnArrangementId, returnRouteTimeId, returnCouponNetFare, returnTaxDiscount,
                returnSeatTypes, returnGenders, returnBookingKey, returnSeatList, returnGst,
                returnLegCouponCode, returnSurchargeValue, returnTicketValue, returnRouteLabel,
                returnSurchargeAmount, returnToCityId, returnToCityName, returnPassengerCount,
                returnCommissionAmount, returnCommissionType, returnServiceChargeAmount,
                returnServiceChargeType, returnConvenienceFeeAmount, returnConvenienceFeeType,
                returnBaseFareText, returnTaxDiscountText, returnGstText, returnPayableText, returnCcmBalance,
                returnCardType, returnCardPin, returnCardStatus, returnCardPayableAmount,
                returnCardOriginalAmount, returnPassWalletId, returnCardNo, returnDiscountRechargeWise,
                returnCardDiscount, returnCardServiceTax, returnCardRoundUp, returnTotalNetAmount,
                returnNetFareText, returnCardRemark, returnCardReference, returnIsPrepaidCard, returnIdTypes,
                returnIdNumbers);
    }

    /**
     * The password goes into the body as element text, escaped like any other value.
     */
    public String buildMyBookingLogin(int userType, String email, String password) {
        return envelope("MyBookingLogin", "UserType", userType, "Email", email, "Password", password);
    }

    /**
     * Every value except UserType is a string, so each is written exactly as passed, apart from
     * escaping.
     */
    public String buildVerifyWalletAccount(String custEmail, String custId, String custMobile, String custName,
            String password, String userName, int userType) {
        return envelope("GetVerifyWalletAccount", "CustEmail", custEmail, "CustId", custId,
                "CustMobile", custMobile, "CustName", custName, "Password", password, "UserName", userName,
                "UserType", userType);
    }

    /**
     * RegistrationType is the only int; gender goes out as whatever string the caller gives.
     */
    public String buildApplicationRegistration(int registrationType, String email, String gender, String phone,
            String name, String password, String userName) {
        return envelope("ApplicationRegistration", "RegistrationType", registrationType, "Email", email,
                "Gender", gender, "Phone", phone, "Name", name, "Password", password, "UserName", userName);
    }

    /**
     * Sends the code together with both email and phone; either one may be null and then becomes
     * an empty element.
     */
    public String buildVerifyVerificationCode(int requestType, String email, String phone,
            String verificationCode) {
        return envelope("ApplicationVerifyVerificationCode", "RequestType", requestType, "Email", email,
                "Phone", phone, "VerificationCode", verificationCode);
    }

    /**
     * Email and phone both go out, so a caller that knows only one can pass null for the other.
     */
    public String buildForgetPassword(int userId, String email, String phone) {
        return envelope("ForgetPassword", "UserId", userId, "Email", email, "Phone", phone);
    }

    /**
     * The user's email and password are sent along with the id in the same request.
     */
    public String buildFetchMyBookings(int userId, String userEmail, String userPassword) {
        return envelope("Fetch_MyBookings", "UserId", userId, "UserEmail", userEmail,
                "UserPassword", userPassword);
    }

    /**
     * Order and PNR numbers are ints here, while the cancellation requests take the PNR as a
     * string.
     */
    public String buildPassengerJourneyDetail(int userId, int orderNo, int pnrNo) {
        return envelope("GetPassengerJourneyDetail", "UserId", userId, "OrderNo", orderNo, "PnrNo", pnrNo);
    }

    /**
     * Same three values as the journey detail request, under the GetBusLocation operation.
     */
    public String buildBusLocation(int userId, int orderNo, int pnrNo) {
        return envelope("GetBusLocation", "UserId", userId, "OrderNo", orderNo, "PnrNo", pnrNo);
    }

    /**
     * Only the user id is sent; the policy text comes back in the reply.
     */
    public String buildCancellationPolicy(int userId) {
        return envelope("GetCancellationPolicy", "UserId", userId);
    }

    /**
     * Both city ids are ints; the journey date and PNR go out as strings in the caller's format.
     */
    public String buildCancellationDetails(int userId, String email, int fromCityId, String journeyDate,
            String pnrNo, int toCityId) {
        return envelope("CancellationDetails", "UserId", userId, "Email", email, "FromCityId", fromCityId,
                "JourneyDate", journeyDate, "PnrNo", pnrNo, "ToCityId", toCityId);
    }

    /**
     * One-way form; the overload below writes the same seven elements and then adds the Return
     * ones after them.
     */
    public String buildPartialCancellationDetails(int companyId, String email, int sourceCityId,
            String journeyDate, String seatList, String pnrNo, int destinationCityId) {
        return envelope("PartialCancellationDetails", "CompanyId", companyId, "Email", email,
                "SourceCityId", sourceCityId, "JourneyDate", journeyDate, "SeatList", seatList, "PnrNo", pnrNo,
                "DestinationCityId", destinationCityId);
    }

    /**
     * The onward children come first in the same order as the one-way form, so the two bodies
     * differ only by the trailing Return elements.
     */
    public String buildPartialCancellationDetails(int companyId, String email, int sourceCityId,
            String journeyDate, String seatList, String pnrNo, int destinationCityId, String returnEmail,
            int returnSourceCityId, String returnJourneyDate, String returnSeatList, String returnPnrNo,
            int returnDestinationCityId) {
        return envelope("PartialCancellationDetails", "CompanyId", companyId, "Email", email,
                "SourceCityId", sourceCityId, "JourneyDate", journeyDate, "SeatList", seatList, "PnrNo", pnrNo,
                "DestinationCityId", destinationCityId, "ReturnEmail", returnEmail,
                "ReturnSourceCityId", returnSourceCityId, "ReturnJourneyDate", returnJourneyDate,
                "ReturnSeatList", returnSeatList, "ReturnPnrNo", returnPnrNo,
                "ReturnDestinationCityId", returnDestinationCityId);
    }

    /**
     * The refund amount is a string, so its formatting is whatever the caller passes.
     */
    public String buildPartialConfirmCancellation(int custId, String orderDetailId, String orderId,
            String merchantOrderId, String refundAmount, String cancelSeatList, String pnrNo) {
        return envelope("PartialConfirmCancellation", "CustId", custId, "OrderDetailId", orderDetailId,
                "OrderId", orderId, "MerchantOrderId", merchantOrderId, "RefundAmount", refundAmount,
                "CancelSeatList", cancelSeatList, "PnrNo", pnrNo);
    }

    /**
     * Adds the return leg's order ids, refund and seat list after the same seven onward values.
     */
    public String buildPartialConfirmCancellation(int custId, String orderDetailId, String orderId,
            String merchantOrderId, String refundAmount, String cancelSeatList, String pnrNo,
            String returnOrderDetailId, String returnOrderId, String returnMerchantOrderId,
            String returnRefundAmount, String returnCancelSeatList, String returnPnrNo) {
        return envelope("PartialConfirmCancellation", "CustId", custId, "OrderDetailId", orderDetailId,
                "OrderId", orderId, "MerchantOrderId", merchantOrderId, "RefundAmount", refundAmount,
                "CancelSeatList", cancelSeatList, "PnrNo", pnrNo, "ReturnOrderDetailId", returnOrderDetailId,
                "ReturnOrderId", returnOrderId, "ReturnMerchantOrderId", returnMerchantOrderId,
                "ReturnRefundAmount", returnRefundAmount, "ReturnCancelSeatList", returnCancelSeatList,
                "ReturnPnrNo", returnPnrNo);
    }

    /**
     * Takes onward and return ids in one call; a missing return id passed as null goes out as an
     * empty element.
     */
    public String buildConfirmCancellation(int companyId, String orderDetailId, String returnOrderDetailId,
            String orderId, String pnrNo, String returnPnrNo, String totalRefundAmount) {
        return envelope("ConfirmCancellation", "CompanyId", companyId, "OrderDetailId", orderDetailId,
                "ReturnOrderDetailId", returnOrderDetailId, "OrderId", orderId, "PnrNo", pnrNo,
                "ReturnPnrNo", returnPnrNo, "TotalRefundAmount", totalRefundAmount);
    }

    /**
     * The auth key is sent as plain element text next to the mobile and email.
     */
    public String buildWalletDetails(int companyId, String mobile, String email, String authKey) {
        return envelope("ITSWalletDetails", "CompanyId", companyId, "Mobile", mobile, "Email", email,
                "AuthKey", authKey);
    }

    /**
     * The amount is a string, so a value like "500" or "500.00" is sent exactly as typed.
     */
    public String buildInsertWalletRecharge(int userId, String email, String mobile, String name, String amount,
            String remarks) {
        return envelope("Insert_WalletRecharge", "UserId", userId, "Email", email, "Mobile", mobile,
                "Name", name, "Amount", amount, "Remarks", remarks);
    }

    /**
     * One UserId child; the about-us content comes back in the reply.
     */
    public String buildCompanyAboutUs(int userId) {
        return envelope("GetCompanyAboutus", "UserId", userId);
    }

    /**
     * Same single-value shape as the about-us request, under a different operation name.
     */
    public String buildTermsAndConditions(int userId) {
        return envelope("GetTermsAndConditions", "UserId", userId);
    }

    /**
     * The modify date goes along with the request, and the reply's offices carry a modifyDate of
     * their own.
     */
    public String buildContactDetailsList(int userId, String modifyDate) {
        return envelope("ContactDetailsList", "UserId", userId, "ModifyDate", modifyDate);
    }

    /**
     * Module and type are ints, and the message text is escaped, so quotes and angle brackets in
     * feedback are safe to send.
     */
    public String buildSendFeedback(int userId, String email, String phone, String name, String message,
            int module, int type) {
        return envelope("Send_Feedback", "UserId", userId, "Email", email, "Phone", phone, "Name", name,
                "Message", message, "Module", module, "Type", type);
    }

    /**
     * The stack trace and device info are multi-line strings; newlines pass through unchanged, and
     * only &, <, >, quotes and apostrophes are escaped.
     */
    public String buildExceptionReport(String companyName, String versionName, String reportDate,
            String deviceIp, String androidId, String activityName, String userName, String stackTrace,
            String deviceInfo) {
        return envelope("insertException", "CompanyName", companyName, "VersionName", versionName,
                "ReportDate", reportDate, "DeviceIp", deviceIp, "AndroidId", androidId,
                "ActivityName", activityName, "UserName", userName, "StackTrace", stackTrace,
                "DeviceInfo", deviceInfo);
    }

    /**
     * The values an order request sends first; each leg then sends LEG_FIELDS, a pass booking's
     * PASS_FIELDS, and ID_FIELDS, named with the leg's prefix.
     */
    private static final String[] HEAD_FIELDS = {"UserId", "CouponCode", "PaymentType", "Email", "Mobile",
            "Name", "TotalPayable", "TotalDiscount", "AlternateMobile", "TotalSurcharge"};
    /**
     * The 51 values each leg sends, in the exact order the leg parameters of the order methods are
     * declared; adding or moving a name here shifts every later value onto the wrong element.
     */
    private static final String[] LEG_FIELDS = {"Ages", "OperatorId", "OperatorName", "BaseFare", "CouponId",
            "BusTypeId", "BusTypeName", "DepartureTime", "DiscountAmount", "SeatDetails", "BoardingPointId",
            "BoardingPointName", "BoardingTime", "FromCityId", "FromCityName", "CouponRemark", "TripCode",
            "JourneyDate", "RouteName", "NetFare", "TotalAmount", "Names", "DroppingPointId",
            "DroppingPointName", "DroppingTime", "ReferenceNumber", "CouponType", "RouteId", "ArrangementId",
            "RouteTimeId", "CouponNetFare", "TaxDiscount", "SeatTypes", "Genders", "BookingKey", "SeatList",
            "Gst", "LegCouponCode", "SurchargeValue", "TicketValue", "RouteLabel", "SurchargeAmount",
            "ToCityId", "ToCityName", "PassengerCount", "CommissionAmount", "CommissionType",
            "ServiceChargeAmount", "ServiceChargeType", "ConvenienceFeeAmount", "ConvenienceFeeType"};
    /**
     * The 21 card values that only pass bookings add to each leg, after LEG_FIELDS and before
     * ID_FIELDS.
     */
    private static final String[] PASS_FIELDS = {"BaseFareText", "TaxDiscountText", "GstText", "PayableText",
            "CcmBalance", "CardType", "CardPin", "CardStatus", "CardPayableAmount", "CardOriginalAmount",
            "PassWalletId", "CardNo", "DiscountRechargeWise", "CardDiscount", "CardServiceTax", "CardRoundUp",
            "TotalNetAmount", "NetFareText", "CardRemark", "CardReference", "IsPrepaidCard"};
    /**
     * Always the last two values of a leg, in both order kinds.
     */
    private static final String[] ID_FIELDS = {"IdTypes", "IdNumbers"};

    /** An Insert_Order or Insert_ConfirmPassBooking request: the head, the onward and any return leg. */
    private static String order(String method, boolean pass, Object... values) {
        // Collects names and values alternately, the flat layout envelope expects.
        List<Object> pairs = new ArrayList<>();
        // A single cursor walks values by position only, so a swapped argument gets the wrong
        // element name without any error.
        int i = 0;
        // The first ten values are always the head, with no prefix.
        for (String name : HEAD_FIELDS) {
            pairs.add(name);
            pairs.add(values[i++]);
        }
        // A pass booking's leg is 51 + 21 + 2 = 74 values, and an ordinary order's leg is 51 + 2 =
        // 53.
        String[][] legFields = pass ? new String[][] {LEG_FIELDS, PASS_FIELDS, ID_FIELDS}
                : new String[][] {LEG_FIELDS, ID_FIELDS};
        // Onward is always written first, then Return.
        for (String prefix : new String[] {"Onward", "Return"}) {
            // A leg is written only if values remain. With 63 values for a one-way order, i
            // reaches 63 after Onward and the Return loop gets no field groups.
            for (String[] fields : i < values.length ? legFields : new String[0][]) {
                for (String name : fields) {
                    // The prefix is joined directly onto the field name, e.g. "Onward" + "Ages"
                    // gives "OnwardAges".
                    pairs.add(prefix + name);
                    pairs.add(values[i++]);
                }
            }
        }
        // toArray yields an Object[], which goes into envelope's varargs as the whole pair list
        // rather than as one element.
        return envelope(method, pairs.toArray());
    }

    /**
     * The SOAP 1.1 envelope of a request: the method element in the tempuri namespace, one child per
     * name/value pair. An "&" that a caller already escaped as "&amp;" is not escaped again.
     */
    private static String envelope(String method, Object... namesAndValues) {
        // Opens the Envelope and Body and the method element, with its default namespace taken
        // from XmlApiClient.NAMESPACE.
        StringBuilder xml = new StringBuilder(
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(method).append(" xmlns=\"").append(XmlApiClient.NAMESPACE).append("\">");
        // Steps two at a time; an odd-length list makes namesAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // null becomes an empty element such as <Email></Email>. Other values go through
            // String.valueOf, so 3 gives "3", 250.0 gives "250.0", and a double of ten million or
            // more gives scientific form such as "1.0E7".
            String value = namesAndValues[i + 1] == null ? "" : String.valueOf(namesAndValues[i + 1]);
            // & is replaced first so that the entities added after it are not escaped again; "Tom
            // & Jerry's <b>" becomes "Tom &amp; Jerry&apos;s &lt;b&gt;". Only "&amp;" is left
            // alone, so a caller's "&lt;" becomes "&amp;lt;". Element names are written unescaped
            // and come only from literals and the field tables.
            xml.append('<').append(namesAndValues[i]).append('>')
                    .append(value.replaceAll("&(?!amp;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            .replace("\"", "&quot;").replace("'", "&apos;"))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        // Closes the method, Body and Envelope in reverse order of opening, with no XML
        // declaration before the envelope.
        return xml.append("</").append(method).append("></soap:Body></soap:Envelope>").toString();
    }
}
