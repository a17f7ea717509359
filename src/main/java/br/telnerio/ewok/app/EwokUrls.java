/*
 * Path strings for the JAX-RS resource methods; the class is abstract and holds only constants.
 * The last three end in a slash and the first three do not.
 */
package br.telnerio.ewok.app;

public abstract class EwokUrls {

	public static final String DATA_HORA_COMPILACAO = "/datahoracompilacao";
	public static final String GRAVAR_PROPRIEDADE = "/gravar-propriedade";
	public static final String BUSCAR_PROPRIEDADE = "/buscar-propriedade";
	public static final String IMPRESSAO = "/impressao/";
	public static final String BIOMETRIA = "/biometria/";
	public static final String BALANCA = "/balanca/";

}
