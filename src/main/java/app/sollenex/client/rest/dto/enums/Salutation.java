/*
 * Salutations, written to and read from JSON as the capitalized words in the annotations.
 */
package app.sollenex.client.rest.dto.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Salutation {
    @JsonProperty("Herr") HERR,
    @JsonProperty("Frau") FRAU
}
