/*
 * Drives the applet's Swing dialogs as a user would and reads from TestApplet.page() what the
 * applet told the page. Windows are found by polling Window.getWindows, components by a recursive
 * walk of the container tree. Clicks and selections go through the event thread, and empty
 * invokeAndWait calls wait until queued events, such as a frame closing, have run. Tests drain
 * page() before acting so their assertions see only their own output.
 */
package kz.belsavio.iola.applet;

import static kz.belsavio.iola.applet.TestApplet.APPLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import kz.belsavio.iola.applet.gui.FileChooser;
import kz.belsavio.iola.applet.gui.PasswordFrame;

class PageJobsTest {

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            // When text is given the match is cast to JButton to compare its label, so text may
            // only be passed together with type JButton.
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because dialogs open on other threads;
     * fails the test if none appears.
     */
    private static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Types the PIN into the PIN frame shown for functionType and presses OK.
     */
    private static PasswordFrame enterPin(String functionType, String pin) throws Exception {
        APPLET.showPasswordFrame(functionType);
        PasswordFrame frame = showing(PasswordFrame.class);
        find(frame, JPasswordField.class, null).setText(pin);
        // The click is queued rather than run here, so this thread isn't held while the frame's
        // action runs and possibly opens a modal message.
        SwingUtilities.invokeLater(find(frame, JButton.class, ProgramSettings.getInstance().getDictionary("button.ok"))::doClick);
        return frame;
    }

    @Test
    void startTellsThePageAndLanguageSwitches() {
        // Start-up sent the page exactly one call, recorded by TestApplet before any test ran.
        assertEquals("AppletIsReady()", TestApplet.STARTED.trim());
        FileChooser chooser = APPLET.getDialogsManager().getFileChooser();
        // The default language is Russian, and updateLanguage relabels the same chooser instance.
        assertEquals("Открыть", chooser.getApproveButtonText());
        APPLET.updateLanguage("en");
        assertEquals("Open", chooser.getApproveButtonText());
        // The language stays switched for later tests, which is why they read labels through the
        // dictionary rather than hard-coding them.
        APPLET.updateLanguage("kk");
        assertEquals("Отмена", ProgramSettings.getInstance().getDictionary("button.cancel"));
    }

    @Test
    void chosenKeyFileGoesToTheCallbackAndThePinLoadsItsOwner() throws Exception {
        String p12 = TestApplet.DIR.resolve("chosen.p12").toString();
        // A real key file with this PIN, so the PIN load below can open it.
        APPLET.genKeyAndGetPKCS10Full("ALIEV ALI", "ALIEVICH", "850101300999", "KZ", "", "Almaty", "", "", 17, p12, "pin-1234", PKCSRoutine.RSA_OID, 1024);
        // Drains output from key generation.
        TestApplet.page();
        // The argument names the page function that receives the chosen path.
        APPLET.showFileChooser("onKeyFile");
        FileChooser chooser = APPLET.getDialogsManager().getFileChooser();
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File(p12));
            chooser.approveSelection();
        });
        assertEquals("onKeyFile(\"" + p12 + "\")", TestApplet.page().trim());
        assertEquals(p12, APPLET.getP12FileName());
        assertFalse(APPLET.getDialogsManager().getFrameFileChooser().isShowing());

        PasswordFrame frame = enterPin("load", "pin-1234");
        // An empty task that returns once the OK click and everything it queued have run.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(frame.isShowing());
        String page = TestApplet.page();
        // On a right PIN the page gets readDNsByApplet with the IIN, the CN's two words as
        // separate arguments, the patronymic, three nulls, the storage code, the path and the PIN.
        assertTrue(page.startsWith("readDNsByApplet(\"850101300999\", \"ALIEV\", \"ALI\", \"ALIEVICH\", null, null, null, \"17\", \"" + p12 + "\", \"pin-1234\")\n"), page);
    }

    @Test
    void wrongPinTellsThePageTheLoadFailed() throws Exception {
        // The file doesn't exist, so the load fails whatever PIN is typed.
        APPLET.setP12FileName(TestApplet.DIR.resolve("missing.p12").toString());
        TestApplet.page();
        enterPin("load", "wrong-pin");
        JDialog message = showing(JDialog.class);
        // The failure is first shown as a modal message with the dictionary's wrong-input text.
        assertEquals(ProgramSettings.getInstance().getDictionary("error.wrong_input"), find(message, JOptionPane.class, null).getMessage());
        SwingUtilities.invokeAndWait(message::dispose);
        SwingUtilities.invokeAndWait(() -> { });
        // Only after the message is closed and the queue drained does the page get
        // readDNsByAppletFail.
        assertTrue(TestApplet.page().startsWith("readDNsByAppletFail()\n"));
    }

    @Test
    void shortPinIsRefusedAndGetPinKeepsIt() throws Exception {
        APPLET.setPassword("before");
        // A three-character PIN is refused with the error.small text.
        enterPin("get_pin", "123");
        JDialog message = showing(JDialog.class);
        assertEquals(ProgramSettings.getInstance().getDictionary("error.small"), find(message, JOptionPane.class, null).getMessage());
        SwingUtilities.invokeAndWait(message::dispose);
        // The refused PIN doesn't overwrite the password set before.
        assertEquals("before", APPLET.getPassword());
        // The frame stays open after a refusal, so it is closed by hand before the next one opens.
        SwingUtilities.invokeAndWait(() -> showingFrame().dispose());

        PasswordFrame frame = enterPin("get_pin", "new-pin");
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("new-pin", APPLET.getPassword());
        assertFalse(frame.isShowing());
    }

    /**
     * Wraps showing for use in a lambda, which can't throw the checked InterruptedException.
     */
    private static PasswordFrame showingFrame() {
        try {
            return showing(PasswordFrame.class);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void chosenFolderListsItsKeyFiles() throws Exception {
        // Key extensions in two letter cases, one other file, and a directory named like a key
        // file, so the listing's filters on extension, case and file type are all exercised.
        Path folder = Files.createDirectories(TestApplet.DIR.resolve("keys"));
        for (String name : new String[]{"a.p12", "b.PFX", "c.txt"}) {
            Files.writeString(folder.resolve(name), "");
        }
        Files.createDirectories(folder.resolve("d.p12"));
        // getKeyStores blocks until its folder dialog closes, so it runs on another thread while
        // this one answers the dialog.
        CompletableFuture<String> chosen = CompletableFuture.supplyAsync(() -> APPLET.getKeyStores(17));
        JDialog dialog = showing(JDialog.class);
        FileChooser chooser = find(dialog, FileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(folder.toFile());
            chooser.approveSelection();
        });
        assertEquals(folder.toString(), chosen.get());
        // Names come back separated by CRLF in no set order, hence the sort; only a.p12 and b.PFX
        // are listed, so the match ignores case and skips both c.txt and the directory.
        String[] files = APPLET.getKeyUids(17, chosen.get()).split("\r\n");
        Arrays.sort(files);
        assertEquals("[a.p12, b.PFX]", Arrays.toString(files));
        // With storage code 16 the call returns an empty string without waiting on a dialog.
        assertEquals("", APPLET.getKeyStores(16));
    }

    @Test
    void storageFolderGoesToThePageEscaped() {
        TestApplet.page();
        APPLET.returnSelectedFile1("C:\\keys\\\"new\"");
        // Backslashes and quotes are escaped for the JavaScript string, and the call goes out
        // through showDocument with a javascript: URL.
        assertEquals("showDocument: javascript:document.setStorageFolder(\"C:\\\\keys\\\\\\\"new\\\"\")", TestApplet.page().trim());
    }
}
