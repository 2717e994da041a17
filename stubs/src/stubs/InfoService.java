package stubs;

import static stubs.OperatorServer.param;
import static stubs.OperatorServer.row;
import static stubs.OperatorServer.status;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;

/** The stand-in server's handlers of the info (about, terms, contact, feedback, gallery, crash report) requests. */
public class InfoService {
    public static void register(OperatorServer server) {
        Store store = server.store();

        server.register("GetCompanyAboutus", params -> "<NewDataSet>"
                + row("CompanyAboutus", "Aboutus", store.aboutUs) + "</NewDataSet>");

        server.register("GetTermsAndConditions", params -> "<NewDataSet>"
                + row("TermsAndConditions", "TermsAndConditions", store.termsAndConditions)
                + status(1, "Success") + "</NewDataSet>");

        // The app sends the day (dd-MM-yyyy) it last saw an office change, or a blank for none: the
        // whole list comes back when some office changed after that day, nothing when none did (the
        // app then keeps the offices it has).
        server.register("ContactDetailsList", params -> {
            LocalDate since = null;
            try {
                since = LocalDate.parse(param(params, "ModifyDate"), DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            } catch (DateTimeParseException e) {
                // blank or unreadable: send everything
            }
            boolean changed = since == null;
            for (Store.Office office : store.offices) {
                changed |= since != null && office.modified.isAfter(since);
            }
            if (!changed) {
                return "<NewDataSet />";
            }
            StringBuilder reply = new StringBuilder("<NewDataSet>");
            int order = 0;
            for (Store.Office office : store.offices) {
                Store.City city = store.city(office.cityId);
                reply.append(row("ContactDetailsList", "id", office.id, "CityName", city == null ? "" : city.name,
                        "CityAreaName", office.areaName, "Address", office.address, "StateName", office.stateName,
                        "ContactNumber", office.phone, "EmailID", office.email, "IsHoOffice", office.headOffice ? 1 : 0,
                        "IsActive", office.active ? 1 : 0, "OrderBy", ++order, "Status", 1,
                        "CreateDate", office.created + "T10:00:00", "ModifyDate", office.modified + "T10:00:00"));
            }
            return reply.append(status(1, "Success")).append("</NewDataSet>").toString();
        });

        server.register("Send_Feedback", params -> {
            store.feedback.add(new LinkedHashMap<>(params));
            return "<NewDataSet>" + row("SendFeedBack", "Status", 1, "StatusMessage",
                    "Thank you " + param(params, "Name") + ", your feedback has been received.") + "</NewDataSet>";
        });

        server.register("insertException", params -> {
            store.crashReports.add(new LinkedHashMap<>(params));
            return row("return", "response", "Report " + store.crashReports.size() + " saved");
        });
    }
}
