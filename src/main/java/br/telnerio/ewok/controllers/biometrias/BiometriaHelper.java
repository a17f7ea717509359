/*
 * Drives a fingerprint reader chosen by brand code through LeitorBiometricoFactory: start it,
 * capture one print, compare it with each user's two stored prints, then finalize the reader. The
 * reader is held in a static field so that finalizar, called from a separate request, can close
 * the most recent one.
 */
package br.telnerio.ewok.controllers.biometrias;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.commons.leitorbiometrico.LeitorBiometrico;
import br.telnerio.ewok.commons.leitorbiometrico.LeitorBiometricoFactory;
import br.telnerio.ewok.model.biometrias.ResponseBiometria;
import br.telnerio.ewok.model.biometrias.UsuarioBiometria;

import java.util.List;

public class BiometriaHelper {
	
	/**
	 * Replaced on every lerBiometria call; null until the first call.
	 */
	private static LeitorBiometrico leitorBiometrico;

	public static ResponseBiometria lerBiometria(int marca, List<UsuarioBiometria> usuariosBiometria) throws EwokMensagemUsuarioException {
		String codigoUsuario = null;
		leitorBiometrico = LeitorBiometricoFactory.getLeitor(marca);
		byte[] digitalLida;
		try {
			leitorBiometrico.iniciar();
			digitalLida = leitorBiometrico.lerDigital();
			// The first match wins: users are scanned in list order and print 1 is tried before
			// print 2. With a null list or no match, codigoUsuario stays null and only the
			// captured print is returned.
			if (usuariosBiometria != null) {
				for (UsuarioBiometria usuario : usuariosBiometria) {
					if (leitorBiometrico.isDigitaisIguais(digitalLida, usuario.getImpressaoDigital1())) {
						codigoUsuario = usuario.getCodigoUsuario();
						break;
					} else if (leitorBiometrico.isDigitaisIguais(digitalLida, usuario.getImpressaoDigital2())) {
						codigoUsuario = usuario.getCodigoUsuario();
						break;
					}
				}
			}
		} finally {
			// Runs even when starting, reading or matching throws, so the device is released; the
			// exception then propagates and no response is built.
			leitorBiometrico.finalizar();
		}
		return new ResponseBiometria(digitalLida, codigoUsuario);

	}
	
	public static boolean finalizar() throws EwokMensagemUsuarioException {
		if(leitorBiometrico != null){
			leitorBiometrico.finalizar();
		}
		// Returns true whether or not a reader was ever created.
		return true;
	}

}
