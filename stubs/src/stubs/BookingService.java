package stubs;

import static stubs.OperatorServer.el;
import static stubs.OperatorServer.esc;
import static stubs.OperatorServer.intParam;
import static stubs.OperatorServer.money;
import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;
import static stubs.OperatorServer.status;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's handlers of the bookings, cancellation and bus-tracking requests
 * (MyBookingActivity, BookingAdapter, TrackMyBusActivity, CancellationActivity,
 * ConfirmCancelActivity), computed from the orders in the Store. A cancellation frees the seats,
 * refunds the share of the fare that the policy rows (Store.refundRules) give for the time left to
 * departure, and marks the leg cancelled (Store.CANCELLED) when none of its seats is left. The
 * ticket page (/Booking/Ticket.aspx) and the bus-tracking page (/Tracking/Bus.aspx) are served here.
 */
public class BookingService {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /** The app's order status codes (OrderStatus) and their labels: 2 and 3 are booked tickets. */
    private static final String[] STATUS_TEXT = {"", "Payment Pending", "Booked", "Partially Cancelled", "Cancelled"};

    public static void register(OperatorServer server) {
        Store store = server.store();

        // The orders of the customer, newest first, when the password is the customer's own.
        server.register("Fetch_MyBookings", params -> {
            Store.User user = store.user(intParam(params, "UserId"));
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            if (user != null && user.password.equals(param(params, "UserPassword"))) {
                for (int i = store.orders.size() - 1; i >= 0; i--) {
                    Store.Order order = store.orders.get(i);
                    if (order.userId == user.id) {
                        reply.append(bookingRow(store, order));
                    }
                }
            }
            return reply.append("</NewDataSet>").toString();
        });

        server.register("GetPassengerJourneyDetail", params -> {
            Store.Order order = leg(store, intParam(params, "PnrNo"));
            if (order == null || order.orderId != intParam(params, "OrderNo") || order.status == 0) {
                return "<NewDataSet>" + row("PassengerJourneyDetail", "PassengerJourneyDetailString", "",
                        "STATUS", 0, "Message", "No passenger details were found for this ticket.") + "</NewDataSet>";
            }
            return "<NewDataSet>" + row("PassengerJourneyDetail", "PassengerJourneyDetailString",
                    passengerDetail(store, order), "STATUS", 1, "Message", "") + "</NewDataSet>";
        });

        // The GPS unit of the bus is a device of its own: the reply points at the plain tracking page.
        server.register("GetBusLocation", params -> {
            Store.Order order = leg(store, intParam(params, "PnrNo"));
            if (order == null || order.orderId != intParam(params, "OrderNo") || order.status != 1) {
                return "<NewDataSet>" + row("BusLocation", "URL", "", "STATUS", 0,
                        "Message", "Bus tracking is available only for booked tickets.") + "</NewDataSet>";
            }
            return "<NewDataSet>" + row("BusLocation", "URL", server.base() + "/Tracking/Bus.aspx?pnr=" + order.pnr,
                    "STATUS", 1, "Message", "") + "</NewDataSet>";
        });

        server.registerPage("/Tracking/Bus.aspx", query -> trackingPage(store, leg(store, intParam(query, "pnr"))));

        server.register("GetCancellationPolicy", params ->
                "<NewDataSet>" + row("GetCancellationPolicy", "CancellationPolicy", policyHtml(store))
                        + status(1, "Success") + "</NewDataSet>");

        // The booked legs of the order of this PNR, found with the e-mail or mobile number it was
        // booked with and the cities and journey date of the PNR's own leg; one row per leg, onward first.
        server.register("CancellationDetails", params -> {
            int pnr = intParam(params, "PnrNo");
            Store.Order found = leg(store, pnr);
            Store.Route trip = found == null ? null : store.route(found.routeId);
            if (found == null || !bookedBy(store, found, param(params, "Email"))
                    || trip.fromCityId != intParam(params, "FromCityId") || trip.toCityId != intParam(params, "ToCityId")
                    || !SearchService.parseDate(found.journeyDate).equals(SearchService.parseDate(param(params, "JourneyDate")))) {
                return "<NewDataSet>" + status(0, "No booking was found for PNR " + param(params, "PnrNo")
                        + " with this e-mail or mobile number.") + "</NewDataSet>";
            }
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            String error = found.status == 0 ? "PNR " + pnr + " is not paid, so there is nothing to cancel."
                    : "PNR " + pnr + " is already cancelled.";
            for (Store.Order order : legs(store, found.orderId)) {
                if (order.status != 1) {
                    continue;
                }
                Store.RefundRule rule = rule(store, order);
                if (rule == null) {
                    error = "PNR " + order.pnr + " can no longer be cancelled: the bus has left.";
                    continue;
                }
                Store.Route route = store.route(order.routeId);
                reply.append(row("CancellationDetails", "FromCityId", route.fromCityId, "ToCityId", route.toCityId,
                        "SubRoute", subRoute(store, route), "PNRNo", order.pnr, "OrderDetailID", detailId(store, order),
                        "M_OrderID", order.orderId, "OrderAmount", money(order.totalFare),
                        "RefundAmount", money(refund(order, order.seats.size(), rule)),
                        "SeatNames", String.join(", ", order.seats), "RefundPer", percent(rule.refundPercent),
                        "JourneyDate", SearchService.parseDate(order.journeyDate).toString(),
                        "CustName", customerName(store, order), "CustMobile", order.mobile,
                        "SeatList", String.join(",", order.seats), "PNRAmount", money(order.totalFare),
                        "TotalPax", order.seats.size()));
            }
            if (!reply.toString().contains("<CancellationDetails>")) {
                return "<NewDataSet>" + status(0, error) + "</NewDataSet>";
            }
            return reply.append(status(1, "Booking found.")).append("</NewDataSet>").toString();
        });

        // The refund of the ticked seats of one leg (or of both legs), nothing cancelled yet.
        server.register("PartialCancellationDetails", params -> {
            List<String> rows = new ArrayList<>();
            String error = partialRow(store, rows, params, "");
            if (error == null && params.containsKey("ReturnPnrNo")) {
                error = partialRow(store, rows, params, "Return");
            }
            if (error != null) {
                return "<NewDataSet>" + status(0, error) + "</NewDataSet>";
            }
            return "<NewDataSet>" + status(1, "Refund details") + String.join("", rows) + "</NewDataSet>";
        });

        // Cancels the seats of the previous details reply: all legs are checked before any is changed.
        server.register("PartialConfirmCancellation", params -> {
            List<String> prefixes = new ArrayList<>(List.of(""));
            if (params.containsKey("ReturnPnrNo")) {
                prefixes.add("Return");
            }
            List<Store.Order> orders = new ArrayList<>();
            List<List<String>> seats = new ArrayList<>();
            for (String prefix : prefixes) {
                Store.Order order = leg(store, intParam(params, prefix + "PnrNo"));
                List<String> cancel = seatList(param(params, prefix + "CancelSeatList"));
                String error = order == null || order.orderId != intParam(params, prefix + "OrderId")
                        || !detailId(store, order).equals(param(params, prefix + "OrderDetailId"))
                        ? "The ticket details do not match PNR " + param(params, prefix + "PnrNo") + "."
                        : checkSeats(store, order, cancel);
                if (error != null) {
                    return "<NewDataSet>" + status(0, error) + "</NewDataSet>";
                }
                orders.add(order);
                seats.add(cancel);
            }
            StringBuilder reply = new StringBuilder("<NewDataSet>").append(status(1, "Cancellation done."));
            for (int i = 0; i < orders.size(); i++) {
                Store.Order order = orders.get(i);
                double refund = cancel(store, order, seats.get(i), rule(store, order));
                reply.append(row("ConfirmCancellation", "Status", 1, "NewPNRNO", "0", "RefundAmount", money(refund),
                        "Message", "Seat(s) " + String.join(", ", seats.get(i)) + " of PNR " + order.pnr + " cancelled."));
            }
            return reply.append(ticketPrint(server, orders.get(0))).append("</NewDataSet>").toString();
        });

        // Cancels whole legs: the onward one (OrderDetailId, PnrNo) and/or the return one.
        server.register("ConfirmCancellation", params -> {
            List<Store.Order> orders = new ArrayList<>();
            for (String prefix : new String[] {"", "Return"}) {
                if (param(params, prefix + "PnrNo").isEmpty()) {
                    continue;
                }
                Store.Order order = leg(store, intParam(params, prefix + "PnrNo"));
                String error = order == null || order.orderId != intParam(params, "OrderId")
                        || !detailId(store, order).equals(param(params, prefix + "OrderDetailId"))
                        ? "The ticket details do not match PNR " + param(params, prefix + "PnrNo") + "."
                        : checkSeats(store, order, order.seats);
                if (error != null) {
                    return "<NewDataSet>" + row("StatusMessage", "StatusMessage", error, "Status", 0, "RefundStatus", 0)
                            + "</NewDataSet>";
                }
                orders.add(order);
            }
            if (orders.isEmpty()) {
                return "<NewDataSet>" + row("StatusMessage", "StatusMessage", "No ticket was chosen to cancel.",
                        "Status", 0, "RefundStatus", 0) + "</NewDataSet>";
            }
            double total = 0;
            List<String> pnrs = new ArrayList<>();
            for (Store.Order order : orders) {
                total += cancel(store, order, new ArrayList<>(order.seats), rule(store, order));
                pnrs.add(String.valueOf(order.pnr));
            }
            return "<NewDataSet>" + row("StatusMessage", "StatusMessage", "Ticket cancelled.", "Status", 1, "RefundStatus", 1)
                    + row("CancellationDetails", "RefundStatusMsg", total > 0
                            ? "Rs " + money(total) + " will be refunded within 7 working days." : "No refund is due.",
                            "StatusMsg", "PNR " + String.join(", ", pnrs) + " cancelled.")
                    + ticketPrint(server, orders.get(0)) + "</NewDataSet>";
        });

        // The ticket of an order as it stands: each leg with its seats, cancelled seats and refund.
        server.registerPage("/Booking/Ticket.aspx", query -> {
            StringBuilder html = new StringBuilder("<html><body><h3>Ticket</h3>");
            for (Store.Order order : legs(store, intParam(query, "order"))) {
                Store.Route route = store.route(order.routeId);
                List<String> cancelled = store.cancelledSeats.getOrDefault(order.pnr, List.of());
                html.append("<p>Order ").append(order.orderId).append(" PNR ").append(order.pnr)
                        .append(" (").append(STATUS_TEXT[statusCode(store, order)]).append(")<br>")
                        .append(esc(subRoute(store, route))).append(", ").append(esc(order.journeyDate))
                        .append(" ").append(route.departure.format(TIME));
                if (order.status == 1) {
                    html.append("<br>Seats ").append(esc(String.join(", ", order.seats)))
                            .append("<br>Fare ").append(money(order.totalFare));
                }
                if (!cancelled.isEmpty()) {
                    html.append("<br>Cancelled seats ").append(esc(String.join(", ", cancelled)))
                            .append("<br>Refund ").append(money(store.refunds.getOrDefault(order.pnr, 0.0)));
                }
                html.append("</p>");
            }
            return html.append("</body></html>").toString();
        });
    }

    private static String bookingRow(Store store, Store.Order order) {
        Store.Route route = store.route(order.routeId);
        Store.Point boarding = point(route.boardingPoints, order.boardingPointId);
        int code = statusCode(store, order);
        return row("MyBookingData", "OrderID", order.orderId, "PNRNo", order.pnr, "OrderStatus", code,
                "CustName", customerName(store, order), "CustEmail", order.email,
                "PNRAmount", Math.round(order.totalFare), "SubRoute", subRoute(store, route),
                "SeatList", String.join(",", order.seats), "JourneyDate", order.journeyDate,
                "CityTime", route.departure.format(TIME), "PickupTime", boarding == null ? "" : boarding.time.format(TIME),
                "PickupName", boarding == null ? "" : boarding.name, "strOrderStatus", STATUS_TEXT[code]);
    }

    /** 1 unpaid, 2 booked, 3 booked with some seats cancelled, 4 cancelled. */
    private static int statusCode(Store store, Store.Order order) {
        if (order.status == Store.CANCELLED) {
            return 4;
        }
        if (order.status != 1) {
            return 1;
        }
        return store.cancelledSeats.containsKey(order.pnr) ? 3 : 2;
    }

    private static String passengerDetail(Store store, Store.Order order) {
        Store.Route route = store.route(order.routeId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < order.seats.size(); i++) {
            String name = i < order.passengerNames.size() ? order.passengerNames.get(i) : order.passengerNames.get(0);
            text.append("Seat ").append(order.seats.get(i)).append(" : ").append(name);
            if (i < order.ages.size()) {
                text.append(" (").append(order.ages.get(i)).append(i < order.genders.size() ? ", " + order.genders.get(i) : "")
                        .append(")");
            }
            text.append("\n");
        }
        Store.Point boarding = point(route.boardingPoints, order.boardingPointId);
        Store.Point dropping = point(route.droppingPoints, order.droppingPointId);
        if (boarding != null) {
            text.append("Boarding : ").append(boarding.name).append(" @ ").append(boarding.time.format(TIME)).append("\n");
        }
        if (dropping != null) {
            text.append("Dropping : ").append(dropping.name).append(" @ ").append(dropping.time.format(TIME)).append("\n");
        }
        return text.append("Bus : ").append(route.busTypeName).toString();
    }

    private static String trackingPage(Store store, Store.Order order) {
        if (order == null || order.status != 1) {
            return "<html><body><h3>Track my bus</h3><p>No bus was found for this ticket.</p></body></html>";
        }
        Store.Route route = store.route(order.routeId);
        LocalDateTime departure = departure(store, order);
        LocalDateTime arrival = departure.plusMinutes(route.durationMinutes);
        LocalDateTime now = LocalDateTime.now();
        String from = store.city(route.fromCityId).name;
        String to = store.city(route.toCityId).name;
        String where;
        if (now.isBefore(departure)) {
            where = "The bus has not left " + from + " yet. It leaves at " + route.departure.format(TIME) + " on "
                    + order.journeyDate + ".";
        } else if (now.isBefore(arrival)) {
            long done = Duration.between(departure, now).toMinutes() * 100 / route.durationMinutes;
            where = "The bus is on its way from " + from + " to " + to + ": about " + done + "% of the journey done. "
                    + "It reaches " + to + " at " + arrival.toLocalTime().format(TIME) + ".";
        } else {
            where = "The bus reached " + to + " at " + arrival.toLocalTime().format(TIME) + " on "
                    + arrival.toLocalDate().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + ".";
        }
        return "<html><body><h3>Track my bus</h3><p>PNR " + order.pnr + ", " + esc(from + " - " + to) + ", "
                + esc(route.busTypeName) + "</p><p>" + esc(where) + "</p></body></html>";
    }

    private static String policyHtml(Store store) {
        StringBuilder html = new StringBuilder("<h3>Cancellation policy</h3><table border=\"1\">"
                + "<tr><th>Cancelled</th><th>Refund</th></tr>");
        int previous = -1;
        for (Store.RefundRule rule : store.refundRules) {
            String when = previous < 0 ? rule.hoursBefore + " hours or more before departure"
                    : rule.hoursBefore > 0 ? rule.hoursBefore + " to " + previous + " hours before departure"
                    : "Less than " + previous + " hours before departure";
            html.append("<tr><td>").append(when).append("</td><td>")
                    .append(rule.refundPercent > 0 ? percent(rule.refundPercent) + "% of the fare" : "No refund")
                    .append("</td></tr>");
            previous = rule.hoursBefore;
        }
        return html.append("</table><p>A ticket cannot be cancelled after departure.</p>").toString();
    }

    /** One CancellationDetails row of the ticked seats of a leg; an error text when they can't be cancelled. */
    private static String partialRow(Store store, List<String> rows, Map<String, String> params, String prefix) {
        Store.Order found = leg(store, intParam(params, prefix + "PnrNo"));
        String email = param(params, prefix.isEmpty() ? "Email" : "ReturnEmail");
        if (found == null || !bookedBy(store, found, email)) {
            return "No booking was found for PNR " + param(params, prefix + "PnrNo") + " with this e-mail or mobile number.";
        }
        // the leg of this order that runs from this city on this date (the PNR typed may be the other leg's)
        Store.Order order = found;
        LocalDate date = SearchService.parseDate(param(params, prefix + "JourneyDate"));
        for (Store.Order leg : legs(store, found.orderId)) {
            if (store.route(leg.routeId).fromCityId == intParam(params, prefix + "SourceCityId")
                    && SearchService.parseDate(leg.journeyDate).equals(date)) {
                order = leg;
            }
        }
        List<String> seats = seatList(param(params, prefix + "SeatList"));
        String error = checkSeats(store, order, seats);
        if (error != null) {
            return error;
        }
        Store.RefundRule rule = rule(store, order);
        rows.add(row("CancellationDetails", "Cancel_SeatList", String.join(",", seats), "PNRNo", order.pnr,
                "M_OrderID", order.orderId, "OrderID", order.orderId, "OrderDetailID", detailId(store, order),
                "CustID", order.userId, "RefundAmount", money(refund(order, seats.size(), rule)),
                "RefundPer", percent(rule.refundPercent)));
        return null;
    }

    /** Null when these seats of the leg can be cancelled now, else the reason. */
    private static String checkSeats(Store store, Store.Order order, List<String> seats) {
        if (order.status != 1) {
            return "PNR " + order.pnr + (order.status == 0 ? " is not paid." : " is already cancelled.");
        }
        if (seats.isEmpty()) {
            return "Please select the seats to cancel.";
        }
        for (String seat : seats) {
            if (!order.seats.contains(seat)) {
                return "Seat " + seat + " is not booked on PNR " + order.pnr + ".";
            }
        }
        if (rule(store, order) == null) {
            return "PNR " + order.pnr + " can no longer be cancelled: the bus has left.";
        }
        return null;
    }

    /** Frees the seats, records them and their refund; the leg is cancelled when no seat is left. */
    private static double cancel(Store store, Store.Order order, List<String> seats, Store.RefundRule rule) {
        double refund = refund(order, seats.size(), rule);
        double share = order.totalFare / order.seats.size() * seats.size();
        Map<String, String> booked = store.bookedSeats(order.routeId, order.journeyDate);
        store.cancelledSeats.computeIfAbsent(order.pnr, key -> new ArrayList<>()).addAll(seats);
        store.refunds.merge(order.pnr, refund, Double::sum);
        for (String seat : seats) {
            booked.remove(seat);
        }
        if (seats.size() >= order.seats.size()) {
            order.status = Store.CANCELLED;
            return refund;
        }
        for (String seat : seats) {
            int i = order.seats.indexOf(seat);
            order.seats.remove(i);
            removeAt(order.genders, i);
            removeAt(order.ages, i);
            if (order.passengerNames.size() > 1) {
                removeAt(order.passengerNames, i);
            }
        }
        order.totalFare -= share;
        return refund;
    }

    private static void removeAt(List<String> list, int i) {
        if (i < list.size()) {
            list.remove(i);
        }
    }

    private static double refund(Store.Order order, int seats, Store.RefundRule rule) {
        if (order.seats.isEmpty()) {
            return 0;
        }
        return Math.round(order.totalFare / order.seats.size() * seats * rule.refundPercent) / 100.0;
    }

    /** The policy row for the time left to departure; null once the bus has left. */
    private static Store.RefundRule rule(Store store, Store.Order order) {
        long minutes = Duration.between(LocalDateTime.now(), departure(store, order)).toMinutes();
        if (minutes < 0) {
            return null;
        }
        for (Store.RefundRule rule : store.refundRules) {
            if (minutes >= rule.hoursBefore * 60L) {
                return rule;
            }
        }
        return null;
    }

    private static LocalDateTime departure(Store store, Store.Order order) {
        return LocalDateTime.of(SearchService.parseDate(order.journeyDate), store.route(order.routeId).departure);
    }

    private static String ticketPrint(OperatorServer server, Store.Order order) {
        return "<TicketPrint>" + el("TicketPrint", server.base() + "/Booking/Ticket.aspx?order=" + order.orderId)
                + "</TicketPrint>";
    }

    /** The leg (order of one PNR). */
    private static Store.Order leg(Store store, int pnr) {
        for (Store.Order order : store.orders) {
            if (order.pnr == pnr && pnr != 0) {
                return order;
            }
        }
        return null;
    }

    /** The legs of one order number, onward first. */
    private static List<Store.Order> legs(Store store, int orderId) {
        List<Store.Order> legs = new ArrayList<>();
        for (Store.Order order : store.orders) {
            if (order.orderId == orderId) {
                legs.add(order);
            }
        }
        return legs;
    }

    /** The order detail id of a leg: its order number and its place in the order. */
    private static String detailId(Store store, Store.Order order) {
        return order.orderId + "0" + (legs(store, order.orderId).indexOf(order) + 1);
    }

    private static boolean bookedBy(Store store, Store.Order order, String login) {
        Store.User user = store.user(order.userId);
        return !login.isEmpty() && (login.equalsIgnoreCase(order.email) || login.equals(order.mobile)
                || user != null && (login.equalsIgnoreCase(user.email) || login.equals(user.mobile)));
    }

    private static String customerName(Store store, Store.Order order) {
        Store.User user = store.user(order.userId);
        return !order.passengerNames.isEmpty() ? order.passengerNames.get(0) : user == null ? "" : user.name;
    }

    private static String subRoute(Store store, Store.Route route) {
        return store.city(route.fromCityId).name + " - " + store.city(route.toCityId).name;
    }

    private static Store.Point point(List<Store.Point> points, int id) {
        for (Store.Point point : points) {
            if (point.id == id) {
                return point;
            }
        }
        return points.isEmpty() ? null : points.get(0);
    }

    private static List<String> seatList(String text) {
        List<String> seats = new ArrayList<>();
        for (String seat : Arrays.asList(text.split(","))) {
            if (!seat.trim().isEmpty()) {
                seats.add(seat.trim());
            }
        }
        return seats;
    }

    private static String percent(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
