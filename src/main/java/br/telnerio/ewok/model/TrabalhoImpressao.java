/*
 * Mutable print request holding the content as a Base64 string, the name of the target printer and
 * a flag telling whether that content is a PDF.
 */
package br.telnerio.ewok.model;

public class TrabalhoImpressao {

    private String base64;
    private String impressora;
    /**
     * Primitive, so it stays false until setPdf(true) is called.
     */
    private boolean isPdf;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public boolean isPdf() {
        return isPdf;
    }

    public void setPdf(boolean pdf) {
        isPdf = pdf;
    }

}
