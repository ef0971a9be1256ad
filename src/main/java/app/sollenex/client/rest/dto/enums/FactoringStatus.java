/*
 * Processing states of a factoring request, each read and written as the lowercase JSON string in
 * its annotation.
 */
package app.sollenex.client.rest.dto.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FactoringStatus {
    @JsonProperty("requested") REQUESTED,
    @JsonProperty("under_review") UNDER_REVIEW,
    @JsonProperty("completed") COMPLETED
}
