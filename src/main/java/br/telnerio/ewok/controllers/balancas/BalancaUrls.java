/*
 * Relative path constants for the balanca endpoints, appended to the controller's /balanca/ base.
 */
package br.telnerio.ewok.controllers.balancas;

import br.telnerio.ewok.app.EwokUrls;

public class BalancaUrls extends EwokUrls {

    public static final String EXPORTAR = "/exportar";
    public static final String DIRETORIO = "/diretorio-exportar";
    
}
