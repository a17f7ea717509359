/*
 * Mutable group of a brand code held as an int and a list of user records; the list reference is
 * stored and returned as given, never copied.
 */
package br.telnerio.ewok.model.biometrias;

import java.util.List;

public class Biometria {

    private int marca;
    private List<UsuarioBiometria> usuarios;

    public int getMarca() {
        return marca;
    }

    public void setMarca(int marca) {
        this.marca = marca;
    }

    public List<UsuarioBiometria> getUsuarios() {
        return usuarios;
    }

    public void setUsuarios(List<UsuarioBiometria> usuarios) {
        this.usuarios = usuarios;
    }
}
