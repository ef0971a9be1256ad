package app.sollenex.client.config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reader/Writer für {@code px.cnf}.
 *
 * <p>Format-Eigenschaften:
 * <ul>
 *   <li>Zeile 1: Kundennummer (numerisch oder {@code MULTI})</li>
 *   <li>Zeile 2: Authentifizierung</li>
 *   <li>Zeile 3: {@code updateUrl=...}</li>
 *   <li>Encoding: {@code windows-1252}</li>
 *   <li>Zeilenende:{@code CRLF}</li>
 * </ul>
 */
public final class PxCnfFile {

  /**
   * Reading and writing use the same charset so umlauts round-trip unchanged.
   */
  private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

  /** In-memory-Repräsentation einer {@code px.cnf}-Datei. */
  public record Content(String pxNumbers, String authString, String updateUrl, List<String> rawLines) {

    /** Normalisiert null-Strings und sorgt für eine unveränderliche {@code rawLines}-Liste. */
    public Content {
      // Null becomes "" so callers can use isEmpty() without a null check.
      pxNumbers = pxNumbers == null ? "" : pxNumbers;
      authString = authString == null ? "" : authString;
      updateUrl = updateUrl == null ? "" : updateUrl;
      // List.copyOf detaches the record from the caller's list and rejects null elements.
      rawLines = rawLines == null ? List.of() : List.copyOf(rawLines);
    }
  }

  private PxCnfFile() {}

  /**
   * Liest {@code px.cnf}. Wenn die Datei nicht existiert, wird ein leerer
   * Content ohne Werte zurückgegeben (kein Fehler).
   *
   * @param pxCnf Pfad zur {@code px.cnf}
   * @return gelesener Inhalt
   * @throws IOException bei Lese-/Decoding-Fehler
   */
  public static Content read(Path pxCnf) throws IOException {
    // A missing file or a null path means "no values yet", not an error.
    if (pxCnf == null || !Files.exists(pxCnf)) {
      return new Content("", "", "", List.of());
    }
    List<String> lines = readLinesTolerant(pxCnf);
    // Lines 1 and 2 are positional. A one-line file yields an empty auth string.
    String px = lines.size() >= 1 ? lines.get(0).trim() : "";
    String auth = lines.size() >= 2 ? lines.get(1).trim() : "";
    String updateUrl = "";
    // updateUrl is searched in every line, not only line 3, and the first match wins. Whitespace
    // is stripped around both the line and the value.
    for (String line : lines) {
      String t = line.trim();
      if (t.startsWith("updateUrl=")) {
        updateUrl = t.substring("updateUrl=".length()).trim();
        break;
      }
    }
    return new Content(px, auth, updateUrl, lines);
  }

  /**
   * Indikator, dass Onboarding notwendig ist (px.cnf fehlt, ist nicht lesbar
   * oder enthält keine Kundennummer).
   *
   * @param pxCnf Pfad zur {@code px.cnf}
   * @return {@code true} wenn die Zugangsdaten fehlen
   */
  public static boolean isCredentialsMissing(Path pxCnf) {
    if (pxCnf == null || !Files.exists(pxCnf)) {
      return true;
    }
    try {
      List<String> lines = readLinesTolerant(pxCnf);
      // An empty file, a blank line 1 or any read failure counts as missing, so a damaged file
      // leads back to onboarding instead of an exception.
      if (lines.isEmpty()) return true;
      String px = lines.get(0).trim();
      return px.isEmpty();
    } catch (IOException ex) {
      return true;
    }
  }

  /**
   * Persistiert KdNr und Auth-String, ohne andere Zeilen zu verlieren.
   *
   * <p>Wenn die Datei nicht existiert, wird sie mit Default-Inhalt angelegt
   * (Zeile 1 = Kundennummer, Zeile 2 = Auth-String, Zeile 3 =
   * {@code updateUrl=}). Wenn sie existiert, werden Zeilen 1 und 2 ersetzt
   * und der Rest bleibt unangetastet.
   *
   * @param pxCnf Pfad zur {@code px.cnf}
   * @param pxNumbers Kundennummer(n)
   * @param authString Verfahrenskennzeichen-Schlüssel
   * @throws IOException bei Schreibe-Fehler
   */
  public static void writeCredentials(Path pxCnf, String pxNumbers, String authString)
      throws IOException {
    String pxClean = pxNumbers == null ? "" : pxNumbers.trim();
    String authClean = authString == null ? "" : authString.trim();

    List<String> existing;
    // Lines after line 2, such as updateUrl or tlsStrict, are kept as read. Only lines 1 and 2 are
    // overwritten.
    if (Files.exists(pxCnf)) {
      existing = new ArrayList<>(readLinesTolerant(pxCnf));
    } else {
      existing = new ArrayList<>();
      existing.add("");
      existing.add("");
      existing.add("updateUrl=");
    }
    // A file with 0 or 1 lines is padded so that set(0) and set(1) below cannot throw.
    while (existing.size() < 2) {
      existing.add("");
    }
    existing.set(0, pxClean);
    existing.set(1, authClean);

    StringBuilder sb = new StringBuilder();
    for (String line : existing) {
      // Every line ends with CRLF, including the last one.
      sb.append(line).append("\r\n");
    }

    Path parent = pxCnf.getParent();
    if (parent != null && !Files.exists(parent)) {
      Files.createDirectories(parent);
    }
    // The existing file is truncated and overwritten. Text that windows-1252 cannot encode makes
    // writeString throw.
    Files.writeString(pxCnf, sb.toString(), WINDOWS_1252);
  }

  /**
   * Liest den optionalen {@code tlsStrict=}-Wert aus {@code px.cnf}.
   *
   * <p>Wenn die Zeile fehlt (Default): {@code true} — strikte TLS-Validierung
   * greift.
   *
   * @param pxCnf Pfad zur {@code px.cnf}
   * @return {@code true}, wenn TLS-Zertifikate strikt validiert werden sollen
   *     (Default)
   */
  public static boolean resolveTlsStrict(Path pxCnf) {
    String value = readValue(pxCnf, "tlsStrict=");
    if (value == null) {
      return true;
    }
    // Only these four values turn strict checking off, so "tlsStrict= Nein" gives false. Any other
    // value, including an empty one, keeps it on.
    return switch (value.trim().toLowerCase()) {
      case "false", "0", "nein", "aus" -> false;
      default -> true;
    };
  }

  /**
   * Unlike read(), the key must start the line without leading whitespace, and the value is
   * returned untrimmed. Returns null for a missing key, an unreadable file or an I/O error.
   */
  private static String readValue(Path pxCnf, String key) {
    if (pxCnf == null || !Files.isReadable(pxCnf)) {
      return null;
    }
    try {
      for (String line : readLinesTolerant(pxCnf)) {
        if (line.startsWith(key)) {
          return line.substring(key.length());
        }
      }
    } catch (IOException ignored) {
      return null;
    }
    return null;
  }

  /**
   * The returned list is read-only, so callers that edit it must copy it first, as
   * writeCredentials does.
   */
  private static List<String> readLinesTolerant(Path pxCnf) throws IOException {
    CharsetDecoder decoder =
        WINDOWS_1252
            .newDecoder()
            .onMalformedInput(CodingErrorAction.IGNORE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    List<String> lines =
        decoder.decode(ByteBuffer.wrap(Files.readAllBytes(pxCnf))).toString().lines().toList();
    return Collections.unmodifiableList(lines);
  }
}
