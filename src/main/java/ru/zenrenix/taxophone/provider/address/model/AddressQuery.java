package ru.zenrenix.taxophone.provider.address.model;

/**
 * A structured search for a house in a street already chosen from the suggestions. The caller
 * passes the chosen street as the "address" and the house typed after the comma as the "street".
 */
public class AddressQuery {
    private String city = "";
    private String street;
    private String house;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city != null ? city : "";
    }

    public String getStreet() {
        return street;
    }

    public void setAddress(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setStreet(String house) {
        this.house = house;
    }
}
