package app.sollenex.client.update;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * Update-Manifest, wie es vom Server gelesen wird. Felder sind 1:1 zu
 * {@link UpdateManifestParser} ausgerichtet.
 *
 * @param version     z.B. "0.1.112"
 * @param downloadUrl absolute URI des ZIP-Bundles
 * @param sha256      64 Hex-Zeichen
 * @param sizeBytes   erwartete ZIP-Größe, nicht negativ
 * @param notes       optional (Release-Notes)
 */
public record UpdateInfo(
        String version,
        URI downloadUrl,
        String sha256,
        long sizeBytes,
        Optional<String> notes) {

    public UpdateInfo {
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(downloadUrl, "downloadUrl");
        Objects.requireNonNull(sha256, "sha256");
        // notes must be an Optional, never null; Optional.empty() stands for no notes.
        Objects.requireNonNull(notes, "notes");
        if (version.isBlank()) {
            throw new IllegalArgumentException("version darf nicht leer sein");
        }
        // The length check comes first so a wrong length gets its own message; the regex then
        // accepts upper- and lower-case hex.
        if (sha256.length() != 64) {
            throw new IllegalArgumentException(
                    "sha256 muss 64 Hex-Zeichen sein, war: " + sha256.length());
        }
        if (!sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("sha256 enthält Nicht-Hex-Zeichen");
        }
        if (sizeBytes < 0) {
            throw new IllegalArgumentException("sizeBytes darf nicht negativ sein");
        }
    }
}
