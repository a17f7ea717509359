/*
 * Checks start-up and shared behaviour of a running instance: the properties and certificate files
 * written on first start, the build time endpoint, properties shared across servlets, CORS answers
 * and certificate renewal. Most tests use one instance started before the class, while tests that
 * need their own configuration or repeated starts create a temporary folder and run instances in
 * try-with-resources, so each is closed before the next starts on the same folder. Keystore
 * helpers read and rewrite the PKCS12 file directly to plant an expired certificate.
 */
package br.telnerio.ewok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import br.telnerio.ewok.certificate.CertificateManager;
import br.telnerio.ewok.certificate.KeyPairWrapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.jar.JarFile;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServidorTest {

    private static EwokEmExecucao ewok;

    @BeforeClass
    public static void iniciar() throws Exception {
        ewok = new EwokEmExecucao(Files.createTempDirectory("ewok-servidor"), Map.of());
    }

    @AfterClass
    public static void parar() throws Exception {
        ewok.close();
    }

    @Test
    public void primeiroInicioGravaPropriedadesEInstalaACa() throws Exception {
        // The port chosen on first start must be persisted as ewok.porta in the properties file.
        assertTrue(Files.readString(ewok.pasta.resolve("ewok.properties")).contains("ewok.porta=" + ewok.porta));
        KeyStore keyStore = carregarKeyStore(ewok.pasta.resolve(CertificateManager.KEYSTORE));
        // só o certificado da CA fica guardado, sem a chave que assina
        assertTrue(keyStore.isCertificateEntry(KeyPairWrapper.getAlias(KeyPairWrapper.Type.CA)));
        // o cliente só confia na CA do repositório do certutil: a conexão prova que ela foi instalada
        assertEquals(1, ewok.pasta.resolve("certstore/Root").toFile().list().length);
    }

    @Test
    public void dataHoraCompilacaoEADoManifestoDoJar() throws Exception {
        // The jar path comes from the ewok.jar system property, and the endpoint must return its
        // manifest's Build-Time attribute unchanged.
        try (JarFile jar = new JarFile(System.getProperty("ewok.jar"))) {
            String esperado = jar.getManifest().getMainAttributes().getValue("Build-Time");
            assertEquals(esperado, ewok.enviar("GET", "/balanca/datahoracompilacao", null).body());
        }
    }

    @Test
    public void propriedadesGravadasSaoLidasPorOutroServlet() throws Exception {
        HttpResponse<String> gravar = ewok.enviar("POST", "/biometria/gravar-propriedade",
                "[{\"key\":\"a\",\"valor\":\"1\"},{\"key\":\"b\",\"valor\":\"2\"}]");
        // Writing answers 204 with no body, while reading through a different servlet answers 200;
        // the body is compared as an exact string, so key order, formatting and the order of
        // entries all count.
        assertEquals(204, gravar.statusCode());
        HttpResponse<String> buscar = ewok.enviar("POST", "/impressao/buscar-propriedade", "[{\"key\":\"a\"},{\"key\":\"b\"}]");
        assertEquals(200, buscar.statusCode());
        assertEquals("[{\"key\":\"a\",\"valor\":\"1\"},{\"key\":\"b\",\"valor\":\"2\"}]", buscar.body());
    }

    @Test
    public void optionsResponde200ComCabecalhosCors() throws Exception {
        // Even an arbitrary path answers the preflight; with no configured origins and no Origin
        // header the shared instance allows every origin.
        HttpResponse<String> resposta = ewok.enviar("OPTIONS", "/qualquer/caminho", null);
        assertEquals(200, resposta.statusCode());
        assertEquals("*", resposta.headers().firstValue("Access-Control-Allow-Origin").get());
        assertTrue(resposta.headers().firstValue("Access-Control-Allow-Methods").get().contains("POST"));
        assertTrue(resposta.headers().firstValue("Access-Control-Allow-Headers").isPresent());
        assertTrue(resposta.headers().firstValue("Access-Control-Max-Age").isPresent());
    }

    @Test
    public void soAOrigemConfiguradaRecebeCors() throws Exception {
        Path pasta = Files.createTempDirectory("ewok-origens");
        // The properties file is written before start, with a free port and one allowed origin, so
        // the instance reads them on its first start.
        Files.writeString(pasta.resolve("ewok.properties"),
                "ewok.porta=" + EwokEmExecucao.portaLivre() + "\newok.origens=https://erp.exemplo\n");
        try (EwokEmExecucao e = new EwokEmExecucao(pasta, Map.of())) {
            assertEquals("https://erp.exemplo", e.enviar("OPTIONS", "/biometria/gravar-propriedade", null,
                    "Origin", "https://erp.exemplo").headers().firstValue("Access-Control-Allow-Origin").get());
            // A configured origin is echoed back, and any other origin gets no
            // Access-Control-Allow-Origin header at all.
            assertFalse(e.enviar("OPTIONS", "/biometria/gravar-propriedade", null, "Origin", "https://outra.exemplo")
                    .headers().firstValue("Access-Control-Allow-Origin").isPresent());
        }
    }

    @Test
    public void segundoInicioReusaOCertificadoEOExpiradoESubstituido() throws Exception {
        Path pasta = Files.createTempDirectory("ewok-certificado");
        X509Certificate primeiro;
        try (EwokEmExecucao e = new EwokEmExecucao(pasta, Map.of())) {
            primeiro = e.certificadoServido();
        }
        try (EwokEmExecucao e = new EwokEmExecucao(pasta, Map.of())) {
            // A second start on the same folder must serve the very certificate created by the
            // first.
            assertEquals(primeiro, e.certificadoServido());
        }

        // Replaces only the SSL entry; the CA certificate in the keystore is left as it was.
        X509Certificate expirado = expirarCertificadoSsl(pasta.resolve(CertificateManager.KEYSTORE));
        try (EwokEmExecucao e = new EwokEmExecucao(pasta, Map.of())) {
            X509Certificate novo = e.certificadoServido();
            assertNotEquals(expirado, novo);
            assertNotEquals(primeiro, novo);
            // checkValidity throws if the new certificate is not valid now, so the replacement
            // must carry current dates.
            novo.checkValidity();
            // a CA antiga saiu do repositório e a nova, que assina o certificado servido, entrou
            assertEquals(1, pasta.resolve("certstore/Root").toFile().list().length);
        }
    }

    private static KeyStore carregarKeyStore(Path arquivo) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(arquivo.toFile())) {
            // Every keystore file here uses the password constant from CertificateManager.
            keyStore.load(in, CertificateManager.KEYSTORE_SENHA.toCharArray());
        }
        return keyStore;
    }

    /** Troca o certificado SSL guardado por um que já expirou. */
    private static X509Certificate expirarCertificadoSsl(Path arquivo) throws Exception {
        // Builds a certificate whose issuer is copied from the stored CA but which is signed with
        // its own new key, enough to fill the SSL slot with past dates.
        char[] senha = CertificateManager.KEYSTORE_SENHA.toCharArray();
        KeyStore keyStore = carregarKeyStore(arquivo);
        String aliasCa = KeyPairWrapper.getAlias(KeyPairWrapper.Type.CA);
        X509Certificate ca = (X509Certificate) keyStore.getCertificate(aliasCa);
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
        gerador.initialize(2048);
        java.security.KeyPair chaves = gerador.generateKeyPair();
        // One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, so validity runs from 30 days
        // ago to one day ago and has already ended; the current time also serves as the serial
        // number.
        long dia = 24L * 60 * 60 * 1000;
        long agora = System.currentTimeMillis();
        X509Certificate expirado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                ca, BigInteger.valueOf(agora), new Date(agora - 30 * dia), new Date(agora - dia),
                new X500Name("CN=localhost"), chaves.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(chaves.getPrivate())));
        // The SSL alias gets the new private key with the chain expired then CA, under the same
        // password.
        keyStore.setKeyEntry(KeyPairWrapper.getAlias(KeyPairWrapper.Type.SSL), chaves.getPrivate(), senha,
                new Certificate[] {expirado, ca});
        // Overwrites the keystore file so the next start reads the expired entry.
        try (OutputStream out = new FileOutputStream(arquivo.toFile())) {
            keyStore.store(out, senha);
        }
        return expirado;
    }
}
