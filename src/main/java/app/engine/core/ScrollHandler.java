/*
 * Scrolls a viewport over larger content using touch state read from a shared GestureTracker, with
 * update() run once per frame. Each frame the vertical scrollbar is tried first, then the
 * horizontal one, then a drag in the viewport, and the first that is touched consumes the frame. A
 * bar touch either drags the thumb or pages it toward the finger; a viewport drag sets a velocity
 * that keeps the content moving after release and decays by friction. The thumb offset in track
 * pixels and the scroll in content pixels are each recomputed from the other, so both views stay
 * in step. Viewport sizes must be set before the range setters, which enable each bar and size its
 * thumb.
 */
package app.engine.core;

import app.anim.GestureTracker;

public class ScrollHandler {

	/**
	 * The friction argument replaces the field's 0.95 default; both bars stay inactive until their
	 * range setter runs, so update handles only viewport drags until then.
	 */
	public ScrollHandler(GestureTracker hm, int zoneMinX, int zoneMinY, int areaWidth, int areaHeight, int contentWidth, int contentHeight, float friction) {
		playfield = hm;
		areaLeft = zoneMinX;
		areaTop = zoneMinY;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		horizontalScroll = verticalScroll = 0.f;
		this.friction = friction;
		verticalFrames = horizontalFrames = 0;
		horizontalStuck = verticalStuck = false;
	}

	public void update() {
		boolean consumed = false;

		if (verticalActive) {
			// verticalFrames counts consecutive updates with the touch on this track, and the
			// first of them picks drag or paging mode.
			if (playfield.hitTestDown(verticalX, verticalTop, verticalBottom, verticalLength)) {
				if (verticalFrames == 0) {
					// A touch inside the grab zone, verticalBar long and starting 4 pixels before
					// the thumb offset, drags from the current offset; anywhere else on the track
					// switches to paging.
					if (playfield.hitTestDown(verticalX, verticalOffset - 4, verticalBottom, verticalBar)) {
						anchorY = verticalOffset;
					} else {
						verticalStuck = true;
					}
				}

				// a touch beside the thumb pages it toward the touch; a touch on the thumb drags it
				if (verticalStuck && (verticalFrames == 0 || verticalFrames > (0.3f * playfield.scale))) {
					// Paging fires on the first frame, then waits until the count passes 0.3 *
					// scale frames and fires every frame after. Each page moves by a thumb length
					// but stops at the finger: thumb 100, top 0, touch at 180 moves offset 0 to
					// 100, then 200, whose centre 250 is past 180, so it snaps to 180 - 50 = 130.
					if (playfield.curY[playfield.currentIndex] > (verticalTop + verticalOffset + (verticalThumb / 2))) {
						verticalOffset += verticalThumb;
						if (playfield.curY[playfield.currentIndex] < (verticalTop + verticalOffset + (verticalThumb / 2))) {
							verticalOffset = playfield.curY[playfield.currentIndex] - (verticalThumb / 2) - verticalTop;
						}
					} else if (playfield.curY[playfield.currentIndex] < (verticalTop + verticalOffset + (verticalThumb / 2))) {
						verticalOffset -= verticalThumb;
						if (playfield.curY[playfield.currentIndex] > (verticalTop + verticalOffset + (verticalThumb / 2))) {
							verticalOffset = playfield.curY[playfield.currentIndex] - (verticalThumb / 2) - verticalTop;
						}
					}
				} else if (!verticalStuck) {
					// Drag mode: the thumb moves by the finger's travel since the touch began,
					// counted from the offset saved on the first frame.
					verticalOffset = anchorY + (playfield.curY[playfield.currentIndex] - playfield.startY[playfield.currentIndex]);
				}

				if (verticalOffset < 0) {
					verticalOffset = 0;
				}
				if (verticalOffset > (verticalLength - verticalThumb)) {
					verticalOffset = verticalLength - verticalThumb;
				}

				// Integer maths maps offset to content pixels: content 2000, offset 150, track 400
				// gives 750, and the largest offset, 400 - 100 = 300, gives 1500, the content
				// minus a 500 visible height.
				verticalScroll = contentHeight * verticalOffset / verticalLength;

				// Consuming the frame skips the horizontal bar and the viewport drag, and zeroing
				// the velocity stops any fling from moving the content under the thumb.
				consumed = true;
				verticalFrames++;
				verticalVelocity = 0.f;
			} else {
				// Off the track the count and paging mode reset, so the next touch picks its mode
				// afresh.
				verticalFrames = 0;
				verticalStuck = false;
			}
		}
		if (!consumed && horizontalActive) {
			if (playfield.hitTestDown(horizontalY, horizontalLeft, horizontalRight, horizontalLength)) {
				if (horizontalFrames == 0) {
					if (playfield.hitTestDown(horizontalY, horizontalOffset - 4, horizontalRight, horizontalBar)) {
						anchorX = horizontalOffset;
					} else {
						horizontalStuck = true;
					}
				}

				// a touch beside the thumb pages it toward the touch; a touch on the thumb drags it
				if (horizontalStuck && (horizontalFrames == 0 || horizontalFrames > (0.3f * playfield.scale))) {
					if (playfield.curX[playfield.currentIndex] > (horizontalLeft + horizontalOffset + (horizontalThumb / 2))) {
						horizontalOffset += horizontalThumb;
						if (playfield.curX[playfield.currentIndex] < (horizontalLeft + horizontalOffset + (horizontalThumb / 2))) {
							horizontalOffset = playfield.curX[playfield.currentIndex] - (horizontalThumb / 2) - horizontalLeft;
						}
					} else if (playfield.curX[playfield.currentIndex] < (horizontalLeft + horizontalOffset + (horizontalThumb / 2))) {
						horizontalOffset -= horizontalThumb;
						if (playfield.curX[playfield.currentIndex] > (horizontalLeft + horizontalOffset + (horizontalThumb / 2))) {
							horizontalOffset = playfield.curX[playfield.currentIndex] - (horizontalThumb / 2) - horizontalLeft;
						}
					}
				} else if (!horizontalStuck) {
					horizontalOffset = anchorX + (playfield.curX[playfield.currentIndex] - playfield.startX[playfield.currentIndex]);
				}

				if (horizontalOffset < 0) {
					horizontalOffset = 0;
				}
				if (horizontalOffset > (horizontalLength - horizontalThumb)) {
					horizontalOffset = horizontalLength - horizontalThumb;
				}

				horizontalScroll = contentWidth * horizontalOffset / horizontalLength;

				consumed = true;
				horizontalFrames++;
				horizontalVelocity = 0.f;
			} else {
				horizontalFrames = 0;
				horizontalStuck = false;
			}
		}
		if (!consumed) {

			// Each axis drags only when its content is larger than the area on that axis.
			if (playfield.hitTestDown(areaLeft, areaTop, areaWidth, areaHeight)) {

				// a drag starts only after the touch moved more than 14 pixels
				if (areaWidth < contentWidth) {
					if (horizontalGrab || Math.abs(playfield.startX[playfield.currentIndex] - playfield.curX[playfield.currentIndex]) > 14) {
						if (!horizontalGrab) {
							// A new grab starts from the previous sample, so its first velocity is
							// one frame's movement rather than the whole travel past the
							// threshold.
							lastHorizontal = playfield.prevX[playfield.currentIndex];
						}

						horizontalGrab = true;

						horizontalVelocity = (playfield.curX[playfield.currentIndex] - lastHorizontal);

						lastHorizontal = playfield.curX[playfield.currentIndex];
					} else {
						horizontalVelocity = 0.f;
					}
				}
				if (areaHeight < contentHeight) {
					if (verticalGrab || Math.abs(playfield.startY[playfield.currentIndex] - playfield.curY[playfield.currentIndex]) > 14) {
						if (!verticalGrab) {
							lastVertical = playfield.prevY[playfield.currentIndex];
						}

						verticalGrab = true;

						verticalVelocity = (playfield.curY[playfield.currentIndex] - lastVertical);

						lastVertical = playfield.curY[playfield.currentIndex];
					} else {
						verticalVelocity = 0.f;
					}
				}
			} else {
				// Leaving the area ends the grab but keeps the last velocity, which lets the
				// content coast after release.
				horizontalGrab = verticalGrab = false;
			}

			// the scroll keeps moving and slows down by the friction factor each update
			if (horizontalVelocity != 0.f) {
				// Subtracting makes the content follow the finger; with friction 0.95 a velocity
				// of 20 becomes 19, then 18.05 on the next updates.
				horizontalScroll -= horizontalVelocity;
				horizontalVelocity *= friction;
			}
			if (horizontalScroll < 0)
				horizontalScroll = 0;
			if (horizontalScroll > (contentWidth - areaWidth))
				horizontalScroll = contentWidth - areaWidth;
			if (verticalVelocity != 0.f) {
				verticalScroll -= verticalVelocity;
				verticalVelocity *= friction;
			}
			if (verticalScroll < 0)
				verticalScroll = 0;
			if (verticalScroll > (contentHeight - areaHeight))
				verticalScroll = contentHeight - areaHeight;

			// Thumbs are repositioned from the scroll so the bars follow drags and flings; this
			// division needs nonzero content sizes.
			horizontalOffset = (int) (horizontalLength * horizontalScroll / contentWidth);
			verticalOffset = (int) (verticalLength * verticalScroll / contentHeight);
		}
	}

	/**
	 * Thumb sizes are not recomputed here, so the range setters must run again after the area or
	 * content sizes change.
	 */
	public void setViewport(int minX, int minY, int width, int height, int contentWidth, int contentHeight) {
		areaLeft = minX;
		areaTop = minY;
		areaWidth = width;
		areaHeight = height;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
	}

	public void setHorizontalRange(int hY, int minHX, int maxHX, int trackSize) {
		horizontalActive = true;
		horizontalY = hY;
		horizontalLeft = minHX;
		horizontalRight = maxHX;
		horizontalLength = trackSize;
		// The thumb is the visible share of the track, rounded down: 320 visible of 1280 on a 300
		// track gives 75, and a bar of 83; a 20-pixel thumb still gets a 64-pixel grab zone.
		horizontalThumb = (areaWidth * trackSize) / contentWidth;
		horizontalBar = horizontalThumb + 8;
		if (horizontalBar < 64) {
			horizontalBar = 64;
		}
	}

	public void setVerticalRange(int vX, int minVY, int maxVY, int trackSize) {
		verticalActive = true;
		verticalX = vX;
		verticalTop = minVY;
		verticalBottom = maxVY;
		verticalLength = trackSize;
		// The thumb is proportional to the visible share: 500 visible of 2000 on a 400 track gives
		// 100. This needs the setViewport values first and a nonzero contentHeight.
		verticalThumb = (areaHeight * trackSize) / contentHeight;
		verticalBar = verticalThumb + 8;
		if (verticalBar < 64) {
			verticalBar = 64;
		}
	}

	public GestureTracker playfield;
	public int areaLeft, areaTop, areaWidth, areaHeight;
	public int contentWidth, contentHeight;
	public float horizontalScroll, verticalScroll;
	/**
	 * Consecutive updates with a touch on that bar; reset to 0 when the touch leaves it.
	 */
	public int verticalFrames, horizontalFrames;
	public int anchorX, anchorY;
	public float friction = .95f;
	public boolean horizontalGrab = false;
	public int lastHorizontal;
	public float horizontalVelocity;
	public boolean verticalGrab = false;
	public int lastVertical;
	public float verticalVelocity;
	public int verticalOffset, horizontalOffset;
	public int horizontalY, horizontalLeft, horizontalRight, horizontalLength, horizontalThumb, horizontalBar;
	public int verticalX, verticalTop, verticalBottom, verticalLength, verticalThumb, verticalBar;
	public boolean horizontalActive, verticalActive;
	/**
	 * True while the current touch on that bar pages the thumb instead of dragging it.
	 */
	public boolean horizontalStuck, verticalStuck;
}
