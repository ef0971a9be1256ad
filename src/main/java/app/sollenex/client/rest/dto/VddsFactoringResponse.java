/*
 * Response to a factoring request: request id and processing status, and, once decided, a numeric
 * result code, coverage in cents, a validity date and a comment.
 */
package app.sollenex.client.rest.dto;

import app.sollenex.client.rest.dto.enums.FactoringStatus;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDate;
import java.time.OffsetDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record VddsFactoringResponse(String requestId,
                                    FactoringStatus status,
                                    Integer resultCode,
                                    String clientReference,
                                    OffsetDateTime lastUpdated,
                                    String comment,
                                    LocalDate validUntil,
                                    Long coverageCents) {
}
