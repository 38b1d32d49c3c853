/*
 * Animated sprite that parses a packed byte table into AnimData, steps through one animation's
 * frames, and draws each frame as texture pieces cut from the single sheet image in frame slot 0.
 * load must run before advance, draw or getBounds, because all of them index the tables it builds.
 * advance moves the position toward its target and moves the frame counter, and draw renders the
 * frame that the counter selects. State changes go through trySetState, where a request wins only
 * if its priority is at least the current one. A finished non-looping animation falls back to
 * pendingState.
 */
package app.anim;

import android.graphics.Rect;

public class AnimSprite {
    /**
     * State that a finished non-looping animation switches back to; forceState sets it.
     */
    public int pendingState;
    public GestureTracker pool;
    public String label;
    public Glyph[] frames;
    public int frameSlots;
    public String sourceName;
    public AnimData data;
    public boolean active;
    public boolean visible;
    public float currentX;
    public float currentY;
    public float targetX;
    public float targetY;
    /**
     * Multiplier for the rectangles that getBounds returns; drawing ignores it.
     */
    public float scale;
    /**
     * Index of the current animation record; trySetState keeps it below data.animationCount.
     */
    public int state;
    /**
     * Level that a state request must meet or exceed; -2 after resetState or reset lets any
     * request through, and -1 is the level of forced states.
     */
    public int priority;
    /**
     * Distance moved per advance call toward the target; zero or less switches to halving the
     * remaining gap.
     */
    public int speed;
    public boolean looping;
    /**
     * Frame position inside the current animation, added to that animation's frame-map start; it
     * is -1 right after a state change, so the next advance lands on 0.
     */
    public int frameCounter;
    public boolean stopOnEnd;

    public AnimSprite(GestureTracker tracker) {
        pendingState = 0;
        scale = 1.0f;
        pool = tracker;
        resetState();
        label = "";
        sourceName = "";
        data = new AnimData();
        // frames is still null here, so nothing is released; the single slot created next holds
        // the sheet texture.
        releaseFrames();
        frameSlots = 1;
        frames = new Glyph[1];
    }

    /**
     * Drops every table and zeroes every count; load calls it first. Until load runs again,
     * advance and draw have no tables to index.
     */
    public static void clearData(AnimSprite sprite) {
        sprite.data.points = null;
        sprite.data.boxes = null;
        sprite.data.pieces = null;
        sprite.data.animations = null;
        sprite.data.frameMap = null;
        sprite.data.pairCount = 0;
        sprite.data.pointCount = 0;
        sprite.data.pieceCount = 0;
        sprite.data.boxCount = 0;
        sprite.data.animationCount = 0;
        sprite.data.frameMapLength = 0;
        sprite.data.frameDurations = null;
    }

    /**
     * The animation record gives the frame-map start, the frame map gives a box record, and that
     * record's first two fields give the first piece and the piece count. Each piece names a
     * texture rectangle in points (x, y, width, height) and an offset from the origin. At zoom 1,
     * pieces go to drawTexture. Any other zoom goes to drawTextureScaled, which also receives the
     * origin shifted by the offsets, plus the zoom.
     */
    public void drawFrame(TextRenderer target, int originX, int originY, int offsetX, int offsetY, float zoom) {
        Glyph sheetTexture = frames[0];
        float drawX;
        float drawY;
        int flipAlignment;
        int pointBase;
        short texX;
        short texY;
        int flipMode;
        short texW;
        short texH;
        // Example: if the state's record starts at frame-map index 12 and frameCounter is 3, the
        // box stored at frameMap[15] is drawn.
        int bboxIndex = this.data.frameMap[this.data.animations[this.state * 6] + this.frameCounter];
        int bboxBase = bboxIndex * 10;
        for (int partIndex = this.data.boxes[bboxBase]; partIndex < this.data.boxes[bboxBase] + this.data.boxes[bboxBase + 1]; ++partIndex) {
            // Field 0 of a piece picks its texture rectangle, and each rectangle occupies four
            // shorts in points.
            pointBase = this.data.pieces[partIndex * 4] * 4;
            // Modes 1 and 3 shift by the piece width, modes 2 and 3 by its height; other modes draw nothing
            flipMode = this.data.pieces[partIndex * 4 + 3];
            if (zoom != 1.0f) {
                if (flipMode == 0) {
                    drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1];
                    drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2];
                } else if (flipMode == 1) {
                    // Example: origin x 100, piece x -8 and width 16 put the left edge at 76, so
                    // the flipped piece ends at 92, where an unflipped one would start.
                    drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1] - (float)this.data.points[pointBase + 2];
                    drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2];
                } else if (flipMode == 2) {
                    drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1];
                    drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2] - (float)this.data.points[pointBase + 3];
                } else if (flipMode == 3) {
                    drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1] - (float)this.data.points[pointBase + 2];
                    drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2] - (float)this.data.points[pointBase + 3];
                } else {
                    continue;
                }
                // The mode becomes the alignment's mirror bits 0x40 and 0x80, so 0, 64, 128 or 192.
                flipMode *= 64;
                texX = this.data.points[pointBase];
                texY = this.data.points[pointBase + 1];
                texW = this.data.points[pointBase + 2];
                texH = this.data.points[pointBase + 3];
                // The piece position and the origin passed after the alignment are both shifted by
                // the same offsets.
                target.drawTextureScaled(sheetTexture, texX, texY, texW, texH, drawX - (float)offsetX, drawY - (float)offsetY, flipMode, (float)originX - (float)offsetX, (float)originY - (float)offsetY, zoom);
                continue;
            }
            // At zoom 1 the offsets are folded into each position directly.
            if (flipMode == 0) {
                drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1] - (float)offsetX;
                drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2] - (float)offsetY;
            } else if (flipMode == 1) {
                drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1] - (float)this.data.points[pointBase + 2] - (float)offsetX;
                drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2] - (float)offsetY;
            } else if (flipMode == 2) {
                drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1] - (float)offsetX;
                drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2] - (float)this.data.points[pointBase + 3] - (float)offsetY;
            } else if (flipMode == 3) {
                drawX = (float)originX + (float)this.data.pieces[partIndex * 4 + 1] - (float)this.data.points[pointBase + 2] - (float)offsetX;
                drawY = (float)originY + (float)this.data.pieces[partIndex * 4 + 2] - (float)this.data.points[pointBase + 3] - (float)offsetY;
            } else {
                continue;
            }
            flipAlignment = flipMode * 64;
            texX = this.data.points[pointBase];
            texY = this.data.points[pointBase + 1];
            texW = this.data.points[pointBase + 2];
            texH = this.data.points[pointBase + 3];
            target.drawTexture(sheetTexture, texX, texY, texW, texH, drawX, drawY, flipAlignment);
        }
    }

    /**
     * Moves a cursor from position through fixed-order sections: texture rectangles, high-byte
     * patches, boxes, pieces, animation records, a run-length frame map, then per-animation
     * lengths copied from the records. Multi-byte fields are big-endian. A buffer that ends early
     * raises ArrayIndexOutOfBoundsException. When parsing completes, the method returns true.
     */
    public boolean load(byte[] source, int position) {
        clearData(this);
        AnimData layout = this.data;
        int cursor = position + 1;
        // The count is one byte, so there are at most 255 rectangles of four one-byte values.
        layout.pointCount = (short)AnimData.readUnsigned(source, position, 1);
        layout.points = new short[(layout.pointCount & 255) * 4];
        for (int pointIndex = 0; pointIndex < (this.data.pointCount & 255) * 4; ++pointIndex) {
            this.data.points[pointIndex] = (short)AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
        }
        this.data.pairCount = (short)(AnimData.readUnsigned(source, cursor, 1) & 255);
        ++cursor;
        // Each pair adds a high byte to one point value
        for (int adjustmentIndex = 0; adjustmentIndex < this.data.pairCount; ++adjustmentIndex) {
            int pointIndex = AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            int component = AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            int adjustment = AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            short[] points = this.data.points;
            // Example: entry (2, 3, 1) ORs 256 into points[11], turning a height byte of 32 into
            // 288.
            points[pointIndex * 4 + component] |= adjustment << 8;
        }
        for (int scaleIndex = 0; scaleIndex < (this.data.pointCount & 255) * 4; ++scaleIndex) {
            short[] points = this.data.points;
            short scaled = (short)(1.0f * (float)points[scaleIndex]);
            points[scaleIndex] = scaled;
        }
        this.data.boxCount = (short)(AnimData.readUnsigned(source, cursor, 1) & 255);
        ++cursor;
        // Each box is ten shorts read from 19 bytes: a two-byte first piece index, a one-byte
        // piece count, then two rectangles of four two-byte values (left, top, right, bottom) that
        // getBounds chooses between.
        this.data.boxes = new short[this.data.boxCount * 10];
        for (int boxIndex = 0; boxIndex < this.data.boxCount; ++boxIndex) {
            this.data.boxes[boxIndex * 10] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            // The byte cast makes counts above 127 negative, and drawFrame then draws no pieces
            // for that box.
            this.data.boxes[boxIndex * 10 + 1] = (byte)AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            this.data.boxes[boxIndex * 10 + 2] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 3] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 4] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 5] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 6] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 7] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 8] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
            this.data.boxes[boxIndex * 10 + 9] = (short)AnimData.readUnsigned(source, cursor, 2);
            cursor += 2;
        }
        this.data.pieceCount = (short)AnimData.readUnsigned(source, cursor, 2);
        cursor += 2;
        // Each piece is six bytes: a one-byte rectangle index, signed two-byte x and y offsets,
        // and a one-byte flip mode.
        this.data.pieces = new short[this.data.pieceCount * 4];
        for (int pieceIndex = 0; pieceIndex < this.data.pieceCount; ++pieceIndex) {
            AnimData animData = this.data;
            short value0 = (short)AnimData.readUnsigned(source, cursor, 1);
            int readCursor = cursor + 1;
            animData.pieces[pieceIndex * 4] = (byte)value0;
            // Casting to short before widening keeps the offset signed: 0xFFF8 becomes -8.
            this.data.pieces[pieceIndex * 4 + 1] = (short)(1.0f * (float)(short)AnimData.readUnsigned(source, readCursor, 2));
            readCursor += 2;
            this.data.pieces[pieceIndex * 4 + 2] = (short)(1.0f * (float)(short)AnimData.readUnsigned(source, readCursor, 2));
            readCursor += 2;
            this.data.pieces[pieceIndex * 4 + 3] = (byte)AnimData.readUnsigned(source, readCursor, 1);
            ++readCursor;
            cursor = readCursor;
        }
        this.data.animationCount = (short)(AnimData.readUnsigned(source, cursor, 1) & 255);
        ++cursor;
        // Records are six shorts wide, but only fields 0 to 3 are filled, from five bytes: a
        // two-byte frame-map start and three single bytes. Field 1 becomes the animation's length
        // in frames.
        this.data.animations = new short[this.data.animationCount * 6];
        for (int animationIndex = 0; animationIndex < this.data.animationCount; ++animationIndex) {
            AnimData animData = this.data;
            short value0 = (short)AnimData.readUnsigned(source, cursor, 2);
            int readCursor = cursor + 2;
            animData.animations[animationIndex * 6] = value0;
            // cursor already skips the byte read just below at readCursor, which is the record's
            // third byte.
            cursor = readCursor + 1;
            this.data.animations[animationIndex * 6 + 1] = (byte)AnimData.readUnsigned(source, readCursor, 1);
            this.data.animations[animationIndex * 6 + 2] = (byte)AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            this.data.animations[animationIndex * 6 + 3] = (byte)AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
        }
        this.data.frameMapLength = (short)AnimData.readUnsigned(source, cursor, 2);
        cursor += 2;
        this.data.frameMap = new short[this.data.frameMapLength];
        int frameIndex = 0;
        // (value, length) runs are read until the frame map is filled
        while (frameIndex < this.data.frameMapLength) {
            int runValue = AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            int runLength = AnimData.readUnsigned(source, cursor, 1);
            ++cursor;
            // Example: runs (5, 3) then (7, 2) give 5, 5, 5, 7, 7. A run past frameMapLength
            // throws ArrayIndexOutOfBoundsException, and a zero-length run only consumes its two
            // bytes.
            for (int repeat = 0; repeat < runLength; ++repeat) {
                this.data.frameMap[frameIndex] = (short)runValue;
                ++frameIndex;
            }
        }
        // advance and wrapCounter read each animation's length from this copy of field 1.
        this.data.frameDurations = new short[this.data.animationCount];
        for (int durationIndex = 0; durationIndex < this.data.animationCount; ++durationIndex) {
            this.data.frameDurations[durationIndex] = this.data.animations[durationIndex * 6 + 1];
        }
        return true;
    }

    /**
     * After this, frames is null and the tables are empty, so drawing needs a new frame array and
     * another load; priority -2 lets the next request win.
     */
    public void reset() {
        clearData(this);
        releaseFrames();
        frames = null;
        active = false;
        visible = false;
        priority = -2;
    }

    /**
     * Returns each occupied slot's image to the pool and clears the slot; a null array or null
     * slots are skipped, so a second call releases nothing.
     */
    public void releaseFrames() {
        if (frames != null) {
            for (int slot = 0; slot < frameSlots; ++slot) {
                if (frames[slot] != null) {
                    pool.releaseImage(frames[slot]);
                    frames[slot] = null;
                }
            }
        }
    }

    public Glyph getFrame() {
        return frames[0];
    }

    /**
     * Keeps the loaded tables and frames; visible becomes true while active stays false.
     */
    public void resetState() {
        active = false;
        visible = true;
        currentX = 0.0f;
        currentY = 0.0f;
        state = 0;
        frameCounter = 0;
        looping = false;
        pendingState = 0;
        priority = -2;
        stopOnEnd = false;
        speed = 10;
        targetX = 0.0f;
        targetY = 0.0f;
    }

    /**
     * Movement happens only while active. With speed above zero, the position moves speed units
     * along the straight line to the target, and each axis that overshoots is clamped. Otherwise
     * the position halves the gap and snaps once both axes are within 1. The frame counter
     * advances even when the sprite is inactive.
     */
    public void advance() {
        if (active) {
            if ((targetX != currentX) || (targetY != currentY)) {
                if (speed > 0) {
                    float proposedX = targetX - currentX;
                    float proposedY = targetY - currentY;
                    float distance = (float)Math.sqrt(proposedY * proposedY + proposedX * proposedX);
                    // Example: from (0, 0) toward (30, 40) at speed 10, the distance is 50, so the
                    // step is (6, 8).
                    float deltaX = (float)speed * proposedX / distance;
                    float deltaY = (float)speed * proposedY / distance;
                    currentX = currentX + deltaX;
                    if (((deltaX > 0.0f) && (currentX > targetX)) || ((deltaX < 0.0f) && (currentX < targetX))) {
                        currentX = targetX;
                    }
                    currentY = currentY + deltaY;
                    if (((deltaY > 0.0f) && (currentY > targetY)) || ((deltaY < 0.0f) && (currentY < targetY))) {
                        currentY = targetY;
                    }
                } else {
                    // Example: from x 0 toward 10, calls give 5, 7.5, 8.75, then the fourth call
                    // reaches 9.375 and snaps to 10.
                    currentX = (currentX + targetX) / 2.0f;
                    currentY = (currentY + targetY) / 2.0f;
                    if ((Math.abs(targetX - currentX) < 1.0f) && (Math.abs(targetY - currentY) < 1.0f)) {
                        currentX = targetX;
                        currentY = targetY;
                    }
                }
            }
        }
        ++frameCounter;
        // At the animation's end, stopOnEnd hides the sprite. A non-looping state other than 0
        // drops priority to -1 so that the forced return to pendingState passes the priority
        // check. State 0 or a looping state restarts at frame 0.
        if (data.frameDurations[state] <= frameCounter) {
            if (stopOnEnd) {
                active = false;
                visible = false;
            } else if (state != 0 && !looping) {
                priority = -1;
                // If pendingState equals the current state, no switch happens, but looping becomes
                // true, so the next advance resets the counter to 0.
                forceState(pendingState);
            } else {
                frameCounter = 0;
            }
        }
    }

    public boolean requestState(int newState, int priority) {
        return trySetState(newState, false, priority);
    }

    /**
     * The request is accepted only for an index inside the loaded table and a priority at least
     * the current one; then priority, looping and active are updated even if the state is
     * unchanged. Only a real change restarts the counter at -1 and returns true. Example: after
     * resetState, a priority-0 request succeeds, and a later priority -1 request is refused until
     * advance lowers priority.
     */
    public boolean trySetState(int requestedState, boolean loop, int priority) {
        boolean changed;
        changed = false;
        if ((requestedState < data.animationCount) && (requestedState >= 0) && (priority >= this.priority)) {
            this.priority = priority;
            looping = loop;
            active = true;
            if (state != requestedState) {
                state = requestedState;
                frameCounter = -1;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Requests a looping state at priority -1, so it is refused while a request of priority 0 or
     * higher holds the sprite.
     */
    public boolean forceState(int targetState) {
        pendingState = targetState;
        return trySetState(targetState, true, -1);
    }

    /**
     * Drawing is at zoom 1, and width and height become drawFrame's offsetX and offsetY, which are
     * subtracted from every piece position. A counter of -1 left by a state change is clamped to 0
     * first.
     */
    public void draw(TextRenderer renderer, int x, int y, int width, int height) {
        if (visible) {
            if (frameCounter < 0) {
                frameCounter = 0;
            }
            drawFrame(renderer, x, y, width, height, 1.0f);
        }
    }

    /**
     * bboxSelector 0 reads box fields 2 to 5 and selector 1 reads fields 6 to 9, as left, top,
     * right and bottom, each multiplied by scale. A negative state or counter, or a rectangle with
     * zero width or height, yields null; a nonzero negative size still passes.
     */
    public Rect getBounds(int state, int counter, int bboxSelector) {
        if ((state < 0) || (counter < 0)) {
            return null;
        }
        Rect bounds = new Rect();
        int aidx = data.frameMap[data.animations[state * 6]  + counter];
        int bboxIndex = aidx * 10;
        if ((data.boxes[bboxIndex + 4 + bboxSelector * 4] - data.boxes[bboxIndex + 2 + bboxSelector * 4]) != 0 && (data.boxes[bboxIndex + 5 + bboxSelector * 4] - data.boxes[bboxIndex + 3 + bboxSelector * 4]) != 0) {
            // Example: left 10 with scale 1.5 gives 15; the int cast truncates fractions toward
            // zero.
            bounds.left = (int)((float)data.boxes[bboxIndex + 2 + bboxSelector * 4] * scale);
            bounds.top = (int)((float)data.boxes[bboxIndex + 3 + bboxSelector * 4] * scale);
            bounds.right = (int)((float)data.boxes[bboxIndex + 4 + bboxSelector * 4] * scale);
            bounds.bottom = (int)((float)data.boxes[bboxIndex + 5 + bboxSelector * 4] * scale);
            return bounds;
        }
        return null;
    }

    public int wrapCounter(int candidate) {
        // Example: 23 with length 10 gives 3. A negative candidate stays negative under Java's %,
        // and a zero length throws ArithmeticException.
        frameCounter = candidate % data.frameDurations[state];
        return frameCounter;
    }
}
