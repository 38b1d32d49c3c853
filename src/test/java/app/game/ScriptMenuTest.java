/*
 * Drives the script menu ops through a running game: a two-item menu is laid out, opened, tapped
 * twice and branched on, and a long list and a flag grid are laid out so that their draw calls can
 * be counted. The game is started when the test instance is made, so the init script has finished
 * before each test body runs.
 */
package app.game;

import static org.junit.Assert.*;

import android.graphics.Rect;

import java.util.Arrays;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptMenuTest {
    final GameRun run = new GameRun().start();

    @After
    public void stop() throws InterruptedException {
        run.stop();
    }

    /** Op 23 lays out a two-item menu in grid 1, op 24 opens it, a tap chooses and op 5 branches on the choice. */
    @Test
    public void aTappedMenuItemIsTheBranchTaken() {
        GridView grid = run.scene.grids[1];
        // Op 5 lists two targets, labels 1 and 2; the test shows that choice 1 ("No") leads to
        // label 2, which sets flag 61, while label 1 would set flag 60.
        run.run(new ScriptBlock().section("M")
                .op(23).u8(1).u8(0).u8(0).u16(100).u16(200).u16(200).u8(2).u8(1).u8(2).str("Yes").str("No").u8(0)
                .op(24).u8(1)
                .op(5).u16(2).u8(1).u8(2)
                .label(1).op(10).u16(60).op(1)
                .label(2).op(10).u16(61).op(1).build(), "M");
        GameRun.await(() -> grid.visible);
        assertEquals(2, grid.itemCount);
        int draws = FakeGl.draws;
        run.frames(3);
        // Each of the three frames has to draw the open menu, which must add at least 4 draws.
        assertTrue(FakeGl.draws - draws >= 4);

        Rect no = grid.cellRect(1, true);
        // the first tap moves the selection to "No", the second one chooses it
        run.tap(no.centerX(), no.centerY());
        // A tap on an item that is not selected only moves the selection there; the menu stays
        // open.
        assertEquals(1, grid.getSelected());
        assertTrue(grid.visible);
        run.tap(no.centerX(), no.centerY());
        GameRun.await(() -> run.flag(61));
        assertFalse(run.flag(60));
        assertFalse(grid.visible);
        // The choice is also kept on the reader after the menu closes.
        assertEquals(1, run.scene.scriptReader.menuChoice);
    }

    /** An 8-item list in 3 rows draws its rows and scrollbar, and a flag grid (style 5) its cells and marks. */
    @Test
    public void aLongMenuDrawsItsScrollbarAndAFlagGridItsCells() throws InterruptedException {
        GridView list = run.scene.grids[2];
        GridView flags = run.scene.grids[3];
        ScriptBlock block = new ScriptBlock().section("M");
        // The same layout is written twice: first for grid 3 with style 5, then for grid 2 with
        // style 0, each with 8 items and a trailing 0 byte. Only grid 2 is opened by op 24.
        for (int[] grid : new int[][]{{3, 5}, {2, 0}}) {
            block.op(23).u8(grid[0]).u8(grid[1]).u8(0).u16(100).u16(100).u16(300).u8(3).u8(1).u8(8);
            for (int i = 0; i < 8; i++) {
                block.str("Item" + i);
            }
            block.u8(0);
        }
        run.run(block.op(24).u8(2).build(), "M");
        GameRun.await(() -> list.visible);
        run.frames(3);
        // Errors from a hook are logged with this prefix, so no such line means the frames ran
        // without one.
        assertFalse(Arrays.toString(run.scene.log.lines).contains("■Error"));

        // The render thread is stopped first, so the draw calls made here on the test thread are
        // the only ones counted.
        run.stop();
        int draws = FakeGl.draws;
        list.draw();
        // its 3 rows' texts, the track (caps, 8 tiles and a rest) and the thumb (6 pieces, a rest, caps and grip)
        assertEquals(3 + 11 + 10, FakeGl.draws - draws);
        // The flag grid was laid out but never opened by the script, so it is started here before
        // it is drawn.
        flags.start();
        draws = FakeGl.draws;
        flags.draw();
        // a cell and a mark in each of 3 rows, the selection's and the first cell's numbers, and the same scrollbar
        assertEquals(3 * 2 + 2 + 21, FakeGl.draws - draws);
    }
}
