/*
 * Puts a tray icon with a popup menu on the desktop: a checkbox toggles starting with the system,
 * and a close item shuts the app down. The checkbox starts checked when the link already exists in
 * the user's Startup folder. Checking it creates a symbolic link there to Ewok.exe in the working
 * directory, and unchecking deletes it. If either fails, the checkbox is set back and file-system
 * errors are shown in a dialog. Closing stops the Jetty server passed to the constructor and
 * removes the icon that criar stored in trayIcon.
 */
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

        // Without tray support no icon or menu is created, so the close item is not available.
        if (!SystemTray.isSupported()) {
            LOG.debug(StringDecoder.decode(""));
            return;
        }

        // Fechar menu item
        MenuItem fecharMenuItem = new MenuItem("Fechar");
        fecharMenuItem.addActionListener(event -> fechar());

        // Checkbox para criar ou excluir o atalho
        CheckboxMenuItem iniciarCheckboxMenuItem = new CheckboxMenuItem("Iniciar com o sistema");
        iniciarCheckboxMenuItem.addItemListener(event -> {
            final CheckboxMenuItem checkboxMenuItem = (CheckboxMenuItem) event.getSource();
            if (checkboxMenuItem.getState()) criarAtalho(checkboxMenuItem);
            else excluirAtalho(checkboxMenuItem);
        });
        // Programmatic setState fires no item event, so setting the initial state neither creates
        // nor deletes the link.
        iniciarCheckboxMenuItem.setState(Files.exists(getLink()));

        // Popup menu
        PopupMenu popup = new PopupMenu();
        popup.add(iniciarCheckboxMenuItem);
        popup.addSeparator();
        popup.add(fecharMenuItem);

        // Icone da bandeja
        URL iconURL = Objects.requireNonNull(getClass().getResource("/icone.png"));
        ImageIcon imageIcon = new ImageIcon(iconURL);
        trayIcon = new TrayIcon(imageIcon.getImage(), "Ewok", popup);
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
            // The icon is removed even when stopping the server throws.
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }

    private void criarAtalho(CheckboxMenuItem checkbox) {

        // Destino do atalho
        Path shortcutTarget = Paths.get(System.getProperty("user.dir"), "Ewok.exe");
        try {
            // Cria o atalho
            Files.createSymbolicLink(getLink(), shortcutTarget);
        } catch (IOException e) {
            // Unchecks the box again so it matches the disk. setState raises no event, so the
            // listener does not run again.
            checkbox.setState(false);
            exibeMensagemSeForFileSystemException(e, "Não foi possível criar o atalho para iniciar com o sistema.");
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void excluirAtalho(CheckboxMenuItem checkbox) {
        try {
            Files.delete(getLink());
        } catch (IOException e) {
            // Rechecks the box because the link is still present.
            checkbox.setState(true);
            exibeMensagemSeForFileSystemException(e, "Não foi possível excluir o atalho para iniciar com o sistema.");
            LOG.error(StringDecoder.decode(""), e);
        }
    }

    private void exibeMensagemSeForFileSystemException(IOException e, String msgCabecalho) {
        // Only FileSystemException carries a reason to show, so other IOExceptions are logged
        // without a dialog.
        if (e instanceof FileSystemException) {
            FileSystemException fse = (FileSystemException) e;
            String msg = msgCabecalho + "\nMotivo: "
                    + fse.getReason().replace("\r\n", " ");
            JOptionPane.showMessageDialog(null, msg, "Ewok", JOptionPane.ERROR_MESSAGE);
        }
    }

    private Path getLink() {
        // Resolves under the APPDATA environment variable. The link keeps the name Ewok.exe, the
        // same name as its target.
        return Paths.get(System.getenv("APPDATA"), "Microsoft/Windows/Start Menu/Programs/Startup", "Ewok.exe");
    }
}
