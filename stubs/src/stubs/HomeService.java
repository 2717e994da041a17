package stubs;

import static stubs.OperatorServer.intParam;
import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;
import static stubs.OperatorServer.status;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The stand-in server's handlers of the launch and home requests (SplashScreen, NavigationDrawerActivity). */
public class HomeService {
    public static void register(OperatorServer server) {
        Store store = server.store();

        server.register("ApplicationVersionCheck", params -> {
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            reply.append(row("ApplicationVersion", "AppName", store.appName, "VersionName", store.versionName,
                    "VersionCode", store.versionCode, "AppDownloadType", store.downloadType,
                    "Activity", store.activityFlags, "WhatsNew", store.whatsNew,
                    "IsDisplayDisplay", store.displayWhatsNew, "IsApplicationUploading", store.applicationUploading,
                    "UploadingMessage", store.uploadingMessage, "IsSurcharge", store.surcharge,
                    "MinimumRecharge", store.minimumRecharge));
            for (Store.IdProof proof : store.idProofs) {
                reply.append(row("IDProof", "ID", proof.id, "Name", proof.name));
            }
            return reply.append(status(1, "Success")).append("</NewDataSet>").toString();
        });

        // Banners and slides of every type shown on the date asked for (type 3 are the gallery's).
        server.register("ApplicationSplashScreenList", params -> {
            LocalDate date;
            try {
                date = LocalDate.parse(param(params, "CurrentDate"));
            } catch (DateTimeParseException e) {
                date = LocalDate.now();
            }
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            int count = 0;
            for (Store.Banner banner : store.banners) {
                if (!date.isBefore(banner.startDate) && !date.isAfter(banner.endDate)) {
                    reply.append(row("SplashScreenList", "id", banner.id, "Type", banner.type, "Details", banner.imageUrl,
                            "StartDate", banner.startDate + "T00:00:00+0530", "EndDate", banner.endDate + "T23:59:59+0530",
                            "Duration", banner.durationSeconds));
                    count++;
                }
            }
            reply.append(count > 0 ? status(1, "Success") : status(0, "No images to show."));
            return reply.append("</NewDataSet>").toString();
        });

        server.register("GetSources_B2CV2", params -> {
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            for (Store.City city : sorted(store.cities)) {
                reply.append(row("ITSSources", "CM_CityID", city.id, "CM_CityName", city.name, "CM_OrderBy", city.orderBy));
            }
            return reply.append("</NewDataSet>").toString();
        });

        // The cities that some route from the source goes to.
        server.register("GetDestinationsBasedOnSource", params -> {
            int sourceId = intParam(params, "SourceId");
            List<Store.City> destinations = new ArrayList<>();
            for (Store.Route route : store.routes) {
                Store.City city = store.city(route.toCityId);
                if (route.fromCityId == sourceId && city != null && !destinations.contains(city)) {
                    destinations.add(city);
                }
            }
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            for (Store.City city : sorted(destinations)) {
                reply.append(row("ITSDestinations", "CM_CityID", city.id, "CM_CityName", city.name));
            }
            return reply.append("</NewDataSet>").toString();
        });

        server.register("GetApplicationExtraSettings", params -> "<NewDataSet>"
                + row("IB2C_SeatLayoutColor", "id", store.seatColors.id, "Available", store.seatColors.available,
                        "Booked", store.seatColors.booked, "Ladies", store.seatColors.ladies,
                        "Selected", store.seatColors.selected)
                + "</NewDataSet>");
    }

    private static List<Store.City> sorted(List<Store.City> cities) {
        List<Store.City> list = new ArrayList<>(cities);
        list.sort(Comparator.comparingInt(city -> city.orderBy));
        return list;
    }
}
