package app.sollenex.client.domain;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Personendaten des Patienten. Das Geburtsdatum darf fehlen, alle anderen
 * Felder sind Pflicht.
 */
public record Patient(
        String firstName,
        String lastName,
        LocalDate birthday,
        String street,
        String zip,
        String city) {

    /**
     * Only birthday may be null; every other component fails fast with a NullPointerException
     * naming the missing field.
     */
    public Patient {
        Objects.requireNonNull(firstName, "firstName");
        Objects.requireNonNull(lastName, "lastName");
        Objects.requireNonNull(street, "street");
        Objects.requireNonNull(zip, "zip");
        Objects.requireNonNull(city, "city");
    }
}
