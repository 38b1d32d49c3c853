/*
 * Tests GestureTracker's slot archives and save files. archive() builds a slot archive byte by
 * byte with GestureTracker.writeInt. The first test serves that archive through an overridden
 * loadBytes and borrows a TestView tracker's gl and node list so images can be uploaded. It then
 * checks the decoded image and the layout entry AnimSprite reads. The second test writes a .sav
 * file, reads it back, and checks that a missing save is created as zeros.
 */
package app.anim;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureTrackerTest {
	final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

	/** The plainest layout: one 4x2 sheet rectangle, one box, one piece, one 1-frame animation. */
	static final int[] LAYOUT = {1, 0, 0, 4, 2, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1};

	/** A slot archive: u32 payload size, u16 count, (u32 offset, u32 length) per entry, then the entries. */
	static byte[] archive(byte[]... entries) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// The header is 6 bytes of size and count plus 8 per entry. Each offset is taken from the
		// payload's size before that entry is appended, so offsets count from the payload's start,
		// not the file's. For entries of 100 and 44 bytes they are 0 and 100.
		byte[] head = new byte[6 + 8 * entries.length];
		for (int i = 0; i < entries.length; i++) {
			GestureTracker.writeInt(payload.size(), head, 6 + 8 * i, 4);
			GestureTracker.writeInt(entries[i].length, head, 10 + 8 * i, 4);
			payload.write(entries[i], 0, entries[i].length);
		}
		// The total payload size can only be written once every entry is in, and the entry count
		// takes a 2-byte field.
		GestureTracker.writeInt(payload.size(), head, 0, 4);
		GestureTracker.writeInt(entries.length, head, 4, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head, 0, head.length);
		out.write(payload.toByteArray(), 0, payload.size());
		return out.toByteArray();
	}

	@Test
	public void slotArchiveGivesAnImageAndAnAnimationLayout() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] layout = new byte[LAYOUT.length];
		for (int i = 0; i < layout.length; i++) layout[i] = (byte) LAYOUT[i];
		byte[] file = archive(png.toByteArray(), layout);
		TestView v = new TestView(activity);
		v.initEgl();
		// the archive is served as the resource anm_test would be
		GestureTracker t = new GestureTracker(activity, 30) {
			@Override
			public byte[] loadBytes(String name) {
				return name.equals("anm_test") ? file : null;
			}
		};
		// Copying the view tracker's gl and node links lets this tracker upload textures into the
		// same node list.
		t.gl = v.gameSystem.gl;
		t.head = v.gameSystem.head;
		t.tail = v.gameSystem.tail;
		t.nodes = v.gameSystem.nodes;

		// A name for which loadBytes returns null makes loadSlot return false.
		assertFalse(t.loadSlot(4, "anm_none"));
		assertTrue(t.loadSlot(5, "anm_test"));
		// The archive's two entries become the slot's two frames: entry 0 is decoded as an image,
		// and entry 1 is handed back as its raw bytes.
		assertEquals(2, t.frameCounts[5]);
		Glyph g = t.decodeSlot(5, 0);
		assertEquals(20, g.width);
		assertEquals(10, g.height);
		assertTrue(g.textureId != 0);
		assertTrue(g.nodeIndex > 0);
		assertArrayEquals(layout, t.getFrameBytes(5, 1));

		AnimSprite s = new AnimSprite(t);
		// AnimSprite reads the layout from offset 0, so the one 4x2 rectangle comes back as its
		// points and as the frame-0 bounds.
		assertTrue(s.load(t.getFrameBytes(5, 1), 0));
		assertArrayEquals(new short[] {0, 0, 4, 2}, s.data.points);
		assertArrayEquals(new short[] {0}, s.data.frameMap);
		assertEquals(1, s.data.frameDurations[0]);
		assertEquals(new Rect(0, 0, 4, 2), s.getBounds(0, 0, 0));
		// right after a state change the counter is still -1: no box yet
		assertNull(s.getBounds(0, -1, 0));
	}

	@Test
	public void saveIsWrittenAndReadBackAndAMissingSaveReadsAsZeros() {
		GestureTracker t = new GestureTracker(activity, 30);
		// The file is the name plus ".sav" in the files dir. Four bytes, including the negative
		// one, give a 4-byte file.
		assertTrue(t.writeSave("game", new byte[] {1, 2, 3, -4}));
		assertEquals(4, new File(activity.getFilesDir(), "game.sav").length());
		byte[] back = new byte[4];
		assertTrue(t.readSave("game", back, false));
		assertArrayEquals(new byte[] {1, 2, 3, -4}, back);

		byte[] none = {9, 9, 9};
		// With the third argument true, a missing save still reads as true: the buffer is cleared
		// to zeros and a file of the buffer's length is created.
		assertTrue(t.readSave("none", none, true));
		assertArrayEquals(new byte[3], none);
		assertEquals(3, new File(activity.getFilesDir(), "none.sav").length());
	}
}
