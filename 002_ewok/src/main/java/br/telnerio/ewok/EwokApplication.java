/*
 * Starts the local HTTPS service in three steps that iniciar runs in a fixed order: log JVM
 * memory, obtain a certificate through WindowsInstaller, then build and start Jetty. The
 * certificate step stores its CertificateManager in a static field, and the server step reads that
 * field to configure the SSL connector. The server serves the Jersey container and
 * ImpressoraController, runs SimpleCorsFilter on every request and listens on the port from
 * EwokProperties. Once the server starts, a tray icon is created to control it. If starting fails,
 * the server is stopped again.
 */
package br.telnerio.ewok;

import br.telnerio.ewok.certificate.CertificateManager;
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
    /**
     * Port used when the configured port parses to 0 (see getPorta).
     */
    private static final int PORTA_PADRAO = 26731;
    private static final int MBYTE = 1024 * 1024;
    /**
     * Filled by inicializarCertificado and read by inicializarServidor to build the SSL context,
     * so the certificate step has to run first.
     */
    private static CertificateManager certificateManager;

    public static void main(final String[] args) {
        new EwokApplication().iniciar();
    }

    public void iniciar() {
        this.logarInformacoes();
        this.inicializarCertificado();
        this.inicializarServidor();
    }

    private void logarInformacoes() {
        // Integer division truncates: 268,435,456 bytes logs as 256, and anything under 1 MiB logs
        // as 0.
        Long total = Runtime.getRuntime().totalMemory() / MBYTE;
        Long max = Runtime.getRuntime().maxMemory() / MBYTE;
        LOG.info(StringDecoder.decode(""));
        LOG.info(StringDecoder.decode(""), total, max);
    }

    private void inicializarCertificado() {

        try {
            WindowsInstaller windowsInstaller = new WindowsInstaller();
            certificateManager = windowsInstaller.certGen(false);
            certificateManager.verificaCertificadoExpirado();
        } catch (Exception e) {
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void inicializarServidor() {

        int porta = this.getPorta();
        LOG.info(StringDecoder.decode(""), porta);
        SslContextFactory sslContextFactory = certificateManager.configureSslContextFactory();
        SslSocketConnector httpsConnector = new SslSocketConnector(sslContextFactory);
        // Address reuse lets the port be bound again while a socket from an earlier run is still
        // closing.
        httpsConnector.setReuseAddress(true);
        httpsConnector.setPort(porta);

        final FilterHolder corsFilterHolder = new FilterHolder(SimpleCorsFilter.class);
        final ServletHolder holder = new ServletHolder(new ServletContainer());
        holder.setInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        holder.setInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        holder.setInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        holder.setInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        holder.setInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        holder.setInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
        // A non-negative init order makes Jetty create and initialise the Jersey container when
        // the context starts, not on its first request.
        holder.setInitOrder(0);

        final ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        servletContextHandler.setDisplayName(StringDecoder.decode(""));
        servletContextHandler.setContextPath(StringDecoder.decode(""));
        servletContextHandler.addServlet(holder, StringDecoder.decode(""));
        servletContextHandler.addServlet(ImpressoraController.class, StringDecoder.decode(""));
        // Registered for every dispatcher type, so the filter also runs on forwards, includes and
        // error dispatches.
        servletContextHandler.addFilter(corsFilterHolder, StringDecoder.decode(""), EnumSet.allOf(DispatcherType.class));

        Server server = new Server();
        server.setHandler(servletContextHandler);
        server.addConnector(httpsConnector);

        try {
            server.start();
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

    /**
     * Integer.parseInt throws NumberFormatException on non-numeric text, and that exception
     * propagates out of inicializarServidor. Example: "0" gives 26731, and "8443" gives 8443.
     */
    private int getPorta() {
        EwokProperties ewokProperties = new EwokProperties();
        int porta = Integer.parseInt(ewokProperties.getProperty(""));

        if (porta == 0) {
            return PORTA_PADRAO;
        } else {
            return porta;
        }
    }
}
