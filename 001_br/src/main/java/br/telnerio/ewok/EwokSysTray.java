package br.telnerio.ewok;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URL;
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

        if (!SystemTray.isSupported()) {
            LOG.debug(StringDecoder.decode(""));
            return;
        }

        // Fechar menu item
        MenuItem fecharMenuItem = new MenuItem(StringDecoder.decode(""));
        fecharMenuItem.addActionListener(event -> fechar());

        // Checkbox para criar ou excluir o atalho
        CheckboxMenuItem iniciarCheckboxMenuItem = new CheckboxMenuItem(StringDecoder.decode(""));
        iniciarCheckboxMenuItem.addItemListener(event -> {
            final CheckboxMenuItem checkboxMenuItem = (CheckboxMenuItem) event.getSource();
            if (checkboxMenuItem.getState()) criarAtalho(checkboxMenuItem);
            else excluirAtalho(checkboxMenuItem);
        });
        iniciarCheckboxMenuItem.setState(Files.exists(getLink()));

        // Popup menu
        PopupMenu popup = new PopupMenu();
        popup.add(iniciarCheckboxMenuItem);
        popup.addSeparator();
        popup.add(fecharMenuItem);

        // Icone da bandeja
        URL iconURL = Objects.requireNonNull(getClass().getResource(StringDecoder.decode("")));
        ImageIcon imageIcon = new ImageIcon(iconURL);
        trayIcon = new TrayIcon(imageIcon.getImage(), StringDecoder.decode(""), popup);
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
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }

    private void criarAtalho(CheckboxMenuItem checkbox) {

        // Destino do atalho
        Path shortcutTarget = Paths.get(System.getProperty(StringDecoder.decode("")), StringDecoder.decode(""));
        try {
            // Cria o atalho
            Files.createSymbolicLink(getLink(), shortcutTarget);
        } catch (IOException e) {
            checkbox.setState(false);
            exibeMensagemSeForFileSystemException(e, StringDecoder.decode(""));
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void excluirAtalho(CheckboxMenuItem checkbox) {
        try {
            Files.delete(getLink());
        } catch (IOException e) {
            checkbox.setState(true);
            exibeMensagemSeForFileSystemException(e, StringDecoder.decode(""));
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void exibeMensagemSeForFileSystemException(IOException e, String msgCabecalho) {
        if (e instanceof FileSystemException) {
            FileSystemException fse = (FileSystemException) e;
            String msg = msgCabecalho + StringDecoder.decode("")
                    + fse.getReason().replace(StringDecoder.decode(""), StringDecoder.decode(""));
            JOptionPane.showMessageDialog(null, msg, StringDecoder.decode(""), JOptionPane.ERROR_MESSAGE);
        }
    }

    private Path getLink() {
        return Paths.get(System.getenv(StringDecoder.decode("")), StringDecoder.decode(""), StringDecoder.decode(""));
    }
}
