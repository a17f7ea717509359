/*
 * Creates, stores and serves the two certificates the local HTTPS server needs: a self-signed CA
 * valid about 20 years, and a localhost server certificate valid one year and signed by that CA.
 * Both are kept in a PKCS12 file in the working directory under the fixed password. The
 * constructor either loads that file or generates both certificates. Jetty then reads the SSL
 * entry through configureSslContextFactory. verificaCertificadoExpirado regenerates everything and
 * replaces the installed CA through NativeCertificateInstaller when the server certificate has
 * expired.
 */
package br.telnerio.ewok.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CA do Ewok e o certificado SSL de localhost assinado por ela, guardados na pasta de trabalho.
 * A chave privada da CA não é guardada: quem lê o arquivo não pode assinar certificados confiáveis.
 */
public class CertificateManager {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateManager.class);

    public static final String KEYSTORE = "ewok-keystore.p12";
    public static final String KEYSTORE_SENHA = "ewok";
    public static final String CA_NOME = "CN=Ewok CA";
    private static final String SSL_NOME = "CN=localhost";
    /**
     * Milliseconds per day, held in a long: 7300 days for the CA is 630,720,000,000 ms, far above
     * the int maximum, and multiplying by a long keeps the product from overflowing.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;
    /**
     * About 20 years in days, 20 × 365 = 7300, with leap days ignored.
     */
    private static final int VALIDADE_CA = 20 * 365;
    private static final int VALIDADE_SSL = 365;

    private final String[] hostNames;
    private final KeyStore keyStore;
    /**
     * True only when this instance generated a new keystore in its constructor, and reported as is
     * by needsInstall.
     */
    private boolean needsInstall;

    /**
     * forceNew discards any stored file and generates fresh certificates; otherwise an existing
     * file is loaded as is, without checking its dates.
     */
    public CertificateManager(boolean forceNew, String... hostNames) throws Exception {
        this.hostNames = hostNames.length > 0 ? hostNames : new String[] {"localhost", "127.0.0.1"};
        this.keyStore = KeyStore.getInstance("PKCS12");
        final File arquivo = new File(KEYSTORE);
        if (forceNew || !arquivo.exists()) {
            // Loading with a null stream initializes an empty keystore, which must happen before
            // any entry can be set.
            keyStore.load(null, null);
            gerarCertificados();
            this.needsInstall = true;
        } else {
            try (InputStream in = new FileInputStream(arquivo)) {
                // The file is read with the same fixed password that gerarCertificados uses to
                // write it; a different password makes load throw.
                keyStore.load(in, KEYSTORE_SENHA.toCharArray());
            }
        }
    }

    public boolean needsInstall() {
        return needsInstall;
    }

    /**
     * Reads the entry stored under the type's alias. For CA only a certificate entry is stored, so
     * getKey returns null there and only the certificate is usable.
     */
    public KeyPairWrapper getKeyPair(KeyPairWrapper.Type type) throws Exception {
        final String alias = KeyPairWrapper.getAlias(type);
        return new KeyPairWrapper((PrivateKey) keyStore.getKey(alias, KEYSTORE_SENHA.toCharArray()),
                (X509Certificate) keyStore.getCertificate(alias));
    }

    /**
     * Writes the certificate as PEM text, replacing any existing content in the file;
     * NativeCertificateInstaller uses this to hand the CA to certutil.
     */
    public static void writeCert(X509Certificate cert, File file) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            writer.writeObject(cert);
        }
    }

    /**
     * Hands the in-memory keystore itself to Jetty and selects the SSL alias, so the server
     * presents the chain stored under it: the server certificate, then the CA.
     */
    public SslContextFactory configureSslContextFactory() {
        final SslContextFactory factory = new SslContextFactory();
        factory.setKeyStore(keyStore);
        factory.setKeyStorePassword(KEYSTORE_SENHA);
        factory.setCertAlias(KeyPairWrapper.getAlias(KeyPairWrapper.Type.SSL));
        return factory;
    }

    /**
     * Gera uma CA e um certificado SSL novos quando o guardado expirou, e instala a CA nova no lugar da antiga.
     */
    public void verificaCertificadoExpirado() throws Exception {
        // checkValidity compares against the current time, and only the expired case triggers
        // regeneration here.
        try {
            getKeyPair(KeyPairWrapper.Type.SSL).getCert().checkValidity();
        } catch (CertificateExpiredException e) {
            LOG.info("Certificado SSL expirado, gerando um novo");
            gerarCertificados();
            final NativeCertificateInstaller installer = NativeCertificateInstaller.getInstance();
            // Every installed Ewok CA is removed before the new one is added; running find after
            // the install would also match and delete the new certificate.
            installer.remove(installer.find());
            installer.install(getKeyPair(KeyPairWrapper.Type.CA).getCert());
        }
    }

    /**
     * Generates the CA first because its private key signs the server certificate, then writes the
     * whole keystore to disk. The CA private key lives only in this method's local variable, so
     * once the method returns nothing else can be signed by this CA.
     */
    private void gerarCertificados() throws Exception {
        final KeyPair ca = gerarChaves();
        final X509Certificate caCert = criarCertificado(ca.getPublic(), CA_NOME, ca.getPrivate(), null);
        // Drops any previous CA entry so that the regenerated certificate takes its place.
        keyStore.deleteEntry(KeyPairWrapper.getAlias(KeyPairWrapper.Type.CA));
        keyStore.setCertificateEntry(KeyPairWrapper.getAlias(KeyPairWrapper.Type.CA), caCert);
        final KeyPair ssl = gerarChaves();
        final X509Certificate sslCert = criarCertificado(ssl.getPublic(), SSL_NOME, ca.getPrivate(), caCert);
        // The chain is stored leaf first, server certificate then CA, under the fixed password.
        keyStore.setKeyEntry(KeyPairWrapper.getAlias(KeyPairWrapper.Type.SSL), ssl.getPrivate(),
                KEYSTORE_SENHA.toCharArray(), new Certificate[] {sslCert, caCert});
        try (OutputStream out = new FileOutputStream(KEYSTORE)) {
            keyStore.store(out, KEYSTORE_SENHA.toCharArray());
        }
    }

    private static KeyPair gerarChaves() throws Exception {
        final KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys, used for both the CA and the server.
        gerador.initialize(2048);
        return gerador.generateKeyPair();
    }

    /**
     * Sem emissor, o certificado é o da CA, assinado por ela mesma.
     */
    private X509Certificate criarCertificado(PublicKey chave, String nome, PrivateKey chaveEmissor,
            X509Certificate emissor) throws Exception {
        final Date inicio = new Date();
        // A null issuer selects the CA case and its 7300 days; any issuer gives 365 days.
        final int dias = emissor == null ? VALIDADE_CA : VALIDADE_SSL;
        final X500Name sujeito = new X500Name(nome);
        // The issuer name is taken from the CA certificate's encoded subject so that it matches
        // exactly. The serial is 64 random bits, a non-negative value below 2^64.
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                emissor == null ? sujeito : X500Name.getInstance(emissor.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, new SecureRandom()), inicio, new Date(inicio.getTime() + dias * DIA), sujeito, chave);
        if (emissor == null) {
            // A critical CA flag, with key usage limited to signing certificates and CRLs.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            final GeneralName[] nomes = new GeneralName[hostNames.length];
            for (int i = 0; i < hostNames.length; i++) {
                final boolean ip = hostNames[i].matches("[0-9.]+");
                nomes[i] = new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, hostNames[i]);
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(nomes));
            // Marks the certificate for TLS server authentication only.
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        }
        // Signs with SHA-256/RSA using the issuer's key, which for the CA is its own private key,
        // then converts the result to a JCA certificate.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(chaveEmissor)));
    }
}
