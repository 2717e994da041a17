/*
 * Shows the bus routes found for the search held in AppPreferences, and lets the user step the
 * travel date back or forward one day at a time. onCreate and both day arrows build a request with
 * SoapRequestBuilder and start a RouteFetchTask. The task posts the request off the main thread
 * and hands the reply back to handleRouteResponse. That method calls parseRouteXml, which fills
 * one group of parallel arrays with a slot per route, and then builds a RouteAdapter over them. A
 * list tap reads the same array index to save the chosen route and open the seat screen. Journey
 * flag 2 marks the return leg: the cities are swapped, the return date is used, and the route is
 * saved through returnLeg instead of bookingStore.
 */
package com.galnofen.itshktravels.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.BusBookingApi;
import app.database.DatabaseHelper;
import app.database.AppPreferences;
import app.database.ReturnJourney;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.model.DialogHelper;
import app.model.RecentSearch;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import app.trips.views.RouteAdapter;
import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AvailableRoutesActivity extends AppCompatActivity {

	private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
	/**
	 * Used twice: RouteFetchTask reaches it through the activity to post the request, and
	 * parseRouteXml uses it to turn the reply text into a DOM Document.
	 */
	private final XmlApiClient xmlClient = new XmlApiClient();
	/**
	 * Holds the most recently started fetch. Each day change overwrites it with a new task. onStop
	 * cancels it when the screen is finishing, and onDestroy cancels it in every case.
	 */
	private RouteFetchTask routeTask;
	private AppPreferences session;
	/**
	 * Read once in onCreate and then passed unchanged to every route request, including the ones
	 * started by the day arrows.
	 */
	private int searchMode;
	private ConnectionChecker connectivityChecker;
	private ProgressDialog progressDialog;
	private BusBookingApi bookingStore;
	private ReturnJourney returnLeg;
	private DatabaseHelper historyStore;
	private DialogHelper dialogHelper;
	private Dialog confirmDialog;
	private TextView emptyMessageView, selectedDateView, titleView;
	private Button continueButton;
    private ImageView prevDayArrow, nextDayArrow;
	/**
	 * Time of the last accepted list tap, taken from SystemClock.elapsedRealtime. It is 0 until
	 * the first accepted tap.
	 */
	private long lastTapTime;
	private ListView routeListView;
	private Calendar calendar;
	/**
	 * The date the screen currently shows and searches for. Both arrows add or subtract one day
	 * from it, so it must be set before an arrow is tapped. It is re-parsed from the session after
	 * each change.
	 */
	private Date currentTravelDate, previousDate, nextDate;
	/**
	 * Parsed copies of the session's return and onward dates. They are null when the session
	 * string is empty and are compared to decide which arrows to hide.
	 */
	private Date returnDateValue, fromDateValue;
	private TextView travelDateView;
	private String formattedDate = "", selectedWeekday, selectedDateString;
	/**
	 * dbDateFormat uses the same dd-MM-yyyy pattern as the session date strings, so it is the one
	 * used for every parse and for the strings saved back. weekdayFormat produces the day name
	 * stored alongside a date. All four formats follow the device's default locale.
	 */
	private SimpleDateFormat weekdayFormat, dbDateFormat, displayDateFormat,
			longDateFormat;

	private RouteAdapter routeAdapter;

	private String appVersion;

	/**
	 * Number of routes in the last parse whose IsSameDay value is 1. parseRouteXml resets it to
	 * zero, and any value above zero makes travelDateView visible.
	 */
	private int sameDayCount = 0;
	/**
	 * Onward date string from the session, and the same date plus one day. They are used only for
	 * the same-day label.
	 */
	private String fromDate, nextFromDate;
	private String returnDate, nextReturnDate;
	/**
	 * Captured once in onCreate with the current time of day. Dates parsed with dbDateFormat fall
	 * at midnight. So a parsed date equal to today's calendar date is still before this value, and
	 * the before() test is what hides the previous-day arrow for today.
	 */
	private Date today;
	private final String screenName = "Available Route Activity";

	/**
	 * Runs on the main thread with the request action and the raw reply. An empty reply can come
	 * from a failed post or from a task whose activity was gone. In that case it clears the list,
	 * shows the empty message and opens InternetErrorActivity. Any other action than
	 * GetAvailableRoutes_STax is ignored.
	 */
	private void handleRouteResponse(String requestAction, String response) {
		if (TextUtils.isEmpty(response)) {
			try {
				// Any exception from dismissing the dialog is swallowed, so the rest of the error
				// handling still runs.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// The adapter is cleared so the rows for the previous date do not stay on screen under
			// the error.
			routeListView.setAdapter(null);
			emptyMessageView.setVisibility(View.VISIBLE);
			Intent intent = new Intent(this, InternetErrorActivity.class);
			startActivity(intent);
		} else {
			if (requestAction.equals("GetAvailableRoutes_STax")) {

				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}

				emptyMessageView.setVisibility(View.GONE);
				// The parse must come first, because it refills the arrays and sameDayCount that
				// the label and adapter code below read.
				parseRouteXml(response, "AllRouteBusLists");

				// Calendar handles the month and year rollover when it adds one day. If the stored
				// date cannot be parsed, nextFromDate keeps its previous value, which is null on
				// the first reply.
				fromDate = session.getOnwardJourneyDate();
				DateFormat onwardDateFormat = new SimpleDateFormat("dd-MM-yyyy",
						Locale.getDefault());
				Calendar onwardCalendar = Calendar.getInstance();
				try {
					Date parsedOnwardDate = onwardDateFormat.parse(fromDate);
					onwardCalendar.setTime(parsedOnwardDate);
					onwardCalendar.add(Calendar.DATE, 1);
					nextFromDate = onwardDateFormat.format(onwardCalendar.getTime());
				} catch (ParseException e) {
				}

				// On a one-way search the return date may be empty. Its parse then fails and
				// nextReturnDate keeps its previous value.
				returnDate = session.getReturnJourneyDate();
				DateFormat returnDateFormat = new SimpleDateFormat("dd-MM-yyyy",
						Locale.getDefault());
				Calendar returnCalendar = Calendar.getInstance();
				try {
					Date parsedReturnDate = returnDateFormat.parse(returnDate);
					returnCalendar.setTime(parsedReturnDate);
					returnCalendar.add(Calendar.DATE, 1);
					nextReturnDate = returnDateFormat.format(returnCalendar.getTime());
				} catch (ParseException e) {
				}

				// The label appears when at least one route is a same-day route. It reads as the
				// prefix, then the date, then the separator, then the next day. On the return leg
				// it uses the return dates; otherwise it uses the onward dates.
				if (sameDayCount > 0) {
					travelDateView.setVisibility(View.VISIBLE);
					if (session.getReturnTrip() == 2) {
						travelDateView
								.setText(getResources().getString(
										StringIds.travelDatePrefix)
										+ returnDate
										+ getResources().getString(StringIds.travelDateSeparator)
										+ nextReturnDate);
					} else {
						travelDateView
								.setText(getResources().getString(
										StringIds.travelDatePrefix)
										+ fromDate
										+ getResources().getString(StringIds.travelDateSeparator)
										+ nextFromDate);
					}

				} else {
					travelDateView.setVisibility(View.GONE);

				}

				// parseRouteXml sets routeNames to null, and only sets it again when it finds at
				// least one route element. So null here means the reply could not be parsed or
				// held no routes.
				if (routeNames != null && routeNames.length > 0) {

					// The adapter receives the arrays themselves. Row position i therefore matches
					// index i in every array, and the item click handler depends on that.
					routeAdapter = new RouteAdapter(AvailableRoutesActivity.this, routeNames,
							toCityNames, cityTimes,
							baseAcSeat, baseAcSlumber, baseAcSleeper, baseNonAcSeat,
							baseNonAcSlumber , baseNonAcSleeper,
							availableSeats, busTypes, 
							arrivalTimes, arrangementNames, isSameDay, routeAmenities);

					routeListView.setAdapter(routeAdapter);
					
					routeListView.setVisibility(View.VISIBLE);
					// The history row always records the session's onward cities and onward date,
					// even when the return leg is shown. A separate DatabaseHelper is opened and
					// closed here rather than using historyStore.
					if(routeAdapter.getCount() != 0){
						// Remember this search in the recent searches history
						DatabaseHelper searchHistory = new DatabaseHelper(AvailableRoutesActivity.this);
	                    try {
	                        RecentSearch recentSearch = new RecentSearch();
	                        recentSearch.fromCityId = String.valueOf(session.getFromCityId());
	                        recentSearch.toCityId = String.valueOf(session.getToCityId());
	                        recentSearch.fromCityName = session.getFromCityName();
	                        recentSearch.toCityName = session.getToCityName();
	                        recentSearch.journeyDate = session.getOnwardJourneyDate();
	                        
	                        searchHistory.saveRecentSearch(recentSearch);
	                        
	                    } catch (Exception e) {
	                    	
	                    }
	                    // The close sits outside the try, so it runs even if saving the search
	                    // throws.
	                    searchHistory.close();
					}
					
				} else {
					routeListView.setAdapter(null);
					// The offline handlers may have left "no internet" in this view
					emptyMessageView.setText(getString(StringIds.search_no_routes));
					emptyMessageView.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	/**
	 * Rebuilds every per-route array, sized to the number of elements named rootElement. Each
	 * field is read from the first descendant tag with the given name, inside its own try. A
	 * missing tag or a badly formed number therefore leaves only that slot at its default: 0, 0.0
	 * or null. For example, a route with no EmptySeats tag gets availableSeats 0, and the click
	 * handler then ignores taps on it.
	 */
	public void parseRouteXml(String response, String rootElement) {
		NodeList routeNodes = null;
		// These two are reset first, so a failed parse leaves routeNames null and the same-day
		// label hidden. The other arrays keep their old contents until a parse that finds routes.
		routeNames = null;
		sameDayCount = 0;
		Document doc = null;
		// A null Document leaves routeNodes null, and nothing is allocated.
		doc = xmlClient.parseDocument(response);
		if (doc != null)
			routeNodes = doc.getElementsByTagName(rootElement);

		if (routeNodes != null && routeNodes.getLength() > 0) {

			// Allocation happens only when at least one route element exists. After that, all the
			// arrays have the same length.
			companyIds = new int[routeNodes.getLength()];
			companyNames = new String[routeNodes.getLength()];

			fromCityIds = new int[routeNodes.getLength()];
			fromCityNames = new String[routeNodes.getLength()];

			toCityIds = new int[routeNodes.getLength()];
			toCityNames = new String[routeNodes.getLength()];

			routeIds = new int[routeNodes.getLength()];
			routeTimeIds = new int[routeNodes.getLength()];
			routeNames = new String[routeNodes.getLength()];

			routeTimes = new String[routeNodes.getLength()];
			cityTimes = new String[routeNodes.getLength()];
			arrivalTimes = new String[routeNodes.getLength()];

			busTypes = new int[routeNodes.getLength()];
			busTypeNames = new String[routeNodes.getLength()];
			bookingDates = new String[routeNodes.getLength()];

			arrangementIds = new int[routeNodes.getLength()];
			arrangementNames = new String[routeNodes.getLength()];

			acSeatRate = new double[routeNodes.getLength()];
			acSleeperRate = new double[routeNodes.getLength()];
			acSlumberRate = new double[routeNodes.getLength()];
			nonAcSeatRate = new double[routeNodes.getLength()];
			nonAcSleeperRate = new double[routeNodes.getLength()];
			nonAcSlumberRate = new double[routeNodes.getLength()];

			boardingPoints = new String[routeNodes.getLength()];
			droppingPoints = new String[routeNodes.getLength()];
			availableSeats = new int[routeNodes.getLength()];
			referenceNumbers = new String[routeNodes.getLength()];

			acSeatServiceTax = new double[routeNodes.getLength()];
			acSleeperServiceTax = new double[routeNodes.getLength()];
			acSlumberServiceTax = new double[routeNodes.getLength()];
			nonAcSeatServiceTax = new double[routeNodes.getLength()];
			nonAcSleeperServiceTax = new double[routeNodes.getLength()];
			nonAcSlumberServiceTax = new double[routeNodes.getLength()];

			baseAcSeat = new double[routeNodes.getLength()];
			baseAcSleeper = new double[routeNodes.getLength()];
			baseAcSlumber = new double[routeNodes.getLength()];
			baseNonAcSeat = new double[routeNodes.getLength()];
			baseNonAcSleeper = new double[routeNodes.getLength()];
			baseNonAcSlumber = new double[routeNodes.getLength()];

			busSeatTypes = new int[routeNodes.getLength()];
			serviceTaxes = new String[routeNodes.getLength()];
			serviceTaxRoundUps = new String[routeNodes.getLength()];
			isIncludeTax = new int[routeNodes.getLength()];
			isSameDay = new int[routeNodes.getLength()];
			routeAmenities = new String[routeNodes.getLength()];

			// NodeList.item returns null for an index equal to the length, and the null check
			// below skips that pass.
			for (int i = 0; i <= routeNodes.getLength(); i++) {
				Element e = (Element) routeNodes.item(i);

				if (e != null) {
					try {
						// A missing tag makes item(0) null and raises a NullPointerException. Text
						// that is not a number raises a NumberFormatException. Both are swallowed,
						// leaving 0 in this slot.
						companyIds[i] = Integer.parseInt(e
								.getElementsByTagName("CompanyID").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						// String fields stay null when the tag is missing.
						companyNames[i] = e
								.getElementsByTagName("CompanyName").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						fromCityIds[i] = Integer.parseInt(e
								.getElementsByTagName("FromCityId").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						fromCityNames[i] = e
								.getElementsByTagName("FromCityName").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {

						toCityIds[i] = Integer.parseInt(e
								.getElementsByTagName("ToCityId").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						toCityNames[i] = e
								.getElementsByTagName("ToCityName").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						routeIds[i] = Integer.parseInt(e
								.getElementsByTagName("RouteID").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						routeTimeIds[i] = Integer.parseInt(e
								.getElementsByTagName("RouteTimeID").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						routeNames[i] = e
								.getElementsByTagName("RouteName").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						routeTimes[i] = e
								.getElementsByTagName("RouteTime").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						cityTimes[i] = e
								.getElementsByTagName("CityTime").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						arrivalTimes[i] = e
								.getElementsByTagName("ArrivalTime").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						busTypes[i] = Integer.parseInt(e
								.getElementsByTagName("BusType").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						busTypeNames[i] = e
								.getElementsByTagName("BusTypeName").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						bookingDates[i] = e
								.getElementsByTagName("BookingDate").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						arrangementIds[i] = Integer.parseInt(e
								.getElementsByTagName("ArrangementID").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						arrangementNames[i] = e
								.getElementsByTagName("ArrangementName")
								.item(0).getTextContent();
					} catch (Exception ex) {

					}

					// The six rate values are kept for saving on tap; only the base fares further
					// down are handed to RouteAdapter.
					try {
						acSeatRate[i] = Double.parseDouble(e
								.getElementsByTagName("AcSeatRate").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						acSleeperRate[i] = Double.parseDouble(e
								.getElementsByTagName("AcSleeperRate").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						acSlumberRate[i] = Double.parseDouble(e
								.getElementsByTagName("AcSlumberRate").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						nonAcSeatRate[i] = Double.parseDouble(e
								.getElementsByTagName("NonAcSeatRate").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						nonAcSleeperRate[i] = Double.parseDouble(e
								.getElementsByTagName("NonAcSleeperRate")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}

					try {
						nonAcSlumberRate[i] = Double.parseDouble(e
								.getElementsByTagName("NonAcSlumberRate")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}

					try {
						boardingPoints[i] = e
								.getElementsByTagName("BoardingPoints").item(0)
								.getTextContent();
					} catch (Exception ex) {

					}

					try {
						droppingPoints[i] = e
								.getElementsByTagName("DroppingPoints").item(0)
								.getTextContent();

					} catch (Exception ex) {

					}

					// The EmptySeats tag feeds availableSeats. A value of 0 makes the list tap
					// return without saving anything.
					try {
						availableSeats[i] = Integer.parseInt(e
								.getElementsByTagName("EmptySeats").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						referenceNumbers[i] = e
								.getElementsByTagName("ReferenceNumber").item(0)
								.getTextContent();

					} catch (Exception ex) {

					}

					try {
						routeAmenities[i] = e
								.getElementsByTagName("RouteAmenities").item(0)
								.getTextContent();

					} catch (Exception ex) {

					}
					

					////////////////// Service Tax Amount  /////////////////////

                    
					try {
						// The tax tags use the short forms Slp and Slmb, so each array is matched
						// to a tag spelled differently from its own name.
						acSeatServiceTax[i] = Double.parseDouble(e
								.getElementsByTagName("AcSeatServiceTax")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}

					try {
						acSleeperServiceTax[i] = Double.parseDouble(e
								.getElementsByTagName("AcSlpServiceTax").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						acSlumberServiceTax[i] = Double.parseDouble(e
								.getElementsByTagName("AcSlmbServiceTax")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}
					
					try {
						nonAcSeatServiceTax[i] = Double.parseDouble(e
								.getElementsByTagName("NonAcSeatServiceTax")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}
					
					try {
						nonAcSleeperServiceTax[i] = Double.parseDouble(e
								.getElementsByTagName("NonAcSlpServiceTax").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}
					
					try {
						nonAcSlumberServiceTax[i] = Double.parseDouble(e
								.getElementsByTagName("NonAcSlmbServiceTax")
								.item(0).getTextContent());
					} catch (Exception ex) {

					}

					
				
					// The six base fares are passed to RouteAdapter in the order AC seat, AC
					// slumber, AC sleeper, then non-AC seat, slumber and sleeper. That order
					// differs from the order they are read in here.
					try {
						baseAcSeat[i] = Double.parseDouble(e
								.getElementsByTagName("BaseAcSeat").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						baseAcSleeper[i] = Double.parseDouble(e
								.getElementsByTagName("BaseAcSlp").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}
					
					try {
						baseAcSlumber[i] = Double.parseDouble(e
								.getElementsByTagName("BaseAcSlmb").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}
					
					//////////////NONAC ///////////////////////

					try {
						baseNonAcSeat[i] = Double.parseDouble(e
								.getElementsByTagName("BaseNonAcSeat").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					try {
						baseNonAcSleeper[i] = Double.parseDouble(e
								.getElementsByTagName("BaseNonAcSlp").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}
					
					try {
						baseNonAcSlumber[i] = Double.parseDouble(e
								.getElementsByTagName("BaseNonAcSlmb").item(0)
								.getTextContent());
					} catch (Exception ex) {

					}

					// ServiceTax and ServiceTaxRoundUp are kept as raw text and passed through
					// unchanged when a route is saved.
					try {
						serviceTaxes[i] = e
								.getElementsByTagName("ServiceTax").item(0).getTextContent();
					} catch (Exception ex) {

					}

					try {
						serviceTaxRoundUps[i] = e
								.getElementsByTagName("ServiceTaxRoundUp").item(0).getTextContent();
					} catch (Exception ex) {

					}
					
					try {
						isIncludeTax[i] = Integer.parseInt(e
								.getElementsByTagName("IsIncludeTax").item(0).getTextContent());
					} catch (Exception ex) {

					}

					try {
						busSeatTypes[i] = Integer.parseInt(e
								.getElementsByTagName("BusSeatType").item(0).getTextContent());
					} catch (Exception ex) {

					}

				

					try {
						// The counter rises only when the value parses and equals 1. A missing or
						// bad tag leaves isSameDay at 0 and is not counted.
						isSameDay[i] = Integer.parseInt(e
								.getElementsByTagName("IsSameDay").item(0)
								.getTextContent());
						if (isSameDay[i] == 1) {
							sameDayCount++;
						}
					} catch (Exception ex) {

					}
					
					

				}
			}
		}
	}

	
	/**
	 * Parallel per-route arrays filled by parseRouteXml. Slot i of each one belongs to the route
	 * shown at list position i.
	 */
	private String[] serviceTaxes;
	private String[] serviceTaxRoundUps;
	private int[] isIncludeTax;
	private int[] busSeatTypes;
	
	private int[] companyIds;
	private String[] companyNames;
	private int[] fromCityIds;
	private String[] fromCityNames;
	private int[] toCityIds;
	private String[] toCityNames;

	private int[] routeIds;
	private int[] routeTimeIds;
	private String[] routeNames;
	private String[] routeTimes;
	private String[] cityTimes;
	private String[] arrivalTimes;
	private int[] busTypes;
	private String[] busTypeNames;
	private String[] bookingDates;
	private int[] arrangementIds;
	private String[] arrangementNames;

	private double [] acSeatRate;
	private double [] acSleeperRate;
	private double [] acSlumberRate;
	private double [] nonAcSeatRate;
	private double [] nonAcSleeperRate;
	private double [] nonAcSlumberRate;

	private String[] boardingPoints;
	private String[] droppingPoints;
	private int[] availableSeats;
	private String[] referenceNumbers;
	private double [] acSeatServiceTax;
	private double [] acSleeperServiceTax;
	private double [] acSlumberServiceTax;
	private double [] nonAcSeatServiceTax;
	private double [] nonAcSleeperServiceTax;
	private double [] nonAcSlumberServiceTax;
	private double [] baseAcSeat;
	private double [] baseAcSleeper;
	private double [] baseAcSlumber;
	private double [] baseNonAcSeat;
	private double [] baseNonAcSleeper;
	private double [] baseNonAcSlumber;
	private int [] isSameDay;
	private String[] routeAmenities;
	
	
	@Override
	public void onBackPressed() {
	    // A journey flag of 2 is set back to 1 before finishing. Any other value is left as it is.
	    if (session.getReturnTrip() == 2) {
	        session.setReturnTrip(1);
	    }
	    finish();
	    try {
            NavigationHelper.animateBack(AvailableRoutesActivity.this);
        } catch (Exception ex) {
            
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityAvailableRoutes);
		// The handler is installed as the process-wide default, so it covers uncaught exceptions
		// on every thread, not only on this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				"Available Route Activity"));
		session = new AppPreferences(this);
		connectivityChecker = new ConnectionChecker(this);
		bookingStore = new BusBookingApi(this);
		returnLeg = new ReturnJourney(this);
		historyStore = new DatabaseHelper(this);
		dialogHelper = new DialogHelper(this);

		ImageView backButton = ((ImageView) findViewById(ViewIds.backButton));
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    if (session.getReturnTrip() == 2) {
                    session.setReturnTrip(1);
                }
			    finish();
			    try {
			        NavigationHelper.animateBack(AvailableRoutesActivity.this);
			    } catch (Exception ex) {
			        
			    }
			}
		});

		TextView headerLabel = (TextView) findViewById(ViewIds.headerTitle);
		headerLabel.setText(getString(StringIds.availableRoutesTitle));

		// A single Calendar is shared by both arrow handlers for the one-day arithmetic.
		calendar = Calendar.getInstance();
		today = new Date();

		prevDayArrow = (ImageView) findViewById(ViewIds.prevDayArrow);
		nextDayArrow = (ImageView) findViewById(ViewIds.nextDayArrow);
		travelDateView = (TextView) findViewById(ViewIds.travelDateText);

		longDateFormat = new SimpleDateFormat("dd  MMMM  yyyy ",
				Locale.getDefault());
		weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		dbDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		displayDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy",
				Locale.getDefault());

		// An empty session date gives null. A date that cannot be parsed leaves the field
		// unchanged, which is null on a fresh screen.
		if (!TextUtils.isEmpty(session.getReturnJourneyDate())) {
			try {
				returnDateValue = dbDateFormat.parse((session.getReturnJourneyDate()));
			} catch (Exception e) {

			}
		} else {
			returnDateValue = null;
		}

		if (!TextUtils.isEmpty(session.getOnwardJourneyDate())) {
			try {
				fromDateValue = dbDateFormat.parse((session.getOnwardJourneyDate()));
			} catch (Exception e) {

			}
		} else {
			fromDateValue = null;
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// Stored as the version code followed by the version name in parentheses.
			appVersion = pInfo.versionCode + "(" + pInfo.versionName + ")";
		} catch (PackageManager.NameNotFoundException e1) {

		}

		emptyMessageView = (TextView) findViewById(ViewIds.emptyMessage);
	
		selectedDateView = (TextView) findViewById(ViewIds.selectedDate);
		continueButton = (Button) findViewById(ViewIds.continueButton);
		routeListView = (ListView) findViewById(ViewIds.routeList);
		titleView = (TextView) findViewById(ViewIds.titleText);

		searchMode = session.getSearchMode();

		// Journey type 2 means the return leg is being searched
		if (session.getReturnTrip() == 2) {
			// The continue button is made visible only on the return leg. On the onward leg it
			// keeps whatever visibility the layout gives it.
			continueButton.setVisibility(View.VISIBLE);

			try {
				// The dialog cannot be cancelled by the user and stays up until
				// handleRouteResponse dismisses it. It is shown only while the activity is not
				// finishing.
				progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(StringIds.loadingMessage));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
			}

			// On the return leg the cities are swapped: the destination city becomes the origin,
			// and the return date is searched.
			routeTask = new RouteFetchTask(this);
			routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"GetAvailableRoutes_STax",
					requestBuilder.buildAvailableRoutesRequest(searchMode, session
							.getToCityId(), session.getFromCityId(),
							session.getReturnJourneyDate()));
			try {
				currentTravelDate = dbDateFormat.parse(session.getReturnJourneyDate());
				formattedDate = displayDateFormat.format(currentTravelDate);
				selectedDateView.setText(formattedDate);

				// The previous-day arrow is hidden when the return date is today or earlier, or
				// when it equals the onward date. The return leg therefore cannot be moved to a
				// day before the onward trip.
				if (currentTravelDate.equals(today)
						|| currentTravelDate.before(today) || returnDateValue.equals(fromDateValue)) {
					prevDayArrow.setVisibility(View.INVISIBLE);
				}
				else {
					prevDayArrow.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		} else {

			try {
				progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(StringIds.loadingMessage));
				if (!isFinishing()) {
					progressDialog.show();
				}
			} catch (Exception e) {
			}
			// On the onward leg the request uses the cities in their stored order and the onward
			// date.
			routeTask = new RouteFetchTask(this);
			routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"GetAvailableRoutes_STax",
					requestBuilder.buildAvailableRoutesRequest(searchMode, session
							.getFromCityId(), session.getToCityId(),
							session.getOnwardJourneyDate()));
			try {

				
				currentTravelDate = dbDateFormat.parse(session.getOnwardJourneyDate());

				// The previous-day arrow is hidden for today or any earlier date, so the search
				// cannot move into the past.
				if (currentTravelDate.equals(today)
						|| currentTravelDate.before(today)) {

					prevDayArrow.setVisibility(View.INVISIBLE);
				} else {
					prevDayArrow.setVisibility(View.VISIBLE);
				}

				formattedDate = displayDateFormat.format(currentTravelDate);
				selectedDateView.setText(formattedDate);
				// The next-day arrow is hidden when the onward date equals the return date, so the
				// onward trip cannot pass the return. It is checked only when both dates exist; on
				// a one-way trip the arrow keeps its layout visibility.
				if(fromDateValue != null && returnDateValue != null){
					if (fromDateValue.equals(returnDateValue)) {
						nextDayArrow.setVisibility(View.INVISIBLE);
					} else {
						nextDayArrow.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
		}

		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Asks for confirmation before leaving for payment. The dialog cannot be dismissed
				// by tapping outside it.
				confirmDialog = new Dialog(AvailableRoutesActivity.this);
				confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmDialog.setContentView(LayoutIds.dialog_confirm);
				confirmDialog.setCancelable(false);

				TextView textMessage = (TextView) confirmDialog
						.findViewById(ViewIds.txt_dialog_message);
				textMessage.setText(getResources().getString(StringIds.confirmMessage));

				Button confirmButton = (Button) confirmDialog
						.findViewById(ViewIds.btn_dialog_yes);
				Button cancelButton = (Button) confirmDialog
						.findViewById(ViewIds.btn_dialog_no);

				confirmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						confirmDialog.cancel();
						// Confirming sets the journey flag to 0 before opening payment selection.
						// This screen is not finished, so it stays on the back stack.
						session.setReturnTrip(0);
						Intent redirectIntent = new Intent(
								getApplicationContext(),
								PaymentSelectionActivityV2.class);
						startActivity(redirectIntent);
						try {
							NavigationHelper.animateForward(AvailableRoutesActivity.this);
						} catch (Exception ex) {
			                
			            }
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						confirmDialog.cancel();

					}
				});

				confirmDialog.show();

			}
		});

		routeListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int i,
							long id) {

						// Ignore repeated taps within one second
						try {
							// Taps within 1000 ms of the last accepted tap are dropped, so a
							// double tap cannot save a route twice or open two seat screens.
							// lastTapTime starts at 0, so the first tap passes.
							if ((SystemClock.elapsedRealtime() - lastTapTime) < 1000) {
								return;
							}
							lastTapTime = SystemClock.elapsedRealtime();
						} catch (Exception e) {
							
						}

						
						// The arrays are null until a reply containing routes has been parsed.
						if (null == availableSeats)
							return;
						
						// A sold-out route, or one whose EmptySeats tag was missing, is ignored.
						// The tap still counts toward the one-second debounce.
						if (availableSeats[i] == 0)
							return;
						
						// On the return leg the chosen route is saved through returnLeg.
						// Otherwise it is saved through bookingStore. Both save the same fields in
						// the same order, with doubles passed as strings, so 450.0 is sent as
						// "450.0".
						if (session.getReturnTrip() == 2) {
							
							
							
							returnLeg.saveReturnRoute(companyIds[i],
									companyNames[i], fromCityIds[i],
									fromCityNames[i], toCityIds[i],
									toCityNames[i], routeIds[i],
									routeTimeIds[i], routeNames[i],
									routeTimes[i], cityTimes[i],
									arrivalTimes[i], busTypes[i],
									busTypeNames[i], bookingDates[i],
									arrangementIds[i], arrangementNames[i],
									String.valueOf(acSeatRate[i]), String.valueOf(acSleeperRate[i]),
									String.valueOf(acSlumberRate[i]), String.valueOf(nonAcSeatRate[i]),
									String.valueOf(nonAcSleeperRate[i]), String.valueOf(nonAcSlumberRate[i]),
									boardingPoints[i], droppingPoints[i],
									availableSeats[i], referenceNumbers[i],
									String.valueOf(acSeatServiceTax[i]), String.valueOf(acSleeperServiceTax[i]),
									String.valueOf(acSlumberServiceTax[i]), String.valueOf(nonAcSeatServiceTax[i]),
									String.valueOf(nonAcSleeperServiceTax[i]), String.valueOf(nonAcSlumberServiceTax[i]),
									String.valueOf(baseAcSeat[i]), String.valueOf(baseAcSleeper[i]),
									String.valueOf(baseAcSlumber[i]), String.valueOf(baseNonAcSeat[i]),
									String.valueOf(baseNonAcSleeper[i]), String.valueOf(baseNonAcSlumber[i]),
									busSeatTypes[i], serviceTaxes[i], serviceTaxRoundUps[i], isIncludeTax[i]);

							
							// Both branches open the seat screen with the chosen route's bus type
							// as the BUSTYPE extra.
							Intent redirectIntent = new Intent(
									getApplicationContext(),
									SeatArrangementActivity.class);
							redirectIntent.putExtra("BUSTYPE", busTypes[i]);
							startActivity(redirectIntent);
						} else {
							bookingStore.saveOnwardRoute(companyIds[i],
									companyNames[i], fromCityIds[i],
									fromCityNames[i], toCityIds[i],
									toCityNames[i], routeIds[i],
									routeTimeIds[i], routeNames[i],
									routeTimes[i], cityTimes[i],
									arrivalTimes[i], busTypes[i],
									busTypeNames[i], bookingDates[i],
									arrangementIds[i], arrangementNames[i],
									String.valueOf(acSeatRate[i]), String.valueOf(acSleeperRate[i]),
									String.valueOf(acSlumberRate[i]), String.valueOf(nonAcSeatRate[i]),
									String.valueOf(nonAcSleeperRate[i]), String.valueOf(nonAcSlumberRate[i]),
									boardingPoints[i], droppingPoints[i],
									availableSeats[i], referenceNumbers[i],
									String.valueOf(acSeatServiceTax[i]), String.valueOf(acSleeperServiceTax[i]),
									String.valueOf(acSlumberServiceTax[i]), String.valueOf(nonAcSeatServiceTax[i]),
									String.valueOf(nonAcSleeperServiceTax[i]), String.valueOf(nonAcSlumberServiceTax[i]),
									String.valueOf(baseAcSeat[i]), String.valueOf(baseAcSleeper[i]),
									String.valueOf(baseAcSlumber[i]), String.valueOf(baseNonAcSeat[i]),
									String.valueOf(baseNonAcSleeper[i]), String.valueOf(baseNonAcSlumber[i]),
									busSeatTypes[i], serviceTaxes[i], serviceTaxRoundUps[i], isIncludeTax[i]);

							Intent redirectIntent = new Intent(
									getApplicationContext(),
									SeatArrangementActivity.class);
							redirectIntent.putExtra("BUSTYPE", busTypes[i]);
							startActivity(redirectIntent);
						}
						try {
							NavigationHelper.animateForward(AvailableRoutesActivity.this);
						} catch (Exception ex) {
			                
			            }
					}
				});

		// Moves the search back one day, only while a connection is available. It writes the new
		// date and day name into the session, re-parses both session dates, updates the arrows and
		// the shown date, then starts a fresh fetch. When offline, it clears the list and shows
		// the no-internet message instead.
		prevDayArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					if (connectivityChecker.isConnected()) {

						calendar.setTime(currentTravelDate);
						// Subtracting from DAY_OF_YEAR rolls the month and year as needed, so the
						// first day of a month becomes the last day of the previous month.
						calendar.add(Calendar.DAY_OF_YEAR, -1);
						previousDate = calendar.getTime();
						// The session receives the dd-MM-yyyy string together with the full
						// weekday name in the device locale.
						selectedDateString = dbDateFormat.format(previousDate);
						selectedWeekday = weekdayFormat.format(previousDate);

						if (session.getReturnTrip() == 2) {

							// The return leg stores the new date as the return journey. The
							// request below swaps the cities, as in onCreate.
							session.saveReturnJourney(selectedDateString,
									selectedWeekday);
							try {
								returnDateValue = dbDateFormat.parse((session
										.getReturnJourneyDate()));

							} catch (Exception e) {

							}

							try {
								fromDateValue = dbDateFormat.parse((session
										.getOnwardJourneyDate()));
							} catch (Exception e) {

							}

							try {
								currentTravelDate = dbDateFormat
										.parse((session.getReturnJourneyDate()));

								if (currentTravelDate.equals(today)
										|| currentTravelDate.before(today)) {
									prevDayArrow.setVisibility(View.INVISIBLE);
								} else {
									// A return date that is now equal to the onward date also
									// hides the previous-day arrow, matching the check in
									// onCreate.
									if(!returnDateValue.equals(fromDateValue)){
										prevDayArrow.setVisibility(View.VISIBLE);
									}else{
										prevDayArrow.setVisibility(View.INVISIBLE);
									}
									
								}

								formattedDate = displayDateFormat
										.format(currentTravelDate);
							} catch (Exception e) {
							}
							// This runs outside the try, so if parsing failed the view shows the
							// last formattedDate again.
							selectedDateView.setText(formattedDate);

							try {
								// A new dialog replaces the field's reference each time;
								// handleRouteResponse dismisses only the one stored last.
								progressDialog = new ProgressDialog(AvailableRoutesActivity.this);
								progressDialog.setIndeterminate(true);
								progressDialog
										.setMessage(getString(StringIds.loadingMessage));
								progressDialog.setCancelable(false);
								progressDialog.show();
							} catch (Exception e) {
							}
							// The new task replaces routeTask, so onStop and onDestroy cancel only
							// this latest one.
							routeTask = new RouteFetchTask(AvailableRoutesActivity.this);
							routeTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											"GetAvailableRoutes_STax",
											requestBuilder.buildAvailableRoutesRequest(searchMode,
													session.getToCityId(),
													session.getFromCityId(),
													session.getReturnJourneyDate()));
						} else {
							session.saveOnwardJourney(selectedDateString,
									selectedWeekday);
							try {
								returnDateValue = dbDateFormat.parse((session
										.getReturnJourneyDate()));

							} catch (Exception e) {

							}

							try {
								fromDateValue = dbDateFormat.parse((session
										.getOnwardJourneyDate()));
							} catch (Exception e) {

							}

							try {
								// After moving the onward date, the next-day arrow is recomputed,
								// because the new onward date may now equal the return date.
								if(fromDateValue != null && returnDateValue != null){
									if (fromDateValue.equals(returnDateValue)) {
										nextDayArrow.setVisibility(View.INVISIBLE);
									} else {
										nextDayArrow.setVisibility(View.VISIBLE);
									}
								}
								
								currentTravelDate = dbDateFormat
										.parse((session.getOnwardJourneyDate()));

								if (currentTravelDate.equals(today)
										|| currentTravelDate.before(today)) {
									prevDayArrow.setVisibility(View.INVISIBLE);
								} else {
									prevDayArrow.setVisibility(View.VISIBLE);
								}

								formattedDate = displayDateFormat
										.format(currentTravelDate);
								selectedDateView.setText(formattedDate);
							} catch (Exception e) {
							}

							try {
								progressDialog = new ProgressDialog(AvailableRoutesActivity.this);
								progressDialog.setIndeterminate(true);
								progressDialog
										.setMessage(getString(StringIds.loadingMessage));
								progressDialog.setCancelable(false);
								progressDialog.show();
							} catch (Exception e) {
							}
							routeTask = new RouteFetchTask(AvailableRoutesActivity.this);
							routeTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											"GetAvailableRoutes_STax",
											requestBuilder.buildAvailableRoutesRequest(searchMode,
													session.getFromCityId(),
													session.getToCityId(),
											        session.getOnwardJourneyDate()));
						}

					} else {
						// When offline, the list is cleared and hidden, and the empty view shows
						// the no-internet text. handleRouteResponse overwrites that text when a
						// later reply has no routes.
						routeListView.setAdapter(null);
						routeListView.setVisibility(View.GONE);
						emptyMessageView.setVisibility(View.VISIBLE);
						emptyMessageView.setText(getResources().getString(
								StringIds.noInternetConnection));
					}

				} catch (Exception e) {
				}

			}
		});

		// Mirrors the previous-day handler, adding one day instead of subtracting one. It applies
		// the same session writes, arrow rules and fetch for both legs.
		nextDayArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					if (connectivityChecker.isConnected()) {
						calendar.setTime(currentTravelDate);
						calendar.add(Calendar.DAY_OF_YEAR, 1);
						nextDate = calendar.getTime();

						selectedDateString = dbDateFormat.format(nextDate);
						selectedWeekday = weekdayFormat.format(nextDate);

						if (session.getReturnTrip() == 2) {
							session.saveReturnJourney(selectedDateString,
									selectedWeekday);
							try {
								returnDateValue = dbDateFormat.parse((session
										.getReturnJourneyDate()));

							} catch (Exception e) {

							}

							try {
								fromDateValue = dbDateFormat.parse((session
										.getOnwardJourneyDate()));
							} catch (Exception e) {

							}

							try {
								currentTravelDate = dbDateFormat
										.parse((session.getReturnJourneyDate()));

								// Moving the return date forward can make the previous-day arrow
								// visible again once the return date differs from the onward date.
								if (currentTravelDate.equals(today)
										|| currentTravelDate.before(today)) {
									prevDayArrow.setVisibility(View.INVISIBLE);
								} else {
									if(!returnDateValue.equals(fromDateValue)){
										prevDayArrow.setVisibility(View.VISIBLE);
									}else{
										prevDayArrow.setVisibility(View.INVISIBLE);
									}
								}

								formattedDate = displayDateFormat
										.format(currentTravelDate);
							} catch (Exception e) {
							}

							selectedDateView.setText(formattedDate);

							try {
								progressDialog = new ProgressDialog(AvailableRoutesActivity.this);
								progressDialog.setIndeterminate(true);
								progressDialog
										.setMessage(getString(StringIds.loadingMessage));
								progressDialog.setCancelable(false);
								progressDialog.show();
							} catch (Exception e) {
							}
							routeTask = new RouteFetchTask(AvailableRoutesActivity.this);
							routeTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											"GetAvailableRoutes_STax",
											requestBuilder.buildAvailableRoutesRequest(searchMode,
													session.getToCityId(),
													session.getFromCityId(),
													session.getReturnJourneyDate()));
						} else {
							session.saveOnwardJourney(selectedDateString,
									selectedWeekday);
							try {
								returnDateValue = dbDateFormat.parse((session
										.getReturnJourneyDate()));

							} catch (Exception e) {

							}

							try {
								fromDateValue = dbDateFormat.parse((session
										.getOnwardJourneyDate()));
							} catch (Exception e) {

							}

							try {
								// Moving the onward date forward can bring it level with the
								// return date, which hides this arrow.
								if(fromDateValue != null && returnDateValue != null){
									if (fromDateValue.equals(returnDateValue)) {
										nextDayArrow.setVisibility(View.INVISIBLE);
									} else {
										nextDayArrow.setVisibility(View.VISIBLE);
									}
								}
								
								
								currentTravelDate = dbDateFormat
										.parse((session.getOnwardJourneyDate()));

								if (currentTravelDate.equals(today)
										|| currentTravelDate.before(today)) {
									prevDayArrow.setVisibility(View.INVISIBLE);
								} else {
									prevDayArrow.setVisibility(View.VISIBLE);
								}

								formattedDate = displayDateFormat
										.format(currentTravelDate);
								selectedDateView.setText(formattedDate);
							} catch (Exception e) {
							}

							try {
								progressDialog = new ProgressDialog(AvailableRoutesActivity.this);
								progressDialog.setIndeterminate(true);
								progressDialog.setCancelable(false);
								progressDialog
										.setMessage(getString(StringIds.loadingMessage));
								progressDialog.show();
							} catch (Exception e) {
							}
							routeTask = new RouteFetchTask(AvailableRoutesActivity.this);
							routeTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											"GetAvailableRoutes_STax",
											requestBuilder.buildAvailableRoutesRequest(searchMode,
													session.getFromCityId(),
													session.getToCityId(),
													session.getOnwardJourneyDate()));
						}

					} else {
						routeListView.setAdapter(null);
						routeListView.setVisibility(View.GONE);
						emptyMessageView.setVisibility(View.VISIBLE);
						emptyMessageView.setText(getResources().getString(
								StringIds.noInternetConnection));
					}

				} catch (Exception e) {

				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (routeTask != null) {
			// Passing true lets a running post be interrupted. The reference is then dropped.
			routeTask.cancel(true);
			routeTask = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The task is also cancelled when the screen stops for good (it is finishing). A screen that
		// is only stopped keeps its task, so its response is still handled by handleRouteResponse.
		if (isFinishing() && routeTask != null) {
			routeTask.cancel(true);
			routeTask = null;
		}
	}

	/**
	 * Does the network post off the main thread. params[0] is the action name and params[1] is the
	 * request body. It holds the activity only weakly, so a pending task does not keep a closed
	 * screen in memory.
	 */
	private static class RouteFetchTask
			extends
			AsyncTask<String, Void, String> {
		private final WeakReference<AvailableRoutesActivity> activityRef;

		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask makes fields set in the
		 * background step visible to the result step.
		 */
		String type;

		public RouteFetchTask(AvailableRoutesActivity activity) {
			activityRef = new WeakReference<AvailableRoutesActivity>(activity);
		}

		@Override
		protected String doInBackground(String... params) {

			String response;
			type = params[0];

			if (activityRef.get() != null) {
				response = activityRef.get().xmlClient.postRequest(params[0],
						params[1]);
			} else {
				// When the activity has already been collected, an empty string is returned
				// without posting.
				response = "";
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {

			// Runs on the main thread, and AsyncTask skips it for a cancelled task. The reply is
			// delivered only while the activity still exists.
			final AvailableRoutesActivity activity = activityRef.get();

			if (activity != null) {
				activity.handleRouteResponse(type, response);
			}

		}
	}
}
