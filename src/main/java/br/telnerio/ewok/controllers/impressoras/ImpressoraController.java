/*
 * Exposes the machine's printers over JSON: listing them, printing a base64-encoded job, and
 * saving and loading per-printer settings. Each endpoint does its work inside getResponse from
 * EwokController and yields a JSON string or an empty string. The settings for group i live under
 * keys built from "impressora" + i, and IMPRESSAO_SIZE records how many groups exist. Writing and
 * reading must therefore agree on that count and on the key list.
 */
package br.telnerio.ewok.controllers.impressoras;

import br.telnerio.ewok.JsonUtil;
import br.telnerio.ewok.app.EwokController;
import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.model.ConfiguracaoImpressoraEwok;
import br.telnerio.ewok.model.EwokProperties;
import br.telnerio.ewok.model.Impressora;
import br.telnerio.ewok.model.TrabalhoImpressao;

import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.servlet.ServletConfig;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

@Path("/")
@Produces("application/json")
public class ImpressoraController extends EwokController {

	/**
	 * The settings keys of one group, in the same order as the values array built in
	 * gravarConfiguracoes; the removal loop there also walks this list.
	 */
	private static final String[] CHAVES_CONFIGURACAO = { EwokProperties.IMPRESSAO_ID, EwokProperties.IMPRESSAO_MODELO,
			EwokProperties.IMPRESSAO_DISPOSITIVO, EwokProperties.IMPRESSAO_ENCODE, EwokProperties.IMPRESSAO_REMOVER_ACENTOS,
			EwokProperties.IMPRESSAO_LINHAS, EwokProperties.IMPRESSAO_ESPACO_LINHAS };

	@Override
	protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, ServletConfig servletConfig) {
		// Registers only this class as a resource.
		return new ClassNamesResourceConfig(ImpressoraController.class);
	}

	@Path(ImpressoraUrls.LISTAR)
	@GET
	@Consumes("application/json")
	public Response listar() {
		return getResponse(() -> {
			PrintService padrao = PrintServiceLookup.lookupDefaultPrintService();
			List<Impressora> impressoras = new ArrayList<>();
			for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
				// A printer is flagged as default when its name equals the default service's name;
				// with no default printer padrao is null and no printer is flagged.
				impressoras.add(new Impressora(servico.getName(), padrao != null && padrao.getName().equals(servico.getName())));
			}
			return JsonUtil.getJSON(impressoras);
		});
	}

	@Path(ImpressoraUrls.IMPRIMIR)
	@POST
	@Consumes("application/json")
	public Response imprimir(String request) {
		return getResponse(() -> {
			TrabalhoImpressao trabalho = JsonUtil.getObject(request, TrabalhoImpressao.class);
			// The printer is looked up before the content is decoded, so an unknown name fails
			// with a user message whatever the content.
			PrintService servico = buscarImpressora(trabalho.getImpressora());
			byte[] conteudo = Base64.getDecoder().decode(trabalho.getBase64());
			try {
				// PDFs are rendered page by page through PDFBox and the Java print system; any
				// other content is sent as raw bytes, and the service detects their format.
				if (trabalho.isPdf()) {
					// The document stays open until print returns, then the try block closes it.
					try (PDDocument documento = Loader.loadPDF(conteudo)) {
						PrinterJob job = PrinterJob.getPrinterJob();
						job.setPrintService(servico);
						job.setPageable(new PDFPageable(documento));
						job.print();
					}
				} else {
					servico.createPrintJob().print(new SimpleDoc(conteudo, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
				}
			} catch (IOException | PrinterException | PrintException e) {
				// Failures while loading the PDF or printing become a user-facing message that
				// names the printer and keeps the cause.
				throw new EwokMensagemUsuarioException("Não foi possível imprimir na impressora " + trabalho.getImpressora() + ".", e);
			}
			return "";
		});
	}

	@Path(ImpressoraUrls.GRAVAR_CONFIGURACOES)
	@POST
	@Consumes("application/json")
	public Response gravarConfiguracoes(String request) {
		return getResponse(() -> {
			List<ConfiguracaoImpressoraEwok> configuracoes = JsonUtil.fromJsonList(request, ConfiguracaoImpressoraEwok.class);
			EwokProperties ewokProperties = new EwokProperties();
			// Removes every key of the previously stored groups first, so shrinking the list from
			// 3 printers to 1 leaves no stale groups 1 and 2. The stored count must parse as an
			// integer.
			int anteriores = Integer.parseInt(ewokProperties.getProperty(EwokProperties.IMPRESSAO_SIZE));
			for (int i = 0; i < anteriores; i++) {
				for (String chave : CHAVES_CONFIGURACAO) {
					ewokProperties.remove(getGrupo(i) + EwokProperties.SEPARADOR_GRUPO + chave);
				}
			}
			ewokProperties.setProperty(EwokProperties.IMPRESSAO_SIZE, String.valueOf(configuracoes.size()));
			for (int i = 0; i < configuracoes.size(); i++) {
				ConfiguracaoImpressoraEwok configuracao = configuracoes.get(i);
				Object[] valores = { configuracao.getId(), configuracao.getModeloImpressora(), configuracao.getImpressora(),
						configuracao.getEncode(), configuracao.getRemoverAcento(), configuracao.getNumeroLinhas(),
						configuracao.getEspacoEntreLinhas() };
				for (int j = 0; j < CHAVES_CONFIGURACAO.length; j++) {
					// Null values are skipped, so that key stays absent after the removal above.
					if (valores[j] != null) {
						ewokProperties.setPropertyGroup(getGrupo(i), CHAVES_CONFIGURACAO[j], valores[j].toString());
					}
				}
			}
			// Nothing is written to disk until every group is set.
			ewokProperties.salvaProperties();
			return "";
		});
	}

	@Path(ImpressoraUrls.BUSCAR_CONFIGURACOES)
	@GET
	@Consumes("application/json")
	public Response buscarConfiguracoes() {
		return getResponse(() -> {
			EwokProperties ewokProperties = new EwokProperties();
			int quantidade = Integer.parseInt(ewokProperties.getProperty(EwokProperties.IMPRESSAO_SIZE));
			List<ConfiguracaoImpressoraEwok> configuracoes = new ArrayList<>();
			for (int i = 0; i < quantidade; i++) {
				String grupo = getGrupo(i);
				ConfiguracaoImpressoraEwok configuracao = new ConfiguracaoImpressoraEwok();
				String id = ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_ID);
				// A missing id stays null. The lines value has no such check, so each group must
				// hold an integer there or parseInt throws.
				configuracao.setId(id == null ? null : Long.valueOf(id));
				configuracao.setModeloImpressora(ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_MODELO));
				configuracao.setImpressora(ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_DISPOSITIVO));
				configuracao.setEncode(ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_ENCODE));
				configuracao.setRemoverAcento(ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_REMOVER_ACENTOS));
				configuracao.setNumeroLinhas(Integer.parseInt(ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_LINHAS)));
				String espaco = ewokProperties.getPropertyGroup(grupo, EwokProperties.IMPRESSAO_ESPACO_LINHAS);
				configuracao.setEspacoEntreLinhas(espaco == null ? null : new BigDecimal(espaco));
				configuracoes.add(configuracao);
			}
			return JsonUtil.getJSON(configuracoes);
		});
	}

	private static String getGrupo(int indice) {
		// Group name for an index: 0 gives "impressora0".
		return "impressora" + indice;
	}

	/**
	 * Returns the first service whose name equals nome exactly, case included; a null or unknown
	 * name throws the user message exception.
	 */
	private static PrintService buscarImpressora(String nome) throws EwokMensagemUsuarioException {
		for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (servico.getName().equals(nome)) {
				return servico;
			}
		}
		throw new EwokMensagemUsuarioException("Impressora não encontrada: " + nome);
	}
}
