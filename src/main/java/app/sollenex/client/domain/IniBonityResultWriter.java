package app.sollenex.client.domain;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Schreibt das Bonitäts-Ergebnis zurück in eine INI.
 *
 * <p>Für <b>VDDS</b> wird die {@code [ERGEBNIS]}-Sektion hinzugefügt.
 * Für <b>BV-Dent</b> werden bestehende Felder überschrieben (Status, Meldungen,
 * Deckung, Gültigkeit).
 */
public final class IniBonityResultWriter {

  /**
   * Dates are written as eight digits without separators.
   */
  private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");

  /** Erzeugt einen neuen Schreiber. */
  public IniBonityResultWriter() {}

  /**
   * Schreibt das Bonitäts-Ergebnis in eine VDDS-INI als {@code [ERGEBNIS]}-Sektion.
   *
   * <p>{@code BEMERKUNG} wird immer mit einem deutschen Begleittext belegt.
   *
   * @param ini INI für die VDDS-INI, wird in-place erweitert
   * @param result das fachliche Ergebnis
   */
  public void writeVdds(IniDocument ini, BonityResult result) {
    Objects.requireNonNull(ini, "ini");
    Objects.requireNonNull(result, "result");
    // A blank line separates the appended section from the previous content.
    ini.appendRawLine("");
    ini.appendRawLine("[ERGEBNIS]");
    ini.appendRawLine("STATUS=1");
    switch (result.status()) {
      case GREEN -> {
        ini.appendRawLine("WERT=0");
        ini.appendRawLine("BEMERKUNG=Ausfallschutz");
      }
      case RED -> {
        ini.appendRawLine("WERT=1");
        ini.appendRawLine("BEMERKUNG=Kein Ausfallschutz");
      }
      case YELLOW -> {
        ini.appendRawLine("WERT=2");
        ini.appendRawLine("BEMERKUNG=Nicht entscheidbar, kein Ausfallschutz");
      }
    }
    // GUELTIGBIS and DECKUNGSBETRAG are omitted when the value is null.
    if (result.gueltigBis() != null) {
      ini.appendRawLine("GUELTIGBIS=" + DATE_FMT.format(result.gueltigBis()));
    }
    if (result.coverageCent() != null) {
      ini.appendRawLine("DECKUNGSBETRAG=" + result.coverageCent());
    }

    // READY auf 1 setzen, VERSION anheben und ANTWORT ergänzen
    rewriteReadyAndVersion(ini);
  }

  /**
   * Schreibt das Bonitäts-Ergebnis in eine BV-Dent-INI.
   *
   * @param ini INI für die BV-Dent-INI, wird in-place gemutiert
   * @param result fachliches Ergebnis
   */
  public void writeBvDent(IniDocument ini, BonityResult result) {
    Objects.requireNonNull(ini, "ini");
    Objects.requireNonNull(result, "result");

    // The amount is read before any rewrite. A missing amount becomes "" so the length checks
    // below cannot fail on null.
    String bvDentBetrag = ini.getField("ANKAUFANFRAGE", "BETRAG");
    if (bvDentBetrag == null) bvDentBetrag = "";

    if (result.gueltigBis() != null) {
      String dateStr = DATE_FMT.format(result.gueltigBis());
      replaceAllOnEachLine(ini, "GUELTIGKEIT=", "GUELTIGKEIT=" + dateStr);
    }
    replaceAllOnEachLine(ini, "STATUS=0", "STATUS=1");

    String deckung;
    switch (result.status()) {
      case GREEN -> {
        // MELDUNG1 is appended at the end of the file, while DECKUNG below is replaced in place.
        ini.appendRawLine("MELDUNG1=positiv");
        String coverageStr = result.coverageCent() != null ? String.valueOf(result.coverageCent()) : "";
        // Echo rule: if BETRAG is the coverage followed by exactly two more characters, BETRAG
        // itself is written back. Coverage "1490" with BETRAG "149050" gives "149050". Coverage
        // "1490" with BETRAG "1490" gives "1490". An empty coverage never echoes.
        deckung =
            (bvDentBetrag.length() == coverageStr.length() + 2
                    && bvDentBetrag.startsWith(coverageStr)
                    && !coverageStr.isEmpty())
                ? bvDentBetrag
                : coverageStr;
      }
      case RED -> {
        ini.appendRawLine("MELDUNG1=negativ");
        deckung = "0";
      }
      case YELLOW -> {
        ini.appendRawLine("MELDUNG1=in bearbeitung");
        deckung = "";
      }
      // Keeps deckung definitely assigned for the compiler, because a switch statement is not
      // exhaustive over an enum. The three cases above cover all current values.
      default -> deckung = "0";
    }
    replaceAllOnEachLine(ini, "DECKUNG=", "DECKUNG=" + deckung);
  }

  /**
   * pattern is a regular expression, and "$" or "\" in replacement are special, as in
   * String.replaceAll.
   */
  private static void replaceAllOnEachLine(IniDocument ini, String pattern, String replacement) {
    List<String> rewritten = new ArrayList<>(ini.lines().size());
    for (String line : ini.lines()) {
      rewritten.add(line.replaceAll(pattern, replacement));
    }
    ini.replaceLines(rewritten);
  }

  /**
   * READY=0 becomes READY=1 on every line. Each line with VERSION=1.1 or VERSION=1.4 ends at 1.4
   * and is followed by exactly one ANTWORT=5 line.
   */
  private static void rewriteReadyAndVersion(IniDocument ini) {
    List<String> in = ini.lines();
    List<String> out = new ArrayList<>(in.size() + 2);
    for (String line : in) {
      String mapped = line.replaceAll("READY=0", "READY=1");
      if (mapped.contains("VERSION=1.4")) {
        out.add(mapped);
        out.add("ANTWORT=5");
      } else if (mapped.contains("VERSION=1.1")) {
        out.add(mapped.replaceAll("VERSION=1.1", "VERSION=1.4"));
        out.add("ANTWORT=5");
      } else {
        out.add(mapped);
      }
    }
    ini.replaceLines(out);
  }
}
