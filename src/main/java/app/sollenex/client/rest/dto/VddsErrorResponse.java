/*
 * Error body with a code, a message and an optional map of extra details; null parts are omitted.
 */
package app.sollenex.client.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record VddsErrorResponse(String code, String message, Map<String, Object> details) {
}
