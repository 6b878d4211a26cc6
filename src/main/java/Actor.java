import javax.microedition.lcdui.Font;

/**
 * The fonts shared by the canvases and the units that implement it.
 */
public interface Actor {

   Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
}
