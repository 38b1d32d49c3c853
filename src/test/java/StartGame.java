import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.game.GameRun;
import app.game.GameScene;
import app.game.GridView;
import app.game.PaletteScreen;

/**
 * The start runner's game variant: GActivity started directly (behind the licence check), its
 * surface callbacks called as the window would, frames run on the view's thread with the renderer
 * stand-in. Options: -Dgame.script=<file> (a script block, started at section -Dgame.section,
 * default MAIN), -Dgame.taps="x,y x,y" (design points, tapped one after another), -Dgame.frames=N
 * (frames before each look at the screen, default 60). Prints the text page, the open menus, the
 * log and the draw-call count. Run: mvn -q test -Dtest=StartGame [options]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void start() throws Exception {
        GameRun run = new GameRun().start();
        GameScene scene = run.scene;
        System.out.println("init script evt00_data/ENTRY_00_INIT done, active tracks " + scene.animator.countActiveTracks());
        String script = System.getProperty("game.script", "");
        if (!script.isEmpty()) {
            String section = System.getProperty("game.section", "MAIN");
            System.out.println("script " + script + " section " + section + ": track " + run.run(Files.readAllBytes(Paths.get(script)), section));
        }
        int frames = Integer.getInteger("game.frames", 60);
        run.frames(frames);
        show(scene);
        for (String tap : System.getProperty("game.taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) {
                continue;
            }
            String[] xy = tap.split(",");
            System.out.println("tap " + tap);
            run.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            run.frames(frames);
            show(scene);
        }
        run.stop();
        System.out.println("log:");
        for (int i = 0; i < scene.log.lines.length; i++) {
            String line = scene.log.lines[(scene.log.nextIndex + i) % scene.log.lines.length];
            if (line != null) {
                System.out.println("  " + line);
            }
        }
        System.out.println("draw calls: " + FakeGl.draws);
    }

    static void show(GameScene scene) {
        PaletteScreen text = scene.screenOffset;
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < text.lineCount; i++) {
            if (text.lines[i] != null && !text.lines[i].isEmpty()) {
                page.append(" | ").append(text.lines[i]);
            }
        }
        System.out.println("text page" + (text.pageTitle == null ? "" : " [" + text.pageTitle + "]") + ":" + page);
        for (int g = 0; g < scene.cellGrid.length; g++) {
            GridView grid = scene.cellGrid[g];
            if (grid.visible) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < grid.itemCount; i++) {
                    items.append(i == grid.getSelected() ? " >" : "  ").append(grid.texts[i][0]);
                }
                System.out.println("menu " + g + ":" + items);
            }
        }
    }
}
