/*
 * Tests the update flow against an in-process HTTP server on a loopback port, plus version
 * comparison and manifest parsing. Each test assigns the manifest text first, then asks the
 * service to check and download. The handler returns the fixed ZIP bytes for any path ending in
 * .zip and the current manifest for every other path. Version checks and parser refusals call
 * static helpers directly, without the server.
 */
package app.sollenex.client.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sollenex.client.util.TlsStrategy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import px.Truster;

/** Job 9 against a JDK HttpServer serving manifest and ZIP. */
class UpdateTest {

    /**
     * Served for every .zip request; the manifest builder writes their length as sizeBytes, and
     * tests hash them to get the expected checksum.
     */
    private static final byte[] ZIP = "PK-inhalt-des-updates".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * Read by the handler on each request, so it must be set before the service fetches the
     * manifest.
     */
    private String manifest;
    private URI base;
    /**
     * JUnit makes a new instance per test by default, so each test gets its own service.
     */
    private final UpdateService service = new UpdateService(new UpdateClient(
            TlsStrategy.fixed(Truster.allTrustingContext(), TlsStrategy.DEFAULT_CONNECT_TIMEOUT)));

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? ZIP : manifest.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * The download URL points at base plus u.zip, so downloads take the handler's ZIP branch.
     */
    private String manifest(String version, String sha256) {
        return "{\"version\": \"" + version + "\", \"downloadUrl\": \"" + base + "u.zip\", \"sha256\": \""
                + sha256 + "\", \"sizeBytes\": " + ZIP.length + ", \"notes\": \"Neu\"}";
    }

    @Test
    void newerVersionIsFoundDownloadedAndVerified() throws Exception {
        // Uppercase hex still passes, so checksum comparison here does not depend on case.
        manifest = manifest("0.32.10", Sha256.hex(ZIP).toUpperCase());
        Optional<UpdateInfo> info = service.checkForUpdate(base.resolve("manifest.json"), "0.32.0");
        assertEquals("0.32.10", info.orElseThrow().version());
        assertEquals(Optional.of("Neu"), info.get().notes());

        Path zip = service.downloadAndVerify(info.get(), (done, total) -> { });
        assertArrayEquals(ZIP, Files.readAllBytes(zip));
        Files.delete(zip);
    }

    @Test
    void wrongChecksumDeletesTheDownload() {
        manifest = manifest("0.33.0", "0".repeat(64));
        UpdateInfo info = service.checkForUpdate(base.resolve("manifest.json"), "0.32.0").orElseThrow();
        assertThrows(IOException.class, () -> service.downloadAndVerify(info, (done, total) -> { }));
        // The failed download must leave no file under the temp directory named from the manifest
        // version.
        assertFalse(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), "farc-update-0.33.0.zip")));
    }

    @Test
    void equalOrOlderVersionGivesNoUpdate() {
        manifest = manifest("0.32.0", "a".repeat(64));
        assertTrue(service.checkForUpdate(base.resolve("manifest.json"), "0.32.0").isEmpty());
        manifest = manifest("0.31.9", "a".repeat(64));
        assertTrue(service.checkForUpdate(base.resolve("manifest.json"), "0.32.0").isEmpty());
    }

    @Test
    void versionsCompareNumericParts() {
        // Parts compare as numbers: 10 beats 9, although "10" sorts before "9" as text.
        assertTrue(Versions.isNewer("0.32.10", "0.32.9"));
        assertFalse(Versions.isNewer("0.32.9", "0.32.10"));
        assertTrue(Versions.isNewer("1", "0.99.99"));
        assertFalse(Versions.isNewer("0.32", "0.32.0"));
        assertTrue(Versions.isNewer("0.32.0.1", "0.32"));
    }

    @Test
    void launchUpdaterNeedsThePackagedExe() {
        // Without this property the updater cannot find the packaged executable and must refuse.
        System.clearProperty("jpackage.app-path");
        assertThrows(IllegalStateException.class, () -> service.launchUpdater(Path.of("x.zip")));
    }

    @Test
    void manifestRefusals() {
        String good = manifest("1.0.0", "b".repeat(64));
        // Each variant breaks one rule: the sha256 key is renamed, the checksum is not hex, the
        // size is negative, or the text is blank.
        assertThrows(IOException.class, () -> UpdateManifestParser.parse(good.replace("\"sha256\"", "\"sha\"")));
        assertThrows(IOException.class, () -> UpdateManifestParser.parse(good.replace("b".repeat(64), "xyz")));
        assertThrows(IOException.class, () -> UpdateManifestParser.parse(good.replace("\"sizeBytes\": ", "\"sizeBytes\": -")));
        assertThrows(IOException.class, () -> UpdateManifestParser.parse(" "));
    }
}
