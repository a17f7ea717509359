/*
 * Unchecked wrapper; EwokSystem uses it to rethrow URI and I/O failures.
 */
package br.telnerio.ewok.app.exceptions;

public class EwokRuntimeException extends RuntimeException {
	public EwokRuntimeException(String mensagem) {
		super(mensagem);
	}

	public EwokRuntimeException(Throwable causa) {
		super(causa);
	}
}
