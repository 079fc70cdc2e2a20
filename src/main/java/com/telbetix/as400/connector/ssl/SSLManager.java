/*
 * Builds a trust store holding each certificate accepted by the JDK's default trust managers, plus
 * one X.509 certificate read from the configured path when a path is set. It then installs a TLS
 * context that trusts that store as the process-wide default SSLContext.
 */
package com.telbetix.as400.connector.ssl;

import com.telbetix.as400.connector.conf.SSLConfig;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the TLS connections of the process trust the host's certificate besides the usual
 * authorities: a trust store holding the JDK's trusted certificates and the configured one becomes
 * the default SSL context.
 */
public class SSLManager {

	private SSLManager() {
	}

	public static KeyStore createCustomTrustStore(SSLConfig sslConfig) throws KeyStoreException {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty store; entries cannot be set on a key store that
			// has not been loaded.
			trustStore.load(null, null);
			TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			defaults.init((KeyStore) null);
			int index = 0;
			for (var manager : defaults.getTrustManagers()) {
				if (manager instanceof javax.net.ssl.X509TrustManager x509) {
					// One counter runs across all managers, so the aliases stay unique: ca-0,
					// ca-1, and so on.
					for (var certificate : x509.getAcceptedIssuers())
						trustStore.setCertificateEntry("ca-" + index++, certificate);
				}
			}
			if (sslConfig.getCertificatePath() != null) {
				// generateCertificate accepts a PEM or DER file and reads only the first
				// certificate in it.
				try (InputStream in = Files.newInputStream(Path.of(sslConfig.getCertificatePath()))) {
					trustStore.setCertificateEntry("as400", CertificateFactory.getInstance("X.509").generateCertificate(in));
				}
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), null);
			// Replaces the process default, so later connections built on the default context
			// trust these certificates too.
			SSLContext.setDefault(context);
			return trustStore;
		} catch (KeyStoreException e) {
			// A KeyStoreException passes through unchanged. Any other failure, such as an
			// unreadable file or a bad certificate, is wrapped in one, so callers handle a single
			// checked type.
			throw e;
		} catch (Exception e) {
			throw new KeyStoreException(e);
		}
	}
}
