/*
 * Plays one music track through MediaPlayer slot 0 and short effects through a SoundPool, each
 * with its own volume percentage. play and playFile load music from an app resource or from a file
 * in the app's private files directory, and stop releases it. Music loudness is musicVolume times
 * the fade level volume; fadeTo either sets that level at once or stores a per-step rate in
 * fadeStep. Effects are loaded per slot with loadSound and started with playPooled, which refuses
 * a slot already flagged in playing.
 */
package app.anim;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

public class SoundPlayer implements MediaPlayer.OnCompletionListener {
    public int[] streamIds;
    public String currentFile;
    public Activity activity;
    public int savedPosition;
    public SoundPool soundPool;
    public String pendingFile;
    public MediaPlayer[] players;
    public int soundCount;
    public int[] soundIds;
    public int musicVolume;
    public int effectVolume;
    public float fadeStep;
    public float volume;
    public Context context;
    public Vibrator vibrator;
    public float fadeTarget;
    /**
     * Set when onCompletion cannot restart the music; stop clears it.
     */
    public boolean failed;
    public int[] playing;

    public SoundPlayer(Context context, GestureTracker tracker) {
        currentFile = null;
        savedPosition = 0;
        pendingFile = null;
        // Slot 0 holds the music player; slots 1 to 4 are touched in this class only by
        // setEffectVolume.
        players = new MediaPlayer[5];
        this.context = context;
        activity = (Activity) context;
        musicVolume = 100;
        effectVolume = 100;
        fadeStep = 0.0f;
        volume = 100.0f;
        fadeTarget = 100.0f;
        vibrator = (Vibrator)context.getSystemService("vibrator");
        failed = false;
    }

    public void play(String fileName, int loopFlag) {
        // A single-space name only stops the music; any other name replaces the current track at
        // fade level 100, starting from position 0.
        if (fileName.equals(" ")) {
            stop();
        } else {
            stop();
            fadeTo(100, 0);
            playFile(fileName, loopFlag, 0);
        }
    }

    public void loadSound(String resourceName, int slot) {
        // A slot is skipped once its id is non-negative, so soundIds entries must start negative
        // for a load to happen. The name is looked up as a drawable resource first, then as a raw
        // one.
        if (soundIds[slot] >= 0) {
            return;
        }
        int resId = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());
        if (resId == 0) {
        resId = activity.getResources().getIdentifier(resourceName, "raw", activity.getPackageName());
    }
        soundIds[slot] = soundPool.load(activity, resId, 1);
    }

    /**
     * Lookup order is drawable resource, raw resource, then a file of that name in the app's files
     * directory. loopFlag 0 means loop, and any other value plays once. Any failure in the outer
     * block is swallowed and leaves currentFile unchanged.
     */
    public final void playFile(String fileName, int loopFlag, int startPosition) {
        try {
            int resId = activity.getResources().getIdentifier(fileName, "drawable", activity.getPackageName());
            if (resId == 0) {
            resId = activity.getResources().getIdentifier(fileName, "raw", activity.getPackageName());
        }

            if (resId == 0) {
                players[0] = new MediaPlayer();
                String dir = context.getFileStreamPath("").getAbsolutePath() + "/";
                File file = new File(dir + fileName);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    players[0].setDataSource(fis.getFD());
                    players[0].prepare();
                } catch (Exception exception) {
                    // a missing or unreadable file leaves the player unprepared
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            } else {
                players[0] = MediaPlayer.create(activity, resId);
            }
            // Applies the stored music percentage and the current fade level to the new player.
            setMusicVolume(musicVolume);
            players[0].seekTo(startPosition);
            players[0].start();
            players[0].setLooping(loopFlag == 0);
            currentFile = fileName;
        } catch (Exception exception) {
        }
    }

    /**
     * Returns -1 without playing when the pool or ids are missing or the slot is already flagged.
     * Otherwise it stops the slot's previous stream, plays once at the effect volume on both
     * channels, and returns the new stream id.
     */
    public int playPooled(int slot) {
        if (soundPool == null || soundIds == null) {
            return -1;
        }
        if (playing[slot] == 1) {
            return -1;
        }
        playing[slot] = 1;
        if (streamIds[slot] >= 0) {
            soundPool.stop(streamIds[slot]);
        }
        streamIds[slot] = soundPool.play(soundIds[slot], effectVolume / 100.0f, effectVolume / 100.0f, 0, 0, 1.0f);
        return streamIds[slot];
    }

    public void setMusicVolume(int volumePercent) {
        // The percentage is stored even without a player, so playFile applies it to the next
        // track.
        musicVolume = volumePercent;
        if (players[0] == null) {
            return;
        }
        // Example: 80 percent at fade level 50 gives 80 * 50 / 10000 = 0.4.
        float level = volumePercent * volume / 10000.0f;
        players[0].setVolume(level, level);
    }

    public void fadeTo(int targetVolume, int durationFrames) {
        float delta;
        fadeTarget = targetVolume;
        // A positive duration sets a step of 100 divided by the duration, signed toward the
        // target, whatever the actual distance: 20 frames give 5 units per step. An equal target
        // leaves fadeStep unchanged, and zero or negative durations apply the target at once.
        if (durationFrames > 0) {
            if (volume > targetVolume) {
                delta = -100.0f / durationFrames;
            } else if (volume < targetVolume) {
                delta = 100.0f / durationFrames;
            } else {
                return;
            }
            fadeStep = delta;
            return;
        }
        volume = targetVolume;
        fadeStep = 0.0f;
    }

    public void setEffectVolume(int volumePercent) {
        effectVolume = volumePercent;
        // Slot 0 is excluded, so the music level stays under setMusicVolume.
        for (int i = 1; i < 5; ++i) {
            if (players[i] != null) {
                float level = volumePercent / 100.0f;
                players[i].setVolume(level, level);
            }
        }
    }

    public void stop() {
        // The fade level returns to 100 even when no music is loaded.
        fadeTo(100, 0);
        if (players[0] == null) {
            return;
        }
        try {
            // Clearing the listener first detaches this object from the player being released.
            players[0].setOnCompletionListener(null);
            players[0].release();
            players[0] = null;
            currentFile = null;
            failed = false;
        } catch (Exception exception) {
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Restarts the music from the start when it finishes; an exception here sets failed
        // instead of propagating.
        if (players[0] == null) {
            return;
        }
        try {
            players[0].seekTo(0);
            players[0].start();
        } catch (Exception exception) {
            failed = true;
        }
    }
}
