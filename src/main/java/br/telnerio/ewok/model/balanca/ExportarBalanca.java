/*
 * Mutable pair of strings, a URL and a directory, each null until set and never checked.
 */
package br.telnerio.ewok.model.balanca;

public class ExportarBalanca {

    private String url;
    private String diretorio;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDiretorio() {
        return diretorio;
    }

    public void setDiretorio(String diretorio) {
        this.diretorio = diretorio;
    }
}
