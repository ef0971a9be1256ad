/*
 * Request body for one factoring check: provider, patient, invoice recipient, planned amount and
 * client reference, with null components omitted from the JSON.
 */
package app.sollenex.client.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record VddsFactoringRequest(Provider provider,
                                   Person patient,
                                   Person invoiceRecipient,
                                   Amount plannedAmount,
                                   String clientReference) {
}
