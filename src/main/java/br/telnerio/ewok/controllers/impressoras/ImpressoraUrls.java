/*
 * Paths of the printer endpoints, relative to the controller's root path "/" and used in its @Path
 * annotations.
 */
package br.telnerio.ewok.controllers.impressoras;

import br.telnerio.ewok.app.EwokUrls;

public class ImpressoraUrls extends EwokUrls {

    public static final String LISTAR = "/listar";
    public static final String IMPRIMIR = "/imprimir";
    public static final String GRAVAR_CONFIGURACOES = "/gravar-configuracoes";
    public static final String BUSCAR_CONFIGURACOES = "/buscar-configuracoes";

}
