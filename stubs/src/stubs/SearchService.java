package stubs;

import static stubs.OperatorServer.money;
import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The stand-in server's handlers of the search, seat-layout and boarding/dropping requests. */
public class SearchService {
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    public static void register(OperatorServer server) {
        Store store = server.store();

        // The day's buses from FromCityId to ToCityId on JourneyDate (dd-MM-yyyy); none for a past date.
        server.register("GetAvailableRoutes_STax", params -> {
            LocalDate date = parseDate(param(params, "JourneyDate"));
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            if (date != null && !date.isBefore(LocalDate.now())) {
                String day = date.format(DATE);
                for (Store.Route route : store.routes) {
                    if (route.fromCityId == OperatorServer.intParam(params, "FromCityId")
                            && route.toCityId == OperatorServer.intParam(params, "ToCityId")) {
                        reply.append(routeRow(store, route, day));
                    }
                }
            }
            return reply.append("</NewDataSet>").toString();
        });

        // The seat layout of the trip, each seat with its fare and whether it is still free.
        server.register("GetSeatArrangementDetails_STax", params -> {
            String tripId = param(params, "TripId");
            Store.Route route = route(store, tripId, OperatorServer.intParam(params, "CompanyId"));
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            if (route != null) {
                Map<String, String> booked = store.bookedSeats(route.id, tripDate(tripId));
                for (Store.Seat seat : route.seats) {
                    String gender = booked.get(seat.seatNo);
                    boolean ladies = gender == null ? seat.ladies : gender.equalsIgnoreCase("F");
                    reply.append(row("ITSSeatDetails", "SeatID", seat.id, "SeatNo", seat.seatNo, "UpLowBerth", seat.deck,
                            "Row", seat.row, "Column", seat.column, "RowSpan", seat.rowSpan, "ColumnSpan", seat.columnSpan,
                            "BlockType", 0, "SeatType", seat.seatType, "SeatCategory", seat.seatType,
                            "IsLadiesSeat", ladies ? "Y" : "N", "Available", gender == null ? "Y" : "N", "IsLowPrice", 0,
                            "SeatRate", money(route.fare(seat.seatType)), "BaseFare", money(route.baseFares[seat.seatType]),
                            "ServiceTax", money(route.serviceTax(seat.seatType)), "TotalFare", money(route.fare(seat.seatType)),
                            "Surcharges", route.surcharge, "StrMsg", ""));
                }
            }
            return reply.append("</NewDataSet>").toString();
        });

        server.register("GetBoardingDropDetails", params -> {
            Store.Route route = route(store, param(params, "TripId"), OperatorServer.intParam(params, "CompanyId"));
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            if (route != null) {
                for (List<Store.Point> points : List.of(route.boardingPoints, route.droppingPoints)) {
                    for (Store.Point point : points) {
                        reply.append(row("GetBoardingPointDetails", "PickUpTime", point.time.format(TIME),
                                "PickUpID", point.id, "PickUpAddress", point.address, "PickUpName", point.name,
                                "PickupPhone", point.phone, "PSI_departTime", point.time.format(TIME),
                                "PickupDrop", point.type, "Latitude", point.latitude, "Longitude", point.longitude));
                    }
                }
            }
            return reply.append("</NewDataSet>").toString();
        });
    }

    private static String routeRow(Store store, Store.Route route, String day) {
        boolean ac = route.busType != 3;
        String[] rate = new String[6];
        String[] tax = new String[6];
        String[] base = new String[6];
        for (int type = 0; type < 2; type++) {
            int slot = (ac ? 0 : 3) + type;
            rate[slot] = money(route.baseFares[type] > 0 ? route.fare(type) : 0);
            tax[slot] = money(route.baseFares[type] > 0 ? route.serviceTax(type) : 0);
            base[slot] = money(route.baseFares[type]);
        }
        for (int slot = 0; slot < 6; slot++) {
            if (rate[slot] == null) {
                rate[slot] = tax[slot] = base[slot] = money(0);
            }
        }
        String from = store.city(route.fromCityId).name;
        String to = store.city(route.toCityId).name;
        return row("AllRouteBusLists", "CompanyID", route.companyId, "CompanyName", route.companyName,
                "FromCityId", route.fromCityId, "FromCityName", from, "ToCityId", route.toCityId, "ToCityName", to,
                "RouteID", route.id, "RouteTimeID", route.routeTimeId, "RouteName", from + " - " + to,
                "RouteTime", route.departure.format(TIME), "CityTime", route.departure.format(TIME),
                "ArrivalTime", route.arrival().format(TIME), "BusType", route.busType, "BusTypeName", route.busTypeName,
                "BookingDate", day, "ArrangementID", route.arrangementId, "ArrangementName", route.arrangementName,
                "AcSeatRate", rate[0], "AcSleeperRate", rate[1], "AcSlumberRate", rate[2],
                "NonAcSeatRate", rate[3], "NonAcSleeperRate", rate[4], "NonAcSlumberRate", rate[5],
                "BoardingPoints", points(route.boardingPoints), "DroppingPoints", points(route.droppingPoints),
                "EmptySeats", store.emptySeats(route, day), "ReferenceNumber", Store.tripId(route, day),
                "RouteAmenities", route.amenities,
                "AcSeatServiceTax", tax[0], "AcSlpServiceTax", tax[1], "AcSlmbServiceTax", tax[2],
                "NonAcSeatServiceTax", tax[3], "NonAcSlpServiceTax", tax[4], "NonAcSlmbServiceTax", tax[5],
                "BaseAcSeat", base[0], "BaseAcSlp", base[1], "BaseAcSlmb", base[2],
                "BaseNonAcSeat", base[3], "BaseNonAcSlp", base[4], "BaseNonAcSlmb", base[5],
                "ServiceTax", money(route.serviceTaxPercent), "ServiceTaxRoundUp", "0", "IsIncludeTax", 1,
                "BusSeatType", route.seats.get(0).seatType, "IsSameDay", route.arrivesNextDay() ? 1 : 0);
    }

    /** "id|name|time#id|name|time..." */
    private static String points(List<Store.Point> points) {
        StringBuilder text = new StringBuilder();
        for (Store.Point point : points) {
            text.append(text.length() > 0 ? "#" : "").append(point.id).append('|').append(point.name).append('|')
                    .append(point.time.format(TIME));
        }
        return text.toString();
    }

    /** The route of a trip id "routeId_dd-MM-yyyy" (see Store.tripId), or of a bare route id. */
    public static Store.Route route(Store store, String tripId) {
        try {
            int end = tripId.indexOf('_');
            return store.route(Integer.parseInt(end < 0 ? tripId : tripId.substring(0, end)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The route of a trip id when the operator's company runs it, else null. */
    private static Store.Route route(Store store, String tripId, int companyId) {
        Store.Route route = route(store, tripId);
        return route != null && route.companyId == companyId ? route : null;
    }

    /** The journey date (dd-MM-yyyy) of a trip id, "" when it has none. */
    public static String tripDate(String tripId) {
        int end = tripId.indexOf('_');
        return end < 0 ? "" : tripId.substring(end + 1);
    }

    /** A date written dd-MM-yyyy (or yyyy-MM-dd), null when it is neither. */
    public static LocalDate parseDate(String text) {
        for (DateTimeFormatter format : new DateTimeFormatter[] {DATE, DateTimeFormatter.ISO_LOCAL_DATE}) {
            try {
                return LocalDate.parse(text, format);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
