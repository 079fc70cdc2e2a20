package com.telbetix.as400.connector.conf;

/**
 * Whether connections to the host use TLS, and the host's certificate (PEM or DER file) to trust.
 */
public class SSLConfig {

	private final boolean sslEnabled;
	private final String certificatePath;

	public SSLConfig(boolean sslEnabled, String certificatePath) {
		this.sslEnabled = sslEnabled;
		this.certificatePath = certificatePath;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public String getCertificatePath() {
		return certificatePath;
	}

	@Override
	public String toString() {
		// Only the flag is printed, so the certificate path never appears where this object is
		// logged.
		return String.valueOf(sslEnabled);
	}
}
