/*
 * Runs the game's rider, shocker and boss logic from a save file and a data script made in the
 * test. save writes the file through a blank GameScene before startup, and start then loads it.
 * start puts in a log sink and, after initEgl, a GestureTracker that serves archives built here,
 * then starts the game and runs the WORLD section. The tests wait on log lines or state from the
 * render thread, stop it, and check the riders, shockers, bosses, reward rows and counters.
 */
package app.game;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.anim.GestureTracker;
import app.anim.LogBuffer;

/**
 * The game started as the app starts it (GameRun), the save and the data script made
 * here, the render loop on the renderer stand-in. Goods A (item 1) draws group 10: rider 1 and
 * shocker 1; goods B (item 2) group 11: rider 2 and shocker 2; goods C (item 3) is for boss
 * places. Rider 0 and shocker 0 are only taken by the "100%" flags 5 and 7; riders 1 and 3 fight
 * bosses 0 and 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
	final GameRun run = new GameRun();
	final GameScene scene = run.scene;
	/**
	 * The render thread appends while the test reads, so every loop over the list holds its lock.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<>());

	@After
	public void stop() throws InterruptedException {
		run.stop();
	}

	static ScriptBlock u16(ScriptBlock s, int... values) {
		for (int v : values) s.u16(v);
		return s;
	}

	static ScriptBlock u8(ScriptBlock s, int... values) {
		for (int v : values) s.u8(v);
		return s;
	}

	/**
	 * Writes one rider entry: its id, a name, an empty string, a field of id + 1, its growth and
	 * duration, then fixed fields and zeros, then the match, drop and attack bytes. A non-zero
	 * match10 ties it to group 10, as rider 1 is, and a non-zero match11 ties it to group 11, as
	 * rider 2 is.
	 */
	static void rider(ScriptBlock s, int id, int growth, int duration, int match10, int match11, int drop, int attack) {
		u16(s.u16(id).str("Rider" + id).str(""), 0, 0, id + 1, growth, 0, duration);
		u16(u16(s, new int[18]), 100, 0, 0, 0, 0, 0);
		u8(s, match10, match11, drop, drop, attack, attack);
	}

	/**
	 * The last two values are the shocker's hits for groups 10 and 11, so shocker 1 (1000, 0) goes
	 * with goods A and shocker 2 with goods B.
	 */
	static void shocker(ScriptBlock s, int id, int cost, int hit10, int hit11) {
		u16(u16(u16(s, id, 1).str("Shocker" + id).str("sheet"), 0, id, 30, cost, 100, 0), new int[18]).u16(hit10).u16(hit11);
	}

	/** Section WORLD: op 1000 types 2, 1 and 11 (goods and their groups, riders, shockers and bosses). */
	static ScriptBlock world() {
		return world(10, 100, 50);
	}

	/** The same with the shockers' cost, the delay of groups 10 and 11 and the riders' growth given. */
	static ScriptBlock world(int cost, int delay, int growth) {
		// Every op 1000 begins with its type number, and each list in it ends with u16(-1), which
		// ScriptBlock writes as 0xFFFF.
		ScriptBlock s = new ScriptBlock().section("WORLD").op(1000).u16(2);
		String[] goods = {"Goods A", "Goods B", "Goods C"};
		for (int item = 1; item <= 3; item++) s.u16(item).str(goods[item - 1]).u16(100).str("").str("").u8(0).u16(0).u8(0).u8(0);
		s.u16(-1);
		// Item n's group is 9 + n, so goods A gets group 10, B gets 11 and C gets 12.
		for (int item = 1; item <= 3; item++) u16(s, 9 + item, item, 0, 0, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0);
		u16(s, -1, 0, 0, -1);
		u16(u16(u16(s.op(1000).u16(1), 0, 1, -1, 10, 11, -1), new int[8]), 100, 100, 100, 100, -1);
		rider(s, 0, growth, 10, 0, 0, 0, 0);
		rider(s, 1, growth, 10, 10, 0, 10, 96);
		rider(s, 2, growth, 100, 0, 10, 0, 0);
		rider(s, 3, growth, 10, 0, 0, 10, 96);
		s.u16(-1).op(1000).u16(11);
		for (int id = 0; id <= 3; id++) s.u16(id).str("T").str("rider");
		// The delay is written twice here, and the thief test shows that it scales what the thief
		// pays.
		u16(u16(s, -1, 10, 11, -1), new int[10]).u16(delay).u16(delay).u16(-1);
		shocker(s, 0, cost, 0, 0);
		shocker(s, 1, cost, 1000, 0);
		shocker(s, 2, cost, 0, 1000);
		s.u16(-1);
		// Two bosses, 0 and 1, each with the same "sheet" archive the shockers use.
		for (int id = 0; id <= 1; id++) u16(u16(s.u16(id).str("Boss" + id).str("sheet"), 0, id, 0, 0, 0, 0, 5), new int[18]);
		return s.u16(-1).u16(-1);
	}

	/**
	 * The header is the total data length (4 bytes), the entry count (2 bytes), then each entry's
	 * offset from the start of the data and its length (4 bytes each). Two entries of 10 and 20
	 * bytes give a 22-byte header, offsets 0 and 10, and a total of 30.
	 */
	static byte[] archive(byte[]... entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[6 + 8 * entries.length];
		int at = 0;
		for (int i = 0; i < entries.length; i++) {
			GestureTracker.writeInt(at, head, 6 + 8 * i, 4);
			GestureTracker.writeInt(entries[i].length, head, 10 + 8 * i, 4);
			at += entries[i].length;
		}
		GestureTracker.writeInt(at, head, 0, 4);
		GestureTracker.writeInt(entries.length, head, 4, 2);
		out.write(head, 0, head.length);
		for (byte[] e : entries) out.write(e, 0, e.length);
		return out.toByteArray();
	}

	static byte[][] times(int n, byte[] entry) {
		byte[][] all = new byte[n][];
		// Every slot refers to the same array; nothing is copied.
		for (int i = 0; i < n; i++) all[i] = entry;
		return all;
	}

	/** Writes the save that setup gives a blank scene, as the game's own layout has it. */
	void save(Consumer<GameScene> setup) throws Exception {
		// A blank scene on the same activity gives the field values a fresh game starts with, so
		// only what setup changes differs.
		GameScene blank = new GameScene(run.activity);
		setup.accept(blank);
		// The first call, with no array, returns the size needed; the second fills the array.
		byte[] data = new byte[blank.saveValues(null, true)];
		blank.saveValues(data, true);
		Files.write(saveFile().toPath(), data);
	}

	File saveFile() {
		return new File(run.activity.getFilesDir(), GameScene.SAVE_TITLE + ".sav");
	}

	/**
	 * Starts the game with the log kept here and the archives served by name (rider: a sheet and an
	 * animation; sheet: 26 images; anm_shocker and anm_boss: 26 animations of one 32x32 piece), then
	 * runs script (when given) with op 1 appended.
	 */
	void start(GameRun game, ScriptBlock script) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The plainest layout (as GestureTrackerTest's): one 32x32 piece, one 1-frame animation
		int[] layout = {1, 0, 0, 32, 32, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1};
		byte[] anim = new byte[layout.length];
		for (int i = 0; i < anim.length; i++) anim[i] = (byte) layout[i];
		Map<String, byte[]> files = new HashMap<>();
		// The rider archive holds a sheet and an animation, while the other three hold 26 entries
		// of one kind.
		files.put("rider", archive(png.toByteArray(), anim));
		files.put("sheet", archive(times(26, png.toByteArray())));
		files.put("anm_shocker", archive(times(26, anim)));
		files.put("anm_boss", files.get("anm_shocker"));
		// The log is swapped before initEgl and start, so lines written during startup are
		// captured too.
		game.scene.log = new LogBuffer() {
			@Override
			public void append(String line) {
				log.add(line);
			}
		};
		// the engine makes its input and texture system once, in initEgl: the served one takes its place
		game.scene.initEgl();
		GestureTracker made = game.scene.gameSystem;
		// Names the test does not serve fall through to the normal loader.
		GestureTracker served = new GestureTracker(run.activity, 30) {
			@Override
			public byte[] loadBytes(String name) {
				return files.containsKey(name) ? files.get(name) : super.loadBytes(name);
			}
		};
		// The new tracker takes over the made one's GL object and node list, so anything initEgl
		// already set up stays in use.
		served.gl = made.gl;
		served.head = made.head;
		served.tail = made.tail;
		served.nodes = made.nodes;
		game.scene.gameSystem = served;
		game.start();
		if (script != null) {
			// A null script starts the game from the save file only.
			game.run(script.op(1).build(), "WORLD");
		}
	}

	/** Stops the loop; no hook has thrown. */
	void stop(GameRun game) throws InterruptedException {
		game.stop();
		synchronized (log) {
			// The offending line is the failure message.
			for (String line : log) assertFalse(line, line.startsWith("■Error"));
		}
	}

	boolean rider(int slot, int place) {
		// Column 0 of a rider's state holds its place, so rider(1, 1) means rider 1 is active at
		// place 1.
		return scene.riders.isActive(slot) && scene.riders.state[slot][0] == place;
	}

	/** The first queued reward row whose slot column is slot. */
	short[] row(int slot) {
		// Looks only at the first rewardCount rows, in queue order.
		for (int i = 0; i < scene.rewardCount; i++) if (scene.rewards[i][0] == slot) return scene.rewards[i];
		throw new AssertionError("no reward row for " + slot);
	}

	@Test
	public void twoRidersVisitTwoPlacedGoodsAndAnEmptyPlaceStaysEmpty() throws Exception {
		save(s -> {
			// Goods A goes to place 1 and goods B to place 2; place 3 gets nothing.
			s.slotIds[1] = 1;
			s.slotIds[2] = 2;
		});
		start(run, world());
		// A sprite for each rider means both have arrived.
		GameRun.await(() -> scene.riderSprites[1] != null && scene.riderSprites[2] != null);
		stop(run);

		assertTrue(log.containsAll(List.of("S：Shocker1がやってきました", "S：Shocker2がやってきました",
				"RS：Rider1がやってきました", "場所1 No.1:Goods A", "RS：Rider2がやってきました", "場所2 No.2:Goods B")));
		assertTrue(rider(1, 1) && rider(2, 2));
		assertEquals(1, scene.shockers.slots[1][0]);
		assertEquals("each rider fights the shocker at its place", 1, scene.riders.state[1][9]);
		assertEquals(2, scene.riders.state[2][9]);
		// place 3 has no goods: neither a shocker nor a rider comes
		assertFalse(scene.shockers.playShockerEffect(3, false));
		assertFalse(scene.riders.isKindPresent(3, 0));
		// two riders and two shockers, one piece each
		int before = FakeGl.draws;
		scene.drawSprites();
		assertEquals(4, FakeGl.draws - before);
	}

	@Test
	public void theThiefRaidsDrainsHeartsAndItsBattlePaysIntoAFullQueue() throws Exception {
		save(s -> {
			s.slotIds[0] = 1;
			s.heartCount = 3;
			// A count of 100 marks the queue as full, with the three oldest rows set here.
			s.rewardCount = 100;
			s.rewards[0] = new short[] {5, 1, 7, 0, 1, 0};
			s.rewards[1] = new short[] {6, 1, 0, 2, 1, 0};
			s.rewards[2] = new short[] {7, 1, 4, 0, 1, 0};
		});
		start(run, world());
		GameRun.await(() -> log.contains("ﾄﾞﾛﾎﾞｰｼｮｯｶｰ「正義のココロなんて無かった」"));
		stop(run);

		int raid = log.indexOf("ﾄﾞﾛﾎﾞｰｼｮｯｶｰ「Goods A」物色中・・・1000%");
		assertTrue(raid >= 0);
		assertEquals("S：Shocker1がやってきました", log.get(raid + 1));
		assertTrue(log.get(raid + 2).startsWith("場所0 No.1:Goods A "));
		assertTrue(log.indexOf("Rider1とショッカーの戦闘終了") > raid);
		// the thief took every heart, so it finds none the next time
		assertEquals(3, scene.counters[9]);
		assertEquals(0f, scene.getProgress(0), 0f);
		assertTrue(log.indexOf("ﾄﾞﾛﾎﾞｰｼｮｯｶｰ「正義のココロなんて無かった」") > log.indexOf("Rider1とショッカーの戦闘終了"));
		// the rider's reward and the thief's payout each credit the oldest row of the full queue
		assertEquals(7, scene.niboshi);
		assertEquals(2, scene.niboshiSP);
		assertEquals(100, scene.rewardCount);
		assertArrayEquals(new short[] {7, 1, 4, 0, 1, 0}, scene.rewards[0]);
		short[] reward = scene.rewards[98];
		assertEquals(1, reward[0]);
		assertEquals(1, reward[1]);
		assertTrue(reward[2] + reward[3] > 0);
		assertArrayEquals(new short[] {1, 1}, new short[] {scene.rewards[98][4], scene.rewards[99][4]});
		assertEquals("the thief's row is its slot + 1000", 1001, scene.rewards[99][0]);
		assertEquals(1, scene.battleEnded);
		assertEquals(1, scene.battleCount);
		// The battle has ended, so the sprites of rider 1 and shocker 1 are cleared.
		assertNull(scene.riderSprites[1]);
		assertNull(scene.shockerSprites[1]);
	}

	/** Every draw is 0, except the 8% and 4% rolls for a hit count instead of an amount: those never pass. */
	static Random noLuck() {
		return new Random() {
			@Override
			public int nextInt(int bound) {
				// A bound of 100 always gets 99, so any percent roll fails; every other draw gets
				// 0.
				return bound == 100 ? 99 : 0;
			}
		};
	}

	/** Goods A at place 0 and three hearts: shocker 1 (size 30) raids once, rider 1 fights it; the thief's row. */
	short[] raid(GameRun game, int cost, int delay) throws Exception {
		save(s -> {
			s.slotIds[0] = 1;
			s.heartCount = 3;
		});
		// raid runs twice in one test, so the first run's lines are dropped.
		log.clear();
		// Random is set before start so that it covers the first frame.
		game.scene.random = noLuck();
		start(game, world(cost, delay, 50));
		GameRun.await(() -> log.contains("Rider1とショッカーの戦闘終了"));
		stop(game);
		// The thief's row is the one with 1001 in its slot column.
		for (int i = 0; i < game.scene.rewardCount; i++) if (game.scene.rewards[i][0] == 1001) return game.scene.rewards[i];
		throw new AssertionError("no row for the thief");
	}

	@Test
	public void theThiefPaysForTheSizeItLostAtItsCostAndDelay() throws Exception {
		short[] cheap = raid(run, 100, 500);
		// A fresh GameRun gives the second raid its own scene; save writes the file again before
		// it starts.
		short[] dear = raid(new GameRun(), 200, 500);
		// rider 1 stays its 10 ticks from the tick the thief came in, and the thief loses one a tick
		// after that one: 9 of its 30, times its cost, times the delay / 100 / 250
		assertEquals(9 * 100 * 500 / 100 / 250, cheap[2]);
		assertEquals(9 * 200 * 500 / 100 / 250, dear[2]);
		assertEquals(0, cheap[3] + dear[3]);
	}

	@Test
	public void bossesAreAttackedAndFallAndTheHomeBossEndsEveryStay() throws Exception {
		save(s -> {
			s.slotIds[1] = 2;
			// Goods C is placed at the boss places 14 and 15.
			s.slotIds[14] = 3;
			s.slotIds[15] = 3;
		});
		// the boss draws give boss 0, then 1, then 0 ...
		scene.random = new Random(3) {
			int bosses;

			@Override
			public int nextInt(int bound) {
				// Bound 50 draws alternate 0, 1, 0, and so on; all other draws come from the
				// seeded generator.
				return bound == 50 ? bosses++ % 2 : super.nextInt(bound);
			}
		};
		start(run, world());
		GameRun.await(() -> log.contains("→HP[1000→-1000]P[14]") && log.contains("→HP[1000→-1000]P[15]"));
		stop(run);

		assertTrue(log.contains("→HP[5000→3000]P[14]"));
		assertTrue(log.contains("→HP[5000→3000]P[15]"));
		// The attack line comes just before its HP line, so index - 1 picks the attacker.
		int home = log.indexOf("→HP[5000→3000]P[14]") - 1;
		int away = log.indexOf("→HP[5000→3000]P[15]") - 1;
		assertTrue(log.get(home), log.get(home).matches("BB：Rider[13]の攻撃！ \\[Boss0]"));
		assertTrue(log.get(away), log.get(away).matches("BB：Rider[13]の攻撃！ \\[Boss1]"));
		for (int boss = 0; boss <= 1; boss++) {
			assertEquals(0, scene.bosses.hp[boss]);
			assertFalse(scene.bosses.isActive(boss));
			assertTrue(scene.bosses.stats[boss][3] > 0);
			assertNull(scene.bossSprites[boss]);
		}
		// both boss riders are paid (boss rows) and gone
		for (int slot : new int[] {1, 3}) {
			assertEquals(1, row(slot)[5]);
			assertFalse(scene.riders.isActive(slot));
		}
		// The two boss rows differ in column 4.
		assertNotEquals(row(1)[4], row(3)[4]);
		// the fall at place 14 also ended rider 2's battle with shocker 2 at place 1
		assertFalse(scene.riders.isActive(2));
		assertArrayEquals(new short[] {2, 2, 0}, new short[] {row(2)[1], row(2)[4], row(2)[5]});
		assertFalse(scene.shockers.isActive(2));
	}

	@Test
	public void aBossAtPlaceFifteenPaysItsRiderForItsWholeStayAtItsGrowth() throws Exception {
		save(s -> s.slotIds[15] = 3);
		scene.random = noLuck();
		// A growth of 1000 makes the integer steps exact.
		start(run, world(10, 100, 1000));
		GameRun.await(() -> log.contains("→HP[1000→-1000]P[15]"));
		stop(run);

		assertTrue(log.contains("BB：Rider1の攻撃！ [Boss0]"));
		assertFalse(scene.riders.isActive(1));
		// rider 1's 10 ticks at growth 1000: / 250, x1.5 for a boss, and x1.5 for the amount
		assertArrayEquals(new short[] {1, 3, 10 * 1000 / 250 * 150 / 100 * 150 / 100, 0, 0, 1}, row(1));
	}

	@Test
	public void theHundredPercentFlagsTakeRiderZeroAndShockerZeroWithoutARoll() throws Exception {
		save(s -> {
			s.slotIds[0] = 1;
			s.slotIds[1] = 2;
			s.heartCount = 3;
			// Flags 5 and 7 are what take rider 0 and shocker 0 without a roll.
			s.setFlag(5);
			s.setFlag(7);
		});
		start(run, world());
		GameRun.await(() -> scene.riderSprites[0] != null);
		stop(run);

		assertTrue(rider(0, 1));
		assertTrue(log.contains("RS：Rider0がやってきました"));
		assertTrue("flag 5 sets flag 6", scene.isFlagSet(6));
		assertTrue(scene.shockers.isActive(0));
		assertEquals(1, scene.shockers.slots[0][0]);
		// No raid took place, unlike the thief test, where this counter became 3.
		assertEquals(0, scene.counters[9]);
		synchronized (log) {
			for (String line : log) {
				// Neither marker string appears, so no roll or raid ran.
				assertFalse(line, line.contains("判定中") || line.contains("物色中"));
			}
		}
	}

	@Test
	public void theSlotQueuedFirstInItsGroupIsItsPrimary() {
		// slots 5 and 7 join group 0 in that order: orders 1 and 2
		for (int slot : new int[] {5, 7}) {
			// This test does not start the game; it drives the two trackers directly.
			scene.riders.active[slot] = scene.bosses.active[slot] = true;
			scene.riders.assignOrder(slot, 0);
			scene.bosses.assignOrder(slot, 0);
		}
		// Slot 5 was queued first, so it comes back from both lookups even though slot 7 is also
		// in group 0.
		assertEquals(5, scene.riders.findFirstFree());
		assertEquals(5, scene.bosses.findFirstSlot());
	}

	@Test
	public void stateIsSavedOnPauseAndReadBackAtTheNextStart() throws Exception {
		save(s -> {
			s.slotIds[1] = 2;
			s.niboshi = 12;
		});
		// the first start's script also sets flag 20 and register 5
		start(run, world().op(10).u16(20).op(12).u16(5).u32(77));
		GameRun.await(() -> rider(2, 1));
		// Pausing the activity is what writes the save file read below.
		run.app.pause();
		// renderReady clearing shows the pause has reached the render side before the loop is
		// stopped.
		GameRun.await(() -> !scene.renderReady);
		stop(run);
		byte[] saved = Files.readAllBytes(saveFile().toPath());

		GameRun second = new GameRun();
		GameScene next = second.scene;
		// No script is run, so every checked value must come from the file the first run wrote.
		start(second, null);
		stop(second);
		assertTrue(next.isFlagSet(20));
		assertEquals(77, next.dataRegs[5]);
		assertEquals(2, next.slotIds[1]);
		assertEquals(12, next.niboshi);
		assertTrue(next.riders.isActive(2));
		assertEquals(1, next.riders.state[2][0]);
		assertTrue(next.shockers.isActive(2));
		byte[] read = new byte[saved.length];
		// Saving the loaded scene must give back exactly the bytes on disk.
		next.saveValues(read, true);
		assertArrayEquals(saved, read);
	}
}
