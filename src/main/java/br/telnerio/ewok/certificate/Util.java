package br.telnerio.ewok.certificate;

import java.io.File;

public class Util {

    /**
     * @return <code>true</code> quando ainda não há certificado guardado na pasta de trabalho.
     */
    public static boolean createNewCert() {
        // The path is relative, so the result depends on the working directory.
        return !new File(CertificateManager.KEYSTORE).exists();
    }
}
