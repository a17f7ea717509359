/*
 * Static helpers that fetch a URL to a local file, extract a zip archive into a directory and
 * delete a file. download sets up a TLS context with the custom trust manager, installs it and a
 * hostname verifier on HTTPS connections, and sets timeouts. It then passes the connection to
 * downloadArquivo, which copies the response body to disk in 2048-byte chunks. descompactar walks
 * the zip entries in order, refuses any whose normalized path leaves the destination, and writes
 * each file entry.
 */
package br.telnerio.ewok.commons.util;

import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.app.exceptions.EwokRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileUtil {

	/**
	 * Any exception from URL parsing, context setup, connecting or copying is wrapped with the
	 * source URL in its message, so callers handle a single exception type.
	 */
	public static void download(String caminhoArquivo, File arquivo) throws EwokMensagemUsuarioException {

		try {

			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) {

				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) {

				}
			} };

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			URL url = new URL(caminhoArquivo);

			URLConnection conn = url.openConnection();
			// Only HTTPS connections get the custom socket factory and verifier; other schemes go
			// straight to the timeouts and the copy.
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			// Values are milliseconds: 20 s to connect and 30 s of waiting per read; expiry
			// throws, and the catch below wraps it.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			downloadArquivo(arquivo, conn);

		} catch (Exception e) {
			throw new EwokMensagemUsuarioException("Não foi possível baixar o arquivo: " + caminhoArquivo, e);
		}

	}

	/**
	 * The nested try-with-resources closes the output file before the connection stream;
	 * Files.newOutputStream with no options creates or truncates, so an existing file at the path
	 * is overwritten.
	 */
	private static void downloadArquivo(File arquivo, URLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(arquivo.toPath()))) {

				byte[] buffer = new byte[2048];
				while (true) {
					int length = in.read(buffer);
					// read returns -1 only at end of stream; a 0-byte read just loops again.
					if (length <= -1)
						break;
					out.write(buffer, 0, length);
				}
			}
		}
	}

	/**
	 * A refused entry aborts the whole extraction, but entries written before it stay on disk.
	 */
	public static void descompactar(File diretorioDestino, File arquivoZip) {
		try {

			try (ZipInputStream zs = new ZipInputStream(new BufferedInputStream(Files.newInputStream(arquivoZip.toPath())))) {

				byte[] buffer = new byte[2048];
				ZipEntry entry;
				while ((entry = zs.getNextEntry()) != null) {
					File out = new File(diretorioDestino, entry.getName());
					// Normalizing both sides collapses '..' segments, so an entry named '../x'
					// resolves outside the destination and is refused; startsWith on Path compares
					// whole name elements, not string prefixes.
					if (!out.toPath().normalize().startsWith(diretorioDestino.toPath().normalize())) {
						throw new EwokRuntimeException("Arquivo fora da pasta de destino: " + entry.getName());
					}
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// Archives may list a file without a preceding directory entry, so the parents
					// are created here; the boolean from mkdirs is not checked.
					out.getParentFile().mkdirs();
					try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(out.toPath()))) {
						int len;
						// zs.read returns -1 at the end of the current entry, so the next
						// getNextEntry call moves on to the following entry.
						while ((len = zs.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
					}

				}

			}

		} catch (IOException e) {
			throw new EwokRuntimeException(e);
		}

	}

	/**
	 * A missing file is a no-op; only a file that exists but cannot be deleted throws.
	 */
	public static void excluirArquivo(File arquivoZip) {
		if (arquivoZip.exists() && !arquivoZip.delete()) {
			throw new EwokRuntimeException("Não foi possível excluir o arquivo: " + arquivoZip);
		}

	}

}
