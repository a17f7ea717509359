/*
 * Reports the build time from the Build-Time attribute in the running jar's manifest. It falls
 * back to the current local time when the code is not loaded from a jar file or the attribute is
 * missing.
 */
package br.telnerio.ewok.app;

import br.telnerio.ewok.app.exceptions.EwokRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.jar.JarFile;

public class EwokSystem {

	public String getDataHoraCompilacao() {
		try {
			// A directory location means the classes are loaded unpacked, so there is no manifest
			// to read.
			File file = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			if(file.exists() && !file.isDirectory()) {
				try(JarFile jar = new JarFile(file)) {
					String dataCompilacao = jar.getManifest().getMainAttributes().getValue("Build-Time");
					return dataCompilacao != null ? dataCompilacao : LocalDateTime.now().toString();
				}
			} else {
				return LocalDateTime.now().toString();
			}
		} catch (URISyntaxException | IOException e) {
			// Checked failures are rethrown unchecked, so callers need no throws clause.
			throw new EwokRuntimeException(e);
		}
	}
	
}
