/*
 * Mutable pair of a key and a value, both strings, each null until its setter is called and never
 * checked.
 */
package br.telnerio.ewok.model;

public class Propriedade {

    private String key;
    private String valor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
