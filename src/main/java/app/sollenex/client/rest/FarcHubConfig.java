/*
 * Resolves the hub base URL: readOverride decodes px.cnf as windows-1252 and returns the text
 * after the first line starting with "farcHubBaseUrl=", or null when the file is missing,
 * unreadable or lacks the key. resolveBaseUrl prefers that override over the fallback, then trims
 * and parses it, returning an empty Optional for blank values or URI syntax errors.
 */
package app.sollenex.client.rest;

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
 * Aufloesung der Hub-Basis-URL.
 *
 * <p>Die {@code farcHubBaseUrl=…}-Zeile in der {@code px.cnf} hat Vorrang
 * vor dem uebergebenen Fallback. Nicht-gesetzte Werte (leer, blank,
 * fehlerhaft) ergeben ein leeres {@link Optional}.
 */
public final class FarcHubConfig {

    private static final String KEY = "farcHubBaseUrl=";

    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    private FarcHubConfig() {}

    /**
     * Aufloesung nur aus dem px.cnf-Override (kein Fallback).
     */
    public static Optional<URI> resolveBaseUrl(Path pxCnf) {
        // An empty fallback means that without an override line the result is always empty.
        return resolveBaseUrl(pxCnf, "");
    }

    /**
     * Aufloesung mit explizitem Fallback.
     */
    static Optional<URI> resolveBaseUrl(Path pxCnf, String fallback) {
        String raw = readOverride(pxCnf);
        // A present but empty key line still yields "" here, so it overrides the fallback and ends
        // as empty instead of falling back.
        String chosen = (raw != null) ? raw : fallback;
        if (chosen == null || chosen.isBlank()) {
            return Optional.empty();
        }
        try {
            // Trimming drops spaces around the value, which readOverride leaves in place.
            return Optional.of(new URI(chosen.trim()));
        } catch (URISyntaxException e) {
            DebugLog.log("[FARCHUB-CONFIG] Ignoriere ungültige URL '"
                    + chosen + "': " + e.getMessage());
            return Optional.empty();
        }
    }

    private static String readOverride(Path pxCnf) {
        if (pxCnf == null || !Files.isReadable(pxCnf)) {
            return null;
        }
        try {
            // With IGNORE and REPLACE set, bad bytes never make decode throw, so only file I/O can
            // reach the catch below.
            CharsetDecoder dec = WINDOWS_1252.newDecoder()
                    .onMalformedInput(CodingErrorAction.IGNORE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            List<String> lines = dec.decode(ByteBuffer.wrap(Files.readAllBytes(pxCnf)))
                    .toString().lines().toList();
            for (String line : lines) {
                // Matching is case-sensitive and needs the key at column zero; an indented key
                // line is skipped and only the first match counts.
                if (line.startsWith(KEY)) {
                    return line.substring(KEY.length());
                }
            }
        } catch (IOException e) {
            DebugLog.log("[FARCHUB-CONFIG] px.cnf nicht lesbar: " + e.getMessage());
        }
        return null;
    }
}
