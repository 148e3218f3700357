import javax.microedition.lcdui.Font;

/**
 * A font in one colour, the load colour at the time it was made. The font pack holds no glyph art,
 * so the text is drawn with the platform font.
 */
public final class BitmapFont {
    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int loadColor;
    public int height = FONT.getHeight();
    /**
     * Fixed when the font is made; a later setLoadColor does not change it.
     */
    final int color = loadColor;

    public static void setLoadColor(int red, int green, int blue) {
        // Example: 255, 128, 0 gives 0xFF8000.
        loadColor = red << 16 | green << 8 | blue;
    }
}
