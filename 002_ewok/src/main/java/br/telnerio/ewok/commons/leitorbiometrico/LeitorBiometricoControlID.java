/*
 * Wraps the CIDBio native library as a LeitorBiometrico. In this SDK, 0 means success, and
 * tratarRetorno turns any other code into an EwokMensagemUsuarioException. iniciar starts the SDK
 * and sets the detection timeout through configurar. lerDigital captures a template that the SDK
 * returns as a native string, and gives it back as UTF-8 bytes. isDigitaisIguais turns those bytes
 * back into native strings before matching them. The leitura flag lets finalizar, on another
 * thread, cancel a capture and wait until it ends before it terminates the SDK.
 */
package br.telnerio.ewok.commons.leitorbiometrico;

import br.telnerio.ewok.EwokUtil;
import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.commons.jna.CIDBio;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class LeitorBiometricoControlID implements LeitorBiometrico {

    // Código do parâmetro de timeout de detecção no SDK
    private static final int PARAM_DETECT_TIMEOUT = 7;

    private final CIDBio INSTANCE = CIDBio.INSTANCE;

    /**
     * Set only after Init and configurar succeed, and cleared only after Terminate succeeds.
     */
    private volatile boolean inicializado;
    /**
     * True while CIDBIO_CaptureImageAndTemplate is blocking inside lerDigital. finalizar waits on
     * it, so it is volatile.
     */
    private volatile boolean leitura;

    @Override
    public void iniciar() throws EwokMensagemUsuarioException {
        if(this.inicializado) {
            return;
        }
        this.tratarRetorno(this.INSTANCE.CIDBIO_Init());
        // Runs after Init has succeeded and before the flag is set. It never throws, so iniciar
        // goes on whatever the parameter calls return.
        this.configurar();
        this.inicializado = true;
    }

    @Override
    public void finalizar() throws EwokMensagemUsuarioException {
        if(!this.inicializado) {
            return;
        }
        // A capture is still running on another thread. It is cancelled first so that Terminate is
        // not called under it.
        if(this.leitura) {
            // If the cancel fails, this throws, and Terminate is skipped with inicializado still
            // true.
            this.tratarRetorno(this.INSTANCE.CIDBIO_CancelCapture());
            // Waits for lerDigital to clear leitura, which it does as soon as the native capture
            // call returns.
            while(this.leitura) {
                EwokUtil.espera(100);
            }
        }
        this.tratarRetorno(this.INSTANCE.CIDBIO_Terminate());
        this.inicializado = false;
    }

    @Override
    public byte[] lerDigital() throws EwokMensagemUsuarioException {
        if(!this.inicializado) {
            throw new EwokMensagemUsuarioException(StringDecoder.decode(""));
        }
        PointerByReference template = new PointerByReference();
        PointerByReference image = new PointerByReference();
        IntByReference tsize = new IntByReference();
        IntByReference isize = new IntByReference();
        IntByReference iquality = new IntByReference();

        // Set around the blocking native call only, so that finalizar can see a capture in
        // progress.
        this.leitura = true;
        int retorno = this.INSTANCE.CIDBIO_CaptureImageAndTemplate(template, image, tsize, isize, iquality);
        // Cleared before tratarRetorno can throw, so a failed or cancelled capture still ends the
        // wait loop in finalizar.
        this.leitura = false;
        this.tratarRetorno(retorno);

        // Only the template is kept, so the image buffer the SDK allocated is released here.
        this.INSTANCE.CIDBIO_FreeByteArray(image.getValue());
        return this.getBytesFromString(template.getValue());
    }

    /**
     * Copies the NUL-terminated string at offset 0 into Java before freeing it through the SDK.
     * Reversing these steps would read freed memory.
     */
    private byte[] getBytesFromString(Pointer ponteiro) {
        String digital = ponteiro.getString(0);
        INSTANCE.CIDBIO_FreeString(ponteiro);
        // The template travels as UTF-8 bytes, and isDigitaisIguais decodes them with the same
        // charset.
        return digital.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isDigitaisIguais(byte[] digital1, byte[] digital2) throws EwokMensagemUsuarioException {
        IntByReference iscore = new IntByReference();
        // Rebuilds the template text that getBytesFromString encoded, so that it can be handed to
        // the SDK as C strings.
        String digital1Str = new String(digital1, StandardCharsets.UTF_8);
        String digital2Str = new String(digital2, StandardCharsets.UTF_8);
        // Each buffer is the string length plus one, which leaves room for the terminating zero
        // that setString writes.
        Pointer digital1Pointer = new Memory(digital1Str.length() + 1);
        Pointer digital2Pointer = new Memory(digital2Str.length() + 1);
        digital1Pointer.setString(0, digital1Str);
        digital2Pointer.setString(0, digital2Str);
        int retorno = this.INSTANCE.CIDBIO_MatchTemplates(digital1Pointer, digital2Pointer, iscore);
        // -11 indica digitais diferentes, não é tratado como erro
        if(retorno != 0 && retorno != -11) {
            // Any code other than 0 (match) or -11 (no match) throws here.
            this.tratarRetorno(retorno);
        }
        // For example, 0 gives true and -11 gives false. iscore is filled by the SDK but not used.
        return retorno == 0;
    }

    /**
     * Returns normally only for 0. This differs from the CIS reader, where 1 is success.
     */
    private void tratarRetorno(final int retorno) throws EwokMensagemUsuarioException {
        if(retorno == 0) {
            return;
        }

        String descricao;
        if(retorno == 1) {
            descricao = StringDecoder.decode("");
        } else if(retorno == 2) {
            descricao = StringDecoder.decode("");
        } else if(retorno == 3) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -1) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -2) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -3) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -4) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -5) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -6) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -7) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -8) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -9) {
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
        } else if(retorno == -19) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -20) {
            descricao = StringDecoder.decode("");
        } else if(retorno == -21) {
            descricao = StringDecoder.decode("");
        } else {
            // Codes with no branch of their own, such as 4 or -22, get this generic description.
            descricao = StringDecoder.decode("");
        }
        // The message is a prefix, then the code, then a separator, then the description.
        throw new EwokMensagemUsuarioException(StringDecoder.decode("") + retorno + StringDecoder.decode("") + descricao);
    }

    /**
     * Reads the current detection timeout and writes the wanted value only when the stored one
     * differs, so a matching value is left untouched.
     */
    private void configurar() {
        PointerByReference ponteiro = new PointerByReference();
        this.INSTANCE.CIDBIO_GetParameter(PARAM_DETECT_TIMEOUT, ponteiro);
        // If the SDK returned no string, nothing is freed or changed.
        if(ponteiro.getValue() != null) {
            String conteudo = ponteiro.getValue().getString(0);
            // The value has already been copied into conteudo, so the native string is freed
            // before it is compared.
            this.INSTANCE.CIDBIO_FreeString(ponteiro.getValue());
            String timeout = StringDecoder.decode("");
            if(conteudo != null && !conteudo.equals(timeout)) {
                Pointer pointer = new Memory(timeout.length() + 1);
                pointer.setString(0, timeout);
                this.INSTANCE.CIDBIO_SetParameter(PARAM_DETECT_TIMEOUT, pointer);
            }
        }
    }

}
