package stubs;

import static stubs.OperatorServer.esc;
import static stubs.OperatorServer.intParam;
import static stubs.OperatorServer.money;
import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's handlers of the payment requests: coupons, seat blocks, orders, the pass
 * payment with its OTP, and the payment gateway stand-in page, which answers unpaid (back to its
 * cancel page, order left unpaid) unless a test has called Store.payNextOrder().
 */
public class PaymentService {
    public static void register(OperatorServer server) {
        Store store = server.store();

        server.register("FetchDefaultDiscountCoupon", params ->
                row("DefaultDiscountCoupon", "CouponCode", store.defaultCoupon));

        // One DefaultDiscountCoupon element per leg, priced from the route's own fares; an unknown
        // code is refused with a message and no discount.
        server.register("ApplyDiscountCoupon", params -> {
            String code = param(params, "CouponCode");
            Double percent = code.isEmpty() ? Double.valueOf(0) : store.coupons.get(code.toUpperCase());
            String message = code.isEmpty() ? "" : percent == null ? "Invalid coupon code " + code
                    : "Coupon " + code.toUpperCase() + " applied: " + percent.intValue() + "% off the base fare";
            String used = percent == null || code.isEmpty() ? "" : code.toUpperCase();
            StringBuilder reply = new StringBuilder();
            reply.append(leg(store, 1, param(params, "OnwardTripCode"), intParam(params, "OnwardPassengerCount"),
                    percent == null ? 0 : percent, used, message));
            if (intParam(params, "BookingMode") == 2) {
                reply.append(leg(store, 2, param(params, "ReturnTripCode"), intParam(params, "ReturnPassengerCount"),
                        percent == null ? 0 : percent, used, message));
            }
            return reply.toString();
        });

        // Holds the seats of one leg for this customer; fails for a seat booked or held by someone else.
        server.register("BlockSeatV2", params -> {
            String tripId = param(params, "ReferenceNumber");
            Store.Route route = SearchService.route(store, tripId);
            String date = SearchService.tripDate(tripId);
            String email = param(params, "Email");
            Store.SeatBlock block = new Store.SeatBlock();
            List<String> taken = new ArrayList<>();
            for (String entry : param(params, "SeatList").split("\\|")) {
                String[] parts = entry.split(",");
                String seat = parts[0].trim();
                if (seat.isEmpty()) {
                    continue;
                }
                if (route == null || route.seat(seat) == null || store.bookedSeats(route.id, date).containsKey(seat)
                        || heldByOther(store, route.id, date, seat, email)) {
                    taken.add(seat);
                }
                block.seats.add(seat);
                block.genders.add(parts.length > 1 ? parts[1].trim() : "M");
            }
            if (route == null || block.seats.isEmpty() || !taken.isEmpty()) {
                return row("ITSBlockSeatV2", "BlockID", 0, "Status", 0,
                        "Message", taken.isEmpty() ? "No seats to block" : "Seat(s) " + String.join(", ", taken) + " already booked");
            }
            store.seatBlocks.removeIf(old -> old.orderId == 0 && old.routeId == route.id && old.date.equals(date)
                    && old.email.equalsIgnoreCase(email));
            block.blockId = store.nextBlockId++;
            block.routeId = route.id;
            block.date = date;
            block.email = email;
            store.seatBlocks.add(block);
            return row("ITSBlockSeatV2", "BlockID", block.blockId, "Status", 1, "Message", "Seats blocked");
        });

        // Creates the unpaid order of the blocked seats (one Order per leg, one order number) and
        // returns the gateway address; a guest gets an account whose password logs them in.
        server.register("Insert_Order", params -> {
            List<Store.Order> legs = new ArrayList<>();
            String error = addLeg(store, params, "Onward", legs);
            if (error == null && params.containsKey("ReturnReferenceNumber")) {
                error = addLeg(store, params, "Return", legs);
            }
            if (error != null) {
                return row("Insert_Order", "OrderNo", 0, "PGURL", "", "StatusMessage", error, "Password", "");
            }
            String password = guestPassword(store, params);
            int orderId = confirmLegs(store, legs, intParam(params, "UserId"), param(params, "Email"));
            for (int i = 0; i < legs.size(); i++) {
                legs.get(i).discount = OperatorServer.doubleParam(params, (i == 0 ? "Onward" : "Return") + "DiscountAmount");
            }
            return row("Insert_Order", "OrderNo", orderId, "PGURL", server.base() + "/Payment/Gateway.aspx?order=" + orderId,
                    "StatusMessage", "Order created", "Password", password);
        });

        // The pass named by CardNo: its OTP (sent to the customer) and its balance.
        server.register("B2C_CheckValidConfirmPass", params -> {
            String card = param(params, "CardNo");
            Store.User holder = passHolder(store, card, intParam(params, "UserId"));
            if (holder == null) {
                return row("CheckValidConfirmPass", "CardNo", card, "IsValid", 0, "StatusMsg", "Invalid pass number " + card);
            }
            String otp = store.passOtps.computeIfAbsent(card, key -> otp(key));
            double total = OperatorServer.doubleParam(params, "TotalFare");
            return row("CheckValidConfirmPass", "CardNo", card, "CardID", card, "OTP", otp, "IsValid", 1,
                    "IsPrepaidCard", 1, "BaseFare", money(OperatorServer.doubleParam(params, "TotalBaseFare")),
                    "ServiceTax", "0", "RoundUP", "0", "CardPayableAmount", money(total), "CardOriginalAmount", money(total),
                    "DiscountRechrgeWise", "0", "TotalNetAmount", money(total),
                    "StatusMsg", "OTP sent to the pass holder's mobile number", "CCM_Balance", money(store.walletBalance(holder.id)));
        });

        server.register("GetCardCustomerResendOTP", params -> {
            String card = param(params, "CardNo");
            if (passHolder(store, card, intParam(params, "UserId")) == null) {
                return row("ResendOTP", "StatusMessage", "Invalid pass number " + card);
            }
            store.passOtps.computeIfAbsent(card, key -> otp(key));
            return row("ResendOTP", "StatusMessage", "OTP sent again to the pass holder's mobile number");
        });

        // Books the blocked seats against the pass balance and returns the ticket page.
        server.register("Insert_ConfirmPassBooking", params -> {
            String card = param(params, "OnwardCardNo");
            Store.User holder = passHolder(store, card, intParam(params, "UserId"));
            Double balance = holder == null ? null : store.walletBalance(holder.id);
            double total = OperatorServer.doubleParam(params, "TotalPayable");
            if (balance == null || balance < total) {
                return row("Insert_Order_Card", "OrderNo", "", "M_OrderID", "", "PGURL", "", "Status", 0,
                        "StatusMessage", balance == null ? "Invalid pass number " + card : "Insufficient pass balance");
            }
            List<Store.Order> legs = new ArrayList<>();
            String error = addLeg(store, params, "Onward", legs);
            if (error == null && params.containsKey("ReturnReferenceNumber")) {
                error = addLeg(store, params, "Return", legs);
            }
            if (error != null) {
                return row("Insert_Order_Card", "OrderNo", "", "M_OrderID", "", "PGURL", "", "Status", 0, "StatusMessage", error);
            }
            int orderId = confirmLegs(store, legs, intParam(params, "UserId"), param(params, "Email"));
            store.addWalletTransaction(holder.id, false, total, "Ticket, order " + orderId, LocalDateTime.now());
            store.passOtps.remove(card);
            pay(store, orderId);
            return row("Insert_Order_Card", "OrderNo", orderId, "M_OrderID", orderId,
                    "PGURL", server.base() + "/Payment/Ticket.aspx?order=" + orderId, "Status", 1, "StatusMessage", "Booking confirmed");
        });

        // The gateway stand-in: unpaid unless a test asked for a paid answer; then it goes on to
        // the ticket page (order paid, seats booked), else to its cancel page (order left unpaid).
        server.registerPage("/Payment/Gateway.aspx", query -> {
            int orderId = intParam(query, "order");
            boolean known = !orders(store, orderId).isEmpty();
            String next;
            if (known && store.gatewayPaysNext) {
                store.gatewayPaysNext = false;
                pay(store, orderId);
                next = server.base() + "/Payment/Ticket.aspx?order=" + orderId;
            } else {
                store.seatBlocks.removeIf(block -> block.orderId == orderId && orderId != 0);
                next = server.base() + "/Payment/Cancel.aspx?order=" + orderId;
            }
            return OperatorServer.redirectPage("Order " + orderId, next);
        });

        server.registerPage("/Payment/Cancel.aspx", query ->
                "<html><body><h3>Transaction cancelled</h3><p>Order " + intParam(query, "order")
                        + " was not paid.</p></body></html>");

        server.registerPage("/Payment/Ticket.aspx", query -> {
            int orderId = intParam(query, "order");
            StringBuilder html = new StringBuilder("<html><body><h3>Ticket</h3>");
            for (Store.Order order : orders(store, orderId)) {
                if (order.status != 1) {
                    continue;
                }
                Store.Route route = store.route(order.routeId);
                html.append("<p>Order ").append(order.orderId).append(" PNR ").append(order.pnr).append("<br>")
                        .append(esc(store.city(route.fromCityId).name)).append(" To ").append(esc(store.city(route.toCityId).name))
                        .append(", ").append(esc(order.journeyDate)).append("<br>Seats ").append(esc(String.join(", ", order.seats)))
                        .append("<br>Fare ").append(money(order.totalFare)).append("</p>");
            }
            return html.append("</body></html>").toString();
        });
    }

    private static String leg(Store store, int journeyType, String tripId, int passengers, double percent, String code,
            String message) {
        Store.Route route = SearchService.route(store, tripId);
        int seatType = route != null && route.busType == 2 ? 1 : 0;
        double base = route == null ? 0 : route.baseFares[seatType] * passengers;
        double discount = Math.round(base * percent) / 100.0;
        double tax = route == null ? 0 : Math.round((base - discount) * route.serviceTaxPercent) / 100.0;
        double payable = base - discount + tax;
        return row("DefaultDiscountCoupon", "JourneyType", journeyType, "CouponId", code.isEmpty() ? 0 : code.hashCode() & 0xffff,
                "CouponCode", code, "TotalBaseFare", money(base - discount), "TotalStaxWithOutRoundUp", money(tax),
                "TotalStax", money(tax), "Totalpayableamount", money(payable), "TotalDiscount", money(discount),
                "STaxRoundUpAmount", "0", "BaseFareList", money(base - discount), "ServiceTaxList", code,
                "RoundUpList", percent > 0 ? "Percent" : "", "SeatStringPara", message, "CouponMsg", message,
                "DiscountStatus", percent > 0 ? 1 : 0);
    }

    /** Adds the leg whose seats this customer holds; an error text when they hold none of them. */
    private static String addLeg(Store store, Map<String, String> params, String prefix, List<Store.Order> legs) {
        return addOrder(store, params, param(params, prefix + "ReferenceNumber"), param(params, prefix + "SeatList"),
                param(params, prefix + "Names"), param(params, prefix + "Ages"), OperatorServer.doubleParam(params, prefix + "TotalAmount"),
                intParam(params, prefix + "BoardingPointId"), intParam(params, prefix + "DroppingPointId"), legs);
    }

    /**
     * The pass is the customer's wallet: its number is the wallet id GetVerifyWalletAccount gives,
     * and only its owner may pay with it.
     */
    private static Store.User passHolder(Store store, String card, int userId) {
        for (Store.User user : store.users) {
            if (card.equals(user.walletId) && user.id == userId) {
                return user;
            }
        }
        return null;
    }

    private static String addOrder(Store store, Map<String, String> params, String tripId, String seatList, String names,
            String ages, double total, int boardingPointId, int droppingPointId, List<Store.Order> legs) {
        Store.Route route = SearchService.route(store, tripId);
        String date = SearchService.tripDate(tripId);
        Store.Order order = new Store.Order();
        for (String entry : seatList.split("\\|")) {
            String[] parts = entry.split(",");
            if (!parts[0].trim().isEmpty()) {
                order.seats.add(parts[0].trim());
                order.genders.add(parts.length > 1 ? parts[1].trim() : "M");
            }
        }
        if (route == null || order.seats.isEmpty() || block(store, route.id, date, order.seats, param(params, "Email")) == null) {
            return "The seats are no longer held, please select them again";
        }
        order.routeId = route.id;
        order.journeyDate = date;
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                order.passengerNames.add(name.trim());
            }
        }
        for (String age : ages.split(",")) {
            if (!age.trim().isEmpty()) {
                order.ages.add(age.trim());
            }
        }
        if (order.passengerNames.isEmpty()) {
            order.passengerNames.add(param(params, "Name"));
        }
        order.boardingPointId = boardingPointId;
        order.droppingPointId = droppingPointId;
        int seatType = route.busType == 2 ? 1 : 0;
        order.baseFare = route.baseFares[seatType] * order.seats.size();
        order.serviceTax = route.serviceTax(seatType) * order.seats.size();
        order.totalFare = total;
        order.email = param(params, "Email");
        order.mobile = param(params, "Mobile");
        legs.add(order);
        return null;
    }

    /** Gives the legs one order number and their own PNRs, unpaid; their seat blocks now belong to the order. */
    private static int confirmLegs(Store store, List<Store.Order> legs, int userId, String email) {
        int orderId = store.nextOrderId++;
        Store.User user = store.userByLogin(email);
        for (Store.Order order : legs) {
            order.orderId = orderId;
            order.pnr = store.nextPnr++;
            order.userId = userId > 0 ? userId : user == null ? 0 : user.id;
            order.created = LocalDateTime.now();
            block(store, order.routeId, order.journeyDate, order.seats, email).orderId = orderId;
            store.orders.add(order);
        }
        return orderId;
    }

    /** Marks the order paid and booked: its held seats become booked seats. */
    private static void pay(Store store, int orderId) {
        for (Store.Order order : orders(store, orderId)) {
            order.status = 1;
            order.paymentStatus = 1;
            Map<String, String> booked = store.bookedSeats(order.routeId, order.journeyDate);
            for (int i = 0; i < order.seats.size(); i++) {
                booked.put(order.seats.get(i), order.genders.get(i));
            }
        }
        store.seatBlocks.removeIf(block -> block.orderId == orderId);
    }

    /** A guest (no account with this e-mail yet) gets one, and the order reply carries its password. */
    private static String guestPassword(Store store, Map<String, String> params) {
        if (intParam(params, "UserId") > 0 || store.userByLogin(param(params, "Email")) != null) {
            return "";
        }
        String password = "G" + (100000 + Math.abs(param(params, "Email").hashCode()) % 900000);
        Store.User user = store.addUser(param(params, "Name"), param(params, "Email"), param(params, "Mobile"), password, "");
        user.verified = true;
        return password;
    }

    private static Store.SeatBlock block(Store store, int routeId, String date, List<String> seats, String email) {
        for (Store.SeatBlock block : store.seatBlocks) {
            if (block.routeId == routeId && block.date.equals(date) && block.seats.containsAll(seats)
                    && block.email.equalsIgnoreCase(email)) {
                return block;
            }
        }
        return null;
    }

    private static boolean heldByOther(Store store, int routeId, String date, String seat, String email) {
        for (Store.SeatBlock block : store.seatBlocks) {
            if (block.routeId == routeId && block.date.equals(date) && block.seats.contains(seat)
                    && (block.orderId != 0 || !block.email.equalsIgnoreCase(email))) {
                return true;
            }
        }
        return false;
    }

    private static List<Store.Order> orders(Store store, int orderId) {
        List<Store.Order> list = new ArrayList<>();
        for (Store.Order order : store.orders) {
            if (order.orderId == orderId) {
                list.add(order);
            }
        }
        return list;
    }

    private static String otp(String card) {
        return String.valueOf(100000 + Math.abs((card + System.nanoTime()).hashCode()) % 900000);
    }
}
