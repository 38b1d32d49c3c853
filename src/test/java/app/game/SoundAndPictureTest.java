/*
 * Runs one script section of sound, vibration, picture and text ops in a started game, then checks
 * what reached the vibrator, the SoundPool, the picture slot and the draw count. The music's fade
 * in, its set level and its fade out are then followed by polling the SoundPlayer's fields as the
 * frames change them. The game is started when the test instance is made and stopped after the
 * test.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.anim.SoundPlayer;
import solrevex.toei.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundAndPictureTest {
    final GameRun run = new GameRun().start();

    @After
    public void stop() throws InterruptedException {
        run.stop();
    }

    /** Vibration, an effect (the tone loaded in every slot), music fading in, to a level and out, the typing sound on a text page, and a picture drawn in slot 0. */
    @Test
    public void soundAndPictureOpsReachThePlayerAndTheScreen() {
        SoundPlayer sound = run.scene.audio;
        int draws = FakeGl.draws;
        run.frames(2);
        // With nothing on screen after the init script, two frames must add no draws, so the later
        // increase comes from the picture.
        assertEquals(draws, FakeGl.draws);
        run.run(new ScriptBlock().section("M")
                .op(503).u16(15).op(504).u16(2)
                .op(523).u8(0).str("sprite_654").op(525).u8(0).u16(100).u16(200).u16(64).u16(32)
                .op(505).str("bgm").u16(30).op(10).u16(90).op(9).u16(40)
                .op(507).u16(40).u16(0).op(9).u16(5)
                .op(506).u16(10).op(9).u16(15)
                .op(509).u16(0).u16(3).op(22).u16(0).str("").str("A").op(1).build(), "M");
        // Flag 90 is set right after the music starts, so the later waits and level ops are still
        // running while these checks are made.
        GameRun.await(() -> run.flag(90));
        Vibrator vibrator = (Vibrator) run.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // 15 frames at 30 fps: 1000 / 30 * 15 in float, truncated
        assertEquals(499, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.se_tone));
        // The loaded image is 20 wide, while the 64 passed to op 525 is kept apart as the width it
        // is drawn at.
        assertEquals(20, run.scene.scriptReader.pictures[0].width);
        assertEquals(64, run.scene.scriptReader.pictureWidth[0]);
        draws = FakeGl.draws;
        run.frames(2);
        assertTrue(FakeGl.draws > draws);

        // the music fades in from 0, is set to 40 and fades out, which stops it
        GameRun.await(() -> sound.volume == 100 && sound.fadeStep == 0);
        GameRun.await(() -> sound.volume == 40);
        assertNotNull(sound.players[0]);
        // The fade out stops the music, and its player is cleared.
        GameRun.await(() -> sound.players[0] == null);
        assertEquals(-1, sound.streamIds[3]);
        // Slot 3's stream goes to -1 and is given a new id once the text page plays its sound.
        GameRun.await(() -> sound.streamIds[3] != -1);
    }
}
