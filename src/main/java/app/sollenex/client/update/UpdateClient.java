/*
 * Fetches the update manifest and streams the update ZIP over HTTP, sending every request through
 * the one TlsStrategy held in the tls field, the only state the class keeps. fetchManifest reads
 * the whole response as UTF-8 text, requires status 200 and hands the text to
 * UpdateManifestParser.parse. downloadZip takes the URL and expected size from an UpdateInfo and
 * requires status 200. It writes the body to disk in blocks, reporting progress along the way, and
 * deletes the partly written file if anything fails. Each method logs its failures and rethrows
 * the original exception.
 */
package app.sollenex.client.update;

import app.sollenex.client.diag.DebugLog;
import app.sollenex.client.util.TlsStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;

/**
 * HTTP-Client für Updater-Manifest und ZIP-Download über eine {@link TlsStrategy}.
 *
 * <p>Threading: alle Methoden blockieren bis zum Abschluss.
 */
public final class UpdateClient {

    /** Lese-Buffer für den ZIP-Stream (64 KiB). */
    private static final int DOWNLOAD_BUFFER_SIZE = 64 * 1024;

    /** Progress-Callback wird höchstens etwa alle 256 KiB aufgerufen. */
    private static final long PROGRESS_THRESHOLD_BYTES = 256 * 1024L;

    /**
     * Prefixes every log line and is also passed as the first argument of each tls.send call.
     */
    private static final String LOG_TAG = "[UPDATE]";

    /**
     * Non-null after either constructor; both methods send all requests through it.
     */
    private final TlsStrategy tls;

    public UpdateClient(SSLContext sslContext) {
        // Wraps a single SSLContext in a fixed strategy using TlsStrategy.DEFAULT_CONNECT_TIMEOUT,
        // then delegates to the other constructor.
        this(TlsStrategy.fixed(sslContext, TlsStrategy.DEFAULT_CONNECT_TIMEOUT));
    }

    public UpdateClient(TlsStrategy tls) {
        this.tls = Objects.requireNonNull(tls, "tls");
    }

    /**
     * GET Manifest-URL, Antwort als String lesen und parsen.
     * Bei HTTP-Status {@code != 200} wird eine {@link IOException} geworfen.
     */
    public UpdateInfo fetchManifest(URI manifestUrl) throws IOException, InterruptedException {
        Objects.requireNonNull(manifestUrl, "manifestUrl");
        DebugLog.log(LOG_TAG + " GET " + manifestUrl);
        // The two-minute request timeout makes send fail with HttpTimeoutException, an IOException
        // subtype, so it reaches the caller through the catch below.
        HttpRequest req = HttpRequest.newBuilder(manifestUrl)
                .GET()
                .timeout(Duration.ofMinutes(2))
                .build();
        HttpResponse<String> resp;
        try {
            // Both catches only log and rethrow the same exception object, so callers see the
            // original type and stack trace.
            resp = tls.send(LOG_TAG,
                    req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            DebugLog.log(LOG_TAG + " IOException beim Manifest-Fetch: " + ex);
            throw ex;
        } catch (InterruptedException ex) {
            DebugLog.log(LOG_TAG + " InterruptedException beim Manifest-Fetch: " + ex);
            throw ex;
        }
        int status = resp.statusCode();
        String body = resp.body();
        DebugLog.log(LOG_TAG + " HTTP " + status + " bytes=" + (body == null ? 0 : body.length())
                + " (" + manifestUrl + ")");
        // Only exactly 200 is accepted; any other status, including other 2xx codes, throws before
        // the body is parsed.
        if (status != 200) {
            throw new IOException("Manifest HTTP-Status " + status + " für " + manifestUrl);
        }
        try {
            // Parser failures are already IOExceptions; they are logged here and rethrown
            // unchanged.
            return UpdateManifestParser.parse(body);
        } catch (IOException ex) {
            DebugLog.log(LOG_TAG + " Manifest-Parse-Fehler: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Streamt {@code info.downloadUrl()} nach {@code targetPath} und ruft
     * {@code progressCallback.accept(bytesRead, totalBytes)} zu Beginn, etwa alle
     * {@value #PROGRESS_THRESHOLD_BYTES} Bytes und am Ende auf.
     * Block-Größe = {@value #DOWNLOAD_BUFFER_SIZE}.
     *
     * <p>Bricht das Schreiben des Streams ab, wird die teilweise geschriebene Datei
     * gelöscht.
     *
     * @return {@code targetPath} nach erfolgreichem Download
     */
    public Path downloadZip(UpdateInfo info, Path targetPath,
                            BiConsumer<Long, Long> progressCallback)
            throws IOException, InterruptedException {
        Objects.requireNonNull(info, "info");
        Objects.requireNonNull(targetPath, "targetPath");
        Objects.requireNonNull(progressCallback, "progressCallback");

        URI uri = info.downloadUrl();
        // The expected size from the manifest is only logged and forwarded to the progress
        // callback; the loop does not compare it with the bytes actually written.
        long total = info.sizeBytes();
        DebugLog.log(LOG_TAG + " GET " + uri + " (download → " + targetPath + ", "
                + total + " bytes)");

        HttpRequest req = HttpRequest.newBuilder(uri)
                .GET()
                .timeout(Duration.ofMinutes(15))
                .build();
        HttpResponse<InputStream> resp;
        try {
            // With ofInputStream, send returns once headers arrive; the body is read later in the
            // copy loop, so the 15-minute timeout does not bound the whole transfer.
            resp = tls.send(LOG_TAG,
                    req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException ex) {
            DebugLog.log(LOG_TAG + " IOException beim ZIP-Download-Send: " + ex);
            throw ex;
        } catch (InterruptedException ex) {
            DebugLog.log(LOG_TAG + " InterruptedException beim ZIP-Download-Send: " + ex);
            throw ex;
        }
        int status = resp.statusCode();
        DebugLog.log(LOG_TAG + " HTTP " + status + " (download body wird gestreamt)");
        if (status != 200) {
            // The unread stream is closed so the connection is released; a close failure is only
            // logged, so the status IOException below is the one thrown.
            try {
                InputStream body = resp.body();
                if (body != null) {
                    body.close();
                }
            } catch (IOException closeEx) {
                DebugLog.log(LOG_TAG + " Konnte Body nach Non-200 nicht schließen: " + closeEx);
            }
            throw new IOException("Download HTTP-Status " + status + " für " + uri);
        }

        Path parent = targetPath.getParent();
        // A bare file name has no parent, so no directory is created and the file is resolved
        // against the working directory.
        if (parent != null) {
            try {
                Files.createDirectories(parent);
            } catch (IOException ex) {
                // The body is not yet in the try-with-resources below, so it is closed here.
                resp.body().close();
                throw ex;
            }
        }

        long bytesWritten = 0;
        // Holds the last byte count passed to the callback; starts at -1 and is set to 0 right
        // after the first call.
        long lastReported = -1L;
        // Becomes true only after the loop and the final progress call finish, so any exception
        // thrown in between, including one from the callback, leaves it false and triggers
        // deletion.
        boolean ok = false;
        // TRUNCATE_EXISTING overwrites an older file of the same name; both streams are closed,
        // output first, before the finally block runs.
        try (InputStream in = resp.body();
             OutputStream out = Files.newOutputStream(targetPath,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE)) {
            byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
            // Erster Progress-Aufruf: 0/total direkt nach Stream-Open.
            progressCallback.accept(0L, total);
            lastReported = 0L;
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                bytesWritten += read;
                // Example with full 65,536-byte reads: after four blocks the difference is
                // 262,144, so the callback fires at 262,144, 524,288 and so on; shorter reads only
                // delay a call until the gap reaches the threshold.
                if (bytesWritten - lastReported >= PROGRESS_THRESHOLD_BYTES) {
                    progressCallback.accept(bytesWritten, total);
                    lastReported = bytesWritten;
                }
            }
            // Letzten Progress-Call auch ohne erreichten Threshold erzwingen.
            if (lastReported != bytesWritten) {
                // Example: a 600,000-byte body with full blocks reports 0, 262,144 and 524,288 in
                // the loop, then 600,000 here; an empty body leaves both counters at 0, so only
                // the initial 0/total call happens.
                progressCallback.accept(bytesWritten, total);
            }
            ok = true;
        } finally {
            if (!ok) {
                // Aufräumfehler nur loggen, damit das ursprüngliche Throwable erhalten bleibt.
                try {
                    // The file is deleted even if it existed before the call, since its old
                    // content was already truncated on open.
                    Files.deleteIfExists(targetPath);
                } catch (IOException cleanup) {
                    DebugLog.log(LOG_TAG + " Konnte teilweise geschriebene Datei nicht löschen: " + cleanup);
                }
            }
        }
        DebugLog.log(LOG_TAG + " Download fertig: " + bytesWritten + " bytes → " + targetPath);
        return targetPath;
    }
}
