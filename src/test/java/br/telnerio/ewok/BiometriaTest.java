/*
 * Exercises the biometric read endpoint of the running program with brand 2; CIDBIO_DEDO names the
 * file whose text is the finger on the reader. Each request sends the same two users. The tests
 * cover a match, no match, a reader error and the finish endpoint.
 */
package br.telnerio.ewok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Marca 2 (Control iD), com o stand-in de libcidbio: o dedo no leitor é o texto de CIDBIO_DEDO. */
public class BiometriaTest {

    /**
     * Two users, codes 10 and 20, each with two base64 fingerprint templates.
     */
    private static final String USUARIOS = "{\"marca\": 2, \"usuarios\": ["
            + "{\"codigoUsuario\": \"10\", \"impressaoDigital1\": \"" + base64("digital-A1") + "\", \"impressaoDigital2\": \"" + base64("digital-A2") + "\"},"
            + "{\"codigoUsuario\": \"20\", \"impressaoDigital1\": \"" + base64("digital-B1") + "\", \"impressaoDigital2\": \"" + base64("digital-B2") + "\"}]}";

    private static EwokEmExecucao ewok;
    private static Path dedo;

    @BeforeClass
    public static void iniciar() throws Exception {
        Path pasta = Files.createTempDirectory("ewok-biometria");
        dedo = pasta.resolve("dedo.txt");
        ewok = new EwokEmExecucao(pasta, Map.of("CIDBIO_DEDO", dedo.toString()));
    }

    @AfterClass
    public static void parar() throws Exception {
        ewok.close();
    }

    private static String base64(String texto) {
        return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the finger before each read, so tests do not depend on run order even though one of
     * them deletes the file.
     */
    private static JSONObject lerBiometria(String digitalNoLeitor) throws Exception {
        Files.writeString(dedo, digitalNoLeitor);
        HttpResponse<String> resposta = ewok.enviar("POST", "/biometria/ler-biometria", USUARIOS);
        assertEquals(resposta.body(), 200, resposta.statusCode());
        return new JSONObject(resposta.body());
    }

    @Test
    public void digitalDoSegundoUsuarioRespondeSeuCodigo() throws Exception {
        JSONObject resposta = lerBiometria("digital-B2");
        // A match with user 20's second template returns the data that was read and that user's
        // code.
        assertEquals(base64("digital-B2"), resposta.getString("biometria"));
        assertEquals("20", resposta.getString("codigoUsuario"));
    }

    @Test
    public void digitalDeNinguemRespondeCodigoNulo() throws Exception {
        JSONObject resposta = lerBiometria("digital-C");
        assertEquals(base64("digital-C"), resposta.getString("biometria"));
        // An unknown finger still returns the data that was read, with a null code.
        assertTrue(resposta.isNull("codigoUsuario"));
    }

    @Test
    public void semDedoRespondeErroComCodigoESignificado() throws Exception {
        // No file means no finger, and the reader error code -21 with its meaning reaches the
        // client in a 500 response.
        Files.deleteIfExists(dedo);
        HttpResponse<String> resposta = ewok.enviar("POST", "/biometria/ler-biometria", USUARIOS);
        assertEquals(500, resposta.statusCode());
        assertEquals("Erro no leitor biométrico Control iD (código -21): nenhum dedo detectado",
                new JSONObject(resposta.body()).getString("message"));
    }

    @Test
    public void finalizarBiometriaRespondeTrue() throws Exception {
        HttpResponse<String> resposta = ewok.enviar("GET", "/biometria/finalizar-biometria", null);
        assertEquals(200, resposta.statusCode());
        assertEquals("true", resposta.body());
    }
}
