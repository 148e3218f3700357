import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws on the Graphics last set; images and text are placed by their top-left corner. */
public final class Renderer {
    public static BitmapFont currentFont;
    public static BitmapFont altFont;
    private static Graphics graphics;

    public static void setGraphics(Graphics g) {
        // Input.paint sets it before each render; every drawing method uses the one set last.
        graphics = g;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public static void drawImage(Asset image, int x, int y) {
        // The anchor makes x, y the image's top-left corner.
        graphics.drawImage((Image) image.data, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** transform is one of the MIDP Sprite.TRANS_* values. */
    public static void drawRegion(Asset image, int sx, int sy, int width, int height, int transform, int x, int y) {
        graphics.drawRegion((Image) image.data, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Draws in currentFont; the Graphics keeps its colour. */
    public static void drawChars(char[] chars, int offset, int length, int x, int y) {
        // The colour is put back after drawing, so a caller's colour, such as Menu's black frame,
        // stays set.
        int color = graphics.getColor();
        // Set on every call, as each paint's Graphics may carry another font.
        graphics.setFont(BitmapFont.FONT);
        graphics.setColor(currentFont.color);
        graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }

    /**
     * Every BitmapFont draws with the same platform font, so textWidth and lineHeight measure that
     * font: they hold for currentFont and answer before any font is set (Game state 2).
     */
    public static int textWidth(char[] chars, int offset, int length) {
        return BitmapFont.FONT.charsWidth(chars, offset, length);
    }

    public static int lineHeight() {
        return BitmapFont.FONT.getHeight();
    }
}
