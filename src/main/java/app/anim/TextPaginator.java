/*
 * Parses a tagged source string one character at a time into up to lineCount text lines, recording
 * per-line color spans, ranges and highlight flags, and turns each line into an uploaded GL
 * texture. parseTags walks sourceText from cursor and appends characters to lines[lineIndex].
 * advanceLine and wrapIfTooWide move to the next line, or scroll the page up when the last line is
 * in use, and outside render mode they call renderLine. renderLine snapshots the per-line state,
 * reruns parseTags in render mode to read ahead to the end of the line, draws that line into a
 * bitmap, then restores the snapshot, lineIndex and cursor. reset clears the page and, with
 * history enabled, pushes the page bitmaps into bitmapHistory.
 */
package app.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.data.ResourceEntry;
import app.game.PaletteScreen;

// Lays out tagged text into lines and renders each line into a texture.
public abstract class TextPaginator {
   public boolean lineFull;
   public int maxWidth;
   public boolean paused;
   public int fontSize;
   /**
    * Palette indexed by span color index; entry 0 is the color for text outside any span.
    */
   public int[] colors;
   public int lineCount;
   public Glyph[] pageBitmaps;
   public int lineIndex;
   public String[] lines;
   public int lineWidth;
   public int cursor;
   public String pendingText;
   public String sourceText;
   public int lineCharCount;
   public String currentToken;
   /**
    * Per line, up to five spans stored as byte triples (color index, start char, end char) in a
    * 15-byte row; slot n uses bytes 3n to 3n+2.
    */
   public byte[][] spans;
   public int[] spanCounts;
   public boolean spanOpen;
   public boolean[] highlighted;
   public int[] rangeCounts;
   /**
    * Per line, up to five [start, end] character-offset pairs opened by %vs and closed by %ve.
    */
   public int[][][] ranges;
   public int[][][] savedRanges;
   public boolean[] savedFlags;
   public int[] savedRangeCounts;
   public boolean hasKeep;
   public boolean atEnd;
   public int bufferSize;
   /**
    * Set to bufferSize / 2 when the page scrolls and cleared as soon as parseTags reads another
    * character.
    */
   public int skipCount;
   public boolean breakPending;
   public boolean wrapping;
   public int waitCounter;
   public int[] savedSpanCounts;
   public String[] savedLines;
   public String[] savedTexts;
   public byte[][] savedSpans;
   public boolean hasHistory;
   public int historySize;
   public int historyPos;
   public String pageTitle;
   public String[] titleHistory;
   public Glyph[][] bitmapHistory;
   public String[] textBuffer;
   public TextRenderer renderer;
   public boolean inRender = false;
   public int shadowColor = 0;
   public int hasShadow = 0;
   public int shadowX;
   public int shadowY;

   /**
    * Sets defaults: a fixed 512-pixel wrap width and a 28-pixel font size; the per-line arrays are
    * sized by allocateArrays.
    */
   public TextPaginator(TextRenderer renderer, int lineCount, int width, int height, int extra, int bufferSize) {
      this.colors = new int[64];
      this.lineFull = false;
      this.paused = false;
      this.fontSize = 28;
      this.hasHistory = false;
      this.historySize = 0;
      this.historyPos = 0;
      this.textBuffer = new String[50];
      this.renderer = renderer;
      this.pendingText = "";
      this.sourceText = "";
      this.atEnd = false;
      this.allocateArrays(lineCount);
      this.maxWidth = 512;
      this.bufferSize = bufferSize;
   }

   /**
    * Arrays with nLines + 1 rows carry a spare row past the last visible line, which advanceLine
    * shifts up into the page when it scrolls.
    */
   public void allocateArrays(int nLines) {
      // History is resized before lineCount changes, because resizeHistory releases the old
      // history glyphs by iterating over the old lineCount.
      if(this.hasHistory) {
         this.resizeHistory(this.historySize, nLines);
      }

      this.lineCount = nLines;
      this.pageBitmaps = new Glyph[nLines + 1];
      this.lines = new String[nLines + 1];
      this.spans = new byte[nLines + 1][15];
      this.highlighted = new boolean[nLines];
      this.rangeCounts = new int[nLines];
      this.ranges = new int[nLines][5][2];
      this.spanCounts = new int[nLines + 1];
      this.savedLines = new String[nLines + 1];
      this.savedTexts = new String[nLines + 1];
      this.savedSpans = new byte[nLines + 1][15];
      this.savedFlags = new boolean[nLines];
      this.savedRangeCounts = new int[nLines];
      this.savedRanges = new int[nLines][5][2];
      this.savedSpanCounts = new int[this.lineCount + 1];
   }

   /**
    * Reads characters until breakCount counted steps have passed and breakPending is clear. With
    * render true it is a read-ahead for renderLine: overlay commands are skipped and advanceLine
    * draws nothing.
    */
   public final void parseTags(int breakCount, boolean forceBreak, boolean continuing, boolean render) {
      this.inRender = render;
      // A forced call or a non-positive breakCount sets breakPending, so the loop keeps running
      // until something clears it; during a %w wait it is not set.
      if(!this.wrapping && (forceBreak || breakCount <= 0)) {
         this.breakPending = true;
      }

      this.lineFull = false;
      int processed = 0;

      while(true) {
         if(this.cursor < this.sourceText.length()) {
            if(this.skipCount != 0) {
               this.skipCount = 0;
            }

            this.currentToken = this.readChar(true);
            if(this.currentToken.equals("%")) {
               this.currentToken = this.readChar(true);
               // picture and face commands are handled through the screen subclass
               PaletteScreen screen = (PaletteScreen)this;
               boolean manualBreak;
               if(this.currentToken.equals("p")) {
                  this.currentToken = this.readChar(true);
                  if(this.currentToken.equals("s")) {
                     // Skips the one character between the command letter and its colon-terminated
                     // numeric argument.
                     ++this.cursor;
                     int imgId = this.readByte();
                     if(!this.inRender) {
                        screen.overlay.showImage(imgId);
                     }

                     manualBreak = false;
                  } else if(!this.currentToken.equals("b")) {
                     // Any other letter after %p rewinds the cursor by two, back to the p, and
                     // falls through to the single-letter tag handling with currentToken holding
                     // that letter.
                     this.cursor -= 2;
                     manualBreak = true;
                  } else {
                     ++this.cursor;
                     String fileName = this.readUntilColon();
                     if(!this.inRender) {
                        screen.overlay.loadImage(fileName, 0);
                     }

                     manualBreak = false;
                  }
               } else if(!this.currentToken.equals("f")) {
                  manualBreak = true;
               } else {
                  this.currentToken = this.readChar(true);
                  if(this.currentToken.equals("c")) {
                     ++this.cursor;
                     int identifier = this.readByte();
                     this.readByte();
                     this.readByte();
                     if(!this.inRender) {
                        ResourceEntry entry = screen.entries[identifier];
                        throw null;
                     }
                  }

                  manualBreak = false;
               }

               // Picture and face commands consume their arguments and add no text.
               if(!manualBreak) {
                  continue;
               }

               boolean breakAllowed = forceBreak | continuing;
               boolean keepToken;
               if(this.currentToken.equals("r")) {
                  this.advanceLine(breakCount, render);
                  this.currentToken = "";
                  keepToken = render;
               } else if(this.currentToken.equals("w")) {
                  this.currentToken = "";
                  if(!render) {
                     if(this.waitCounter > 0) {
                        --this.waitCounter;
                     }

                     if(!this.wrapping) {
                        this.breakPending = false;
                        this.cursor -= 2;
                        this.wrapping = true;
                        this.waitCounter = 5;
                     } else if(breakAllowed && this.waitCounter <= 0) {
                        this.wrapping = false;
                     } else {
                        this.wrapping = true;
                        this.cursor -= 2;
                     }
                  }

                  keepToken = true;
               } else if(this.currentToken.equals("i")) {
                  // Peeks the letter without advancing; the branches below step the cursor
                  // themselves.
                  this.currentToken = this.readChar(false);
                  if(this.currentToken.equals("s")) {
                     // A new span closes any still-open span at the current character so spans do
                     // not overlap.
                     if(this.spanOpen) {
                        this.spans[this.lineIndex][(this.spanCounts[this.lineIndex] - 1) * 3 + 2] = (byte)this.lineCharCount;
                     }

                     // Skips the letter s and one separator before the colon-terminated color
                     // index.
                     this.cursor += 2;
                     int colorIndex = this.readByte();
                     this.spans[this.lineIndex][this.spanCounts[this.lineIndex] * 3] = (byte)colorIndex;
                     this.spans[this.lineIndex][this.spanCounts[this.lineIndex] * 3 + 1] = (byte)this.lineCharCount;
                     ++this.spanCounts[this.lineIndex];
                     this.spanOpen = true;
                     this.currentToken = "";
                  } else if(this.currentToken.equals("e")) {
                     this.spans[this.lineIndex][(this.spanCounts[this.lineIndex] - 1) * 3 + 2] = (byte)this.lineCharCount;
                     ++this.cursor;
                     this.spanOpen = false;
                     this.currentToken = "";
                  }

                  keepToken = false;
               } else if(this.currentToken.equals("c")) {
                  // Outside render mode this clears the page and draws its empty first line;
                  // during a read-ahead it only ends the read-ahead.
                  if(!render) {
                     this.reset(true);
                     keepToken = false;
                  } else {
                     this.currentToken = "";
                     this.breakPending = false;
                     keepToken = true;
                  }
               } else if(this.currentToken.equals("v")) {
                  this.currentToken = this.readChar(true);
                  if(this.currentToken.equals("s")) {
                     this.ranges[this.lineIndex][this.rangeCounts[this.lineIndex]][0] = this.lineCharCount;
                     ++this.rangeCounts[this.lineIndex];
                  } else if(this.currentToken.equals("e")) {
                     this.ranges[this.lineIndex][this.rangeCounts[this.lineIndex] - 1][1] = this.lineCharCount;
                  }

                  keepToken = false;
               } else if(this.currentToken.equals("k")) {
                  this.hasKeep = true;
                  keepToken = false;
               } else if(this.currentToken.equals("F")) {
                  // During a read-ahead this ends it; otherwise it releases every page texture and
                  // clears pendingText.
                  if(render) {
                     this.currentToken = "";
                     this.breakPending = false;
                     keepToken = true;
                  } else {
                     this.hasKeep = false;

                     for(int i = 0; i < this.lineCount; ++i) {
                        this.releaseGlyph(this.pageBitmaps[i]);
                        this.pageBitmaps[i] = null;
                     }

                     this.pendingText = "";
                     keepToken = false;
                  }
               } else if(this.currentToken.equals("S")) {
                  // Forces the call to continue past breakCount until breakPending is cleared
                  // again.
                  this.breakPending = true;
                  keepToken = false;
               } else if(this.currentToken.equals("h")) {
                  this.highlighted[this.lineIndex] = true;
                  keepToken = false;
               } else if(this.currentToken.equals("%")) {
                  this.wrapIfTooWide(breakCount, render);
                  keepToken = true;
               } else {
                  keepToken = false;
               }

               // Tags with keepToken false restart the loop at once, so they neither count toward
               // breakCount nor can end the call.
               if(!keepToken) {
                  continue;
               }
            } else {
               // Plain characters are width-checked before being appended, so an overflowing
               // character starts the next line.
               this.wrapIfTooWide(breakCount, render);
            }

            // lineCharCount counts the characters placed on the current line and gives the span
            // and range offsets.
            if(this.currentToken != null && !this.currentToken.equals("")) {
               this.lines[this.lineIndex] = this.lines[this.lineIndex] + this.currentToken;
               ++this.lineCharCount;
               this.lineWidth = this.renderer.measureTextAtSize(this.lines[this.lineIndex], this.fontSize);
            }
         } else {
            // At the end of text breakPending is cleared so the count check below can return
            // instead of looping forever.
            this.currentToken = "";
            if(!render) {
               this.atEnd = false;
            }

            if(this.breakPending) {
               this.breakPending = false;
            }
         }

         // With breakCount -2, as renderLine passes, the count test is always true, so the call
         // returns on the first counted step after breakPending is cleared: at line end via
         // advanceLine, at %c or %F, or at end of text.
         if(++processed >= breakCount && !this.breakPending) {
            this.inRender = false;
            return;
         }

         forceBreak = false;
      }
   }

   /**
    * Builds the texture for line lineIndex. Because the read-ahead mutates nearly all per-line
    * state, that state is copied into the saved arrays first and copied back after drawing.
    */
   public final void renderLine() {
      int savedFontSize = this.renderer.textSize;
      // The metrics paint takes the renderer's text size, so the size is switched to fontSize here
      // and restored at the end.
      this.renderer.setTextSize(this.fontSize);

      int i;
      int r;
      int span;
      for(i = 0; i < this.lineCount; ++i) {
         this.savedFlags[i] = this.highlighted[i];
         this.savedRangeCounts[i] = this.rangeCounts[i];

         for(r = 0; r < 5; ++r) {
            this.savedRanges[i][r][0] = this.ranges[i][r][0];
            this.savedRanges[i][r][1] = this.ranges[i][r][1];
         }
      }

      for(i = 0; i < this.lineCount + 1; ++i) {
         for(r = 0; r < 5; ++r) {
            this.savedSpans[i][r * 3] = this.spans[i][r * 3];
            this.savedSpans[i][r * 3 + 1] = this.spans[i][r * 3 + 1];
            this.savedSpans[i][r * 3 + 2] = this.spans[i][r * 3 + 2];
         }

         this.savedSpanCounts[i] = this.spanCounts[i];
         this.savedTexts[i] = this.lines[i];
      }

      this.currentToken = "";
      // i and r now hold the line index and cursor to restore afterwards
      i = this.lineIndex;
      r = this.cursor;
      // Render-mode read-ahead: fills lines[i] to the end of the current line without touching
      // overlays or drawing recursively.
      this.parseTags(-2, false, false, true);

      for(int line = 0; line < this.lineCount; ++line) {
         this.savedLines[line] = this.lines[line];
      }

      // An empty line is measured as a single space so the bitmap width is never zero, which
      // Bitmap.createBitmap would reject.
      String text = this.lines[i].equals("")?" ":this.lines[i];
      span = this.renderer.measureTextAtSize(text, this.fontSize);
      Paint metrics = this.renderer.createPaint();
      int height = (int)(metrics.descent() - metrics.ascent());
      // The offset copy is drawn shifted by shadowX and shadowY, so the bitmap grows by those
      // amounts to fit it.
      if(this.hasShadow == 1) {
         span += this.shadowX;
         height += this.shadowY;
      }

      Bitmap bitmap = Bitmap.createBitmap(span, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = this.renderer.createPaint();
      if(this.hasShadow == 1) {
         // The whole line is drawn first in shadowColor at the offset, so the colored text below
         // lands on top of it.
         this.drawSegment(this.lines[i].substring(0), this.shadowColor, this.shadowX, this.shadowY, paint, canvas);
      }

      int segStart = 0;
      int txtX = 0;
      // Each span draws the default-colored gap before it and then its own text in its palette
      // color, with x accumulating. For "Hello world" and a span (2, 6, 11): "Hello " in
      // colors[0], then "world" in colors[2], then an empty tail.
      for(int segFrom = 0; segFrom < this.spanCounts[i]; ++segFrom) {
         txtX = this.drawSegment(this.lines[i].substring(segStart, this.spans[i][segFrom * 3 + 1]), this.colors[0], txtX, 0, paint, canvas);
         txtX = this.drawSegment(this.lines[i].substring(this.spans[i][segFrom * 3 + 1], this.spans[i][segFrom * 3 + 2]), this.colors[this.spans[i][segFrom * 3]], txtX, 0, paint, canvas);
         segStart = this.spans[i][segFrom * 3 + 2];
      }

      this.drawSegment(this.lines[i].substring(segStart), this.colors[0], txtX, 0, paint, canvas);
      this.pageBitmaps[i] = new Glyph();
      this.pageBitmaps[i].loadBitmap(bitmap);
      // The Glyph now owns this texture id, and releaseGlyph deletes it later.
      this.pageBitmaps[i].textureId = this.renderer.gameSystem.uploadTexture(this.pageBitmaps[i].bitmap);

      for(int line = 0; line < this.lineCount; ++line) {
         this.highlighted[line] = this.savedFlags[line];
         this.rangeCounts[line] = this.savedRangeCounts[line];

         for(int slot = 0; slot < 5; ++slot) {
            this.ranges[line][slot][0] = this.savedRanges[line][slot][0];
            this.ranges[line][slot][1] = this.savedRanges[line][slot][1];
         }
      }

      for(int line = 0; line < this.lineCount + 1; ++line) {
         for(int slot = 0; slot < 5; ++slot) {
            this.spans[line][slot * 3] = this.savedSpans[line][slot * 3];
            this.spans[line][slot * 3 + 1] = this.savedSpans[line][slot * 3 + 1];
            this.spans[line][slot * 3 + 2] = this.savedSpans[line][slot * 3 + 2];
         }

         this.spanCounts[line] = this.savedSpanCounts[line];
         this.lines[line] = this.savedTexts[line];
      }

      // Zeroed, matching their values when advanceLine and reset call this method.
      this.lineWidth = 0;
      this.lineCharCount = 0;
      this.currentToken = "";
      this.lineIndex = i;
      this.cursor = r;
      this.renderer.setTextSize(savedFontSize);
   }

   /**
    * Draws text with its top at y (the baseline is -ascent below y) and returns x advanced by the
    * measured width; empty text leaves x unchanged.
    */
   public final int drawSegment(String text, int color, int x, int y, Paint paint, Canvas canvas) {
      if(!text.equals("")) {
         paint.setColor(color);
         canvas.drawText(text, x, (int)(-paint.ascent()) + y, paint);
         x += this.renderer.measureTextAtSize(text, this.fontSize);
      }

      return x;
   }

   /**
    * Releases every glyph of the old history using the current lineCount, then allocates
    * newHistorySize entries of newScratchSize columns; a size of zero turns history off.
    */
   public final void resizeHistory(int newHistorySize, int newScratchSize) {
      int i;
      int j;
      for(i = 0; i < this.historySize; ++i) {
         for(j = 0; j < this.lineCount; ++j) {
            this.releaseGlyph(this.bitmapHistory[i][j]);
            this.bitmapHistory[i][j] = null;
         }
      }

      this.historyPos = 0;
      this.historySize = newHistorySize;
      if(newHistorySize > 0) {
         this.bitmapHistory = new Glyph[newHistorySize][newScratchSize];
         this.titleHistory = new String[newHistorySize];
         this.hasHistory = true;
      } else {
         this.hasHistory = false;
      }

   }

   /**
    * Ends the current line. An open span is closed at the current character, and its color index
    * is kept so the span reopens at character 0 of the next line.
    */
   public final void advanceLine(int breakCount, boolean render) {
      byte lastSpanValue = 0;
      if(this.spanOpen) {
         this.spans[this.lineIndex][(this.spanCounts[this.lineIndex] - 1) * 3 + 2] = (byte)this.lineCharCount;
         lastSpanValue = this.spans[this.lineIndex][(this.spanCounts[this.lineIndex] - 1) * 3];
      }

      // On the last line outside render mode the page scrolls instead: the top texture is released
      // and each row takes the next one. With lineCount 3, rows 0, 1, 2 receive old rows 1, 2, 3,
      // where row 3 is the spare.
      if(this.lineIndex == this.lineCount - 1) {
         if(!render) {
            this.releaseGlyph(this.pageBitmaps[0]);
            this.pageBitmaps[0] = null;

            for(int j = 0; j < this.lineCount; ++j) {
               this.lines[j] = this.lines[j + 1];
               System.arraycopy(this.spans[j + 1], 0, this.spans[j], 0, 15);
               this.spanCounts[j] = this.spanCounts[j + 1];
               this.pageBitmaps[j] = this.pageBitmaps[j + 1];
            }

            for(int scroll = 0; scroll < this.lineCount - 1; ++scroll) {
               this.highlighted[scroll] = this.highlighted[scroll + 1];
               this.rangeCounts[scroll] = this.rangeCounts[scroll + 1];

               for(int slot = 0; slot < 5; ++slot) {
                  this.ranges[scroll][slot][0] = this.ranges[scroll + 1][slot][0];
                  this.ranges[scroll][slot][1] = this.ranges[scroll + 1][slot][1];
               }
            }

            this.highlighted[this.lineCount - 1] = false;
            this.rangeCounts[this.lineCount - 1] = 0;
            this.lines[this.lineCount] = "";
            // In render mode on the last line nothing moves and lineIndex stays put.
            this.skipCount = this.bufferSize / 2;
         }
      } else {
         ++this.lineIndex;
      }

      this.lineWidth = 0;
      this.lineCharCount = 0;
      if(this.spanOpen) {
         // The reopened span gets its color and a start of 0; its end byte is written when it is
         // closed.
         this.spans[this.lineIndex][this.spanCounts[this.lineIndex] * 3] = lastSpanValue;
         this.spans[this.lineIndex][this.spanCounts[this.lineIndex] * 3 + 1] = 0;
         ++this.spanCounts[this.lineIndex];
      }

      // Only the read-ahead passes -2, so this ends the read-ahead at the line boundary.
      if(breakCount == -2) {
         this.breakPending = false;
      }

      if(!render) {
         this.renderLine();
      }

   }

   /**
    * Breaks the line when the current token no longer fits. For example, with lineWidth 500 and a
    * token 16 pixels wide, 516 exceeds 512 and the token moves to the next line. lineFull is set
    * on every non-render call, whether or not a break happened.
    */
   public final void wrapIfTooWide(int breakCount, boolean render) {
      if(this.lineWidth + this.renderer.measureTextAtSize(this.currentToken, this.fontSize) > this.maxWidth) {
         // The token is kept, so it opens the new line; the new line's bitmap is built from the
         // cursor, which steps back over the token ("%%" is two characters) while it is built.
         String token = this.currentToken;
         int length = token.equals("%")?2:1;
         this.cursor -= length;
         this.advanceLine(breakCount, render);
         this.cursor += length;
         this.currentToken = token;
      }

      if(!render) {
         this.lineFull = true;
      }

   }

   /**
    * Reads length characters starting offset past the cursor; when advance is set the cursor moves
    * by one, whatever the length.
    */
   public String readSubstring(int offset, int length, boolean advance) {
      String text = this.sourceText;
      int start = this.cursor;
      String result = text.substring(start + offset, start + offset + length);
      if(advance) {
         ++this.cursor;
      }

      return result;
   }

   public String readChar(boolean advance) {
      return this.readSubstring(0, 1, advance);
   }

   /**
    * Parses a decimal argument and narrows it to a byte, so values wrap into -128..127; for
    * example "200" becomes -56.
    */
   public int readByte() {
      return (byte)Integer.parseInt(this.readUntilColon());
   }

   /**
    * Scans from the character after the cursor until ":"; the character at the cursor is never
    * tested, so the argument has at least one character. For "12:" the loop stops at length 2,
    * returns "12" and advances the cursor by 3, past the colon. It also overwrites currentToken.
    */
   public String readUntilColon() {
      int length;
      for(length = 1; !(this.currentToken = this.readSubstring(length, 1, false)).equals(":"); ++length) {
         ;
      }

      this.currentToken = this.readSubstring(0, length, false);
      this.cursor += length + 1;
      return this.currentToken;
   }

   /**
    * Null is ignored; a texture id of 0 means no GL texture was uploaded, so only the Glyph is
    * released.
    */
   public final void releaseGlyph(Glyph glyph) {
      if(glyph != null) {
         if(glyph.textureId != 0) {
            int[] textureToDelete = new int[]{glyph.textureId};
            this.renderer.gl.glDeleteTextures(1, textureToDelete, 0);
         }

         glyph.release();
      }
   }

   /**
    * Clears the page and its per-line state. When render is true, the empty first line is drawn at
    * once.
    */
   public void reset(boolean render) {
      this.lineWidth = 0;
      this.lineIndex = 0;
      this.lineCharCount = 0;

      int i;
      int j;
      for(i = 0; i < this.lineCount; ++i) {
         this.highlighted[i] = false;
         this.rangeCounts[i] = 0;
      }

      // Only a page that has at least its first bitmap is archived: the oldest history entry is
      // released, the rest shift down, and the page bitmaps move into entry 0.
      if(this.hasHistory && this.pageBitmaps[0] != null) {
         for(i = 0; i < this.lineCount; ++i) {
            this.releaseGlyph(this.bitmapHistory[this.historySize - 1][i]);
            this.bitmapHistory[this.historySize - 1][i] = null;
         }

         for(i = this.historySize - 1; i > 0; --i) {
            for(j = 0; j < this.lineCount; ++j) {
               this.bitmapHistory[i][j] = this.bitmapHistory[i - 1][j];
               this.titleHistory[i] = this.titleHistory[i - 1];
            }
         }

         for(i = 0; i < this.lineCount; ++i) {
            this.bitmapHistory[0][i] = this.pageBitmaps[i];
            // The page slot is nulled because the texture now belongs to history, and the release
            // loop below must not delete it.
            this.pageBitmaps[i] = null;
         }

         this.titleHistory[0] = this.pageTitle;
         ++this.historyPos;
         // historyPos counts archived pages, capped at historySize.
         if(this.historyPos > this.historySize) {
            this.historyPos = this.historySize;
         }
      }

      for(i = 0; i < this.lineCount + 1; ++i) {
         for(j = 0; j < 5; ++j) {
            this.spans[i][j * 3] = 0;
            this.spans[i][j * 3 + 1] = 0;
            this.spans[i][j * 3 + 2] = 0;
         }

         this.spanCounts[i] = 0;
         this.lines[i] = "";
         this.releaseGlyph(this.pageBitmaps[i]);
         this.pageBitmaps[i] = null;
      }

      this.currentToken = "";
      if(render) {
         this.renderLine();
      }

   }

   /**
    * Passing all zeros turns the shadow off, leaving the old color and offsets stored; any other
    * value turns it on with these settings.
    */
   public void setShadow(int color, int x, int y) {
      if(color == 0 && x == 0 && y == 0) {
         this.hasShadow = 0;
      } else {
         this.hasShadow = 1;
         this.shadowColor = color;
         this.shadowX = x;
         this.shadowY = y;
      }
   }
}
