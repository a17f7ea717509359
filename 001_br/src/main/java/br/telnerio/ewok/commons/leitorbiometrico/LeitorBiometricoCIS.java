package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.commons.jna.CIS_SDK;

import unnamed.StringDecoder;

public class LeitorBiometricoCIS implements LeitorBiometrico {

    private final CIS_SDK INSTANCE = CIS_SDK.INSTANCE;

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
            throw new EwokMensagemUsuarioException(StringDecoder.decodeReversed(""));
        }
        final byte[] ret = new byte[669];
        this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_LerDigital(ret));

        return ret;
    }

    @Override
    public boolean isDigitaisIguais(byte[] template1, byte[] template2) throws EwokMensagemUsuarioException {
        final int resp = this.INSTANCE.CIS_SDK_Biometrico_CompararDigital(template1, template2);
        if (resp != 1 && resp != -2) {
            this.tratarRetorno(resp);
        }
        return resp == 1;
    }

    private void tratarRetorno(final int resp) throws EwokMensagemUsuarioException {
        if (resp != 1) {
            final String msg = new StringBuilder(StringDecoder.decodeReversed(""))
                    .append(resp)
                    .append(StringDecoder.decodeReversed("")).append(
                            (resp == 0) ? StringDecoder.decodeReversed("")
                                    : (resp == -1) ? StringDecoder.decodeReversed("")
                                    : (resp == -10) ? StringDecoder.decodeReversed("")
                                    : (resp == -11) ? StringDecoder.decodeReversed("")
                                    : (resp == -12) ? StringDecoder.decodeReversed("")
                                    : (resp == -13) ? StringDecoder.decodeReversed("")
                                    : (resp == -14) ? StringDecoder.decodeReversed("")
                                    : (resp == -15) ? StringDecoder.decodeReversed("")
                                    : (resp == -16) ? StringDecoder.decodeReversed("")
                                    : (resp == -17) ? StringDecoder.decodeReversed("")
                                    : (resp == -18) ? StringDecoder.decodeReversed("")
                                    : (resp == -21) ? StringDecoder.decodeReversed("")
                                    : (resp == -22) ? StringDecoder.decodeReversed("")
                                    : (resp == -23) ? StringDecoder.decodeReversed("")
                                    : (resp == -24) ? StringDecoder.decodeReversed("")
                                    : (resp == -25) ? StringDecoder.decodeReversed("")
                                    : (resp == -26) ? StringDecoder.decodeReversed("")
                                    : (resp == -27) ? StringDecoder.decodeReversed("")
                                    : (resp == -28) ? StringDecoder.decodeReversed("")
                                    : (resp == -29) ? StringDecoder.decodeReversed("")
                                    : StringDecoder.decodeReversed("")).toString();
            throw new EwokMensagemUsuarioException(msg);
        }
    }

}
