package app.sollenex.client.config;

import java.util.Objects;

/**
 * Format-Validators für die Onboarding-Felder.
 *
 * <p>Reine, side-effekt-freie Prüfung ohne JavaFX-Bezug, damit sie direkt
 * unit-testbar ist. Jedes Feld liefert ein {@link Result} mit einer
 * verständlichen deutschen Fehlermeldung.
 */
public final class CredentialValidator {

  /**
   * Validierungs-Ergebnis.
   *
   * <p>Bei {@link #ok()} {@code == true} ist {@link #message()} leer.
   */
  public record Result(boolean ok, String message) {

    /**
     * Standard-Konstruktor; {@code message} darf nicht {@code null} sein.
     *
     * @param ok {@code true} wenn die Eingabe formal gültig ist
     * @param message Fehlertext (leer, wenn {@code ok == true})
     */
    public Result {
      // Rejecting null keeps a successful result's message an empty string, so callers can show
      // message() without a null check.
      message = Objects.requireNonNull(message, "message");
    }
  }

  /**
   * Result is an immutable record, so every successful check can return this one shared instance.
   */
  private static final Result OK = new Result(true, "");

  private static Result error(String message) {
    return new Result(false, message);
  }

  private CredentialValidator() {}

  /**
   * Prüft ein Kundennummern-Feld (Zeile 1 von {@code px.cnf}).
   *
   * <p>Gültig sind eine reine numerische Kundennummer (z.B. {@code 5001}),
   * eine Komma-Liste numerischer Nummern (z.B. {@code 999,5001}) oder der
   * Sonderwert {@code MULTI}.
   *
   * @param input Eingabe aus dem Feld (nullable)
   * @return Validierungs-Ergebnis
   */
  public static Result validatePxNumbers(String input) {
    if (input == null || input.isEmpty()) {
      return error("Bitte eine Kundennummer eingeben.");
    }
    // The input is compared with its trimmed copy rather than trimmed, so " 5001" is rejected
    // instead of being silently accepted.
    if (!input.equals(input.trim())) {
      return error("Kein Leerzeichen am Anfang oder Ende.");
    }
    // MULTI is matched exactly and case-sensitively, so "multi" falls through to the digit pattern
    // and fails.
    if ("MULTI".equals(input)) {
      return OK;
    }
    // The pattern must match the whole string. "999,5001" passes, while "999,", ",5001", "999,
    // 5001" and "5001,,6" fail.
    if (!input.matches("\\d+(,\\d+)*")) {
      return error(
          "Erwartet: numerische Kundennummer (z.B. 5001), Komma-Liste "
              + "(999,5001) oder MULTI.");
    }
    return OK;
  }

  /**
   * Prüft das Auth-String-Feld (Zeile 2 von {@code px.cnf}).
   *
   * <p>Als plausibilisierende Heuristik wird gefordert: nicht leer, kein
   * Leerzeichen am Rand, mindestens 6 Zeichen lang.
   *
   * @param input Eingabe aus dem Feld (nullable)
   * @return Validierungs-Ergebnis
   */
  public static Result validateAuthString(String input) {
    if (input == null || input.isEmpty()) {
      return error("Bitte den Schluessel eingeben.");
    }
    if (!input.equals(input.trim())) {
      return error("Kein Leerzeichen am Anfang oder Ende.");
    }
    // Inner spaces count toward the minimum, because only the edges were checked.
    if (input.length() < 6) {
      return error("Schluessel muss mindestens 6 Zeichen lang sein.");
    }
    return OK;
  }
}
