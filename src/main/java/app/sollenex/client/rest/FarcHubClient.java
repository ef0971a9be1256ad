package app.sollenex.client.rest;

import app.sollenex.client.diag.DebugLog;
import app.sollenex.client.rest.dto.VddsErrorResponse;
import app.sollenex.client.rest.dto.VddsFactoringRequest;
import app.sollenex.client.rest.dto.VddsFactoringResponse;
import app.sollenex.client.util.TlsStrategy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

import javax.net.ssl.SSLContext;

/**
 * REST-Client für den FARC-Hub (VDDS-API v1). Der Versand läuft über die
 * übergebene {@link TlsStrategy}.
 */
public final class FarcHubClient {

    /** Pfad-Suffix für die Verfahrens-Anlage (POST). */
    public static final String FACTORING_REQUESTS_PATH = "vdds/v1/factoring-requests";

    /** Custom-Header für die Authentifizierung der Arztpraxis. */
    public static final String AUTH_HEADER = "X-FarcHub-Kennwort";

    /** Pflicht-Header für Idempotenz der Anlage. */
    public static final String IDEMPOTENCY_HEADER = "Idempotency-Key";

    /** Log-Tag für alle Meldungen dieses Clients. */
    private static final String LOG_TAG = "[FARCHUB]";

    private final URI baseUri;
    private final TlsStrategy tls;
    private final ObjectMapper json;

    /** Konstruktor mit fester SSL-Strategie und Default-Connect-Timeout. */
    public FarcHubClient(URI baseUri, SSLContext sslContext) {
        this(baseUri, TlsStrategy.fixed(sslContext, TlsStrategy.DEFAULT_CONNECT_TIMEOUT));
    }

    /**
     * Voll konfigurierbarer Konstruktor; der Connect-Timeout wird im
     * Strategy-Objekt verwaltet.
     *
     * @param baseUri Hub-Basis-URL, mit oder ohne Trailing-Slash.
     * @param tls    TLS-Strategie für den Versand.
     */
    public FarcHubClient(URI baseUri, TlsStrategy tls) {
        this.baseUri = Objects.requireNonNull(baseUri, "baseUri");
        this.tls = Objects.requireNonNull(tls, "tls");
        // The mapper is shared for both directions: it writes the request and reads the success
        // and error bodies.
        this.json = JsonMapper.get();
    }

    /**
     * Schickt eine Verfahrens-Anlage an den Hub. Der {@code idempotencyKey}
     * sollte pro ACL-Neuanlage frisch erzeugt werden, damit ein Wiederholen
     * desselben Requests (z. B. nach Netzfehler) den Server-Cache hit't
     * statt eine Doppel-Anlage anzulegen.
     *
     * @throws FarcHubException wenn der Hub nicht mit 201 antwortet oder die
     *         201-Antwort kein gültiges JSON enthält — {@link FarcHubException#code()}
     *         liefert dann, falls vorhanden, den Fehlercode des Hubs
     *         (z. B. {@code "INVALID_PERSON_DATA"}), aus dem sich eine
     *         nutzerfreundliche Meldung ableiten lässt.
     * @throws IOException für Serialisierungs- und Transport-Probleme OHNE Hub-Antwort (DNS, Connect, Read).
     */
    @SuppressWarnings("RedundantThrows")
    public VddsFactoringResponse postFactoringRequest(VddsFactoringRequest request,
                                                      String idempotencyKey,
                                                      String kennwort)
            throws IOException, InterruptedException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(idempotencyKey, "idempotencyKey");
        Objects.requireNonNull(kennwort, "kennwort");

        // Gives the same endpoint whether or not baseUri ends in a slash.
        URI endpoint = resolvePath(FACTORING_REQUESTS_PATH);
        String body;
        try {
            body = json.writeValueAsString(request);
        } catch (JsonProcessingException ex) {
            DebugLog.log(LOG_TAG + " JSON-Serialisierung fehlgeschlagen: " + ex);
            throw new IOException("Request konnte nicht serialisiert werden", ex);
        }

        // Logs the idempotency key and body length only; the password header and the request body
        // are not logged.
        DebugLog.log(LOG_TAG + " POST " + endpoint
                + " idempotency=" + idempotencyKey
                + " body.len=" + body.length());

        HttpRequest req = HttpRequest.newBuilder(endpoint)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header(AUTH_HEADER, kennwort)
                .header(IDEMPOTENCY_HEADER, idempotencyKey)
                .timeout(Duration.ofMinutes(2))
                .build();

        HttpResponse<byte[]> resp;
        try {
            resp = tls.send(LOG_TAG, req, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException ex) {
            DebugLog.log(LOG_TAG + " IOException beim send: " + ex);
            throw ex;
        } catch (InterruptedException ex) {
            DebugLog.log(LOG_TAG + " InterruptedException beim send: " + ex);
            throw ex;
        }

        int status = resp.statusCode();
        // The body is decoded once as UTF-8. The log preview is cut at 500 characters plus an
        // ellipsis, with CR/LF escaped so the entry stays on one line.
        String responseBody = new String(resp.body(), StandardCharsets.UTF_8);
        String preview = responseBody.length() <= 500
                ? responseBody
                : responseBody.substring(0, 500) + "…";
        DebugLog.log(LOG_TAG + " HTTP " + status
                + " bytes=" + resp.body().length
                + " body.preview=" + preview.replace("\n", "\\n").replace("\r", "\\r"));

        // Only 201 counts as success; 200 or any other 2xx status goes down the error path.
        if (status == 201) {
            try {
                return json.readValue(responseBody, VddsFactoringResponse.class);
            } catch (IOException ex) {
                DebugLog.log(LOG_TAG + " Response-Parse-Fehler trotz 201: " + ex);
                // errorBody is null here, so code() returns null and userMessage falls back to
                // status-based text.
                throw new FarcHubException(status,
                        "Hub-Antwort 201 enthielt kein gültiges JSON: " + preview, null);
            }
        }

        // The error body is optional. If it is absent or unparseable, the message carries the raw
        // preview instead of code and text.
        VddsErrorResponse error = tryParseError(responseBody);
        String message = "FarcHub HTTP " + status
                + (error != null ? " " + error.code() + " — " + error.message() : ": " + preview);
        throw new FarcHubException(status, message, error);
    }

    /**
     * Setzt den Endpoint-Pfad an die Basis-URL. Hängt {@code /} dazu,
     * falls die Basis keinen Trailing-Slash hat.
     */
    private URI resolvePath(String pathSuffix) {
        String base = baseUri.toString();
        // For example, base ".../api" and ".../api/" both resolve to
        // ".../api/vdds/v1/factoring-requests".
        if (!base.endsWith("/")) base = base + "/";
        return URI.create(base + pathSuffix);
    }

    private VddsErrorResponse tryParseError(String body) {
        // An empty body is normal for some statuses and just means there are no details.
        if (body == null || body.isBlank()) return null;
        try {
            return json.readValue(body, VddsErrorResponse.class);
        } catch (IOException parseFail) {
            // Any parse failure, including a body of the wrong shape, yields null instead of
            // masking the HTTP error.
            return null;
        }
    }
}
