package stubs;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's own data, in memory, made fresh for each server: cities, routes with fares,
 * seat layouts and boarding/dropping points, seats booked per route and date, the app settings,
 * banners, users, orders and wallet transactions. Seeded the same way every time. Handlers compute
 * their replies from it; tests may read and change any of it.
 */
public class Store {

    public static class City {
        public int id;
        public String name;
        public int orderBy;

        public City(int id, String name, int orderBy) {
            this.id = id;
            this.name = name;
            this.orderBy = orderBy;
        }
    }

    /** A boarding (type 1) or dropping (type 2) point of a route. */
    public static class Point {
        public int id;
        public int type;
        public String name;
        public String address;
        public LocalTime time;
        public String phone;
        public String latitude;
        public String longitude;
    }

    /** One cell of a seat layout; seatType 0 = seater, 1 = sleeper; deck "LB" (lower) or "UB" (upper). */
    public static class Seat {
        public int id;
        public String seatNo;
        public String deck;
        public int row;
        public int column;
        public int rowSpan;
        public int columnSpan;
        public int seatType;
        public boolean ladies;
    }

    /** A daily bus between two cities. busType 1 = AC seater, 2 = AC sleeper, 3 = non-AC seater. */
    public static class Route {
        public int id;
        public int routeTimeId;
        public int companyId;
        public String companyName;
        public int fromCityId;
        public int toCityId;
        public LocalTime departure;
        public int durationMinutes;
        public int busType;
        public String busTypeName;
        public int arrangementId;
        public String arrangementName;
        /** Fare before service tax of one seat of each seat type (index = seatType). */
        public double[] baseFares = new double[2];
        public double serviceTaxPercent;
        /** Surcharge of each seat as the seat layout reports it. */
        public String surcharge = "0";
        public String amenities;
        public final List<Seat> seats = new ArrayList<>();
        public final List<Point> boardingPoints = new ArrayList<>();
        public final List<Point> droppingPoints = new ArrayList<>();
        /** Seats (seat number -> gender M/F) taken on every date before any booking of this server. */
        public final Map<String, String> regularBookings = new LinkedHashMap<>();

        public LocalTime arrival() {
            return departure.plusMinutes(durationMinutes);
        }

        public boolean arrivesNextDay() {
            return departure.toSecondOfDay() + durationMinutes * 60L >= 24 * 3600L;
        }

        public double serviceTax(int seatType) {
            return Math.round(baseFares[seatType] * serviceTaxPercent) / 100.0;
        }

        public double fare(int seatType) {
            return baseFares[seatType] + serviceTax(seatType);
        }

        public Seat seat(String seatNo) {
            for (Seat seat : seats) {
                if (seat.seatNo.equalsIgnoreCase(seatNo)) {
                    return seat;
                }
            }
            return null;
        }
    }

    /** A banner or slide: type 1 promo dialog, 2 splash slides, 3 gallery, 4 home banner. */
    public static class Banner {
        public int id;
        public int type;
        public String imageUrl;
        public LocalDate startDate;
        public LocalDate endDate;
        public int durationSeconds;
    }

    public static class IdProof {
        public String id;
        public String name;

        public IdProof(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class SeatColors {
        public int id;
        public String available;
        public String booked;
        public String ladies;
        public String selected;
    }

    public static class User {
        public int id;
        public String name;
        public String email;
        public String mobile;
        public String password;
        public String gender;
        public boolean verified;
        public String verificationCode;
        public String walletId;
    }

    /** A booking of one leg; status and paymentStatus are set by the handlers of payment and bookings. */
    public static class Order {
        public int orderId;
        public int pnr;
        public int userId;
        public int routeId;
        public String journeyDate;
        public final List<String> seats = new ArrayList<>();
        public final List<String> passengerNames = new ArrayList<>();
        public final List<String> genders = new ArrayList<>();
        public final List<String> ages = new ArrayList<>();
        public int boardingPointId;
        public int droppingPointId;
        public double baseFare;
        public double serviceTax;
        public double discount;
        public double totalFare;
        public int status;
        public int paymentStatus;
        public String email;
        public String mobile;
        public LocalDateTime created;
    }

    public static class WalletTransaction {
        public int userId;
        public LocalDateTime date;
        public boolean credit;
        public double amount;
        public String details;
        public double balance;
    }

    // ---- cities, routes, seats ----
    public final List<City> cities = new ArrayList<>();
    public final List<Route> routes = new ArrayList<>();
    /** Booked seats per "routeId|dd-MM-yyyy": seat number -> gender (M/F). Use bookedSeats(...) to read. */
    public final Map<String, Map<String, String>> bookedSeats = new HashMap<>();

    // ---- app settings (ApplicationVersionCheck, GetApplicationExtraSettings) ----
    public String appName = "Example Bus Lines";
    public int versionCode = 1;
    public String versionName = "1.0";
    /** 1 = optional update, 2 = forced update, 0 = none. */
    public int downloadType = 0;
    /** The 19 feature flags "N:F" (F 1 = on); flag 1 (index 0) switches the whole app. */
    public String activityFlags = "1:1,2:1,3:1,4:1,5:1,6:1,7:1,8:1,9:1,10:1,11:1,12:1,13:1,14:1,15:1,16:1,17:1,18:1,19:1";
    public String whatsNew = "Faster seat selection and wallet payments.";
    public int displayWhatsNew = 0;
    public int applicationUploading = 0;
    public String uploadingMessage = "";
    public String surcharge = "0";
    public String minimumRecharge = "100";
    public final List<IdProof> idProofs = new ArrayList<>();
    public final SeatColors seatColors = new SeatColors();
    public final List<Banner> banners = new ArrayList<>();

    // ---- company texts ----
    public String companyName = "Example Bus Lines";
    public String aboutUs = "<h3>Example Bus Lines</h3><p>Daily buses between the cities of Maharashtra since 1998.</p>";
    public String termsAndConditions = "<h3>Terms and conditions</h3><p>Carry a valid photo ID. Report 15 minutes before departure.</p>";

    // ---- users, orders, wallet ----
    public final List<User> users = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<WalletTransaction> walletTransactions = new ArrayList<>();
    public int nextUserId = 1;
    public int nextOrderId = 5001;
    public int nextPnr = 880001;

    /** Coupon code -> percent off the base fare (ApplyDiscountCoupon); the default coupon is offered to everyone. */
    public final Map<String, Double> coupons = new LinkedHashMap<>(Map.of("FIRST10", 10.0, "SAVE50", 50.0));
    public String defaultCoupon = "";
    /** Seats held by BlockSeatV2 until their order is paid or cancelled. */
    public final List<SeatBlock> seatBlocks = new ArrayList<>();
    public int nextBlockId = 7001;
    /** The OTP sent for each pass (a pass is a customer's wallet, numbered by its wallet id). */
    public final Map<String, String> passOtps = new LinkedHashMap<>();
    /** The payment gateway stand-in answers unpaid unless a test calls payNextOrder() first. */
    public boolean gatewayPaysNext;

    public static class SeatBlock {
        public int blockId;
        public int routeId;
        public String date;
        public final List<String> seats = new ArrayList<>();
        public final List<String> genders = new ArrayList<>();
        public String email;
        public int orderId;
    }

    /** Makes the gateway stand-in answer the next payment as paid (tests only). */
    public void payNextOrder() {
        gatewayPaysNext = true;
    }

    /** Order.status the bookings handlers give a leg whose seats are all cancelled (payment sets 1 = booked). */
    public static final int CANCELLED = 2;

    /** A row of the cancellation policy: at least this many hours before departure, this percent is refunded. */
    public static class RefundRule {
        public int hoursBefore;
        public double refundPercent;

        public RefundRule(int hoursBefore, double refundPercent) {
            this.hoursBefore = hoursBefore;
            this.refundPercent = refundPercent;
        }
    }

    /** Most hours first; a cancellation later than the last row's hours (or after departure) is refused. */
    public final List<RefundRule> refundRules = new ArrayList<>(List.of(
            new RefundRule(24, 90), new RefundRule(12, 50), new RefundRule(0, 0)));
    /** Seats cancelled per PNR, and the amount refunded per PNR. */
    public final Map<Integer, List<String>> cancelledSeats = new HashMap<>();
    public final Map<Integer, Double> refunds = new HashMap<>();
    /** An office of the operator (ContactDetailsList); modified is the day it last changed. */
    public static class Office {
        public int id;
        public int cityId;
        public String areaName;
        public String address;
        public String stateName;
        public String phone;
        public String email;
        public boolean headOffice;
        public boolean active = true;
        public LocalDate created;
        public LocalDate modified;

        public Office(int id, int cityId, String areaName, String address, String phone, boolean headOffice,
                LocalDate modified) {
            this.id = id;
            this.cityId = cityId;
            this.areaName = areaName;
            this.address = address;
            this.stateName = "Maharashtra";
            this.phone = phone;
            this.email = headOffice ? "info@example-buslines.in" : null;
            this.headOffice = headOffice;
            this.created = LocalDate.of(2024, 1, 1);
            this.modified = modified;
        }
    }

    public final List<Office> offices = new ArrayList<>(List.of(
            new Office(1, 1, "Head Office, Dadar", "12 Dr Ambedkar Road, Dadar East", "022-24100001", true, LocalDate.of(2026, 3, 2)),
            new Office(2, 1, "Borivali Booking Office", "Western Express Highway, Borivali East", "022-28900002", false, LocalDate.of(2025, 5, 10)),
            new Office(3, 2, "Swargate Booking Office", "Shankarsheth Road, Swargate", "020-24400003", false, LocalDate.of(2026, 2, 14)),
            new Office(4, 2, "Wakad Booking Office", "Mumbai-Bangalore Highway, Wakad", "020-27200004", false, LocalDate.of(2025, 8, 20)),
            new Office(5, 3, "Nashik CBS Office", "Old Agra Road, Nashik", "0253-2500005", false, LocalDate.of(2025, 11, 5))));
    /** The parameters of every Send_Feedback and insertException request received. */
    public final List<Map<String, String>> feedback = new ArrayList<>();
    public final List<Map<String, String>> crashReports = new ArrayList<>();

    private final String baseUrl;

    public Store(String baseUrl) {
        this.baseUrl = baseUrl;
        seedSettings();
        seedRoutes();
        seedUsers();
    }

    public City city(int id) {
        for (City city : cities) {
            if (city.id == id) {
                return city;
            }
        }
        return null;
    }

    public Route route(int id) {
        for (Route route : routes) {
            if (route.id == id) {
                return route;
            }
        }
        return null;
    }

    /** The seats taken on a route on a date ("dd-MM-yyyy"), seat number -> gender; changes stick. */
    public Map<String, String> bookedSeats(int routeId, String date) {
        Route route = route(routeId);
        return bookedSeats.computeIfAbsent(routeId + "|" + date,
                key -> new LinkedHashMap<>(route == null ? Map.of() : route.regularBookings));
    }

    public int emptySeats(Route route, String date) {
        return route.seats.size() - bookedSeats(route.id, date).size();
    }

    /** The reference number the app gets for a route on a date and sends back as its trip id. */
    public static String tripId(Route route, String date) {
        return route.id + "_" + date;
    }

    public User user(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    /** The user whose e-mail or mobile number is this login name. */
    public User userByLogin(String login) {
        for (User user : users) {
            if (login != null && (login.equalsIgnoreCase(user.email) || login.equals(user.mobile))) {
                return user;
            }
        }
        return null;
    }

    public User addUser(String name, String email, String mobile, String password, String gender) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        user.mobile = mobile;
        user.password = password;
        user.gender = gender;
        user.verificationCode = String.valueOf(100000 + user.id * 7919 % 900000);
        user.walletId = "W" + (1000 + user.id);
        users.add(user);
        return user;
    }

    public Order order(int orderId) {
        for (Order order : orders) {
            if (order.orderId == orderId) {
                return order;
            }
        }
        return null;
    }

    public double walletBalance(int userId) {
        double balance = 0;
        for (WalletTransaction transaction : walletTransactions) {
            if (transaction.userId == userId) {
                balance = transaction.balance;
            }
        }
        return balance;
    }

    /** Adds a credit (or debit) to the user's wallet and returns it with the new balance. */
    public WalletTransaction addWalletTransaction(int userId, boolean credit, double amount, String details, LocalDateTime date) {
        WalletTransaction transaction = new WalletTransaction();
        transaction.userId = userId;
        transaction.date = date;
        transaction.credit = credit;
        transaction.amount = amount;
        transaction.details = details;
        transaction.balance = walletBalance(userId) + (credit ? amount : -amount);
        walletTransactions.add(transaction);
        return transaction;
    }

    private void seedSettings() {
        idProofs.add(new IdProof("0", "Select ID Proof"));
        idProofs.add(new IdProof("1", "Aadhaar Card"));
        idProofs.add(new IdProof("2", "PAN Card"));
        idProofs.add(new IdProof("3", "Driving Licence"));
        idProofs.add(new IdProof("4", "Passport"));
        seatColors.id = 1;
        seatColors.available = "#4CAF50";
        seatColors.booked = "#9E9E9E";
        seatColors.ladies = "#E91E63";
        seatColors.selected = "#2196F3";
        int[][] banners = {{1, 1, 8}, {2, 2, 5}, {3, 3, 5}, {4, 3, 5}, {5, 4, 4}, {6, 4, 4}};
        for (int[] b : banners) {
            Banner banner = new Banner();
            banner.id = b[0];
            banner.type = b[1];
            banner.imageUrl = baseUrl + "/images/banner" + b[0] + ".png";
            banner.startDate = LocalDate.of(2024, 1, 1);
            banner.endDate = LocalDate.of(2099, 12, 31);
            banner.durationSeconds = b[2];
            this.banners.add(banner);
        }
    }

    private void seedRoutes() {
        String[] names = {"Mumbai", "Pune", "Nashik", "Kolhapur", "Aurangabad"};
        for (int i = 0; i < names.length; i++) {
            cities.add(new City(i + 1, names[i], i + 1));
        }
        // stops per city: name, address, latitude, longitude
        String[][][] stops = {
            {{"Dadar TT Circle", "Dr Ambedkar Road, Dadar East", "19.0178", "72.8478"},
             {"Borivali National Park", "Western Express Highway, Borivali East", "19.2307", "72.8567"},
             {"Vashi Highway", "Sion-Panvel Highway, Vashi", "19.0771", "72.9986"}},
            {{"Swargate", "Shankarsheth Road, Swargate", "18.5018", "73.8636"},
             {"Shivajinagar", "Wakdewadi, Shivajinagar", "18.5314", "73.8446"},
             {"Wakad Bridge", "Mumbai-Bangalore Highway, Wakad", "18.5987", "73.7659"}},
            {{"Nashik CBS", "Old Agra Road, Nashik", "19.9975", "73.7898"},
             {"Dwarka Circle", "Mumbai-Agra Highway, Dwarka", "19.9868", "73.8004"}},
            {{"Kolhapur Central Bus Stand", "Station Road, Kolhapur", "16.7050", "74.2433"},
             {"Tarabai Park", "Tarabai Park, Kolhapur", "16.7134", "74.2406"}},
            {{"CIDCO Bus Stand", "Jalna Road, CIDCO", "19.8762", "75.3433"},
             {"Baba Petrol Pump", "Nagar Naka, Aurangabad", "19.8829", "75.3150"}},
        };
        // id, from, to, departure, minutes, busType, base fare seater, base fare sleeper
        int[][] plan = {
            {1, 1, 2, 7 * 60, 210, 1, 400, 0},
            {2, 1, 2, 22 * 60 + 30, 240, 2, 0, 650},
            {3, 2, 1, 8 * 60, 210, 1, 400, 0},
            {4, 1, 3, 6 * 60 + 30, 240, 3, 300, 0},
            {5, 3, 1, 15 * 60, 240, 3, 300, 0},
            {6, 2, 4, 21 * 60 + 30, 330, 2, 0, 700},
            {7, 4, 2, 22 * 60, 330, 2, 0, 700},
            {8, 2, 5, 9 * 60, 330, 1, 500, 0},
            {9, 5, 2, 14 * 60, 330, 1, 500, 0},
        };
        String[] busTypeNames = {"", "A/C Seater (2+2)", "A/C Sleeper (2+1)", "Non A/C Seater (2+2)"};
        for (int[] p : plan) {
            Route route = new Route();
            route.id = p[0];
            route.routeTimeId = 100 + p[0];
            route.companyId = 126;
            route.companyName = companyName;
            route.fromCityId = p[1];
            route.toCityId = p[2];
            route.departure = LocalTime.of(p[3] / 60, p[3] % 60);
            route.durationMinutes = p[4];
            route.busType = p[5];
            route.busTypeName = busTypeNames[p[5]];
            route.arrangementId = p[5];
            route.arrangementName = p[5] == 2 ? "2+1 Sleeper" : "2+2 Seater";
            route.baseFares[0] = p[6];
            route.baseFares[1] = p[7];
            route.serviceTaxPercent = 5;
            route.amenities = p[5] == 3 ? "Water Bottle" : "WiFi,Charging Point,Water Bottle,Blanket";
            if (p[5] == 2) {
                addSleeperLayout(route);
                route.regularBookings.put("L2", "M");
                route.regularBookings.put("U3", "F");
            } else {
                addSeaterLayout(route);
                route.regularBookings.put("3", "M");
                route.regularBookings.put("6", "F");
            }
            addPoints(route.boardingPoints, route, 1, stops[p[1] - 1], route.departure, 0, 20);
            addPoints(route.droppingPoints, route, 2, stops[p[2] - 1], route.arrival(), -30, 15);
            routes.add(route);
        }
    }

    /** 4 rows of 2 + aisle + 2 seaters on the lower deck; seats 1 and 2 are for ladies. */
    private static void addSeaterLayout(Route route) {
        int[] columns = {1, 2, 4, 5};
        int number = 1;
        for (int row = 1; row <= 4; row++) {
            for (int column : columns) {
                Seat seat = new Seat();
                seat.id = route.id * 100 + number;
                seat.seatNo = String.valueOf(number);
                seat.deck = "LB";
                seat.row = row;
                seat.column = column;
                seat.seatType = 0;
                seat.ladies = number <= 2;
                route.seats.add(seat);
                number++;
            }
        }
    }

    /** Two decks of 2 + aisle + 1 upright sleeper berths, 3 rows each (L1-L9, U1-U9); L1 is for ladies. */
    private static void addSleeperLayout(Route route) {
        int[] columns = {1, 2, 4};
        for (String deck : new String[] {"LB", "UB"}) {
            int number = 1;
            for (int row = 1; row <= 5; row += 2) {
                for (int column : columns) {
                    Seat seat = new Seat();
                    seat.seatNo = deck.charAt(0) + String.valueOf(number);
                    seat.id = route.id * 100 + (deck.equals("LB") ? 0 : 50) + number;
                    seat.deck = deck;
                    seat.row = row;
                    seat.column = column;
                    seat.rowSpan = 1;
                    seat.seatType = 1;
                    seat.ladies = seat.seatNo.equals("L1");
                    route.seats.add(seat);
                    number++;
                }
            }
        }
    }

    private static void addPoints(List<Point> points, Route route, int type, String[][] stops, LocalTime base,
            int firstOffset, int step) {
        for (int i = 0; i < stops.length; i++) {
            Point point = new Point();
            point.id = route.id * 100 + type * 10 + i + 1;
            point.type = type;
            point.name = stops[i][0];
            point.address = stops[i][1];
            point.latitude = stops[i][2];
            point.longitude = stops[i][3];
            point.time = base.plusMinutes(firstOffset + (long) i * step);
            point.phone = "02240" + String.format("%06d", point.id);
            points.add(point);
        }
    }

    private void seedUsers() {
        User asha = addUser("Asha Patil", "asha@example.com", "9876543210", "secret1", "F");
        asha.verified = true;
        User ravi = addUser("Ravi Kulkarni", "ravi@example.com", "9822012345", "secret2", "M");
        ravi.verified = true;
        addWalletTransaction(asha.id, true, 1000, "Wallet recharge", LocalDateTime.of(2026, 1, 5, 10, 30));
        addWalletTransaction(asha.id, false, 420, "Ticket Mumbai - Pune", LocalDateTime.of(2026, 1, 12, 18, 5));
    }
}
