/*
 * Robolectric tests of GameSurfaceView's loop, driven through TestView over FakeEgl10 and FakeGl.
 * They cover the projection chosen for three screen shapes and the mapping of touches back to
 * design points, and the retry when the window surface cannot be made current. They also cover the
 * gesture flags a tap and a drag raise frame by frame, the scroll thumb size, and the release and
 * re-upload of textures across a context loss. A test's frame(n) override runs inside gameBefore,
 * so its touches and checks happen within that frame.
 */
package app.anim;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.engine.core.ScrollHandler;

import javax.microedition.khronos.egl.FakeEgl10;
import javax.microedition.khronos.opengles.FakeGl;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSurfaceViewTest {
	/**
	 * Each test gets a freshly set-up activity to serve as the context of its views.
	 */
	final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

	static void touch(GameSurfaceView v, int action, float px, float py) {
		// Down time, event time and meta state are all 0; only the action and the pixel position
		// reach the view.
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, px, py, 0));
	}

	/** Checks the fitted projection, then that a touch at (100, 1000) px maps to a design point drawn at that pixel. */
	void fits(int w, int h, float scale, int refW, int refH, int offX, int offY, float originY, int x, int y) {
		TestView v = new TestView(activity).start(w, h);
		TextRenderer gr = v.graphics;
		assertEquals(scale, gr.scale, 0.0001f);
		assertEquals(refW, gr.refWidth);
		assertEquals(refH, gr.refHeight);
		assertEquals(offX, gr.offsetX);
		assertEquals(offY, gr.offsetY);
		assertEquals(originY, gr.originY, 0.01f);
		assertEquals(w, gr.viewWidth);
		// The touch is stored as the first pointer's curX and curY in design points. For the
		// phone, 100 / 1.6875 = 59.3 gives x 59, and 1000 / 1.6875 = 592.6, less originY 284.44
		// and offsetY 88, gives y 220.
		touch(v, MotionEvent.ACTION_DOWN, 100, 1000);
		assertEquals(x, v.gameSystem.curX[0]);
		assertEquals(y, v.gameSystem.curY[0]);
		// Mapping back, (x + translateX) * scale must land within one scale step of pixel 100,
		// because x is a whole design point. On the phone, 59 * 1.6875 = 99.56.
		assertEquals(100, (x + gr.translateX) * scale, scale);
		gr.layoutBox(x, y, 0, 0, 0, true);
		assertEquals(100, gr.layoutX, scale);
		// layoutY is measured from the bottom of the view, so h - layoutY gives back the top-down
		// pixel 1000 the touch came from.
		assertEquals(1000, h - gr.layoutY, scale);
	}

	/**
	 * Phone: 1080 / 640 = 1.6875, and originY 284.44 is about 480 px above the capped height in
	 * design units. Portrait tablet: 2048 / 960 = 2.133, so 100 px is 46.9 less offsetX 40, giving
	 * x 6, and 1000 px is 468. Landscape tablet: 1536 / 960 = 1.6, and 100 / 1.6 = 62.5 less the
	 * 256 margin and offsetX 64 gives -257.5, cut to -257.
	 */
	@Test
	public void projectionAndTouchMappingFitWidthOrHeight() {
		// a 1080x2400 phone: the width is fitted, the visible height capped at 1138 and the margin put above
		fits(1080, 2400, 1.6875f, 640, 1138, 0, 88, 284.44f, 59, 220);
		// a 1536x2048 tablet: the height is fitted and the 720 wide canvas centred on the 640 design
		fits(1536, 2048, 2048 / 960f, 720, 960, 40, 0, 0, 6, 468);
		// a 2048x1536 tablet: the height is fitted, the visible width capped at 768 and centred (256 px margins)
		fits(2048, 1536, 1.6f, 768, 960, 64, 0, 0, -257, 625);
	}

	@Test
	public void aWindowNotReadyAtTheStartIsRetriedAndLeavesNoContextBehind() {
		// live is read before the view starts, so the final comparison shows that every context
		// made during the refused attempts was destroyed again.
		int live = FakeEgl10.live;
		// the first start and one retry cannot make the window surface current
		FakeEgl10.refused = 2;
		TestView v = new TestView(activity).start(1080, 2400);
		// "ALU" means assets and resources loaded once and resources unloaded once, so the two
		// refusals do not trigger extra loads. Three frames still run to stopAt.
		assertEquals("ALU", v.hooks.toString());
		assertEquals(3, v.frames);
		assertEquals(live, FakeEgl10.live);
	}

	@Test
	public void tapDragAndReleaseReachOneFrameEachAndHitTestsSeeThem() {
		StringBuilder seen = new StringBuilder();
		// draws[n] holds FakeGl's running draw count at the start of frame n, so the difference
		// between neighbouring entries is what one frame drew.
		int[] draws = new int[5];
		TestView v = new TestView(activity) {
			@Override
			void frame(int n) {
				GestureTracker t = gameSystem;
				// Each frame appends the flags seen at its start followed by "|". "|HP|PS||" means
				// frame 0 sees nothing, frame 1 sees the tap's gestureHit and pinched, frame 2
				// sees the drag's pinched and swiped, and frame 3 sees nothing.
				seen.append(t.gestureHit[0] ? "H" : "").append(t.pinched[0] ? "P" : "").append(t.swiped[0] ? "S" : "").append('|');
				draws[n] = FakeGl.draws;
				if (n == 0) {
					// a tap at design (320, 220)
					touch(this, MotionEvent.ACTION_DOWN, 540, 1000);
					// 540 px is the middle of 1080, design x 320, and 1000 px is design y 220 on
					// this screen, as computed for the phone in fits().
					touch(this, MotionEvent.ACTION_UP, 540, 1000);
				} else if (n == 1) {
					assertTrue(t.hasPendingClick());
					// debug is on for this single hit test only, so frame 1 records exactly one
					// touch area, which the draw counts after the run check.
					t.debug = true;
					assertTrue(t.hitTestClick(300, 200, 40, 40));
					t.debug = false;
					assertFalse(t.hitTestClick(0, 0, 40, 40));
					assertEquals(2, t.checkTouch(300, 200, 40, 40));
					// a drag from design (59, 220) to (355, 220): a hold at its start, a swipe, no click
					touch(this, MotionEvent.ACTION_DOWN, 100, 1000);
					touch(this, MotionEvent.ACTION_MOVE, 600, 1000);
					assertTrue(t.hitTestDown(40, 200, 40, 40));
					assertFalse(t.hitTestDown(340, 200, 40, 40));
					assertTrue(t.hitAny(340, 200, 40, 40));
					// The drag moves 296 design points along x (59 to 355) with no change in y,
					// and isSwipe accepts it while the pointer is still down.
					assertTrue(t.isSwipe(100, 400, -10, 10, 1000));
					touch(this, MotionEvent.ACTION_UP, 600, 1000);
					// After the release no pointer is active, and in frame 2 no click is pending,
					// because the drag was not a tap.
					assertFalse(t.isAnyActive());
				} else if (n == 2) {
					assertFalse(t.hasPendingClick());
				}
			}
		};
		v.stopAt = 4;
		v.start(1080, 2400);
		assertEquals("|HP|PS||", seen.toString());
		// the one touch area recorded in frame 1 is drawn as a rectangle (line loop and corner points)
		assertEquals(2, draws[2] - draws[1]);
		// Frame 2 adds no draws, so the touch area recorded in frame 1 is drawn once and then
		// dropped.
		assertEquals(0, draws[3] - draws[2]);
	}

	/** A horizontal scroll bar's thumb is the visible share of its track: 200 of 800 on a 400 track is 100. */
	@Test
	public void horizontalThumbIsTheVisibleShareOfItsTrack() {
		ScrollHandler h = new ScrollHandler(null, 0, 0, 200, 100, 800, 400, .95f);
		h.setHorizontalRange(300, 20, 500, 400);
		assertEquals(100, h.horizontalThumb);
		assertEquals(108, h.horizontalBar);
	}

	@Test
	public void cachedImagesAreReleasedAndReuploadedAfterAContextLoss() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// g holds the three images made in frame 0 plus a fourth that takes the freed node, and
		// ids keeps their texture ids from before the context loss.
		Glyph[] g = new Glyph[4];
		int[] ids = new int[4];
		TestView v = new TestView(activity) {
			@Override
			void frame(int n) {
				GestureTracker t = gameSystem;
				if (n == 0) {
					g[0] = t.uploadBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
					g[1] = t.decodeImage(png.toByteArray(), 0, png.size());
					g[2] = t.uploadBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
					// The third upload lands at node 3. Releasing it zeroes its textureId and
					// empties that node, and the next upload reuses node 3.
					assertEquals(3, g[2].nodeIndex);
					t.releaseImage(g[2]);
					assertEquals(0, g[2].textureId);
					assertNull(t.nodes[3].glyph);
					g[3] = t.uploadBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
					assertEquals(3, g[3].nodeIndex);
					for (int i = 0; i < 4; i++) ids[i] = g[i].textureId;
					// the window goes away: the loop unloads, destroys EGL, makes a new context and reloads
					surfaceDestroyed(getHolder());
				}
			}
		};
		// stopAt = 2 ends the run after frame 1. "ALULU" is the first load, the unload and reload
		// for the destroyed surface, and the final unload.
		v.stopAt = 2;
		v.start(1080, 2400);
		assertEquals("ALULU", v.hooks.toString());
		// The 20x10 PNG sits in a 32x16 texture, with each side raised to the next power of two.
		assertEquals(32, g[1].textureWidth);
		assertEquals(16, g[1].textureHeight);
		// Images 0, 1 and 3 were reloaded with new ids greater than any issued before the loss,
		// while the released g[2] stays at 0 and is not reloaded.
		for (int i : new int[] {0, 1, 3}) {
			assertTrue(ids[i] != 0);
			assertTrue(g[i].textureId > ids[3]);
		}
		assertEquals(0, g[2].textureId);
	}
}
