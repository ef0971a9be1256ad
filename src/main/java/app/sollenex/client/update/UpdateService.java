/*
 * Drives the update in three steps meant to run in order. checkForUpdate fetches the manifest and
 * returns it only when Versions.isNewer reports the server version as newer; every failure becomes
 * an empty result. downloadAndVerify streams the ZIP to a per-version file in the temp directory
 * and removes it if Sha256.matches rejects it against the manifest hash. launchUpdater copies a
 * bundled PowerShell script to the temp directory and starts it with the executable, ZIP, install
 * directory and log paths. It returns right after the process starts. The only shared state is the
 * injected UpdateClient.
 */
package app.sollenex.client.update;

import app.sollenex.client.diag.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Hochlevel-API für Updates: kombiniert {@link UpdateClient}, {@link Sha256} und
 * den externen Updater-PowerShell-Prozess.
 */
public final class UpdateService {

    private final UpdateClient client;

    public UpdateService(UpdateClient client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    /**
     * Prüft, ob das Manifest eine neuere Version als {@code currentVersion}
     * vorgibt. Nutzt {@link Versions#isNewer} für die Vergleichslogik.
     * Fehler führen zu einem leeren Ergebnis.
     */
    public Optional<UpdateInfo> checkForUpdate(URI manifestUrl, String currentVersion) {
        Objects.requireNonNull(manifestUrl, "manifestUrl");
        Objects.requireNonNull(currentVersion, "currentVersion");
        try {
            // Every outcome other than a newer version, including all exceptions below, yields an
            // empty Optional, so callers cannot tell "up to date" from "check failed".
            UpdateInfo info = client.fetchManifest(manifestUrl);
            if (Versions.isNewer(info.version(), currentVersion)) {
                DebugLog.log("[UPDATE] Update verfügbar: " + info.version()
                        + " (aktuell: " + currentVersion + ")");
                return Optional.of(info);
            }
            DebugLog.log("[UPDATE] kein Update nötig: server=" + info.version()
                    + " current=" + currentVersion);
            return Optional.empty();
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up still see the interruption.
            Thread.currentThread().interrupt();
            DebugLog.log("[UPDATE] checkForUpdate unterbrochen: " + ex);
            return Optional.empty();
        } catch (IOException ex) {
            // Manifest-Fetch-Fehler ist nicht-fatal: loggen, kein Update.
            DebugLog.log("[UPDATE] checkForUpdate IOException: " + ex);
            return Optional.empty();
        } catch (RuntimeException ex) {
            // Auch unerwartete Laufzeitfehler werden nur geloggt.
            DebugLog.log("[UPDATE] checkForUpdate RuntimeException: " + ex);
            return Optional.empty();
        }
    }

    /**
     * Lädt das ZIP nach {@code <java.io.tmpdir>/farc-update-<version>.zip} und verifiziert
     * SHA-256. Bei Mismatch wird die Datei gelöscht und eine {@link IOException}
     * geworfen.
     */
    public Path downloadAndVerify(UpdateInfo info, BiConsumer<Long, Long> progressCallback)
            throws IOException, InterruptedException {
        Objects.requireNonNull(info, "info");
        Objects.requireNonNull(progressCallback, "progressCallback");

        Path tmpZip = Paths.get(System.getProperty("java.io.tmpdir"),
                "farc-update-" + sanitize(info.version()) + ".zip");
        DebugLog.log("[UPDATE] download → " + tmpZip);
        // downloadZip already deletes the file if streaming fails; this method only has to handle
        // a hash mismatch.
        Path written = client.downloadZip(info, tmpZip, progressCallback);
        if (!Sha256.matches(written, info.sha256())) {
            try {
                // A failed delete is only logged, so the mismatch IOException below is always the
                // one thrown.
                Files.deleteIfExists(written);
            } catch (IOException cleanup) {
                DebugLog.log("[UPDATE] Konnte korrupte ZIP nicht löschen: " + cleanup);
            }
            DebugLog.log("[UPDATE] SHA-256-Mismatch für " + written
                    + " — erwartet=" + info.sha256());
            throw new IOException("SHA-256-Mismatch für " + written
                    + " (erwartet=" + info.sha256() + ")");
        }
        DebugLog.log("[UPDATE] SHA-256 ok für " + written);
        return written;
    }

    /**
     * Extrahiert {@code farc-update.ps1} aus dem Classpath, startet ihn als
     * PowerShell-Prozess mit den passenden Parametern und kehrt sofort zurück.
     *
     * <p>Nur im gepackten Bundle möglich, weil der Pfad der Exe über
     * {@code jpackage.app-path} ermittelt wird.
     */
    public void launchUpdater(Path verifiedZip) throws IOException {
        Objects.requireNonNull(verifiedZip, "verifiedZip");
        // This system property is set by jpackage-built launchers; running from an IDE leaves it
        // unset, and the method then fails with IllegalStateException before touching any file.
        String exePathStr = System.getProperty("jpackage.app-path");
        if (exePathStr == null || exePathStr.isBlank()) {
            throw new IllegalStateException(
                    "launchUpdater nur im gepackten Bundle möglich "
                            + "(jpackage.app-path nicht gesetzt). Im IDE-Direkt-Run "
                            + "gibt es keine FarcClient.exe zum Replacen.");
        }
        Path exePath = Paths.get(exePathStr);
        // The install directory is taken as the directory that holds the executable; a path
        // without a parent fails with IOException.
        Path installDir = exePath.getParent();
        if (installDir == null) {
            throw new IOException("Kann InstallDir nicht aus ExePath ableiten: " + exePath);
        }

        // The script is copied again on every launch, overwriting any earlier copy in the temp
        // directory.
        Path script = extractScript();
        Path updaterLog = installDir.resolve("farc-update.log");

        // Each argument is a separate list entry, so paths with spaces reach PowerShell as single
        // parameters without extra quoting.
        List<String> command = Arrays.asList(
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy", "Bypass",
                "-File", script.toString(),
                "-ExePath", exePath.toString(),
                "-ZipPath", verifiedZip.toString(),
                "-InstallDir", installDir.toString(),
                "-LogPath", updaterLog.toString());

        DebugLog.log("[UPDATE] launchUpdater: " + String.join(" ", command));

        ProcessBuilder pb = new ProcessBuilder(command);
        // Merges stderr into stdout; the returned Process is not kept and its output is never
        // read.
        pb.redirectErrorStream(true);
        // Working-Directory ist das Temp-Verzeichnis, nicht InstallDir.
        pb.directory(new File(System.getProperty("java.io.tmpdir")));
        // Returns as soon as the process has started, without waiting for it to finish.
        pb.start();
    }

    /** Extrahiert {@code /scripts/farc-update.ps1} aus dem Classpath nach Temp. */
    private static Path extractScript() throws IOException {
        // Uses a fixed file name in the temp directory, so every call writes to the same path.
        Path target = Paths.get(System.getProperty("java.io.tmpdir"), "farc-update.ps1");
        try (InputStream in = UpdateService.class
                .getResourceAsStream("/scripts/farc-update.ps1")) {
            // getResourceAsStream returns null when the resource is absent, which is turned into
            // an IOException here.
            if (in == null) {
                throw new IOException("/scripts/farc-update.ps1 nicht im Classpath gefunden");
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private static String sanitize(String version) {
        // Replaces every character outside letters, digits, dot, underscore and hyphen, so "1.2/3
        // beta" becomes "1.2_3_beta" and cannot leave the temp directory.
        return version.replaceAll("[^0-9A-Za-z._-]", "_");
    }
}
