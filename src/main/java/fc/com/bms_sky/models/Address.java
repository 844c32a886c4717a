package fc.com.bms_sky.models;

/**
 * The type of a contact's postal address list; ContactAtivity keeps the address parts on Contact.
 */
public class Address {
}
