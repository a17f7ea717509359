/*
 * Biometric reader brands with numeric ids: CIS is 1 and CONTROL_ID is 2.
 */
package br.telnerio.ewok.model.biometrias;

public enum MarcaLeitorBiometrico {

    CIS(1),
    CONTROL_ID(2);

    private final Integer id;

    MarcaLeitorBiometrico(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
