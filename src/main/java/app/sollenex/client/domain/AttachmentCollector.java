package app.sollenex.client.domain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Sammelt Anhänge einer INI aus einer bestimmten Sektion ({@code SENDEN} oder
 * Fallback {@code DATEI}).
 *
 * <p>Logik:
 *
 * <ol>
 *   <li>Wenn {@code [SENDEN]} vorhanden ist → nutze diese Sektion, sonst</li>
 *   <li>Wenn {@code [DATEI]} vorhanden ist → nutze diese Sektion.</li>
 *   <li>Hauptdatei kommt aus {@code DATEI} bzw. {@code DATEIPFAD}.</li>
 *   <li>Anhänge aus {@code ANLAGE1..ANLAGEn}, bis zur ersten fehlenden Nummer.</li>
 * </ol>
 */
public final class AttachmentCollector {

  /** Erzeugt einen neuen Collector. */
  public AttachmentCollector() {}

  /**
   * Liefert Haupt- und Anlage-Datei-Pfade in Reihenfolge: zuerst die
   * Hauptdatei, dann ANLAGE1..N.
   *
   * @param ini FARAPP INI-Document
   * @return Liste der Pfade (kann leer sein, wenn keine Anhänge referenziert werden)
   */
  public List<Path> collect(IniDocument ini) {
    Objects.requireNonNull(ini, "ini");
    String section;
    String mainKey;
    // SENDEN wins even when DATEI is also present. The key of the main file differs per section.
    if (ini.hasSection("SENDEN")) {
      section = "SENDEN";
      mainKey = "DATEI";
    } else if (ini.hasSection("DATEI")) {
      section = "DATEI";
      mainKey = "DATEIPFAD";
    } else {
      return Collections.emptyList();
    }
    List<Path> result = new ArrayList<>();
    String mainPath = ini.getField(section, mainKey);
    // A missing main-file key is skipped, but attachments are still collected.
    if (mainPath != null) {
      result.add(Paths.get(mainPath));
    }
    // Numbering must have no gaps. With ANLAGE1 and ANLAGE3 only ANLAGE1 is returned. An empty
    // value is not null and still adds a path.
    for (int i = 1; ; i++) {
      String anlage = ini.getField(section, "ANLAGE" + i);
      if (anlage == null) {
        break;
      }
      result.add(Paths.get(anlage));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Prüft, ob die übergebene INI eine Sektion {@code SENDEN} oder
   * {@code DATEI} enthält.
   *
   * @param ini INI-Document
   * @return {@code true} wenn eine der beiden Sektionen vorhanden ist
   */
  public boolean isAbr(IniDocument ini) {
    Objects.requireNonNull(ini, "ini");
    return ini.hasSection("SENDEN") || ini.hasSection("DATEI");
  }
}
