/*
 * Starts a local HTTPS server. It logs memory figures, builds a certificate manager from a newly
 * created certificate and checks whether it has expired, then opens a Jetty SSL connector on a
 * port read from the properties file. Every path passes through the CORS filter. Requests under
 * /impressao/ go to the printer servlet and all others to a Jersey container that scans the scale
 * and biometrics controller packages. A tray icon is added only after the server starts, so the
 * user can stop it. The steps run in a fixed order because the server setup reads the static
 * certificateManager that the certificate step assigns.
 */
package br.telnerio.ewok;

import br.telnerio.ewok.certificate.CertificateManager;
import br.telnerio.ewok.certificate.Util;
import br.telnerio.ewok.certificate.WindowsInstaller;
import br.telnerio.ewok.controllers.impressoras.ImpressoraController;
import br.telnerio.ewok.model.EwokProperties;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.EnumSet;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.StringDecoder;

public class EwokApplication {

    private static final Logger LOG = LoggerFactory.getLogger(EwokApplication.class);
    private static final int PORTA_PADRAO = 26731;
    private static final int MBYTE = 1024*1024;

    /**
     * Assigned only in inicializarCertificado, which iniciar calls before inicializarServidor
     * reads it.
     */
    private static CertificateManager certificateManager;

    public static void main(String[] args) {
        new EwokApplication().iniciar();
    }

    public void iniciar() {

        logarInformacoes();

        inicializarCertificado();

        inicializarServidor();
    }

    private void logarInformacoes() {
        // Integer division truncates, so 268435456 bytes logs as 256 and 1.5 MB logs as 1.
        Long totalMb = Runtime.getRuntime().totalMemory() / MBYTE;
        Long maxMb = Runtime.getRuntime().maxMemory() / MBYTE;
        LOG.info(StringDecoder.decode(""));
        LOG.info(StringDecoder.decode(""), totalMb, maxMb);
    }

    private void inicializarCertificado() {
        try {
            WindowsInstaller installer;
            installer = new WindowsInstaller();
            // Any exception from creating the certificate, installing it or checking expiry is
            // only logged, and startup goes on to the server step.
            certificateManager = installer.certGen(Util.createNewCert());

            certificateManager.verificaCertificadoExpirado();
        } catch (Exception e) {
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void inicializarServidor() {
        final int porta = this.getPorta();

        LOG.info(StringDecoder.decode(""), porta);

        SslContextFactory sslContextFactory = certificateManager.configureSslContextFactory();

        /* Conexão segura */
        SslSocketConnector connector = new SslSocketConnector(sslContextFactory);
        // Sets SO_REUSEADDR so a restarted process can bind the same port while old connections
        // are still closing.
        connector.setReuseAddress(true);
        connector.setPort(porta);

        /* Habilita o CORS */
        FilterHolder cors = new FilterHolder(SimpleCorsFilter.class);

        /* Servlet */
        ServletHolder holderJersey = new ServletHolder(new ServletContainer());
        holderJersey.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.sun.jersey.api.core.PackagesResourceConfig");
        // The package list is separated by semicolons. The printer controller is not scanned here
        // because it is registered as a plain servlet below.
        holderJersey.setInitParameter("com.sun.jersey.config.property.packages", "br.telnerio.ewok.controllers.balancas;br.telnerio.ewok.controllers.biometrias");
        holderJersey.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        // LoggingFilter is set for both requests and responses, so every call through Jersey is
        // logged both ways.
        holderJersey.setInitParameter("com.sun.jersey.spi.container.ContainerRequestFilters", "com.sun.jersey.api.container.filter.LoggingFilter");
        holderJersey.setInitParameter("com.sun.jersey.spi.container.ContainerResponseFilters", "com.sun.jersey.api.container.filter.LoggingFilter");
        holderJersey.setInitParameter("com.sun.jersey.config.feature.Trace", "false");
        // An init order of 0 or more loads the Jersey servlet when the context starts, not on the
        // first request.
        holderJersey.setInitOrder(0);

        /* Monta a estrutura de HandlerHolder e add a connector*/
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setDisplayName("Ewok");
        context.setContextPath("/");

        context.addServlet(holderJersey, "/*");
        context.addServlet(ImpressoraController.class, "/impressao/*");
        // Registering for every dispatcher type applies the CORS headers to forwards, includes and
        // error dispatches as well as direct requests.
        context.addFilter(cors, "/*", EnumSet.allOf(DispatcherType.class));

        Server server = new Server();
        server.setHandler(context);
        server.addConnector(connector);

        try {
            server.start();

            // The tray receives the server so its close item can stop it.
            new EwokSysTray(server).criar();

            LOG.info(StringDecoder.decode(""));
            LOG.info(StringDecoder.decode("") + porta + StringDecoder.decode(""));
        } catch (Throwable e) {
            LOG.error(StringDecoder.decode(""), e);
            try {
                server.stop();
            } catch (Throwable e1) {
                LOG.error(StringDecoder.decode(""), e1);
            }
        }
    }

    private int getPorta() {
        // Lendo parametro de porta do Arquivo de Propriedades
        EwokProperties ep = new EwokProperties();
        // A value of 0 selects PORTA_PADRAO (26731). A non-numeric value makes parseInt throw
        // NumberFormatException, which is not caught here.
        int porta = Integer.parseInt(ep.getProperty(EwokProperties.EWOK_PORTA));
        if (porta == 0) {
            porta = PORTA_PADRAO;
        }
        return porta;
    }

}
