/*
 * Insurance types, each mapped to the one-character JSON code in its annotation instead of its
 * constant name.
 */
package app.sollenex.client.rest.dto.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InsuranceType {
    @JsonProperty("P") PRIVATE,
    @JsonProperty("1") MEMBER,
    @JsonProperty("3") FAMILY,
    @JsonProperty("5") PENSIONER
}
