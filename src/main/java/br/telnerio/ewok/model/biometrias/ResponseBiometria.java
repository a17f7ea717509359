/*
 * Immutable pair of a biometric byte array and a user code; the array is stored and returned as
 * passed, so whoever holds it can still change its contents.
 */
package br.telnerio.ewok.model.biometrias;

public class ResponseBiometria {

    private final byte[] biometria;
    private final String codigoUsuario;

    public ResponseBiometria(byte[] biometria, String codigoUsuario) {
        this.biometria = biometria;
        this.codigoUsuario = codigoUsuario;
    }

    public byte[] getBiometria() {
        return biometria;
    }

    public String getCodigoUsuario() {
        return codigoUsuario;
    }
}
