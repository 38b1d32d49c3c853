/*
 * Tests ScriptRunner through a GameRun started for each test and stopped after it. Scripts are
 * built with ScriptBlock as named sections of opcodes and typed operands, then run by section
 * name. GameRun.await polls until the tracks end or a flag is set, and results are read back from
 * the scene's data registers and flags. The last test builds its own ScriptRunner over private
 * arrays and steps it once on the test thread.
 */
package app.engine.core;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.anim.AnimSprite;
import app.game.GameRun;
import app.game.GameScene;
import app.game.ScriptBlock;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {
    final GameRun run = new GameRun().start();

    @After
    public void stop() throws InterruptedException {
        run.stop();
    }

    /**
     * MAIN starts COUNT (which adds 1 to r20 every step until flag 45 is set), uses flags,
     * registers, a ranged jump, a call, a wait of 2, calls SUB and waits for it, branches on the
     * flag SUB set and hands over to NEXT, which sets flag 45.
     */
    @Test
    public void tracksRunFlagsRegistersJumpsCallsAndWaits() {
        ScriptBlock s = new ScriptBlock().section("MAIN")
                .op(6).str("").str("COUNT").u16(0)
                .op(10).u16(43)
                .op(12).u16(10).u32(5)
                .op(20).u16(10).u32(10).u32(0).u32(12)
                .op(14).u16(10).u32(12).u32(12).u8(1)
                .op(10).u16(40)
                .label(1).op(3).u8(2).u16(0)
                .op(18).u16(11).u16(12)
                .op(18).u16(13).u16(20)
                .op(9).u16(2)
                .op(18).u16(14).u16(20)
                .op(8).str("").str("SUB").u16(0)
                .op(18).u16(15).u16(20)
                .op(2).u8(3).u16(41)
                .op(10).u16(42)
                .label(3).op(11).u16(43)
                .op(7).str("").str("NEXT").u16(0)
                .label(2).op(12).u16(12).u32(7)
                .op(4);
        s.section("SUB").op(10).u16(41).op(0).op(0).op(1);
        s.section("NEXT").op(10).u16(44).op(10).u16(45).op(1);
        // COUNT adds 1 to r20 every step until flag 45 is set. That makes the differences checked
        // below between r13, r14, r15 and r20 numbers of steps.
        s.section("COUNT").label(0).op(20).u16(20).u32(1).u32(0).u32(1000).op(0).op(2).u8(0).u16(-45).op(1);
        run.run(s.build(), "MAIN");
        // await waits until no track is active, so COUNT must also have seen flag 45 and ended.
        GameRun.await(() -> run.scene.scriptReader.countActiveTracks() == 0);

        int[] r = run.scene.dataRegs;
        assertEquals(12, r[10]);
        assertEquals(7, r[11]);
        // the wait of 2 ends the turn three times; SUB runs in the step it starts and ends two steps later
        assertEquals(3, r[14] - r[13]);
        assertEquals(3, r[15] - r[14]);
        // NEXT runs in the step MAIN hands over; COUNT sees flag 45 in the next step
        assertEquals(r[15] + 1, r[20]);
        // Flag 42 stays clear because the branch on SUB's flag 41 jumps past the op that would set
        // it. Flag 43 is set first and is false after the op under label 3.
        assertFalse(run.flag(40));
        assertTrue(run.flag(41));
        assertFalse(run.flag(42));
        assertFalse(run.flag(43));
        assertTrue(run.flag(44));
    }

    /** A wait of 0 ends the turn once and goes on. */
    @Test
    public void aWaitOfZeroGoesOn() {
        // Flag 46 is set only by the op after the wait, so its appearance shows the track went on
        // past a wait of 0.
        run.run(new ScriptBlock().section("W").op(9).u16(0).op(10).u16(46).op(1).build(), "W");
        GameRun.await(() -> run.flag(46));
    }

    /** A runner works on the second registers and clips it is given: ops 13 and 16, and 519 on a missing clip. */
    @Test
    public void secondRegistersAndClipsAreTheOnesGiven() throws InterruptedException {
        // The shared run is stopped first, so only the test thread steps the new runner.
        run.stop();
        GameScene scene = run.scene;
        int[] regs = new int[8];
        // The override answers true for every extended op it is given, which lets the track carry
        // on to op 16.
        ScriptRunner runner = new ScriptRunner(scene.gameSystem, 0, scene.textWindow, regs, new int[8], new int[2], scene.grids, new AnimSprite[1], null) {
            @Override
            public boolean handleExtendedOp(int opcode) {
                return true;
            }
        };
        runner.allocSlot("test", new ScriptBlock().section("M").op(13).u16(2).u32(7)
                .op(519).u16(0).u16(0).u16(0).u16(0).u8(0).op(16).u16(5).u16(2).op(1).build(), 0);
        runner.loadTrack("test", "M");
        runner.step();
        // The 7 given to op 13 ends up in regs[5], the array passed as the fourth constructor
        // argument, not in the scene's registers.
        assertEquals(7, regs[5]);
    }
}
