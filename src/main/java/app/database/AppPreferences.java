/*
 * Wraps the app's default SharedPreferences file as a typed key-value store for session,
 * registration, journey search, version and feature-flag settings. Each setter opens an editor,
 * writes one or more related keys and commits synchronously. Each getter reads its key back with a
 * fixed default, so a getter works before its setter has ever run. The only shared state is the
 * preferences file itself: every instance, whichever Activity created it, reads and writes the
 * same store, so values pass between screens through these keys. Key strings are repeated
 * literally in each setter and its matching getter, so renaming a key in one place means renaming
 * it in the other. Document lists are stored as JSON strings through Gson, and getActivityCodes
 * turns nineteen stored "code:flag" strings into one comma-separated list.
 */
package app.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Type;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AppPreferences {

    /**
     * Used only to locate the default preferences file; it holds the Activity passed to the
     * constructor for the whole life of this object.
     */
    private Context mContext;

    /**
     * The default preferences file is named after the application package, not the Activity, so
     * objects built from different Activities share the same data. A null argument is accepted
     * here and only fails when the first getter or setter asks PreferenceManager for the
     * preferences.
     */
    public AppPreferences(Activity context) {
        mContext = context;
    }

    public String getVersionName() {
        // Fetched on every call instead of being cached in a field; the platform keeps one
        // instance per file, so this sees commits made through any AppPreferences object.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        // Returns an empty string until saveVersion has stored a name; saveVersionAndDownloadType
        // writes other keys and does not change this one.
        return preferences.getString("VERSIONNAME", _defaultValue);
    }

    public String getWalletBalance() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        // Written by setWalletBalance as text and returned unparsed, so a caller converting it to
        // a number must handle the empty default.
        return preferences.getString("WalletBalance", _defaultValue);
    }

    public String getWhatsNew() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        // Filled by saveUploadStatus in the same commit as the display and uploading flags, so it
        // matches the last status saved.
        return preferences.getString("whatsNew", _defaultValue);
    }

    public String getModifyDate() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Unlike most string getters here the default is null, so a caller can tell "never set"
        // from an empty date written by setModifyDate, but must check for null before using the
        // result.
        String _defaultValue = null;
        return preferences.getString("Modify_DATE", _defaultValue);
    }

    public boolean isPas() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean _defaultValue = false;
        // False until savePasLogin stores a flag; PAS_NAME, PAS_PHONE and PAS_EMAIL are written in
        // the same commit, so they describe the same login as this flag.
        return preferences.getBoolean("IS_PAS", _defaultValue);
    }

    public String getRegEmail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        // The REG_* keys are written by both saveRegistration and resetRegistration; whichever ran
        // last decides the value returned here and by getRegName and getRegPhone.
        return preferences.getString("REG_EMAIL", _defaultValue);
    }

    public String getRegName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("REG_NAME", _defaultValue);
    }

    public String getRegPhone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("REG_PHONE", _defaultValue);
    }

    public String getPasEmail() {
        // Returns the email from the last savePasLogin, or an empty string if it has never run.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("PAS_EMAIL", _defaultValue);
    }

    public String getPasName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("PAS_NAME", _defaultValue);
    }

    public String getPasPhone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("PAS_PHONE", _defaultValue);
    }

    /**
     * Stores two parallel lists as JSON arrays under separate keys in one commit. Position i in
     * ids matches position i in documents only if the caller passes lists of equal length in the
     * same order. For example, ids [3, 7] and documents ["A", "B"] are stored as the strings [3,7]
     * and ["A","B"]. A null list is serialized by Gson as the text null, which reads back as a
     * null list.
     */
    public void saveDocuments(List<Integer> ids, List<String> documents) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        Gson jsonDataParser = new Gson();
        String jsonIds = jsonDataParser.toJson(ids);
        String jsonDocuments = jsonDataParser.toJson(documents);
        editor.putString("Document_Id", jsonIds);
        editor.putString("Document_Name", jsonDocuments);
        // commit() writes to disk on the calling thread and returns whether it succeeded; the
        // result is not checked here or in any other setter of this class.
        editor.commit();
    }

    /**
     * City id and name are saved in one commit, so getFromCityId and getFromCityName describe the
     * same city; saveToCity does the same for the TO_CITY_* keys.
     */
    public void saveFromCity(int cityId, String cityName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("FROM_CITY_ID", cityId);
        editor.putString("FROM_CITY_NAME", cityName);
        editor.commit();
    }

    /**
     * Date and day are stored exactly as the caller formats them, with no parsing or cross-check;
     * saveReturnJourney follows the same pattern under the RETURN_JOURNEY_* keys.
     */
    public void saveOnwardJourney(String date, String day) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ONWARD_JOURNEY_DATE", date);
        editor.putString("ONWARD_JOURNEY_DAY", day);
        editor.commit();
    }

    /**
     * IS_REG has no getter in this class; the name, phone and email are read back through
     * getRegName, getRegPhone and getRegEmail.
     */
    public void saveRegistration(boolean isReg, String name, String phone, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_REG", isReg);
        editor.putString("REG_NAME", name);
        editor.putString("REG_PHONE", phone);
        editor.putString("REG_EMAIL", email);
        editor.commit();
    }

    /**
     * Writes the flag and the three PAS_* strings together, so isPas, getPasName, getPasPhone and
     * getPasEmail all change in a single commit.
     */
    public void savePasLogin(boolean isPas, String name, String phone, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_PAS", isPas);
        editor.putString("PAS_NAME", name);
        editor.putString("PAS_PHONE", phone);
        editor.putString("PAS_EMAIL", email);
        editor.commit();
    }

    public void saveReturnJourney(String date, String day) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("RETURN_JOURNEY_DATE", date);
        editor.putString("RETURN_JOURNEY_DAY", day);
        editor.commit();
    }

    public void saveToCity(int cityId, String cityName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("TO_CITY_ID", cityId);
        editor.putString("TO_CITY_NAME", cityName);
        editor.commit();
    }

    /**
     * Stores the code and name read back by getVersionCode and getVersionName.
     */
    public void saveVersion(int code, String name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("VERSIONCODE", code);
        editor.putString("VERSIONNAME", name);
        editor.commit();
    }

    /**
     * putString with null behaves like removing the key, so passing null makes getModifyDate
     * return its null default again.
     */
    public void setModifyDate(String Date) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Modify_DATE", Date);
        editor.commit();
    }

    /**
     * Takes nineteen values in a fixed order and writes each under its own key in one commit.
     * getActivityCodes reads them back in this same order and expects each value in the form
     * code:flag, for example "1:0". A value without text after a colon makes that later read fail.
     */
    public void saveActivityPreferences(String HomeActivity_PREF,
                                        String BookingActivity_PREF,
                                        String MyBookingActivity_PREF,
                                        String CancellationActivity_PREF,
                                        String AvailableRoutesActivity_PREF,
                                        String PaymentGatewayActivity_PREF,
                                        String PayForPhoneBookingActivity_PREF,
                                        String PhoneRechargeActivity_PREF,
                                        String PhoneBookingActivity_PREF,
                                        String PayFromWalletActivity_PREF,
                                        String ReturnBooking_PREF,
                                        String DroppingPoint_PREF,
                                        String AllowPartialCancellation_PREF,
                                        String AllowMultiPassenger_PREF,
                                        String AboutUs_PREF,
                                        String Feedback_PREF,
                                        String ContactUs_PREF,
                                        String WalletRechargeActivity_PREF,
                                        String DocumentSelectionDisplay_PREF) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("HomeActivity_PREF", HomeActivity_PREF);
        editor.putString("BookingActivity_PREF", BookingActivity_PREF);
        editor.putString("MyBookingActivity_PREF", MyBookingActivity_PREF);
        editor.putString("CancellationActivity_PREF", CancellationActivity_PREF);
        editor.putString("AvailableRoutesActivity_PREF", AvailableRoutesActivity_PREF);
        editor.putString("PaymentGatewayActivity_PREF", PaymentGatewayActivity_PREF);
        editor.putString("PayForPhoneBookingActivity_PREF", PayForPhoneBookingActivity_PREF);
        editor.putString("PhoneRechargeActivity_PREF", PhoneRechargeActivity_PREF);
        editor.putString("PhoneBookingActivity_PREF", PhoneBookingActivity_PREF);
        editor.putString("PayFromWalletActivity_PREF", PayFromWalletActivity_PREF);
        editor.putString("ReturnBooking_PREF", ReturnBooking_PREF);
        editor.putString("DroppingPoint_PREF", DroppingPoint_PREF);
        editor.putString("AllowPartialCancellation_PREF", AllowPartialCancellation_PREF);
        editor.putString("AllowMultiPassenger_PREF", AllowMultiPassenger_PREF);
        editor.putString("AboutUs_PREF", AboutUs_PREF);
        editor.putString("Feedback_PREF", Feedback_PREF);
        editor.putString("ContactUs_PREF", ContactUs_PREF);
        // These two keys drop the _PREF suffix the other keys use; getActivityCodes reads the same
        // suffix-less keys, so both places must change together.
        editor.putString("WalletRechargeActivity", WalletRechargeActivity_PREF);
        editor.putString("DocumentSelectionDisplay", DocumentSelectionDisplay_PREF);
        editor.commit();
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed for putBoolean, before anything is committed; setLoggedIn and setCoded behave the
     * same way.
     */
    public void setClearDataFlag(Boolean clearDataFlag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ClearDataFlag", clearDataFlag);
        editor.commit();
    }

    public void setDiscount(boolean isDiscount) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Discount", isDiscount);
        editor.commit();
    }

    /**
     * Saves the five status values in one commit. isDisplay goes under isDisplayDisplay, which
     * getDisplayFlag reads, and isUploading goes under isApplicationUploading, which
     * getApplicationUploading reads. whatsNew, message and IsSurcharge are read by getWhatsNew,
     * getUploadingMessage and getSurcharge.
     */
    public void saveUploadStatus(int isDisplay, String whatsNew, int isUploading, String message, String IsSurcharge) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("isDisplayDisplay", isDisplay);
        editor.putString("whatsNew", whatsNew);
        editor.putInt("isApplicationUploading", isUploading);
        editor.putString("uploadingMessage", message);
        editor.putString("IsSurcharge", IsSurcharge);
        editor.commit();

    }

    public void setLoggedIn(Boolean isLoggedIn) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_LOGIN", isLoggedIn);
        editor.commit();
    }

    /**
     * Stored as an int rather than a boolean; getReturnTrip returns 0 when nothing has been saved.
     */
    public void setReturnTrip(int isReturnTrip) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("IS_RETURNTRIP", isReturnTrip);
        editor.commit();
    }

    public boolean isLoggedIn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean _defaultValue = false;
        return preferences.getBoolean("IS_LOGIN", _defaultValue);
    }

    public void setMinimumRechargeAmount(String MinimumRechargeAmount) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("MinimumRechargeAmount", MinimumRechargeAmount);
        editor.commit();
    }

    public int getReturnTrip() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        // getInt throws ClassCastException if the key holds a value of another type, so
        // IS_RETURNTRIP must always be written with putInt, as setReturnTrip does.
        return preferences.getInt("IS_RETURNTRIP", _defaultValue);
    }

    public void setPassWalletId(String walletId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PassWalletID", walletId);
        editor.commit();
    }

    /**
     * Writes exactly the same four keys and values as saveRegistration, so the two calls have the
     * same effect on the stored data.
     */
    public void resetRegistration(boolean isReg, String name, String phone, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_REG", isReg);
        editor.putString("REG_NAME", name);
        editor.putString("REG_PHONE", phone);
        editor.putString("REG_EMAIL", email);
        editor.commit();
    }

    public void setCoded(Boolean isCoded) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_CODED", isCoded);
        editor.commit();
    }

    // Joins the part after ':' of each activity preference into a comma-separated list
    public String getActivityCodes() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Each key has its own default of the form position:1, so an unset key contributes "1" to
        // the result; _defaultValue is reassigned before every lookup below.
        String _defaultValue = "1:1";
        String HomeActivity_PREF = preferences.getString("HomeActivity_PREF", _defaultValue);
        // String.split drops trailing empty strings, so a stored value such as "1" or "1:" yields
        // a one-element array and index 1 below throws ArrayIndexOutOfBoundsException. A value
        // like "1:0:5" yields three parts, and only "0" is used.
        String[] HomeActivity_PREF_split = HomeActivity_PREF.split(":");
        _defaultValue = "2:1";
        String BookingActivity_PREF = preferences.getString("BookingActivity_PREF", _defaultValue);
        String[] BookingActivity_PREF_split = BookingActivity_PREF.split(":");
        _defaultValue = "3:1";
        String MyBookingActivity_PREF = preferences.getString("MyBookingActivity_PREF", _defaultValue);
        String[] MyBookingActivity_PREF_split = MyBookingActivity_PREF.split(":");
        _defaultValue = "4:1";
        String CancellationActivity_PREF = preferences.getString("CancellationActivity_PREF", _defaultValue);
        String[] CancellationActivity_PREF_split = CancellationActivity_PREF.split(":");
        _defaultValue = "5:1";
        String AvailableRoutesActivity_PREF = preferences.getString("AvailableRoutesActivity_PREF", _defaultValue);
        String[] AvailableRoutesActivity_PREF_split = AvailableRoutesActivity_PREF.split(":");
        _defaultValue = "6:1";
        String PaymentGatewayActivity_PREF = preferences.getString("PaymentGatewayActivity_PREF", _defaultValue);
        String[] PaymentGatewayActivity_PREF_split = PaymentGatewayActivity_PREF.split(":");
        _defaultValue = "7:1";
        String PayForPhoneBookingActivity_PREF = preferences.getString("PayForPhoneBookingActivity_PREF", _defaultValue);
        String[] PayForPhoneBookingActivity_PREF_split = PayForPhoneBookingActivity_PREF.split(":");
        _defaultValue = "8:1";
        String PhoneRechargeActivity_PREF = preferences.getString("PhoneRechargeActivity_PREF", _defaultValue);
        String[] PhoneRechargeActivity_PREF_split = PhoneRechargeActivity_PREF.split(":");
        _defaultValue = "9:1";
        String PhoneBookingActivity_PREF = preferences.getString("PhoneBookingActivity_PREF", _defaultValue);
        String[] PhoneBookingActivity_PREF_split = PhoneBookingActivity_PREF.split(":");
        _defaultValue = "10:1";
        String PayFromWalletActivity_PREF = preferences.getString("PayFromWalletActivity_PREF", _defaultValue);
        String[] PayFromWalletActivity_PREF_split = PayFromWalletActivity_PREF.split(":");
        _defaultValue = "11:1";
        String ReturnBooking_PREF = preferences.getString("ReturnBooking_PREF", _defaultValue);
        String[] ReturnBooking_PREF_split = ReturnBooking_PREF.split(":");
        _defaultValue = "12:1";
        String DroppingPoint_PREF = preferences.getString("DroppingPoint_PREF", _defaultValue);
        String[] DroppingPoint_PREF_split = DroppingPoint_PREF.split(":");
        _defaultValue = "13:1";
        String AllowPartialCancellation_PREF = preferences.getString("AllowPartialCancellation_PREF", _defaultValue);
        String[] AllowPartialCancellation_PREF_split = AllowPartialCancellation_PREF.split(":");
        _defaultValue = "14:1";
        String AllowMultiPassenger_PREF = preferences.getString("AllowMultiPassenger_PREF", _defaultValue);
        String[] AllowMultiPassenger_PREF_split = AllowMultiPassenger_PREF.split(":");
        _defaultValue = "15:1";
        String AboutUs_PREF = preferences.getString("AboutUs_PREF", _defaultValue);
        String[] AboutUs_PREF_split = AboutUs_PREF.split(":");
        _defaultValue = "16:1";
        String Feedback_PREF = preferences.getString("Feedback_PREF", _defaultValue);
        String[] Feedback_PREF_split = Feedback_PREF.split(":");
        _defaultValue = "17:1";
        String ContactUs_PREF = preferences.getString("ContactUs_PREF", _defaultValue);
        String[] ContactUs_PREF_split = ContactUs_PREF.split(":");
        _defaultValue = "18:1";
        // Read under the suffix-less key that saveActivityPreferences writes for the wallet
        // recharge value.
        String WalletRechargeActivity_PREF = preferences.getString("WalletRechargeActivity", _defaultValue);
        String[] WalletRechargeActivity_PREF_split = WalletRechargeActivity_PREF.split(":");
        _defaultValue = "19:1";
        String DocumentSelectionDisplay_PREF = preferences.getString("DocumentSelectionDisplay", _defaultValue);
        String[] DocumentSelectionDisplay_PREF_split = DocumentSelectionDisplay_PREF.split(":");

        // Concatenates nineteen flags in the same order as the saveActivityPreferences parameters.
        // With nothing saved, the result is nineteen "1" entries joined by commas. If
        // HomeActivity_PREF holds "1:0", the first entry becomes "0" and the rest stay "1".
        String _preferences =
                HomeActivity_PREF_split[1] + "," +
                        BookingActivity_PREF_split[1] + "," +
                        MyBookingActivity_PREF_split[1] + "," +
                        CancellationActivity_PREF_split[1] + "," +
                        AvailableRoutesActivity_PREF_split[1] + "," +
                        PaymentGatewayActivity_PREF_split[1] + "," +
                        PayForPhoneBookingActivity_PREF_split[1] + "," +
                        PhoneRechargeActivity_PREF_split[1] + "," +
                        PhoneBookingActivity_PREF_split[1] + "," +
                        PayFromWalletActivity_PREF_split[1] + "," +
                        ReturnBooking_PREF_split[1] + "," +
                        DroppingPoint_PREF_split[1] + "," +
                        AllowPartialCancellation_PREF_split[1] + "," +
                        AllowMultiPassenger_PREF_split[1] + "," +
                        AboutUs_PREF_split[1] + "," +
                        Feedback_PREF_split[1] + "," +
                        ContactUs_PREF_split[1] + "," +
                        WalletRechargeActivity_PREF_split[1] + "," +
                        DocumentSelectionDisplay_PREF_split[1];
        return _preferences;
    }

    public void setTicket(String ticket) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TICKET", ticket);
        editor.commit();
    }

    /**
     * False until setClearDataFlag stores a value, so a fresh install reads the flag as cleared.
     */
    public boolean isClearDataFlag() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean _defaultValue = false;
        return preferences.getBoolean("ClearDataFlag", _defaultValue);
    }

    /**
     * Read back by getUserId, which returns 0 when unset, so a stored id of 0 cannot be told apart
     * from a missing one.
     */
    public void setUserId(int UserID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("UserId", UserID);
        editor.commit();
    }

    public boolean isDiscount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean _defaultValue = false;
        return preferences.getBoolean("Discount", _defaultValue);
    }

    /**
     * Read back unchanged by getUserPassword, which returns an empty string when nothing was
     * stored.
     */
    public void setUserPassword(String UserPassword) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("UserPassword", UserPassword);
        editor.commit();
    }

    public int getFromCityId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("FROM_CITY_ID", _defaultValue);
    }

    /**
     * Writes PREF_versionCode and PREF_downloadType, which are separate from the VERSIONCODE key
     * used by saveVersion, so this call does not change what getVersionCode returns.
     */
    public void saveVersionAndDownloadType(int VERSIONCODE, int versionCode, int downloadType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PREF_versionCode", versionCode);
        editor.putInt("PREF_downloadType", downloadType);
        editor.commit();
    }

    public String getFromCityName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("FROM_CITY_NAME", _defaultValue);
    }

    public void setWalletBalance(String walletBalance) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("WalletBalance", walletBalance);
        editor.commit();
    }

    /**
     * Reads the JSON saved by saveDocuments. If nothing was saved, the string is null and Gson
     * returns null, so callers must handle a null list. The ids were written as JSON numbers but
     * are parsed as List<String>; Gson's string reader accepts numbers, so [3,7] reads back as "3"
     * and "7".
     */
    public List<String> getDocumentIds() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = null;
        String strIds = preferences.getString("Document_Id", _defaultValue);
        Gson jsonDataParser = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<String> type at runtime, which
        // Gson needs to build a list of strings instead of raw objects.
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        List<String> ids_ = jsonDataParser.fromJson(strIds, listType);

        return ids_;
    }

    /**
     * Uses the same pattern as getDocumentIds for the names list; a null result means
     * saveDocuments has not run or stored a null list.
     */
    public List<String> getDocumentNames() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = null;
        String strDocuments = preferences.getString("Document_Name", _defaultValue);
        Gson jsonDataParser = new Gson();
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        List<String> documents_ = jsonDataParser.fromJson(strDocuments, listType);

        return documents_;
    }

    /**
     * Returns 0 until saveUploadStatus has stored an uploading value.
     */
    public int getApplicationUploading() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("isApplicationUploading", _defaultValue);
    }

    /**
     * Reads the isDisplayDisplay key written by saveUploadStatus, defaulting to 0.
     */
    public int getDisplayFlag() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("isDisplayDisplay", _defaultValue);
    }

    public String getSurcharge() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("IsSurcharge", _defaultValue);

    }

    /**
     * Defaults to "0" instead of an empty string, so a caller parsing it as a number gets zero,
     * not a parse error, when no amount was saved.
     */
    public String getMinimumRechargeAmount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "0";
        return preferences.getString("MinimumRechargeAmount", _defaultValue);
    }

    public String getOnwardJourneyDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("ONWARD_JOURNEY_DATE", _defaultValue);
    }

    public String getOnwardJourneyDay() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("ONWARD_JOURNEY_DAY", _defaultValue);
    }

    /**
     * Written by setPassWalletId; empty until then.
     */
    public String getPassWalletId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("PassWalletID", _defaultValue);
    }

    public String getReturnJourneyDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("RETURN_JOURNEY_DATE", _defaultValue);
    }

    public String getReturnJourneyDay() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("RETURN_JOURNEY_DAY", _defaultValue);
    }

    /**
     * Returns the last value passed to setTicket, or an empty string if none was stored.
     */
    public String getTicket() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("TICKET", _defaultValue);
    }

    /**
     * Returns 0 when saveToCity has not stored a destination city.
     */
    public int getToCityId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("TO_CITY_ID", _defaultValue);
    }

    public String getToCityName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("TO_CITY_NAME", _defaultValue);
    }

    public String getUploadingMessage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("uploadingMessage", _defaultValue);
    }

    public int getUserId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("UserId", _defaultValue);
    }

    public String getUserPassword() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String _defaultValue = "";
        return preferences.getString("UserPassword", _defaultValue);
    }

    /**
     * Reads the VERSIONCODE key from saveVersion, defaulting to 0.
     */
    public int getVersionCode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("VERSIONCODE", _defaultValue);
    }

    /**
     * Reads SEARCH_MODE, which none of this class's setters write; the default 0 is returned
     * whenever the key is absent.
     */
    public int getSearchMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int _defaultValue = 0;
        return preferences.getInt("SEARCH_MODE", _defaultValue);
    }
}
