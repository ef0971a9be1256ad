package app.sollenex.client.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Konvertiert eine eingegangene BV-Dent-INI in eine VDDS-INI mit
 * {@code [PRAXIS]}-, {@code [PATIENT]}-, {@code [RECHNUNG]}- und
 * {@code [STATUS]}-Sektion zur Bonitätsabfrage.
 */
public final class BvDentToVddsConverter {

  /** Erzeugt einen neuen Konverter. */
  public BvDentToVddsConverter() {}

  /**
   * @param ini potentielle BV-Dent-INI
   * @return {@code true}, wenn die INI eine {@code [ANKAUFANFRAGE]}-Sektion enthält
   */
  public boolean isBvDent(IniDocument ini) {
    Objects.requireNonNull(ini, "ini");
    return ini.hasSection("ANKAUFANFRAGE");
  }

  /**
   * Erzeugt eine VDDS-INI aus den Feldern der BV-Dent-INI.
   *
   * @param bvDentIni eingehende BV-Dent-INI
   * @return VDDS-INI-Document
   */
  public IniDocument convert(IniDocument bvDentIni) {
    Objects.requireNonNull(bvDentIni, "bvDentIni");

    String pxid = "";
    String vorname = "";
    String nachname = "";
    String geburt = "";
    String strasse = "";
    String hausnummer = "";
    String ort = "";
    String plz = "";
    String betragCent = "";

    // Matching ignores sections. If a key occurs more than once, the last occurrence wins. Lines
    // with leading whitespace never match.
    for (String s : bvDentIni.lines()) {
      if (s.startsWith("PRAXIS=")) {
        // replace removes every occurrence of the prefix, not only the leading one. Keys that are
        // absent stay "" but are still written.
        pxid = s.replace("PRAXIS=", "");
      }
      if (s.startsWith("EMPFAENGER_VORNAME=")) {
        vorname = s.replace("EMPFAENGER_VORNAME=", "");
      }
      if (s.startsWith("EMPFAENGER_NACHNAME=")) {
        nachname = s.replace("EMPFAENGER_NACHNAME=", "");
      }
      if (s.startsWith("EMPFAENGER_GEBURT=")) {
        geburt = s.replace("EMPFAENGER_GEBURT=", "");
      }
      if (s.startsWith("EMPFAENGER_STRASSE=")) {
        strasse = s.replace("EMPFAENGER_STRASSE=", "");
      }
      if (s.startsWith("EMPFAENGER_HAUSNR=")) {
        hausnummer = s.replace("EMPFAENGER_HAUSNR=", "");
      }
      if (s.startsWith("EMPFAENGER_ORT=")) {
        ort = s.replace("EMPFAENGER_ORT=", "");
      }
      if (s.startsWith("EMPFAENGER_PLZ=")) {
        plz = s.replace("EMPFAENGER_PLZ=", "");
      }
      if (s.startsWith("BETRAG=")) {
        betragCent = s.replace("BETRAG=", "");
      }
    }

    List<String> out = new ArrayList<>();
    out.add("[PRAXIS]");
    out.add("PXID=" + pxid);
    out.add("[PATIENT]");
    out.add("LASTNAME=" + nachname);
    out.add("FIRSTNAME=" + vorname);
    out.add("BIRTHDAY=" + geburt);
    // Street and number are joined with one space so the VDDS mapper can split them again at the
    // last space. Without a house number the value ends in a space, which that split trims away.
    out.add("STREET=" + strasse + " " + hausnummer);
    out.add("CITY=" + ort);
    out.add("ZIP=" + plz);
    out.add("[RECHNUNG]");
    // Copied unchanged. The VDDS mapper reads this value as cents.
    out.add("BETRAG=" + betragCent);
    out.add("[STATUS]");
    out.add("ERRORLEVEL=0");
    out.add("READY=1");
    return IniDocument.of(out);
  }
}
