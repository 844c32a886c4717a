/*
 * Holds one picked contact, filled through setters and read back by Gson from the fields
 * themselves. The six fields without getters still appear in the JSON, and any field left null is
 * omitted, as Bob's entry in ContactsTest shows.
 */
package fc.com.bms_sky.models;

/**
 * One imported contact. Gson writes these fields as the JSON handed back to the page.
 */
public class Contact {

    private String contactFirstName;
    private String contactLastName;
    /**
     * In ContactsTest a home-type number ends up here and a mobile-type one in mobileNumbers.
     */
    private String phoneNumbers;
    private String mobileNumbers;
    private String emailIds;
    /**
     * Street line of the postal address, such as "1 Main St".
     */
    private String address;
    private String city;
    /**
     * Holds the postal region, "IL" in ContactsTest.
     */
    private String state;
    private String zipcode;
    private String country;

    public String getContactFirstName() {
        return contactFirstName;
    }

    public void setContactFirstName(String contactFirstName) {
        this.contactFirstName = contactFirstName;
    }

    public String getContactLastName() {
        return contactLastName;
    }

    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }

    public String getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(String phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getMobileNumbers() {
        return mobileNumbers;
    }

    public void setMobileNumbers(String mobileNumbers) {
        this.mobileNumbers = mobileNumbers;
    }

    public void setEmailIds(String emailIds) {
        this.emailIds = emailIds;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
