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

    private final CIDBio INSTANCE = CIDBio.INSTANCE;

    private volatile boolean inicializado;
    private volatile boolean leitura;

    @Override
    public void iniciar() throws EwokMensagemUsuarioException {
        if (!this.inicializado) {
            this.tratarRetorno(this.INSTANCE.CIDBIO_Init());
            this.configurar();
            this.inicializado = true;
        }
    }

    @Override
    public void finalizar() throws EwokMensagemUsuarioException {
        if (this.inicializado) {
            if (this.leitura) {
                this.tratarRetorno(this.INSTANCE.CIDBIO_CancelCapture());
                while (this.leitura) {
                    EwokUtil.espera(100);
                }
            }
            this.tratarRetorno(this.INSTANCE.CIDBIO_Terminate());
            this.inicializado = false;
        }
    }

    @Override
    public byte[] lerDigital() throws EwokMensagemUsuarioException {
        if (!this.inicializado) {
            throw new EwokMensagemUsuarioException(StringDecoder.decodeReversed(""));
        }
        final PointerByReference retTpl = new PointerByReference();
        final PointerByReference retImg = new PointerByReference();
        final IntByReference retLen = new IntByReference();
        final IntByReference width = new IntByReference();
        final IntByReference height = new IntByReference();

        this.leitura = true;
        final int resp = this.INSTANCE.CIDBIO_CaptureImageAndTemplate(retTpl, retImg, retLen, width, height);
        this.leitura = false;
        this.tratarRetorno(resp);

        this.INSTANCE.CIDBIO_FreeByteArray(retImg.getValue());

        return this.getBytesFromString(retTpl.getValue());
    }

    private byte[] getBytesFromString(final Pointer ptr) {
        final String str = ptr.getString(0);
        this.INSTANCE.CIDBIO_FreeString(ptr);
        return str.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isDigitaisIguais(byte[] template1, byte[] template2) throws EwokMensagemUsuarioException {
        final IntByReference ref = new IntByReference();
        final String str1 = new String(template1, StandardCharsets.UTF_8);
        final String str2 = new String(template2, StandardCharsets.UTF_8);
        final Pointer ptr1 = new Memory(str1.length() + 1);
        final Pointer ptr2 = new Memory(str2.length() + 1);
        ptr1.setString(0, str1);
        ptr2.setString(0, str2);
        final int resp = this.INSTANCE.CIDBIO_MatchTemplates(ptr1, ptr2, ref);
        if (resp != 0 && resp != -11) {
            this.tratarRetorno(resp);
        }
        return resp == 0;
    }

    private void tratarRetorno(final int resp) throws EwokMensagemUsuarioException {
        if (resp != 0) {
            final String msg = new StringBuilder(StringDecoder.decodeReversed(""))
                    .append(resp)
                    .append(StringDecoder.decodeReversed(""))
                    .append(
                            (resp == 1) ? StringDecoder.decodeReversed("")
                                    : (resp == 2) ? StringDecoder.decodeReversed("")
                                    : (resp == 3) ? StringDecoder.decodeReversed("")
                                    : (resp == -1) ? StringDecoder.decodeReversed("")
                                    : (resp == -2) ? StringDecoder.decodeReversed("")
                                    : (resp == -3) ? StringDecoder.decodeReversed("")
                                    : (resp == -4) ? StringDecoder.decodeReversed("")
                                    : (resp == -5) ? StringDecoder.decodeReversed("")
                                    : (resp == -6) ? StringDecoder.decodeReversed("")
                                    : (resp == -7) ? StringDecoder.decodeReversed("")
                                    : (resp == -8) ? StringDecoder.decodeReversed("")
                                    : (resp == -9) ? StringDecoder.decodeReversed("")
                                    : (resp == -10) ? StringDecoder.decodeReversed("")
                                    : (resp == -11) ? StringDecoder.decodeReversed("")
                                    : (resp == -12) ? StringDecoder.decodeReversed("")
                                    : (resp == -13) ? StringDecoder.decodeReversed("")
                                    : (resp == -14) ? StringDecoder.decodeReversed("")
                                    : (resp == -15) ? StringDecoder.decodeReversed("")
                                    : (resp == -16) ? StringDecoder.decodeReversed("")
                                    : (resp == -17) ? StringDecoder.decodeReversed("")
                                    : (resp == -18) ? StringDecoder.decodeReversed("")
                                    : (resp == -19) ? StringDecoder.decodeReversed("")
                                    : (resp == -20) ? StringDecoder.decodeReversed("")
                                    : (resp == -21) ? StringDecoder.decodeReversed("")
                                    : StringDecoder.decodeReversed("")).toString();
            throw new EwokMensagemUsuarioException(msg);
        }
    }

    private void configurar() {
        final PointerByReference ref = new PointerByReference();
        this.INSTANCE.CIDBIO_GetParameter(PARAM_DETECT_TIMEOUT, ref);
        if (ref.getValue() != null) {
            final String str = ref.getValue().getString(0);
            this.INSTANCE.CIDBIO_FreeString(ref.getValue());
            final String str1 = StringDecoder.decodeReversed("");
            if (str != null && !str.equals(str1)) {
                final Pointer ptr1 = new Memory(str1.length() + 1);
                ptr1.setString(0, str1);
                this.INSTANCE.CIDBIO_SetParameter(PARAM_DETECT_TIMEOUT, ptr1);
            }
        }
    }

    private static final int PARAM_DETECT_TIMEOUT = 0x07;

}
