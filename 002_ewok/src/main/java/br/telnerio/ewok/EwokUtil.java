/*
 * Sleeps the current thread; seg is passed to Thread.sleep as milliseconds, and an interruption
 * becomes an unchecked EwokRuntimeException.
 */
package br.telnerio.ewok;

import br.telnerio.ewok.app.exceptions.EwokRuntimeException;

public class EwokUtil {

    public static void espera(int seg) {
        try {
            Thread.sleep(seg);
        } catch (InterruptedException e) {
            throw new EwokRuntimeException(e);
        }
    }
}
