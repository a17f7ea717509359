/*
 * End-to-end tests of the /balanca export endpoints against the running program. A local HTTP
 * server on a system-chosen port serves an in-memory zip, and the program is asked to download it
 * and unpack it into a temporary folder. The tests check the unpacked files and the stored folder
 * path. They also check the error for an unreachable URL, and that downloading leaves the
 * process-wide HTTPS defaults unchanged.
 */
package br.telnerio.ewok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import br.telnerio.ewok.commons.util.FileUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BalancaTest {

    private static EwokEmExecucao ewok;
    private static HttpServer servidor;

    @BeforeClass
    public static void iniciar() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Two files, a directory entry and a file inside that directory; directory entries end
            // with "/" and carry no data.
            for (String nome : new String[] {"ITENSMGV.TXT", "TARA.TXT", "imagens/", "imagens/logo.txt"}) {
                out.putNextEntry(new ZipEntry(nome));
                if (!nome.endsWith("/")) {
                    out.write(("conteudo de " + nome).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/balanca.zip", troca -> {
            // The length is sent up front, so the body is exactly the zip bytes.
            troca.sendResponseHeaders(200, zip.size());
            troca.getResponseBody().write(zip.toByteArray());
            troca.close();
        });
        servidor.start();
        // An empty map adds no environment variables to the program's process.
        ewok = new EwokEmExecucao(Files.createTempDirectory("ewok-balanca"), Map.of());
    }

    @AfterClass
    public static void parar() throws Exception {
        ewok.close();
        servidor.stop(0);
    }

    @Test
    public void exportarDeixaOsArquivosNaPastaEGuardaOCaminho() throws Exception {
        Path diretorio = Files.createTempDirectory("ewok-exportar");
        String url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/balanca.zip";
        HttpResponse<String> resposta = ewok.enviar("POST", "/balanca/exportar",
                new JSONObject().put("url", url).put("diretorio", diretorio.toString()).toString());
        // The body is passed as the assertion message, so a failure shows the server's error.
        assertEquals(resposta.body(), 200, resposta.statusCode());
        // os arquivos, a subpasta e nenhum zip
        assertEquals(List.of("ITENSMGV.TXT", "TARA.TXT", "imagens"),
                Files.list(diretorio).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        assertEquals("conteudo de TARA.TXT", Files.readString(diretorio.resolve("TARA.TXT")));
        assertEquals("conteudo de imagens/logo.txt", Files.readString(diretorio.resolve("imagens/logo.txt")));

        // After the export, this endpoint's body must be exactly the folder path that was sent.
        assertEquals(diretorio.toString(), ewok.enviar("GET", "/balanca/diretorio-exportar", null).body());
    }

    @Test
    public void downloadNaoMudaAConfiancaDoProcesso() throws Exception {
        SSLSocketFactory fabrica = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verificador = HttpsURLConnection.getDefaultHostnameVerifier();
        FileUtil.download("http://127.0.0.1:" + servidor.getAddress().getPort() + "/balanca.zip",
                Files.createTempFile("ewok-download", ".zip").toFile());
        // assertSame checks identity: download must not install its own socket factory or hostname
        // verifier as the HttpsURLConnection defaults.
        assertSame(fabrica, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verificador, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void urlSemServidorRespondeMensagemDeDownload() throws Exception {
        Path diretorio = Files.createTempDirectory("ewok-exportar");
        // portaLivre returns a port it has just released, so nothing listens there and the
        // download fails.
        String url = "http://127.0.0.1:" + EwokEmExecucao.portaLivre() + "/balanca.zip";
        HttpResponse<String> resposta = ewok.enviar("POST", "/balanca/exportar",
                new JSONObject().put("url", url).put("diretorio", diretorio.toString()).toString());
        assertEquals(500, resposta.statusCode());
        // The error is a 500 whose JSON message names the URL that could not be fetched.
        assertEquals("Não foi possível baixar o arquivo: " + url, new JSONObject(resposta.body()).getString("message"));
    }
}
