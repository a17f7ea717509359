/*
 * Maps a reader brand, given either as a MarcaLeitorBiometrico or as its numeric id, to a new
 * LeitorBiometrico. Each call builds a fresh reader, so callers do not share initialization state.
 */
package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.model.biometrias.MarcaLeitorBiometrico;

import java.util.Arrays;

public class LeitorBiometricoFactory {

    public static LeitorBiometrico getLeitor(final int marcaId) {
        MarcaLeitorBiometrico marca;
        // An id that matches no brand falls back to CIS.
        if((marca = buscarPorId(marcaId)) == null) {
            marca = MarcaLeitorBiometrico.CIS;
        }
        return getLeitor(marca);
    }

    public static LeitorBiometrico getLeitor(final MarcaLeitorBiometrico marca) {
        switch (marca) {
            case CIS:
                return new LeitorBiometricoCIS();
            case CONTROL_ID:
                return new LeitorBiometricoControlID();
            default:
                // Brands other than CIS and CONTROL_ID give null.
                return null;
        }
    }

    private static MarcaLeitorBiometrico buscarPorId(final int id) {
        // Returns the first constant whose getId() equals the given id, or null if none does.
        return Arrays.stream(MarcaLeitorBiometrico.values()).filter(m -> m.getId().equals(id)).findFirst().orElse(null);
    }

}
