/*
 * JAX-RS endpoints under /balanca/ that fetch an archive into a requested directory and report
 * that directory back. exportar parses the JSON body, downloads the URL to balanca.zip in that
 * directory, extracts it there and deletes the zip. It then stores the directory under the
 * property caminho_exportacao_balanca, which getCaminhoExportacao returns.
 */
package br.telnerio.ewok.controllers.balancas;

import br.telnerio.ewok.JsonUtil;
import br.telnerio.ewok.app.EwokController;
import br.telnerio.ewok.commons.util.FileUtil;
import br.telnerio.ewok.model.balanca.ExportarBalanca;

import java.io.File;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/balanca/")
@Produces("application/json")
public class BalancaController extends EwokController {

	@Path(BalancaUrls.EXPORTAR)
	@POST
	@Consumes("application/json")
	public Response exportar(String request) {
		return getResponse(() -> {
			
			ExportarBalanca exportarBalanca = JsonUtil.getObject(request, ExportarBalanca.class);

			// The directory string is joined with '/' directly; for a directory "/tmp/out" the
			// archive lands at /tmp/out/balanca.zip.
			File arquivoZip = new File(exportarBalanca.getDiretorio() + "/balanca.zip");

			FileUtil.download(exportarBalanca.getUrl(), arquivoZip);

			// getParentFile is the request directory itself, so entries are extracted alongside
			// the zip.
			FileUtil.descompactar(arquivoZip.getParentFile(), arquivoZip);
			
			FileUtil.excluirArquivo(arquivoZip);
			
			// Reached only if download, extraction and deletion all finish without throwing, so a
			// failed export leaves the stored directory unchanged.
			gravarPropriedade("caminho_exportacao_balanca", exportarBalanca.getDiretorio());
			
			return "";
		});
	}

	@Path(BalancaUrls.DIRETORIO)
	@GET
	@Consumes("application/json")
	public Response getCaminhoExportacao() {
		return getResponse(() -> {
		
			return getPropriedade("caminho_exportacao_balanca");
		});
	}
}
