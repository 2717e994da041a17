package app.model;

/** An office from ContactDetailsList, cached in ContactUsInfo (ID = contactId). */
public class ContactDetails {
    public String contactId;
    public String orderBy;
    public String status;
    public String cityName;
    public String cityAreaName;
    public String address;
    public String stateName;
    public String contactNumber;
    public String emailId;
    public String isActive;
    public String createDate;
    public String modifyDate;
}
