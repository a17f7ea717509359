/*
 * Checked exception carrying a message and, optionally, a cause; Consumidor.consumir declares it.
 */
package br.telnerio.ewok.app.exceptions;

public class EwokMensagemUsuarioException extends Exception {
	public EwokMensagemUsuarioException(String mensagem) {
		super(mensagem);
	}
	public EwokMensagemUsuarioException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

}
