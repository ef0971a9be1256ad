package app.sollenex.client.util;

import app.sollenex.client.rest.dto.Person;
import app.sollenex.client.update.Sha256;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Objects;

/**
 * Erzeugt einen {@code Idempotency-Key} als SHA-256-Hex-Wert
 * über Vorname, Nachname, Geburtsdatum, Straße, PLZ, Ort — jeweils als
 * leerer String, falls {@code null}, mit {@code |} als Trennzeichen verbunden
 * (deterministisch und stabil zwischen Wiederholungen des gleichen Patienten).
 */
public final class IdempotencyKeyHasher {

	private static final String DELIMITER = "|";

	private IdempotencyKeyHasher() {
	}

	/** @return Wert für den HTTP-Header {@code Idempotency-Key} */
	public static String hash(Person invoiceRecipient) {
		Objects.requireNonNull(invoiceRecipient, "invoiceRecipient");
		String input = String.join(DELIMITER,
				nullToEmpty(invoiceRecipient.firstName()),
				nullToEmpty(invoiceRecipient.lastName()),
				nullToEmpty(invoiceRecipient.dateOfBirth()),
				nullToEmpty(invoiceRecipient.street()),
				nullToEmpty(invoiceRecipient.zip()),
				nullToEmpty(invoiceRecipient.city()));
		return Sha256.hex(input.getBytes(StandardCharsets.UTF_8));
	}

	private static String nullToEmpty(String v) {
		return v == null ? "" : v;
	}

	private static String nullToEmpty(LocalDate v) {
		return v == null ? "" : v.toString();
	}
}
