package app.sollenex.client.util;

import app.sollenex.client.diag.DebugLog;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/**
 * Kapselt eine TLS-Verbindungsstrategie.
 *
 * <p>Die Anfrage laeuft ueber den primaeren Client (bei {@link #strictFirst} mit
 * <b>strikter</b> Zertifikatspruefung gegen den JDK-Default-Truststore). Ein TLS-
 * bzw. Zertifikatsfehler wird nur geloggt; auf den ungeprueften Rueckfall-Client
 * wird <b>nicht</b> umgeschaltet.
 *
 * <p>Jeder Fehler (TLS, Netzwerk, Timeout) wird roh nach oben gereicht.
 */
public final class TlsStrategy {

	public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(30);

	/** Schutz gegen zyklische {@code getCause()}-Ketten. */
	private static final int MAX_CAUSE_DEPTH = 20;

	private final HttpClient primary;
	private final HttpClient fallback;

	private TlsStrategy(HttpClient primary, HttpClient fallback) {
		this.primary = Objects.requireNonNull(primary, "primary");
		this.fallback = fallback;
	}

	/** Anfragen mit Default-TLS/Truststore; bei TLS-Fehler kein Rueckfall auf {@code permissiveContext}. */
	public static TlsStrategy strictFirst(SSLContext permissiveContext, Duration connectTimeout) {
		Objects.requireNonNull(permissiveContext, "permissiveContext");
		HttpClient strict = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
		return new TlsStrategy(strict, clientWith(permissiveContext, connectTimeout));
	}

	/** Ein fester Kontext, kein Umschalten. */
	public static TlsStrategy fixed(SSLContext context, Duration connectTimeout) {
		return new TlsStrategy(clientWith(context, connectTimeout), null);
	}

	/** Paket-privat; erlaubt das direkte Vorgeben beider Clients. */
	static TlsStrategy of(HttpClient primary, HttpClient fallback) {
		return new TlsStrategy(primary, fallback);
	}

	public <T> HttpResponse<T> send(String logTag, HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler)
			throws IOException, InterruptedException {
		Objects.requireNonNull(request, "request");
		Objects.requireNonNull(bodyHandler, "bodyHandler");
		try {
			return primary.send(request, bodyHandler);
		} catch (IOException ex) {
			if (fallback != null && isTlsFailure(ex)) {
				DebugLog.log(logTag
						+ " TLS-Handshake mit strikter Zertifikatspruefung fehlgeschlagen ("
						+ ex.getClass().getSimpleName() + ": " + ex.getMessage()
						+ ") - kein Rueckfall auf ungeprueftes TLS.");
			}
			throw ex;
		}
	}

	public boolean hasFallback() {
		return fallback != null;
	}

	static boolean isTlsFailure(Throwable throwable) {
		Throwable current = throwable;
		int depth = 0;
		while (current != null && depth < MAX_CAUSE_DEPTH) {
			if (current instanceof SSLException || current instanceof CertificateException) {
				return true;
			}
			Throwable cause = current.getCause();
			if (cause == current) {
				break;
			}
			current = cause;
			depth++;
		}
		return false;
	}

	private static HttpClient clientWith(SSLContext context, Duration connectTimeout) {
		return HttpClient.newBuilder()
				.sslContext(Objects.requireNonNull(context, "sslContext"))
				.connectTimeout(connectTimeout)
				.build();
	}
}
