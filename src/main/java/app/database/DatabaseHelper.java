/*
 * Keeps a local SQLite cache for a bus travel app in six tables: source cities, banner messages,
 * seat layout colours, recent route searches, contact-us offices and the distinct contact cities.
 * SQLiteOpenHelper creates the tables on the first open, and on a version change onUpgrade drops
 * all six and rebuilds them. Each public method opens the database with getWritableDatabase and
 * works on one table. The list saves bind a compiled INSERT OR REPLACE inside one transaction, so
 * rows with matching keys are overwritten in a single commit. syncContactCities builds the city
 * list from ContactUsInfo, so it only sees offices already stored by saveContactUsInfos.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.model.ActivityItem;
import app.model.CityItem;
import app.model.ContactDetails;
import app.model.RecentSearch;
import app.model.SeatColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method that reads or writes calls getWritableDatabase itself, so callers need no setup
 * beyond the constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * ************************** Constants ***************************
     */
    private static final int DATABASE_VERSION = 10;
    /**
     * When DATABASE_VERSION is higher than the version stored in the file, SQLiteOpenHelper calls
     * onUpgrade on the next open.
     */
    private static final String DATABASE_NAME = "itshktravels";

    // Table contact us city
    final String createContactUsCityTableSql = "CREATE TABLE ContactUscity ( City_ID INTEGER PRIMARY KEY AUTOINCREMENT, City_Name TEXT NOT NULL ) ";

    // Table contact us Information
    final String createContactUsInfoTableSql = "CREATE TABLE ContactUsInfo ( ID INTEGER PRIMARY KEY,CityName TEXT , CityAreaName TEXT ,Address TEXT ,StateName TEXT ,ContactNumber TEXT ,EmailID TEXT , IsActive TEXT ,CreateDate TEXT ,ModifyDate TEXT ,Status TEXT,OrderBy TEXT ) ";

    // Table Source city
    final String createSourceCityTableSql = "CREATE TABLE  SourceCityMaster(scm_CityID INTEGER PRIMARY KEY ,scm_CityName TEXT ,SCM_OrderBy INTEGER)";

    // Table Recent Search Info
    final String createRecentSearchTableSql = "CREATE TABLE IF NOT EXISTS RecentSearchBus ( ID INTEGER PRIMARY KEY,FROM_ID TEXT NOT NULL, TO_ID text not null , FROM_CITY text not null , TO_CITY text not null,DATE text not null);";

    /**
     * ************************** Constructor **************************
     */
    public DatabaseHelper(Context context) {
        // With a null cursor factory, queries return the default Cursor. The file is opened,
        // created or upgraded only when getWritableDatabase is first called, not in this
        // constructor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * ************************** Methods ***************************
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Only RecentSearchBus is created with IF NOT EXISTS; the other five CREATE statements
        // would fail on tables that already exist, so a rebuild depends on onUpgrade dropping them
        // first.
        sqLiteDatabase.execSQL(createSourceCityTableSql);
        sqLiteDatabase.execSQL(createRecentSearchTableSql);
        sqLiteDatabase.execSQL(createContactUsInfoTableSql);
        sqLiteDatabase.execSQL(createContactUsCityTableSql);
        // IM_ID is an INTEGER PRIMARY KEY, so it is the rowid. saveBanners sets it from the banner
        // id, and INSERT OR REPLACE therefore replaces the row with the same id.
        sqLiteDatabase
                .execSQL("CREATE TABLE BannerInfo ( IM_ID INTEGER PRIMARY KEY,IM_Type TEXT NOT NULL, IM_Message text not null , IM_FromDate text not null , IM_ToDate text not null,IM_Duration text not null);");
        // SEAT_ID is also the rowid. saveSeatLayoutColors uses a plain insert, so a SEAT_ID that
        // already exists makes db.insert return -1 for that row instead of throwing.
        sqLiteDatabase
                .execSQL("CREATE TABLE SeatLayoutColor ( SEAT_ID INTEGER PRIMARY KEY,SEAT_AVAILABLE TEXT NOT NULL, SEAT_BOOKED text not null , SEAT_LADIES text not null , SEAT_SELECTED text not null);");
    }

    /**
     * oldVersion and newVersion are ignored, so any version change empties every cached table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "SourceCityMaster");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "ContactUsInfo");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "RecentSearchBus");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "ContactUscity");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "BannerInfo");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "SeatLayoutColor");

        // All six tables were just dropped, so onCreate must run again before any other method
        // touches them.
        onCreate(sqLiteDatabase);
    }

    /****************************** banner *****************************/
    public List getBannersType1() {
        // Returns banners with IM_Type 1, filling id, type, details and duration from IM_ID, IM_Type, IM_Message
        // and IM_Duration; the two date columns are not read. On an exception the rows gathered so
        // far are returned.
        SQLiteDatabase db = this.getWritableDatabase();
        // The raw List holds ActivityItem objects and is returned empty when no row matches.
        List banners = new ArrayList();

        try {

            Cursor cursor;
            // IM_Type has TEXT affinity, so SQLite compares the literal 1 as the text '1'. A row
            // saved with type "1" matches, but "01" or the " " that saveBanners writes for an
            // empty type does not. Table names are case-insensitive, so bannerInfo finds
            // BannerInfo.
            cursor = db.rawQuery("SELECT * FROM bannerInfo WHERE IM_Type = 1", null);

            // With no rows, the loop is skipped and the empty list is returned.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    ActivityItem mGetData = new ActivityItem();
                    mGetData.id = cursor.getString(0);
                    mGetData.type = cursor.getString(1);
                    mGetData.details = cursor.getString(2);
                    // Because the query uses SELECT *, the indexes follow the CREATE TABLE order,
                    // so 5 is IM_Duration and 3 and 4 are the two dates.
                    mGetData.duration = cursor.getString(5);
                    banners.add(mGetData);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {

        }
        db.close();
        return banners;
    }

    /**
     * Works the same way as getBannersType1 but matches IM_Type '2'. The three banner readers
     * differ only in this literal, so a change to the column mapping has to be made in each one.
     */
    public List getBannersType2() {
        SQLiteDatabase db = this.getWritableDatabase();
        List banners = new ArrayList();

        try {

            Cursor cursor;
            cursor = db.rawQuery("SELECT * FROM bannerInfo WHERE IM_Type = 2", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    ActivityItem mGetData = new ActivityItem();
                    mGetData.id = cursor.getString(0);
                    mGetData.type = cursor.getString(1);
                    mGetData.details = cursor.getString(2);
                    mGetData.duration = cursor.getString(5);
                    banners.add(mGetData);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {

        }
        db.close();
        return banners;
    }

    /**
     * Works the same way as the other two readers but matches IM_Type '4'.
     */
    public List getBannersType4() {
        SQLiteDatabase db = this.getWritableDatabase();
        List banners = new ArrayList();

        try {

            Cursor cursor;
            cursor = db.rawQuery("SELECT * FROM bannerInfo WHERE IM_Type = 4", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    ActivityItem mGetData = new ActivityItem();
                    mGetData.id = cursor.getString(0);
                    mGetData.type = cursor.getString(1);
                    mGetData.details = cursor.getString(2);
                    mGetData.duration = cursor.getString(5);
                    banners.add(mGetData);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {

        }
        db.close();
        return banners;
    }

    /**************************** Table Banner Information **************************/
    public boolean saveBanners(List banners) {
        // Upserts banners keyed by IM_ID inside one transaction, skipping items whose id is null or
        // empty. Empty text fields are stored as a single space because every column is NOT NULL.
        // Returns false when anything throws.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ActivityItem temp;
            // While the transaction is open, nothing is committed. If any item throws,
            // endTransaction without setTransactionSuccessful rolls back every row written in this
            // call.
            db.beginTransaction();

            // INSERT OR REPLACE deletes any row with the same IM_ID and inserts the new one, so
            // all six columns take the new values. Rows whose ids are not in the list stay
            // untouched.
            SQLiteStatement stmt = db
                    .compileStatement("INSERT OR REPLACE INTO BannerInfo (IM_ID,IM_Type,IM_Message,IM_FromDate,IM_ToDate,IM_Duration) VALUES (?,?,?,?,?,?)");
            for (int i = 0; i < banners.size(); i++) {

                temp = new ActivityItem();
                // An element that is not an ActivityItem throws ClassCastException here, which
                // rolls back the save and returns false.
                temp = (ActivityItem) banners.get(i);

                if (temp.id != null && temp.id.length() > 0) {
                    // id must be a decimal number; otherwise Long.valueOf throws and the whole save
                    // returns false.
                    stmt.bindLong(1, Long.valueOf(temp.id));
                    if (temp.type != null && temp.type.length() > 0) {
                        stmt.bindString(2, temp.type);
                    } else {
                        // Each NOT NULL column gets the placeholder " " when its field is null or
                        // empty, so the insert cannot fail on a missing value.
                        stmt.bindString(2, " ");
                    }
                    if (temp.details != null && temp.details.length() > 0) {
                        stmt.bindString(3, temp.details);
                    } else {
                        stmt.bindString(3, " ");
                    }
                    if (temp.startDate != null && temp.startDate.length() > 0) {
                        stmt.bindString(4, temp.startDate);
                    } else {
                        stmt.bindString(4, " ");
                    }
                    if (temp.endDate != null && temp.endDate.length() > 0) {
                        stmt.bindString(5, temp.endDate);
                    } else {
                        stmt.bindString(5, " ");
                    }
                    if (temp.duration != null && temp.duration.length() > 0) {
                        stmt.bindString(6, temp.duration);
                    } else {
                        stmt.bindString(6, " ");
                    }

                    stmt.execute();

                    // Clears the bound values before the next item so none of them carry over into
                    // the next row.
                    stmt.clearBindings();
                }

            }
            // Reached only after every item has been bound and executed, so the commit covers the
            // whole list.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            // Ends the transaction without marking it successful, which undoes every row from this
            // call.
            db.endTransaction();
            db.close();
            return false;
        }
    }

    /**************************** Table Source City **************************/
    public void saveSourceCities(List cities) {
        // Upserts cities into SourceCityMaster: id, name and orderBy, the sort order.
        // An exception rolls the whole save back and is otherwise ignored, so the caller gets no
        // result. Items without a positive id are skipped.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            CityItem mCityItem;
            int i = 0;
            // All cities go into one transaction, so a failure part way through leaves the table
            // as it was before the call.
            db.beginTransaction();
            SQLiteStatement stmt = db
                    .compileStatement("INSERT OR REPLACE INTO SourceCityMaster (scm_CityID,scm_CityName,SCM_OrderBy) VALUES (?,?,?)");

            for (i = 0; i < cities.size(); i++) {

                // An element that is not a CityItem throws, which rolls back the whole save.
                mCityItem = (CityItem) cities.get(i);

                if (mCityItem.id > 0) {
                    stmt.bindLong(1, mCityItem.id);

                    if (mCityItem.name != null && mCityItem.name.length() > 0) {
                        stmt.bindString(2, mCityItem.name);
                    } else {
                        // The placeholder " " is stored for a missing name, and getSourceCityNames
                        // then lists it as a blank entry.
                        stmt.bindString(2, " ");
                    }
                    // When orderBy is not positive, column 3 stays unbound and is stored as NULL, which
                    // sorts ahead of every number in getSourceCityNames.
                    if (mCityItem.orderBy > 0) {
                        stmt.bindLong(3, mCityItem.orderBy);
                    }
                    stmt.execute();
                    // Clearing is needed here: when the next city leaves column 3 unbound, it
                    // would otherwise keep the previous city's orderBy instead of NULL.
                    stmt.clearBindings();
                }
            }
            // Commits only after every city has been executed.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (Exception e) {
            // Rolls back every city from this call.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * The loop keeps overwriting i, so with duplicate names the last matching row's id wins. It
     * returns 0 when nothing matches; saveSourceCities never stores an id of 0 because it skips
     * ids that are not positive.
     */
    public int getSourceCityId(String cityName) {
        int i = 0;
        String selectQuery = "SELECT scm_CityID FROM SourceCityMaster WHERE scm_CityName = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null cityName into the text "null", so the query then searches
        // for a city literally named "null" instead of failing.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(cityName)});
        if (cursor.moveToFirst()) {
            do {
                i = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        db.close();
        return i;
    }

    /**
     * The first slot holds the prompt "Select Source City" and cities follow in SCM_OrderBy order.
     * For example, three stored cities give an array of length 4: the prompt at 0 and the names at
     * 1 to 3.
     */
    public String[] getSourceCityNames() {
        int i = 0;

        SQLiteDatabase db = this.getWritableDatabase();
        // Rows with equal SCM_OrderBy values come back in no order fixed by the query.
        Cursor cursor = db.rawQuery("SELECT * FROM SourceCityMaster ORDER BY SCM_OrderBy", null);
        // The result is stored in the public field as well as returned, so sourceCityNames holds
        // the list from the most recent call.
        this.sourceCityNames = new String[cursor.getCount() + 1];
        this.sourceCityNames[i] = "Select Source City";
        if (cursor.moveToFirst()) {
            do {
                i++;

                // Column 1 is scm_CityName; i is increased before the write so the prompt at index
                // 0 is never overwritten.
                this.sourceCityNames[i] = cursor.getString(1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return this.sourceCityNames;
    }

    public void clearSourceCities() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every source city. getSourceCityNames then returns only the prompt, and
        // getSourceCityId returns 0.
        db.execSQL("Delete From SourceCityMaster");
        db.close();

    }

    /**
     * Null until getSourceCityNames is first called, and replaced on each later call.
     */
    public String[] sourceCityNames;

    /**************************** Table Seat Layout Color ****************************/

    public void saveSeatLayoutColors(List seats) {
        // No transaction wraps the loop, so seats inserted before an exception stay stored and the
        // rest are skipped without any signal.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            for (int i = 0; i < seats.size(); i++) {
                // An element that is not a SeatColors throws and ends the loop at that point.
                SeatColors seatItem = (SeatColors) seats.get(i);
                ContentValues values = new ContentValues();
                values.put("SEAT_ID", seatItem.id);
                values.put("SEAT_AVAILABLE", seatItem.available);
                values.put("SEAT_BOOKED", seatItem.booked);
                values.put("SEAT_LADIES", seatItem.ladies);
                values.put("SEAT_SELECTED", seatItem.selected);

                // A SEAT_ID already in the table makes insert return -1 for that seat, so callers
                // empty the table with clearSeatLayoutColors before storing a fresh list.
                db.insert("SeatLayoutColor", null, values);
            }

            db.close();
        } catch (Exception e) {

        }

    }

    public void clearSeatLayoutColors() {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            // Removes every stored colour set; an exception is swallowed, so the caller cannot
            // tell whether the table was emptied.
            db.execSQL("Delete From SeatLayoutColor");
            db.close();
        } catch (Exception e) {

        }
    }

    /**
     * Reads only the first row, so the list holds at most one SeatColors; id takes SEAT_ID and
     * available, booked, ladies and selected the four colour columns.
     */
    public List getSeatLayoutColors() {

        SQLiteDatabase db = this.getWritableDatabase();
        List seatscolors = new ArrayList();
        Cursor cursor;
        // The query has no ORDER BY, so which row counts as the first is not fixed by the SQL.
        cursor = db.rawQuery("SELECT * FROM SeatLayoutColor", null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                SeatColors mGetData = new SeatColors();
                // Column 0 is SEAT_ID, read as an int; columns 1 to 4 are the colour strings in
                // table order.
                mGetData.id = cursor.getInt(0);
                mGetData.available = cursor.getString(1);
                mGetData.booked = cursor.getString(2);
                mGetData.ladies = cursor.getString(3);
                mGetData.selected = cursor.getString(4);

                seatscolors.add(mGetData);
                cursor.close();
            }
        } catch (Exception e) {

        }

        db.close();
        return seatscolors;
    }

    /**************************** Table Recent Search **************************/
    public int saveRecentSearch(RecentSearch recentSearchObj) {
        // The method returns 1 when the code reaches the insert without throwing, and 0 when an
        // exception occurs.
        int status = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            // The match uses only the from and to ids, not the date, so searching the same route
            // again with a new date replaces the old entry. A null id in the selection arguments
            // makes the bind throw, so the method returns 0.
            Cursor cursorSub = db.query("RecentSearchBus", new String[]{"ID", "FROM_ID", "TO_ID", "FROM_CITY", "TO_CITY", "DATE"}, "FROM_ID"
                    + "=? and " + "TO_ID" + "=?", new String[]{recentSearchObj.fromCityId, recentSearchObj.toCityId}, null, null, null);
            ContentValues newUser;
            // Only the first matched row is deleted. Because ID is an INTEGER PRIMARY KEY without
            // AUTOINCREMENT, the new row gets a rowid above the current maximum and so comes first
            // in getRecentSearches.
            if (cursorSub.getCount() > 0) {
                cursorSub.moveToFirst();

                // drop the existing entry for this route so it is re-added as the newest
                db.delete("RecentSearchBus", "ID" + "=?", new String[]{cursorSub.getString(0)});

                // Both branches build the same values; the branches differ only in whether the old
                // row was deleted first.
                newUser = new ContentValues();
                newUser.put("FROM_ID", recentSearchObj.fromCityId);
                newUser.put("TO_ID", recentSearchObj.toCityId);
                newUser.put("FROM_CITY", recentSearchObj.fromCityName);
                newUser.put("TO_CITY", recentSearchObj.toCityName);
                newUser.put("DATE", recentSearchObj.journeyDate);
            } else {
                newUser = new ContentValues();
                newUser.put("FROM_ID", recentSearchObj.fromCityId);
                newUser.put("TO_ID", recentSearchObj.toCityId);
                newUser.put("FROM_CITY", recentSearchObj.fromCityName);
                newUser.put("TO_CITY", recentSearchObj.toCityName);
                newUser.put("DATE", recentSearchObj.journeyDate);
            }
            // db.insert returns -1 rather than throwing when a NOT NULL column gets null, such as
            // a null journeyDate, and then that search is not stored.
            db.insert("RecentSearchBus", null, newUser);
            status = 1;
        } catch (Exception e) {
            status = 0;
            e.printStackTrace();
        }

        db.close();
        return status;
    }

    public int clearBannerInfo() {
        // Starts at 1 and drops to 0 only if the delete throws.
        int status = 1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("Delete From BannerInfo");
            db.close();
        } catch (Exception e) {

            status = 0;
        }
        return status;
    }

    public int clearContactUsInfo() {
        // Starts at 0 and becomes 1 only after both deletes have run, so a failure in either one
        // returns 0.
        int status = 0;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The two deletes are not in one transaction, so if the second one throws, the contact
            // cities are already gone while the offices remain.
            db.execSQL("Delete From ContactUscity");
            db.execSQL("Delete From ContactUsInfo");
            db.close();
            status = 1;
        } catch (Exception e) {

        }
        return status;
    }

    /**
     * Each call removes at most one row. For example, 13 stored searches become 12 after one call,
     * so it takes three calls to get back to 10. The method returns 1 only when a row was deleted,
     * and 0 when there are 10 or fewer rows or when an error occurs.
     */
    public int trimRecentSearches() {
        int status = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            Cursor cursor = db.rawQuery("SELECT * FROM RecentSearchBus", null);

            // The delete starts only at 11 or more rows; exactly 10 are kept.
            if (cursor.getCount() > 10) {

                // remove the oldest entry
                cursor = db.rawQuery(" SELECT  MIN(ID) FROM RecentSearchBus", null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String recentID = cursor.getString(0);

                    db.delete("RecentSearchBus", "ID" + "=?", new String[]{recentID});
                    status = 1;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 0;
        }
        db.close();
        return status;

    }

    /**
     * Newest first, at most 10 rows, the same cap trimRecentSearches keeps. id, fromCityId, toCityId,
     * fromCityName, toCityName and journeyDate take the six columns in table order.
     */
    public List getRecentSearches() {
        SQLiteDatabase db = this.getWritableDatabase();
        List recentSearches = new ArrayList();
        RecentSearch recentSearchObj = null;
        Cursor cursor;
        // ID DESC puts the most recently inserted search first, and LIMIT 10 caps the list even if
        // trimming has not yet been run.
        cursor = db.rawQuery("SELECT * FROM RecentSearchBus ORDER BY ID DESC LIMIT 10 ", null);
        // Returns an empty list when the table is empty.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                recentSearchObj = new RecentSearch();
                recentSearchObj.id = cursor.getString(0);
                recentSearchObj.fromCityId = cursor.getString(1);
                recentSearchObj.toCityId = cursor.getString(2);
                recentSearchObj.fromCityName = cursor.getString(3);
                recentSearchObj.toCityName = cursor.getString(4);
                recentSearchObj.journeyDate = cursor.getString(5);

                recentSearches.add(recentSearchObj);

                cursor.moveToNext();
            }
        }
        db.close();

        return recentSearches;
    }

    /**************************** Table Contact Us **************************/
    public boolean saveContactUsInfos(List contactInfos) {
        // Upserts contacts keyed by contactId, storing only items whose isActive equals "1". Written
        // columns: cityName, cityAreaName, address, stateName, contactNumber, emailId, isActive,
        // createDate, modifyDate, status, orderBy. Returns false when anything throws.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContactDetails temp;
            // All contacts go into one transaction, so an exception leaves ContactUsInfo as it was
            // before the call.
            db.beginTransaction();
            SQLiteStatement stmt = db
                    .compileStatement("INSERT OR REPLACE INTO ContactUsInfo (ID,CityName,CityAreaName,Address,StateName,ContactNumber,EmailID,IsActive,CreateDate,ModifyDate,Status,OrderBy) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            // Items whose isActive is not "1" are skipped, not deleted, so a contact stored
            // earlier stays in the table until clearContactUsInfo runs.
            for (int i = 0; i < contactInfos.size(); i++) {

                temp = new ContactDetails();
                temp = (ContactDetails) contactInfos.get(i);

                // An item with non-empty contactId needs a non-null isActive, or equals throws and the save
                // returns false.
                if (temp.contactId != null && temp.contactId.length() > 0 && temp.isActive.equals("1")) {
                    // contactId must parse as an int, or the save returns false.
                    stmt.bindLong(1, Integer.parseInt(temp.contactId));
                    // Each remaining column falls back to " " when its field is null or empty,
                    // because the INSERT binds all twelve placeholders.
                    if (temp.cityName != null && temp.cityName.length() > 0) {
                        stmt.bindString(2, temp.cityName);
                    } else {
                        stmt.bindString(2, " ");
                    }
                    if (temp.cityAreaName != null && temp.cityAreaName.length() > 0) {
                        stmt.bindString(3, temp.cityAreaName);
                    } else {
                        stmt.bindString(3, " ");
                    }
                    if (temp.address != null && temp.address.length() > 0) {
                        stmt.bindString(4, temp.address);
                    } else {
                        stmt.bindString(4, " ");
                    }
                    if (temp.stateName != null && temp.stateName.length() > 0) {
                        stmt.bindString(5, temp.stateName);
                    } else {
                        stmt.bindString(5, " ");
                    }
                    if (temp.contactNumber != null && temp.contactNumber.length() > 0) {
                        stmt.bindString(6, temp.contactNumber);
                    } else {
                        stmt.bindString(6, " ");
                    }
                    if (temp.emailId != null && temp.emailId.length() > 0) {
                        stmt.bindString(7, temp.emailId);
                    } else {
                        stmt.bindString(7, " ");
                    }

                    if (temp.isActive != null && temp.isActive.length() > 0) {
                        stmt.bindString(8, temp.isActive);
                    } else {
                        stmt.bindString(8, " ");
                    }
                    if (temp.createDate != null && temp.createDate.length() > 0) {
                        stmt.bindString(9, temp.createDate);
                    } else {
                        stmt.bindString(9, " ");
                    }
                    if (temp.modifyDate != null && temp.modifyDate.length() > 0) {
                        stmt.bindString(10, temp.modifyDate);
                    } else {
                        stmt.bindString(10, " ");
                    }

                    if (temp.status != null && temp.status.length() > 0) {
                        stmt.bindString(11, temp.status);
                    } else {
                        stmt.bindString(11, " ");
                    }
                    // OrderBy is stored as TEXT.
                    if (temp.orderBy != null && temp.orderBy.length() > 0) {
                        stmt.bindString(12, temp.orderBy);
                    } else {
                        stmt.bindString(12, " ");
                    }

                    stmt.execute();

                    stmt.clearBindings();
                }

            }
            // Commits only after every qualifying contact has been written.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            // Rolls back every contact written in this call.
            db.endTransaction();
            db.close();
            return false;
        }
    }

    /**
     * Here status takes column 7 (IsActive) and orderBy column 8 (CreateDate); createDate,
     * modifyDate and isActive stay unset.
     * Only rows whose IsActive equals "1" are returned.
     */
    public List getContactUsInfos() {
        SQLiteDatabase db = this.getWritableDatabase();
        List contactUs = new ArrayList();
        ContactDetails contactUsObj = null;
        Cursor cursor;
        try {
            // The query has no ORDER BY, so contacts come back in no order fixed by the SQL, and
            // the OrderBy column is not used for sorting.
            cursor = db.rawQuery("SELECT * FROM ContactUsInfo ", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    contactUsObj = new ContactDetails();
                    contactUsObj.contactId = cursor.getString(0);
                    contactUsObj.cityName = cursor.getString(1);
                    contactUsObj.cityAreaName = cursor.getString(2);
                    contactUsObj.address = cursor.getString(3);
                    contactUsObj.stateName = cursor.getString(4);
                    contactUsObj.contactNumber = cursor.getString(5);
                    contactUsObj.emailId = cursor.getString(6);
                    contactUsObj.status = cursor.getString(7);
                    contactUsObj.orderBy = cursor.getString(8);

                    // saveContactUsInfos writes only rows whose isActive is "1", so every row it
                    // stores passes this test.
                    if (contactUsObj.status != null && contactUsObj.status.length() > 0 && contactUsObj.status.equalsIgnoreCase("1")) {
                        contactUs.add(contactUsObj);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();

        return contactUs;
    }

    /**************************** Table Contact Us City **************************/
    public void syncContactCities() {
        // Copy each CityName of the contact us table into the contact city table unless already there
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        String cityName;
        // ContactUsInfo has one row per office, so the same city can come back many times. The
        // lookup below keeps a single entry: three offices in one city yield one ContactUscity
        // row.
        cursor = db.rawQuery("SELECT CityName FROM ContactUsInfo", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Fetch each record
                    cityName = cursor.getString(cursor.getColumnIndex("CityName"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("City_Name", cityName);
                    // find contact city by name
                    String tempCityName = findContactCityByName(cityName);

                    if (tempCityName != null && tempCityName.length() > 0) {
                        // city already exists in database
                        tempCityName.equals(cityName);
                    } else {
                        // new city found add it to database
                        db.insert("ContactUscity", null, contentValues);
                    }
                } while (cursor.moveToNext());
            }
            // The database is closed only when the query returned a cursor.
            db.close();
        }
    }

    /**
     * The caller receives an open cursor holding only City_Name and must close it. The database is
     * left open because the cursor is read after this method returns, and the order of the rows is
     * not fixed by the query.
     */
    public Cursor getContactCityCursor() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        // get cursor of contact us City
        cursor = db.query("ContactUscity", new String[]{"City_Name"}, null, null, null, null, null);

        return cursor;
    }

    /**
     * Returns the stored name on an exact, case-sensitive match, or null when no city matches. A
     * null name cannot be bound and throws.
     */
    public String findContactCityByName(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tempName = null;
        Cursor cursor;
        String query = "SELECT * FROM ContactUscity" + "  WHERE " + "City_Name" + "=? ";
        cursor = db.rawQuery(query, new String[]{name});
        if (cursor.getCount() < 1) // name Not Exist
        {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        tempName = cursor.getString(cursor.getColumnIndex("City_Name"));
        cursor.close();

        return tempName;
    }

    // find modify date of contact us data for a city
    public String getContactModifyDate(String name) {
        // Returns the ModifyDate of the first office row for that city; with several offices,
        // which row comes first is not fixed by the query. Returns null when the city is absent,
        // and " " when the date was saved empty.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        String tempName = null;
        String query = "SELECT ModifyDate" + " FROM" + " ContactUsInfo  WHERE " + "CityName" + "=?";
        cursor = db.rawQuery(query, new String[]{name});

        if (cursor.getCount() < 1) // name Not Exist
        {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        tempName = cursor.getString(cursor.getColumnIndex("ModifyDate"));

        cursor.close();
        return tempName;
    }
}
