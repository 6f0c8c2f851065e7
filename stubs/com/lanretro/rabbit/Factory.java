// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.rabbit;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Strings;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A ConnectionFactory from the settings host, vhost, username, password and secure.use_ssl /
 * secure.trust_cert_path, on the client's default port.
 */
public final class Factory {
	private Factory() {
	}

	public static ConnectionFactory create(Settings settings) {
		final FlexMap flex = FlexMap.over(settings);
		final ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(flex.getRequiredString("host"));
		factory.setVirtualHost(flex.getString("vhost", "dx"));
		factory.setUsername(flex.getRequiredString("username"));
		factory.setPassword(flex.getRequiredString("password"));
		final FlexMap secure = flex.getFlexMap("secure");
		if (secure != null && secure.getBoolean("use_ssl", false)) {
			try {
				factory.useSslProtocol(sslContext(secure.getString("trust_cert_path")));
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalArgumentException("Cannot use the SSL settings: " + e.getMessage(), e);
			}
		}
		return factory;
	}

	/** Trusts only the PEM certificate at certPath, or the JVM's default trust store without one. */
	private static SSLContext sslContext(String certPath) throws IOException, GeneralSecurityException {
		if (Strings.isEmpty(certPath)) {
			return SSLContext.getDefault();
		}
		final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		try (InputStream in = new FileInputStream(certPath)) {
			trustStore.setCertificateEntry("remote", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trustStore);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}
}
