package app.sollenex.client.domain;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Fachliches Ergebnis einer Bonitätsprüfung, das beide Zielformate
 * befüllen kann (VDDS-INI, BV-Dent-INI).
 *
 * <table>
 *   <caption>Status-Mapping</caption>
 *   <tr><th>Status</th><th>VDDS WERT</th><th>VDDS BEMERKUNG</th><th>BV-Dent MELDUNG1</th><th>BV-Dent DECKUNG</th></tr>
 *   <tr><td>GREEN</td><td>0</td><td>Ausfallschutz</td><td>positiv</td><td>coverageCent (oder Echo)</td></tr>
 *   <tr><td>YELLOW</td><td>2</td><td>Nicht entscheidbar, kein Ausfallschutz</td><td>in bearbeitung</td><td>leer</td></tr>
 *   <tr><td>RED</td><td>1</td><td>Kein Ausfallschutz</td><td>negativ</td><td>0</td></tr>
 * </table>
 *
 * @param status     Status der Bonitätsprüfung
 * @param coverageCent Deckungssumme in Cent (optional)
 * @param gueltigBis Datum, bis zu dem die Deckung gilt (optional)
 * @param bemerkung  freier Bemerkungstext (optional)
 */
public record BonityResult(BonityResult.Status status, Long coverageCent, LocalDate gueltigBis, String bemerkung) {

  /**
   * Only status is mandatory. coverageCent, gueltigBis and bemerkung may be null, and the writers
   * omit or blank the matching fields.
   */
  public BonityResult {
    Objects.requireNonNull(status, "status");
  }

  /** Bonitätsampel. */
  public enum Status {
    /** Uneingeschränkt — Ausfallschutz übernommen. */
    GREEN,
    /** Nicht entscheidbar — kein Ausfallschutz zusagbar. */
    YELLOW,
    /** Abgelehnt — kein Ausfallschutz. */
    RED
  }
}
