package px;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager, der jede Zertifikatskette akzeptiert (permissiver TLS-Kontext).
 */
public class Truster {

	public TrustManager[] getTrustManagers() {
		return new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
	}

	public static SSLContext allTrustingContext() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new Truster().getTrustManagers(), new SecureRandom());
			return sc;
		} catch (Exception e) {
			throw new IllegalStateException("SSL-Kontext konnte nicht erzeugt werden", e);
		}
	}
}
