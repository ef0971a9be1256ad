/*
 * Holds the name, salutation, gender, birth date, insurance type and address of one person; the
 * factoring request uses it for both the patient and the invoice recipient.
 */
package app.sollenex.client.rest.dto;

import app.sollenex.client.rest.dto.enums.Gender;
import app.sollenex.client.rest.dto.enums.InsuranceType;
import app.sollenex.client.rest.dto.enums.Salutation;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDate;

/**
 * Null components are left out of the JSON instead of being written as null, so a partly filled
 * person sends only its known fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Person(String patientId,
                     String firstName,
                     String lastName,
                     String title,
                     String namePrefix,
                     String nameAddon,
                     Salutation salutation,
                     Gender gender,
                     LocalDate dateOfBirth,
                     InsuranceType insuranceType,
                     String street,
                     String number,
                     String zip,
                     String city) {
}
