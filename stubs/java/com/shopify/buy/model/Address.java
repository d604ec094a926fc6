// Stand-in for the Shopify Buy SDK's Address: a postal address sent with a checkout.
package com.shopify.buy.model;

/**
 * Keeps only names, street line, city, province, zip and country code, unlike the SDK's Address,
 * which also has address2, company and phone.
 */
public class Address {
    private String firstName, lastName, address1, city, province, zip, countryCode;

    public String getFirstName() { return firstName; }
    public void setFirstName(String v) { firstName = v; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
    public String getAddress1() { return address1; }
    public void setAddress1(String v) { address1 = v; }
    public String getCity() { return city; }
    public void setCity(String v) { city = v; }
    public String getProvince() { return province; }
    public void setProvince(String v) { province = v; }
    public String getZip() { return zip; }
    public void setZip(String v) { zip = v; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String v) { countryCode = v; }
}
