/*
 * Mutable holder for one printer's settings: an id, a model, a device name, a text encoding, an
 * accent-removal setting kept as text, a line count and a line spacing, each read and written
 * through its own accessor with no checks.
 */
package br.telnerio.ewok.model;

import java.math.BigDecimal;

public class ConfiguracaoImpressoraEwok {

    private Long id;

    private String modeloImpressora;

    private String impressora;

    private String encode;

    /**
     * Kept as a String rather than a boolean, so callers must read its text themselves; null until
     * set.
     */
    private String removerAcento;

    /**
     * Primitive int, so it reads 0 until set, while every other field starts as null.
     */
    private int numeroLinhas;

    /**
     * BigDecimal keeps a spacing such as 1.5 exact, with no binary rounding; null until set.
     */
    private BigDecimal espacoEntreLinhas;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModeloImpressora() {
        return modeloImpressora;
    }

    public void setModeloImpressora(String modeloImpressora) {
        this.modeloImpressora = modeloImpressora;
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public String getRemoverAcento() {
        return removerAcento;
    }

    public void setRemoverAcento(String removerAcento) {
        this.removerAcento = removerAcento;
    }

    public int getNumeroLinhas() {
        return numeroLinhas;
    }

    public void setNumeroLinhas(int numeroLinhas) {
        this.numeroLinhas = numeroLinhas;
    }

    public BigDecimal getEspacoEntreLinhas() {
        return espacoEntreLinhas;
    }

    public void setEspacoEntreLinhas(BigDecimal espacoEntreLinhas) {
        this.espacoEntreLinhas = espacoEntreLinhas;
    }
}
