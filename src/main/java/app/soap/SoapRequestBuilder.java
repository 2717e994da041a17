package app.soap;

/**
 * Builds the SOAP 1.1 request bodies for the operator's web service, one method per request, in
 * the form its callers use. XmlApiClient posts them.
 */
public class SoapRequestBuilder {

    public String buildVersionCheck(int accountId) {
        return envelope("ApplicationVersionCheck", "AccountId", accountId);
    }

    public String buildSplashScreenList(int userId, String currentDate, int screenHeight, int screenWidth) {
        return envelope("ApplicationSplashScreenList", "UserId", userId, "CurrentDate", currentDate,
                "ScreenHeight", screenHeight, "ScreenWidth", screenWidth);
    }

    public String buildSourcesB2C(int userId) {
        return envelope("GetSources_B2CV2", "UserId", userId);
    }

    public String buildDestinationsBasedOnSource(int userId, int sourceId) {
        return envelope("GetDestinationsBasedOnSource", "UserId", userId, "SourceId", sourceId);
    }

    public String buildApplicationExtraSettings(int userId) {
        return envelope("GetApplicationExtraSettings", "UserId", userId);
    }

    public String buildAvailableRoutesRequest(int searchMode, int fromCityId, int toCityId, String journeyDate) {
        return envelope("GetAvailableRoutes_STax", "SearchMode", searchMode, "FromCityId", fromCityId,
                "ToCityId", toCityId, "JourneyDate", journeyDate);
    }

    public String buildSeatArrangementRequest(int companyId, String tripId) {
        return envelope("GetSeatArrangementDetails_STax", "CompanyId", companyId, "TripId", tripId);
    }

    public String buildBoardingDropRequest(String tripId, int companyId) {
        return envelope("GetBoardingDropDetails", "TripId", tripId, "CompanyId", companyId);
    }

    public String buildFetchDefaultDiscountCoupon(int userId, String email, String onwardJourneyDate,
            String mobile, String name, String onwardTripCode, String returnJourneyDate, String returnTripCode,
            int journeyType) {
        return envelope("FetchDefaultDiscountCoupon", "UserId", userId, "Email", email,
                "OnwardJourneyDate", onwardJourneyDate, "Mobile", mobile, "Name", name,
                "OnwardTripCode", onwardTripCode, "ReturnJourneyDate", returnJourneyDate,
                "ReturnTripCode", returnTripCode, "JourneyType", journeyType);
    }

    public String buildApplyDiscountCouponRequest(int userId, String couponCode, String email,
            int onwardRouteId, int returnRouteId, int bookingMode, String mobile, int onwardPassengerCount,
            double onwardNetFare, String onwardTripCode, String returnTripCode, String alternateMobile,
            int returnPassengerCount, double returnNetFare, String onwardCouponNote, String returnCouponNote,
            String onwardSeatDetails, String returnSeatDetails, double onwardSurchargeValue,
            double returnSurchargeValue, String onwardTicketValue, String returnTicketValue) {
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

    public String buildBlockSeatRequest(int userId, String referenceNumber, String name, String blockType,
            String seatList, String email, String mobile, int droppingPointId, double totalPayable,
            int passengerCount) {
        return envelope("BlockSeatV2", "UserId", userId, "ReferenceNumber", referenceNumber, "Name", name,
                "BlockType", blockType, "SeatList", seatList, "Email", email, "Mobile", mobile,
                "DroppingPointId", droppingPointId, "TotalPayable", totalPayable,
                "PassengerCount", passengerCount);
    }

    public String buildInsertOrderRequest(int userId, String couponCode, int paymentType, String email,
            String mobile, String name, double totalPayable, double totalDiscount, String alternateMobile,
            String totalSurcharge, String onwardAges, int onwardOperatorId, String onwardOperatorName,
            double onwardBaseFare, String onwardCouponId, int onwardBusTypeId, String onwardBusTypeName,
            String onwardDepartureTime, double onwardDiscountAmount, String onwardSeatDetails,
            int onwardBoardingPointId, String onwardBoardingPointName, String onwardBoardingTime,
            int onwardFromCityId, String onwardFromCityName, String onwardCouponRemark, String onwardTripCode,
            String onwardJourneyDate, String onwardRouteName, double onwardNetFare, double onwardTotalAmount,
            String onwardNames, int onwardDroppingPointId, String onwardDroppingPointName,
            String onwardDroppingTime, String onwardReferenceNumber, String onwardCouponType, int onwardRouteId,
            int onwardArrangementId, int onwardRouteTimeId, double onwardCouponNetFare,
            double onwardTaxDiscount, String onwardSeatTypes, String onwardGenders, String onwardBookingKey,
            String onwardSeatList, double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardSurchargeAmount, int onwardToCityId,
            String onwardToCityName, int onwardPassengerCount, double onwardCommissionAmount,
            String onwardCommissionType, double onwardServiceChargeAmount, String onwardServiceChargeType,
            double onwardConvenienceFeeAmount, String onwardConvenienceFeeType, String onwardIdTypes,
            String onwardIdNumbers) {
        return envelope("Insert_Order", "UserId", userId, "CouponCode", couponCode, "PaymentType", paymentType,
                "Email", email, "Mobile", mobile, "Name", name, "TotalPayable", totalPayable,
                "TotalDiscount", totalDiscount, "AlternateMobile", alternateMobile,
                "TotalSurcharge", totalSurcharge, "OnwardAges", onwardAges,
                "OnwardOperatorId", onwardOperatorId, "OnwardOperatorName", onwardOperatorName,
                "OnwardBaseFare", onwardBaseFare, "OnwardCouponId", onwardCouponId,
                "OnwardBusTypeId", onwardBusTypeId, "OnwardBusTypeName", onwardBusTypeName,
                "OnwardDepartureTime", onwardDepartureTime, "OnwardDiscountAmount", onwardDiscountAmount,
                "OnwardSeatDetails", onwardSeatDetails, "OnwardBoardingPointId", onwardBoardingPointId,
                "OnwardBoardingPointName", onwardBoardingPointName, "OnwardBoardingTime", onwardBoardingTime,
                "OnwardFromCityId", onwardFromCityId, "OnwardFromCityName", onwardFromCityName,
                "OnwardCouponRemark", onwardCouponRemark, "OnwardTripCode", onwardTripCode,
                "OnwardJourneyDate", onwardJourneyDate, "OnwardRouteName", onwardRouteName,
                "OnwardNetFare", onwardNetFare, "OnwardTotalAmount", onwardTotalAmount,
                "OnwardNames", onwardNames, "OnwardDroppingPointId", onwardDroppingPointId,
                "OnwardDroppingPointName", onwardDroppingPointName, "OnwardDroppingTime", onwardDroppingTime,
                "OnwardReferenceNumber", onwardReferenceNumber, "OnwardCouponType", onwardCouponType,
                "OnwardRouteId", onwardRouteId, "OnwardArrangementId", onwardArrangementId,
                "OnwardRouteTimeId", onwardRouteTimeId, "OnwardCouponNetFare", onwardCouponNetFare,
                "OnwardTaxDiscount", onwardTaxDiscount, "OnwardSeatTypes", onwardSeatTypes,
                "OnwardGenders", onwardGenders, "OnwardBookingKey", onwardBookingKey,
                "OnwardSeatList", onwardSeatList, "OnwardGst", onwardGst,
                "OnwardLegCouponCode", onwardLegCouponCode, "OnwardSurchargeValue", onwardSurchargeValue,
                "OnwardTicketValue", onwardTicketValue, "OnwardRouteLabel", onwardRouteLabel,
                "OnwardSurchargeAmount", onwardSurchargeAmount, "OnwardToCityId", onwardToCityId,
                "OnwardToCityName", onwardToCityName, "OnwardPassengerCount", onwardPassengerCount,
                "OnwardCommissionAmount", onwardCommissionAmount, "OnwardCommissionType", onwardCommissionType,
                "OnwardServiceChargeAmount", onwardServiceChargeAmount,
                "OnwardServiceChargeType", onwardServiceChargeType,
                "OnwardConvenienceFeeAmount", onwardConvenienceFeeAmount,
                "OnwardConvenienceFeeType", onwardConvenienceFeeType, "OnwardIdTypes", onwardIdTypes,
                "OnwardIdNumbers", onwardIdNumbers);
    }

    public String buildReturnInsertOrderRequest(int userId, String couponCode, int paymentType, String email,
            String mobile, String name, double totalPayable, double totalDiscount, String alternateMobile,
            String totalSurcharge, String onwardAges, int onwardOperatorId, String onwardOperatorName,
            double onwardBaseFare, String onwardCouponId, int onwardBusTypeId, String onwardBusTypeName,
            String onwardDepartureTime, double onwardDiscountAmount, String onwardSeatDetails,
            int onwardBoardingPointId, String onwardBoardingPointName, String onwardBoardingTime,
            int onwardFromCityId, String onwardFromCityName, String onwardCouponRemark, String onwardTripCode,
            String onwardJourneyDate, String onwardRouteName, double onwardNetFare, double onwardTotalAmount,
            String onwardNames, int onwardDroppingPointId, String onwardDroppingPointName,
            String onwardDroppingTime, String onwardReferenceNumber, String onwardCouponType, int onwardRouteId,
            int onwardArrangementId, int onwardRouteTimeId, double onwardCouponNetFare,
            double onwardTaxDiscount, String onwardSeatTypes, String onwardGenders, String onwardBookingKey,
            String onwardSeatList, double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardSurchargeAmount, int onwardToCityId,
            String onwardToCityName, int onwardPassengerCount, double onwardCommissionAmount,
            String onwardCommissionType, double onwardServiceChargeAmount, String onwardServiceChargeType,
            double onwardConvenienceFeeAmount, String onwardConvenienceFeeType, String onwardIdTypes,
            String onwardIdNumbers, String returnAges, int returnOperatorId, String returnOperatorName,
            double returnBaseFare, String returnCouponId, int returnBusTypeId, String returnBusTypeName,
            String returnDepartureTime, double returnDiscountAmount, String returnSeatDetails,
            int returnBoardingPointId, String returnBoardingPointName, String returnBoardingTime,
            int returnFromCityId, String returnFromCityName, String returnCouponRemark, String returnTripCode,
            String returnJourneyDate, String returnRouteName, double returnNetFare, double returnTotalAmount,
            String returnNames, int returnDroppingPointId, String returnDroppingPointName,
            String returnDroppingTime, String returnReferenceNumber, String returnCouponType, int returnRouteId,
            int returnArrangementId, int returnRouteTimeId, double returnCouponNetFare,
            double returnTaxDiscount, String returnSeatTypes, String returnGenders, String returnBookingKey,
            String returnSeatList, double returnGst, String returnLegCouponCode, String returnSurchargeValue,
            String returnTicketValue, String returnRouteLabel, String returnSurchargeAmount, int returnToCityId,
            String returnToCityName, int returnPassengerCount, double returnCommissionAmount,
            String returnCommissionType, double returnServiceChargeAmount, String returnServiceChargeType,
            double returnConvenienceFeeAmount, String returnConvenienceFeeType, String returnIdTypes,
            String returnIdNumbers) {
        return envelope("Insert_Order", "UserId", userId, "CouponCode", couponCode, "PaymentType", paymentType,
                "Email", email, "Mobile", mobile, "Name", name, "TotalPayable", totalPayable,
                "TotalDiscount", totalDiscount, "AlternateMobile", alternateMobile,
                "TotalSurcharge", totalSurcharge, "OnwardAges", onwardAges,
                "OnwardOperatorId", onwardOperatorId, "OnwardOperatorName", onwardOperatorName,
                "OnwardBaseFare", onwardBaseFare, "OnwardCouponId", onwardCouponId,
                "OnwardBusTypeId", onwardBusTypeId, "OnwardBusTypeName", onwardBusTypeName,
                "OnwardDepartureTime", onwardDepartureTime, "OnwardDiscountAmount", onwardDiscountAmount,
                "OnwardSeatDetails", onwardSeatDetails, "OnwardBoardingPointId", onwardBoardingPointId,
                "OnwardBoardingPointName", onwardBoardingPointName, "OnwardBoardingTime", onwardBoardingTime,
                "OnwardFromCityId", onwardFromCityId, "OnwardFromCityName", onwardFromCityName,
                "OnwardCouponRemark", onwardCouponRemark, "OnwardTripCode", onwardTripCode,
                "OnwardJourneyDate", onwardJourneyDate, "OnwardRouteName", onwardRouteName,
                "OnwardNetFare", onwardNetFare, "OnwardTotalAmount", onwardTotalAmount,
                "OnwardNames", onwardNames, "OnwardDroppingPointId", onwardDroppingPointId,
                "OnwardDroppingPointName", onwardDroppingPointName, "OnwardDroppingTime", onwardDroppingTime,
                "OnwardReferenceNumber", onwardReferenceNumber, "OnwardCouponType", onwardCouponType,
                "OnwardRouteId", onwardRouteId, "OnwardArrangementId", onwardArrangementId,
                "OnwardRouteTimeId", onwardRouteTimeId, "OnwardCouponNetFare", onwardCouponNetFare,
                "OnwardTaxDiscount", onwardTaxDiscount, "OnwardSeatTypes", onwardSeatTypes,
                "OnwardGenders", onwardGenders, "OnwardBookingKey", onwardBookingKey,
                "OnwardSeatList", onwardSeatList, "OnwardGst", onwardGst,
                "OnwardLegCouponCode", onwardLegCouponCode, "OnwardSurchargeValue", onwardSurchargeValue,
                "OnwardTicketValue", onwardTicketValue, "OnwardRouteLabel", onwardRouteLabel,
                "OnwardSurchargeAmount", onwardSurchargeAmount, "OnwardToCityId", onwardToCityId,
                "OnwardToCityName", onwardToCityName, "OnwardPassengerCount", onwardPassengerCount,
                "OnwardCommissionAmount", onwardCommissionAmount, "OnwardCommissionType", onwardCommissionType,
                "OnwardServiceChargeAmount", onwardServiceChargeAmount,
                "OnwardServiceChargeType", onwardServiceChargeType,
                "OnwardConvenienceFeeAmount", onwardConvenienceFeeAmount,
                "OnwardConvenienceFeeType", onwardConvenienceFeeType, "OnwardIdTypes", onwardIdTypes,
                "OnwardIdNumbers", onwardIdNumbers, "ReturnAges", returnAges,
                "ReturnOperatorId", returnOperatorId, "ReturnOperatorName", returnOperatorName,
                "ReturnBaseFare", returnBaseFare, "ReturnCouponId", returnCouponId,
                "ReturnBusTypeId", returnBusTypeId, "ReturnBusTypeName", returnBusTypeName,
                "ReturnDepartureTime", returnDepartureTime, "ReturnDiscountAmount", returnDiscountAmount,
                "ReturnSeatDetails", returnSeatDetails, "ReturnBoardingPointId", returnBoardingPointId,
                "ReturnBoardingPointName", returnBoardingPointName, "ReturnBoardingTime", returnBoardingTime,
                "ReturnFromCityId", returnFromCityId, "ReturnFromCityName", returnFromCityName,
                "ReturnCouponRemark", returnCouponRemark, "ReturnTripCode", returnTripCode,
                "ReturnJourneyDate", returnJourneyDate, "ReturnRouteName", returnRouteName,
                "ReturnNetFare", returnNetFare, "ReturnTotalAmount", returnTotalAmount,
                "ReturnNames", returnNames, "ReturnDroppingPointId", returnDroppingPointId,
                "ReturnDroppingPointName", returnDroppingPointName, "ReturnDroppingTime", returnDroppingTime,
                "ReturnReferenceNumber", returnReferenceNumber, "ReturnCouponType", returnCouponType,
                "ReturnRouteId", returnRouteId, "ReturnArrangementId", returnArrangementId,
                "ReturnRouteTimeId", returnRouteTimeId, "ReturnCouponNetFare", returnCouponNetFare,
                "ReturnTaxDiscount", returnTaxDiscount, "ReturnSeatTypes", returnSeatTypes,
                "ReturnGenders", returnGenders, "ReturnBookingKey", returnBookingKey,
                "ReturnSeatList", returnSeatList, "ReturnGst", returnGst,
                "ReturnLegCouponCode", returnLegCouponCode, "ReturnSurchargeValue", returnSurchargeValue,
                "ReturnTicketValue", returnTicketValue, "ReturnRouteLabel", returnRouteLabel,
                "ReturnSurchargeAmount", returnSurchargeAmount, "ReturnToCityId", returnToCityId,
                "ReturnToCityName", returnToCityName, "ReturnPassengerCount", returnPassengerCount,
                "ReturnCommissionAmount", returnCommissionAmount, "ReturnCommissionType", returnCommissionType,
                "ReturnServiceChargeAmount", returnServiceChargeAmount,
                "ReturnServiceChargeType", returnServiceChargeType,
                "ReturnConvenienceFeeAmount", returnConvenienceFeeAmount,
                "ReturnConvenienceFeeType", returnConvenienceFeeType, "ReturnIdTypes", returnIdTypes,
                "ReturnIdNumbers", returnIdNumbers);
    }

    public String buildCardCustomerResendOtp(String userId, String cardNo, String email, String mobile) {
        return envelope("GetCardCustomerResendOTP", "UserId", userId, "CardNo", cardNo, "Email", email,
                "Mobile", mobile);
    }

    public String buildCheckValidConfirmPass(String userId, String tripCode, String cardNo, String name,
            String mobile, String email, int passengerCount, String seatList, double totalBaseFare,
            double totalFare) {
        return envelope("B2C_CheckValidConfirmPass", "UserId", userId, "TripCode", tripCode, "CardNo", cardNo,
                "Name", name, "Mobile", mobile, "Email", email, "PassengerCount", passengerCount,
                "SeatList", seatList, "TotalBaseFare", totalBaseFare, "TotalFare", totalFare);
    }

    public String buildInsertConfirmPassBooking(int userId, String couponCode, int paymentType, String email,
            String mobile, String name, double totalPayable, double totalDiscount, String alternateMobile,
            String totalSurcharge, String onwardAges, int onwardJourneyId, String onwardBoardingPointId,
            double onwardBaseFare, String onwardCouponId, int onwardDepartureTime, String onwardArrivalTime,
            String onwardCompanyId, double onwardDiscountAmount, String onwardSeatDetails, int onwardBusType,
            String onwardRemarks, String onwardSeatNumbers, int onwardFromCityId, String onwardFromCityName,
            String onwardCouponRemark, String onwardPaymentMode, String onwardJourneyDate,
            String onwardDropPointName, double onwardNetFare, double onwardTotalAmount, String onwardNames,
            int onwardBookingStatus, String onwardPassengerNames, String onwardDiscountType,
            String onwardCouponUsed, String onwardCouponType, int onwardTransactionId,
            int onwardTripNumber, int onwardReferenceNo, double onwardCommissionRate,
            double onwardTaxDiscount, String onwardAgentCode, String onwardGenders, String onwardCurrency,
            String onwardSeatList, double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue,
            String onwardTicketValue, String onwardRouteLabel, String onwardOperatorCode, int onwardToCityId,
            String onwardToCityName, int onwardCustomerType, double onwardBaseFareAmount, String onwardSeatType,
            double onwardServiceFee, String onwardDiscountFare, double onwardGrossFare, String onwardTaxText,
            String onwardBaseFareText, String onwardTaxDiscountText, String onwardGstText,
            String onwardPayableText, String onwardCcmBalance, String onwardCardType, String onwardCardPin,
            String onwardCardStatus, String onwardCardPayableAmount, String onwardCardOriginalAmount,
            String onwardPassWalletId, String onwardCardNo, String onwardDiscountRechargeWise,
            String onwardCardDiscount, String onwardCardServiceTax, String onwardCardRoundUp,
            String onwardTotalNetAmount, String onwardNetFareText, String onwardCardRemark,
            String onwardCardReference, String onwardIsPrepaidCard, String onwardIdTypes, String onwardIdNumbers) {
        return envelope("Insert_ConfirmPassBooking", "UserId", userId, "CouponCode", couponCode,
                "PaymentType", paymentType, "Email", email, "Mobile", mobile, "Name", name,
                "TotalPayable", totalPayable, "TotalDiscount", totalDiscount,
                "AlternateMobile", alternateMobile, "TotalSurcharge", totalSurcharge, "OnwardAges", onwardAges,
                "OnwardJourneyId", onwardJourneyId, "OnwardBoardingPointId", onwardBoardingPointId,
                "OnwardBaseFare", onwardBaseFare, "OnwardCouponId", onwardCouponId,
                "OnwardDepartureTime", onwardDepartureTime, "OnwardArrivalTime", onwardArrivalTime,
                "OnwardCompanyId", onwardCompanyId, "OnwardDiscountAmount", onwardDiscountAmount,
                "OnwardSeatDetails", onwardSeatDetails, "OnwardBusType", onwardBusType,
                "OnwardRemarks", onwardRemarks, "OnwardSeatNumbers", onwardSeatNumbers,
                "OnwardFromCityId", onwardFromCityId, "OnwardFromCityName", onwardFromCityName,
                "OnwardCouponRemark", onwardCouponRemark, "OnwardPaymentMode", onwardPaymentMode,
                "OnwardJourneyDate", onwardJourneyDate, "OnwardDropPointName", onwardDropPointName,
                "OnwardNetFare", onwardNetFare, "OnwardTotalAmount", onwardTotalAmount,
                "OnwardNames", onwardNames, "OnwardBookingStatus", onwardBookingStatus,
                "OnwardPassengerNames", onwardPassengerNames, "OnwardDiscountType", onwardDiscountType,
                "OnwardCouponUsed", onwardCouponUsed, "OnwardCouponType", onwardCouponType,
                "OnwardTransactionId", onwardTransactionId, "OnwardTripNumber", onwardTripNumber,
                "OnwardReferenceNo", onwardReferenceNo, "OnwardCommissionRate", onwardCommissionRate,
                "OnwardTaxDiscount", onwardTaxDiscount, "OnwardAgentCode", onwardAgentCode,
                "OnwardGenders", onwardGenders, "OnwardCurrency", onwardCurrency,
                "OnwardSeatList", onwardSeatList, "OnwardGst", onwardGst,
                "OnwardLegCouponCode", onwardLegCouponCode, "OnwardSurchargeValue", onwardSurchargeValue,
                "OnwardTicketValue", onwardTicketValue, "OnwardRouteLabel", onwardRouteLabel,
                "OnwardOperatorCode", onwardOperatorCode, "OnwardToCityId", onwardToCityId,
                "OnwardToCityName", onwardToCityName, "OnwardCustomerType", onwardCustomerType,
                "OnwardBaseFareAmount", onwardBaseFareAmount, "OnwardSeatType", onwardSeatType,
                "OnwardServiceFee", onwardServiceFee, "OnwardDiscountFare", onwardDiscountFare,
                "OnwardGrossFare", onwardGrossFare, "OnwardTaxText", onwardTaxText,
                "OnwardBaseFareText", onwardBaseFareText, "OnwardTaxDiscountText", onwardTaxDiscountText,
                "OnwardGstText", onwardGstText, "OnwardPayableText", onwardPayableText,
                "OnwardCcmBalance", onwardCcmBalance, "OnwardCardType", onwardCardType,
                "OnwardCardPin", onwardCardPin, "OnwardCardStatus", onwardCardStatus,
                "OnwardCardPayableAmount", onwardCardPayableAmount,
                "OnwardCardOriginalAmount", onwardCardOriginalAmount, "OnwardPassWalletId", onwardPassWalletId,
                "OnwardCardNo", onwardCardNo, "OnwardDiscountRechargeWise", onwardDiscountRechargeWise,
                "OnwardCardDiscount", onwardCardDiscount, "OnwardCardServiceTax", onwardCardServiceTax,
                "OnwardCardRoundUp", onwardCardRoundUp, "OnwardTotalNetAmount", onwardTotalNetAmount,
                "OnwardNetFareText", onwardNetFareText, "OnwardCardRemark", onwardCardRemark,
                "OnwardCardReference", onwardCardReference, "OnwardIsPrepaidCard", onwardIsPrepaidCard,
                "OnwardIdTypes", onwardIdTypes, "OnwardIdNumbers", onwardIdNumbers);
    }

    public String buildInsertConfirmPassBookingWithReturn(int userId, String couponCode, int paymentType,
            String email, String mobile, String name, double totalPayable, double totalDiscount,
            String alternateMobile, String totalSurcharge, String onwardAges, int onwardJourneyId,
            String onwardBoardingPointId, double onwardBaseFare, String onwardCouponId, int onwardDepartureTime,
            String onwardArrivalTime, String onwardCompanyId, double onwardDiscountAmount,
            String onwardSeatDetails, int onwardBusType, String onwardRemarks, String onwardSeatNumbers,
            int onwardFromCityId, String onwardFromCityName, String onwardCouponRemark,
            String onwardPaymentMode, String onwardJourneyDate, String onwardDropPointName,
            double onwardNetFare, double onwardTotalAmount, String onwardNames, int onwardBookingStatus,
            String onwardPassengerNames, String onwardDiscountType, String onwardCouponUsed,
            String onwardCouponType, int onwardTransactionId, int onwardTripNumber,
            int onwardReferenceNo, double onwardCommissionRate, double onwardTaxDiscount,
            String onwardAgentCode, String onwardGenders, String onwardCurrency, String onwardSeatList,
            double onwardGst, String onwardLegCouponCode, String onwardSurchargeValue, String onwardTicketValue,
            String onwardRouteLabel, String onwardOperatorCode, int onwardToCityId, String onwardToCityName,
            int onwardCustomerType, double onwardBaseFareAmount, String onwardSeatType, double onwardServiceFee,
            String onwardDiscountFare, double onwardGrossFare, String onwardTaxText, String onwardBaseFareText,
            String onwardTaxDiscountText, String onwardGstText, String onwardPayableText,
            String onwardCcmBalance, String onwardCardType, String onwardCardPin, String onwardCardStatus,
            String onwardCardPayableAmount, String onwardCardOriginalAmount, String onwardPassWalletId,
            String onwardCardNo, String onwardDiscountRechargeWise, String onwardCardDiscount,
            String onwardCardServiceTax, String onwardCardRoundUp, String onwardTotalNetAmount,
            String onwardNetFareText, String onwardCardRemark, String onwardCardReference,
            String onwardIsPrepaidCard, String onwardIdTypes, String onwardIdNumbers, String returnAges,
            int returnJourneyId, String returnBoardingPointId, double returnBaseFare, String returnCouponId,
            int returnDepartureTime, String returnArrivalTime, String returnCompanyId,
            double returnDiscountAmount, String returnSeatDetails, int returnBusType, String returnRemarks,
            String returnSeatNumbers, int returnFromCityId, String returnFromCityName,
            String returnCouponRemark, String returnPaymentMode, String returnJourneyDate,
            String returnDropPointName, double returnNetFare, double returnTotalAmount, String returnNames,
            int returnBookingStatus, String returnPassengerNames, String returnDiscountType,
            String returnCouponUsed, String returnCouponType, int returnTransactionId,
            int returnTripNumber, int returnReferenceNo, double returnCommissionRate,
            double returnTaxDiscount, String returnAgentCode, String returnGenders, String returnCurrency,
            String returnSeatList, double returnGst, String returnLegCouponCode, String returnSurchargeValue,
            String returnTicketValue, String returnRouteLabel, String returnOperatorCode, int returnToCityId,
            String returnToCityName, int returnCustomerType, double returnBaseFareAmount, String returnSeatType,
            double returnServiceFee, String returnDiscountFare, double returnGrossFare, String returnTaxText,
            String returnBaseFareText, String returnTaxDiscountText, String returnGstText,
            String returnPayableText, String returnCcmBalance, String returnCardType, String returnCardPin,
            String returnCardStatus, String returnCardPayableAmount, String returnCardOriginalAmount,
            String returnPassWalletId, String returnCardNo, String returnDiscountRechargeWise,
            String returnCardDiscount, String returnCardServiceTax, String returnCardRoundUp,
            String returnTotalNetAmount, String returnNetFareText, String returnCardRemark,
            String returnCardReference, String returnIsPrepaidCard, String returnIdTypes, String returnIdNumbers) {
        return envelope("Insert_ConfirmPassBooking", "UserId", userId, "CouponCode", couponCode,
                "PaymentType", paymentType, "Email", email, "Mobile", mobile, "Name", name,
                "TotalPayable", totalPayable, "TotalDiscount", totalDiscount,
                "AlternateMobile", alternateMobile, "TotalSurcharge", totalSurcharge, "OnwardAges", onwardAges,
                "OnwardJourneyId", onwardJourneyId, "OnwardBoardingPointId", onwardBoardingPointId,
                "OnwardBaseFare", onwardBaseFare, "OnwardCouponId", onwardCouponId,
                "OnwardDepartureTime", onwardDepartureTime, "OnwardArrivalTime", onwardArrivalTime,
                "OnwardCompanyId", onwardCompanyId, "OnwardDiscountAmount", onwardDiscountAmount,
                "OnwardSeatDetails", onwardSeatDetails, "OnwardBusType", onwardBusType,
                "OnwardRemarks", onwardRemarks, "OnwardSeatNumbers", onwardSeatNumbers,
                "OnwardFromCityId", onwardFromCityId, "OnwardFromCityName", onwardFromCityName,
                "OnwardCouponRemark", onwardCouponRemark, "OnwardPaymentMode", onwardPaymentMode,
                "OnwardJourneyDate", onwardJourneyDate, "OnwardDropPointName", onwardDropPointName,
                "OnwardNetFare", onwardNetFare, "OnwardTotalAmount", onwardTotalAmount,
                "OnwardNames", onwardNames, "OnwardBookingStatus", onwardBookingStatus,
                "OnwardPassengerNames", onwardPassengerNames, "OnwardDiscountType", onwardDiscountType,
                "OnwardCouponUsed", onwardCouponUsed, "OnwardCouponType", onwardCouponType,
                "OnwardTransactionId", onwardTransactionId, "OnwardTripNumber", onwardTripNumber,
                "OnwardReferenceNo", onwardReferenceNo, "OnwardCommissionRate", onwardCommissionRate,
                "OnwardTaxDiscount", onwardTaxDiscount, "OnwardAgentCode", onwardAgentCode,
                "OnwardGenders", onwardGenders, "OnwardCurrency", onwardCurrency,
                "OnwardSeatList", onwardSeatList, "OnwardGst", onwardGst,
                "OnwardLegCouponCode", onwardLegCouponCode, "OnwardSurchargeValue", onwardSurchargeValue,
                "OnwardTicketValue", onwardTicketValue, "OnwardRouteLabel", onwardRouteLabel,
                "OnwardOperatorCode", onwardOperatorCode, "OnwardToCityId", onwardToCityId,
                "OnwardToCityName", onwardToCityName, "OnwardCustomerType", onwardCustomerType,
                "OnwardBaseFareAmount", onwardBaseFareAmount, "OnwardSeatType", onwardSeatType,
                "OnwardServiceFee", onwardServiceFee, "OnwardDiscountFare", onwardDiscountFare,
                "OnwardGrossFare", onwardGrossFare, "OnwardTaxText", onwardTaxText,
                "OnwardBaseFareText", onwardBaseFareText, "OnwardTaxDiscountText", onwardTaxDiscountText,
                "OnwardGstText", onwardGstText, "OnwardPayableText", onwardPayableText,
                "OnwardCcmBalance", onwardCcmBalance, "OnwardCardType", onwardCardType,
                "OnwardCardPin", onwardCardPin, "OnwardCardStatus", onwardCardStatus,
                "OnwardCardPayableAmount", onwardCardPayableAmount,
                "OnwardCardOriginalAmount", onwardCardOriginalAmount, "OnwardPassWalletId", onwardPassWalletId,
                "OnwardCardNo", onwardCardNo, "OnwardDiscountRechargeWise", onwardDiscountRechargeWise,
                "OnwardCardDiscount", onwardCardDiscount, "OnwardCardServiceTax", onwardCardServiceTax,
                "OnwardCardRoundUp", onwardCardRoundUp, "OnwardTotalNetAmount", onwardTotalNetAmount,
                "OnwardNetFareText", onwardNetFareText, "OnwardCardRemark", onwardCardRemark,
                "OnwardCardReference", onwardCardReference, "OnwardIsPrepaidCard", onwardIsPrepaidCard,
                "OnwardIdTypes", onwardIdTypes, "OnwardIdNumbers", onwardIdNumbers, "ReturnAges", returnAges,
                "ReturnJourneyId", returnJourneyId, "ReturnBoardingPointId", returnBoardingPointId,
                "ReturnBaseFare", returnBaseFare, "ReturnCouponId", returnCouponId,
                "ReturnDepartureTime", returnDepartureTime, "ReturnArrivalTime", returnArrivalTime,
                "ReturnCompanyId", returnCompanyId, "ReturnDiscountAmount", returnDiscountAmount,
                "ReturnSeatDetails", returnSeatDetails, "ReturnBusType", returnBusType,
                "ReturnRemarks", returnRemarks, "ReturnSeatNumbers", returnSeatNumbers,
                "ReturnFromCityId", returnFromCityId, "ReturnFromCityName", returnFromCityName,
                "ReturnCouponRemark", returnCouponRemark, "ReturnPaymentMode", returnPaymentMode,
                "ReturnJourneyDate", returnJourneyDate, "ReturnDropPointName", returnDropPointName,
                "ReturnNetFare", returnNetFare, "ReturnTotalAmount", returnTotalAmount,
                "ReturnNames", returnNames, "ReturnBookingStatus", returnBookingStatus,
                "ReturnPassengerNames", returnPassengerNames, "ReturnDiscountType", returnDiscountType,
                "ReturnCouponUsed", returnCouponUsed, "ReturnCouponType", returnCouponType,
                "ReturnTransactionId", returnTransactionId, "ReturnTripNumber", returnTripNumber,
                "ReturnReferenceNo", returnReferenceNo, "ReturnCommissionRate", returnCommissionRate,
                "ReturnTaxDiscount", returnTaxDiscount, "ReturnAgentCode", returnAgentCode,
                "ReturnGenders", returnGenders, "ReturnCurrency", returnCurrency,
                "ReturnSeatList", returnSeatList, "ReturnGst", returnGst,
                "ReturnLegCouponCode", returnLegCouponCode, "ReturnSurchargeValue", returnSurchargeValue,
                "ReturnTicketValue", returnTicketValue, "ReturnRouteLabel", returnRouteLabel,
                "ReturnOperatorCode", returnOperatorCode, "ReturnToCityId", returnToCityId,
                "ReturnToCityName", returnToCityName, "ReturnCustomerType", returnCustomerType,
                "ReturnBaseFareAmount", returnBaseFareAmount, "ReturnSeatType", returnSeatType,
                "ReturnServiceFee", returnServiceFee, "ReturnDiscountFare", returnDiscountFare,
                "ReturnGrossFare", returnGrossFare, "ReturnTaxText", returnTaxText,
                "ReturnBaseFareText", returnBaseFareText, "ReturnTaxDiscountText", returnTaxDiscountText,
                "ReturnGstText", returnGstText, "ReturnPayableText", returnPayableText,
                "ReturnCcmBalance", returnCcmBalance, "ReturnCardType", returnCardType,
                "ReturnCardPin", returnCardPin, "ReturnCardStatus", returnCardStatus,
                "ReturnCardPayableAmount", returnCardPayableAmount,
                "ReturnCardOriginalAmount", returnCardOriginalAmount, "ReturnPassWalletId", returnPassWalletId,
                "ReturnCardNo", returnCardNo, "ReturnDiscountRechargeWise", returnDiscountRechargeWise,
                "ReturnCardDiscount", returnCardDiscount, "ReturnCardServiceTax", returnCardServiceTax,
                "ReturnCardRoundUp", returnCardRoundUp, "ReturnTotalNetAmount", returnTotalNetAmount,
                "ReturnNetFareText", returnNetFareText, "ReturnCardRemark", returnCardRemark,
                "ReturnCardReference", returnCardReference, "ReturnIsPrepaidCard", returnIsPrepaidCard,
                "ReturnIdTypes", returnIdTypes, "ReturnIdNumbers", returnIdNumbers);
    }

    public String buildMyBookingLogin(int userType, String email, String password) {
        return envelope("MyBookingLogin", "UserType", userType, "Email", email, "Password", password);
    }

    public String buildVerifyWalletAccount(String custEmail, String custId, String custMobile, String custName,
            String password, String userName, int userType) {
        return envelope("GetVerifyWalletAccount", "CustEmail", custEmail, "CustId", custId,
                "CustMobile", custMobile, "CustName", custName, "Password", password, "UserName", userName,
                "UserType", userType);
    }

    public String buildApplicationRegistration(int registrationType, String email, String gender, String phone,
            String name, String password, String userName) {
        return envelope("ApplicationRegistration", "RegistrationType", registrationType, "Email", email,
                "Gender", gender, "Phone", phone, "Name", name, "Password", password, "UserName", userName);
    }

    public String buildVerifyVerificationCode(int requestType, String email, String phone,
            String verificationCode) {
        return envelope("ApplicationVerifyVerificationCode", "RequestType", requestType, "Email", email,
                "Phone", phone, "VerificationCode", verificationCode);
    }

    public String buildForgetPassword(int userId, String email, String phone) {
        return envelope("ForgetPassword", "UserId", userId, "Email", email, "Phone", phone);
    }

    public String buildFetchMyBookings(int userId, String userEmail, String userPassword) {
        return envelope("Fetch_MyBookings", "UserId", userId, "UserEmail", userEmail,
                "UserPassword", userPassword);
    }

    public String buildPassengerJourneyDetail(int userId, int orderNo, int pnrNo) {
        return envelope("GetPassengerJourneyDetail", "UserId", userId, "OrderNo", orderNo, "PnrNo", pnrNo);
    }

    public String buildBusLocation(int userId, int orderNo, int pnrNo) {
        return envelope("GetBusLocation", "UserId", userId, "OrderNo", orderNo, "PnrNo", pnrNo);
    }

    public String buildCancellationPolicy(int userId) {
        return envelope("GetCancellationPolicy", "UserId", userId);
    }

    public String buildCancellationDetails(int userId, String email, int fromCityId, String journeyDate,
            String pnrNo, int toCityId) {
        return envelope("CancellationDetails", "UserId", userId, "Email", email, "FromCityId", fromCityId,
                "JourneyDate", journeyDate, "PnrNo", pnrNo, "ToCityId", toCityId);
    }

    public String buildPartialCancellationDetails(int companyId, String email, int sourceCityId,
            String journeyDate, String seatList, String pnrNo, int destinationCityId) {
        return envelope("PartialCancellationDetails", "CompanyId", companyId, "Email", email,
                "SourceCityId", sourceCityId, "JourneyDate", journeyDate, "SeatList", seatList, "PnrNo", pnrNo,
                "DestinationCityId", destinationCityId);
    }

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

    public String buildPartialConfirmCancellation(int custId, String orderDetailId, String orderId,
            String merchantOrderId, String refundAmount, String cancelSeatList, String pnrNo) {
        return envelope("PartialConfirmCancellation", "CustId", custId, "OrderDetailId", orderDetailId,
                "OrderId", orderId, "MerchantOrderId", merchantOrderId, "RefundAmount", refundAmount,
                "CancelSeatList", cancelSeatList, "PnrNo", pnrNo);
    }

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

    public String buildConfirmCancellation(int companyId, String orderDetailId, String returnOrderDetailId,
            String orderId, String pnrNo, String returnPnrNo, String totalRefundAmount) {
        return envelope("ConfirmCancellation", "CompanyId", companyId, "OrderDetailId", orderDetailId,
                "ReturnOrderDetailId", returnOrderDetailId, "OrderId", orderId, "PnrNo", pnrNo,
                "ReturnPnrNo", returnPnrNo, "TotalRefundAmount", totalRefundAmount);
    }

    public String buildWalletDetails(int companyId, String mobile, String email, String authKey) {
        return envelope("ITSWalletDetails", "CompanyId", companyId, "Mobile", mobile, "Email", email,
                "AuthKey", authKey);
    }

    public String buildInsertWalletRecharge(int userId, String email, String mobile, String name, String amount,
            String remarks) {
        return envelope("Insert_WalletRecharge", "UserId", userId, "Email", email, "Mobile", mobile,
                "Name", name, "Amount", amount, "Remarks", remarks);
    }

    public String buildCompanyAboutUs(int userId) {
        return envelope("GetCompanyAboutus", "UserId", userId);
    }

    public String buildTermsAndConditions(int userId) {
        return envelope("GetTermsAndConditions", "UserId", userId);
    }

    public String buildContactDetailsList(int userId, String modifyDate) {
        return envelope("ContactDetailsList", "UserId", userId, "ModifyDate", modifyDate);
    }

    public String buildSendFeedback(int userId, String email, String phone, String name, String message,
            int module, int type) {
        return envelope("Send_Feedback", "UserId", userId, "Email", email, "Phone", phone, "Name", name,
                "Message", message, "Module", module, "Type", type);
    }

    public String buildExceptionReport(String companyName, String versionName, String reportDate,
            String deviceIp, String androidId, String activityName, String userName, String stackTrace,
            String deviceInfo) {
        return envelope("insertException", "CompanyName", companyName, "VersionName", versionName,
                "ReportDate", reportDate, "DeviceIp", deviceIp, "AndroidId", androidId,
                "ActivityName", activityName, "UserName", userName, "StackTrace", stackTrace,
                "DeviceInfo", deviceInfo);
    }

    /**
     * The SOAP 1.1 envelope of a request: the method element in the tempuri namespace, one child per
     * name/value pair. An "&" that a caller already escaped as "&amp;" is not escaped again.
     */
    private static String envelope(String method, Object... namesAndValues) {
        StringBuilder xml = new StringBuilder(
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(method).append(" xmlns=\"").append(XmlApiClient.NAMESPACE).append("\">");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1] == null ? "" : String.valueOf(namesAndValues[i + 1]);
            xml.append('<').append(namesAndValues[i]).append('>')
                    .append(value.replaceAll("&(?!amp;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            .replace("\"", "&quot;").replace("'", "&apos;"))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return xml.append("</").append(method).append("></soap:Body></soap:Envelope>").toString();
    }
}
