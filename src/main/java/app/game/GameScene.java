/*
 * Runs the game on the engine's fixed-rate surface. loadAssets builds sound, placeholder images,
 * the text window, grids and script reader, applies any saved state, then starts the init script
 * on its own thread. Each frame gameBefore turns input back on, gameMath steps the script and
 * simulate once initRunning is false, and gamePaint draws pictures, sprites, text and grids.
 * simulate moves riders, shockers and bosses by place through slotIds, sharing counters, rewards
 * and the sprite arrays with the roster objects. saveValues streams the kept fields in one fixed
 * order, read at load and written whenever unloadResources runs.
 */
package app.game;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import app.anim.AnimSprite;
import app.anim.GameSurfaceView;
import app.anim.GestureTracker;
import app.anim.Glyph;
import solrevex.toei.GActivity;

/**
 * The game's view: the script engine, text window, menus and rosters on the engine's render loop.
 * Design 640x960 at 30 fps.
 */
public class GameScene extends GameSurfaceView {
    public GActivity activity;
    public boolean resultReady;
    public boolean awaitingInput;
    public boolean hardMode;
    /**
     * Volatile, so the render thread sees the change when another thread clears it; while it is
     * true, gameMath neither steps the script nor simulates.
     */
    public volatile boolean initRunning;

    public ScriptReader scriptReader;
    public PaletteScreen textWindow;
    /**
     * Created in loadAssets and drawn by gamePaint in index order after the text window, so a
     * higher index draws over a lower one.
     */
    public GridView[] grids = new GridView[8];
    /** Script registers and flag words. */
    public int[] dataRegs = new int[100];
    /**
     * 64 words of 32 bits give setFlag ids 0 to 2047; an id of 2048 or more indexes past the
     * array.
     */
    public int[] flagBits = new int[64];
    /** Text colours (RGB) of the text window; index 0 is the plain text colour. */
    public int[] colorPalette = {0xFFFFFF, 0xFF4040, 0x40FF40, 0x4040FF, 0xFFFF40, 0x40FFFF, 0xFF40FF, 0x000000};
    /**
     * Picks the boss that fightBoss tries at an empty boss place.
     */
    public Random random = new Random();

    public MonsterSlots riders;
    public EnemyRoster bosses;
    public EnemySpawner shockers;
    public StageData stageData = new StageData();
    public Book unitBook = new Book();
    public Book extraBook = new Book();
    public Book skillBook = new Book();

    // Op 1000 type 0
    public String[] labels = new String[128];
    public byte[][] byteTable = new byte[128][2];
    public int[][][] pairTable = new int[128][][];
    public String[] npcTexts = new String[90];
    public String[][] labelTable = new String[1000][];
    public short[][] pageSlots = new short[1000][];
    public String[] messages = new String[1000];
    public String[] labels2 = new String[128];
    public int[][] costTable = new int[100][64];
    public String[][] captions = new String[100][64];
    public boolean[][] cellFlags = new boolean[100][64];
    public int[][] guildRanks = new int[100][64];
    public int[][] altGrid = new int[100][64];
    public int[] slotLevels = new int[100];
    public int birthdayCount;
    public int[][] birthdays = new int[400][3];
    // Op 1000 type 2: items by id and groups by id
    public int itemCount;
    public int[] itemOrder = new int[1000];
    public String[] itemNames = new String[1000];
    public int[] itemPrices = new int[1000];
    public String[][] infoTable = new String[1000][2];
    public boolean[] itemUnlocked = new boolean[1000];
    public int[] cardIndex = new int[1000];
    /**
     * Each row starts with length 0, so a row has to be replaced with a longer array before any
     * value is stored in it.
     */
    public int[][] goodsSubIndex = new int[1000][0];
    public byte[] bitmapBytesA = new byte[1000];
    public byte[] bitmapBytesB = new byte[1000];
    public short[] groupGoods = new short[1000];
    public short[] sortOrder = new short[1000];
    /** Each goods' groups, the first goodsGroupCounts of each row in use (op 1000 type 2's second list). */
    public int[][] goodsGroups = new int[1000][100];
    public int[] goodsGroupCounts = new int[1000];
    /** Per group, the frameOffsets rows whose first value is not negative. */
    public int[] frameCounts = new int[1000];
    public int[][][] frameOffsets = new int[1000][6][3];
    public short[] cellIds = new short[1000];
    // Op 1000 type 3
    public int partyCount;
    public int[] cardIds = new int[251];
    public int[] baseOffsets = new int[251];
    public int[] cardCounts = new int[251];
    public boolean[] flags = new boolean[251];
    // Op 1000 type 4
    public int cardCount;
    public int[] lockedSlots = new int[1000];
    public int[] bossIndices = new int[1000];
    public int[] pageSizes = new int[1000];
    public int[] itemTargets = new int[1000];
    public String[] bossNames = new String[1000];
    public String[] bossTexts = new String[1000];

    // State the rosters share
    /** The item placed at each place; -1 is empty. */
    public int[] slotIds = new int[20];
    /**
     * getProgress reads index 9 as the hearts used up.
     */
    public int[] counters = new int[32];
    /** Rewards queued to be paid (rows as MonsterSlots.grantReward lays them out); rewardCount rows are in use. */
    public int rewardCount;
    /**
     * The array always keeps 100 rows: removeRow shifts rows up and refills the last one, so
     * rewardCount alone says how many rows are live.
     */
    public short[][] rewards = new short[100][6];
    /** 1 once a shocker battle ends outside boss mode; a boss's spawn sets it to 0. */
    public int battleEnded;
    /** Shocker battles ended (MonsterSlots.tickBossTimers), up to 1000. */
    public int battleCount;
    public boolean autoScroll;
    public boolean snowEnabled;
    public boolean confirmed;
    public int niboshi;
    public int niboshiSP;
    public int heartCount;
    /** Each rider slot's sprite (MonsterSlots), made by setupRiderSprite. */
    public AnimSprite[] riderSprites = new AnimSprite[600];
    public AnimSprite[] bossSprites = new AnimSprite[50];
    public AnimSprite[] shockerSprites = new AnimSprite[50];

    // Images the grids and buttons draw; no data names them, so loadAssets fills them with
    // placeholders.
    public Glyph[] sprites = new Glyph[1000];
    public short[][] cardTable = new short[1000][6];
    public int[] cardFrames = new int[1000];
    public int[] slotCounts = new int[1000];
    public int[] portraitIndex = new int[1000];
    public Glyph[] largePortraits = new Glyph[1000];
    public Glyph[] smallPortraits = new Glyph[1000];
    public Glyph[] itemIcons = new Glyph[1000];
    public Glyph[] equipmentIcons = new Glyph[1000];
    public Glyph[] unitIcons = new Glyph[1000];
    public Glyph[] extraIcons = new Glyph[1000];
    public Glyph[] skillIcons = new Glyph[1000];
    public AnimSprite[] animSprites = new AnimSprite[5];
    /** Frames run so far (gameBefore). */
    public int frameCount;
    public boolean dialogOpen;

    /** Member tables of the stage; every array is empty until data fills it. */
    public static class StageData {
        public int[][] memberTable = new int[0][];
        public int[] memberIds = new int[0];
        public int[][][] assignTable = new int[2][0][];
        public int[][] groupMembers = new int[0][];
        public int[][] groupAnims = new int[0][];
    }

    /** discovered[id] 0 means the entry is not known yet. */
    public static class Book {
        public int[] discovered = new int[1000];
        public int[] iconIds = new int[1000];
    }

    public GameScene(GActivity act) {
        super(act, 30, 640, 960);
        activity = act;
        // Fills every place with -1, the empty mark; left at 0, every place would read as holding
        // item 0 and simulate would act at all twenty.
        Arrays.fill(slotIds, -1);
        riders = new MonsterSlots(this);
        bosses = new EnemyRoster(this);
        shockers = new EnemySpawner(this);
    }

    /**
     * Runs once on the render thread, when the engine's renderer, input and sound exist: the
     * text window needs the renderer and sound, the grids the renderer, the script reader the
     * input, text window, registers, flags and grids. The init script then runs on its own
     * thread, and the script is not stepped by the frames until it has finished.
     */
    @Override
    public void loadAssets() {
        // 32 streams, one for each slot of the sound arrays below and of soundCount.
        audio.soundPool = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);
        audio.soundIds = new int[32];
        audio.streamIds = new int[32];
        audio.playing = new int[32];
        // Both id arrays start at -1, so an unused slot is not mistaken for id 0; playing keeps
        // its zero default.
        Arrays.fill(audio.soundIds, -1);
        Arrays.fill(audio.streamIds, -1);
        audio.soundCount = 32;
        // No data names the effects or the art the grids and icons draw: every effect slot holds
        // one plain tone, loaded once; each sprite the grids use is a placeholder named by its
        // index, and every entry of an icon or portrait table its kind's placeholder.
        audio.loadSound("se_tone", 0);
        Arrays.fill(audio.soundIds, audio.soundIds[0]);
        for (int i : new int[]{0, 1, 2, 3, 4, 5, 499, 500, 504, 586, 609, 611, 623, 624, 625, 626,
                628, 630, 632, 652, 653, 654}) {
            sprites[i] = gameSystem.loadImageByName("sprite_" + i);
        }
        Arrays.fill(itemIcons, gameSystem.loadImageByName("icon_item"));
        Arrays.fill(equipmentIcons, gameSystem.loadImageByName("icon_equipment"));
        Arrays.fill(unitIcons, gameSystem.loadImageByName("icon_unit"));
        Arrays.fill(extraIcons, gameSystem.loadImageByName("icon_extra"));
        Arrays.fill(skillIcons, gameSystem.loadImageByName("icon_skill"));
        Arrays.fill(largePortraits, gameSystem.loadImageByName("portrait_large"));
        Arrays.fill(smallPortraits, gameSystem.loadImageByName("portrait_small"));
        textWindow = new PaletteScreen(this);
        for (int i = 0; i < grids.length; i++) {
            grids[i] = new GridView(this, 1, 1, 1);
        }
        // Set before the script reader and the startup thread exist, so no frame can step a
        // half-built reader or simulate before init ends.
        initRunning = true;
        scriptReader = new ScriptReader(this);
        textWindow.overlay = scriptReader;
        // A counting pass with null data gives the exact buffer size for the current layout; the
        // save is applied only when readSave reports success, so without a save the defaults stay.
        byte[] save = new byte[saveValues(null, true)];
        if (gameSystem.readSave(SAVE_TITLE, save, false)) {
            saveValues(save, false);
        }
        // Started only after the save is applied, so the init script runs on the loaded registers
        // and flags.
        new Thread(new StartupTask(this)).start();
    }

    /** Text lines are not in the engine's image cache, so their textures are made again here. */
    @Override
    public void loadResources() {
        for (Glyph line : textWindow.pageBitmaps) {
            // A line may be null or have no bitmap; only lines with a bitmap get a fresh texture
            // id.
            if (line != null && line.bitmap != null) {
                line.textureId = gameSystem.uploadTexture(line.bitmap);
            }
        }
    }

    /** Pause, lock and exit come here: the game's state is saved first. */
    @Override
    public void unloadResources() {
        // The state is saved before any texture is deleted, with the same count-then-fill sizing
        // as loadAssets.
        byte[] save = new byte[saveValues(null, true)];
        saveValues(save, true);
        gameSystem.writeSave(SAVE_TITLE, save);
        for (Glyph line : textWindow.pageBitmaps) {
            if (line != null && line.textureId != 0) {
                graphics.gl.glDeleteTextures(1, new int[]{line.textureId}, 0);
                // Setting textureId back to 0 keeps a line from being deleted twice.
                line.textureId = 0;
            }
        }
    }

    /** Runs after the GL context is gone: only the text lines' bitmaps are freed here. */
    @Override
    public void releaseGame() {
        for (Glyph line : textWindow.pageBitmaps) {
            if (line != null) {
                line.release();
            }
        }
    }

    /** A tap turns input off (script menus, buttons); each frame turns it on again. */
    @Override
    public void gameBefore() {
        gameSystem.enabled = true;
        frameCount++;
    }

    @Override
    public void gameMath() {
        // The script steps before simulate, so whatever a script changes in this frame is
        // simulated in the same frame.
        if (!initRunning) {
            scriptReader.step();
            simulate();
        }
    }

    /**
     * One tick of riders, shockers and bosses. Places 0 to 13 take shockers, and a rider comes to
     * fight the shocker there (summon's source is the shocker's row, which applyDamage ends when
     * the battle does; the thief at place 0 pays for the size it lost while there, as a rider for
     * its served stay); places from 14 up take bosses, whose riders attack them until they fall.
     * A boss at place 14 puts the other battles in boss mode, and its fall ends every stay below
     * place 15 (refreshSlots). Sprites are made last, for anything present that has none.
     */
    public void simulate() {
        // Shocker cooldowns go first, then the countdowns below, each stopping at 0: a timer at 3
        // reaches 0 after three ticks and stays there.
        shockers.tickCooldowns();
        // The riders' and bosses' cooldowns (clearSlot, release) go down as the shockers' do, and
        // a shocker's size (slots[i][2]) goes down while it is at its place.
        for (int slot = 0; slot < 600; slot++) {
            if (riders.active[slot] && riders.state[slot][3] > 0) {
                riders.state[slot][3]--;
            }
        }
        // Bosses and shockers both have 50 slots, so one loop serves both.
        for (int i = 0; i < 50; i++) {
            if (bosses.active[i] && bosses.stats[i][3] > 0) {
                bosses.stats[i][3]--;
            }
            if (shockers.alive[i] && shockers.slots[i][2] > 0) {
                shockers.slots[i][2]--;
            }
        }
        // An empty place (-1) is skipped; an occupied place asks the spawner for shockers, and a
        // rider is summoned only when a shocker is found there.
        for (int place = 0; place < 14; place++) {
            if (slotIds[place] < 0) {
                continue;
            }
            shockers.spawnEnemies(place, 0, false);
            int shocker = shockers.findFirstEnemy(place);
            if (shocker >= 0) {
                riders.summon(place, 0, shocker);
            }
        }
        // Runs once a tick, after every shocker place has summoned and before any boss place is
        // fought.
        riders.tickBossTimers(bosses.hasBossAtHome());
        // From 14 to the end of slotIds, that is place 19, only occupied places are fought.
        for (int place = 14; place < slotIds.length; place++) {
            if (slotIds[place] >= 0) {
                fightBoss(place);
            }
        }
        // Runs after all of this tick's spawns and summons, so a newcomer gets its sprite in the
        // same frame it appears.
        for (int i = 0; i < 50; i++) {
            if (shockers.alive[i] && shockers.isActive(i) && shockerSprites[i] == null) {
                shockers.playShockerEffect(shockers.slots[i][0], true);
            }
            if (bosses.active[i] && bosses.isActive(i) && bossSprites[i] == null) {
                bosses.playBossAnimation(bosses.stats[i][0], true);
            }
        }
        // A rider's arrival turns the shocker or boss at its place to the battle animation.
        for (int slot = 0; slot < 600; slot++) {
            if (riders.active[slot] && riders.isActive(slot) && riderSprites[slot] == null) {
                // Row 0 of a rider's state is its place; both rosters are told to animate that
                // place, since either a shocker or a boss may stand there.
                int place = riders.state[slot][0];
                setupRiderSprite(slot, place, true);
                shockers.playShockerEffect(place, true);
                bosses.playBossAnimation(place, true);
            }
        }
        // The boss at place 14 shows how hurt it is (getThreatLevel: 1 at half its hit points, 2 at a quarter).
        int home = bosses.findSlotByPos(14);
        // Nothing is forced when place 14 has no boss or its sprite has not been made yet.
        if (home >= 0 && bossSprites[home] != null) {
            bossSprites[home].forceState(bosses.getThreatLevel());
        }
    }

    /**
     * An empty boss place takes a boss drawn at random, when that one is off its cooldown and not
     * out already. Riders come to a boss that is there (source 2000 + boss for tier 1 and up,
     * whose riders queue in group 1, else 1000 + boss) and each attacks it once a tick; when it
     * falls, its riders are paid for their whole stay (their time left zeroed first, as
     * refreshSlots does at place 14) and leave, and the boss goes.
     */
    public void fightBoss(int place) {
        // A negative result means no boss stands at this place.
        int boss = bosses.findSlotByPos(place);
        if (boss < 0) {
            // One random draw per tick: an inactive boss, or one whose stats[2] or stats[3] is not
            // 0, leaves the place empty until a later draw. The method returns either way, so a
            // new boss is first fought on the next tick.
            boss = random.nextInt(50);
            if (bosses.active[boss] && bosses.stats[boss][2] == 0 && bosses.stats[boss][3] == 0) {
                bosses.spawn(boss, place, 0, bosses.baseHp[boss], 0);
            }
            return;
        }
        // For example, boss 7 at tier 2 gives source 2007, and at tier 0 it gives 1007.
        riders.summon(place, 0, (bosses.tiers[boss] >= 1 ? 2000 : 1000) + boss);
        // Riders at this place are tried in slot order, and the scan stops at the first one whose
        // attackBoss returns 0 or more, so at most one such attack lands per tick.
        for (int slot = 0; slot < 600; slot++) {
            if (riders.active[slot] && riders.isActive(slot) && riders.state[slot][0] == place
                    && riders.attackBoss(slot) >= 0) {
                break;
            }
        }
        // A boss with hit points left stays; payment and release happen only on the tick its hp
        // drops to 0 or below.
        if (bosses.hp[boss] > 0) {
            return;
        }
        if (place == 14) {
            riders.refreshSlots(true);
        } else {
            // At other boss places only the riders here that findDefeatedBoss matches are paid,
            // each through grantReward right after its state[2] is zeroed.
            for (int slot = 0; slot < 600; slot++) {
                if (riders.active[slot] && riders.isActive(slot) && riders.state[slot][0] == place
                        && riders.findDefeatedBoss(slot) >= 0) {
                    riders.state[slot][2] = 0;
                    riders.grantReward(slot, true);
                }
            }
        }
        bosses.release(boss, 0);
    }

    /** Clears the screen, then draws the picture slots, the text window and the open menus. */
    @Override
    public void gamePaint() {
        // The drawing order sets the layers: pictures at the back, then sprites, the text window,
        // and the grids on top.
        graphics.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        for (int slot = 0; slot < scriptReader.pictures.length; slot++) {
            Glyph picture = scriptReader.pictures[slot];
            // A picture slot draws only when it has both a name and a loaded glyph, at its own
            // position and size.
            if (scriptReader.pictureNames[slot] != null && picture != null) {
                graphics.drawGlyphAt(picture, scriptReader.pictureX[slot], scriptReader.pictureY[slot],
                        scriptReader.pictureWidth[slot], scriptReader.pictureHeight[slot], 0);
            }
        }
        drawSprites();
        drawTextWindow();
        for (GridView grid : grids) {
            grid.draw();
        }
    }

    /** Riders, shockers and bosses whose animation runs, each at its place. */
    public void drawSprites() {
        // Every rider slot is passed, empty or not; drawAtPlace skips null and inactive sprites.
        for (int slot = 0; slot < 600; slot++) {
            drawAtPlace(riderSprites[slot], riders.state[slot][0]);
        }
        for (int i = 0; i < 50; i++) {
            drawAtPlace(shockerSprites[i], shockers.slots[i][0]);
            drawAtPlace(bossSprites[i], bosses.stats[i][0]);
        }
    }

    /** Places stand in rows of five, 128 apart across and 140 down. */
    public void drawAtPlace(AnimSprite sprite, int place) {
        if (sprite != null && sprite.active) {
            // advance runs only for sprites that are drawn, so an inactive sprite does not move
            // on.
            sprite.advance();
            // For example, place 7 is in column 7 % 5 = 2, giving x 64 + 256 = 320, and in row 7 /
            // 5 = 1, giving y 160 + 140 = 300; place 19 is the lowest, at y 580.
            sprite.draw(graphics, 64 + place % 5 * 128, 160 + place / 5 * 140, 0, 0);
        }
    }

    /**
     * A line's bitmap already holds the whole line, so the line being revealed is clipped to the
     * width revealed so far.
     */
    public void drawTextWindow() {
        PaletteScreen text = textWindow;
        // Centres the text: with a design width of 640 and a maxWidth of 600, x is 20.
        int x = (designWidth - text.maxWidth) / 2;
        // Lines stack down from y 700, each one lowered by the height of the line above.
        int y = 700;
        for (int i = 0; i < text.lineCount; i++) {
            Glyph line = text.pageBitmaps[i];
            if (line == null) {
                continue;
            }
            if (i == text.lineIndex && text.atEnd) {
                graphics.enterViewport(x, y, text.lineWidth, line.height);
                graphics.drawGlyph(line, x, y, 0);
                // resetView right after the clipped draw keeps later lines and the grids from
                // being clipped.
                graphics.resetView();
            } else {
                graphics.drawGlyph(line, x, y, 0);
            }
            y += line.height;
        }
    }

    @Override
    public void gameAfter() {
    }

    @Override
    public void endFrame() {
    }

    public void addLogLine(String line) {
        log.append(line);
    }

    public boolean isFlagSet(int id) {
        // Reads through the script reader, while setFlag writes flagBits here.
        return scriptReader.isFlagSet(id);
    }

    public void setFlag(int id) {
        // For example, id 70 sets bit 70 & 31 = 6 of word 70 / 32 = 2.
        flagBits[id / 32] |= 1 << (id & 31);
    }

    /** The share of hearts left: counters[9] counts the hearts taken out of heartCount. */
    public float getProgress(int meter) {
        // With no hearts the result is 0, with no division by zero; for example heartCount 10 with
        // counters[9] at 4 gives 0.6.
        if (heartCount <= 0) {
            return 0.0f;
        }
        return (float) (heartCount - counters[9]) / heartCount;
    }

    /** No purchase is in the build, so the card is never owned. */
    public boolean exCardOwned() {
        return false;
    }

    /** gamePaint draws from the state every frame, so there is nothing to rebuild. */
    public void refreshView() {
    }

    /** Drops reward row i and moves the later rows up. */
    public void removeRow(int i) {
        // Moves rows i+1 to the end up by one: with 100 rows and i = 3, 96 rows move.
        System.arraycopy(rewards, i + 1, rewards, i, rewards.length - i - 1);
        // After the copy the last two entries are the same array, so the last entry gets a fresh
        // zeroed row.
        rewards[rewards.length - 1] = new short[6];
        rewardCount--;
    }

    public void addNiboshi(int amount) {
        niboshi += amount;
    }

    public void addNiboshiSP(int amount) {
        niboshiSP += amount;
    }

    public static final String SAVE_TITLE = "game";
    /**
     * The byte position of the pass in progress; saveValues resets it and move advances it by 4.
     */
    public int saveOffset;

    /**
     * Writes the saved state into data, or reads it back (write false), in this order, each value
     * a 4-byte big-endian int: flags (flagBits), registers (dataRegs), slotIds, counters,
     * niboshi, niboshiSP, heartCount, rewardCount, battleEnded, battleCount, the rewards rows;
     * MonsterSlots state rows, hitCounts, killCounts rows, ranks, assignments, readyFlags, orders,
     * groups; EnemySpawner slots rows; EnemyRoster stats rows, hp, hitTimes, hitsByType rows,
     * tiers. With data null it only counts; the result is the length in bytes.
     */
    public int saveValues(byte[] data, boolean write) {
        // Reading and writing go through the same sequence of calls, so changing the order or
        // adding a field changes the layout both ways, and save data written before the change no
        // longer lines up.
        saveOffset = 0;
        // For example, flagBits, dataRegs, slotIds and counters alone take (64 + 100 + 20 + 32) *
        // 4 = 864 bytes.
        moveAll(data, write, flagBits);
        moveAll(data, write, dataRegs);
        moveAll(data, write, slotIds);
        moveAll(data, write, counters);
        // move returns the value unchanged when counting or writing and the stored value when
        // reading, so one line serves all three passes.
        niboshi = move(data, write, niboshi);
        niboshiSP = move(data, write, niboshiSP);
        heartCount = move(data, write, heartCount);
        rewardCount = move(data, write, rewardCount);
        battleEnded = move(data, write, battleEnded);
        battleCount = move(data, write, battleCount);
        // All 100 rows are saved, not only the first rewardCount.
        for (short[] row : rewards) {
            moveAll(data, write, row);
        }
        for (short[] row : riders.state) {
            moveAll(data, write, row);
        }
        moveAll(data, write, riders.hitCounts);
        for (int[] row : riders.killCounts) {
            moveAll(data, write, row);
        }
        moveAll(data, write, riders.ranks);
        moveAll(data, write, riders.assignments);
        moveAll(data, write, riders.readyFlags);
        moveAll(data, write, riders.orders);
        moveAll(data, write, riders.groups);
        for (short[] row : shockers.slots) {
            moveAll(data, write, row);
        }
        for (short[] row : bosses.stats) {
            moveAll(data, write, row);
        }
        moveAll(data, write, bosses.hp);
        moveAll(data, write, bosses.hitTimes);
        for (int[] row : bosses.hitsByType) {
            moveAll(data, write, row);
        }
        for (int i = 0; i < bosses.tiers.length; i++) {
            // Tiers are bytes widened to a 4-byte field and cast back on read, which keeps values
            // from -128 to 127.
            bosses.tiers[i] = (byte) move(data, write, bosses.tiers[i]);
        }
        return saveOffset;
    }

    public int move(byte[] data, boolean write, int value) {
        // With null data nothing is read or written, yet the offset still moves by 4, so a
        // counting pass gives the same total as a real one.
        if (data != null) {
            if (write) {
                GestureTracker.writeInt(value, data, saveOffset, 4);
            } else {
                value = GestureTracker.readInt(data, saveOffset, 4);
            }
        }
        saveOffset += 4;
        return value;
    }

    public void moveAll(byte[] data, boolean write, int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = move(data, write, values[i]);
        }
    }

    public void moveAll(byte[] data, boolean write, short[] values) {
        for (int i = 0; i < values.length; i++) {
            // Each short takes a full 4-byte field and is narrowed back on read; a value written
            // from a short always fits.
            values[i] = (short) move(data, write, values[i]);
        }
    }

    /**
     * A rider's archive is the one its data names (riders.labels): entry 0 its sheet, entry 1
     * its animation. The sprite is kept before it loads, so a missing archive is tried only once.
     */
    public void setupRiderSprite(int slot, int place, boolean show) {
        // A sprite already in this slot is reset before the new one replaces it.
        if (riderSprites[slot] != null) {
            riderSprites[slot].reset();
        }
        AnimSprite sprite = new AnimSprite(gameSystem);
        riderSprites[slot] = sprite;
        // Archive slot 0 is loaded, read for entries 0 and 1, then cleared, so slot 0 is free
        // again for the next sprite.
        gameSystem.loadSlot(0, riders.labels[slot]);
        sprite.frames[0] = gameSystem.decodeSlot(0, 0);
        sprite.load(gameSystem.getFrameBytes(0, 1), 0);
        gameSystem.clearSlot(0);
        sprite.forceState(0);
        // show only sets visibility; the sprite is made either way.
        sprite.visible = show;
    }

    /** No data names a goods image, so there is none to load. */
    public void loadGoodsImage(int itemId, boolean show, int mode) {
    }

    public void drawDigits(int value, float x, float y, int style) {
        graphics.drawText(String.valueOf(value), x, y, 4);
    }

    public void drawPanel(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawItemIcon(int id, int x, int y, int align, float scale) {
        drawIcon(itemIcons[id], x, y, align, scale);
    }

    public void drawEquipmentIcon(int id, int x, int y, int align, float scale) {
        drawIcon(equipmentIcons[id], x, y, align, scale);
    }

    public void drawUnitIcon(int id, int x, int y, int align) {
        drawIcon(unitIcons[id], x, y, align, 1.0f);
    }

    public void drawExtraIcon(int id, int x, int y, int align) {
        drawIcon(extraIcons[id], x, y, align, 1.0f);
    }

    public void drawSkillIcon(int id, int x, int y, int align) {
        drawIcon(skillIcons[id], x, y, align, 1.0f);
    }

    public void drawIcon(Glyph icon, int x, int y, int align, float scale) {
        if (icon != null) {
            // A null icon draws nothing; scale applies to the glyph's own size, so a 64-wide icon
            // at 0.5 draws 32 wide.
            graphics.drawGlyphAt(icon, x, y, icon.width * scale, icon.height * scale, align);
        }
    }
}
