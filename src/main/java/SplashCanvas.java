/*
 * Hands painting and key presses straight to Main's static paint and handleKey methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas {
    protected void paint(Graphics g) {
        Main.paint(g);
    }

    protected void keyPressed(int keyCode) {
        Main.handleKey(keyCode);
    }
}
