/*
 * Exercises the printing endpoints of a running instance against a real print queue whose jobs
 * land as files in a folder. Raw text and PDF jobs are posted as base64 JSON, and imprimir finds
 * the resulting job by comparing the folder listing before and after the request, so a test
 * depends on no other job arriving meanwhile. Other tests cover queue listing, the error for an
 * unknown printer and round-tripping printer configurations. One instance is started before the
 * class and shared by every test.
 */
package br.telnerio.ewok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A fila do CUPS que .ci/run cria, com o stand-in stubs/cups/ewokpasta: cada trabalho vira um arquivo na pasta. */
public class ImpressaoTest {

    /**
     * Queue name the server must list and print to; the configuration JSON below repeats it as a
     * literal.
     */
    private static final String FILA = "Ewok_Teste";
    private static final Path PASTA_TRABALHOS = Paths.get("/tmp/ewok-impressao");

    private static EwokEmExecucao ewok;

    @BeforeClass
    public static void iniciar() throws Exception {
        ewok = new EwokEmExecucao(Files.createTempDirectory("ewok-impressao"), Map.of());
    }

    @AfterClass
    public static void parar() throws Exception {
        ewok.close();
    }

    private static byte[] imprimir(byte[] conteudo, boolean pdf) throws Exception {
        // Snapshot of the existing job files; the first name not in it is taken as this request's
        // job.
        List<String> antes = Arrays.asList(trabalhos());
        HttpResponse<String> resposta = ewok.enviar("POST", "/impressao/imprimir", new JSONObject()
                .put("base64", Base64.getEncoder().encodeToString(conteudo)).put("impressora", FILA).put("isPdf", pdf).toString());
        // The response body is the failure message, so a server error shows its text.
        assertEquals(resposta.body(), 200, resposta.statusCode());
        // Polls every 100 ms up to 300 times, about 30 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            for (String trabalho : trabalhos()) {
                if (!antes.contains(trabalho)) {
                    // Waits half a second after the file appears so that a job still being written
                    // is not read short.
                    Thread.sleep(500);
                    return Files.readAllBytes(PASTA_TRABALHOS.resolve(trabalho));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nenhum trabalho chegou à impressora");
    }

    private static String[] trabalhos() {
        // File.list returns null when the folder does not exist yet, as before the first job, so
        // that case becomes an empty listing.
        String[] nomes = PASTA_TRABALHOS.toFile().list();
        return nomes == null ? new String[0] : nomes;
    }

    private static void assertConfiguracoes(String esperadas) throws Exception {
        String lidas = ewok.enviar("GET", "/impressao/buscar-configuracoes", null).body();
        // similar compares the arrays structurally, so key order and whitespace in the response do
        // not matter.
        assertTrue(lidas, new JSONArray(esperadas).similar(new JSONArray(lidas)));
    }

    @Test
    public void listaAFilaDoCups() throws Exception {
        JSONArray impressoras = new JSONArray(ewok.enviar("GET", "/impressao/listar", null).body());
        // toList turns each printer object into a Map, whose nome entry is matched against the
        // queue name.
        assertTrue(impressoras.toString(), impressoras.toList().stream().anyMatch(i -> FILA.equals(((Map<?, ?>) i).get("nome"))));
    }

    @Test
    public void conteudoBrutoChegaComoEstaNaImpressora() throws Exception {
        byte[] texto = "linha 1\nlinha 2\n".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(texto, imprimir(texto, false));
    }

    @Test
    public void pdfChegaComoPostScript() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument documento = new PDDocument()) {
            documento.addPage(new PDPage());
            documento.save(pdf);
        }
        // ISO-8859-1 maps each byte to one char, so binary job data survives decoding and the
        // header check works.
        String trabalho = new String(imprimir(pdf.toByteArray(), true), StandardCharsets.ISO_8859_1);
        assertTrue(trabalho.startsWith("%!PS"));
    }

    @Test
    public void impressoraDesconhecidaRespondeMensagem() throws Exception {
        HttpResponse<String> resposta = ewok.enviar("POST", "/impressao/imprimir",
                "{\"base64\": \"YQ==\", \"impressora\": \"Nao_Existe\", \"isPdf\": false}");
        // An unknown printer is reported as status 500 with a JSON body whose message names the
        // queue.
        assertEquals(500, resposta.statusCode());
        assertEquals("Impressora não encontrada: Nao_Existe", new JSONObject(resposta.body()).getString("message"));
    }

    @Test
    public void configuracoesGravadasSaoLidasEUmaListaMenorNaoDeixaSobras() throws Exception {
        String duas = "[{\"id\":1,\"modeloImpressora\":\"EPSON\",\"impressora\":\"Ewok_Teste\",\"encode\":\"UTF-8\","
                + "\"removerAcento\":\"S\",\"numeroLinhas\":40,\"espacoEntreLinhas\":1.5},"
                + "{\"id\":2,\"modeloImpressora\":\"BEMATECH\",\"impressora\":\"Outra\",\"encode\":\"CP850\","
                + "\"removerAcento\":\"N\",\"numeroLinhas\":48,\"espacoEntreLinhas\":2}]";
        assertEquals(200, ewok.enviar("POST", "/impressao/gravar-configuracoes", duas).statusCode());
        assertConfiguracoes(duas);

        String uma = "[{\"id\":3,\"modeloImpressora\":\"ELGIN\",\"impressora\":\"Ewok_Teste\",\"encode\":\"UTF-8\","
                + "\"removerAcento\":\"S\",\"numeroLinhas\":32,\"espacoEntreLinhas\":1}]";
        assertEquals(200, ewok.enviar("POST", "/impressao/gravar-configuracoes", uma).statusCode());
        assertConfiguracoes(uma);
        String propriedades = Files.readString(ewok.pasta.resolve("ewok.properties"));
        // After the shorter list is saved, no key with the prefix impressora1. may remain in the
        // properties file, which is how leftovers from the longer list are detected.
        assertTrue(propriedades, !propriedades.contains("impressora1."));
    }
}
