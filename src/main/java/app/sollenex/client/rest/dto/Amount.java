/*
 * Carries a monetary amount as an exact BigDecimal value plus a currency string.
 */
package app.sollenex.client.rest.dto;

import java.math.BigDecimal;

public record Amount(BigDecimal value, String currency) {
}
