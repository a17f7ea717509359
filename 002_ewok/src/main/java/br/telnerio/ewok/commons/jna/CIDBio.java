/*
 * JNA binding to a native fingerprint library for capture, template extraction, template matching,
 * parameters and firmware update. Each call returns an int status, and templates, image size,
 * quality and score come back through the reference arguments.
 */
package br.telnerio.ewok.commons.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import unnamed.StringDecoder;

public interface CIDBio extends Library {
	/**
	 * Loaded once when the interface is initialized; Native.load throws if the native library
	 * cannot be found.
	 */
	CIDBio INSTANCE = Native.load(StringDecoder.decode(""), CIDBio.class);

	int CIDBIO_Init();

	int CIDBIO_Terminate();

	int CIDBIO_CancelCapture();

	int CIDBIO_CaptureImageAndTemplate(PointerByReference template, PointerByReference image, IntByReference width, IntByReference height, IntByReference quality);

	int CIDBIO_ExtractTemplateFromImage(int width, int height, Pointer image, PointerByReference template, IntByReference quality);

	int CIDBIO_MatchTemplates(Pointer template1, Pointer template2, IntByReference score);

	int CIDBIO_SetParameter(int config, Pointer value);

	int CIDBIO_GetParameter(int config, PointerByReference value);

	int CIDBIO_FreeByteArray(Pointer array);

	int CIDBIO_FreeString(Pointer string);

	int CIDBIO_UpdateFirmware(Pointer path);
}
