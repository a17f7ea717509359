/*
 * Wraps the CIS_SDK native library as a LeitorBiometrico. iniciar and finalizar call the SDK start
 * and finish functions and keep the inicializado flag in step with them. lerDigital only reads
 * when that flag is set, and isDigitaisIguais compares two templates. Every SDK return code goes
 * through tratarRetorno: 1 means success, and any other code becomes an
 * EwokMensagemUsuarioException that carries the code and a description.
 */
package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.commons.jna.CIS_SDK;

import unnamed.StringDecoder;

public class LeitorBiometricoCIS implements LeitorBiometrico {

    private final CIS_SDK INSTANCE = CIS_SDK.INSTANCE;

    /**
     * Volatile so that a change made by iniciar or finalizar on one thread is seen by lerDigital
     * on another.
     */
    private volatile boolean inicializado;

    @Override
    public void iniciar() throws EwokMensagemUsuarioException {
        if(this.inicializado) {
            return;
        }
        // If the SDK call fails, tratarRetorno throws before the flag is set, so the next iniciar
        // tries the start call again.
        this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_Iniciar());
        this.inicializado = true;
    }

    @Override
    public void finalizar() throws EwokMensagemUsuarioException {
        if(!this.inicializado) {
            return;
        }
        // If finishing fails, the flag stays true and a later finalizar calls the SDK again.
        this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_Finalizar());
        this.inicializado = false;
    }

    @Override
    public byte[] lerDigital() throws EwokMensagemUsuarioException {
        // Refuses to read before iniciar has succeeded, so the SDK is never asked to read while it
        // is not started.
        if(!this.inicializado) {
            throw new EwokMensagemUsuarioException(StringDecoder.decode(""));
        }

        // The SDK writes the template into this buffer in place, and the whole 669-byte array is
        // returned as it is.
        byte[] digital = new byte[669];
        this.tratarRetorno(this.INSTANCE.CIS_SDK_Biometrico_LerDigital(digital));
        return digital;
    }

    @Override
    public boolean isDigitaisIguais(byte[] digital1, byte[] digital2) throws EwokMensagemUsuarioException {
        int resultado;
        // -2 indica digitais diferentes, não é tratado como erro
        if((resultado = this.INSTANCE.CIS_SDK_Biometrico_CompararDigital(digital1, digital2)) != 1 && resultado != -2) {
            // Only codes other than 1 (match) and -2 (no match) reach here, and all of them throw.
            this.tratarRetorno(resultado);
        }
        // For example, 1 gives true, and -2 skips tratarRetorno and gives false.
        return resultado == 1;
    }


    /**
     * Returns normally only for 1. Every other code picks a description from the chain below and
     * throws.
     */
    private void tratarRetorno(final int retorno) throws EwokMensagemUsuarioException {
        if(retorno == 1) {
            return;
        }
        String descricao;
        if(retorno == 0) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -1) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -10) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -11) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -12) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -13) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -14) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -15) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -16) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -17) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -18) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -21) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -22) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -23) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -24) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -25) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -26) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -27) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -28) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -29) {
            descricao = StringDecoder.decode("");
        } else {
            // Codes with no branch of their own, such as -19, -20 or 2, get this generic
            // description.
            descricao = StringDecoder.decode("");
        }
        // The message is a prefix, then the numeric code, then a separator, then the description.
        // For example, -13 shows "-13" followed by the text from its own branch.
        throw new EwokMensagemUsuarioException(StringDecoder.decode("") + retorno + StringDecoder.decode("") + descricao);
    }

}
