package br.telnerio.ewok;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.IIiIiIIiii;

public class EwokSysTray {

    private static final Logger LOG = LoggerFactory.getLogger(EwokSysTray.class);
    private final Server server;
    private TrayIcon trayIcon;

    public EwokSysTray(Server server) {
        this.server = server;
    }

    public void criar() {

        if (!SystemTray.isSupported()) {
            LOG.debug(IIiIiIIiii.IIIIIiIiii(""));
            return;
        }

        MenuItem closeItem = new MenuItem(IIiIiIIiii.IIIIIiIiii(""));
        closeItem.addActionListener(e -> fechar());

        CheckboxMenuItem autostart = new CheckboxMenuItem(IIiIiIIiii.IIIIIiIiii(""));
        autostart.addItemListener(ie -> {
            CheckboxMenuItem source = (CheckboxMenuItem) ie.getSource();

            if (source.getState()) {
                criarAtalho(source);
            } else {
                excluirAtalho(source);
            }
        });

        autostart.setState(Files.exists(getLink()));

        PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(autostart);
        popupMenu.addSeparator();
        popupMenu.add(closeItem);

        ImageIcon imageIcon = new ImageIcon(Objects.requireNonNull(getClass().getResource(IIiIiIIiii.IIIIIiIiii(""))));
        this.trayIcon = new TrayIcon(imageIcon.getImage(), IIiIiIIiii.IIIIIiIiii(""), popupMenu);
        trayIcon.setImageAutoSize(true);

        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            LOG.error(IIiIiIIiii.IIIIIiIiii(""), e);
        }
    }

    private void fechar() {

        try {
            server.stop();
        } catch (Throwable e) {
            LOG.error(IIiIiIIiii.IIIIIiIiii(""), e);
        } finally {
            SystemTray.getSystemTray().remove(this.trayIcon);
        }
    }

    private void criarAtalho(CheckboxMenuItem source) {

        Path sourcePath = Paths.get(System.getProperty(IIiIiIIiii.IIIIIiIiii("")), IIiIiIIiii.IIIIIiIiii(""));

        try {
            Files.createSymbolicLink(getLink(), sourcePath);
        } catch (IOException e) {
            source.setState(false);
            exibeMensagemSeForFileSystemException(e, IIiIiIIiii.IIIIIiIiii(""));
            LOG.error(IIiIiIIiii.IIIIIiIiii(""), e);
        }
    }

    private void excluirAtalho(CheckboxMenuItem source) {

        try {
            Files.delete(getLink());
        } catch (IOException e) {
            source.setState(true);
            exibeMensagemSeForFileSystemException(e, IIiIiIIiii.IIIIIiIiii(""));
            LOG.error(IIiIiIIiii.IIIIIiIiii(""), e);
        }
    }

    private void exibeMensagemSeForFileSystemException(IOException e, String mensagem) {

        if (e instanceof FileSystemException) {
            FileSystemException fse = ((FileSystemException) e);
            JOptionPane.showMessageDialog(null, mensagem + IIiIiIIiii.IIIIIiIiii("") + ((FileSystemException) e).getReason().replace(IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii("")), IIiIiIIiii.IIIIIiIiii(""), JOptionPane.ERROR_MESSAGE);
        }
    }

    private Path getLink() {
        return Paths.get(System.getenv(IIiIiIIiii.IIIIIiIiii("")), IIiIiIIiii.IIIIIiIiii(""), IIiIiIIiii.IIIIIiIiii(""));
    }
}
