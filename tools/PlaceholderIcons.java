/*
 * Makes the placeholder images of the drawables shown on a button with no text of its own: one solid
 * shape in the drawable's colour with a short word of what the button does, the letters cut out
 * (transparent), so a tint (Compose's Icon tints with one colour) keeps the word readable.
 *
 * usage, from the project root:  java tools/PlaceholderIcons.java [RES_DIR]   (default src/main/res)
 *
 * Each image goes to drawable-xxxhdpi (4 px a dp), replacing the 24 px one in drawable/ (removed): 24 dp
 * as before, so the layouts keep their sizes, and sharp up to 4x screens. Play and pause are 80 dp, the
 * size the full player draws them at (the mini player's button shows them at its 40 dp), previous and
 * next 44 dp. Font: DejaVu Sans Bold.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class PlaceholderIcons {
    /** the shape is drawn on a SIZE x SIZE square, scaled to the image's size */
    static final int SIZE = 96;

    /**
     * file name, word, colour (the one each had), shape: o circle, s rounded square, c rounded square
     * with the word kept inside the circle that the full player's round buttons clip it to; size in dp
     */
    static final String[][] ICONS = {
        // players (mini and full): play and pause differ in word, colour and shape
        {"outline_play_circle_24", "Play", "388e3c", "o", "80"},
        {"outline_pause_circle_24", "Pause", "f57c00", "c", "80"},
        {"baseline_skip_previous_24", "Prev", "539a5b", "c", "44"},
        {"baseline_skip_next_24", "Next", "527bbc", "c", "44"},
        {"ic_shuffle_white", "Shuffle", "f5f5f5", "s", "24"},
        {"ic_repeat_white", "Repeat", "f5f5f5", "s", "24"},
        {"ic_repeat_once_white", "Repeat one", "f5f5f5", "s", "24"},
        {"ic_repeat_off_white", "Repeat off", "f5f5f5", "s", "24"},
        // song rows: the keep-offline button's states, and the menu buttons
        {"ic_heart_outline_grey", "Keep offline", "757575", "s", "24"},
        {"ic_heart_white", "Saved", "f5f5f5", "s", "24"},
        {"ic_heart_red", "Saved", "d32f2f", "s", "24"},
        {"ic_heart_box_white", "In playlist", "f5f5f5", "s", "24"},
        {"ic_more_vert_24", "More", "3d8e8d", "s", "24"},
        {"album_dots_white", "More", "3d8e8d", "s", "24"},
        {"ic_dots", "More", "3d8e8d", "s", "24"},
        // the older View screens' image buttons, toolbar actions and notification buttons
        {"ic_play_for_work_white_24dp", "Keep offline", "f5f5f5", "s", "24"},
        {"ic_plus_white", "Add", "f5f5f5", "s", "24"},
        {"ic_download_white", "Download", "f5f5f5", "s", "24"},
        {"ic_album_white", "Album", "f5f5f5", "s", "24"},
        {"ic_account_white", "Artist", "f5f5f5", "s", "24"},
        {"ic_delete_sweep_white_24dp", "Delete", "f5f5f5", "s", "24"},
        {"ic_action_refresh_white", "Refresh", "f5f5f5", "s", "24"},
        {"ic_account_edit_white", "Edit photo", "f5f5f5", "s", "24"},
        {"ic_login_white", "Log in", "f5f5f5", "s", "24"},
        {"ic_close_white_24dp", "Close", "f5f5f5", "s", "24"},
        {"ic_close_box", "Stop", "786852", "s", "24"},
    };

    public static void main(String[] args) throws Exception {
        File res = new File(args.length > 0 ? args[0] : "src/main/res");
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
        File out = new File(res, "drawable-xxxhdpi");
        out.mkdirs();
        for (String[] icon : ICONS) {
            ImageIO.write(render(font, icon[1], new Color(Integer.parseInt(icon[2], 16)), icon[3], 4 * Integer.parseInt(icon[4])),
                "png", new File(out, icon[0] + ".png"));
            new File(res, "drawable/" + icon[0] + ".png").delete();
        }
    }

    static BufferedImage render(Font base, String word, Color colour, String shape, int px) {
        BufferedImage image = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(px / (double) SIZE, px / (double) SIZE);
        g.setColor(colour);
        if (shape.equals("o")) g.fillOval(0, 0, SIZE, SIZE);
        else g.fillRoundRect(0, 0, SIZE, SIZE, 24, 24);

        // one line per word, as large as fits inside the square's margin or the circle
        String[] lines = word.split(" ");
        double box = SIZE - 10, radius = SIZE / 2.0 - 4;
        FontRenderContext frc = g.getFontRenderContext();
        float size = 48;
        GlyphVector[] glyphs = new GlyphVector[lines.length];
        double gap, height;
        while (true) {
            Font font = base.deriveFont(size);
            double width = 0;
            for (int i = 0; i < lines.length; i++) {
                glyphs[i] = font.createGlyphVector(frc, lines[i]);
                width = Math.max(width, glyphs[i].getVisualBounds().getWidth());
            }
            gap = size * 0.3;
            height = lines.length * capHeight(font, frc) + (lines.length - 1) * gap;
            double w = width / 2, h = height / 2 + size * 0.2; // descenders hang below
            if (shape.equals("s") ? width <= box && height <= box : w * w + h * h <= radius * radius) break;
            size -= 0.5f;
        }
        double cap = capHeight(base.deriveFont(size), frc);
        g.setComposite(AlphaComposite.DstOut);
        double baseline = (SIZE - height) / 2 + cap;
        for (GlyphVector line : glyphs) {
            Rectangle2D b = line.getVisualBounds();
            g.fill(line.getOutline((float) ((SIZE - b.getWidth()) / 2 - b.getX()), (float) baseline));
            baseline += cap + gap;
        }
        g.dispose();
        return image;
    }

    /** height of a capital letter, which the lines are centred by (descenders hang below) */
    static double capHeight(Font font, FontRenderContext frc) {
        return -font.createGlyphVector(frc, "H").getVisualBounds().getY();
    }
}
