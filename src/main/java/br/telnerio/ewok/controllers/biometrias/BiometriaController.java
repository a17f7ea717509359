/*
 * JAX-RS endpoints under /biometria/ that run a fingerprint read-and-match through BiometriaHelper
 * and release the reader on demand, returning each result as JSON.
 */
package br.telnerio.ewok.controllers.biometrias;

import br.telnerio.ewok.JsonUtil;
import br.telnerio.ewok.app.EwokController;
import br.telnerio.ewok.model.biometrias.Biometria;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/biometria/")
@Produces("application/json")
public class BiometriaController extends EwokController {

	@Path(BiometriaUrls.LER_BIOMETRIA)
	@POST
	@Consumes("application/json")
	public Response lerDigital(String request) {
		// The body is parsed before getResponse is called, so malformed JSON throws here rather
		// than inside the lambda passed to getResponse.
		Biometria biometria = JsonUtil.getObject(request, Biometria.class);
		return getResponse(() -> JsonUtil.toJson(BiometriaHelper.lerBiometria(biometria.getMarca(), biometria.getUsuarios())));
	}

	@Path(BiometriaUrls.FINALIZAR_BIOMETRIA)
	@GET
	@Consumes("application/json")
	public Response finalizarLeitura() {
		return getResponse(() -> JsonUtil.toJson(BiometriaHelper.finalizar()));
	}
}
