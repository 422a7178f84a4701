/*
 * Tests the MIDlet Main by launching it in a headless host at a chosen screen size, then capturing
 * each string drawn during a paint and scanning the painted pixels. The start method must run
 * first. The paint method then fills the shared screen, canvas, font, lines and ys fields, which
 * box, imageBelowText and press read afterwards. The waitForIntro method repaints until text
 * appears. The static messages list collects host messages across all tests and is cleared only by
 * press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs Main in MicroEmulator's headless host, whose MIDlet class loader loads Main afresh for each run. */
public class MainTest {
    private static final String INTRO = "Press FIRE to download the correct version of \"Yoggi Yalla! Game\" for your"
            + " phone.Press any other key to exit the application.";
    /**
     * Static because the listener is added once per class load, so each test sees it filled by
     * earlier tests unless press clears it.
     */
    private static final List<String> messages = new Vector<String>();

    static {
        // Appends only the message text, whatever its level.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    /**
     * Parallel with ys: entry i is the string of the i-th drawString call in the latest paint, and
     * ys holds its y.
     */
    private final List<String> lines = new ArrayList<String>();
    private final List<Integer> ys = new ArrayList<Integer>();
    private BufferedImage screen;
    private Canvas canvas;
    /**
     * Font current at the latest drawString call; imageBelowText uses its height.
     */
    private Font font;
    private long started;

    private void start(int width, int height) {
        started = System.currentTimeMillis();
        // Must launch before the next lines, which reach the device and the running MIDlet.
        Headless.main(new String[] {"--quiet", "Main"});
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayPaintable(new Rectangle(0, 0, width, height));
        // Tells the MIDlet's display the new size, so canvas.getWidth and getHeight report it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** Paints the current screen through the host's display, keeping each string drawn and its y. */
    private void paint() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = (Canvas) display.getCurrent();
        // A fresh image on each paint, so no pixels remain from an earlier screen.
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        screen = (BufferedImage) image.getImage();
        java.awt.Graphics2D g = screen.createGraphics();
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        // Cleared so the lists hold only this paint's strings.
        lines.clear();
        ys.clear();
        display.paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String str, int x, int y, int anchor) {
                lines.add(str);
                ys.add(y);
                font = getFont();
                // Still draws, so the text shows in screen for box to find.
                super.drawString(str, x, y, anchor);
            }
        });
    }

    /** Returns the milliseconds from start until the intro screen is drawn. */
    private long waitForIntro() throws InterruptedException {
        // Polls about every 20 ms and stops after 5000 ms from start even with no text. The
        // elapsed time is returned either way, so callers' assertions catch a timeout.
        for (paint(); lines.isEmpty() && System.currentTimeMillis() - started < 5000; paint()) {
            Thread.sleep(20);
        }
        return System.currentTimeMillis() - started;
    }

    /** Returns {left, top, right, bottom} of what is not black from row top to before row bottom, or null. */
    private int[] box(int top, int bottom) {
        int[] box = null;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // Drops alpha, so only pure black counts as background.
                if ((screen.getRGB(x, y) & 0xFFFFFF) != 0) {
                    // Rows are scanned downward, so top stays at the first hit and bottom takes
                    // each later row. Hits at (3,5) then (1,7) give {1,5,3,7}.
                    box = box == null ? new int[] {x, y, x, y}
                            : new int[] {Math.min(box[0], x), box[1], Math.max(box[2], x), y};
                }
            }
        }
        return box;
    }

    private boolean imageBelowText() {
        int n = ys.size();
        // Scans between the last two strings, from one font height below the second-to-last to one
        // above the last. With ys 100 and 160 and height 12, that is rows 112 to 147. This needs
        // at least two strings drawn.
        return box(ys.get(n - 2) + font.getHeight(), ys.get(n - 1) - font.getHeight()) != null;
    }

    private void press(int gameAction) throws InterruptedException {
        messages.clear();
        // Maps the game action through the canvas, so the test does not rely on device key codes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
        Thread.sleep(500);
        // Once Main exits, the current MIDlet is no longer Main.
        assertFalse("exited", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"));
    }

    @Test
    public void startShowsSplashCentredOnBlackUntil2500msAfterFirstPaint() throws Exception {
        start(176, 176);
        paint();
        assertTrue(lines.isEmpty());
        assertEquals(0, screen.getRGB(0, 0) & 0xFFFFFF);
        int[] box = box(0, screen.getHeight());
        // With equal margins, left plus right is width - 1. A 100-pixel image at 38..137 on 176
        // gives 175.
        assertEquals(screen.getWidth() - 1, box[0] + box[2]);
        assertEquals(screen.getHeight() - 1, box[1] + box[3]);
        long introAt = waitForIntro();
        assertTrue("intro after " + introAt + " ms", introAt >= 2500 && introAt < 3500);
    }

    @Test
    public void introShowsWrappedTextThenImageThenCopyright() throws Exception {
        start(176, 176);
        waitForIntro();
        assertEquals("\u00a92009 Example Games", lines.remove(lines.size() - 1));
        assertEquals(INTRO, String.join("", lines));
        // The paragraph break is drawn as an empty string between the two sentences.
        int blank = lines.indexOf("");
        assertTrue(lines.get(blank - 1).endsWith("phone.") && lines.get(blank + 1).startsWith("Press any"));
        assertTrue(imageBelowText());
    }

    @Test
    public void fireRequestsDownloadUrlThenExits() throws Exception {
        start(176, 176);
        waitForIntro();
        press(Canvas.FIRE);
        assertEquals("[MIDlet requests that the device handle the following URL: http://download.example/game/getjar]",
                messages.toString());
    }

    @Test
    public void anyOtherKeyExitsWithoutRequest() throws Exception {
        start(176, 176);
        waitForIntro();
        press(Canvas.UP);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void splashThatFailsToLoadGoesStraightToIntroWithoutImage() throws Exception {
        File png = new File(getClass().getResource("/splash.png").toURI());
        File away = new File(png.getPath() + ".away");
        // Hiding the image makes its load fail; finally restores it.
        assertTrue(png.renameTo(away));
        try {
            start(176, 176);
            assertTrue(waitForIntro() < 2500);
        } finally {
            away.renameTo(png);
        }
        assertFalse(imageBelowText());
    }

    @Test
    public void narrowScreenBreaksAtLastSpaceCutsLongWordsAndLeavesOutImageThatDoesNotFit() throws Exception {
        start(48, 280);
        waitForIntro();
        assertFalse(imageBelowText());
        lines.remove(lines.size() - 1);
        assertEquals(INTRO, String.join("", lines));
        // Uses the canvas width less 4 as the widest a line may be.
        int w = canvas.getWidth() - 4;
        boolean cut = false;
        for (int i = 0; i + 1 < lines.size(); i++) {
            String line = lines.get(i), next = lines.get(i + 1);
            // Searches from index 1, so a leading space counts with the next line's first word.
            int end = next.indexOf(' ', 1);
            assertTrue(line, font.stringWidth(line) <= w);
            if (!line.isEmpty() && !next.isEmpty()) {
                // The next line's first word, or the rest of a cut word, would not have fitted.
                assertTrue(line, font.stringWidth(line + next.substring(0, end < 0 ? next.length() : end)) > w);
                // A next line not starting with a space means a word was split.
                cut |= !next.startsWith(" ");
            }
        }
        assertTrue(cut);
    }
}
