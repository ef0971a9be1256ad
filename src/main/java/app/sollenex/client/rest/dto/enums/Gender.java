/*
 * Gender codes, written to JSON under their constant names as they stand.
 */
package app.sollenex.client.rest.dto.enums;

public enum Gender { M, W, U, D, X }
