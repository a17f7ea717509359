/*
 * Immutable description of a printer: its name and whether it is flagged as the default, fixed at
 * construction.
 */
package br.telnerio.ewok.model;

public class Impressora {

    private String nome;
    private boolean padrao;

    public Impressora(String nome, boolean padrao) {
        this.nome = nome;
        this.padrao = padrao;
    }

    public String getNome() {
        return nome;
    }

    public boolean isPadrao() {
        return padrao;
    }
}
