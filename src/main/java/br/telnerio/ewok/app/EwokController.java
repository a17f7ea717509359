/*
 * Jersey servlet with three JSON endpoints: one reports the build time, one saves properties and
 * one looks them up. Every property method makes a fresh EwokProperties, so no property state is
 * kept in the controller between calls. Endpoints that return a body wrap their work in
 * getResponse, which turns any Throwable into a 500 carrying the message and stack trace.
 */
package br.telnerio.ewok.app;

import br.telnerio.ewok.EwokApplication;
import br.telnerio.ewok.JsonUtil;
import br.telnerio.ewok.model.EwokProperties;
import br.telnerio.ewok.model.ExceptionResponse;
import br.telnerio.ewok.model.Propriedade;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.StringDecoder;

public class EwokController extends ServletContainer {

	/**
	 * Logs under the EwokApplication category, not this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(EwokApplication.class);

	@GET @Path(EwokUrls.DATA_HORA_COMPILACAO)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response dataHora() {
		// EwokSystem rethrows its failures unchecked, so they reach getResponse's catch and become
		// a 500.
		return getResponse(() -> new EwokSystem().getDataHoraCompilacao());
	}
	 
	@POST @Path(EwokUrls.GRAVAR_PROPRIEDADE)
	@Consumes(MediaType.APPLICATION_JSON)
	public void gravarPropriedades(String json) {
		// If the parsed list is null, no keys are set, but the save below still runs.
		List<Propriedade> propriedades = JsonUtil.fromJsonList(json, Propriedade.class);
		EwokProperties ewokProperties = new EwokProperties();
		if(propriedades != null) {
			propriedades.forEach(propriedade -> ewokProperties.setProperty(propriedade.getKey(), propriedade.getValor()));
		}
		ewokProperties.salvaProperties();
	}
	
	@POST @Path(EwokUrls.BUSCAR_PROPRIEDADE)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response buscarPropriedades(String json) {
		List<Propriedade> propriedades = JsonUtil.fromJsonList(json, Propriedade.class);
		EwokProperties ewokProperties = new EwokProperties();
		if(propriedades != null) {
			// Each entry's value is filled in place, so the same list goes back to the caller with
			// values added.
			propriedades.forEach(propriedade -> propriedade.setValor(ewokProperties.getProperty(propriedade.getKey())));
		}
		// Only serialization runs inside getResponse, so an exception from parsing or lookup
		// escapes instead of becoming the 500 JSON body.
		return getResponse(() -> JsonUtil.getJSON(propriedades));
	}
	
	// Metodos Basicos
	protected void gravarPropriedade(String chave, String valor) {
		EwokProperties ewokProperties = new EwokProperties();
		ewokProperties.setProperty(chave, valor);
		ewokProperties.salvaProperties();
	}
	
	protected String getPropriedade(String chave) {
		EwokProperties ewokProperties = new EwokProperties();
		return ewokProperties.getProperty(chave);
	}
	
	/**
	 * A successful call becomes a 200 with the returned string as body. Catching Throwable means
	 * Errors as well as exceptions get the 500 response.
	 */
	protected Response getResponse(Consumidor consumidor) {
		try {
			return Response.status(Status.OK).entity(consumidor.consumir()).build();
		} catch (Throwable e) {
			LOG.error(StringDecoder.decodeReversed(""), e);
			ExceptionResponse erro = new ExceptionResponse(e.getMessage(), ExceptionUtils.getFullStackTrace(e));
			// org.json builds the object from ExceptionResponse's getters; a null message can come
			// from exceptions created without one.
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(new JSONObject(erro).toString()).build();
		}
	}

}
