/*
 * Lays out items in a grid of columns, tracks which rows are scrolled into view, draws the visible
 * cells in one of several styles plus a scrollbar, and turns touches into selection, taps,
 * scrollbar paging and inertial scrolling. Items go in through addItem, which fills the per-index
 * arrays that initialize allocates and recomputes rowCount. The geometry setters call updateBounds
 * to refresh width, height, rowPitch and the drag area. Each frame the caller runs update to move
 * firstRow and pixelOffset through scrollRows and applyFling, then hitTest to get a tapped enabled
 * index or -1, then draw, which reads the same scroll and selection state. The scroll position is
 * firstRow in whole rows plus pixelOffset in pixels, and pixelOffset is reduced modulo rowPitch
 * after each move.
 */
package app.game;

import android.graphics.Rect;

import app.anim.GestureTracker;
import app.anim.Glyph;
import app.anim.TextRenderer;

/* Scrollable grid of cells with an optional scrollbar */
public class GridView {

    // Geometry
    public int mode;                    // Draw mode
    /**
     * cellRect adds each cell's column and row offsets to this point, and the drag area follows it
     * unless locked.
     */
    public int originX, originY;        // Top-left
    public int visibleRows;             // Visible row count
    public int columns;                 // Column count
    public int cellWidth, cellHeight;   // Cell size
    public int gapX, gapY;              // Cell spacing
    public int itemCount;               // Item count
    public int firstRow;                // First visible row
    public int offsetX, offsetY;        // Hit-box offset used with useOffsets
    public int selCol, selRow;          // Selected cell
    /**
     * updateBounds sets rowPitch to cellHeight + gapY, and the scrolling code divides by it.
     * rowCount is the item count divided by columns, rounded up: 7 items in 3 columns give (3 - 1
     * + 7) / 3 = 3.
     */
    public int rowPitch, rowCount;      // Row pitch and count
    /**
     * Both sizes come from updateBounds and cover the visible rows only, not every row.
     */
    public int width, height;           // Total width/height
    /**
     * updateBounds stores the grid width and height in hitRight and hitBottom, and handleTouch
     * passes them to hitTestDown in the size positions, where the thumb test passes hitSlop and
     * the thumb length.
     */
    public int hitLeft, hitTop;         // Drag area
    public int hitRight, hitBottom;
    /**
     * The touch strip for the scrollbar starts at originX + width and is this many pixels wide.
     */
    public int hitSlop;                 // Scrollbar touch width

    // Scroll/drag
    public int pixelOffset;             // Pixel offset
    /**
     * Pixels per frame added to pixelOffset. A positive value moves toward later rows, and a
     * finger moving up or left makes it positive.
     */
    public float velocity = 0.0f;       // Scroll velocity
    /**
     * At the first or last start row, pixelOffset is held within this many pixels past the end.
     */
    public int overscroll = 3;          // Bounce distance
    public int dragCount = 0;           // Drag frame count
    /**
     * -100 means no previous sample, so the next drag frame seeds it from the pointer's previous
     * position.
     */
    public int lastPos = -100;          // Last drag position
    /**
     * Pixels per frame by which a slow offset moves back toward a row boundary.
     */
    public int snapStep = 3;            // Snap step
    public float friction = 0.7f;       // Friction
    /**
     * A velocity at least this large in magnitude counts as a fling. hitTest also ignores taps
     * while the list moves this fast.
     */
    public float flingThreshold = 4.0f; // Fling threshold
    /**
     * Both indexes are -1 when no pointer holds that part of the scrollbar. While either one is
     * set, content dragging is skipped.
     */
    public int pressIndex = -1;         // Touch index dragging the scrollbar thumb
    public int holdIndex = -1;          // Touch index holding the scrollbar track
    public int thumbDragPos;            // Thumb position while dragged
    public int dragMode = 0;            // 1 = velocity follows the finger directly
    /**
     * 1 pages toward earlier rows because the press was above the thumb centre, and 2 pages toward
     * later rows.
     */
    public int holdDir = 0;             // Hold scroll direction
    /**
     * Paging repeats after this count passes half of input.scale.
     */
    public int holdTicks = 0;           // Hold frame count
    public int minThumb = 40;           // Min thumb length
    public float velocityScale = 1.0f;  // Velocity scale

    /**
     * Taken from host.graphics in the constructor and used by every drawing call.
     */
    public TextRenderer canvas;         // Text drawer
    /**
     * Set before each cell is drawn so the style code reads that cell's arrays.
     */
    public int curIndex;                // Current cell index during draw

    // Flags
    public boolean locked;              // Keep the drag area when the origin changes
    public boolean active;              // Event active
    public boolean visible;             // Display active
    public boolean touched = false;     // Pointer is over a cell
    /**
     * draw copies this into touched at the end of each visible frame.
     */
    public boolean touchedBefore = false;
    public boolean cursorMoved = false; // Cursor moved during handling
    /**
     * scrollRows sets this when a drag changes firstRow within range, and applyFling clears it
     * once velocity is zero. With wrap on, it makes scrolling stop at the ends instead of
     * wrapping.
     */
    public boolean overscrolling = false; // Rows moved by the current drag
    /**
     * When true, hitTest still checks for a tap in a frame where the pointer just moved the
     * selection.
     */
    public boolean selectOnIdle;        // Allow a tap on a cell the cursor just moved to
    public boolean hasFocus = false;    // Pointer is over a cell this frame
    public boolean useOffsets;          // Use the hit-box offset and size in cellRect
    public boolean dragEnabled;         // Scrollbar thumb/track handling
    public boolean smoothScroll;        // Use applyFling for scroll inertia
    public boolean wrap;                // Vertical wrap

    // Context and presentation
    public GameScene host;              // Game context/resources
    public int style;                   // Cell renderer style

    // Cell storage
    public int capacity;                // Cell capacity
    public String[][] texts;            // Cell text
    public int[][] cellColors;          // Per-cell int data
    public int[][] cellStates;          // Per-cell int data
    public int[][] cellValues;          // [item][slot]
    /**
     * addItem fills these, but drawing and hit testing work out row and column from the index and
     * columns instead.
     */
    public int[] rowIndex, colIndex;    // Cell grid mapping
    /**
     * addItem sets each added cell to true. hitTest returns only enabled cells, and style 3 draws
     * disabled ones in gray.
     */
    public boolean[] enabled;           // Cell can be selected
    public String[] names;              // Cell names
    public int count; // Unused
    public int[][] spare; // Unused
    public boolean[] spareFlags; // Unused
    public int[] spareMarks; // Unused

    /**
     * cellRect uses these as the hit-box width and height when useOffsets is on and adjust is
     * requested.
     */
    public int padRight, padBottom;     // Cell width/height used with useOffsets

    /**
     * initialize runs before host is stored, and the canvas comes from host.graphics, so host must
     * not be null.
     */
    public GridView(GameScene host, int size, int textSlots, int valueSlots) {
        initialize(size, textSlots, valueSlots);
        this.host = host;
        this.canvas = host.graphics;
    }

    /**
     * Drops the old arrays through clear, then allocates per-item arrays with size + 2 entries
     * while capacity stays size, so addItem writes only indices below size. The defaults give 3
     * visible rows of one 50x30 column with 5-pixel gaps, so updateBounds yields a width of 50 and
     * a height of 3 * 35 - 5 = 100. rowCount starts at (1 - 1 + 0) / 1 = 0.
     */
    public void initialize(int size, int textSlots, int valueSlots) {
        clear();
        capacity = size;
        selectOnIdle = false;
        this.texts = new String[size + 2][textSlots];
        this.cellColors = new int[size + 2][textSlots];
        this.cellStates = new int[size + 2][textSlots];
        this.cellValues = new int[size + 2][valueSlots];
        this.rowIndex = new int[size + 2];
        this.colIndex = new int[size + 2];
        this.enabled = new boolean[size + 2];
        this.spare = null;
        this.count = 0;
        this.spareFlags = null;
        this.spareMarks = null;
        this.itemCount = 0;
        this.originX = 0;
        this.originY = 0;
        this.visibleRows = 3;
        this.columns = 1;
        this.cellWidth = 50;
        this.cellHeight = 30;
        this.gapX = 5;
        this.gapY = 5;
        this.firstRow = 0;
        this.selCol = 0;
        this.selRow = 0;
        this.mode = 0;
        this.velocity = 0.0f;
        this.pixelOffset = 0;
        this.lastPos = -100;
        this.hitSlop = 80;
        this.locked = false;
        // Runs after locked is cleared and the origin is reset, so the drag area moves to the
        // origin with the default size.
        this.updateBounds();
        this.active = false;
        this.visible = false;
        this.touched = false;
        this.touchedBefore = false;
        this.useOffsets = false;
        this.dragEnabled = true;
        this.smoothScroll = true;
        this.wrap = false;
        this.style = 0;
        this.rowCount = (this.columns - 1 + this.itemCount) / this.columns;
    }

    /**
     * Only the top-left of the drag area follows the new origin. Its stored width and height stay
     * as they are.
     */
    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        if (!this.locked) {
            this.hitLeft = x;
            this.hitTop = y;
        }
    }

    /**
     * The first argument sets visibleRows. Items already added keep their index, and their row and
     * column follow the new column count wherever cellRect and draw compute them.
     */
    public void setColumns(int rows, int cols) {
        this.visibleRows = rows;
        this.columns = cols;
        this.updateBounds();
        this.rowCount = (this.columns - 1 + this.itemCount) / this.columns;
    }

    /**
     * Releases the text, value and mapping arrays. initialize must run again before addItem,
     * setText or setValue are used.
     */
    public void clear() {
        this.texts = null;
        this.cellValues = null;
        this.rowIndex = null;
        this.colIndex = null;
        this.spare = null;
        this.spareFlags = null;
        this.spareMarks = null;
        this.count = 0;
    }

    public void setCellSize(int width, int height) {
        this.cellWidth = width;
        this.cellHeight = height;
        this.updateBounds();
    }

    /**
     * The first argument is the horizontal gap and the second the vertical gap.
     */
    public void setGap(int gap, int value) {
        this.gapX = gap;
        this.gapY = value;
        this.updateBounds();
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Sets the first visible row, clamped to 0 through rowCount - visibleRows. For example, with
     * 10 rows and 4 visible the maximum is 6: setScroll(9) gives 6, and setScroll(-2) falls
     * through to 0. When every row fits, the result is 0. pixelOffset and the selection are not
     * touched.
     */
    public void setScroll(int row) {
        if (this.rowCount > this.visibleRows) {
            this.firstRow = row;
            int maxRow = this.rowCount - this.visibleRows;
            if (this.firstRow > maxRow) {
                this.firstRow = maxRow;
            }
            if (this.firstRow >= 0) {
                return;
            }
        }
        this.firstRow = 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    // Wrapping needs at least two items
    public void setWrap(boolean wrap) {
        // itemCount is checked at call time, so wrap only stays on if the items were added first.
        this.wrap = wrap;
        if (this.itemCount < 2) {
            this.wrap = false;
        }
    }

    public void start() {
        this.active = true;
        this.visible = true;
    }

    public void stop() {
        this.active = false;
        this.visible = false;
    }

    /**
     * A negative index appends at itemCount. An index at or past capacity returns -1 and changes
     * nothing. Any accepted index increments itemCount, so reusing a filled index overwrites its
     * text and still counts it again. With 3 columns, index 7 maps to row 2, column 1, and 8 items
     * give rowCount (2 + 8) / 3 = 3.
     */
    public int addItem(int index, String text) {
        int rows;
        if (index < 0) {
            index = this.itemCount;
        }
        if (index >= this.capacity) {
            index = -1;
        } else {
            this.texts[index][0] = text;
            this.rowIndex[index] = index / this.columns;
            this.colIndex[index] = index % this.columns;
            this.enabled[index] = true;
            this.itemCount++;
            rows = (this.columns - 1 + this.itemCount) / this.columns;
            this.rowCount = rows;
        }
        return index;
    }

    /**
     * The first argument selects the item and the second the slot, matching
     * cellValues[item][slot]. setText uses the same order on texts.
     */
    public void setValue(int row, int col, int value) {
        this.cellValues[row][col] = value;
    }

    public void setText(int row, int col, String text) {
        this.texts[row][col] = text;
    }

    public int getValue(int index, int col) {
        return this.cellValues[index][col];
    }

    /**
     * With 3 columns, index 7 gives selCol 1 and selRow 2. The view does not scroll to show it.
     */
    public void select(int index) {
        this.selCol = index % this.columns;
        this.selRow = index / this.columns;
    }

    public int getSelected() {
        return this.selRow * this.columns + this.selCol;
    }

    /**
     * Draws the visible rows starting at firstRow with the current style. cellRect shifts every
     * cell up by pixelOffset, so a negative offset exposes part of the row above, and a positive
     * one exposes part of the row below.
     */
    public void draw() {
        int rootRow = this.firstRow;
        int baseIndex = rootRow * this.columns;
        int rowRequest = this.visibleRows;

        // A partly scrolled list also draws the row above or below
        int startRow = 0;
        if (this.pixelOffset < 0) {
            startRow = -1;
        } else if (this.pixelOffset > 0) {
            rowRequest++;
        }
        if (this.visible) {
            if (this.mode == 0) {
                int drawX = this.originX;
                int drawY = this.originY;
                int drawWidth = this.width;
                int drawHeight = this.height;
                if (this.style != 5) {
                    // The viewport reaches 16 pixels above and below the grid so that rows shifted
                    // by pixelOffset still show. Style 5 skips it.
                    this.canvas.enterViewport(drawX, drawY - 16, drawWidth, drawHeight + 32);
                }

                for (int row = startRow; row < rowRequest; row++) {
                    for (int col = 0; col < this.columns; col++) {
                        // For example, with firstRow 2, 3 columns, row -1 and column 1, the index
                        // is 6 + 1 - 3 = 4.
                        int index = baseIndex + col + this.columns * row;
                        this.curIndex = index;
                        // Skips indices before the first item, such as row -1 while firstRow is 0,
                        // and any past the last item.
                        if (index >= 0 && index < this.itemCount) {
                            // adjust false gives the drawn rectangle and ignores the hit-box
                            // offsets.
                            Rect rect = this.cellRect(index, false);
                            String[] text = this.texts[this.curIndex];
                            int[] color = this.cellColors[this.curIndex];
                            int[] state = this.cellStates[this.curIndex];
                            int cellX = rect.left;
                            int cellY = rect.top;
                            int cellWidth = rect.width();
                            int cellHeight = rect.height();
                            switch (this.style) {
                                case 1: {
                                    // Slot 0 of the cell's values picks a row of host.cardTable,
                                    // and column 0 of that row is the unit id. Ids of 1000 and
                                    // above index extraBook after subtracting 1000, and lower ids
                                    // index unitBook.
                                    int entry = this.getValue(this.curIndex, 0);
                                    int unitId = this.host.cardTable[entry][0];
                                    this.canvas.drawGlyph(this.host.sprites[632], cellX, cellY, 0);
                                    this.canvas.setTextSize(24);
                                    this.canvas.setRgb(0, 0, 0);
                                    String title = text[0];
                                    // Undiscovered units show a placeholder name
                                    if (unitId < 1000 && this.host.unitBook.discovered[unitId] == 0) {
                                        title = "\uff1f\uff1f\uff1f\uff1f\uff1f";
                                    }
                                    this.canvas.drawText(title, cellX + 152, cellY + 48, 3);
                                    if (unitId >= 1000) {
                                        this.host.drawExtraIcon(this.host.extraBook.iconIds[unitId - 1000],
                                                cellX + 74, cellY + 138, 3);
                                    } else {
                                        // An undiscovered unit's icon is drawn under a pushed 0.2
                                        // color, which restoreColor pops right after.
                                        if (this.host.unitBook.discovered[unitId] == 0) {
                                            this.canvas.pushColor(0.2f, 0.2f, 0.2f);
                                        }
                                        this.host.drawUnitIcon(this.host.unitBook.iconIds[unitId],
                                                cellX + 74, cellY + 138, 3);
                                        if (this.host.unitBook.discovered[unitId] == 0) {
                                            this.canvas.restoreColor();
                                        }
                                    }
                                    // cardTable columns 4 and 5 give an icon index and its source.
                                    // Source 1 draws a skill icon. Other sources draw an extra
                                    // icon unless the index is 40, and that case draws a badge
                                    // picked by column 2 instead.
                                    short iconIndex = this.host.cardTable[entry][4];
                                    short iconSource = this.host.cardTable[entry][5];
                                    if (iconSource == 1) {
                                        this.host.drawSkillIcon(this.host.skillBook.iconIds[iconIndex],
                                                cellX + 430, cellY + 80, 3);
                                    } else if (iconIndex != 40) {
                                        this.host.drawExtraIcon(this.host.extraBook.iconIds[iconIndex],
                                                cellX + 430, cellY + 80, 3);
                                    }
                                    if (iconIndex == 40 && iconSource != 1) {
                                        int badge = this.host.cardTable[entry][2] > 0 ? 626 : 625;
                                        this.canvas.drawGlyph(this.host.sprites[badge], cellX + 338, cellY + 21, 0);
                                    } else {
                                        this.canvas.drawGlyph(this.host.sprites[630], cellX + 332, cellY + 37, 0);
                                    }
                                    // counters[16] being 0 selects the large portrait drawn at
                                    // half scale, and otherwise the small one at full scale. Any
                                    // exception during the lookup or drawing only skips the
                                    // portrait.
                                    try {
                                        float scale;
                                        Glyph portrait;
                                        if (this.host.counters[16] == 0) {
                                            portrait = this.host.largePortraits[this.host.portraitIndex[this.host.cardTable[entry][1]]];
                                            scale = 0.5f;
                                        } else {
                                            portrait = this.host.smallPortraits[this.host.portraitIndex[this.host.cardTable[entry][1]]];
                                            scale = 1.0f;
                                        }
                                        this.canvas.drawGlyphAt(portrait, cellX + 442, cellY + 165,
                                                portrait.width * scale, portrait.height * scale, 3);
                                    } catch (Exception e) {
                                        // A missing portrait is not drawn
                                    }
                                    int valueX = cellX + 124;
                                    int valueY = cellY + 81;
                                    // A positive column 2 is drawn with one glyph. Otherwise
                                    // column 3 is drawn with another glyph and a different last
                                    // argument to drawDigits.
                                    if (this.host.cardTable[entry][2] > 0) {
                                        this.canvas.drawGlyph(this.host.sprites[623], valueX, valueY, 0);
                                        this.host.drawDigits(this.host.cardTable[entry][2], valueX + 136, valueY + 46, 2);
                                    } else {
                                        this.canvas.drawGlyph(this.host.sprites[624], valueX, valueY, 0);
                                        this.host.drawDigits(this.host.cardTable[entry][3], valueX + 136, valueY + 46, 1);
                                    }
                                    // Only the selected cell, while a pointer is over a cell, gets
                                    // the pushed highlight color around this glyph.
                                    if (this.hasFocus && this.getSelected() == this.curIndex) {
                                        this.canvas.pushColor(0.8f, 0.8f, 0.95f);
                                    }
                                    this.canvas.drawGlyph(this.host.sprites[628], cellX + 150, cellY + 148, 0);
                                    if (this.hasFocus && this.getSelected() == this.curIndex) {
                                        this.canvas.restoreColor();
                                    }
                                    break;
                                }
                                case 2: {
                                    // Slot 0 of the values picks the frame sprite through
                                    // host.cardFrames. While flag slot0 + 50 is unset, the cell
                                    // also shows slot 2 as digits at the bottom right.
                                    this.canvas.drawGlyph(this.host.sprites[this.host.cardFrames[this.getValue(this.curIndex, 0)]],
                                            cellX, cellY, 0);
                                    this.canvas.setTextSize(26);
                                    this.canvas.setRgb(0, 0, 0);
                                    this.canvas.drawText(text[0], cellX + 148, cellY + 173, 3);
                                    if (!this.host.isFlagSet(this.getValue(this.curIndex, 0) + 50)) {
                                        this.canvas.drawGlyph(this.host.sprites[504], cellX + 80, cellY + 25, 0);
                                        int right = cellX + cellWidth;
                                        int bottom = cellY + cellHeight;
                                        this.canvas.drawGlyph(this.host.sprites[586], right - 4, bottom, 12);
                                        float digitsX = right - 32;
                                        int digitsY = bottom - 12;
                                        this.host.drawDigits(this.getValue(this.curIndex, 2), digitsX, digitsY, 1);
                                        if (this.host.counters[15] > 0) {
                                            this.canvas.drawGlyph(this.host.sprites[609], right - 200, bottom - 100, 0);
                                            this.canvas.drawGlyph(this.host.sprites[611], right - 110, bottom - 40, 0);
                                            // The second number is half of slot 2, rounded down,
                                            // so 7 shows 3.
                                            this.host.drawDigits(this.getValue(this.curIndex, 2) / 2, digitsX, digitsY - 46, 1);
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    this.host.drawPanel(cellX, cellY, cellWidth, cellHeight);
                                    this.canvas.setTextSize(28);
                                    // Disabled cells draw their text in gray.
                                    if (this.enabled[this.curIndex]) {
                                        this.canvas.setRgb(0, 0, 0);
                                    } else {
                                        this.canvas.setRgb(128, 128, 128);
                                    }
                                    float textY = cellY + 36;
                                    this.canvas.drawText(text[0], cellX + 140 - 4, textY, 0);
                                    // Slot 0 is a kind that selects both the count and the icon.
                                    // The count reads as host.slotCounts[kind] over 48 for kinds
                                    // below 6 and over 18 otherwise. Kinds below 6 use sprite kind
                                    // directly, kinds 6 to 605 use item icon kind - 6, kinds 606
                                    // to 655 use equipment icon kind - 606, and higher kinds draw
                                    // no icon. For example, kind 610 shows equipment icon 4.
                                    int kind = this.getValue(this.curIndex, 0);
                                    this.canvas.drawText(this.host.slotCounts[kind] + "/" + (kind >= 6 ? 18 : 48),
                                            cellWidth + cellX - 24, textY, 4);
                                    int iconX = cellX + 80 - 4;
                                    int iconY = cellHeight / 2 + cellY;
                                    if (kind < 6) {
                                        float centerY = cellHeight / 2 + cellY;
                                        this.canvas.drawGlyph(this.host.sprites[kind], iconX, centerY, 3);
                                    } else if (kind < 606) {
                                        this.canvas.drawGlyph(this.host.sprites[4], iconX, iconY, 3);
                                        this.host.drawItemIcon(kind - 6, iconX + 10, iconY, 3, 0.4f);
                                    } else if (kind < 656) {
                                        this.canvas.drawGlyph(this.host.sprites[5], iconX, iconY, 3);
                                        this.host.drawEquipmentIcon(kind - 606, iconX + 10, iconY, 3, 0.4f);
                                    }
                                    break;
                                }
                                case 5: {
                                    float tint;
                                    // The selected cell draws its index as a label at fixed screen
                                    // position 10, 30 and uses a 1.8 tint instead of 1.0.
                                    if (this.getSelected() == this.curIndex) {
                                        this.canvas.setTextSize(24);
                                        this.canvas.setRgb(255, 255, 255);
                                        this.canvas.drawText(new StringBuilder("Select No:").append(this.curIndex).toString(),
                                                10.0f, 30.0f, 0);
                                        tint = 1.8f;
                                    } else {
                                        tint = 1.0f;
                                    }
                                    this.canvas.pushColor(tint, tint, tint);
                                    float centerX = cellWidth / 2 + cellX;
                                    float centerY = cellHeight / 2 + cellY;
                                    this.canvas.drawGlyph(this.host.sprites[652], centerX, centerY, 3);
                                    this.canvas.restoreColor();
                                    // A second glyph is drawn only for cells whose first text is
                                    // not empty.
                                    if (!text[0].equals("")) {
                                        this.canvas.drawGlyph(this.host.sprites[653], centerX, centerY, 3);
                                    }
                                    // Every tenth cell shows its number
                                    if (this.curIndex % 10 == 0) {
                                        this.canvas.setTextSize(18);
                                        this.canvas.setRgb(255, 255, 255);
                                        this.canvas.drawText(new StringBuilder("No:").append(this.curIndex).toString(),
                                                10.0f, centerY, 2);
                                    }
                                    break;
                                }
                                default: {
                                    this.canvas.setRgb(255, 255, 255);
                                    this.canvas.setTextSize(20);
                                    // The selected cell's text is tinted toward red, and every
                                    // label is centred in its cell.
                                    if (this.getSelected() == this.curIndex) {
                                        this.canvas.setRgb(255, 200, 200);
                                    }
                                    float centerX = cellWidth / 2 + cellX;
                                    float centerY = cellHeight / 2 + cellY;
                                    this.canvas.drawText(text[0], centerX, centerY, 3);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The bar's x sits 30 pixels right of the last column, and drawScrollbar adds
                // another 10. handleTouch's strip starts at originX + width, which equals originX
                // + rowWidth, so the default 80-pixel hitSlop covers the drawn bar.
                int rowWidth = (this.cellWidth + this.gapX) * this.columns - this.gapX;
                int barX = this.originX + rowWidth + 30;
                int barY = this.originY;
                // Leaves the viewport entered above before drawing the scrollbar. This call is
                // made for every style.
                this.canvas.resetView();

                // Only draw the scrollbar when there are more rows than visible
                if (this.rowCount > this.visibleRows) {
                    drawScrollbar(this.host, barX, barY,
                            this.height, this.getThumbPos(), this.getThumbSize());
                }
            } else if (this.mode == 1) {
                for (int row = startRow; row < rowRequest; row++) {
                    for (int col = 0; col < this.columns; col++) {
                        int index = baseIndex + col + this.columns * row;
                        this.curIndex = index;
                        if (index >= 0 && index < this.itemCount) {
                            Rect rect = this.cellRect(index, false);
                            String[] text = this.texts[this.curIndex];
                            int[] color = this.cellColors[this.curIndex];
                            int[] state = this.cellStates[this.curIndex];
                            int cellX = rect.left;
                            rect.width();
                            rect.height();
                        }
                    }
                }
            }
            // touched keeps what hitTest set only until the next visible draw resets it to
            // touchedBefore.
            touched = touchedBefore;
        }
    }

    /**
     * The thumb length is the view height squared over the full content height, with minThumb as a
     * floor. For example, a 100-pixel view with 10 rows of pitch 35 has a content height of 345,
     * and 10000 / 345 = 28, which is raised to 40. Callers use this only when rowCount exceeds
     * visibleRows, so the content height is positive.
     */
    public int getThumbSize() {
        int view = this.height;
        int ideal = view * view;
        int total = (this.cellHeight + this.gapY) * this.rowCount - this.gapY;
        int size = ideal / total;
        if (size < this.minThumb) {
            size = this.minThumb;
        }
        return size;
    }

    public int getFirstRow() {
        return this.firstRow;
    }

    /**
     * While the thumb is held, this returns the finger-driven thumbDragPos. Otherwise it maps the
     * scrolled distance firstRow * spacing onto the track. A thumb enlarged to minThumb shortens
     * the track by the added length. With the numbers above, the track is 100 - 12 = 88, and
     * firstRow 7 gives 35 * 7 * 88 / 345 = 62. pixelOffset is not included, so the thumb moves in
     * whole-row steps.
     */
    public int getThumbPos() {
        int totalPos;
        if (this.pressIndex >= 0) {
            totalPos = this.thumbDragPos;
        } else {
            int view = this.height;
            int spacing = this.cellHeight + this.gapY;
            int total = this.rowCount * spacing - this.gapY;
            int thumbSize = view * view / total;
            int trackHeight = view;
            if (thumbSize < this.minThumb) {
                trackHeight = view - (this.minThumb - thumbSize);
            }
            totalPos = spacing * this.firstRow * trackHeight / total;
        }
        return totalPos;
    }

    /**
     * Returns null for indices outside the items. With adjust and useOffsets both on, it returns
     * the hit box moved by offsetX and offsetY and sized padRight by padBottom. For example, with
     * 3 columns 50 wide, a 5-pixel gap, a pitch of 35, firstRow 1 and pixelOffset 10, index 4 has
     * its left at originX + 55 and its top at originY - 10.
     */
    public Rect cellRect(int index, boolean adjust) {
        Rect rect = null;
        if (index < this.itemCount && index >= 0) {
            rect = new Rect();
            if (!this.useOffsets || !adjust) {
                rect.left = this.originX + index % this.columns
                        * (this.cellWidth + this.gapX);
                rect.top = this.originY
                        + (index / this.columns - this.firstRow)
                        * (this.cellHeight + this.gapY)
                        - this.pixelOffset;
                rect.right = rect.left + this.cellWidth;
                rect.bottom = rect.top + this.cellHeight;
            } else {
                rect.left = this.originX + index % this.columns
                        * (this.cellWidth + this.gapX)
                        + this.offsetX;
                rect.top = this.originY
                        + (index / this.columns - this.firstRow)
                        * (this.cellHeight + this.gapY)
                        - this.pixelOffset
                        + this.offsetY;
                rect.right = rect.left + this.padRight;
                rect.bottom = rect.top + this.padBottom;
            }
        }
        return rect;
    }

    /**
     * Moves firstRow by the given rows, clamps or wraps it, shifts the selection by the same
     * amount, and returns true when the result is row 0 or the last start row. applyFling and the
     * inline scroll use that result to limit the bounce.
     */
    public boolean scrollRows(int rows) {
        int lower = 0;
        int before = this.firstRow;
        this.firstRow += rows;

        // The start row becomes overscrolling only when a drag is under way, the new row is inside
        // the valid range, and it actually changed. dragCount stays above zero until the pointer
        // lifts.
        if (this.dragCount >= 1 && this.firstRow >= 0 && this.firstRow <= ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows && before != this.firstRow) {
            this.overscrolling = true;
        }
        // With wrap on and no drag in range, leaving the range wraps around. For example, with 10
        // items in one column and 4 visible, the last start row is 6, so -1 becomes 6 and 7
        // becomes 0. During such a drag, motion instead stops at an end when velocity pushes past
        // it.
        if (this.wrap) {
            if (this.overscrolling) {
                if (this.firstRow <= 0 && this.velocity < 0.0f) {
                    this.firstRow = 0;
                    this.velocity = 0.0f;
                    this.pixelOffset = 0;
                }

                int maxRow = ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows;
                if (this.firstRow >= maxRow && this.velocity > 0.0f) {
                    this.firstRow = maxRow;
                    this.velocity = 0.0f;
                    this.pixelOffset = 0;
                }
            } else {
                if (this.firstRow < 0) {
                    this.firstRow = ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows;
                }
                if (this.firstRow > ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows) {
                    this.firstRow = 0;
                }
            }
        } else {
            if (this.firstRow < 0) {
                this.firstRow = 0;
            }
            if (this.firstRow > ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows) {
                this.firstRow = ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows;
            }
        }

        // Move the selection with the rows and keep it inside the item range
        int scrollDelta = this.firstRow - before;
        // The selection follows the rows that actually moved. If it lands past the last item it
        // steps back one row, so with 10 items in 3 columns, row 3 column 2 (index 11) becomes row
        // 2, which is index 8.
        this.selRow += scrollDelta;
        if (this.selRow * this.columns + this.selCol >= this.itemCount) {
            this.selRow--;
        }
        if (this.selRow < 0) {
            this.selRow = 0;
            this.selCol = 0;
        }
        // When every row fits, the last start row is negative and the clamp above can leave
        // firstRow below zero. This puts it back at 0.
        if (this.visibleRows >= this.rowCount) {
            this.firstRow = 0;
        }
        if (this.firstRow != 0) {
            lower = ((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows;
            if (this.firstRow == lower) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies one frame of velocity. Whole rows in pixelOffset go to scrollRows, and the rest
     * stays in pixelOffset. When the pointer is not dragging, the velocity then ends or the offset
     * eases back toward a row boundary.
     */
    public void applyFling(boolean dragging) {
        if (this.velocity == 0.0f) {
            this.overscrolling = false;
        }

        // The int cast drops the fractional part of each frame's move.
        this.pixelOffset = (int) (this.pixelOffset + this.velocity);
        if (this.pixelOffset != 0) {
            // Division truncates toward zero, so with a pitch of 35 an offset of 80 scrolls 2 rows
            // and leaves 10, and -40 scrolls -1 row and leaves -5.
            if (this.scrollRows(this.pixelOffset / this.rowPitch) && !this.wrap) {
                // Without wrap, at the first or last start row the leftover offset is held to
                // overscroll, which gives the small bounce past the end.
                if (this.firstRow == (((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows)
                        && this.pixelOffset > this.overscroll) {
                    this.pixelOffset = this.overscroll;
                }
                if (this.firstRow == 0 && this.pixelOffset < -this.overscroll) {
                    this.pixelOffset = -this.overscroll;
                }
            }

            this.pixelOffset %= this.rowPitch;
        }

        if (dragging) {
            return;
        }

        // A fast velocity is clamped to ±300 and kept only while the leftover offset is at least
        // as large as it. Otherwise the offset and velocity are both zeroed, which ends the motion
        // on a row boundary.
        if (this.velocity >= this.flingThreshold || this.velocity <= -this.flingThreshold) {
            if (this.velocity > 300.0f) {
                this.velocity = 300.0f;
            } else if (this.velocity < -300.0f) {
                this.velocity = -300.0f;
            }
            if (!(Math.abs(this.pixelOffset) < Math.abs(this.velocity))) {
                return;
            }
            this.pixelOffset = 0;
        } else {
            this.velocity *= this.friction;
            // A slow motion steps the offset by snapStep toward the nearer boundary. With a pitch
            // of 35, an offset of 20 gives (20 + 35) % 35 = 20 > 17 and moves up to 23, reaching
            // 35, which the next frame turns into a row. An offset of 10 moves down to 7, and -10
            // moves up to -7.
            if (Math.abs(this.pixelOffset) >= this.snapStep) {
                int base = this.pixelOffset + this.rowPitch;
                if (base % this.rowPitch > this.rowPitch / 2) {
                    this.pixelOffset += this.snapStep;
                } else {
                    this.pixelOffset -= this.snapStep;
                }
            } else {
                this.pixelOffset = 0;
            }
        }
        this.velocity = 0.0f;
    }

    /**
     * Handles touches using vertical coordinates.
     */
    public void update(GestureTracker input) {
        handleTouch(input, false);
    }

    /**
     * Returns the index of a tapped enabled cell, or -1. As a side effect, the first visible cell
     * under any pointer becomes the selection.
     */
    public int hitTest(GestureTracker input) {
        int hit = -1;
        if (this.active) {
            this.hasFocus = false;
            if (this.mode == 0 || this.mode == 1) {
                boolean found = false;
                // Visits the indices from firstRow * columns up to, but not including, (firstRow +
                // visibleRows) * columns. cellRect returns null for any index past the items, and
                // those are skipped.
                for (int i = this.firstRow * this.columns; i < this.visibleRows * this.columns + this.firstRow * this.columns; i++) {
                    Rect rect = this.cellRect(i, true);
                    if (rect != null && input.hitAny(rect.left, rect.top, rect.width(), rect.height())) {
                        int col = i % this.columns;
                        int row = i / this.columns;
                        if (this.selCol != col || this.selRow != row) {
                            this.selCol = col;
                            this.selRow = row;
                            this.cursorMoved = true;
                        }
                        this.touched = true;
                        this.hasFocus = true;
                        found = true;
                        break;
                    }
                }

                // A tap that starts and ends on the selected cell picks it
                if (Math.abs(this.velocity) < this.flingThreshold && (!this.cursorMoved || this.selectOnIdle)) {
                    Rect rect = this.cellRect(this.selRow * this.columns + this.selCol, true);
                    if (rect != null) {
                        int x = rect.left;
                        int y = rect.top;
                        int hitWidth = rect.width();
                        int hitHeight = rect.height();
                        if (input.debug) {
                            // Debug input records the hit box being tested.
                            input.recordInput(2, x, y, hitWidth, hitHeight);
                        }

                        boolean tapped = false;
                        // Looks at five pointer slots for a pinched pointer whose start and
                        // current positions both lie in the selected cell's box, and stores the
                        // matching slot in input.currentIndex.
                        for (int i = 0; i < 5; i++) {
                            if (input.enabled && input.pinched[i] && input.startX[i] >= x && input.startX[i] <= x + hitWidth
                                    && input.startY[i] >= y && input.startY[i] <= y + hitHeight
                                    && input.curX[i] >= x && input.curX[i] <= x + hitWidth
                                    && input.curY[i] >= y && input.curY[i] <= y + hitHeight) {
                                input.currentIndex = i;
                                tapped = true;
                                break;
                            }
                        }
                        if (tapped) {
                            int selected = this.selRow * this.columns + this.selCol;
                            if (this.enabled[selected]) {
                                return selected;
                            }
                        }
                    }
                }

                // cursorMoved stays set while a pointer remains over a cell and clears in the
                // first frame with none.
                if (!found) {
                    this.cursorMoved = false;
                }
            }
        }
        return hit;
    }

    /**
     * Runs three stages in order: grabbing or dragging the scrollbar thumb, holding the track to
     * page, then dragging the content to build velocity. It finishes with applyFling or an
     * equivalent inline step. horizontal switches only the content drag to x coordinates, while
     * the scrollbar always uses y.
     */
    public void handleTouch(GestureTracker input, boolean horizontal) {
        boolean dragging = true;
        if (this.mode == 0 || this.mode == 1) {
            if (this.dragEnabled) {
                // Grab the scrollbar thumb
                if (this.rowCount > this.visibleRows && this.holdIndex < 0 && this.pressIndex < 0) {
                    if (this.active) {
                        int barX = this.originX + this.width;
                        int barY = this.originY;
                        if (input.hitTestDown(barX, this.getThumbPos() + barY, this.hitSlop, this.getThumbSize())) {
                            this.pressIndex = input.currentIndex;
                        }
                    }
                }

                if (this.pressIndex >= 0) {
                    // A zero downTimes entry means the pointer has lifted, which releases the
                    // thumb.
                    if (input.downTimes[this.pressIndex] != 0L) {
                        int thumbSize = this.getThumbSize();
                        this.velocity = 0.0f;
                        // Centres the thumb on the finger and clamps it to the track, then maps
                        // the track position onto content pixels. For example, with a height of
                        // 100, a thumb of 40, a track of 60, 10 rows with 3 visible and a step of
                        // 35, a thumb at 30 gives 245 * 30 / 60 = 122, which is row 3 with an
                        // offset of 17.
                        this.thumbDragPos = input.curY[this.pressIndex] - thumbSize / 2 - this.originY;
                        if (this.thumbDragPos < 0) {
                            this.thumbDragPos = 0;
                        }
                        int track = this.height - thumbSize;
                        if (this.thumbDragPos > track) {
                            this.thumbDragPos = track;
                        }
                        int step = this.cellHeight + this.gapY;
                        int pos = (this.rowCount - this.visibleRows) * step * this.thumbDragPos / track;
                        int row = pos / step;
                        if (row != this.firstRow) {
                            this.scrollRows(row - this.firstRow);
                        }
                        this.pixelOffset = pos % (this.cellHeight + this.gapY);
                    } else {
                        this.pressIndex = -1;
                    }
                }

                // Press on the track to page up or down
                if (this.rowCount > this.visibleRows && this.holdIndex < 0 && this.pressIndex < 0) {
                    if (this.active) {
                        int barX = this.originX + this.width;
                        int barY = this.originY;
                        if (input.hitAny(barX, barY, this.hitSlop, this.height)) {
                            int thumbPos = this.getThumbPos();
                            int center = this.getThumbSize() / 2 + thumbPos + this.originY;
                            this.holdIndex = input.currentIndex;
                            // The press side, above or below the thumb centre, fixes the paging
                            // direction for the whole hold.
                            if (input.curY[this.holdIndex] < center) {
                                this.holdDir = 1;
                            } else {
                                this.holdDir = 2;
                            }
                            this.holdTicks = 0;
                        }
                    }
                }
                if (this.holdIndex >= 0) {
                    if (input.downTimes[this.holdIndex] != 0L) {
                        // Pages once on the first frame, then every frame once holdTicks passes
                        // half of input.scale, truncated. It pages only while the finger stays on
                        // its side of the moving thumb centre, so paging stops when the thumb
                        // reaches the finger.
                        if (this.holdTicks == 0 || this.holdTicks > (int) (input.scale * 0.5f)) {
                            int thumbPos = this.getThumbPos();
                            int center = this.getThumbSize() / 2 + thumbPos + this.originY;
                            if (this.holdDir == 1) {
                                if (input.curY[this.holdIndex] < center) {
                                    this.scrollRows(-this.visibleRows);
                                }
                            } else if (input.curY[this.holdIndex] > center) {
                                this.scrollRows(this.visibleRows);
                            }
                        }
                        this.holdTicks += 1;
                    } else {
                        this.holdIndex = -1;
                    }
                }
            }

            // Drag tracking for inertial scrolling
            if (this.rowCount > this.visibleRows && this.holdIndex < 0 && this.pressIndex < 0) {
                if (this.active && input.hitTestDown(this.hitLeft, this.hitTop, this.hitRight, this.hitBottom)) {
                    int prevPos = input.prevY[input.currentIndex];
                    int startPos = input.startY[input.currentIndex];
                    int curPos = input.curY[input.currentIndex];
                    if (horizontal) {
                        prevPos = input.prevX[input.currentIndex];
                        startPos = input.startX[input.currentIndex];
                        curPos = input.curX[input.currentIndex];
                    }
                    // A drag starts once dragCount passes 5. That happens on the sixth held frame,
                    // or at once in a frame where the pointer is more than 8 pixels from its
                    // start, since such a frame adds 11.
                    this.dragCount += 1;
                    if (Math.abs(startPos - curPos) > 8) {
                        this.dragCount += 10;
                    }

                    if (this.dragCount > 5) {
                        if (this.lastPos == -100) {
                            this.lastPos = prevPos;
                        }
                        // dragMode 1 sets the velocity to this frame's movement times
                        // velocityScale. Otherwise the movement adds up in full until dragCount
                        // reaches 25, which takes three moving frames, and at 0.2 after that.
                        if (this.dragMode == 1) {
                            this.velocity = (this.lastPos - curPos) * this.velocityScale;
                        } else if (this.dragCount < 25) {
                            this.velocity += (this.lastPos - curPos) * 1.0f;
                        } else {
                            this.velocity += (this.lastPos - curPos) * 0.2f;
                        }
                        this.lastPos = curPos;
                    } else {
                        // Until the threshold is reached, the frame counts as not dragging, so the
                        // offset keeps easing back to a row.
                        dragging = false;
                    }
                } else {
                    // Lifting the pointer, leaving the drag area, or a scrollbar touch resets the
                    // drag samples.
                    this.dragCount = 0;
                    this.lastPos = -100;
                    dragging = false;
                }
            } else {
                this.dragCount = 0;
                this.lastPos = -100;
                dragging = false;
            }

            if (this.smoothScroll) {
                this.applyFling(dragging);
            } else {
                this.pixelOffset = (int) (this.pixelOffset + this.velocity);
                if (this.pixelOffset != 0) {
                    if (this.scrollRows(this.pixelOffset / this.rowPitch)) {
                        if (this.firstRow == (((this.itemCount + this.columns - 1) / this.columns) - this.visibleRows)
                                && this.pixelOffset > this.overscroll) {
                            this.pixelOffset = this.overscroll;
                        }
                        if (this.firstRow == 0 && this.pixelOffset < -this.overscroll) {
                            this.pixelOffset = -this.overscroll;
                        }
                    }
                    this.pixelOffset %= this.rowPitch;
                }

                if (!dragging) {
                    this.velocity *= this.friction;
                    if (this.velocity >= this.flingThreshold || this.velocity <= -this.flingThreshold) {
                        if (this.velocity > 300.0f) {
                            this.velocity = 300.0f;
                        } else if (this.velocity < -300.0f) {
                            this.velocity = -300.0f;
                        }
                        if (this.flingThreshold <= Math.abs(this.velocity)) {
                            return;
                        }
                        this.pixelOffset = 0;
                    } else if (Math.abs(this.pixelOffset) >= this.snapStep) {
                        int base = this.pixelOffset + this.rowPitch;
                        if (base % this.rowPitch > this.rowPitch / 2) {
                            this.pixelOffset += this.snapStep;
                        } else {
                            this.pixelOffset -= this.snapStep;
                        }
                    } else {
                        this.pixelOffset = 0;
                    }
                    this.velocity = 0.0f;
                }
            }
        }
    }

    // Recomputes the total size, the row pitch and, unless locked, the drag area
    public final void updateBounds() {
        // With 3 columns 50 wide and a 5-pixel gap, the width is 3 * 55 - 5 = 160. The height
        // counts the visible rows only. Unless locked, the drag area takes the origin and these
        // sizes.
        int totalWidth = this.width = (this.cellWidth + this.gapX) * this.columns - this.gapX;
        int pitch = this.cellHeight + this.gapY;
        int totalHeight = this.height = this.visibleRows * pitch - this.gapY;
        this.rowPitch = pitch;
        if (!this.locked) {
            this.hitLeft = this.originX;
            this.hitTop = this.originY;
            this.hitRight = totalWidth;
            this.hitBottom = totalHeight;
        }
    }

    /**
     * Static, so it draws from the given scene's graphics and sprites without a grid. It draws the
     * track first, then the thumb over it, then the grip.
     */
    public static void drawScrollbar(GameScene scene, int barX, int barY, int barHeight,
            int thumbPos, int thumbSize) {
        TextRenderer canvas = scene.graphics;
        int trackX = barX + 10;
        float left = trackX;

        // Track: top cap, repeated middle, bottom cap
        canvas.drawTexture(scene.sprites[500], 0, 0, 22, 26, left, barY, 1);
        // Middle pieces repeat every 25 pixels, starting 25 below barY. A bar 105 tall leaves 55
        // between the caps, which is two full pieces plus a 5-pixel partial one.
        int segment = 0;
        int trackMiddle;
        while (true) {
            trackMiddle = barHeight - 50;
            if (segment >= trackMiddle / 25) {
                break;
            }
            canvas.drawTexture(scene.sprites[500], 0, 25, 22, 26, left, segment * 25 + barY + 25, 1);
            segment++;
        }
        int trackRest = trackMiddle % 25;
        if (trackRest > 0) {
            canvas.drawTexture(scene.sprites[500], 0, 25, 22, trackRest + 1, left, segment * 25 + barY + 25, 1);
        }
        canvas.drawTexture(scene.sprites[500], 0, 215, 22, 25, left, barY + barHeight - 25, 1);

        // Thumb: repeated middle, then top and bottom caps
        int piece = 0;
        // Thumb middle pieces repeat every 12 pixels between 12-pixel caps, and the caps are drawn
        // last so they cover the ends. A 40-pixel thumb has a 16-pixel middle, which is one piece
        // plus 4 pixels.
        int thumbMiddle;
        while (true) {
            thumbMiddle = thumbSize - 24;
            if (piece >= thumbMiddle / 12) {
                break;
            }
            canvas.drawTexture(scene.sprites[499], 0, 12, 22, 13, left, piece * 12 + (barY + thumbPos) + 12, 1);
            piece++;
        }
        int thumbRest = thumbMiddle % 12;
        if (thumbRest > 0) {
            canvas.drawTexture(scene.sprites[499], 0, 12, 22, thumbRest + 1, left, piece * 12 + (barY + thumbPos) + 12, 1);
        }
        int thumbTop = barY + thumbPos;
        canvas.drawTexture(scene.sprites[499], 0, 0, 22, 12, left, thumbTop, 1);
        canvas.drawTexture(scene.sprites[499], 0, 228, 22, 12, left, thumbTop + thumbSize - 12, 1);

        // Thumb grip
        trackX += 11;
        canvas.drawGlyph(scene.sprites[654], trackX - 10, thumbSize / 2 + thumbTop, 3);
    }
}
