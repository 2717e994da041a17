package com.galnofen.itshktravels.bookings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import stubs.Store;

/** Paid orders made straight in the stand-in's store (the payment screens make them in the app). */
final class BookingFixtures {
    private BookingFixtures() {
    }

    /** A paid leg of the next order number (or of the given one) on the route, some days ahead. */
    static Store.Order paidLeg(Store store, int orderId, int routeId, int daysAhead, Store.User user, String... seats) {
        Store.Order order = new Store.Order();
        order.orderId = orderId;
        order.pnr = store.nextPnr++;
        order.userId = user.id;
        order.routeId = routeId;
        order.journeyDate = LocalDate.now().plusDays(daysAhead).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        for (String seat : seats) {
            order.seats.add(seat);
            order.genders.add("M");
            order.ages.add("30");
            order.passengerNames.add("Passenger " + seat);
            store.bookedSeats(routeId, order.journeyDate).put(seat, "M");
        }
        Store.Route route = store.route(routeId);
        order.boardingPointId = route.boardingPoints.get(0).id;
        order.droppingPointId = route.droppingPoints.get(0).id;
        order.totalFare = 400 * seats.length;
        order.status = 1;
        order.paymentStatus = 1;
        order.email = user.email;
        order.mobile = user.mobile;
        order.created = LocalDateTime.now();
        store.orders.add(order);
        return order;
    }
}
