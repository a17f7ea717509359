/*
 * JNA binding to the native "cidbio" library, loaded once into INSTANCE when the interface is
 * first used. Each method returns an int status code and hands results back through its
 * by-reference arguments; the class that uses it returns the buffers and strings it receives
 * through CIDBIO_FreeByteArray or CIDBIO_FreeString.
 */
package br.telnerio.ewok.commons.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public interface CIDBio extends Library {

    CIDBio INSTANCE = Native.load("cidbio", CIDBio.class);

    int CIDBIO_Init();

    int CIDBIO_Terminate();

    int CIDBIO_CancelCapture();

    int CIDBIO_CaptureImageAndTemplate(PointerByReference tpl, PointerByReference img, IntByReference len, IntByReference w, IntByReference h);

    int CIDBIO_ExtractTemplateFromImage(int w, int h, Pointer p, PointerByReference ret, IntByReference arrLen);

    int CIDBIO_MatchTemplates(Pointer tpl1, Pointer tpl2, IntByReference result);

    int CIDBIO_SetParameter(int param_id, Pointer data);

    int CIDBIO_GetParameter(int param_id, PointerByReference data);

    int CIDBIO_FreeByteArray(Pointer p);

    int CIDBIO_FreeString(Pointer p);

    int CIDBIO_UpdateFirmware(Pointer p_filename);

}
