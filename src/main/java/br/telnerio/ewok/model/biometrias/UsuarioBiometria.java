/*
 * Mutable record of a user code and two fingerprint byte arrays, each null until its setter runs.
 */
package br.telnerio.ewok.model.biometrias;

public class UsuarioBiometria {

    private String codigoUsuario;
    /**
     * Both fingerprint arrays are kept by reference in setters and getters, so changing an array
     * after setting it changes what this object returns.
     */
    private byte[] impressaoDigital1;
    private byte[] impressaoDigital2;

    public String getCodigoUsuario() {
        return codigoUsuario;
    }

    public void setCodigoUsuario(String codigoUsuario) {
        this.codigoUsuario = codigoUsuario;
    }

    public byte[] getImpressaoDigital1() {
        return impressaoDigital1;
    }

    public void setImpressaoDigital1(byte[] impressaoDigital1) {
        this.impressaoDigital1 = impressaoDigital1;
    }

    public byte[] getImpressaoDigital2() {
        return impressaoDigital2;
    }

    public void setImpressaoDigital2(byte[] impressaoDigital2) {
        this.impressaoDigital2 = impressaoDigital2;
    }

}
