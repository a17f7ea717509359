/*
 * Supplies a string result for getResponse and may throw EwokMensagemUsuarioException.
 */
package br.telnerio.ewok.app;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;

@FunctionalInterface
public interface Consumidor {
    String consumir() throws EwokMensagemUsuarioException;
}
