/*
 * Drives the GoStats window through its buttons and checks the effects: each test builds a new
 * window on the event thread, and the helpers share the app and panel fields set in start. File
 * choices are made by swapping panel.fc for a chooser that approves a given file at once, and this
 * swap has to happen before the queued click runs. Results are read from the pane text, the files
 * on disk, the system clipboard, the painted hint and the error sound's line events.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.LineEvent;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the GoStats window, run under an X display as the program joins its parts. */
class GoStatsTest {

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so every file the
     * tests write stays under it.
     */
    @TempDir
    File dir;

    GoStats app;
    GoStatsResultsPanel panel;

    @BeforeEach
    void start() throws Exception
    {
        // The window is built on the event thread, and invokeAndWait makes sure app is set before
        // the next line reads its panel.
        SwingUtilities.invokeAndWait(() -> app = new GoStats());
        panel = app.resultsPanel;
    }

    @AfterEach
    void stop() throws Exception
    {
        // dispose ends each window without firing its close operation, which is EXIT_ON_CLOSE and
        // would stop the JVM.
        SwingUtilities.invokeAndWait(app.frame::dispose);
    }

    void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    // A chooser that approves the given file in place of the user's choice, then the button's click
    FutureTask<Void> choose(File file, JButton button)
    {
        // Swing's showOpenDialog and showSaveDialog both go through showDialog, so this one
        // override stands in for both Open and Save.
        panel.fc = new JFileChooser() {
            public int showDialog(Component parent, String approveButtonText)
            {
                setSelectedFile(file);
                return APPROVE_OPTION;
            }
        };
        // The click is queued with invokeLater rather than invokeAndWait, so a modal replace
        // dialog raised by Save doesn't block the test thread; callers wait on the returned task.
        FutureTask<Void> click = new FutureTask<>(button::doClick, null);
        SwingUtilities.invokeLater(click);
        return click;
    }

    void click(File file, JButton button) throws Exception
    {
        // A click that doesn't finish within ten seconds fails with a TimeoutException instead of
        // hanging the test.
        choose(file, button).get(10, TimeUnit.SECONDS);
    }

    File file(String name, String text) throws Exception
    {
        File f = new File(dir, name);
        // This makes subfolders for names such as "a/first.txt".
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    // Left and right ends of the hint's first line, read from the pane painted into an image
    int[] hintSpan() throws Exception
    {
        BufferedImage image = new BufferedImage(panel.results.getWidth(), panel.results.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        onEdt(() -> panel.results.paint(image.createGraphics()));
        int top = -1, left = Integer.MAX_VALUE, right = -1;
        // Scanning stops ten rows below the first row that has the exact message colour, so only
        // the hint's first line sets the span; anti-aliased edge pixels in other shades are
        // skipped.
        for (int y = 0; y < image.getHeight() && (top < 0 || y < top + 10); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == panel.MESSAGE_COLOR.getRGB())
                {
                    top = top < 0 ? y : top;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        // A null result means no pixel had the message colour, which is how the test sees that the
        // hint is gone.
        return top < 0 ? null : new int[] {left, right};
    }

    @Test
    void startShowsWindowWithHintUntilDisabled() throws Exception
    {
        assertEquals("GoStats", app.frame.getTitle());
        assertTrue(app.frame.isShowing());
        assertEquals("Open...", app.open.getText());

        int[] span = hintSpan();
        // For example, a span from 200 to 600 in an 800-pixel-wide scroll pane gives 0.5, which
        // lies inside the accepted 0.4 to 0.6 range.
        double share = (span[1] - span[0]) / (double) panel.sp.getWidth();
        assertTrue(share > 0.4 && share < 0.6, "first hint line spans " + share + " of the pane");

        panel.disableMessage();
        assertNull(hintSpan());
    }

    @Test
    void openAppendsFileTextsAndMovesChooser() throws Exception
    {
        // The two files sit in different folders, so the texts must join in click order and the
        // chooser must end in folder b.
        click(file("a/first.txt", "first data\n"), app.open);
        File second = file("b/second.txt", "second data\n");
        click(second, app.open);
        assertEquals("first data\nsecond data\n", panel.results.getText());
        assertEquals(second.getParentFile(), panel.fc.getCurrentDirectory());
        assertFalse(panel.enableMessage);

        // A missing file makes the read throw, so an Oops line that names only the file is
        // appended.
        click(new File(dir, "missing.txt"), app.open);
        assertTrue(panel.results.getText().endsWith("Oops! Can't open file 'missing.txt'\n"));
    }

    @Test
    void appendAddsAfterExistingText() throws Exception
    {
        onEdt(() -> {
            panel.append(new StringBuilder("one "));
            panel.append(new StringBuilder("two"));
        });
        assertEquals("one two", panel.results.getText());
    }

    @Test
    void clearEmptiesPaneAndLaterTextStartsFromEmpty() throws Exception
    {
        onEdt(() -> {
            panel.append(new StringBuilder("old"));
            panel.clear.doClick();
        });
        assertEquals("", panel.results.getText());
        onEdt(() -> {
            panel.append(new StringBuilder("old"));
            panel.clear();
            panel.append(new StringBuilder("new"));
        });
        assertEquals("new", panel.results.getText());
    }

    // Saves over an existing file, checks that Cancel is the default, and gives the answer
    void saveAnswering(File existing, String answer) throws Exception
    {
        FutureTask<Void> save = choose(existing, panel.save);
        JOptionPane[] shown = new JOptionPane[1];
        // This polls up to 100 times, 50 ms apart (about five seconds), for a showing dialog that
        // has a default button, and reads the windows on the event thread.
        for (int tries = 0; tries < 100 && shown[0] == null; tries++)
        {
            Thread.sleep(50);
            onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog d && d.isShowing() && d.getRootPane().getDefaultButton() != null)
                    {
                        assertEquals("Cancel", d.getRootPane().getDefaultButton().getText());
                        shown[0] = (JOptionPane) d.getContentPane().getComponent(0);
                    }
            });
        }
        assertNotNull(shown[0], "no replace dialog");
        // Setting the option pane's value closes its dialog and returns that answer to the code
        // that asked.
        onEdt(() -> shown[0].setValue(answer));
        save.get(10, TimeUnit.SECONDS);
    }

    @Test
    void saveWritesPaneAndReplacesOnlyOnYes() throws Exception
    {
        onEdt(() -> panel.append(new StringBuilder("results\n")));
        File target = new File(dir, "out.txt");
        click(target, panel.save);
        assertEquals("results\n", Files.readString(target.toPath()));

        File existing = file("existing.txt", "kept");
        saveAnswering(existing, "No");
        assertEquals("kept", Files.readString(existing.toPath()));
        saveAnswering(existing, "Yes");
        assertEquals("results\n", Files.readString(existing.toPath()));

        // Writing fails because folder "no" doesn't exist.
        click(new File(dir, "no/such.txt"), panel.save);
        assertTrue(panel.results.getText().endsWith("Oops! Can't open file 'such.txt' for writing\n"));
    }

    @Test
    void copyPutsHeldTextOnClipboard() throws Exception
    {
        onEdt(() -> {
            panel.append(new StringBuilder("to copy"));
            panel.copy.doClick();
        });
        assertEquals("to copy",
                     Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void oopsMessageGoesBelowResultsAndPlaysSoundEnd() throws Exception
    {
        assertNotNull(panel.errorSound);
        // Had the sound failed to load, the panel's text would say "Unable to load".
        assertFalse(panel.sb.toString().contains("Unable to load"));
        CompletableFuture<Long> startFrame = new CompletableFuture<>();
        // The listener is added before the sound plays, so the START event can't be missed.
        panel.errorSound.addLineListener(e -> {
            if (e.getType() == LineEvent.Type.START)
                startFrame.complete(e.getFramePosition());
        });
        onEdt(() -> {
            panel.append(new StringBuilder("results\n"));
            panel.printOopsMessage("bad data");
        });
        // Appended text keeps its "\n", while the Oops line ends with the platform's line
        // separator.
        assertEquals("results\nOops! bad data" + System.lineSeparator(), panel.results.getText());
        // Playback must start within 500 frames of the clip's end: for a 10000-frame clip, START
        // must come at frame 9500 or later.
        assertTrue(startFrame.get(10, TimeUnit.SECONDS) >= panel.errorSound.getFrameLength() - 500);
    }
}
