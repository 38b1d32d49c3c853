/*
 * Runs byte-coded scripts as up to five cooperative tracks, each holding one section of a named
 * block that is kept in a shared 62-entry slot table. loadTrack finds or loads the block through
 * the engine, copies the section's label offsets and code bytes into a free track, and marks that
 * track active. While no menu is open, step gives each active track a turn, reading 2-byte opcodes
 * through readBits and readString until an opcode ends that turn. Flags, registers, menus, clips,
 * pictures and sound settings are shared by all tracks and changed by the opcodes. After the
 * tracks have run, step advances clips, drives the text paginator, plays the typing sound and
 * resolves a choice in the open menu.
 */
package app.engine.core;

import app.anim.AnimSprite;
import app.anim.GestureTracker;
import app.anim.Glyph;
import app.anim.SoundPlayer;
import app.anim.TextPaginator;
import app.anim.TextRenderer;
import app.game.GridView;
import app.game.PaletteScreen;
import app.game.ScriptReader;

import java.io.UnsupportedEncodingException;

/**
 * Subclasses supply handleExtendedOp for opcodes that the built-in switch does not know. Opcode 22
 * also needs the runner to be a ScriptReader.
 */
public abstract class ScriptRunner {
   /**
    * Source of block bytes, images, touch checks and the frame scale that opcodes 503 and 516 use
    * to convert time.
    */
   public GestureTracker engine;
   public PaletteScreen session;
   public TextRenderer renderer;
   public SoundPlayer sound;
   public int awaitedTrack;
   public int menuChoice;
   /**
    * Scratch space for decoded operands, reused by each opcode. Values left here by one opcode
    * carry no meaning for the next.
    */
   public int[] operands = new int[20];
   public String[] stringArgs = new String[10];
   /**
    * Slot table of 62 entries: a name, its loaded bytes, and a mask with one bit per track that
    * claimed the slot. freeTrack clears that track's bit and drops the slot once the mask reaches
    * 0.
    */
   public String[] slotNames = new String[62];
   public byte[][] slotData = new byte[62][];
   public int[] slotMasks = new int[62];
   /**
    * Holds the last section name decoded by loadTrack's header scan.
    */
   public String lastString = "";
   public byte[] byteBuffer;
   public int[] dataRegs;
   public int[] floatRegs;
   /**
    * Flag bits, 32 per int: flag n lives in bit n & 31 of word n >> 5.
    */
   public int[] flagBits;
   public GridView[] menus;
   public Cue[] cues;
   public AnimSprite[] clips;
   /**
    * Fixed at 5 by the constructor, and every per-track array below is sized by it.
    */
   public int trackCount;
   public int activeCount;
   public String[] trackNames;
   public String[] trackSections;
   public boolean[] trackActive;
   public int[] labelCounts;
   /**
    * Per track, label number to byte position in that track's trackBytes; jumps, calls and
    * branches index it.
    */
   public int[][] trackOffsets;
   public byte[][] trackBytes;
   /**
    * Per track, the read cursor into trackBytes; readBits and readString advance it for
    * currentTrack.
    */
   public int[] trackPositions;
   /**
    * Per-track return stacks for opcodes 3 and 4, 16 entries deep.
    */
   public int[][] returnStacks;
   public int[] returnDepths;
   /**
    * Per-track countdowns for opcode 9; zero means no wait is in progress.
    */
   public int[] waitCounts;
   /**
    * Only timers[0] is used here, as the menu index that opcodes 24 and 25 read.
    */
   public int[] timers = new int[10];
   /**
    * gapX, gapY, cellHeights and drawModes are style tables indexed by the 1-byte menu kind of
    * opcode 23.
    */
   public int[] gapX = new int[257];
   public int[] gapY = new int[257];
   /**
    * Index of the menu awaiting a choice, or -1 when none is open.
    */
   public int openMenu = -1;
   /**
    * Track whose bytes readBits and readString read from; step sets it before each track's turn.
    */
   public int currentTrack;
   public int[] cellHeights = new int[257];
   public int[] drawModes = new int[257];
   /**
    * Width and height set by opcode 502.
    */
   public int[] screenSize;
   public int typingSoundId;
   public int typingSoundMode;
   public int scratchSlot;
   /**
    * Number of steps between ticks passed to the paginator; 0 disables ticks.
    */
   public int sleepTicks;
   public int tickCounter;
   public boolean tickFlag;   
   public int[][] noteTable;
   public int[] tempArgs;
   /**
    * Passed to parseTags on each step; opcode 511 keeps it at 1 or more.
    */
   public int repeatCount;
   /**
    * Four picture slots, 0 to 3, with their names, images, rectangles and fade and effect values.
    */
   public String[] pictureNames;
   public Glyph[] pictures;
   public int[] pictureX;
   public int[] pictureY;
   public int[] pictureWidth;
   public int[] pictureHeight;
   public int[] fadeStarts;
   public int[] fadeEnds;
   public int[] fadeSteps;
   public int[] fadeTimes;
   public int[] effectStarts;
   public int[] effectEnds;
   public int[] effectSteps;
   public int[] effectTimes;
   /**
    * flagSet through menuSlot hold the layout of the most recent opcode 23.
    */
   public boolean flagSet;
   public int originX;
   public int originY;
   public int cellWidth;
   public int visibleRows;
   public int columns;
   public int menuKind;
   public int itemCount;
   public int[][] frameTable;
   public int menuSlot;


   /**
    * Takes renderer and sound from uiController, so uiController must not be null. The shared
    * register, flag and menu arrays are kept by reference, not copied.
    */
   public ScriptRunner(GestureTracker engine, int scratchSlot, PaletteScreen uiController, int[] dataRegs, int[] floatRegs, int[] flagBits, GridView[] menus, AnimSprite[] clips, Cue[] cues) {
      this.engine = engine;
      this.dataRegs = dataRegs;
      this.floatRegs = floatRegs;
      this.flagBits = flagBits;
      this.menus = menus;
      this.dataRegs[3] = 22;
      this.trackCount = 5;
      this.activeCount = 0;
      this.awaitedTrack = -2;
      this.trackNames = new String[this.trackCount];
      this.trackSections = new String[this.trackCount];
      this.trackActive = new boolean[this.trackCount];
      this.labelCounts = new int[this.trackCount];
      this.trackOffsets = new int[this.trackCount][];
      this.trackBytes = new byte[this.trackCount][];
      this.trackPositions = new int[this.trackCount];
      // A 17th nested call by opcode 3 goes past the 16 entries and throws
      // ArrayIndexOutOfBoundsException.
      this.returnStacks = new int[this.trackCount][16];
      this.returnDepths = new int[this.trackCount];
      this.waitCounts = new int[this.trackCount];

      // Fills style entries 0 to 255; entry 256 of each of the four tables stays 0.
      for(int i = 0; i < 256; ++i) {
         this.drawModes[i] = 0;
         this.cellHeights[i] = 80;
         this.gapX[i] = 10;
         this.gapY[i] = 15;
      }

      this.screenSize = new int[2];
      this.typingSoundId = -1;
      // typingSoundId -1 keeps the typing sound off, and typingSoundMode 1 selects the line-full
      // mode once a sound is set.
      this.typingSoundMode = 1;
      this.scratchSlot = 0;
      this.noteTable = new int[64][3];
      this.tempArgs = new int[20];
      this.repeatCount = 1;
      this.pictureNames = new String[4];
      this.pictures = new Glyph[4];
      this.pictureX = new int[4];
      this.pictureY = new int[4];
      this.pictureWidth = new int[4];
      this.pictureHeight = new int[4];
      this.fadeStarts = new int[4];
      this.fadeEnds = new int[4];
      this.fadeSteps = new int[4];
      this.fadeTimes = new int[4];
      this.effectStarts = new int[4];
      this.effectEnds = new int[4];
      this.effectSteps = new int[4];
      this.effectTimes = new int[4];
      this.renderer = uiController.renderer;
      this.sound = uiController.resources;
      // scratchSlot is the engine slot that prepareEffectImage uses for loading.
      this.scratchSlot = scratchSlot;
      this.session = uiController;
      this.typingSoundId = -1;
      this.clips = clips;
      // The Cue code is unfinished (step throws on any cue), so the sound cues stay unset.
      this.cues = null;
      this.engine = engine;
   }

   // Positive ids test for a set flag, negative ids for a cleared one; 0 is always true.
   public boolean isFlagSet(int id) {
      if (id == 0) {
         return true;
      } else {
         boolean result;
         if (id > 0) {
            // For id 37: word 37 >> 5 = 1, bit 37 & 31 = 5, so the result is true when bit 5 of
            // flagBits[1] is set.
            result = ((this.flagBits[id >> 5] & 1 << (id & 31)) != 0) ? true : false;
         } else {
            // For id -37, the same bit 5 of word 1 is tested, but the result is true when that bit
            // is clear.
            id *= -1;
            result = ((this.flagBits[id >> 5] & 1 << (id & 31)) == 0) ? true : false;
         }

         return result;
      }
   }

   // Frees the given track and drops its slot once no other track uses it.
   public void freeTrack(int g_track_id) {
      this.labelCounts[g_track_id] = 0;
      this.trackOffsets[g_track_id] = null;
      this.trackBytes[g_track_id] = null;
      this.trackActive[g_track_id] = false;
      // The lookup goes by name alone, so tracks loaded from the same block share one slot. Its
      // bytes stay loaded until the last mask bit is cleared.
      int slot = this.findSlot(this.trackNames[g_track_id], g_track_id, false);      
      if (slot >= 0) {
         this.slotMasks[slot] &= ~(1 << g_track_id);
         if(this.slotMasks[slot] == 0) {
            this.slotNames[slot] = null;
            this.slotData[slot] = null;
            this.slotMasks[slot] = 0;
         }
      }
   }

   /**
    * Returns the first slot whose name matches, without touching its mask. With no match, a false
    * create flag gives -1; otherwise the engine loads the bytes and allocSlot stores them, giving
    * -1 when no slot is free.
    */
   public int findSlot(String g_slot_name, int g_track_id, boolean g_create_flag) {
      for(int index = 0; index < 62; ++index) {
         if (this.slotNames[index] != null && this.slotNames[index].equals(g_slot_name)) {
            return index;
         }
      }

      if (!g_create_flag) {
         return -1;
      } else {
         return this.allocSlot(g_slot_name, this.engine.loadBytes(g_slot_name), g_track_id);
      }
   }

   /**
    * Recounts active tracks and caches the count in activeCount.
    */
   public int countActiveTracks() {
      this.activeCount = 0;
      for(int track = 0; track < this.trackCount; ++track) {
         if (this.trackActive[track]) {
            ++this.activeCount;
         }
      }
      return this.activeCount;
   }

   /**
    * Stores the bytes in the first slot whose name is null or empty and marks g_track_id in its
    * mask. A null or empty name, or all 62 slots in use, gives -1. g_track_id must be below 32 for
    * its mask bit to be distinct.
    */
   public final int allocSlot(String g_slot_name, byte[] g_slot_data, int g_track_id) {
      if (g_slot_name != null && !g_slot_name.equals("")) {
         for(int index = 0; index < 62; ++index) {
            if (this.slotNames[index] == null || this.slotNames[index].equals("")) {
               this.slotNames[index] = g_slot_name;
               this.slotData[index] = g_slot_data;
               // The OR keeps any bits already in the mask; freeTrack resets the mask to 0 when it
               // drops a slot.
               this.slotMasks[index] = this.slotMasks[index] | 1 << g_track_id;
               return index;
            }
         }
      }
      return -1;
   }
   
   /**
    * Loads a clip's description and its first frame through the engine, using slot scratchSlot as
    * scratch space. Each load is read out before clearSlot, and the slot is cleared before the
    * next name reuses it.
    */
   public void prepareEffectImage(int index) {
	   // clip must be non-null, since its label and sourceName name the two loads.
	   AnimSprite clip = this.clips[index];
	   String name = clip.label;
	   GestureTracker tracker = this.engine;
	   int slot = this.scratchSlot;
	   tracker.loadSlot(slot, name);
	   clip.load(tracker.frameData[slot], tracker.frameRects[slot][0][0]);
	   tracker.clearSlot(slot);
	   name = clip.sourceName;
	   tracker.loadSlot(slot, name);
	   // Only frame 0 is decoded here; the description loaded above supplies the rest of the clip.
	   clip.frames[0] = tracker.decodeSlot(slot, 0);
	   tracker.clearSlot(slot);
	}

   // Reads the given number of bytes as a big-endian value.
   public int readBits(int byteCount) {
      int value = 0;
      for(int i = 0; i < byteCount; ++i) {
         // The & 255 stops sign extension: byte 0xFF would otherwise OR in -1. Bytes 0x01 0x2C
         // read with count 2 give 256 + 44 = 300. A count of 4 can give a negative int when the
         // top bit is set.
         value = value << 8 | this.trackBytes[this.currentTrack][this.trackPositions[this.currentTrack] + i] & 255;
      }
      this.trackPositions[this.currentTrack] += byteCount;
      return value;
   }

   /**
    * Reads a 2-byte byte length followed by that many UTF-8 bytes. A length of 0 gives "". The
    * cursor moves by the byte count, not the character count.
    */
   public String readString() {
      int length = this.readBits(2);
      String text = "-";      
      // Every Java platform must support UTF-8, so the "-" fallback is not reached by an encoding
      // failure.
      try {
         text = new String(this.trackBytes[this.currentTrack], this.trackPositions[this.currentTrack], length, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
      this.trackPositions[this.currentTrack] += length;
      return text;
   }

   /**
    * Loads a section into the first inactive track and returns its index. Any exception, such as a
    * failed slot load, gives -1 and leaves that track inactive. When all five tracks are active,
    * the loop ends and trackCount, 5, is returned.
    */
   public int loadTrack(String g_block_name, String g_section_name) {
       int[] header = new int[5];
       int track;
       try {    	  
          for(track = 0; track < this.trackCount; ++track) {
             if (!this.trackActive[track]) {
            	// The slot's bytes are shared, while the track gets its own copy of the section
            	// below, so later slot changes do not affect a running track.
            	int slot = this.findSlot(g_block_name, track, true);
            	byte[] data = this.slotData[slot];
                this.trackNames[track] = g_block_name;
                this.trackSections[track] = g_section_name;
                // The section count is a single byte cast to byte, so counts from 128 to 255 turn
                // negative and no names are scanned.
                byte entryCount = (byte)GestureTracker.readInt(data, 0, 1);
                int entry = 0;
                int offset = -1;
                int lineStart = 1;
                // The block starts with newline-terminated section names.
                while(entry < entryCount) {
                   int pos = lineStart;
                   int next;
                   // Scans forward to byte 10, a newline. next ends up just past it, and the name
                   // excludes the newline.
                   while(true) {
                      next = pos + 1;
                      try {
                         if (Math.abs(data[pos] & 255) != 10) {
                            pos = next;
                            continue;
                         }
                         this.lastString = new String(data, lineStart, next - lineStart - 1, "UTF-8");
                      } catch (Exception e) {
                      }
                      break;
                   }
                   // A later duplicate name replaces an earlier match, so the last section with
                   // that name wins.
                   if (g_section_name.equals(this.lastString)) {
                      offset = entry;
                   }
                   ++entry;
                   lineStart = next;
                }
                // Each section has a 6-byte entry after the names: a 4-byte offset and a 2-byte
                // length.
                int sectionOffset = offset * 6;
                int cursor = lineStart + sectionOffset;
                header[1] = GestureTracker.readInt(data, cursor, 4);
                cursor += 4;
                header[2] = GestureTracker.readInt(data, cursor, 2) & '\uffff';
                cursor += 2;
                // header[0] is never assigned, so it is 0. This line subtracts sectionOffset + 6
                // and returns the cursor to lineStart.
                cursor += header[0] * 6 - sectionOffset - 6;
                // Net position is lineStart + header[1] - 1. For lineStart 20 and offset 25, the
                // section data starts at byte 44.
                cursor += header[1] - (header[0] * 6 + 1);
                // The section data starts with a signed 2-byte label count. A negative count makes
                // the array allocation below throw, and the method returns -1.
                this.labelCounts[track] = (short)GestureTracker.readInt(data, cursor, 2);
                cursor += 2;
                this.trackOffsets[track] = null;
                this.trackOffsets[track] = new int[this.labelCounts[track]];
                for(int label = 0; label < this.labelCounts[track]; ++label) {
                   // Label positions are signed 16-bit, so values above 32767 become negative.
                   this.trackOffsets[track][label] = (short)GestureTracker.readInt(data, cursor, 2);
                   cursor += 2;
                }
                this.trackBytes[track] = null;
                // header[2] covers the label table too. For length 100 and 3 labels, 100 - (3 * 2
                // + 2) = 92 code bytes are copied.
                this.trackBytes[track] = new byte[header[2] - (this.labelCounts[track] * 2 + 2)];
                System.arraycopy(data, cursor, this.trackBytes[track], 0, header[2] - (this.labelCounts[track] * 2 + 2));
                this.trackPositions[track] = 0;
                this.trackActive[track] = true;
                // Clears the return stack of any earlier use of this track index.
                this.returnDepths[track] = 0;
                return track;
             }
          }
       } catch (Exception e) {
          track = -1;
       }
       return track;
    }

   /**
    * Uses g_flag_id / 32 for the word and bit g_flag_id & 31; the result is always false.
    */
   public boolean clearFlag(int g_flag_id) {
      int word = g_flag_id / 32;
      this.flagBits[word] &= ~(1 << (g_flag_id & 31));
      return false;
   }

   /**
    * Condition 0 starts unconditionally, and a negative condition starts when that flag is clear.
    * An empty block name reuses the current track's block, so a script can start another section
    * of its own block. Returns the new track index, or -1 when the condition fails.
    */
   public final int startTrack(String g_block_name, String g_section_name, int g_condition) {
      if (g_condition == 0 || this.isFlagSet(g_condition)) {
         if (g_block_name.equals("")) {
        	 g_block_name = this.trackNames[this.currentTrack];
         }
         return this.loadTrack(g_block_name, g_section_name);
      } else {
         return -1;
      }
   }

   public void step() {
	   // The click state is sampled once here and passed to parseTags after the tracks have run.
	   boolean clicked = this.engine.hasPendingClick();
      if (this.openMenu < 0) {
         // Track 0 is held back while the session's atEnd is set.
         int heldTracks = this.session.atEnd ? 1 : 0;
         for(int track = 0; track < this.trackCount; ++track) {
            if (this.trackActive[track] && ((1 << track & heldTracks) == 0 && this.trackActive[track])) {
               // Set before any read, because readBits and readString read through currentTrack.
               this.currentTrack = track;
               // Opcodes that end with continue go on with the next one; break ends this track's step.
               while(true) {
                  int opcode = this.readBits(2);

                  switch(opcode) {
                  // Opcode 0 ends the turn without rewinding, so the track goes on after it on the
                  // next step.
                  case 0:
                     break;
                  case 1: {
                     // End of track. Setting awaitedTrack to -1 tells a waiting op 8 to go on.
                     int finished = this.currentTrack;
                     if (finished == this.awaitedTrack) {
                        this.awaitedTrack = -1;
                     }
                     // Once freed, the track is no longer active and is skipped until loadTrack
                     // reuses its index.
                     this.freeTrack(finished);
                     break;
                  }
                  case 2: {
                     this.operands[0] = this.readBits(1);
                     // The condition is a signed 2-byte flag id: 0xFFF4 becomes -12 and jumps when
                     // flag 12 is clear. Since isFlagSet(0) is true, condition 0 always jumps.
                     this.operands[1] = (short)this.readBits(2);
                     int label = this.operands[0];
                     boolean jump = this.isFlagSet(this.operands[1]);
                     if(jump) {
                        this.trackPositions[this.currentTrack] = this.trackOffsets[this.currentTrack][label];
                     }
                     continue;
                  }
                  case 3:
                     this.operands[0] = this.readBits(1);
                     this.operands[1] = (short)this.readBits(2);
                     if(this.operands[1] == 0 || this.isFlagSet(this.operands[1])) {
                        // Pushes the position just past the operands, so opcode 4 returns to the
                        // next instruction.
                        this.returnStacks[this.currentTrack][this.returnDepths[this.currentTrack]] = this.trackPositions[this.currentTrack];
                        ++this.returnDepths[this.currentTrack];
                        this.trackPositions[this.currentTrack] = this.trackOffsets[this.currentTrack][this.operands[0]];
                     }
                     continue;
                  case 4:
                     if(this.returnDepths[this.currentTrack] <= 0) {
                        // A return with an empty stack restarts the track at byte 0.
                        this.trackPositions[this.currentTrack] = 0;
                     } else {
                        --this.returnDepths[this.currentTrack];
                        this.trackPositions[this.currentTrack] = this.returnStacks[this.currentTrack][this.returnDepths[this.currentTrack]];
                     }
                     continue;
                  case 5: {
                     // A table of one-byte label numbers; the entry at menuChoice, the last menu
                     // choice, picks the jump target.
                     int length = this.readBits(2);
                     this.byteBuffer = new byte[length];
                     for(int i = 0; i < length; ++i) {
                        this.byteBuffer[i] = (byte)this.readBits(1);
                     }
                     // For table [4, 7, 9] and menuChoice 1, label 7 is chosen. A menuChoice at or
                     // beyond the table length throws ArrayIndexOutOfBoundsException.
                     this.trackPositions[this.currentTrack] = this.trackOffsets[this.currentTrack][this.byteBuffer[this.menuChoice] & 255];
                     this.byteBuffer = null;
                     continue;
                  }
                  case 6:
                     this.stringArgs[0] = this.readString();
                     this.stringArgs[1] = this.readString();
                     this.operands[0] = (short)this.readBits(2);
                     // The started track's index is discarded. If loadTrack picks an index above
                     // the current one, the new track runs later in this same step; a lower index
                     // first runs on the next step.
                     this.startTrack(this.stringArgs[0], this.stringArgs[1], this.operands[0]);
                     continue;
                  case 7: {
                     this.stringArgs[0] = this.readString();
                     this.stringArgs[1] = this.readString();
                     this.operands[0] = (short)this.readBits(2);
                     // Starting before freeing means the new track copies its bytes before
                     // freeTrack can drop the shared slot, and it gets an index other than the
                     // current one.
                     int started = this.startTrack(this.stringArgs[0], this.stringArgs[1], this.operands[0]);
                     // A track that was being waited on hands that status to its successor, so the
                     // waiter keeps waiting.
                     if(this.awaitedTrack == this.currentTrack) {
                        this.awaitedTrack = started;
                     }
                     this.freeTrack(this.currentTrack);
                     break;
                  }
                  case 8: {
                     // Starts another track and waits here until it has finished.
                     boolean waiting;
                     // awaitedTrack is -2 when no wait is pending, a track number while a called
                     // track runs, and -1 once that track has ended. Because it is one field, only
                     // one wait can be in progress, and any track reaching this opcode meanwhile
                     // also waits.
                     if (this.awaitedTrack >= 0) {
                        // Rewinds to the opcode, so each step re-reads opcode 8 and ends the turn
                        // here.
                        this.trackPositions[this.currentTrack] -= 2;
                        waiting = true;
                     } else {
                        if (this.awaitedTrack == -1) {
                           // The called track has ended: the operands are skipped, the wait is
                           // reset, and execution continues after the instruction.
                           this.readString();
                           this.readString();
                           this.readBits(2);
                           this.awaitedTrack = -2;
                        } else {
                           int resumePosition = this.trackPositions[this.currentTrack];
                           this.stringArgs[0] = this.readString();
                           this.stringArgs[1] = this.readString();
                           this.operands[0] = (short)this.readBits(2);
                           // When the condition fails, startTrack gives -1, so the immediate
                           // re-read below takes the ended branch and goes straight on.
                           this.awaitedTrack = this.startTrack(this.stringArgs[0], this.stringArgs[1], this.operands[0]);
                           this.trackPositions[this.currentTrack] = resumePosition;
                           // Rewinding to the opcode and continuing makes it run again at once;
                           // with a track started, that pass rewinds again and ends the turn.
                           this.trackPositions[this.currentTrack] -= 2;
                        }
                        waiting = false;
                     }
                     if (!waiting) {
                        continue;
                     }
                     break;
                  }
                  case 9:
                     // Waits for the given number of steps before going on.
                     if(this.waitCounts[this.currentTrack] > 0) {
                        --this.waitCounts[this.currentTrack];
                        if(this.waitCounts[this.currentTrack] <= 0) {
                           // Skips the 2-byte count left unread by the rewind, so the next step
                           // starts at the following instruction.
                           this.trackPositions[this.currentTrack] += 2;
                           break;
                        }
                     } else {
                        // On the first visit, load the count and rewind 4 bytes in total, here and
                        // below, to the opcode, so each later step runs it again. A count of N
                        // ends the track's turn N+1 times before the next instruction; for N = 2
                        // that is three steps, and a count of 0 ends it once without rewinding.
                        this.waitCounts[this.currentTrack] = this.readBits(2);
                        if(this.waitCounts[this.currentTrack] == 0) {
                           break;
                        }
                        this.trackPositions[this.currentTrack] -= 2;
                     }
                     this.trackPositions[this.currentTrack] -= 2;
                     break;
                  case 10: {
                     this.operands[0] = (short)this.readBits(2);
                     int word = this.operands[0] / 32;
                     // For id 37, bit 5 of flagBits[1] is set.
                     this.flagBits[word] |= 1 << (this.operands[0] & 31);
                     continue;
                  }
                  case 11:
                     this.operands[0] = (short)this.readBits(2);
                     this.clearFlag(this.operands[0]);
                     continue;
                  case 12:
                     this.operands[0] = this.readBits(2);
                     // Register index is 2 bytes and unsigned; the value is a 4-byte big-endian
                     // int.
                     this.dataRegs[this.operands[0]] = this.readBits(4);
                     continue;
                  case 13:
                     this.operands[0] = this.readBits(2);
                     this.floatRegs[this.operands[0]] = this.readBits(4);
                     continue;
                  case 14:
                     this.operands[0] = this.readBits(2);
                     this.operands[1] = this.readBits(4);
                     this.operands[2] = this.readBits(4);
                     // The range is inclusive. For register value 5 and range 1 to 10, the track
                     // jumps to the label in the trailing byte; outside the range, that byte is
                     // skipped.
                     if(this.dataRegs[this.operands[0]] < this.operands[1] || this.dataRegs[this.operands[0]] > this.operands[2]) {
                        this.readBits(1);
                        continue;
                     } else {
                        this.trackPositions[this.currentTrack] = this.trackOffsets[this.currentTrack][this.readBits(1)];
                        continue;
                     }
                  case 15:
                     this.operands[0] = this.readBits(2);
                     this.operands[1] = this.readBits(4);
                     this.operands[2] = this.readBits(4);
                     if(this.floatRegs[this.operands[0]] < this.operands[1] || this.floatRegs[this.operands[0]] > this.operands[2]) {
                        this.readBits(1);
                        continue;
                     } else {
                        this.trackPositions[this.currentTrack] = this.trackOffsets[this.currentTrack][this.readBits(1)];
                        continue;
                     }
                  case 16:
                     this.operands[0] = this.readBits(2);
                     // First operand is the destination and second the source; opcodes 16 to 19
                     // differ only in which banks they use.
                     this.dataRegs[this.operands[0]] = this.floatRegs[this.readBits(2)];
                     continue;
                  case 17:
                     this.operands[0] = this.readBits(2);
                     this.floatRegs[this.operands[0]] = this.dataRegs[this.readBits(2)];
                     continue;
                  case 18:
                     this.operands[0] = this.readBits(2);
                     this.dataRegs[this.operands[0]] = this.dataRegs[this.readBits(2)];
                     continue;
                  case 19:
                     this.operands[0] = this.readBits(2);
                     this.floatRegs[this.operands[0]] = this.floatRegs[this.readBits(2)];
                     continue;
                  case 20: {
                     this.operands[0] = this.readBits(2);
                     // The 4-byte delta is added before clamping. For register value 8, delta 5
                     // and range 0 to 10: 13 is clamped to 10.
                     this.dataRegs[this.operands[0]] += this.readBits(4);
                     this.operands[1] = this.readBits(4);
                     this.operands[2] = this.readBits(4);
                     if(this.dataRegs[this.operands[0]] < this.operands[1]) {
                        this.dataRegs[this.operands[0]] = this.operands[1];
                     }

                     // The upper bound is checked last, so when the lower bound exceeds the upper
                     // one the result is the upper bound.
                     if(this.dataRegs[this.operands[0]] > this.operands[2]) {
                        this.dataRegs[this.operands[0]] = this.operands[2];
                     }
                     continue;
                  }
                  case 21: {
                     this.operands[0] = this.readBits(2);
                     this.floatRegs[this.operands[0]] += this.readBits(4);
                     this.operands[1] = this.readBits(4);
                     this.operands[2] = this.readBits(4);
                     if(this.floatRegs[this.operands[0]] < this.operands[1]) {
                        this.floatRegs[this.operands[0]] = this.operands[1];
                     }

                     if(this.floatRegs[this.operands[0]] > this.operands[2]) {
                        this.floatRegs[this.operands[0]] = this.operands[2];
                     }
                     continue;
                  }
                  case 22: {
                     // This opcode needs the runner to be a ScriptReader; the cast throws
                     // ClassCastException otherwise.
                     ScriptReader decoder = (ScriptReader) this;
                     // The leading 2-byte operand is read only to move past it.
                     decoder.readBits(2);
                     decoder.stringArgs[0] = decoder.readString();
                     decoder.stringArgs[1] = decoder.readString();
                     String title = decoder.stringArgs[0];
                     String source = decoder.stringArgs[1];
                     TextPaginator paginator = decoder.session;

                     // Let the paginator run until its atEnd flag is cleared.
                     while(paginator.atEnd) {
                        paginator.parseTags(-1, true, false, false);
                     }

                     paginator.pendingText = title;
                     paginator.sourceText = source;
                     paginator.hasKeep = true;
                     paginator.cursor = 0;
                     paginator.reset(true);
                     paginator.pageTitle = title;
                     // atEnd set here lets step's own parseTags call drive the new page, and track
                     // 0 is held back meanwhile. paused lets typing-sound mode 0 play once for the
                     // page.
                     paginator.atEnd = true;
                     paginator.paused = true;
                     break;
                  }
                  case 23: {
                     // Menu layout: menu slot, kind and a flag byte; a 2-byte origin and cell
                     // width; 1-byte visible rows, columns and item count; then the item strings,
                     // a 1-byte choice count and the choice names.
                     this.menuSlot = this.readBits(1);
                     this.menuKind = this.readBits(1);
                     this.flagSet = this.readBits(1) == 1;
                     this.originX = this.readBits(2);
                     this.originY = this.readBits(2);
                     this.cellWidth = this.readBits(2);
                     this.visibleRows = this.readBits(1);
                     this.columns = this.readBits(1);
                     this.itemCount = this.readBits(1);
                     // Cell height, gaps and draw mode come from the style tables for this menu
                     // kind, not from the script.
                     this.menus[this.menuSlot].initialize(this.itemCount, 1, 1);
                     this.menus[this.menuSlot].style = this.menuKind;
                     this.menus[this.menuSlot].setOrigin(this.originX, this.originY);
                     this.menus[this.menuSlot].setCellSize(this.cellWidth, this.cellHeights[this.menuKind]);
                     this.menus[this.menuSlot].setColumns(this.visibleRows, this.columns);
                     this.menus[this.menuSlot].setGap(this.gapX[this.menuKind], this.gapY[this.menuKind]);
                     this.menus[this.menuSlot].mode = this.drawModes[this.menuKind];
                     this.menus[this.menuSlot].getClass();

                     for(int i = 0; i < this.itemCount; ++i) {
                        this.menus[this.menuSlot].addItem(-1, this.readString());
                     }

                     this.operands[0] = this.readBits(1);
                     GridView grid = this.menus[this.menuSlot];
                     int choiceCount = this.operands[0];
                     // Replaces the grid's choice arrays. The spare rectangles start at all zeros,
                     // and step tests touches against them.
                     grid.count = choiceCount;
                     grid.names = new String[choiceCount];
                     grid.spare = new int[choiceCount][4];
                     grid.spareFlags = new boolean[choiceCount];
                     grid.spareMarks = new int[choiceCount];

                     for(int i = 0; i < this.operands[0]; ++i) {
                        grid = this.menus[this.menuSlot];
                        String choiceName = this.readString();
                        grid.names[i] = choiceName;
                        // spareMarks maps each choice to its own index.
                        grid.spareMarks[i] = i;
                     }
                     continue;
                  }
                  case 24:
                     this.timers[0] = this.readBits(1);
                     // While openMenu is set, no track runs until a choice is made or op 25
                     // closes the menu.
                     this.openMenu = this.timers[0];
                     this.menus[this.openMenu].start();
                     // openMenu is only checked at the start of step, so tracks with higher
                     // indexes still get their turn in this step.
                     break;
                  case 25:
                     this.timers[0] = this.readBits(1);
                     this.menus[this.timers[0]].stop();
                     // Clears openMenu only when the menu being stopped is the open one.
                     if (this.openMenu == this.timers[0]) {
                        this.openMenu = -1;
                     }
                     break;
                  default: {
                     // Opcodes that set stop end the track's turn; all others continue with the
                     // next opcode.
                     boolean stop = false;
                     switch(opcode) {
                     case 500:
                        this.readBits(2);
                        break;
                     case 501:
                        this.readBits(2);
                        this.readBits(2);
                        stop = true;
                        break;
                     case 502: {
                        this.tempArgs[0] = (short)this.readBits(2);
                        this.tempArgs[1] = (short)this.readBits(2);
                        // The third operand is read to keep the cursor aligned and then left
                        // unused.
                        this.tempArgs[2] = this.readBits(2);
                        int sizeX = this.tempArgs[0];
                        int sizeY = this.tempArgs[1];
                        int extra = this.tempArgs[2];
                        this.screenSize[0] = sizeX;
                        this.screenSize[1] = sizeY;
                        break;
                     }
                     case 503: {
                        this.tempArgs[0] = this.readBits(2);
                        int frames = this.tempArgs[0];
                        // Converts frames to milliseconds: with scale 30 and 15 frames, the float
                        // result 499.99997 is truncated to 499 ms.
                        int millis = (int)(1000.0F / this.engine.scale * frames);
                        this.sound.vibrator.vibrate(millis);
                        break;
                     }
                     case 504: {
                        int soundId = this.readBits(2);
                        this.sound.playPooled(soundId);
                        break;
                     }
                     case 505: {
                        String fileName = this.readString();
                        int fadeTime = this.readBits(2);
                        if (fileName.equals("")) {
                           this.sound.stop();
                        } else {
                           SoundPlayer player = this.sound;
                           // Any current sound stops first. With a fade time, volume starts at 0
                           // and rises to 100.
                           player.stop();
                           if (fadeTime > 0) {
                              player.volume = 0.0F;
                              player.fadeTo(100, fadeTime);
                           }

                           // A single space stops and sets up the fade without starting a file.
                           if (!fileName.equals(" ")) {
                              player.playFile(fileName, 0, 0);
                           }
                        }
                        break;
                     }
                     case 506: {
                        int fadeTime = this.readBits(2);
                        SoundPlayer player = this.sound;
                        if (fadeTime > 0) {
                           // A positive time fades out to volume 0; a time of 0 stops at once.
                           player.fadeTo(0, fadeTime);
                        } else {
                           player.stop();
                        }
                        break;
                     }
                     case 507: {
                           int targetVolume = this.readBits(2);
                           int fadeTime = this.readBits(2);
                           this.sound.fadeTo(targetVolume, fadeTime);
                        }
                        break;
                     case 508:
                        this.readBits(2);
                        break;
                     case 509: {
                           // A negative id, such as 0xFFFF read as -1, turns the typing sound off.
                           // Mode 1 plays on a full line, mode 0 on a paused page, and other modes
                           // play nothing.
                           int mode = (short)this.readBits(2);
                           int soundId = (short)this.readBits(2);
                           this.typingSoundMode = mode;
                           this.typingSoundId = soundId;
                        }
                        break;
                     case 510:
                        this.readBits(1);
                        break;
                     case 511: {
                           this.repeatCount = this.readBits(2);
                           if (this.repeatCount <= 0) {
                              this.repeatCount = 1;
                           }
                        }
                        break;
                     case 512: {
                           int layout = this.readBits(2);
                           this.session.setLayout(layout);
                        }
                        break;
                     case 513:
                        this.readBits(2);
                        this.readBits(2);
                        this.readBits(2);
                        this.session.getClass();
                        break;
                     case 514: {
                           int value = this.readBits(2);
                           this.session.textSpeed = value;
                        }
                        break;
                     case 515: {
                           int value = this.readBits(2);
                           this.session.textStyle = value;
                        }
                        break;
                     case 516: {
                           float delay = this.readBits(2);
                           // Converts milliseconds to steps. With scale 30, a delay of 20 gives 20
                           // / 33.33 = 0.6, which truncates to 0 and is raised to 1; a delay of 0
                           // disables ticks.
                           this.sleepTicks = (int)(delay / (1000.0F / this.engine.scale));
                           if (delay == 0.0F) {
                              this.sleepTicks = 0;
                           } else if (this.sleepTicks == 0) {
                              this.sleepTicks = 1;
                           }
                        }
                        break;
                     case 517: {
                        int red = (short)this.readBits(2);
                        // A negative first operand, such as 0xFFFF, clears the shadow, and no
                        // further operands follow.
                        if (red < 0) {
                           this.session.setShadow(0, 0, 0);
                        } else {
                           int green = (short)this.readBits(2);
                           int blue = (short)this.readBits(2);
                           int alpha = (short)this.readBits(2);
                           // Packs ARGB: red 255, green 128, blue 0 and alpha 255 give 0xFFFF8000.
                           int color = red << 16 | alpha << 24 | green << 8 | blue << 0;
                           this.session.setShadow(color, 1, 1);
                        }
                        break;
                     }
                     case 518: {
                        int clip = this.readBits(2);
                        // Creates the clip on first use and loads its frame when none is loaded.
                        if (this.clips[clip] == null) {
                           this.clips[clip] = new AnimSprite(this.engine);
                        }
                        if (this.clips[clip].getFrame() == null) {
                           this.prepareEffectImage(clip);
                        }
                        break;
                     }
                     case 519: {
                        int clip = this.readBits(2);
                        int x = this.readBits(2);
                        int y = this.readBits(2);
                        int state = this.readBits(2);
                        int onceFlag = this.readBits(1);
                        boolean once = onceFlag != 0;
                        // A missing clip is ignored; its operands are read above.
                        if (this.clips[clip] != null) {
                           if (this.clips[clip].getFrame() == null) {
                              this.prepareEffectImage(clip);
                           }
                           // Current and target are set to the same point, so the clip starts at
                           // rest there.
                           this.clips[clip].currentX = x;
                           this.clips[clip].currentY = y;
                           this.clips[clip].targetX = x;
                           this.clips[clip].targetY = y;
                           if (once) {
                              // A one-shot play sets stopOnEnd; a looping play also records the
                              // state as pendingState.
                              this.clips[clip].trySetState(state, false, 0);
                              this.clips[clip].stopOnEnd = true;
                           } else {
                              this.clips[clip].pendingState = state;
                              this.clips[clip].trySetState(state, true, -1);
                              this.clips[clip].stopOnEnd = false;
                           }
                           this.clips[clip].active = true;
                           this.clips[clip].visible = true;
                        }
                        break;
                     }
                     case 520: {
                        int clip = this.readBits(2);                        
                        // Loads the frame even when hiding, so a later show finds the image ready.
                        if (this.clips[clip].getFrame() == null) {
                           this.prepareEffectImage(clip);
                        }
                        this.clips[clip].active = false;
                        this.clips[clip].visible = false;
                        break;
                     }
                     case 521: {
                        int clip = this.readBits(2);
                        if (this.clips[clip] != null) {
                           this.clips[clip].reset();
                        }
                        break;
                     }
                     case 522: {
                           TextPaginator paginator = this.session;
                           // Resizes the text history to the operand while keeping the paginator's
                           // current lineCount.
                           paginator.resizeHistory(this.readBits(2), paginator.lineCount);
                        }
                        break;
                     case 523: {
                           int slot = this.readBits(1);
                           String imageName = this.readString();
                           this.loadImage(imageName, slot);
                        }
                        break;
                     case 524: {
                        int slot = this.readBits(1);
                        // Slot indexes 0 to 3 match the picture arrays; any other value throws
                        // ArrayIndexOutOfBoundsException.
                        this.effectStarts[slot] = this.readBits(2);
                        this.effectEnds[slot] = this.readBits(2);
                        break;
                     }
                     case 525: {
                        int slot = this.readBits(1);
                        this.pictureX[slot] = this.readBits(2);
                        this.pictureY[slot] = this.readBits(2);
                        this.pictureWidth[slot] = this.readBits(2);
                        this.pictureHeight[slot] = this.readBits(2);
                        break;
                     }
                     case 526: {
                        int slot = this.readBits(1);
                        this.fadeStarts[slot] = this.readBits(2);
                        this.fadeEnds[slot] = this.readBits(2);
                        this.fadeSteps[slot] = this.readBits(2);
                        this.fadeTimes[slot] = this.readBits(2);
                        break;
                     }
                     case 527: {
                           int index = this.readBits(2);
                           Cue cue = this.cues[index];
                           throw new NullPointerException();
                        }
                     case 528: {
                           this.tempArgs[0] = this.readBits(2);
                           this.tempArgs[1] = this.readBits(2);
                           this.tempArgs[2] = this.readBits(2);
                           this.tempArgs[3] = this.readBits(2);
                           int index = this.tempArgs[0];
                           int first = this.tempArgs[1];
                           int second = this.tempArgs[2];
                           Cue cue = this.cues[index];
                           throw new NullPointerException();
                        }
                     case 529: {
                           int index = this.readBits(2);
                           Cue cue = this.cues[index];
                           throw new NullPointerException();
                        }
                     case 530: {
                           int index = this.readBits(2);
                           Cue cue = this.cues[index];
                           throw new NullPointerException();
                        }
                     case 531: {
                           int index = this.readBits(2);
                           int note = this.readBits(2);
                           Cue cue = this.cues[index];
                           int first = this.noteTable[note][0];
                           int second = this.noteTable[note][1];
                           int third = this.noteTable[note][2];
                           this.readBits(2);
                           throw new NullPointerException();
                        }
                     case 532: {
                        this.tempArgs[0] = this.readBits(2);
                        this.tempArgs[1] = this.readBits(2);
                        this.tempArgs[2] = this.readBits(2);
                        int index = this.tempArgs[0];
                        int first = this.tempArgs[1];
                        int second = this.tempArgs[2];
                        Cue cue = this.cues[index];
                        throw new NullPointerException();
                     }
                     case 533: {
                        int index = this.readBits(2);
                        this.readBits(2);
                        this.readBits(2);
                        Cue cue = this.cues[index];
                        throw new NullPointerException();
                     }
                     case 534: {
                           int index = this.readBits(2);
                           this.readBits(2);
                           this.readBits(2);
                           Cue cue = this.cues[index];
                           throw new NullPointerException();
                        }
                     case 535: {
                           int index = this.readBits(2);
                           Cue cue = this.cues[index];
                           this.readString();
                           throw new NullPointerException();
                        }
                     case 536: {
                        int index = this.readBits(2);
                        Cue cue = this.cues[index];
                        this.readBits(2);
                        throw new NullPointerException();
                     }
                     case 537: {
                           int clip = this.readBits(2);
                           int x = this.readBits(2);
                           int y = this.readBits(2);
                           int speed = this.readBits(2);
                           AnimSprite target = this.clips[clip];
                           // Only the target and speed change here; the clip's advance call moves
                           // it on later steps.
                           target.speed = speed;
                           target.targetX = x;
                           target.targetY = y;
                        }
                        break;
                     case 538: {
                           int clip = this.readBits(2);
                           int state = this.readBits(2);
                           this.clips[clip].trySetState(state, false, 10);
                        }
                        break;
                     case 539: {
                        int clip = this.readBits(2);
                        int state = this.readBits(2);
                        AnimSprite target = this.clips[clip];
                        target.pendingState = state;
                        target.trySetState(state, true, -1);
                        break;
                     }
                     default:
                        // The subclass must read its own operands through readBits or readString
                        // while currentTrack is set, and return true to end the turn.
                        stop = this.handleExtendedOp(opcode);
                     }
                     if (!stop) {
                        continue;
                     }
                     break;
                  }
                  }
                  // Reached by every case that breaks out of the switch, ending this track's turn.
                  break;
               }
            }
         }
      }

      // Clips advance once per step, even while a menu is open.
      if (this.clips != null) {
         int index = 0;
         while(index < this.clips.length) {
            if (this.clips[index] != null) {
               this.clips[index].advance();
            }
            ++index;
         }
      }

      int interval = this.sleepTicks;
      boolean tick;
      // With sleepTicks 3, tickFlag is true on every third step.
      if (interval > 0 && ++this.tickCounter >= interval) {
         this.tickCounter = 0;
         tick = true;
      } else {
         tick = false;
      }

      this.tickFlag = tick;
      TextPaginator paginator = this.session;
      // The paginator only runs while atEnd is set, which opcode 22 turns on.
      if (paginator.atEnd) {
         paginator.parseTags(this.repeatCount, clicked, this.tickFlag, false);
      }

      int soundId = this.typingSoundId;
      if (soundId >= 0) {
         int mode = this.typingSoundMode;
         if (mode == 1 && this.session.lineFull) {
            this.sound.playPooled(soundId);
         } else if (mode == 0) {
            TextPaginator current = this.session;
            // Mode 0 consumes the paused flag, so the sound plays once for each pause.
            boolean wasPaused = current.paused;
            current.paused = false;
            if (wasPaused) {
               this.sound.playPooled(soundId);
            }
         }
      }

      if (this.openMenu >= 0) {
         GridView menu = this.menus[this.openMenu];
         GestureTracker tracker = this.engine;

         // Highlight flags are cleared and then rebuilt from this step's touches.
         for(int i = 0; i < menu.count; ++i) {
            menu.spareFlags[i] = false;
         }

         int choice = -1;

         for(int i = 0; i < menu.count; ++i) {
            int left = menu.spare[i][0];
            int top = menu.spare[i][1];
            int right = menu.spare[i][2];
            int bottom = menu.spare[i][3];
            // Result 2 picks the choice and result 1 only highlights it. Each rectangle is tested,
            // so the last one returning 2 wins.
            switch(tracker.checkTouch(left, top, right, bottom)) {
            case 2:
               menu.spareFlags[i] = true;
               // Choices made by touch are offset by 1000.
               choice = i + 1000;
               tracker.enabled = false;
               break;
            case 1:
               menu.spareFlags[i] = true;
            }
         }

         if (choice < 0) {
            // Without a touch choice, the menu's own hit test decides; a negative result keeps the
            // menu open.
            choice = this.menus[this.openMenu].hitTest(this.engine);
         }

         if (choice >= 0) {
            // The choice is kept in menuChoice for op 5 to branch on, and the menu closes so tracks
            // resume on the next step.
            this.menuChoice = choice;
            this.menus[this.openMenu].stop();
            this.openMenu = -1;
         }
      }

      if (this.menus != null) {
         // Every menu gets its touch update on every step, open or not.
         for(int i = 0; i < this.menus.length; ++i) {
            if (this.menus[i] != null) {
               this.menus[i].handleTouch(this.engine, false);
            }
         }
      }

      if (this.cues != null) {
         int cueIndex = 0;

         while(true) {
            if (cueIndex >= this.cues.length) {
               return;
            }
            if (this.cues[cueIndex] != null) {
               break;
            }
            ++cueIndex;
         }

         TextPaginator current = this.session;
         if (current.atEnd && current.lineFull && current.pendingText != null) {
            Cue activeCue = this.cues[cueIndex];
            throw new NullPointerException();
         }

         Cue firstCue = this.cues[cueIndex];
         throw new NullPointerException();
      }
   }
   
   /**
    * Op 523, also the text window's %pb tag: loads a picture into slot 0 to 3. A different name
    * releases the old image, while the same name keeps the loaded one and only resets the values
    * below.
    */
   public void loadImage(String imageName, int slot) {
      if (this.pictureNames[slot] != null && !this.pictureNames[slot].equals(imageName)) {
         this.engine.releaseImage(this.pictures[slot]);
         this.pictureNames[slot] = null;
      }
      // An empty name only releases the old image and leaves the slot's values unchanged.
      if (!imageName.equals("")) {
         if (this.pictureNames[slot] == null) {
            this.pictures[slot] = this.engine.loadImageByName(imageName);
            this.pictureNames[slot] = imageName;
         }
         this.pictureX[slot] = 0;
         this.pictureY[slot] = 0;
         // The picture's own size sets the drawn rectangle, and the reset of position, effect and
         // fade start values gives a plain display.
         this.pictureWidth[slot] = this.pictures[slot].width;
         this.pictureHeight[slot] = this.pictures[slot].height;
         this.effectStarts[slot] = 0;
         this.effectEnds[slot] = 0;
         this.effectSteps[slot] = 0;
         this.effectTimes[slot] = 0;
      }
   }

   /**
    * The text window's %ps tag: shows the picture loaded in the slot again, at the top left and at
    * its own size, as op 523 does for a name already loaded.
    */
   public void showImage(int slot) {
      if (this.pictureNames[slot] != null) {
         this.loadImage(this.pictureNames[slot], slot);
      }
   }

   /**
    * Receives each opcode not handled above. A true result ends the current track's turn, and
    * false continues with its next opcode.
    */
   public abstract boolean handleExtendedOp(int g_opcode);
}
