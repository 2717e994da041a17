/*
 * Shows contact offices. On start it requests the contact list from the SOAP service when the
 * device is online, and fills the city spinner from the local cache when it is offline.
 * ContactDetailsTask posts the request on a pool thread and passes the reply to updateView on the
 * main thread. updateView parses the reply with parseContacts and parseStatusList into the shared
 * contactList and a set of parallel per-node arrays, lists the active head-office entries,
 * replaces the cache when a qualifying contact arrived, and rebuilds the spinner. Picking a city
 * reads the cached contacts back and renders every branch of that city as HTML, and it stores that
 * city's modify date, which the next start sends with its request.
 */
package com.galnofen.itshktravels.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.AppPreferences;
import app.database.DatabaseHelper;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.model.ContactDetails;

import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Activity_ContactUs extends AppCompatActivity {

    /**
     * Used by the background task to post the request and by both parse methods to build a DOM
     * document from the reply.
     */
    private final XmlApiClient apiClient = new XmlApiClient();
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();

    private Spinner citySpinner;
    private TextView statusText, detailsText;
    /**
     * The running request, kept so that onStop and onDestroy can cancel it; it is set to null once
     * cancelled.
     */
    private ContactDetailsTask contactTask;

    private AppPreferences settings;
    private int userId;
    private String[] prefCityIds;

    private DatabaseHelper cityDatabase;
    /**
     * Filled by parseContacts and then parseStatusList from a server reply. It is replaced with
     * the cached list each time a city is picked.
     */
    private List contactList, pendingContacts;
    private ContactDetails currentContact;
    private String[] detailIds, detailTitles, detailAddresses, detailStates, detailPhones, detailEmails;
    /**
     * Spinner entries: slot 0 holds a prompt and slots 1..n hold the cached city names, so spinner
     * position p maps straight to cityFilterItems[p].
     */
    private String[] cityFilterItems;
    private ArrayAdapter cityAdapter;
    private ImageView dropdownIcon;
    private ConnectionChecker networkChecker;
    /**
     * Collects the head-office lines built in updateView. It starts empty, so the first entry gets
     * no leading line break.
     */
    private String htmlBuffer = "";
    /**
     * Parallel arrays indexed by the position of each ContactDetailsList node in the reply.
     * parseContacts fills them for every node, whether or not that node passes the list filter. A
     * missing field leaves null here, or 0 in the int arrays.
     */
    private String[] cityNames, cityAreaNames, addresses, stateNames, contactNumbers, emailIds;
    private int[] hoOfficeFlags, contactIds, activeFlags;

    @Override
    public void onBackPressed() {
        // The screen finishes before the back transition, and any exception from the animation is
        // swallowed so that it does not escape the back press.
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the main thread with the task's reply. An empty reply is handled like onCreate's
     * offline branch: the spinner shows the cached cities under the offline prompt. Other request
     * types are ignored.
     */
    private void updateView(String requestType, String response) {
        if (TextUtils.isEmpty(response)) {
            statusText.setText("");
            Cursor cursor = cityDatabase.getContactCityCursor();
            // One extra slot is added for the prompt; for example, 3 cached cities give a 4-entry
            // array with the cities in slots 1..3.
            cityFilterItems = new String[cursor.getCount() + 1];
            cityFilterItems[0] = getString(StringIds.select_city_offline);
            // The count check means an empty cache leaves the prompt as the only entry.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int i = 1;
                do {
                    cityFilterItems[i] = cursor.getString(cursor.getColumnIndex("City_Name"));
                    i++;
                } while (cursor.moveToNext());
            }
            cityAdapter = new ArrayAdapter(this, LayoutIds.spinner_item, cityFilterItems);
            cityAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
        } else if (requestType.equals("ContactDetailsList")) {
            statusText.setText("");
            // parseContacts must run before parseStatusList. contactCount below counts only its
            // contacts, because contactList starts empty in onCreate and the request is made once.
            parseContacts(response, "ContactDetailsList");
            // The contacts that passed the filter, before the status-only entries are added
            int contactCount = contactList.size();
            parseStatusList(response, "StatusMessage");
            // contactIds stays null when no reply has held a ContactDetailsList node, so the
            // details text is left unchanged.
            if (contactIds != null && contactIds.length > 0) {
                // Active head-office entries are listed in the details text
                for (int i = 0; i < contactIds.length; i++) {
                    // Only nodes whose IsHoOffice and IsActive both parse to 1 are listed. An
                    // absent or non-numeric flag stays 0, so that node is skipped.
                    if (hoOfficeFlags[i] == 1 && activeFlags[i] == 1) {
                        if (!htmlBuffer.equals("")) {
                            htmlBuffer = htmlBuffer + "<br/>";
                        }
                        // Each "&lt;" in the response is turned back into "<" so Html.fromHtml
                        // renders it as markup. No other entity is converted. A missing field
                        // renders as empty.
                        htmlBuffer = htmlBuffer + Objects.toString(cityAreaNames[i], "").replaceAll("&lt;", "<") + "<br/>" + Objects.toString(addresses[i], "").replaceAll("&lt;", "<") + "<br/>" + Objects.toString(cityNames[i], "").replaceAll("&lt;", "<") + "<br/>" + Objects.toString(stateNames[i], "").replaceAll("&lt;", "<") + "<br/>" + Objects.toString(contactNumbers[i], "").replaceAll("&lt;", "<") + "<br>" + Objects.toString(emailIds[i], "").replaceAll("&lt;", "<");
                    }
                }
                // The whole buffer goes into one paragraph, with the fields separated by line
                // breaks so that each one prints on its own line.
                detailsText.setText(Html.fromHtml("<body><p>\n" + htmlBuffer + "\n</p></body>"));
            }
            // contactList holds the contacts that passed the filter in parseContacts plus one
            // status-only entry per StatusMessage from parseStatusList. Only a response with a
            // qualifying contact replaces the cache; a status-only one keeps it.
            if (contactList != null && contactCount > 0) {
                // The order matters. The old info is cleared, then the new list (status-only
                // entries included) is saved, then syncContactCities runs, and only then is the
                // city cursor read, so the spinner is built from what was just stored.
                cityDatabase.clearContactUsInfo();
                cityDatabase.saveContactUsInfos(contactList);
                cityDatabase.syncContactCities();
                Cursor savedCursor = cityDatabase.getContactCityCursor();
                cityFilterItems = new String[(savedCursor.getCount() + 1)];
                // Uses the online prompt, not the offline one used when the reply is empty.
                cityFilterItems[0] = getString(StringIds.select_city);
                // moveToFirst returns false on an empty cursor, so an empty city table leaves only
                // the prompt.
                if (savedCursor.moveToFirst()) {
                    int citySlot = 1;
                    do {
                        cityFilterItems[citySlot] = savedCursor.getString(savedCursor.getColumnIndex("City_Name"));
                        citySlot++;
                    } while (savedCursor.moveToNext());
                }
                cityAdapter = new ArrayAdapter(this, LayoutIds.spinner_item_contact, cityFilterItems);
            } else {
                // A reply with no qualifying contact keeps the existing cache, and the spinner is
                // rebuilt from it under the online prompt.
                Cursor cachedCursor = cityDatabase.getContactCityCursor();
                cityFilterItems = new String[(cachedCursor.getCount() + 1)];
                cityFilterItems[0] = getString(StringIds.select_city);
                if (cachedCursor.getCount() > 0 && cachedCursor.moveToFirst()) {
                    int citySlot = 1;
                    do {
                        cityFilterItems[citySlot] = cachedCursor.getString(cachedCursor.getColumnIndex("City_Name"));
                        citySlot++;
                    } while (cachedCursor.moveToNext());
                }
                cityAdapter = new ArrayAdapter(this, LayoutIds.spinner_item_contact, cityFilterItems);
            }
            cityAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
            cityDatabase.close();
        }
    }

    /**
     * Reads each element named tagName from the parsed reply. Every field is read in its own try
     * block, so an absent child (item(0) gives null) or a non-numeric value leaves only that field
     * at its default, and the remaining fields still load. All nodes go into the parallel arrays,
     * but a ContactDetails is added to contactList only for qualifying nodes.
     */
    public void parseContacts(String xml, String tagName) {
        NodeList nodeList = null;
        Element element;
        Document parseXmlString = this.apiClient.parseDocument(xml);
        if (parseXmlString != null) {
            nodeList = parseXmlString.getElementsByTagName(tagName);
        }
        // With no matching node the arrays keep their earlier values, which are null before the
        // first reply.
        if (nodeList != null && nodeList.getLength() > 0) {
            this.cityNames = new String[nodeList.getLength()];
            this.cityAreaNames = new String[nodeList.getLength()];
            this.addresses = new String[nodeList.getLength()];
            this.stateNames = new String[nodeList.getLength()];
            this.contactNumbers = new String[nodeList.getLength()];
            this.emailIds = new String[nodeList.getLength()];
            this.hoOfficeFlags = new int[nodeList.getLength()];
            this.contactIds = new int[nodeList.getLength()];
            this.activeFlags = new int[nodeList.getLength()];
            // Despite its name, length is the node position, and it keys every parallel array.
            for (int length = 0; length < nodeList.getLength(); length++) {
                element = (Element) nodeList.item(length);
                ContactDetails contact = new ContactDetails();
                if (element != null) {
                    try {
                        // An absent or non-numeric id leaves 0.
                        this.contactIds[length] = Integer.parseInt(element.getElementsByTagName("id").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        this.cityNames[length] = element.getElementsByTagName("CityName").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        this.cityAreaNames[length] = element.getElementsByTagName("CityAreaName").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        this.addresses[length] = element.getElementsByTagName("Address").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        this.stateNames[length] = element.getElementsByTagName("StateName").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        this.contactNumbers[length] = element.getElementsByTagName("ContactNumber").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        this.emailIds[length] = element.getElementsByTagName("EmailID").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        this.hoOfficeFlags[length] = Integer.parseInt(element.getElementsByTagName("IsHoOffice").item(0).getTextContent());
                    } catch (Exception err) {
                    }
                    try {
                        this.activeFlags[length] = Integer.parseInt(element.getElementsByTagName("IsActive").item(0).getTextContent());
                    } catch (Exception err) {
                    }
                    try {
                        contact.contactId = element.getElementsByTagName("id").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.orderBy = element.getElementsByTagName("OrderBy").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.status = element.getElementsByTagName("Status").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.cityName = element.getElementsByTagName("CityName").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.cityAreaName = element.getElementsByTagName("CityAreaName").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.address = element.getElementsByTagName("Address").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.stateName = element.getElementsByTagName("StateName").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.contactNumber = element.getElementsByTagName("ContactNumber").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.emailId = element.getElementsByTagName("EmailID").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.isActive = element.getElementsByTagName("IsActive").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.createDate = element.getElementsByTagName("CreateDate").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    try {
                        contact.modifyDate = element.getElementsByTagName("ModifyDate").item(0).getTextContent();
                    } catch (Exception err) {
                    }
                    // For example, OrderBy "2" with IsActive "1" is added, while IsActive "0" or
                    // an empty OrderBy is dropped; a dropped node's fields still stay in the
                    // parallel arrays.
                    if (contact.orderBy != null && contact.orderBy.length() > 0 && "1".equals(contact.isActive)) {
                        this.contactList.add(contact);
                    }
                }
            }
        }
    }

    /**
     * Appends one ContactDetails per tagName element that carries only its Status text, or null if
     * that child is absent. These entries share contactList with the contacts, so they are saved
     * to the cache along with them.
     */
    public void parseStatusList(String xml, String tagName) {
        Document parseXmlString = this.apiClient.parseDocument(xml);
        if (parseXmlString != null) {
            NodeList elementsByTagName = parseXmlString.getElementsByTagName(tagName);
            if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
                for (int i = 0; i < elementsByTagName.getLength(); i++) {
                    Element element = (Element) elementsByTagName.item(i);
                    ContactDetails status = new ContactDetails();
                    if (element != null) {
                        try {
                            status.status = element.getElementsByTagName("Status").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                        this.contactList.add(status);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_contact_us);
        detailsText = (TextView) findViewById(ViewIds.txt_contact_details);
        statusText = (TextView) findViewById(ViewIds.txt_status);
        citySpinner = (Spinner) findViewById(ViewIds.spinner_city);
        networkChecker = new ConnectionChecker(this);
        // Installs a process-wide handler for uncaught exceptions on any thread, which reports
        // them under this screen's name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "ContactUs Activity"));
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try {
                    NavigationHelper.animateBack(Activity_ContactUs.this);
                } catch (Exception e) {
                }
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText(getString(StringIds.contact_us));
        dropdownIcon = (ImageView) findViewById(ViewIds.img_dropdown);
        dropdownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dropdown icon opens the spinner as if the spinner itself had been
                // tapped.
                citySpinner.performClick();
            }
        });
        settings = new AppPreferences(this);
        prefCityIds = settings.getActivityCodes().split(",");
        cityDatabase = new DatabaseHelper(this);
        // sdf1 reads the stored modify date in yyyy-MM-dd order, and sdf2 writes it in the
        // dd-MM-yyyy order sent in the request.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Created empty before the request so that both parse methods can append to it.
        contactList = new ArrayList();
        pendingContacts = new ArrayList();
        userId = this.settings.getUserId();
        // The loading text stays until updateView or the offline branch clears it.
        statusText.setText(StringIds.loading);
        statusText.setVisibility(View.VISIBLE);
        if (networkChecker.isConnected()) {
            String modifyDate = this.settings.getModifyDate();
            String modifyParam;
            // With no saved date, a single space is sent instead of an empty string.
            if (TextUtils.isEmpty(modifyDate)) {
                modifyParam = " ";
            } else {
                try {
                    // Reorders the same day, month and year values from year-first to day-first; a
                    // stored value that does not parse is sent as null.
                    modifyParam = sdf2.format(sdf1.parse(modifyDate));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                    modifyParam = null;
                }
            }
            // The request type is passed twice: to the task, which hands it back to updateView,
            // and as params[0], the first argument of postRequest.
            contactTask = new ContactDetailsTask("ContactDetailsList", this);
            contactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"ContactDetailsList", requestBuilder.buildContactDetailsList(userId, modifyParam)});
        } else {
            statusText.setText("");
            // With no network, the spinner is filled from the cached cities under the offline
            // prompt.
            Cursor cursor = cityDatabase.getContactCityCursor();
            cityFilterItems = new String[(cursor.getCount() + 1)];
            cityFilterItems[0] = getString(StringIds.select_city_offline);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int citySlot = 1;
                do {
                    cityFilterItems[citySlot] = cursor.getString(cursor.getColumnIndex("City_Name"));
                    citySlot++;
                } while (cursor.moveToNext());
            }
            cityAdapter = new ArrayAdapter(this, LayoutIds.spinner_item, cityFilterItems);
            cityAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
        }
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                // Scans for the index equal to the selected position. Position 0 is the prompt,
                // and selecting it only shows the select-city message.
                for (int i = 0; i <= cityFilterItems.length; i++) {
                    if (position == 0) {
                        String msg = getString(StringIds.select_city_message);
                        statusText.setText(msg);
                    } else if (position == i) {
                        String selectedCityName = cityFilterItems[i];
                        settings = new AppPreferences(Activity_ContactUs.this);
                        // Saves the selected city's cached modify date to preferences, where the
                        // next onCreate reads it and sends it with its request.
                        String modifyDate = cityDatabase.getContactModifyDate(selectedCityName);
                        settings.setModifyDate(modifyDate);
                        // Reads every cached contact, not just this city's; the loop below filters
                        // them by city name.
                        contactList = cityDatabase.getContactUsInfos();
                        detailIds = new String[contactList.size()];
                        detailTitles = new String[contactList.size()];
                        detailAddresses = new String[contactList.size()];
                        detailStates = new String[contactList.size()];
                        detailPhones = new String[contactList.size()];
                        detailEmails = new String[contactList.size()];
                        // j counts the branches of the selected city already added to the HTML
                        int j = 0;
                        String html = "";
                        for (int k = 0; k < contactList.size(); k++) {
                            currentContact = new ContactDetails();
                            currentContact = (ContactDetails) contactList.get(k);
                            // Contacts with a null city name are skipped, and the name match is
                            // exact and case-sensitive.
                            if (currentContact.cityName != null && currentContact.cityName.equals(selectedCityName)) {
                                statusText.setVisibility(View.VISIBLE);
                                // The first match starts the HTML and the later matches are
                                // appended, so a city with two cached branches renders two blocks.
                                // When emailId is null, an empty paragraph takes the place of the
                                // email.
                                if (j == 0) {
                                    String cityName = currentContact.cityName;
                                    String areaName = currentContact.cityAreaName;
                                    String address = currentContact.address;
                                    String stateName = currentContact.stateName;
                                    String contactNumber = currentContact.contactNumber;
                                    String emailId = currentContact.emailId;
                                    if (emailId == null) {
                                        html = "<p><h2><u><b>" + areaName + "</u></b></h2></p><p>" + address + "</p><p> " + cityName + ", " + stateName + "</p>" + contactNumber + "<p></p>";
                                    } else {
                                        html = "<p><h2><u><b>" + areaName + "</u ></b></h2></p><p>" + address + "</p><p> " + cityName + ", " + stateName + "</p>" + contactNumber + "<p>" + emailId + "</p>";
                                    }
                                    j++;
                                } else {
                                    String nextCityName = currentContact.cityName;
                                    String nextAreaName = currentContact.cityAreaName;
                                    String nextAddress = currentContact.address;
                                    String nextStateName = currentContact.stateName;
                                    String nextContactNumber = currentContact.contactNumber;
                                    String nextEmailId = currentContact.emailId;
                                    if (nextEmailId == null) {
                                        html = html + "<p><h2><u><b>" + nextAreaName + "</u></b></h2></p>  <p>" + nextAddress + "</p><p> " + nextCityName + ", " + nextStateName + "</p>" + nextContactNumber + "<p></p>";
                                    } else {
                                        html = html + "<p><h2><u><b>" + nextAreaName + "</u></b></h2></p> <p>" + nextAddress + "</p><p> " + nextCityName + ", " + nextStateName + "</p>" + nextContactNumber + "<p>" + nextEmailId + "</p>";
                                    }
                                }
                            }
                        }
                        // Shown in statusText, replacing the select-city message. A city with no
                        // matching cached contact renders an empty paragraph.
                        statusText.setText(Html.fromHtml("<body><p>\n" + html + "\n</p></body>"));
                    }
                }
            }
        });
    }

    /**
     * A static class holding only a WeakReference, so a pending request does not keep the activity
     * from being collected. If the activity is gone, the request is skipped and the result is
     * dropped.
     */
    private static class ContactDetailsTask extends AsyncTask {
        final String requestType;
        private final WeakReference activityRef;

        public ContactDetailsTask(String type, Activity_ContactUs activity) {
            this.requestType = type;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        /**
         * Runs on a pool thread. params[0] is the request type and params[1] is the SOAP body. It
         * returns an empty string if the activity has already been collected.
         */
        protected String fetchResponse(String... params) {
            if (activityRef.get() != null) {
                return ((Activity_ContactUs) activityRef.get()).apiClient.postRequest(params[0], params[1]);
            }
            return "";
        }

        /**
         * Runs on the main thread after doInBackground, and updates nothing if the activity has
         * been collected.
         */
        protected void deliverResult(String response) {
            Activity_ContactUs activity = (Activity_ContactUs) activityRef.get();
            if (activity == null) {
                return;
            }
            activity.updateView(requestType, response);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contactTask != null) {
            // Cancelling here means onPostExecute is not called, so a late reply cannot reach a
            // destroyed screen.
            contactTask.cancel(true);
            contactTask = null;
        }
    }

    @Override
    protected void onStop() {
        // After cancel, onPostExecute is not called, so a response arriving later never reaches
        // updateView. The request is started only in onCreate, so it is cancelled here only when
        // the screen is finishing.
        super.onStop();
        if (isFinishing() && contactTask != null) {
            contactTask.cancel(true);
            contactTask = null;
        }
    }
}
