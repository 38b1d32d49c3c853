package app.game;

import static java.nio.charset.StandardCharsets.UTF_8;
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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.khronos.opengles.FakeGl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.anim.GestureTracker;
import app.anim.LogBuffer;
import solrevex.toei.GActivity;

/**
 * J27/J28: the game started as the app starts it, its init script and save made here, the render
 * loop on the renderer stand-in. Goods A (item 1) draws group 10: rider 1 and shocker 1; goods B
 * (item 2) group 11: rider 2 and shocker 2; goods C (item 3) is for boss places. Riders 0 and
 * shocker 0 are only taken by the "100%" flags 5 and 7; riders 1 and 3 fight bosses 0 and 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
	final ActivityController<GActivity> controller = Robolectric.buildActivity(GActivity.class).setup();
	final GameScene scene = controller.get().mainView;
	final List<String> log = Collections.synchronizedList(new ArrayList<>());
	final Map<String, byte[]> files = new HashMap<>();
	Thread loop;

	/** Big-endian script bytes: s 2-byte values, b bytes, t strings (u16 length and UTF-8). */
	static final class Bytes {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes s(int... v) {
			for (int x : v) {
				out.write(x >> 8);
				out.write(x);
			}
			return this;
		}

		Bytes b(int... v) {
			for (int x : v) out.write(x);
			return this;
		}

		Bytes t(String... v) {
			for (String x : v) {
				byte[] u = x.getBytes(UTF_8);
				s(u.length);
				out.write(u, 0, u.length);
			}
			return this;
		}

		Bytes z(int n) {
			return s(new int[n]);
		}

		Bytes add(byte[] bytes) {
			out.write(bytes, 0, bytes.length);
			return this;
		}
	}

	/** A block whose one section ENTRY_00_INIT runs code and then ends its track (op 1). */
	static byte[] init(Bytes code) {
		byte[] body = code.s(1).out.toByteArray();
		return new Bytes().b(1).add("ENTRY_00_INIT\n".getBytes(UTF_8)).s(0, 7, 2 + body.length).s(0).add(body).out.toByteArray();
	}

	static void rider(Bytes d, int id, int duration, int match10, int match11, int drop, int attack) {
		d.s(id).t("Rider" + id, "").s(0, 0, id + 1, 50, 0, duration).z(18).s(100, 0, 0, 0, 0, 0)
				.b(match10, match11, drop, drop, attack, attack);
	}

	static void shocker(Bytes d, int id, int hit10, int hit11) {
		d.s(id, 1).t("Shocker" + id, "sheet").s(0, id, 30, 10, 100, 0).z(18).s(hit10, hit11);
	}

	/** Op 1000 types 2, 1 and 11: the goods and their groups, the riders, the shockers and bosses. */
	static Bytes world() {
		Bytes d = new Bytes().s(1000, 2);
		String[] goods = {"Goods A", "Goods B", "Goods C"};
		for (int item = 1; item <= 3; item++) d.s(item).t(goods[item - 1]).s(100).t("", "").b(0).s(0).b(0, 0);
		d.s(-1);
		for (int item = 1; item <= 3; item++) d.s(9 + item, item, 0, 0, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0);
		d.s(-1, 0, 0, -1);
		d.s(1000, 1).s(0, 1, -1).s(10, 11, -1).z(8).s(100, 100).s(100, 100, -1);
		rider(d, 0, 10, 0, 0, 0, 0);
		rider(d, 1, 10, 10, 0, 10, 96);
		rider(d, 2, 100, 0, 10, 0, 0);
		rider(d, 3, 10, 0, 0, 10, 96);
		d.s(-1);
		d.s(1000, 11);
		for (int id = 0; id <= 3; id++) d.s(id).t("T", "rider");
		d.s(-1).s(10, 11, -1).z(10).s(100, 100, -1);
		shocker(d, 0, 0, 0);
		shocker(d, 1, 1000, 0);
		shocker(d, 2, 0, 1000);
		d.s(-1);
		for (int id = 0; id <= 1; id++) d.s(id).t("Boss" + id, "sheet").s(0, id, 0, 0, 0, 0, 5).z(18);
		return d.s(-1, -1);
	}

	static byte[] archive(byte[]... entries) {
		Bytes head = new Bytes().s(0, 0, entries.length);
		int at = 0;
		for (byte[] e : entries) {
			head.s(at >> 16, at, 0, e.length);
			at += e.length;
		}
		byte[] out = head.out.toByteArray();
		GestureTracker.writeInt(at, out, 0, 4);
		Bytes all = new Bytes().add(out);
		for (byte[] e : entries) all.add(e);
		return all.out.toByteArray();
	}

	static byte[][] times(int n, byte[] entry) {
		byte[][] all = new byte[n][];
		for (int i = 0; i < n; i++) all[i] = entry;
		return all;
	}

	/**
	 * Writes the save that setup gives a blank scene, and serves the init script and the archives
	 * (rider: sheet and animation; sheet: 26 images; anm_shocker and anm_boss: 26 animations of one
	 * 32x32 piece) by name.
	 */
	void save(Consumer<GameScene> setup) throws Exception {
		GameScene blank = new GameScene(controller.get());
		setup.accept(blank);
		byte[] data = new byte[blank.saveValues(null, true)];
		blank.saveValues(data, true);
		Files.write(saveFile().toPath(), data);
	}

	File saveFile() {
		return new File(controller.get().getFilesDir(), GameScene.SAVE_TITLE + ".sav");
	}

	/** Starts scene's render loop on its own thread, the init script running code. */
	void start(GameScene scene, Bytes code) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// gaps/engine.md's plainest layout (as GestureTrackerTest's): one 32x32 piece, one 1-frame animation
		int[] layout = {1, 0, 0, 32, 32, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1};
		byte[] anim = new byte[layout.length];
		for (int i = 0; i < anim.length; i++) anim[i] = (byte) layout[i];
		files.put("evt00_data", init(code));
		files.put("rider", archive(png.toByteArray(), anim));
		files.put("sheet", archive(times(26, png.toByteArray())));
		files.put("anm_shocker", archive(times(26, anim)));
		files.put("anm_boss", files.get("anm_shocker"));
		scene.log = new LogBuffer() {
			@Override
			public void append(String line) {
				log.add(line);
			}
		};
		scene.initEgl();
		GestureTracker served = new GestureTracker(scene.getContext(), 30) {
			@Override
			public byte[] loadBytes(String name) {
				return files.containsKey(name) ? files.get(name) : super.loadBytes(name);
			}
		};
		served.gl = scene.gameSystem.gl;
		served.head = scene.gameSystem.head;
		served.tail = scene.gameSystem.tail;
		served.nodes = scene.gameSystem.nodes;
		scene.gameSystem = served;
		scene.surfaceChanged(scene.getHolder(), 0, 640, 960);
		loop = new Thread(scene);
		loop.start();
	}

	void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	void stop(GameScene scene) throws InterruptedException {
		scene.running = false;
		loop.join();
		synchronized (log) {
			for (String line : log) assertFalse(line, line.startsWith("■Error"));
		}
	}

	boolean rider(int slot, int place) {
		return scene.albumData.isActive(slot) && scene.albumData.state[slot][0] == place;
	}

	/** The first queued reward row whose slot column is slot. */
	short[] row(int slot) {
		for (int i = 0; i < scene.frameCounter2; i++) if (scene.animFrames[i][0] == slot) return scene.animFrames[i];
		throw new AssertionError("no reward row for " + slot);
	}

	@Test
	public void twoRidersVisitTwoPlacedGoodsAndAnEmptyPlaceStaysEmpty() throws Exception {
		save(s -> {
			s.slotIds[1] = 1;
			s.slotIds[2] = 2;
		});
		start(scene, world());
		until(() -> scene.sprites2[1] != null && scene.sprites2[2] != null);
		stop(scene);

		assertTrue(log.containsAll(List.of("S：Shocker1がやってきました", "S：Shocker2がやってきました",
				"RS：Rider1がやってきました", "場所1 No.1:Goods A", "RS：Rider2がやってきました", "場所2 No.2:Goods B")));
		assertTrue(rider(1, 1) && rider(2, 2));
		assertEquals(1, scene.slotTable.slots[1][0]);
		assertEquals("each rider fights the shocker at its place", 1, scene.albumData.state[1][9]);
		assertEquals(2, scene.albumData.state[2][9]);
		// place 3 has no goods: neither a shocker nor a rider comes
		assertFalse(scene.slotTable.playShockerEffect(3, false));
		assertFalse(scene.albumData.isKindPresent(3, 0));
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
			s.frameCounter2 = 100;
			s.animFrames[0] = new short[] {5, 1, 7, 0, 1, 0};
			s.animFrames[1] = new short[] {6, 1, 0, 2, 1, 0};
			s.animFrames[2] = new short[] {7, 1, 4, 0, 1, 0};
		});
		start(scene, world());
		until(() -> log.contains("ﾄﾞﾛﾎﾞｰｼｮｯｶｰ「正義のココロなんて無かった」"));
		stop(scene);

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
		assertEquals(100, scene.frameCounter2);
		assertArrayEquals(new short[] {7, 1, 4, 0, 1, 0}, scene.animFrames[0]);
		short[] reward = scene.animFrames[98];
		assertEquals(1, reward[0]);
		assertEquals(1, reward[1]);
		assertTrue(reward[2] + reward[3] > 0);
		assertArrayEquals(new short[] {1, 1}, new short[] {scene.animFrames[98][4], scene.animFrames[99][4]});
		assertEquals("the thief's row is its slot + 1000", 1001, scene.animFrames[99][0]);
		assertEquals(1, scene.animCounterB);
		assertEquals(1, scene.cursorY);
		assertNull(scene.sprites2[1]);
		assertNull(scene.effectSprites[1]);
	}

	@Test
	public void bossesAreAttackedAndFallAndTheHomeBossEndsEveryStay() throws Exception {
		save(s -> {
			s.slotIds[1] = 2;
			s.slotIds[14] = 3;
			s.slotIds[15] = 3;
		});
		// the boss draws give boss 0, then 1, then 0 ...
		scene.random = new Random(3) {
			int bosses;

			@Override
			public int nextInt(int bound) {
				return bound == 50 ? bosses++ % 2 : super.nextInt(bound);
			}
		};
		start(scene, world());
		until(() -> log.contains("→HP[1000→-1000]P[14]") && log.contains("→HP[1000→-1000]P[15]"));
		stop(scene);

		assertTrue(log.contains("→HP[5000→3000]P[14]"));
		assertTrue(log.contains("→HP[5000→3000]P[15]"));
		int home = log.indexOf("→HP[5000→3000]P[14]") - 1;
		int away = log.indexOf("→HP[5000→3000]P[15]") - 1;
		assertTrue(log.get(home), log.get(home).matches("BB：Rider[13]の攻撃！ \\[Boss0]"));
		assertTrue(log.get(away), log.get(away).matches("BB：Rider[13]の攻撃！ \\[Boss1]"));
		for (int boss = 0; boss <= 1; boss++) {
			assertEquals(0, scene.partyData.hp[boss]);
			assertFalse(scene.partyData.isActive(boss));
			assertTrue(scene.partyData.stats[boss][3] > 0);
			assertNull(scene.cards[boss]);
		}
		// both boss riders are paid (boss rows) and gone
		for (int slot : new int[] {1, 3}) {
			assertEquals(1, row(slot)[5]);
			assertFalse(scene.albumData.isActive(slot));
		}
		assertNotEquals(row(1)[4], row(3)[4]);
		// the fall at place 14 also ended rider 2's battle with shocker 2 at place 1
		assertFalse(scene.albumData.isActive(2));
		assertArrayEquals(new short[] {2, 2, 0}, new short[] {row(2)[1], row(2)[4], row(2)[5]});
		assertFalse(scene.slotTable.isActive(2));
	}

	@Test
	public void theHundredPercentFlagsTakeRiderZeroAndShockerZeroWithoutARoll() throws Exception {
		save(s -> {
			s.slotIds[0] = 1;
			s.slotIds[1] = 2;
			s.heartCount = 3;
			s.setFlag(5);
			s.setFlag(7);
		});
		start(scene, world());
		until(() -> scene.sprites2[0] != null);
		stop(scene);

		assertTrue(rider(0, 1));
		assertTrue(log.contains("RS：Rider0がやってきました"));
		assertTrue("flag 5 sets flag 6", scene.isFlagSet(6));
		assertTrue(scene.slotTable.isActive(0));
		assertEquals(1, scene.slotTable.slots[0][0]);
		assertEquals(0, scene.counters[9]);
		synchronized (log) {
			for (String line : log) {
				assertFalse(line, line.contains("判定中") || line.contains("物色中"));
			}
		}
	}

	@Test
	public void stateIsSavedOnPauseAndReadBackAtTheNextStart() throws Exception {
		save(s -> {
			s.slotIds[1] = 2;
			s.niboshi = 12;
		});
		// the first start's script also sets flag 20 and register 5
		start(scene, world().s(10, 20).s(12, 5, 0, 77));
		until(() -> rider(2, 1));
		controller.pause();
		until(() -> !scene.renderReady);
		stop(scene);
		byte[] saved = Files.readAllBytes(saveFile().toPath());

		GameScene next = Robolectric.buildActivity(GActivity.class).setup().get().mainView;
		start(next, new Bytes());
		until(() -> !next.flashing);
		stop(next);
		assertTrue(next.isFlagSet(20));
		assertEquals(77, next.bannerOffsets[5]);
		assertEquals(2, next.slotIds[1]);
		assertEquals(12, next.niboshi);
		assertTrue(next.albumData.isActive(2));
		assertEquals(1, next.albumData.state[2][0]);
		assertTrue(next.slotTable.isActive(2));
		byte[] read = new byte[saved.length];
		next.saveValues(read, true);
		assertArrayEquals(saved, read);
	}
}
