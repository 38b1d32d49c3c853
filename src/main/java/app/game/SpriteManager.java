/*
 * Holds up to 66 on-screen UI slots as parallel arrays indexed by slot number. Each slot carries
 * images, a label, a position, a hit area and behaviour flags, and sits on the layer that was
 * current when it was added. addSprite, addSpriteById and setSprite fill a slot. Once per frame,
 * update hit-tests the current layer's slots against the GestureTracker and returns the type of a
 * slot that fired, or -1. drawLayer paints one layer through the TextRenderer, and reset clears
 * layers up to the current one so the next added slot becomes the selected one.
 */
package app.game;

import app.anim.GestureTracker;
import app.anim.Glyph;
import app.anim.TextRenderer;

public class SpriteManager {
	/**
	 * Index of the slot last pressed; update marks it focused, and getCurrentParam reads its
	 * params.
	 */
	public int selected;
	public String[] labels;
	public Glyph[] images;
	public Glyph[] altImages;
	public Glyph[] overlays;
	public int[] xs;
	public int[] ys;
	public int[] widths;
	public int[] heights;
	public int[] types;
	public int[] textSizes;
	public int[] textStyles;
	/**
	 * Three ints per slot; setSprite writes only entry 0, while getParam can read any of them.
	 */
	public int[][] params;
	public byte[] tagsA;
	public byte[] tagsB;
	public byte[] tagsC;
	public byte[] tagsD;
	public boolean[] visible;
	public int[] slotLayers;
	public boolean[] focused;
	public boolean[] active;
	public boolean[] imageless;
	/**
	 * Counts updates since the slot was set or last fired; trigger fires only once this exceeds
	 * 10.
	 */
	public int[] timers;
	public boolean[] sticky;
	public boolean[] locked;
	public int[] drawX;
	public int[] drawY;
	public int[] hitWidths;
	public int[] hitHeights;
	public int[] offsetX;
	public int[] offsetY;
	/**
	 * When set, the next setSprite call makes its slot the selected one and clears this flag.
	 */
	public boolean initPending;
	/**
	 * Polygon points for slots whose hit width and height are both zero; update tests these
	 * instead of a rectangle.
	 */
	public int[][][] paths;
	public boolean[] toggleable;
	/**
	 * Consecutive touched updates for the slot, reset to 0 on an update with no touch.
	 */
	public int[] pressCounts;
	/**
	 * Current layer: new slots go onto it, and only its slots are hit-tested or triggered.
	 */
	public int layer;
	public boolean holdPending;
	/**
	 * While set, results of 2 do not fire. It is set when a chainStart slot other than the
	 * selected one is pressed and cleared after an update with no press.
	 */
	public boolean chainActive;
	public boolean limitHit, drawn[],
            chainStart[], exclusive[];
	public int[] resetValues,
            thresholds,
            hitCounters;
	/**
	 * Type of the slot that fired during the last update, or -1.
	 */
	public int result,
            defaultStyle, defaultSize;
	public TextRenderer canvas;
	public GestureTracker collider;
	public GameScene state;
	public int[] spriteIds;
	public boolean[] transformed;
	public boolean[] mirrored;
	public boolean[] hoverable;
	public int[] groups;
	public float [] savedTint;

	public SpriteManager(GameScene gameState) {
		labels = new String[66];
		images = new Glyph[66];
		altImages = new Glyph[66];
		overlays = new Glyph[66];
		xs = new int[66];
		ys = new int[66];
		widths = new int[66];
		heights = new int[66];
		types = new int[66];
		textSizes = new int[66];
		textStyles = new int[66];
		params = new int[66][3];
		tagsA = new byte[66];
		tagsB = new byte[66];
		tagsC = new byte[66];
		tagsD = new byte[66];
		visible = new boolean[66];
		slotLayers = new int[66];
		focused = new boolean[66];
		active = new boolean[66];
		imageless = new boolean[66];
		timers = new int[66];
		sticky = new boolean[66];
		locked = new boolean[66];
		drawX = new int[66];
		drawY = new int[66];
		hitWidths = new int[66];
		hitHeights = new int[66];
		offsetX = new int[66];
		offsetY = new int[66];
		initPending = false;
		paths = new int[66][][];
		toggleable = new boolean[66];
		pressCounts = new int[66];
		chainStart = new boolean[66];
		exclusive = new boolean[66];
		resetValues = new int[66];
		thresholds = new int[66]; 
		hitCounters = new int[66]; 
		// One drawn flag per layer, so a layer passed to drawLayer must be below 32.
		drawn = new boolean[32];

		canvas = gameState.graphics;
		collider = gameState.gameSystem;

		for (int i = 0; i < 66; i++) {
			active[i] = false;
			images[i] = null;
		}

		result = -1;
		defaultStyle = 0;
		defaultSize = 30;
		holdPending = false;
		chainActive = false;
		spriteIds = new int[66];
		transformed = new boolean[66];
		mirrored = new boolean[66];
		hoverable = new boolean[66];
		groups = new int[66];
		savedTint = new float[3];

		state = gameState;
		// Overrides the 0 above, so new slots get text style -1 and size 30.
		defaultStyle = -1;
		defaultSize = 30;
	}

	public void deactivate(int index) {
		// The other per-slot arrays keep their values until setSprite overwrites them.
		active[index] = false;
		images[index] = null;
	}

	public void reset() {
		// Clears layers 0 through the current layer; slots on higher layers stay active.
		for (int i = 0; i < layer + 1; i++)
			deactivateLayer(i);

		selected = 0;
		initPending = true;
		layer = 0;
	}

	public void deactivateLayer(int targetLayer) {
		for (int i = 0; i < 66; i++) {
			if (targetLayer != slotLayers[i])
				continue;

			deactivate(i);
		}
	}

	public void drawLayer(int targetLayer) {
		for (int i = 0; i < 66; i++) {
			if (!active[i])
				continue;

			if (targetLayer != slotLayers[i])
				continue;

			// Imageless slots draw nothing, not even their label, though update still hit-tests
			// them.
			if (!imageless[i]) {
				// Hidden slots are still drawn, but greyed; the fill colour saved here is written
				// back after the label and animations.
				if (!visible[i]) {
					savedTint[0] = canvas.fillColor[0];
					savedTint[1] = canvas.fillColor[1];
					savedTint[2] = canvas.fillColor[2];
					canvas.pushColor(0.5f, 0.5f, 0.5f);
				}
				int drawXPos = xs[i], drawYPos = ys[i];
				Glyph spr = images[i];
				int drawW = widths[i], drawH = heights[i];

				// A transformed slot swaps to its focus image whenever focused, and centres its
				// label and overlay on whichever image is drawn.
				if (transformed[i]) {
					if (focused[i] && altImages[i] != null)
						spr = altImages[i];

					drawW = spr.width;
					drawH = spr.height;
					canvas.drawGlyph(spr, drawXPos, drawYPos, 0);

					if (overlays[i] != null)
						canvas.drawGlyph(overlays[i],
                                drawXPos + drawW / 2, drawYPos + drawH / 2, 3);
				} else {
					int imgId = spriteIds[i],
							sprW = spr.width,
							sprH = spr.height,
							mw = spriteIds[i], mh = spriteIds[i];
					drawW = sprW;
					drawH = sprH;
					boolean saved = false;
					// When the focus image is the normal image itself, a bluish tint marks focus
					// instead of a swap. The tint applies only to visible slots and is restored
					// right after drawing.
					if (focused[i] && (altImages[i] != null) && visible[i]) {
						if (altImages[i] == spr) {
							canvas.pushColor(0.8f, 0.8f, 0.95f);
							saved = true;
						} else {
							spr = altImages[i];
						}
					}

					canvas.drawGlyph(spr, drawXPos, drawYPos, 0);

					if (saved)
						canvas.restoreColor();

					// The overlay stays centred on the normal image's size even when a different
					// focus image was drawn.
					if (overlays[i] != null)
						canvas.drawGlyph(overlays[i],
                                drawXPos + sprW / 2,
                                drawYPos + sprH / 2, 3);
				}

				if (labels[i] != null && !labels[i].equals("")) {
					canvas.setTextSize(textSizes[i]);
					canvas.setArgb(textStyles[i]);
					canvas.drawText(labels[i],
                            drawXPos + drawW / 2, drawYPos + drawH / 2, 3);
				}

				if (types[i] == 22) {
					// Every 300th frame a state request is made before the usual advance.
					if (state.frameCount % 300 == 0)
						state.animSprites[4].requestState(1, 10);

					state.animSprites[4].advance();
					state.animSprites[4].draw(state.graphics,
                            114 - state.graphics.offsetX, 10 - state.graphics.offsetY, 0, 0);
				}

				if (types[i] == 59) {
					// This animation advances only while no dialog is open, but it is drawn either
					// way.
					if (!state.dialogOpen)
						state.animSprites[0].advance();

					state.animSprites[0].draw(state.graphics,
                            state.graphics.refWidth - state.graphics.offsetX - 10 - 48,
                            10 - state.graphics.offsetY + 51, 0, 0);
				}

				if (!visible[i]) {
					canvas.fillColor[0] = savedTint[0];
					canvas.fillColor[1] = savedTint[1];
					canvas.fillColor[2] = savedTint[2];
				}
			}
		}
		drawn[targetLayer] = true;
	}

	public void trigger(int index) {
		// Fires only for an active, visible slot on the current layer; a negative index is
		// ignored.
		if (index < 0 || !active[index])
			return;

		if (!visible[index] || layer != slotLayers[index])
			return;

		// Example: setSprite starts the timer at 7 and update adds 1 before any trigger, so a new
		// slot can fire on its fourth update at the earliest (8, 9, 10, 11). Firing resets it to
		// resetValues, 0 by default, so the next fire needs eleven more updates.
		if (timers[index] > 10) {
			timers[index] = resetValues[index];
			if (sticky[index]) {
				int index2 = types[index];
			}
			result = types[index];
		}
	}

	public int getCurrentParam(int paramIdx) {
		return getParam(paramIdx, selected);
	}

	public int getParam(int paramIdx, int objectIdx) {
		// A negative slot index returns -1; otherwise paramIdx must be 0 to 2.
		if (objectIdx < 0)
			return -1;
		else
			return params[objectIdx][paramIdx];
	}

	// true when, for every vertex of the path, the current touch point lies on the same side of each path edge
	private boolean touchInsidePath(int[][] path, int count, int dx, int dy) {
		// With fewer than two points no edge is tested, so the result is true.
		for (int v = 0; v < count - 1; v++) {
			for (int e = 0; e < count - 1; e++) {
				if (!collider.sameSide(
						path[e][0] + dx, path[e][1] + dy,
						path[e + 1][0] + dx, path[e + 1][1] + dy,
						collider.curX[collider.currentIndex], collider.curY[collider.currentIndex],
						path[v][0] + dx, path[v][1] + dy))
					return false;
			}
		}
		return true;
	}

	public int update() {
		// Focus is cleared and every timer advanced first, so focus is rebuilt from scratch on
		// each update.
		result = -1;

		for (int i = 0; i < 66; i++) {
			focused[i] = false;
			timers[i]++;
		}

		boolean anyPressed = false;
		int lastHit = selected;
		limitHit = false;

		for (int i = 0; i < 66; i++) {
			if (!active[i])
				continue;

			if (layer != slotLayers[i])
				continue;

			// Slots with a zero hit width or height are left to the path pass below.
			if (hitWidths[i] == 0 || hitHeights[i] == 0)
				continue;

			int hitX = drawX[i] + offsetX[i], hitY = drawY[i] + offsetY[i];
			int touchResult = collider.checkTouch(hitX, hitY,
                    hitWidths[i], hitHeights[i]);

			// Toggleable slots held for more than 15 updates fire on every even count, repeating
			// at most every other update and still limited by the trigger timer. Because this runs
			// before the zero check, it also applies on the update in which a touch ends.
			if (toggleable[i] && pressCounts[i] > 15 && (pressCounts[i] & 1) == 0)
				touchResult = 2;

			if (touchResult == 0)
				pressCounts[i] = 0;

			// Exclusive slots fire on the first update of a touch (result 1 with a zero count) and
			// ignore a later result of 2.
			if (exclusive[i]) {
				if (touchResult == 1 && pressCounts[i] == 0)
					touchResult = 2;
				else if (touchResult == 2)
					touchResult = 0;
			}

			// Example: with a threshold of 30, a touch that stays down on the slot fires on the
			// 31st such update and sets limitHit; any other update restarts the count.
			if (thresholds[i] > 0 && touchResult == 1
					&& collider.hitTestDown(
						drawX[i] + offsetX[i], drawY[i] + offsetY[i],
						hitWidths[i], hitHeights[i])) {
				hitCounters[i]++;
				if (hitCounters[i] > thresholds[i]) {
					limitHit = true;
					hitCounters[i] = 0;
					touchResult = 2;
				}
			} else {
				hitCounters[i] = 0;
			}

			switch (touchResult) {
				case 1:
					if (selected != i && chainStart[i])
						chainActive = true;

					pressCounts[i]++;
					selected = i;
					anyPressed = true;
					break;

				case 2:
					// Whenever no chain is active, trigger is called and input disabled, even if
					// the timer keeps trigger from firing.
					if (!chainActive) {
						trigger(i);
						collider.enabled = false;
					}
					if (selected != i && chainStart[i])
						chainActive = true;

					pressCounts[i]++;
					selected = i;
					anyPressed = true;
					break;
			}
		}

		for (int i = 0; i < 66; i++) {
			if (!active[i] || layer != slotLayers[i])
				continue;

			// Only slots with both hit dimensions zero reach the path test.
			if ((hitWidths[i] != 0) || (hitHeights[i] != 0))
				continue;

			if (paths[i] == null)
				continue;

			int pathPointCount = paths[i].length;
			if (collider.debug)
				collider.recordTrail(1, paths[i], pathPointCount, offsetX[i], offsetY[i]);
			// A pending click inside the path counts as a firing result of 2; otherwise any active
			// touch inside it counts as a press.
			boolean crossed = collider.hasPendingClick()
					&& touchInsidePath(paths[i], pathPointCount, offsetX[i], offsetY[i]);
			int touchResult;
			if (crossed) {
				touchResult = 2;
			} else {
				if (collider.debug)
					collider.recordTrail(1, paths[i], pathPointCount, offsetX[i], offsetY[i]);
				touchResult = collider.isAnyActive()
						&& touchInsidePath(paths[i], pathPointCount, offsetX[i], offsetY[i]) ? 1 : 0;
			}
			if (touchResult == 0)
				pressCounts[i] = 0;

			switch (touchResult) {
				case 1:
					if (selected != i && chainStart[i])
						chainActive = true;

					pressCounts[i]++;
					selected = i;
					anyPressed = true;
					break;

				case 2:
					if (!chainActive) {
						trigger(i);
						collider.enabled = false;
					}
					if (selected != i && chainStart[i])
						chainActive = true;

					pressCounts[i]++;
					selected = i;
					anyPressed = true;
					break;
			}
		}

		if (!anyPressed)
			chainActive = false;

		if (selected != lastHit) {
			int selectedType = types[selected];
		}

		// If holdPending is set and nothing was pressed, every slot stays unfocused for this
		// update; setSprite clears holdPending.
		if (!holdPending || anyPressed)
			focused[selected] = true;

		// If several slots fire in one update, this holds the type of the last one in index order.
		return result;
	}

	public void addSprite(int index, Glyph normalSpr, Glyph focusSpr, Glyph overlaySpr, String label,
						  int posX, int posY, int w, int h, int type, int param) {
		// Only a slot with a normal image centres its hit box on that image.
		setSprite(index,
                normalSpr, focusSpr, overlaySpr, label,
                posX, posY, w, h, normalSpr != null, type, param);

		transformed[index] = false;
		groups[index] = -1;
	}

	public void setSprite(int index,
						  Glyph normalSpr, Glyph focusSpr, Glyph overlaySpr, String label,
						  int posX, int posY, int w, int h, boolean selfDraw,
						  int type, int param) {
		images[index] = normalSpr;
		altImages[index] = focusSpr;
		overlays[index] = overlaySpr;
		labels[index] = label;
		xs[index] = posX;
		ys[index] = posY;

		// Negative sizes take the normal image's size, so the normal image must then be non-null.
		if (w < 0)
			w = normalSpr.width;
		if (h < 0)
			h = normalSpr.height;

		widths[index] = w;
		heights[index] = h;

		if (selfDraw) {
			// Example: w of 100 with an image 60 wide gives drawX = posX - 20, so the 100-wide hit
			// box is centred on the image drawn at posX.
			drawX[index] = posX - (w - normalSpr.width) / 2;
			drawY[index] = posY - (h - normalSpr.height) / 2;
		} else {
			drawX[index] = posX;
			drawY[index] = posY;
		}
		hitWidths[index] = w;
		hitHeights[index] = h;
		offsetX[index] = 0;
		offsetY[index] = 0;
		types[index] = type;
		params[index][0] = param;
		textStyles[index] = defaultStyle;
		textSizes[index] = defaultSize;
		if (initPending) {
			selected = index;
			initPending = false;
		}

		visible[index] = true;
		slotLayers[index] = layer;
		focused[index] = false;
		active[index] = true;
		imageless[index] = (normalSpr == null);
		timers[index] = 7;
		holdPending = false;
		sticky[index] = true;
		chainStart[index] = false;
		toggleable[index] = false;
		locked[index] = false;
		paths[index] = null;
		exclusive[index] = false;
		resetValues[index] = 0;
		thresholds[index] = 0;
		hitCounters[index] = 0;
		mirrored[index] = false;
		hoverable[index] = false;
	}

	public void hide(int index) {
		// A hidden slot is still drawn greyed and still becomes selected when touched, but trigger
		// will not fire it.
		visible[index] = false;
	}

	public void show(int index) {
		visible[index] = true;
	}

	public void setLayer(int index) {
		layer = index;
	}

	public void setOffset(int index, int dx, int dy) {
		// Offsets move the hit box and path but not the drawn image, since drawLayer uses xs and
		// ys.
		offsetX[index] = dx;
		offsetY[index] = dy;
	}

	public void addSpriteById(int index,
							  int normalSprId, int focusSprId, int overlaySprId,
							  String label, int posX, int posY, int w, int h, int type, int param) {
		// Ids 0 to 999 index state.sprites; any other id gives no image, and the label is always
		// null.
		addSprite(index,
                normalSprId >= 0 && normalSprId < 1000
                        ? state.sprites[normalSprId] : null,
                focusSprId >= 0 && focusSprId < 1000
                        ? state.sprites[focusSprId] : null,
                overlaySprId >= 0 && overlaySprId < 1000
                        ? state.sprites[overlaySprId] : null,
                null, posX, posY, w, h, type, param);

		// An id of 1000 marks the slot imageless, so drawLayer skips it.
		if (normalSprId == 1000)
			imageless[index] = true;

		mirrored[index] = false;
		// A focus id of 1001 sets mirrored instead of supplying an image.
		if (focusSprId == 1001)
			mirrored[index] = true;

		spriteIds[index] = normalSprId;
		hoverable[index] = false;
	}

}
