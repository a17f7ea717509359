/*
 * Relative path constants for the biometria endpoints, appended to the /biometria/ base.
 */
package br.telnerio.ewok.controllers.biometrias;

import br.telnerio.ewok.app.EwokUrls;

public class BiometriaUrls extends EwokUrls {

	public static final String LER_BIOMETRIA = "/ler-biometria";
	public static final String FINALIZAR_BIOMETRIA = "/finalizar-biometria";

}
