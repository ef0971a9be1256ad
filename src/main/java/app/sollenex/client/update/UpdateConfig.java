/*
 * Determines the update manifest URL. It looks first for a line starting with updateUrl= in the
 * given config file, read as windows-1252, and otherwise uses a default. The public variant passes
 * an empty default, so without an override the result is empty. An absent, blank or unparsable
 * value yields an empty Optional instead of an exception.
 */
package app.sollenex.client.update;

import app.sollenex.client.diag.DebugLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Auflösung der Update-Manifest-URL.
 *
 * Priorität: Override in px.cnf zeilenweise als {@code updateUrl=<absoluteUrl>}
 * (gelesen als windows-1252). Default: leerer String (Updater ist dann dormant).
 */
public final class UpdateConfig {

    /**
     * Matched case-sensitively and only at the very start of a line, so leading spaces or a
     * different case are not recognised.
     */
    private static final String KEY = "updateUrl=";
    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    private UpdateConfig() {
    }

    public static Optional<URI> resolveUpdateUrl(Path pxCnf) {
        return resolveUpdateUrl(pxCnf, "");
    }

    /** Variante mit injiziertem Default. */
    static Optional<URI> resolveUpdateUrl(Path pxCnf, String defaultUrl) {
        String override = readOverride(pxCnf);
        // An override wins even when blank: a line reading exactly updateUrl= yields an empty
        // result, even if the default is set.
        String chosen = override != null ? override : defaultUrl;
        if (chosen == null || chosen.isBlank()) {
            return Optional.empty();
        }
        try {
            // Surrounding whitespace is trimmed before parsing; syntax errors are logged and
            // become an empty result.
            return Optional.of(new URI(chosen.trim()));
        } catch (URISyntaxException ex) {
            DebugLog.log("[UPDATE-CONFIG] Ignoriere ungültige URL '"
                    + chosen + "': " + ex.getMessage());
            return Optional.empty();
        }
    }

    private static String readOverride(Path pxCnf) {
        // A null path, missing file or unreadable file means no override, and nothing is logged.
        if (pxCnf == null || !Files.isReadable(pxCnf)) {
            return null;
        }
        try {
            CharsetDecoder decoder = WINDOWS_1252.newDecoder()
                    .onMalformedInput(CodingErrorAction.IGNORE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            // lines() splits on \n, \r and \r\n, so files with Windows line endings yield keys
            // without a trailing \r.
            List<String> lines = decoder.decode(ByteBuffer.wrap(Files.readAllBytes(pxCnf)))
                    .toString().lines().toList();
            for (String line : lines) {
                // The first matching line wins; any later updateUrl= lines are ignored.
                if (line.startsWith(KEY)) {
                    return line.substring(KEY.length());
                }
            }
            return null;
        } catch (IOException ex) {
            DebugLog.log("[UPDATE-CONFIG] px.cnf nicht lesbar: " + ex.getMessage());
            return null;
        }
    }
}
