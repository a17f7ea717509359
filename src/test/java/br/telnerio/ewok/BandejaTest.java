/*
 * Drives the tray menu of the program started inside the test JVM and checks the effects on the
 * file system and the server. Setup writes ewok.properties with a free port, prepares an empty
 * Startup folder under APPDATA, starts the program, and takes the checkbox and close items from
 * its single tray icon. Tests run in name order: a and b toggle the checkbox, and c stops the
 * server, so c must come last.
 */
package br.telnerio.ewok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * O programa iniciado neste processo, sob Xvfb com trayer: failsafe o roda em target/ewok-bandeja,
 * com APPDATA ali dentro. O menu é usado pelo TrayIcon que o programa pôs no SystemTray.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BandejaTest {

    private static int porta;
    private static Path startup;
    private static Path atalho;
    private static CheckboxMenuItem iniciarComSistema;
    private static MenuItem fechar;

    @BeforeClass
    public static void iniciar() throws Exception {
        porta = EwokEmExecucao.portaLivre();
        // The program reads this file from the working directory, which is how the test knows
        // which port to probe.
        Files.writeString(Paths.get("ewok.properties"), "ewok.porta=" + porta + "\n");
        startup = Paths.get(System.getenv("APPDATA"), "Microsoft/Windows/Start Menu/Programs/Startup");
        atalho = startup.resolve("Ewok.exe");
        Files.deleteIfExists(atalho);
        Files.createDirectories(startup);

        EwokApplication.main(new String[0]);

        // Connecting proves the server is already listening once main returns; a refused
        // connection fails the setup.
        new Socket("localhost", porta).close();
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        // Menu item 0 is used as iniciarComSistema and item 2 as fechar.
        iniciarComSistema = (CheckboxMenuItem) SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(0);
        fechar = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(2);
    }

    /** Como um clique: o estado muda e os ouvintes são avisados, na thread de eventos. */
    private static void clicar(CheckboxMenuItem item) {
        // AWT setState fires no ItemEvent, so the listeners are called directly with an event that
        // matches the new state.
        item.setState(!item.getState());
        ItemEvent evento = new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
                item.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener ouvinte : item.getItemListeners()) {
            ouvinte.itemStateChanged(evento);
        }
    }

    @Test
    public void a_checkboxCriaEExcluiOAtalhoNaPastaDeInicializacao() throws Exception {
        assertFalse(iniciarComSistema.getState());
        // invokeAndWait runs the click on the event thread and waits for it, so the link already
        // exists when the assertion runs.
        EventQueue.invokeAndWait(() -> clicar(iniciarComSistema));
        assertTrue(Files.isSymbolicLink(atalho));
        // The shortcut must be a symbolic link to Ewok.exe in the current working directory.
        assertEquals(Paths.get(System.getProperty("user.dir"), "Ewok.exe"), Files.readSymbolicLink(atalho));

        EventQueue.invokeAndWait(() -> clicar(iniciarComSistema));
        // NOFOLLOW_LINKS makes even a dangling link count as present, so this proves the link
        // itself was deleted.
        assertFalse(Files.exists(atalho, java.nio.file.LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void b_erroAoCriarOAtalhoMostraOMotivoEDesmarca() throws Exception {
        // Replacing the Startup folder with a plain file makes link creation fail with "Not a
        // directory".
        Files.delete(startup);
        Files.createFile(startup);
        try {
            // invokeLater is used, not invokeAndWait, because the error dialog holds the
            // event-thread call until the dialog is closed.
            EventQueue.invokeLater(() -> clicar(iniciarComSistema));
            JDialog dialogo = esperarDialogo();
            JOptionPane painel = (JOptionPane) dialogo.getContentPane().getComponent(0);
            assertEquals("Ewok", dialogo.getTitle());
            assertTrue(String.valueOf(painel.getMessage()), String.valueOf(painel.getMessage()).contains("Not a directory"));
            // After the failure the checkbox must be back to unchecked.
            assertFalse(iniciarComSistema.getState());
            EventQueue.invokeAndWait(dialogo::dispose);
        } finally {
            // Restores the folder even when an assertion fails.
            Files.delete(startup);
            Files.createDirectories(startup);
        }
    }

    private static JDialog esperarDialogo() throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about 10 seconds), for the first JDialog that is
        // showing.
        for (int i = 0; i < 100; i++) {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    return (JDialog) janela;
                }
            }
            Thread.sleep(100);
        }
        fail("o diálogo de erro não abriu");
        return null;
    }

    @Test
    public void c_fecharParaOServidorERemoveOIcone() throws Exception {
        // The close listeners run on the test thread; once they return, the icon must be gone and
        // the port must refuse connections.
        for (ActionListener ouvinte : fechar.getActionListeners()) {
            ouvinte.actionPerformed(new ActionEvent(fechar, ActionEvent.ACTION_PERFORMED, fechar.getLabel()));
        }
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        try {
            new Socket("localhost", porta).close();
            fail("a porta ainda aceita conexões");
        } catch (IOException esperado) {
            // o servidor parou
        }
    }
}
