/*
 * Makes sure the CA certificate held by a CertificateManager is present in the system certificate
 * store. When a new certificate is forced or the manager reports it needs installing, the
 * certificates the installer finds are removed and the CA is installed. Otherwise the CA is
 * written to a temporary file and installed only if verification of that file fails.
 */
package br.telnerio.ewok.certificate;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.StringDecoder;

public class WindowsInstaller {
	private static final Logger log = LoggerFactory
			.getLogger(WindowsInstaller.class);

	/**
	 * Gerar certificado.
	 *
	 * @return the certificate manager
	 */
	public CertificateManager certGen(final boolean forceNew,
			final String... hostNames) throws Exception {
		final CertificateManager manager = new CertificateManager(
				forceNew, hostNames);
		final boolean needsInstall = manager.needsInstall();
		// checar a lista de certificados no windows se esta instalado!
		try {
			final KeyPairWrapper ca = manager.getKeyPair(KeyPairWrapper.Type.CA);
			final X509Certificate cert = ca.getCert();

			final NativeCertificateInstaller installer = NativeCertificateInstaller
					.getInstance();
			if (forceNew || needsInstall) {
				final List list = installer.find();
				// foreach certs encontrados remover e instalar novo ca
				installer.remove(list);
				installer.install(cert);
			} else {
				final File cacert = File.createTempFile(
						KeyPairWrapper.getAlias(KeyPairWrapper.Type.CA)
								+ StringDecoder.decodeReversed(""),
						"");
				CertificateManager.writeCert(cert, cacert);
				if (!installer.verify(cacert)) {
					installer.install(cert);
				}
			}
		} catch (final Exception toLog) {
			// Failures are only logged, so the manager is still returned when the system store was
			// not updated.
			log.error(StringDecoder.decodeReversed(""), toLog);
		}
		return manager;
	}
}
