/*
 * Builds the LeitorBiometrico implementation for a reader brand, given either a numeric id or a
 * MarcaLeitorBiometrico constant; the int overload resolves the id and then delegates to the
 * constant overload.
 */
package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.model.biometrias.MarcaLeitorBiometrico;

import java.util.Arrays;
import java.util.Optional;

public class LeitorBiometricoFactory {

    /**
     * An id that matches no constant, say 99, falls back to CIS instead of failing.
     */
    public static LeitorBiometrico getLeitor(final int marca) {
        final MarcaLeitorBiometrico marcaLeitor = Optional.ofNullable(buscarPorId(marca)).orElse(MarcaLeitorBiometrico.CIS);
        return getLeitor(marcaLeitor);
    }

    public static LeitorBiometrico getLeitor(final MarcaLeitorBiometrico marcaLeitor) {
        // Each call returns a new instance; a constant without a case here gives null.
        switch(marcaLeitor) {
            case CIS: return new LeitorBiometricoCIS();
            case CONTROL_ID: return new LeitorBiometricoControlID();
        }
        return null;
    }

    private static MarcaLeitorBiometrico buscarPorId(final int id) {
        return Arrays.stream(MarcaLeitorBiometrico.values())
                     .filter(m -> m.getId().equals(id))
                     .findFirst().orElse(null);
    }

}
