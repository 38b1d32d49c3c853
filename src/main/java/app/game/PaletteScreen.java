/*
 * Sets up a TextPaginator on the scene's graphics with font size 24, keeps the scene's audio, and
 * copies the scene's palette into colors with the top byte forced to 0xFF.
 */
package app.game;

import app.anim.SoundPlayer;
import app.anim.TextPaginator;
import app.data.ResourceEntry;
import app.engine.core.ScriptRunner;

public class PaletteScreen extends TextPaginator {
    public ScriptRunner overlay;
    public int selected;
    public SoundPlayer resources;
    public ResourceEntry[] entries;
    public int layout;
    public int textSpeed;
    public int textStyle;

    public PaletteScreen(GameScene scene) {
        super(scene.graphics, 3, 240, 482, 480, 40);
        resources = scene.audio;
        fontSize = 24;
        int i=0;
        while(i<scene.colorPalette.length) {
            // OR with 0xFF000000 sets the top byte, so 0x336699 becomes 0xFF336699; a colors array
            // shorter than colorPalette would throw ArrayIndexOutOfBoundsException.
            colors[i] = scene.colorPalette[i] | 0xFF000000;
            ++i;
        }
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }
}
