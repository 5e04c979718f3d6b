/*
 * A mutable holder for the parts of an address typed as free text: each part is set on its own and
 * read back as stored, so unset parts stay null, except the building suffix, which reads as an
 * empty string.
 */
package ru.zenrenix.taxophone.provider.address.model;

/**
 * Free text split into city, street, house number and building suffix (corpus).
 */
public class GeocodeTitle {
    private String city;
    private String street;
    private String house;
    private String corpus;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    /**
     * Same value as getHouse, including null when no house was set.
     */
    public String getHouseNumber() {
        return getHouse();
    }

    public void setCorpus(String corpus) {
        this.corpus = corpus;
    }

    public String getHouseSuffix() {
        return corpus != null ? corpus : "";
    }
}
