package app.model;

import java.io.Serializable;

/** A recent search, kept in RecentSearchBus and handed back to the home screen in extra "data". */
public class RecentSearch implements Serializable {
    public String id;
    public String fromCityId;
    public String toCityId;
    public String fromCityName;
    public String toCityName;
    public String journeyDate;
}
