/*
 * Binds a second native fingerprint library using the stdcall convention; reading fills a
 * caller-allocated byte array with a template, and comparison takes two such arrays.
 */
package br.telnerio.ewok.commons.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import unnamed.StringDecoder;

public interface CIS_SDK extends StdCallLibrary {
	CIS_SDK INSTANCE = Native.load(StringDecoder.decode(""), CIS_SDK.class);

	int CIS_SDK_Biometrico_Iniciar();

	int CIS_SDK_Biometrico_Finalizar();

	int CIS_SDK_Biometrico_LerDigital(byte[] template);

	int CIS_SDK_Biometrico_CancelarLeitura();

	int CIS_SDK_Biometrico_CompararDigital(byte[] template1, byte[] template2);

	String CIS_SDK_Versao();
}
