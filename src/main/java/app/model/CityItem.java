package app.model;

/** A source city from GetSources_B2CV2, cached in SourceCityMaster. */
public class CityItem {
    public int id;
    public String name;
    public int orderBy;
}
