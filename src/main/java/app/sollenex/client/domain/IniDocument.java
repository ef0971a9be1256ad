package app.sollenex.client.domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Generischer Parser/Writer für FARAPP-INI-Dateien.
 *
 * <p>FARAPP-INIs haben ein vereinfachtes Format: {@code [SECTION_NAME]} als
 * Sektions-Markierung und {@code KEY=VALUE}-Zeilen.
 * Encoding: {@code windows-1252}, Zeilenende: {@code CRLF}, keine Verschlüsselung.
 *
 * <p>Diese Klasse bietet:
 * <ul>
 *   <li>{@link #read(Path)} — Bytes einlesen, in Zeilen-Liste gemappt</li>
 *   <li>{@link #write(Path)} — normalisiert auf {@code CRLF}, schreibt
 *       in {@code windows-1252}</li>
 *   <li>{@link #getField(String, String)} — Sektion + Key lesen</li>
 *   <li>{@link #setField(String, String, String)} — Sektion anlegen / Feld setzen</li>
 *   <li>{@link #appendSection(String, LinkedHashMap)} — neue Sektion anhängen</li>
 * </ul>
 *
 * <p>Die {@code lines()}-Liste bleibt als ROH-Sicht erhalten, so dass Mapper
 * blockorientiert iterieren können.
 */
public final class IniDocument {

  private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

  private final List<String> lines;

  /**
   * Defensive copy, so the document changes only through its own methods.
   */
  private IniDocument(List<String> lines) {
    this.lines = new ArrayList<>(lines);
  }

  /** Lädt eine INI-Datei in windows-1252. */
  public static IniDocument read(Path path) throws IOException {
    Objects.requireNonNull(path, "path");
    // Malformed bytes are dropped and unmappable ones replaced, so reading fails only on I/O
    // errors, not on content.
    CharsetDecoder decoder = WINDOWS_1252.newDecoder();
    decoder.onMalformedInput(CodingErrorAction.IGNORE);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    List<String> read = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(path), decoder))) {
      String line;
      // readLine strips CR, LF or CRLF, so a final line terminator does not produce an empty last
      // element.
      while ((line = reader.readLine()) != null) {
        read.add(line);
      }
    }
    return new IniDocument(read);
  }

  /**
   * Erzeugt ein Dokument aus existierenden Zeilen.
   *
   * @param lines INI-Zeilen ohne Line-Endings
   * @return neues Dokument mit einer Kopie der Zeilen
   */
  public static IniDocument of(List<String> lines) {
    Objects.requireNonNull(lines, "lines");
    return new IniDocument(lines);
  }

  /**
   * Schreibt das Dokument in windows-1252 mit {@code CRLF}-Line-Endings.
   */
  public void write(Path path) throws IOException {
    Objects.requireNonNull(path, "path");
    StringBuilder out = new StringBuilder();
    for (String line : lines) {
      // Every line gets CRLF, including the last, which matches how read() drops the final
      // terminator.
      out.append(line).append("\r\n");
    }
    // Overwrites the file. Characters that windows-1252 cannot encode make writeString throw.
    Files.writeString(path, out, WINDOWS_1252);
  }

  /** @return ROH-Sicht auf die INI-Zeilen (unveränderlich). */
  public List<String> lines() {
    // This is a live read-only view, not a copy. It reflects later edits, and iterating it while
    // modifying the document throws ConcurrentModificationException.
    return Collections.unmodifiableList(lines);
  }

  /**
   * @param name Sektionsname ohne Klammern (z.B. {@code "PRAXIS"})
   * @return {@code true}, wenn die Sektion in der Datei vorkommt
   */
  public boolean hasSection(String name) {
    // Header matching trims whitespace and is case-sensitive. Only the first section with this
    // name counts.
    return findSectionStart(name) >= 0;
  }

  /**
   * Liest ein Feld aus einer Sektion.
   *
   * @param section Sektionsname (ohne Klammern)
   * @param key Key
   * @return Wert oder {@code null}, wenn nicht vorhanden
   */
  public String getField(String section, String key) {
    // Only the first section with this name is searched. Keys are compared trimmed and
    // case-sensitively. Values are returned untrimmed, and lines without '=' are skipped.
    int start = findSectionStart(section);
    if (start < 0) return null;
    int end = findSectionEnd(start);
    for (int i = start + 1; i < end; i++) {
      String line = lines.get(i);
      int eq = line.indexOf('=');
      if (eq < 0) continue;
      if (line.substring(0, eq).trim().equals(key)) {
        return line.substring(eq + 1);
      }
    }
    return null;
  }

  /**
   * Setzt ein Feld. Legt Sektion an, wenn nicht vorhanden. Überschreibt
   * vorhandene Felder.
   *
   * @param section Sektionsname (ohne Klammern)
   * @param key Key
   * @param value Wert
   */
  public void setField(String section, String key, String value) {
    int start = findSectionStart(section);
    if (start < 0) {
      LinkedHashMap<String, String> single = new LinkedHashMap<>();
      single.put(key, value);
      appendSection(section, single);
      return;
    }
    int end = findSectionEnd(start);
    for (int i = start + 1; i < end; i++) {
      String line = lines.get(i);
      int eq = line.indexOf('=');
      if (eq < 0) continue;
      if (line.substring(0, eq).trim().equals(key)) {
        // Only the first matching key is replaced. It is rewritten as key=value, dropping any
        // spacing the original line had.
        lines.set(i, key + "=" + value);
        return;
      }
    }
    // Feld nicht vorhanden -> <end> ist Grenze zur nächsten Sektion
    lines.add(end, key + "=" + value);
  }

  /**
   * Hängt eine neue Sektion ans Ende an. Existierende gleichnamige Sektion
   * bleibt unangetastet.
   *
   * @param name Sektionsname (ohne Klammern)
   * @param fields Key/Value-Paare in Reihenfolge
   */
  public void appendSection(String name, LinkedHashMap<String, String> fields) {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(fields, "fields");
    // A duplicate section name is appended anyway. getField and setField only ever see the first
    // one.
    lines.add("[" + name + "]");
    for (Map.Entry<String, String> e : fields.entrySet()) {
      lines.add(e.getKey() + "=" + e.getValue());
    }
  }

  /** Hängt eine rohe Zeile ans Ende an. */
  public void appendRawLine(String line) {
    Objects.requireNonNull(line, "line");
    lines.add(line);
  }

  /** Tauscht die gesamte Zeilenliste aus (in-place). */
  void replaceLines(List<String> newLines) {
    // newLines must not be the lines() view itself, because clear() would empty it before addAll
    // copies it.
    Objects.requireNonNull(newLines, "newLines");
    lines.clear();
    lines.addAll(newLines);
  }

  private int findSectionStart(String name) {
    String header = "[" + name + "]";
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).trim().equals(header)) {
        return i;
      }
    }
    return -1;
  }

  private int findSectionEnd(int sectionStart) {
    for (int i = sectionStart + 1; i < lines.size(); i++) {
      String trimmed = lines.get(i).trim();
      // Any bracketed line ends the section, whatever name it carries.
      if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
        return i;
      }
    }
    return lines.size();
  }
}
