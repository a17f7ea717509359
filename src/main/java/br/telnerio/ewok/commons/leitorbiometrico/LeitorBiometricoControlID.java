/*
 * Drives a Control iD fingerprint reader through the CIDBio native binding. iniciar starts the
 * library and then adjusts the detect-timeout parameter in configurar; lerDigital captures an
 * image and template, frees the image and returns the template as UTF-8 bytes; isDigitaisIguais
 * copies two templates into native strings and matches them. Two volatile flags are shared between
 * threads: inicializado guards start and stop, and leitura marks a capture in progress so
 * finalizar can cancel it and wait. Here 0 is success, and other statuses become exceptions in
 * tratarRetorno, except -11 during matching.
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

public class LeitorBiometricoControlID implements LeitorBiometrico {

    private final CIDBio INSTANCE = CIDBio.INSTANCE;

    private volatile boolean inicializado;
    /**
     * True only while CIDBIO_CaptureImageAndTemplate is blocked inside lerDigital; finalizar polls
     * it from another thread, which is why it is volatile.
     */
    private volatile boolean leitura;

    @Override
    public void iniciar() throws EwokMensagemUsuarioException {
        if (!this.inicializado) {
            this.tratarRetorno(this.INSTANCE.CIDBIO_Init());
            // If CIDBIO_Init fails, tratarRetorno throws before configurar runs and before the
            // flag is set, so a later call retries the whole start.
            this.configurar();
            this.inicializado = true;
        }
    }

    @Override
    public void finalizar() throws EwokMensagemUsuarioException {
        if (this.inicializado) {
            if (this.leitura) {
                // A running capture is cancelled first, then the loop waits in 100 ms steps until
                // lerDigital clears leitura, so Terminate is not called while the native capture
                // is still running. If the cancel returns a non-zero status, tratarRetorno throws
                // and the library stays initialized.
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
            throw new EwokMensagemUsuarioException("O leitor biométrico não foi iniciado.");
        }
        final PointerByReference retTpl = new PointerByReference();
        final PointerByReference retImg = new PointerByReference();
        final IntByReference retLen = new IntByReference();
        final IntByReference width = new IntByReference();
        final IntByReference height = new IntByReference();

        this.leitura = true;
        final int resp = this.INSTANCE.CIDBIO_CaptureImageAndTemplate(retTpl, retImg, retLen, width, height);
        // Cleared before the status is checked, so a cancelled or failed capture still releases
        // the wait loop in finalizar.
        this.leitura = false;
        this.tratarRetorno(resp);

        // Only the template is kept; the image buffer is handed back to the library straight away.
        this.INSTANCE.CIDBIO_FreeByteArray(retImg.getValue());

        return this.getBytesFromString(retTpl.getValue());
    }

    private byte[] getBytesFromString(final Pointer ptr) {
        // The native string is copied into a Java String before CIDBIO_FreeString, since the
        // pointer can't be read once it is freed.
        final String str = ptr.getString(0);
        this.INSTANCE.CIDBIO_FreeString(ptr);
        return str.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isDigitaisIguais(byte[] template1, byte[] template2) throws EwokMensagemUsuarioException {
        final IntByReference ref = new IntByReference();
        final String str1 = new String(template1, StandardCharsets.UTF_8);
        final String str2 = new String(template2, StandardCharsets.UTF_8);
        // Each buffer gets one extra byte for the terminating NUL that setString writes after the
        // characters.
        final Pointer ptr1 = new Memory(str1.length() + 1);
        final Pointer ptr2 = new Memory(str2.length() + 1);
        ptr1.setString(0, str1);
        ptr2.setString(0, str2);
        final int resp = this.INSTANCE.CIDBIO_MatchTemplates(ptr1, ptr2, ref);
        // 0 means a match and returns true; -11, listed in tratarRetorno as "digitais não
        // conferem", returns false; any other code throws.
        if (resp != 0 && resp != -11) {
            this.tratarRetorno(resp);
        }
        return resp == 0;
    }

    private void tratarRetorno(final int resp) throws EwokMensagemUsuarioException {
        // Example: -6 gives "Erro no leitor biométrico Control iD (código -6): tempo de captura
        // esgotado"; codes outside the chain get "código de retorno desconhecido".
        if (resp != 0) {
            final String msg = new StringBuilder("Erro no leitor biométrico Control iD (código ")
                    .append(resp)
                    .append("): ")
                    .append(
                            (resp == 1) ? "biblioteca já inicializada"
                                    : (resp == 2) ? "nenhum template cadastrado"
                                    : (resp == 3) ? "template sobrescrito"
                                    : (resp == -1) ? "erro desconhecido"
                                    : (resp == -2) ? "dispositivo não encontrado"
                                    : (resp == -3) ? "argumento nulo"
                                    : (resp == -4) ? "argumento inválido"
                                    : (resp == -5) ? "erro durante a captura"
                                    : (resp == -6) ? "tempo de captura esgotado"
                                    : (resp == -7) ? "erro de comunicação USB"
                                    : (resp == -8) ? "erro de comunicação no computador"
                                    : (resp == -9) ? "template já cadastrado"
                                    : (resp == -10) ? "falha ao combinar templates"
                                    : (resp == -11) ? "digitais não conferem"
                                    : (resp == -12) ? "arquivo de firmware inválido"
                                    : (resp == -13) ? "sem espaço no dispositivo"
                                    : (resp == -14) ? "nenhum template com esse id"
                                    : (resp == -15) ? "código de erro inválido"
                                    : (resp == -16) ? "recurso indisponível"
                                    : (resp == -17) ? "versão de firmware anterior"
                                    : (resp == -18) ? "digital não identificada"
                                    : (resp == -19) ? "dispositivo ocupado"
                                    : (resp == -20) ? "captura cancelada"
                                    : (resp == -21) ? "nenhum dedo detectado"
                                    : "código de retorno desconhecido").toString();
            throw new EwokMensagemUsuarioException(msg);
        }
    }

    private void configurar() {
        final PointerByReference ref = new PointerByReference();
        // The current value comes back as a native string that is copied and then freed; "15000"
        // is written only when the stored value differs, so an already matching setting costs no
        // set call.
        this.INSTANCE.CIDBIO_GetParameter(PARAM_DETECT_TIMEOUT, ref);
        if (ref.getValue() != null) {
            final String str = ref.getValue().getString(0);
            this.INSTANCE.CIDBIO_FreeString(ref.getValue());
            final String str1 = "15000";
            if (str != null && !str.equals(str1)) {
                final Pointer ptr1 = new Memory(str1.length() + 1);
                ptr1.setString(0, str1);
                this.INSTANCE.CIDBIO_SetParameter(PARAM_DETECT_TIMEOUT, ptr1);
            }
        }
    }

    /**
     * Parameter id used by configurar for both the read and the write of the detect timeout.
     */
    private static final int PARAM_DETECT_TIMEOUT = 0x07;

}
