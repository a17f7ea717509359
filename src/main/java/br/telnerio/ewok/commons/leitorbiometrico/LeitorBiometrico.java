package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;

public interface LeitorBiometrico {

    void iniciar() throws EwokMensagemUsuarioException;

    void finalizar() throws EwokMensagemUsuarioException;

    /**
     * Solicita a leitura de uma digital no leitor. Esta é uma operação bloqueante.
     *
     * @return O byte array representando o template gerado a partir da leitura da digital.
     * @throws EwokMensagemUsuarioException Caso o usuário cancele a leitura ou ocorra alguma falha durante a operação.
     */
    byte[] lerDigital() throws EwokMensagemUsuarioException;

    /**
     * Verifica se as digitais representadas pelos templates são a mesma.
     *
     * @param template1 Byte array representando template de uma digital.
     * @param template2 Byte array representando outro template de digital.
     * @return <code>true</code> caso as digitais sejam iguais, ou <code>false</code> caso contrário.
     * @throws EwokMensagemUsuarioException Caso ocorra alguma falha durante a comparação.
     */
    boolean isDigitaisIguais(byte[] template1, byte[] template2) throws EwokMensagemUsuarioException;

}
