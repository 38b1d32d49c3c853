/*
 * Tracks up to five touch pointers in parallel arrays indexed by a slot key from 0 to 4, turning
 * begin, move and end events into click, hold and move flags, and offering rectangle and swipe
 * queries that store the matching slot in currentIndex. It also owns OpenGL textures for Glyph
 * objects, linking each one into a doubly linked list of CacheNode entries between head and tail
 * so they can all be deleted or re-uploaded together. The constructor sets neither gl nor nodes,
 * head and tail, so these must be assigned before any texture method runs. Packed resources load
 * into 68 frame slots whose entries can be decoded into textures, and static helpers read and
 * write big-endian integers and length-prefixed strings for the private save files.
 */
package app.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class GestureTracker {

	// Current item
	public int	currentIndex;

	public static final int[][] COLORS = {{0, 120, 255}, {255, 60, 60}, {200, 180, 0}, {0, 255, 90}};
	/**
	 * Press time in milliseconds per slot; 0 marks a slot that is not down, and every hit, swipe
	 * and pair query skips such slots.
	 */
	public long[]	downTimes;
	public int[] startX;
	public int[] startY;
	public int[] curX;
	public int[] curY;
	public int[]	prevX;
	public int[]	prevY;
	public int keysPressed;
	public int keysHeld;
	public int mode;
	/**
	 * Only entries 0 and 1 are written, by endTouch: the press time and the release time of the
	 * latest release within 1600 ms.
	 */
	public long[] tapTimes;
	public boolean enabled;
	/**
	 * Pointer id per slot, or -1 when the slot is free; moveTouch, endTouch and cancelTouch ignore
	 * free slots.
	 */
	public int[] touchIds;
	public boolean[] clicked;
	public boolean[] swiped;
	public boolean[] pinched;
	public boolean[] moved;
	public boolean[] held;
	public int[] clickX;
	public int[] clickY;
	/**
	 * Running sum of per-event deltas, which telescopes to current minus start: press at x=10,
	 * moves to 25 then 40 gives 15+15=30.
	 */
	public int[] totalDx;
	public int[] totalDy;
	/**
	 * Filled by hasTwoTouches with the two lowest-numbered down slots; on a false result it may
	 * hold partial or earlier values.
	 */
	public int[] activePair;
	public boolean keyChanged;
	public int recordCount;
	public float scale;
	public GL10 gl;
	public String	log;
	public int[][][] trails;
	public int[]	trailColors;
	public int trailCount;
	/**
	 * Up to 256 rows of {type, x, y, width, height}, appended by recordInput when debug is on:
	 * type 0 from hitAny and checkTouch, 1 from hitTestClick, 3 from hitTestDown.
	 */
	public int[][] recordLog;

	public void releaseImage(Glyph g) {
		if (g == null) {
			return;
		}
		if (g.textureId != 0) {
			int[] del = new int[1];
			del[0] = g.textureId;
			gl.glDeleteTextures(1, del, 0);
		}
		// Unlinking reads prev and next, which are non-null only while the node sits between head
		// and tail as addImage leaves it.
		if (g.nodeIndex >= 0) {
			nodes[g.nodeIndex].glyph = null;
			nodes[g.nodeIndex].prev.next = nodes[g.nodeIndex].next;
			nodes[g.nodeIndex].next.prev = nodes[g.nodeIndex].prev;
			nodes[g.nodeIndex].prev = null;
			nodes[g.nodeIndex].next = null;
			g.nodeIndex = 0;
		}
		g.release();
	}

	public boolean gestureHit[];

	/**
	 * Concatenates resource name, then name_p_1, name_p_2 and so on, looking each up as drawable
	 * and then raw, until one is missing; returns null if the first part is missing. Two parts of
	 * 1000 and 500 bytes give 1500 bytes.
	 */
	public byte[] loadBytes(String name) {
		InputStream is = null;
		byte[] ret = null;
		for (int p = 0;; p++) {
			try {
				int resId = context.getResources().getIdentifier(name + (p > 0 ? ("_p_" + p) : ""), "drawable", context.getPackageName());
				if (resId == 0) {
					resId = context.getResources().getIdentifier(name + (p > 0 ? ("_p_" + p) : ""), "raw", context.getPackageName());
				}
				if (resId == 0) {
					break;
				}
				is = context.getResources().openRawResource(resId);
				// available() is taken as the whole part length; a zero-length part returns null
				// and drops any parts already joined.
				int len = is.available();
				if (len <= 0) {
					is.close();
					return null;
				}
				byte[] buff = new byte[len];
				// read in chunks of at most 307200 bytes
				for (int off = 0; off < len;) {
					int chunk = 307200;
					if (off + 307200 > len) {
						chunk = len - off;
					}
					// A short read advances off by only l bytes; -1 ends the loop and leaves the
					// rest of buff zeroed.
					int l = is.read(buff, off, chunk);
					if (l < 0) {
						break;
					}
					off += l;
				}
				is.close();
				if (p > 0) {
					byte[] tmp = new byte[ret.length + len];
					System.arraycopy(ret, 0, tmp, 0, ret.length);
					System.arraycopy(buff, 0, tmp, ret.length, len);
					len = tmp.length;
					ret = new byte[len];
					System.arraycopy(tmp, 0, ret, 0, len);
				} else {
					ret = buff;
				}
			} catch (Exception e) {
				break;
			}
		}
		try {
			is.close();
		} catch (Exception e) {

		}
		return ret;
	}

	public boolean loadSlot(int slot, String name) {
		byte[] data = loadBytes(name);
		if (data == null) {
			return false;
		}
		clearSlot(slot);
		// The declared size fixes frameData's length, so it must be at least data.length minus the
		// header or the copy below throws.
		frameSizes[slot] = readInt(data, 0, 4);
		frameData[slot] = new byte[frameSizes[slot]];
		frameCounts[slot] = readInt(data, 4, 2) & 0xffff;
		frameRects[slot] = new int[frameCounts[slot]][2];
		// header: 4-byte size, 2-byte count, then an 8-byte offset/length pair per frame
		for (int i = 0; i < frameCounts[slot]; i++) {
			int pos = i * 8 + 6;
			frameRects[slot][i][0] = readInt(data, pos, 4);
			frameRects[slot][i][1] = readInt(data, pos + 4, 4);
		}
		// Frame offsets are relative to the bytes after this header; three frames give a header of
		// 3*8+6 = 30 bytes.
		int header = frameCounts[slot] * 8 + 6;
		System.arraycopy(data, header, frameData[slot], 0, data.length - header);
		System.gc();
		return true;
	}

	/**
	 * Splits data on "%r" into parts, the last piece keeping the remainder, and fills unused
	 * entries with "". "a%rb" into three parts gives {"a","b",""} and returns 2; with more markers
	 * than parts, the text after the last filled part is dropped.
	 */
	public static int splitParts(String data, String[] parts) {
		int p = 0;
		for (; p < parts.length; p++) {
			int cut = data.indexOf("%r");
			if (cut < 0) {
				parts[p] = data;
				p++;
				break;
			}
			parts[p] = data.substring(0, cut);
			data = data.substring(cut + 2);
		}
		for (int v = p; v < parts.length; v++) {
			parts[v] = "";
		}
		return p;
	}

	/**
	 * Each pass rescans from index 0, so pattern must be non-empty and must not occur in
	 * replacement, or the loop never ends.
	 */
	public static String replaceAll(String source, String pattern, String replacement) {
		for (;;) {
			int index = source.indexOf(pattern);
			if (index < 0) {
				break;
			}
			source = source.substring(0, index) + replacement + source.substring(index + pattern.length());
		}
		return source;
	}

	/**
	 * Big-endian unsigned read of len bytes: {0x01,0x02} with len 2 gives 258; with len 4 a set
	 * top bit yields a negative int.
	 */
	public static int readInt(byte[] data, int index, int len) {
		int ret = 0;
		for (int i = 0; i < len; i++) {
			ret = (ret << 8) + Math.abs(data[i + index] & 0xff);
		}
		return ret;
	}

	public static long readLong(byte[] data, int index, int len) {
		long ret = 0;
		for (int i = 0; i < len; i++) {
			ret = (ret << 8) + Math.abs(data[i + index] & 0xff);
		}
		return ret;
	}

	/**
	 * Layout is a 2-byte length then that many bytes, decoded with the platform default charset; a
	 * length of 0 or over max gives null.
	 */
	public static String readString(byte[] data, int off, int max) {
		int len = readInt(data, off, 2);
		if (len <= 0) {
			return null;
		}
		if (len > max) {
			return null;
		}
		byte[] buff = new byte[len];
		System.arraycopy(data, off + 2, buff, 0, buff.length);
		return new String(buff);
	}

	/**
	 * Writes the low len bytes of value big-endian and returns len so callers can advance their
	 * offset; 258 with len 2 writes 0x01, 0x02.
	 */
	public static int writeInt(int value, byte[] data, int index, int len) {
		for (int i = 0; i < len; i++) {
			data[i + index] = (byte) ((value >> (8 * (len - (i + 1)))) & 0xff);
		}
		return len;
	}

	public static int writeLong(long value, byte[] data, int index, int len) {
		for (int i = 0; i < len; i++) {
			data[i + index] = (byte) ((value >> (8 * (len - (i + 1)))) & 0xffL);
		}
		return len;
	}

	/**
	 * Null or empty writes length 0, which readString reads back as null. Longer text is cut by
	 * bytes to fit max: a 10-byte string with max 8 writes 6 bytes and returns 8, and a cut can
	 * split a multi-byte character.
	 */
	public static int writeString(String str, byte[] data, int off, int max) {
		if (str == null || str.equals("")) {
			writeInt(0, data, off, 2);
			return 2;
		}
		byte[] buff = str.getBytes();
		int len = buff.length;
		if (len + 2 > max) {
			len = max - 2;
		}
		writeInt(len, data, off, 2);
		System.arraycopy(buff, 0, data, off + 2, len);
		return len + 2;
	}

	public byte[][] frameData;
	public int[] frameCounts;
	public int[][][] frameRects;
	public int[] frameSizes;
	public Context context;
	public boolean debug=false;

	public GestureTracker(Context context, float scale) {
		touchIds = new int[5];
		clicked = new boolean[5];
		moved = new boolean[5];
		held = new boolean[5];
		gestureHit = new boolean[5];
		swiped = new boolean[5];
		pinched = new boolean[5];
		downTimes = new long[5];
		startX = new int[5];
		startY = new int[5];
		curX = new int[5];
		curY = new int[5];
		prevX = new int[5];
		prevY = new int[5];
		clickX = new int[5];
		clickY = new int[5];
		currentIndex = 0;
		totalDx = new int[5];
		totalDy = new int[5];
		this.scale = 20;
		tapTimes = new long[5];
		enabled = true;
		activePair = new int[2];
		recordLog = new int[256][5];
		trails = new int[256][][];
		trailColors = new int[256];

		// All five slots start free.
		for (int i = 0; i < 5; i++) {
			touchIds[i] = -1;
		}
		frameData = new byte[68][];
		frameCounts = new int[68];
		frameRects = new int[68][][];
		frameSizes = new int[68];
		this.context = context;
		this.scale = scale;
		random = new Random();
		// Seeded from the clock, so sequences differ between runs.
		random.setSeed(System.currentTimeMillis());
		mode = 2;
	}

	/**
	 * Scans from index 1 for the first node without a glyph, so index 0 is never handed out;
	 * returns -1 when slots 1 to 767 are all taken, otherwise links the node just before tail.
	 */
	public final int addImage(Glyph g) {
		int free = 1;
		while (free < 768 && nodes[free].glyph != null) {
			free++;
		}
		if (free >= 768) {
			return -1;
		}
		nodes[free].prev = tail.prev;
		tail.prev.next = nodes[free];
		nodes[free].next = tail;
		tail.prev = nodes[free];
		nodes[free].glyph = g;
		return free;
	}

	/**
	 * getIdentifier yields 0 for an unknown name; the resource id is kept so reuploadAll can
	 * rebuild the texture.
	 */
	public Glyph loadImageByName(String name) {
		int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		Glyph g = new Glyph();
		loadTexture(g, resId, true);
		g.nodeIndex = addImage(g);
		return g;
	}
	public Random random;

	/**
	 * Deletes every linked texture but leaves the nodes linked and each textureId unchanged; each
	 * linked node has a glyph because addImage sets it.
	 */
	public void releaseAll() {
		CacheNode cur = head;
		for (;;) {
			cur = cur.next;
			if (cur == tail) {
				break;
			}
			if (cur.glyph.textureId != 0) {
				int[] del = new int[1];
				del[0] = cur.glyph.textureId;
				gl.glDeleteTextures(1, del, 0);
				continue;
			}
		}
	}

	/**
	 * Current horizontal distance between the first two down slots, or -1 with fewer than two.
	 */
	public int getDeltaX() {
		if (!hasTwoTouches()) {
			return -1;
		}
		return Math.abs(curX[activePair[0]] - curX[activePair[1]]);
	}

	public int getDeltaY() {
		if (!hasTwoTouches()) {
			return -1;
		}
		return Math.abs(curY[activePair[0]] - curY[activePair[1]]);
	}

	/**
	 * Same pair measured at press positions, so it can be compared with getDeltaX for a two-finger
	 * gesture.
	 */
	public int getSpanX() {
		if (!hasTwoTouches()) {
			return -1;
		}
		return Math.abs(startX[activePair[0]] - startX[activePair[1]]);
	}

	public int getSpanY() {
		if (!hasTwoTouches()) {
			return -1;
		}
		return Math.abs(startY[activePair[0]] - startY[activePair[1]]);
	}

	/**
	 * Copies frame index out of the slot using its stored offset and length; null when the slot is
	 * empty or index is past the frame count.
	 */
	public byte[] getFrameBytes(int frame, int index) {
		if (frameData[frame] == null) {
			return null;
		}
		if (index >= frameCounts[frame]) {
			return null;
		}
		byte[] buff = new byte[frameRects[frame][index][1]];
		System.arraycopy(frameData[frame], frameRects[frame][index][0], buff, 0, frameRects[frame][index][1]);
		return buff;
	}

	/**
	 * Serpentine order: even column blocks keep the row, odd ones reverse it. With rows=4, col 5
	 * gives row 1, v=1, result 4-1-1=2; col 2 gives 2.
	 */
	public int flipIndex(int col, int rows) {
		int row = col % rows;
		int v = (col / rows) % 2;
		return v * (rows - 1 - row) + (1 - v) * row;
	}

	/**
	 * The decoded and copied bitmaps are both freed and pixels cleared, so reuploadAll can rebuild
	 * this glyph only from resourceId, and only when reloadable is true.
	 */
	public final void loadTexture(Glyph g, int resId, boolean reloadable) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		g.loadBitmap(bmp);
		bmp.recycle();
		g.textureId = uploadTexture(g.bitmap);
		g.resourceId = reloadable ? resId : 0;
		g.pixels = null;
		g.bitmap.recycle();
		g.bitmap = null;
	}

	/**
	 * Generates a texture name, binds it on unit 0 with linear filtering and edge clamping, and
	 * leaves it bound; needs gl set and the GL thread.
	 */
	public int uploadTexture(Bitmap bmp) {
		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		gl.glActiveTexture(gl.GL_TEXTURE0);
		gl.glBindTexture(gl.GL_TEXTURE_2D, textureIds[0]);
		GLUtils.texImage2D(gl.GL_TEXTURE_2D, 0, bmp, 0);
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);
		return textureIds[0];
	}

	public void reuploadAll() {
		// Rebuilds every cached texture, for example after the GL context is recreated. It tries,
		// in order: a kept bitmap, then the kept encoded bytes, then the resource id stored in
		// resourceId. A glyph with none of these gets no new texture.
		CacheNode cur = head;
		for (;;) {
			cur = cur.next;
			if (cur == tail) {
				break;
			}
			if (cur.glyph.bitmap != null) {
				cur.glyph.textureId = uploadTexture(cur.glyph.bitmap);
			} else if (cur.glyph.pixels != null) {
				Bitmap bmp = BitmapFactory.decodeByteArray(cur.glyph.pixels, 0, cur.glyph.pixels.length);
				cur.glyph.loadBitmap(bmp);
				bmp.recycle();
				cur.glyph.textureId = uploadTexture(cur.glyph.bitmap);
				// pixels is kept while the bitmap is freed, so the next rebuild decodes again.
				cur.glyph.bitmap.recycle();
				cur.glyph.bitmap = null;
			} else if (cur.glyph.resourceId != 0) {
				loadTexture(cur.glyph, cur.glyph.resourceId, true);
			}
		}
	}

	public CacheNode[] nodes;
	public CacheNode head;
	public CacheNode tail;

	public void clearSlot(int slot) {
		frameData[slot] = null;
		frameCounts[slot] = 0;
		frameRects[slot] = null;
		frameSizes[slot] = 0;
	}

	/**
	 * key is the slot chosen by the caller; log restarts here, so it traces only the latest
	 * gesture. Earlier click, held and moved flags are not cleared.
	 */
	public void beginTouch(int key, int fingerId, int x, int y) {
		log = "Began";
		touchIds[key] = fingerId;
		startX[key] = x;
		startY[key] = y;
		prevX[key] = x;
		prevY[key] = y;
		curX[key] = x;
		curY[key] = y;
		totalDx[key] = 0;
		totalDy[key] = 0;
		downTimes[key] = System.currentTimeMillis();
	}

	/**
	 * Frees the slot without setting any gesture flag.
	 */
	public void cancelTouch(int key) {
		if (touchIds[key] < 0) {
			return;
		}
		log += " Cancel";
		touchIds[key] = -1;
		downTimes[key] = 0;
	}

	public synchronized void endTouch(int key, int x, int y) {
		if (touchIds[key] < 0) {
			return;
		}
		log += " End";
		// The click test uses the last moved position, not the release point, which is only
		// stored. Press at (100,100), last move (130,90), release at (200,200) within 1400 ms:
		// offsets 30 and 10 are under 64, so a click at (200,200).
		if (System.currentTimeMillis() - downTimes[key] < 1400) {
			if (Math.abs(curX[key] - startX[key]) < 64 && Math.abs(curY[key] - startY[key]) < 64) {
				clicked[key] = true;
				clickX[key] = x;
				clickY[key] = y;
				log += " Click";
			}
		}
		prevX[key] = curX[key];
		prevY[key] = curY[key];
		curX[key] = x;
		curY[key] = y;
		totalDx[key] += (curX[key] - prevX[key]);
		totalDy[key] += (curY[key] - prevY[key]);
		// held is set for releases under 1600 ms after the press.
		if (System.currentTimeMillis() - downTimes[key] < 1600) {
			held[key] = true;
			tapTimes[0] = downTimes[key];
			tapTimes[1] = System.currentTimeMillis();
		}

		if (System.currentTimeMillis() - downTimes[key] < 1400) {
			// Compared with the press point after the release position is stored, so the release
			// point counts as movement.
			if (curX[key] != startX[key] || curY[key] != startY[key]) {
				moved[key] = true;
			}
		}
		downTimes[key] = 0;
		touchIds[key] = -1;
	}

	public void moveTouch(int key, int x, int y) {
		if (touchIds[key] < 0) {
			return;
		}
		log += " Moved";
		prevX[key] = curX[key];
		prevY[key] = curY[key];
		curX[key] = x;
		curY[key] = y;
		totalDx[key] += (curX[key] - prevX[key]);
		totalDy[key] += (curY[key] - prevY[key]);
	}

	/**
	 * Reads title.sav from the app files directory into data, which must be at least as long as
	 * the file or the copy throws and false is returned. True only when the end is reached. A
	 * missing file with defaultSave zeroes data and returns the result of writing it; otherwise
	 * data is left as is.
	 */
	public boolean readSave(String title, byte[] data, boolean defaultSave) {
		FileInputStream is = null;
		boolean ret = false;
		try {
			byte[] buff = new byte[1024];
			is = new FileInputStream(context.getFilesDir() + "/" + title + ".sav");
			int off = 0;
			for (;;) {
				int l = is.read(buff);
				if (l <= 0) {
					ret = true;
					break;
				}
				System.arraycopy(buff, 0, data, off, l);
				off += l;
			}
		} catch (FileNotFoundException e) {
			if (defaultSave) {
				Arrays.fill(data, (byte) 0);
				ret = writeSave(title, data);
			}
		} catch (Exception e) {

		} finally {
			try {
				is.close();
			} catch (Exception e) {

			}
		}
		return ret;
	}

	public boolean writeSave(String title, byte[] data) {
		FileOutputStream os = null;
		boolean ret = false;
		try {
			// MODE_PRIVATE replaces any existing file; the sync below forces it to disk before
			// true is returned.
			os = context.openFileOutput(title + ".sav", context.MODE_PRIVATE);
			os.write(data);
			os.flush();
			os.getFD().sync();
			ret = true;
		} catch (Exception e) {

		} finally {
			try {
				os.close();
			} catch (Exception e) {

			}
		}
		return ret;
	}

	/**
	 * Lowest slot with gestureHit wins. gestureHit is read here and in hitTestClick but never
	 * written in this class.
	 */
	public boolean hasPendingClick() {
		if (!enabled) {
			return false;
		}
		for (int i = 0; i < 5; i++) {
			if (gestureHit[i]) {
				currentIndex = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds are inclusive: for a rectangle at (10,10) of size 20, a click at (30,30) hits and
	 * (31,30) misses. With debug on the call is recorded even while disabled.
	 */
	public boolean hitTestClick(int x, int y, int width, int height) {
		if(debug)recordInput(1,x,y,width,height);
		if (!enabled) {
			return false;
		}
		for (int i = 0; i < 5; i++) {
			if (!enabled || !gestureHit[i]) {
				continue;
			}
			log += "\uff1f" + clickX[i] + "," + clickY[i] + "(" + x + "," + y + "," + width + "," + height + ")";
			if (clickX[i] < x) {
				continue;
			}
			if (clickX[i] > x + width) {
				continue;
			}
			if (clickY[i] < y) {
				continue;
			}
			if (clickY[i] > y + height) {
				continue;
			}
			currentIndex = i;
			log += "\uff01\uff01\uff01";
			return true;
		}
		return false;
	}

	/**
	 * Tests press positions, so a finger that began inside still hits after moving out.
	 */
	public boolean hitTestDown(int x, int y, int width, int height) {
		if(debug)recordInput(3,x,y,width,height);
		if (!enabled) {
			return false;
		}
		for (int i = 0; i < 5; i++) {
			if (downTimes[i] == 0) {
				continue;
			}
			if (startX[i] < x) {
				continue;
			}
			if (startX[i] > x + width) {
				continue;
			}
			if (startY[i] < y) {
				continue;
			}
			if (startY[i] > y + height) {
				continue;
			}
			currentIndex = i;
			return true;
		}
		return false;
	}

	/**
	 * Shared edges do not count: Rect(0,0,10,10) and Rect(10,0,20,10) fail the second test.
	 */
	public boolean intersects(Rect a, Rect b) {
		if (a.left >= b.right) {
			return false;
		}
		if (a.right <= b.left) {
			return false;
		}
		if (a.top >= b.bottom) {
			return false;
		}
		if (a.bottom <= b.top) {
			return false;
		}
		return true;
	}

	// whether (a2X, a2Y) and (bX, bY) lie on the same side of the line through (pX, pY) and (a1X, a1Y)
	public final boolean sameSide(float pX, float pY, float a1X, float a1Y, float a2X, float a2Y, float bX, float bY) {
		float lineX, lineY;
		lineX = pX - a1X;
		lineY = pY - a1Y;
		// Multiplies the two cross-product signs; a point on the line gives 0 and counts as the
		// same side.
		if ((((pX - bX) * lineY + (bY - pY) * lineX) * ((pX - a2X) * lineY + (a2Y - pY) * lineX)) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Matches a down slot pressed no more than tolerance ms ago whose displacement from the press
	 * lies within [dst_l, dst_r] horizontally and [dst_u, dst_d] vertically, all bounds inclusive.
	 */
	public boolean isSwipe(int dst_l, int dst_r, int dst_u, int dst_d, int tolerance) {
		if (!enabled) {
			return false;
		}
		for (int i = 0; i < 5; i++) {
			if (downTimes[i] == 0) {
				continue;
			}
			if (System.currentTimeMillis() - downTimes[i] > tolerance) {
				continue;
			}
			if (curX[i] - startX[i] < dst_l) {
				continue;
			}
			if (curX[i] - startX[i] > dst_r) {
				continue;
			}
			if (curY[i] - startY[i] < dst_u) {
				continue;
			}
			if (curY[i] - startY[i] > dst_d) {
				continue;
			}
			currentIndex = i;
			return true;
		}
		return false;
	}

	public boolean isAnyActive() {
		if (!enabled) {
			return false;
		}
		for (int i = 0; i < 5; i++) {
			if (downTimes[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * isTouchInRect sets currentIndex itself; the first matching slot in index order is reported.
	 */
	public boolean hitAny(int x, int y, int width, int height) {
		if(debug)recordInput(0,x,y,width,height);
		for (int i = 0; i < 5; i++) {
			if (isTouchInRect(i, x, y, width, height)) {
				currentIndex = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses current positions with inclusive bounds; an out-of-range key returns false.
	 */
	public boolean isTouchInRect(int key, int x, int y, int width, int height) {
		if (!enabled) {
			return false;
		}
		if (key < 0 || key >= 5) {
			return false;
		}
		if (downTimes[key] == 0) {
			return false;
		}
		if (curX[key] < x) {
			return false;
		}
		if (curX[key] > x + width) {
			return false;
		}
		if (curY[key] < y) {
			return false;
		}
		if (curY[key] > y + height) {
			return false;
		}
		currentIndex = key;
		return true;
	}

	/**
	 * Returns 2 when a pending click lands in the rectangle, 1 when a down slot is now inside it,
	 * else 0. With debug on, one call logs a type-0 row here and a type-1 row from hitTestClick.
	 */
	public int checkTouch(int x, int y, int width, int height) {
		if(debug)recordInput(0,x,y,width,height);
		if (!enabled) {
			return 0;
		}
		if (hitTestClick(x, y, width, height)) {
			return 2;
		}
		for (int i = 0; i < 5; i++) {
			if (downTimes[i] == 0) {
				continue;
			}
			if (curX[i] < x) {
				continue;
			}
			if (curX[i] > x + width) {
				continue;
			}
			if (curY[i] < y) {
				continue;
			}
			if (curY[i] > y + height) {
				continue;
			}
			currentIndex = i;
			return 1;
		}
		return 0;
	}

	/**
	 * Collects the two lowest down slots into activePair and stops after two.
	 */
	public final boolean hasTwoTouches() {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			if (downTimes[i] == 0) {
				continue;
			}
			if (count == 2) {
				break;
			}
			activePair[count] = i;
			count++;
		}
		if (count < 2) {
			return false;
		}
		if (downTimes[activePair[0]] == 0) {
			return false;
		}
		if (downTimes[activePair[1]] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * The copied bitmap stays in the glyph, so reuploadAll can upload straight from it; the
	 * caller's bmp is not recycled here.
	 */
	public Glyph uploadBitmap(Bitmap bmp) {
		Glyph g = new Glyph();
		g.loadBitmap(bmp);
		g.textureId = uploadTexture(g.bitmap);
		g.resourceId = 0;
		g.pixels = null;
		g.nodeIndex = addImage(g);
		return g;
	}

	public Bitmap loadBitmap(String name) {
		int n = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return BitmapFactory.decodeResource(context.getResources(), n);
	}

	/**
	 * Offsets come from loadSlot's table, so the slot must be loaded and index in range.
	 */
	public Glyph decodeSlot(int frameIndex, int index) {
		return decodeImage(frameData[frameIndex], frameRects[frameIndex][index][0], frameRects[frameIndex][index][1]);
	}

	public Glyph decodeImage(byte[] data, int off, int len) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, off, len);
		Glyph g = new Glyph();
		g.loadBitmap(bmp);
		bmp.recycle();
		g.textureId = uploadTexture(g.bitmap);
		g.resourceId = 0;
		g.bitmap.recycle();
		g.bitmap = null;
		// A copy of the encoded bytes is kept so reuploadAll can rebuild the texture without the
		// slot data.
		g.pixels = new byte[len];
		System.arraycopy(data, off, g.pixels, 0, len);
		g.nodeIndex = addImage(g);
		return g;
	}

	/**
	 * Stores count points shifted by (dx, dy) at index trailCount; trails holds up to 256 entries.
	 */
	public void recordTrail(int color, int[][] points, int count, int dx, int dy) {
		trails[trailCount] = new int[count][2];
		for (int i = 0; i < count; i++) {
			trails[trailCount][i][0] = points[i][0] + dx;
			trails[trailCount][i][1] = points[i][1] + dy;
		}
		trailColors[trailCount] = color;
		trailCount++;
	}

	/**
	 * Appends one row at recordCount; recordLog holds up to 256 rows.
	 */
	public void recordInput(int type, int x,int y,int width,int height){
		recordLog[recordCount][0]=type;
		recordLog[recordCount][1]=x;
		recordLog[recordCount][2]=y;
		recordLog[recordCount][3]=width;
		recordLog[recordCount][4]=height;
		recordCount++;
	}
}
