/*
 * Sleeps the current thread for the given milliseconds, wrapping an interruption in the unchecked
 * EwokRuntimeException.
 */
package br.telnerio.ewok;

import br.telnerio.ewok.app.exceptions.EwokRuntimeException;

public class EwokUtil {
    public static void espera(int milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
            throw new EwokRuntimeException(e);
        }
    }

}
