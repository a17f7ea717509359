/*
 * Shows a tray icon whose menu controls the Jetty server that is already running. One item stops
 * the server and removes the icon. A checkbox creates or deletes a symbolic link, and whether that
 * link exists is what the checkbox state reflects. The state is read from the file system when the
 * menu is built, and each failed create or delete sets it back so it keeps matching the file
 * system. getLink gives the single path used for the check, the create and the delete.
 */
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

import unnamed.StringDecoder;

public class EwokSysTray {

    private static final Logger LOG = LoggerFactory.getLogger(EwokSysTray.class);
    private final Server server;
    private TrayIcon trayIcon;

    public EwokSysTray(Server server) {
        this.server = server;
    }

    public void criar() {

        // Without tray support no UI is created; the server keeps running but can't be stopped
        // from here.
        if (!SystemTray.isSupported()) {
            LOG.debug(StringDecoder.decode(""));
            return;
        }

        MenuItem closeItem = new MenuItem(StringDecoder.decode(""));
        closeItem.addActionListener(e -> fechar());

        CheckboxMenuItem autostart = new CheckboxMenuItem(StringDecoder.decode(""));
        autostart.addItemListener(ie -> {
            CheckboxMenuItem source = (CheckboxMenuItem) ie.getSource();

            // getState already holds the new value when the listener runs, so checked means create
            // the link and unchecked means delete it.
            if (source.getState()) {
                criarAtalho(source);
            } else {
                excluirAtalho(source);
            }
        });

        // CheckboxMenuItem.setState fires no ItemEvent, so setting the initial state here neither
        // creates nor deletes anything.
        autostart.setState(Files.exists(getLink()));

        PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(autostart);
        popupMenu.addSeparator();
        popupMenu.add(closeItem);

        // requireNonNull turns a missing icon resource into an immediate NullPointerException
        // instead of a blank icon.
        ImageIcon imageIcon = new ImageIcon(Objects.requireNonNull(getClass().getResource(StringDecoder.decode(""))));
        this.trayIcon = new TrayIcon(imageIcon.getImage(), StringDecoder.decode(""), popupMenu);
        trayIcon.setImageAutoSize(true);

        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void fechar() {

        try {
            server.stop();
        } catch (Throwable e) {
            LOG.error(StringDecoder.decode(""), e);
        } finally {
            // Removed in finally so the icon disappears even when stopping the server throws.
            SystemTray.getSystemTray().remove(this.trayIcon);
        }
    }

    private void criarAtalho(CheckboxMenuItem source) {

        Path sourcePath = Paths.get(System.getProperty(StringDecoder.decode("")), StringDecoder.decode(""));

        try {
            Files.createSymbolicLink(getLink(), sourcePath);
        } catch (IOException e) {
            // Unchecks the box, again without firing an event, to show that no link was created.
            source.setState(false);
            exibeMensagemSeForFileSystemException(e, StringDecoder.decode(""));
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void excluirAtalho(CheckboxMenuItem source) {

        try {
            Files.delete(getLink());
        } catch (IOException e) {
            // Re-checks the box to show that the link still exists.
            source.setState(true);
            exibeMensagemSeForFileSystemException(e, StringDecoder.decode(""));
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void exibeMensagemSeForFileSystemException(IOException e, String mensagem) {

        // Only FileSystemException and its subclasses produce a dialog; any other IOException is
        // only logged.
        if (e instanceof FileSystemException) {
            FileSystemException fse = ((FileSystemException) e);
            JOptionPane.showMessageDialog(null, mensagem + StringDecoder.decode("") + ((FileSystemException) e).getReason().replace(StringDecoder.decode(""), StringDecoder.decode("")), StringDecoder.decode(""), JOptionPane.ERROR_MESSAGE);
        }
    }

    private Path getLink() {
        return Paths.get(System.getenv(StringDecoder.decode("")), StringDecoder.decode(""), StringDecoder.decode(""));
    }
}
