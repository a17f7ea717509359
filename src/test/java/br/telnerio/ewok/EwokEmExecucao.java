/*
 * Starts the packaged program as a separate JVM in a given folder, with extra environment
 * variables and its output in ewok.log, then waits until it answers over HTTPS. The constructor
 * picks the port, launches the process and polls until a request succeeds. enviar then sends
 * requests through a client that trusts only the certificates found in the folder's
 * certstore/Root, and close ends the process.
 */
package br.telnerio.ewok;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** O programa iniciado como o usuário o inicia: o jar, na sua pasta de trabalho, com stubs/ no PATH. */
public class EwokEmExecucao implements AutoCloseable {

    public final Path pasta;
    public final int porta;
    private final Process processo;
    private HttpClient cliente;

    public EwokEmExecucao(Path pasta, Map<String, String> ambiente) throws Exception {
        this.pasta = pasta;
        Path propriedades = pasta.resolve("ewok.properties");
        // An existing properties file is kept, so a test can choose the port beforehand.
        if (!Files.exists(propriedades)) {
            Files.writeString(propriedades, "ewok.porta=" + portaLivre() + "\n");
        }
        // The regex uses (?s) so that dots cross newlines, and keeps only the digits after
        // ewok.porta=: "ewok.porta=51234\n" gives 51234.
        this.porta = Integer.parseInt(Files.readString(propriedades).replaceAll("(?s).*ewok.porta=(\\d+).*", "$1"));
        // jna.library.path and ewok.jar come from the test JVM's system properties; ewok.log is
        // overwritten on each start.
        ProcessBuilder builder = new ProcessBuilder("java", "-Djna.library.path=" + System.getProperty("jna.library.path"),
                "-jar", System.getProperty("ewok.jar")).directory(pasta.toFile())
                .redirectErrorStream(true).redirectOutput(pasta.resolve("ewok.log").toFile());
        builder.environment().putAll(ambiente);
        this.processo = builder.start();
        // Polls for up to 60 seconds, 300 ms apart. The client is rebuilt on every try because the
        // CA files may not exist until the program has started.
        long limite = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                cliente = clienteConfiandoNaCa();
                enviar("GET", "/balanca/datahoracompilacao", null);
                return;
            } catch (Exception e) {
                // A dead process or a timeout ends the wait, with the program's log in the error.
                if (!processo.isAlive() || System.currentTimeMillis() > limite) {
                    close();
                    throw new AssertionError("Ewok não atendeu: " + Files.readString(pasta.resolve("ewok.log")), e);
                }
                Thread.sleep(300);
            }
        }
    }

    public static int portaLivre() throws Exception {
        // Port 0 makes the system assign a free port; the socket closes before returning, which
        // releases the port for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Confia só na CA que o programa instalou no repositório do stand-in do certutil. */
    private HttpClient clienteConfiandoNaCa() throws Exception {
        KeyStore confiaveis = KeyStore.getInstance(KeyStore.getDefaultType());
        confiaveis.load(null, null);
        // Each file in the folder is read as one X.509 certificate and stored under its file name.
        // A missing folder gives null and the loop throws, which the constructor's loop retries.
        File[] cas = pasta.resolve("certstore/Root").toFile().listFiles();
        for (File ca : cas) {
            try (InputStream in = new FileInputStream(ca)) {
                confiaveis.setCertificateEntry(ca.getName(), CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confiaveis);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(5)).build();
    }

    public HttpResponse<String> enviar(String metodo, String caminho, String json, String... cabecalhos) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("https://localhost:" + porta + caminho));
        // Extra headers come as consecutive name, value pairs.
        for (int i = 0; i < cabecalhos.length; i += 2) {
            builder.header(cabecalhos[i], cabecalhos[i + 1]);
        }
        HttpRequest requisicao = builder
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(60))
                .method(metodo, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return cliente.send(requisicao, HttpResponse.BodyHandlers.ofString());
    }

    public X509Certificate certificadoServido() throws Exception {
        // Returns the first certificate of the chain the server presents on a fresh request, which
        // is the server's own.
        return (X509Certificate) enviar("GET", "/balanca/datahoracompilacao", null).sslSession().get().getPeerCertificates()[0];
    }

    @Override
    public void close() throws Exception {
        // Waits for the exit so that the port and files are released before the next test.
        processo.destroy();
        processo.waitFor();
    }
}
