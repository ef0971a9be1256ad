/*
 * Reads the manifest fields from JSON text with one regular expression per field, taking the first
 * match anywhere in the text. It does not parse the JSON structure. Missing required fields, an
 * invalid URI, an unparsable size and every rule checked by the UpdateInfo constructor all become
 * IOException, so callers handle a single exception type.
 */
package app.sollenex.client.update;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimaler regex-basierter JSON-Parser für das Updater-Manifest.
 *
 * <p>Erwartetes Schema:
 * <pre>
 * {
 *   "version": "0.1.112",
 *   "downloadUrl": "https://updates.example/FarcClient-0.1.112-Setup.zip",
 *   "sha256": "abc...def",
 *   "sizeBytes": 12345678,
 *   "notes": "optional"
 * }
 * </pre>
 */
final class UpdateManifestParser {

    private static String stringPattern(String fieldName) {
        // The value is everything between two double quotes and may not contain a quote itself;
        // escapes are not decoded, so "notes": "a\"b" captures a\ only.
        return "\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*\"([^\"]*)\"";
    }

    private static String numberPattern(String fieldName) {
        // Only unsigned digit runs match: "-5" counts as a missing field, and "12.5" yields 12.
        return "\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*(\\d+)";
    }

    private UpdateManifestParser() {
    }

    static UpdateInfo parse(String json) throws IOException {
        // Null or whitespace-only input fails before any regex runs.
        if (json == null || json.isBlank()) {
            throw new IOException("Manifest leer oder null");
        }
        String version = matchString(json, "version")
                .orElseThrow(() -> new IOException("Manifest unvollständig: version"));
        String downloadUrl = matchString(json, "downloadUrl")
                .orElseThrow(() -> new IOException("Manifest unvollständig: downloadUrl"));
        String sha256 = matchString(json, "sha256")
                .orElseThrow(() -> new IOException("Manifest unvollständig: sha256"));
        String sizeStr = matchNumber(json, "sizeBytes")
                .orElseThrow(() -> new IOException("Manifest unvollständig: sizeBytes"));
        // Optional; a blank value is turned into an empty Optional when the record is built below.
        Optional<String> notes = matchString(json, "notes");

        URI downloadUri;
        try {
            downloadUri = new URI(downloadUrl);
        } catch (URISyntaxException ex) {
            throw new IOException("Manifest downloadUrl ist keine gültige URI: "
                    + downloadUrl, ex);
        }
        long sizeBytes;
        try {
            // Digit runs beyond the long range, such as 9223372036854775808, throw
            // NumberFormatException, reported as an invalid number.
            sizeBytes = Long.parseLong(sizeStr);
        } catch (NumberFormatException ex) {
            throw new IOException("Manifest sizeBytes ist keine gültige Zahl: "
                    + sizeStr, ex);
        }
        try {
            // Blank versions, hashes that are not 64 hex characters and negative sizes raise
            // IllegalArgumentException in the record; it is wrapped here to keep this method's
            // single failure type.
            return new UpdateInfo(version, downloadUri, sha256, sizeBytes,
                    notes.filter(s -> !s.isBlank()));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Manifest-Inhalt ungültig: " + ex.getMessage(), ex);
        }
    }

    private static Optional<String> matchString(String json, String fieldName) {
        // The pattern is compiled again on every call; the field name is quoted, so it is matched
        // literally.
        Pattern p = Pattern.compile(stringPattern(fieldName));
        Matcher m = p.matcher(json);
        if (m.find()) {
            return Optional.of(m.group(1));
        }
        return Optional.empty();
    }

    private static Optional<String> matchNumber(String json, String fieldName) {
        Pattern p = Pattern.compile(numberPattern(fieldName));
        Matcher m = p.matcher(json);
        if (m.find()) {
            return Optional.of(m.group(1));
        }
        return Optional.empty();
    }
}
