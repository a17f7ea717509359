/*
 * Drives a CIS fingerprint reader through the CIS_SDK native binding, covering start, stop,
 * capture and comparison. A volatile flag records whether the SDK was started, so iniciar and
 * finalizar do nothing when repeated and lerDigital refuses to run before iniciar. Native statuses
 * go through tratarRetorno, where 1 is the only success and any other value becomes an
 * EwokMensagemUsuarioException carrying the code and a Portuguese description.
 */
package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.commons.jna.CIS_SDK;

public class LeitorBiometricoCIS implements LeitorBiometrico {

    private final CIS_SDK INSTANCE = CIS_SDK.INSTANCE;

    /**
     * Set only after the native call succeeds, because tratarRetorno throws first; a failed start
     * leaves it false, so a later iniciar tries again.
     */
    private volatile boolean inicializado;

    @Override
    public void iniciar() throws EwokMensagemUsuarioException {
        if (!inicializado) {
            this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_Iniciar());
            this.inicializado = true;
        }
    }

    @Override
    public void finalizar() throws EwokMensagemUsuarioException {
        if (inicializado) {
            this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_Finalizar());
            this.inicializado = false;
        }
    }

    @Override
    public byte[] lerDigital() throws EwokMensagemUsuarioException {
        if (!inicializado) {
            throw new EwokMensagemUsuarioException("O leitor biométrico não foi iniciado.");
        }
        // Fixed 669-byte buffer that the native read fills; the whole array is returned as it is,
        // whatever number of bytes the call wrote.
        final byte[] ret = new byte[669];
        this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_LerDigital(ret));

        return ret;
    }

    @Override
    public boolean isDigitaisIguais(byte[] template1, byte[] template2) throws EwokMensagemUsuarioException {
        // Unlike lerDigital, there is no inicializado check here. A result of -2 is taken as a
        // non-match and returns false without throwing; 1 returns true and any other code throws.
        final int resp = this.INSTANCE.CIS_SDK_Biometrico_CompararDigital(template1, template2);
        if (resp != 1 && resp != -2) {
            this.tratarRetorno(resp);
        }
        return resp == 1;
    }

    private void tratarRetorno(final int resp) throws EwokMensagemUsuarioException {
        // Example: -23 gives "Erro no leitor biométrico CIS (código -23): leitor não conectado",
        // while codes missing from the chain, such as -2 or -19, get "código de retorno
        // desconhecido".
        if (resp != 1) {
            final String msg = new StringBuilder("Erro no leitor biométrico CIS (código ")
                    .append(resp)
                    .append("): ").append(
                            (resp == 0) ? "comando não executado"
                                    : (resp == -1) ? "leitor incompatível com o SDK"
                                    : (resp == -10) ? "erro desconhecido"
                                    : (resp == -11) ? "falta de memória"
                                    : (resp == -12) ? "argumento inválido"
                                    : (resp == -13) ? "SDK já em uso"
                                    : (resp == -14) ? "template inválido"
                                    : (resp == -15) ? "erro interno"
                                    : (resp == -16) ? "não habilitado para capturar digital"
                                    : (resp == -17) ? "cancelado pelo usuário"
                                    : (resp == -18) ? "leitura não possível"
                                    : (resp == -21) ? "erro desconhecido"
                                    : (resp == -22) ? "SDK não foi iniciado"
                                    : (resp == -23) ? "leitor não conectado"
                                    : (resp == -24) ? "erro no leitor"
                                    : (resp == -25) ? "frame de dados vazio"
                                    : (resp == -26) ? "origem falsa (dedo falso)"
                                    : (resp == -27) ? "hardware incompatível"
                                    : (resp == -28) ? "firmware incompatível"
                                    : (resp == -29) ? "frame alterado"
                                    : "código de retorno desconhecido").toString();
            throw new EwokMensagemUsuarioException(msg);
        }
    }

}
