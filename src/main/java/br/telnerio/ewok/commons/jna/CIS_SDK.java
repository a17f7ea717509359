package br.telnerio.ewok.commons.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Interface entre o Java (Ewok) e a biblioteca nativa (DLL) do leitor biométrico.
 */
public interface CIS_SDK
        extends StdCallLibrary {

    /**
     * Uses the stdcall convention and is loaded when the interface is first used.
     */
    CIS_SDK INSTANCE = Native.load("CIS_SDK", CIS_SDK.class);

    int CIS_SDK_Biometrico_Iniciar();

    int CIS_SDK_Biometrico_Finalizar();

    /**
     * The caller allocates the buffer. LeitorBiometricoCIS passes 669 bytes.
     */
    int CIS_SDK_Biometrico_LerDigital(byte[] ret);

    int CIS_SDK_Biometrico_CompararDigital(byte[] digital1, byte[] digital2);

    int CIS_SDK_Biometrico_CancelarLeitura();

    String CIS_SDK_Versao();

}
