package ru.zenrenix.taxophone.provider.legal.model;

import com.google.gson.annotations.SerializedName;

/**
 * The legal entity behind a taxi service, as its company info (get_taxi_info) gives it.
 */
public class LegalEntity {

    @SerializedName("contact")
    private Contact contact;

    public Contact getContact() {
        return contact;
    }

    public static class Contact {

        // One or more numbers, as GeoUtils.parsePhones reads them.
        @SerializedName("phone")
        private String phone;

        public String getPhone() {
            return phone;
        }
    }
}
