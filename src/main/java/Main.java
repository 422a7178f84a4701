/*
 * Shows a splash image and then a text screen that offers a download on FIRE and exits on any key.
 * startApp fills the shared static fields, shows the canvas, loads the image and starts the
 * polling thread in run. While running is true, paint draws only the image, and its first call
 * sets a deadline 2.5 seconds later. run clears running once that deadline passes, or at once if
 * no image loaded. paint then draws wrapped intro text, the image if it fits, and a footer line.
 * handleKey may open the download URL and always ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    private static Display display;
    private static Main midlet;
    private static Canvas canvas;
    private static Font font;
    
    // The URL opened when the user presses FIRE.
    private static String downloadUrl = "http://download.example/game/getjar";

    private static String gameTitle = "Yoggi Yalla! Game";
    private static boolean started = false;
    
    /**
     * Zero means no splash paint has happened yet, so no deadline is set.
     */
    private static long splashDeadline = 0;
    private static Image splashImage = null;
    private static boolean running = true;
    
    public void startApp() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        midlet = this;
    
        display = Display.getDisplay(this);
        canvas = new SplashCanvas();
    
        display.setCurrent(canvas);

        try {
            // The one-second wait blocks startApp before the image loads. If loading fails,
            // splashImage stays null and run ends the splash on its first pass.
            Thread.sleep(1000);
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
        }
        
        new Thread(midlet).start();
        
        canvas.repaint();
    }
    
    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public void run() {
        while (running) {
            // && binds tighter than ||, so the deadline is checked only when an image exists and a
            // deadline has been set.
            if (splashImage == null ||
                    splashDeadline > 0 &&
                    splashDeadline < System.currentTimeMillis()) {

                running = false;

                canvas.repaint();
            }
            
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }
    }

    public static void paint(Graphics g) {
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        int screenW2 = screenW / 2;
        int screenH2 = screenH / 2;

        int fontH = font.getHeight();

        g.setColor(0x00000000);
        g.fillRect(0, 0, screenW, screenH);

        // While the splash phase lasts, only the splash image is shown.
        if (running) {
            if (splashDeadline == 0) {
                // The 2.5 seconds count from the first splash paint, not from startApp.
                splashDeadline = System.currentTimeMillis() + 2500;
            }

            if (splashImage != null) {
                g.drawImage(splashImage, screenW2, screenH2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }

        g.setFont(font);
        g.setColor(0x00FFFFFF);

        String intro = "Press FIRE to download the correct version of \"" + gameTitle +
                "\" for your phone." +
                "\n\nPress any other key to exit the application.";

        // The returned y is the first pixel row below the last text line. The intro's "\n\n"
        // yields one blank line.
        int introY = drawWrappedText(
                g,
                intro,
                screenW2,
                5,
                screenW - 4,
                Graphics.HCENTER | Graphics.TOP);

        introY += 5;

        if (splashImage != null) {
            // This leaves a font-height band at the bottom for the footer. For example, with
            // screenH 320, introY 100 and fontH 16 the space is 204, so a 150-pixel image is
            // centred at y 202. It is drawn only if the space is strictly taller than the image.
            int imageSpaceH = screenH - introY - fontH;

            if (imageSpaceH > splashImage.getHeight()) {
                g.drawImage(
                    splashImage,
                    screenW2,
                    introY + (imageSpaceH / 2),
                    Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        g.drawString("\u00a92009 Example Games", screenW2, screenH - 1,
                Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    private static int drawWrappedText(Graphics g, String str, int x, int y, int w, int anchor) {
        Font f = g.getFont();
        
        int fontH = f.getHeight();
        
        // Each byte is a candidate break point. A byte of 32 or below marks a space, and one below
        // 32 forces a break.
        byte[] buffer = str.getBytes();
        int bufferLen = buffer.length;
        
        int startIndex = 0;
        int endIndex = 0;
        int spaceIndex = 0;
        
        for (boolean done = false; !done;) {
            int i = endIndex;
            boolean outOfBreadth = false;
            byte ch = 0;
            
            for (;;) {
                done = i == bufferLen;
                
                if (done) {
                    endIndex = i;
                    break;
                }
                
                ch = buffer[i];
                
                if (ch <= 32) {
                    spaceIndex = i;
                }
                
                if (ch < 32) {
                    outOfBreadth = true;
                    break;
                }
                
                // This measures the characters from startIndex up to and including i. The line
                // stops before i once that width exceeds w, but always keeps its first character.
                if (i > startIndex && f.substringWidth(str, startIndex, /* startOffset */
                        i + 1 - startIndex /* len */) > w) {
                    outOfBreadth = true;
                    break;
                }

                i++;
            }
            
            if (outOfBreadth) {
                // On overflow the line breaks at the last space after startIndex if there is one.
                // Otherwise it breaks at i, the first character that did not fit.
                endIndex = spaceIndex > startIndex ? spaceIndex : i;
            }
            
            String line = str.substring(startIndex, endIndex);
            g.drawString(line, x, y, Graphics.HCENTER | Graphics.TOP);
            
            y += fontH;
            
            // Skip the line-break character.
            if (ch < 32) {
                // For "\n\n", the second newline sits at startIndex, so an empty line is drawn and
                // this step moves past it.
                endIndex++;
            }
            
            startIndex = endIndex;
        }
        
        // Return the y below the last line.
        return y;
    }
    
    public static void handleKey(int key) {
        int gameAction = 0;

        try {
            // If the lookup throws, gameAction stays 0, which is not FIRE, so the key only exits.
            gameAction = canvas.getGameAction(key);
        } catch (Exception ex) {
        }

        if (gameAction == Canvas.FIRE) {
            try {
                midlet.platformRequest(downloadUrl);
            } catch (Exception ex) {
            }
        }

        // This runs for every key, including FIRE, right after the platform request.
        midlet.destroyApp(true);
    }
}
