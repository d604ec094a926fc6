// Stand-in for the Shopify Buy SDK's CreditCard: the card fields the buyer typed, checked by BuyClient.storeCreditCard.
package com.shopify.buy.model;

public class CreditCard {
    private String number, month, year, verificationValue, firstName, lastName;

    public String getNumber() { return number; }
    public void setNumber(String v) { number = v; }
    public String getMonth() { return month; }
    public void setMonth(String v) { month = v; }
    public String getYear() { return year; }
    public void setYear(String v) { year = v; }
    public String getVerificationValue() { return verificationValue; }
    public void setVerificationValue(String v) { verificationValue = v; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String v) { firstName = v; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
}
