/*
 * Adds, finds and removes certificates in the Windows Root store by running certutil and reading
 * its text output. A single shared instance keeps no state. Every operation starts certutil
 * through executar, which waits for the process to exit and returns its exit code.
 */
package br.telnerio.ewok.certificate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repositório de certificados raiz do Windows, pelo <code>certutil</code>.
 */
public class NativeCertificateInstaller {

    private static final NativeCertificateInstaller INSTANCE = new NativeCertificateInstaller();
    private static final String STORE = "Root";
    private static final String SERIAL = "Serial Number:";
    private static final String SUBJECT = "Subject:";

    public static NativeCertificateInstaller getInstance() {
        return INSTANCE;
    }

    /**
     * @return Os números de série dos certificados da CA do Ewok instalados.
     */
    public List<String> find() throws IOException, InterruptedException {
        final StringBuilder saida = new StringBuilder();
        executar(saida, "-store", STORE);
        final List<String> series = new ArrayList<>();
        String serie = null;
        // Each "Serial Number:" line is remembered, and a later "Subject:" line containing the
        // Ewok CA name records the last remembered serial: "Serial Number: 1a2b" followed by
        // "Subject: CN=Ewok CA" yields "1a2b".
        for (String linha : saida.toString().split("\n")) {
            linha = linha.trim();
            if (linha.startsWith(SERIAL)) {
                serie = linha.substring(SERIAL.length()).trim();
            } else if (linha.startsWith(SUBJECT) && linha.contains(CertificateManager.CA_NOME) && serie != null) {
                series.add(serie);
            }
        }
        return series;
    }

    public void remove(List<String> series) throws IOException, InterruptedException {
        // Runs one certutil deletion per listed serial; an empty list runs nothing.
        for (String serie : series) {
            executar(null, "-delstore", STORE, serie);
        }
    }

    public void install(X509Certificate cert) throws IOException, InterruptedException {
        // certutil takes a file path, so the certificate is first written as PEM to a temporary
        // file; the finally block deletes that file whether or not the command succeeds.
        final File arquivo = File.createTempFile(KeyPairWrapper.getAlias(KeyPairWrapper.Type.CA), ".crt");
        try {
            CertificateManager.writeCert(cert, arquivo);
            final StringBuilder saida = new StringBuilder();
            // A non-zero exit code fails the install, with certutil's combined output as the
            // message.
            if (executar(saida, "-addstore", STORE, arquivo.getAbsolutePath()) != 0) {
                throw new IOException(saida.toString());
            }
        } finally {
            arquivo.delete();
        }
    }

    public boolean verify(File cert) throws IOException, InterruptedException {
        return executar(null, "-verify", cert.getAbsolutePath()) == 0;
    }

    private int executar(StringBuilder saida, String... argumentos) throws IOException, InterruptedException {
        final List<String> comando = new ArrayList<>();
        comando.add("certutil");
        comando.addAll(Arrays.asList(argumentos));
        // Standard error is merged into standard output so a single reader drains both streams.
        // All output is read before waitFor, because a process can block on a full pipe.
        final Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(processo.getInputStream(), Charset.defaultCharset()))) {
            String linha;
            while ((linha = in.readLine()) != null) {
                // With a null buffer the output is still read, just not kept.
                if (saida != null) {
                    saida.append(linha).append('\n');
                }
            }
        }
        return processo.waitFor();
    }
}
