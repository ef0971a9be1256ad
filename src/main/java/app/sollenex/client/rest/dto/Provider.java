/*
 * Identifies the requesting provider by customer number and management system, both plain strings.
 */
package app.sollenex.client.rest.dto;

public record Provider(String customerNumber, String managementSystem) {
}
