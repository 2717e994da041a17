package app.model;

/** A banner or gallery slide from ApplicationSplashScreenList, cached in BannerInfo. */
public class ActivityItem {
    public String id;
    public String type;
    public String details;
    public String startDate;
    public String endDate;
    public String duration;
}
