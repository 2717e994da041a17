/*
 * A mutable holder that the setters fill field by field. Its getters then expose the same few
 * fields under several names: getName and getTitle both give the name, and getTime and getAmount
 * both give the pick-up time.
 */
package app.util;

/**
 * One boarding (PickupDrop "1") or dropping (PickupDrop "2") point of a trip, from
 * GetBoardingDropDetails. The lists show the name as title, the address as subtitle and the time
 * as amount.
 */
public class BoardingPoint {

    private String pickUpTime;
    private String pickUpId;
    private String pickUpAddress;
    private String pickUpName;
    private String pickupPhone;
    private String departTime;
    private String pickupDrop;
    private String latitude;
    private String longitude;
    /**
     * Starts at 0; this class only stores it and hands it back, and gives no meaning to any value.
     */
    private int selected = 0;

    public void setPickUpTime(String pickUpTime) { this.pickUpTime = pickUpTime; }
    public void setPickUpId(String pickUpId) { this.pickUpId = pickUpId; }
    public void setPickUpAddress(String pickUpAddress) { this.pickUpAddress = pickUpAddress; }
    public void setPickUpName(String pickUpName) { this.pickUpName = pickUpName; }
    public void setPickupPhone(String pickupPhone) { this.pickupPhone = pickupPhone; }
    public void setDepartTime(String departTime) { this.departTime = departTime; }
    public void setPickupDrop(String pickupDrop) { this.pickupDrop = pickupDrop; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public void setSelected(int selected) { this.selected = selected; }

    /**
     * Returns the raw PickupDrop text as it was set, with no conversion.
     */
    public String getType() { return pickupDrop; }
    public String getId() { return pickUpId; }
    public String getName() { return pickUpName; }
    public String getTime() { return pickUpTime; }
    /**
     * Pipe-joined id, name and time, e.g. "12|Dadar|07:15 AM". A field that was never set shows as
     * "null" inside the string.
     */
    public String getPointInfo() { return pickUpId + "|" + pickUpName + "|" + pickUpTime; }
    public String getTitle() { return pickUpName; }
    public String getSubTitle() { return pickUpAddress; }
    /**
     * The list's amount slot shows the pick-up time, not a price.
     */
    public String getAmount() { return pickUpTime; }
    public int getSelected() { return selected; }
}
