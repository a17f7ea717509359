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

import unnamed.IIiIiIIiii;

public class EwokApplication {

    private static final Logger LOG = LoggerFactory.getLogger(EwokApplication.class);
    private static final int PORTA_PADRAO = 26731;
    private static final int MBYTE = 1024 * 1024;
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
        Long total = Runtime.getRuntime().totalMemory() / MBYTE;
        Long max = Runtime.getRuntime().maxMemory() / MBYTE;
        LOG.info(IIiIiIIiii.IIIIIiIiii(""));
        LOG.info(IIiIiIIiii.IIIIIiIiii(""), total, max);
    }

    private void inicializarCertificado() {

        try {
            WindowsInstaller windowsInstaller = new WindowsInstaller();
            certificateManager = windowsInstaller.certGen(false);
            certificateManager.verificaCertificadoExpirado();
        } catch (Exception e) {
            LOG.error(IIiIiIIiii.IIIIIiIiii(""), e);
        }
    }

    private void inicializarServidor() {

        int porta = this.getPorta();
        LOG.info(IIiIiIIiii.IIIIIiIiii(""), porta);
        SslContextFactory sslContextFactory = certificateManager.configureSslContextFactory();
        SslSocketConnector httpsConnector = new SslSocketConnector(sslContextFactory);
        httpsConnector.setReuseAddress(true);
        httpsConnector.setPort(porta);

        final FilterHolder corsFilterHolder = new FilterHolder(SimpleCorsFilter.class);
        final ServletHolder holder = new ServletHolder(new ServletContainer());
        holder.setInitParameter(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
        holder.setInitParameter(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
        holder.setInitParameter(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
        holder.setInitParameter(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
        holder.setInitParameter(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
        holder.setInitParameter(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
        holder.setInitOrder(0);

        final ServletContextHandler servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        servletContextHandler.setDisplayName(IIiIiIIiii.IIIIIiIiii(""));
        servletContextHandler.setContextPath(IIiIiIIiii.IIIIIiIiii(""));
        servletContextHandler.addServlet(holder, IIiIiIIiii.IIIIIiIiii(""));
        servletContextHandler.addServlet(ImpressoraController.class, IIiIiIIiii.IIIIIiIiii(""));
        servletContextHandler.addFilter(corsFilterHolder, IIiIiIIiii.IIIIIiIiii(""), EnumSet.allOf(DispatcherType.class));

        Server server = new Server();
        server.setHandler(servletContextHandler);
        server.addConnector(httpsConnector);

        try {
            server.start();
            new EwokSysTray(server).criar();
            LOG.info(IIiIiIIiii.IIIIIiIiii(""));
            LOG.info(IIiIiIIiii.IIIIIiIiii("") + porta + IIiIiIIiii.IIIIIiIiii(""));

        } catch (Throwable e) {
            LOG.error(IIiIiIIiii.IIIIIiIiii(""), e);

            try {
                server.stop();
            } catch (Throwable e1) {
                LOG.error(IIiIiIIiii.IIIIIiIiii(""), e1);
            }
        }
    }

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
