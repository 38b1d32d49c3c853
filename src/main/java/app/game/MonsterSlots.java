/*
 * Holds parallel per-slot arrays for 600 creature slots, plus smaller tables indexed by group id
 * (200) or boss id (50), and drives each slot's arrival, countdown, reward and removal. summon
 * picks a candidate by a weighted roll, rejects it if it is busy, paired or blocked, then writes
 * its state row and gives it an order. tickBossTimers counts that row down and calls grantReward,
 * which appends a row to the game's reward list and calls clearSlot to end the visit. A slot
 * counts as present only while state[slot][2] is above zero. Most queries also read the member
 * table in game.stageData.
 */
package app.game;

import app.anim.Glyph;

public class MonsterSlots {
   public GameScene game;
   /**
    * Bit 0 is set by flagByKind for every matching present slot.
    */
   public int[] flagBits = new int[600];
   /**
    * Raised by one on each summon and capped at 9999; grantReward uses it for the assignment tier
    * and for the drop chance.
    */
   public int[] hitCounts = new int[600];
   public long[] lastTimes = new long[600];
   public int[] readyFlags = new int[600];
   /**
    * Per slot and per slot id. Once any count passes 99, every count above 1 in that row shrinks
    * to 7/10, e.g. 100 becomes 70.
    */
   public int[][] killCounts = new int[600][200];
   public int[] assignments = new int[600];
   public int[] ranks = new int[600];
   public Glyph[] handlers = new Glyph[600];
   /**
    * Roll bound for a page group: summon draws below this and subtracts matchRates of active slots
    * until the roll drops below zero.
    */
   public int[] weights = new int[200];
   public short[][] matchRates = new short[600][200];
   /**
    * Roll bound for a boss id in summon. A third of it is also added to the drop chance in
    * grantReward.
    */
   public int[] dropBases = new int[50];
   public int[][] dropWeights = new int[600][50];
   public int[] critBonus = new int[200];
   /**
    * attackBoss turns this into damage as power * 1000 / 48.
    */
   public int[][] attackPowers = new int[600][50];
   public int[] baseValues = new int[200];
   public int[] ids = new int[200];
   public int[] extraBonus = new int[200];
   public int[] typeRates = new int[200];
   public int[] buffCounts = new int[200];
   public int[] miscValues = new int[6];
   public int[] extraCounts = new int[18];
   public int[] counterF = new int[200];
   public int[] slotOrder = new int[200];
   public short[] levels = new short[600];
   public short[] evasions = new short[600];
   public short[] powerScales = new short[600];
   public short[] durations = new short[600];
   public short[] growthRates = new short[600];
   /**
    * Row layout as written by summon: [0] place, [1] and [5] zeroed, [2] turns left, [3] cooldown
    * grown by clearSlot, [4] group id, [6] starting turns, [7] slot id, [8] column, [9] source.
    */
   public short[][] state = new short[600][10];
   public short[][] extras = new short[600][18];
   /**
    * Percent chance per column. The boss path compares it directly with a roll of 0 to 99; the
    * page path scales it to parts of 10000.
    */
   public short[][] hitChances = new short[600][6];
   public short[] kinds = new short[600];
   public boolean[] active = new boolean[600];
   public String[] names = new String[600];
   public String[] labels = new String[600];
   public String[] titles = new String[600];
   public String[] descriptions = new String[600];
   public int counterT = 0;
   /**
    * 0 means no order. assignOrder sets one above the highest order of any other active slot.
    */
   public int[] orders = new int[600];
   public int[] groups = new int[600];
   public int[] pendingBoss = new int[50];
   /**
    * sequenceA numbers summons with source of 2000 or more, and sequenceB numbers those from 1000
    * to 1999, each from its own running counter. Page summons get neither.
    */
   public int[] sequenceA = new int[600];
   public int nextSeqA = 0;
   public int[] sequenceB = new int[600];
   public int nextSeqB = 0;

   public MonsterSlots(GameScene game) {
      this.game = game;
   }

   /**
    * Returns the slot in group 0 with the smallest positive order, or -1, so it finds the earliest
    * ordered slot rather than an unused one.
    */
   public int findFirstFree() {
      return this.findPrimaryByGroup(0);
   }

   /**
    * Returns the first present slot whose place (state[slot][0]) equals the argument, or -1.
    */
   public int findSlotOfKind(int kind) {
      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.isActive(slot) && this.state[slot][0] == kind) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Returns 0 both when no slot matches and when the matching slot's kind is 0.
    */
   public int getKind(int kind) {
      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.isActive(slot) && this.state[slot][0] == kind) {
            return this.kinds[slot];
         }
      }

      return 0;
   }

   /**
    * Marks every matching slot, not just the first. With apply false it only reports whether any
    * match exists.
    */
   public boolean flagByKind(int kind, boolean apply) {
      boolean found = false;

      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.isActive(slot) && this.state[slot][0] == kind) {
            if (apply) {
               this.flagBits[slot] |= 1;
               this.game.setupRiderSprite(slot, kind, false);
            }

            found = true;
         }
      }

      return found;
   }

   /**
    * The >= comparison lets a later slot win ties: with order 3 at both slot 5 and slot 9, slot 9
    * is returned.
    */
   public int findPrimaryByGroup(int group) {
      int result = -1;

      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.groups[slot] == group && this.orders[slot] > 0 && (result == -1 || this.orders[result] >= this.orders[slot])) {
            result = slot;
         }
      }

      return result;
   }

   /**
    * Member table rows are [count, leader, member...]. Returns the first member, in row order,
    * whose rank is below 25 and whose assignment is at least 1.
    */
   public int findReadyTarget() {
      if (this.game.stageData.memberTable.length > 0) {
         for(int row = 0; row < this.game.stageData.memberTable.length; ++row) {
            int count = this.game.stageData.memberTable[row][0];

            for(int k = 0; k < count; ++k) {
               int member = this.game.stageData.memberTable[row][k + 2];
               if (this.ranks[member] < 25 && this.assignments[member] >= 1) {
                  return member;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Does nothing when readyFlags[slot] is set, unless counters[20] is nonzero. For example, if
    * the other active orders are 0, 2 and 5, the slot gets 6; if they are all 0, it gets 1.
    */
   public void assignOrder(int slot, int group) {
      if (this.readyFlags[slot] < 1 || this.game.counters[20] != 0) {
         int order = 1;

         for(int other = 0; other < 600; ++other) {
            if (this.active[other] && other != slot && this.orders[other] >= 0 && order <= this.orders[other]) {
               order = this.orders[other] + 1;
            }
         }

         this.orders[slot] = order;
         this.groups[slot] = group;
      }
   }

   /**
    * Setting readyFlags to 1 makes later assignOrder calls skip this slot while counters[20] is 0.
    */
   public void resetSlot(int slot) {
      this.orders[slot] = 0;
      this.readyFlags[slot] = 1;
      this.groups[slot] = 0;
   }

   public boolean isListed(int slot) {
      if (this.game.stageData.memberIds.length > 0) {
         for(int k = 0; k < this.game.stageData.memberIds.length; ++k) {
            if (this.game.stageData.memberIds[k] == slot) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Walks each row's members in order and stops the row at the first member with rank below 25 or
    * with its flag (evasions + 100) unset. The slot is a target only if it is reached before such
    * a stop, and a match is checked before that member's own test.
    */
   public boolean isTargetOfGroup(int slot) {
      if (this.game.stageData.memberTable.length > 0) {
         for(int row = 0; row < this.game.stageData.memberTable.length; ++row) {
            int count = this.game.stageData.memberTable[row][0];

            for(int k = 0; k < count; ++k) {
               int member = this.game.stageData.memberTable[row][k + 2];
               if (slot == member) {
                  return true;
               }

               if (this.ranks[member] < 25 || !this.game.isFlagSet(this.evasions[member] + 100)) {
                  break;
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns the leader of the first row that lists the slot as a member, or -1.
    */
   public int getGroupOf(int slot) {
      if (this.game.stageData.memberTable.length > 0) {
         for(int row = 0; row < this.game.stageData.memberTable.length; ++row) {
            int count = this.game.stageData.memberTable[row][0];
            int leader = this.game.stageData.memberTable[row][1];

            for(int k = 0; k < count; ++k) {
               if (slot == this.game.stageData.memberTable[row][k + 2]) {
                  return leader;
               }
            }
         }
      }

      return -1;
   }

   /**
    * A leader counts as threatened if any of its members is present. A member counts if its rank
    * is below 25, its flag is unset, its leader is present or another member is present. The first
    * row listing the slot as a member decides the answer, so later rows are not checked.
    */
   public boolean hasThreat(int slot) {
      if (this.game.stageData.memberTable.length > 0) {
         for(int row = 0; row < this.game.stageData.memberTable.length; ++row) {
            int count = this.game.stageData.memberTable[row][0];
            int leader = this.game.stageData.memberTable[row][1];
            if (slot == leader) {
               for(int k = 0; k < count; ++k) {
                  if (this.isActive(this.game.stageData.memberTable[row][k + 2])) {
                     return true;
                  }
               }
            }

            for(int k = 0; k < count; ++k) {
               int member = this.game.stageData.memberTable[row][k + 2];
               if (slot == member) {
                  if (this.ranks[member] < 25) {
                     return true;
                  }

                  if (!this.game.isFlagSet(this.evasions[member] + 100)) {
                     return true;
                  }

                  if (this.isActive(leader)) {
                     return true;
                  }

                  for(int m = 0; m < count; ++m) {
                     int other = this.game.stageData.memberTable[row][m + 2];
                     if (slot != other && this.isActive(other)) {
                        return true;
                     }
                  }

                  return false;
               }
            }
         }
      }

      return false;
   }

   /**
    * Stops counting once needed is reached. With needed 0 it still returns false when no slot
    * matches, because the test only runs after a match.
    */
   public boolean hasEnoughOfKind(int kind, int needed) {
      int count = 0;

      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.isActive(slot) && this.state[slot][0] == kind) {
            ++count;
            if (count >= needed) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The second argument is ignored.
    */
   public boolean isKindPresent(int kind, int unused) {
      return this.hasEnoughOfKind(kind, 1);
   }

   /**
    * Busy covers both a present slot and one still in cooldown (state[3] above zero).
    */
   public boolean isBusy(int slot) {
      if (this.state[slot][3] > 0) {
         return true;
      } else {
         return this.state[slot][2] > 0;
      }
   }

   public boolean isActive(int slot) {
      return this.state[slot][2] > 0;
   }

   /**
    * Ready means rank of at least 25 with the flag at evasions + 100 unset.
    */
   public boolean isReadyToAct(int slot) {
      return this.ranks[slot] < 25 ? false : !this.game.isFlagSet(this.evasions[slot] + 100);
   }

   /**
    * Only the partners are tested, never the slot itself. The pairs are 0 and 32, 24 and 54, 25
    * and 63, and 25 or 63 against 74 or 75 in both directions.
    */
   public boolean isSpecialTarget(int slot) {
      boolean blocked = false;
      int partner = -1;
      if (slot == 0) {
         partner = 32;
      }

      if (slot == 32) {
         partner = 0;
      }

      if (partner >= 0 && this.isBusy(partner)) {
         blocked = true;
      }

      partner = -1;
      if (slot == 24) {
         partner = 54;
      }

      if (slot == 54) {
         partner = 24;
      }

      if (partner >= 0 && this.isBusy(partner)) {
         blocked = true;
      }

      partner = -1;
      if (slot == 63) {
         partner = 25;
      }

      if (slot == 25) {
         partner = 63;
      }

      if (partner >= 0 && this.isBusy(partner)) {
         blocked = true;
      }

      if ((slot == 25 || slot == 63) && (this.isBusy(74) || this.isBusy(75))) {
         blocked = true;
      }

      if ((slot == 74 || slot == 75) && (this.isBusy(63) || this.isBusy(25))) {
         blocked = true;
      }

      return blocked;
   }

   public final void summon(int place, int column, int source) {
      int slotId = this.game.slotIds[place];
      if (slotId < 0) {
         return;
      }

      // sources >= 1000 are boss summons (>= 2000 a second boss kind), others use the page list
      int index = source >= 1000 ? 0 : this.game.goodsGroupCounts[slotId] - 1;
      int tries = 10000;

      // Every continue still runs --index. Setting index to 1 retries at index 0, and setting it
      // to goodsGroupCounts[slotId] restarts from the last page entry. tries caps the loop at 9999 passes.
      // A placed candidate does not end the loop, but the hasEnoughOfKind checks then skip every
      // remaining pass.
      for(; index >= 0 && --tries > 0; --index) {
         int candidate;
         // Boss path: sources 1000 to 1999 allow up to three present at a place, and 2000 and
         // above allow one. The boss id is the source minus that offset.
         if (source >= 1000) {
            int bossId = source - 1000;
            if (bossId >= 1000) {
               bossId = source - 2000;
               if (bossId < 0 || this.hasEnoughOfKind(place, 1)) {
                  continue;
               }
            } else if (bossId < 0 || this.hasEnoughOfKind(place, 3)) {
               continue;
            }

            int total = this.dropBases[bossId];
            if (total <= 0) {
               continue;
            }

            int roll = this.game.random.nextInt(total);

            for(candidate = 0; candidate < 600; ++candidate) {
               if (this.active[candidate]) {
                  roll -= this.dropWeights[candidate][bossId];
                  if (roll < 0) {
                     break;
                  }
               }
            }

            // If the roll outlasts every active weight, slot 0 is used.
            if (candidate >= 600) {
               candidate = 0;
            }

            // index 1 makes the next pass retry at index 0
            if ((place == 15 || place == 16) && this.kinds[candidate] == 1 || (place == 17 || place == 18) && this.kinds[candidate] == 0) {
               index = 1;
               continue;
            }

            // The boss path retries index 0 after a rejection. The page path instead restarts from
            // the last page entry.
            if (this.isBusy(candidate)) {
               this.game.addLogLine("RB：" + this.names[candidate] + "はすでにいるので、もう一回(" + (10000 - tries) + "/10000)");
               index = 1;
               continue;
            }

            if (this.isSpecialTarget(candidate)) {
               this.game.addLogLine("RB：" + this.names[candidate] + "特別チェック、もう一回(" + (10000 - tries) + "/10000)");
               index = 1;
               continue;
            }

            if (this.game.autoScroll && this.hasThreat(candidate)) {
               this.game.addLogLine("RB：" + this.names[candidate] + "ﾌｫｰﾑ未出現or他のﾌｫｰﾑいる、Next(" + (10000 - tries) + "/10000)");
               index = this.game.goodsGroupCounts[slotId];
               continue;
            }

            int chance = this.hitChances[candidate][column];
            int hit = this.game.random.nextInt(100);
            if (chance <= 0) {
               index = 1;
               continue;
            }

            // The hit roll is made before the chance is checked, and chance 0 retries without
            // logging.
            this.game.addLogLine("RB：" + this.names[candidate] + "判定中 確立[" + hit + "/" + chance + "]");
            if (hit >= chance) {
               continue;
            }
         } else {
            if (this.hasEnoughOfKind(place, 1)) {
               continue;
            }

            // Page path: entries are tried from the last page entry down to index 0, and any
            // present slot at this place skips every pass.
            int groupId = this.game.goodsGroups[slotId][index];
            int total = this.weights[groupId];
            if (total <= 0) {
               continue;
            }

            int roll = this.game.random.nextInt(total);
            candidate = 0;
            // With flag 5 set, the weighted pick and the later chance roll are both skipped, so
            // slot 0 is placed if it passes the checks.
            if (!this.game.isFlagSet(5)) {
               for(candidate = 0; candidate < 600; ++candidate) {
                  if (this.active[candidate]) {
                     roll -= this.matchRates[candidate][groupId];
                     if (roll < 0) {
                        break;
                     }
                  }
               }

               if (candidate >= 600) {
                  candidate = 0;
               }
            }

            if (this.isBusy(candidate)) {
               this.game.addLogLine("RS：" + this.names[candidate] + "はすでにいるので、もう一回(" + (10000 - tries) + "/10000)");
               index = this.game.goodsGroupCounts[slotId];
               continue;
            }

            if (this.isSpecialTarget(candidate)) {
               this.game.addLogLine("RS：" + this.names[candidate] + "特別チェック、もう一回(" + (10000 - tries) + "/10000)");
               index = this.game.goodsGroupCounts[slotId];
               continue;
            }

            if (this.game.autoScroll && this.hasThreat(candidate)) {
               this.game.addLogLine("RS：" + this.names[candidate] + "ﾌｫｰﾑ未出現or他のﾌｫｰﾑいる、Next(" + (10000 - tries) + "/10000)");
               index = this.game.goodsGroupCounts[slotId];
               continue;
            }

            // The rate is a percent, optionally scaled twice. Example: base 100, critBonus 50,
            // powerScales 40 gives (50*40/100+100) = 120; hitChances 30 then yields 30*100*120/100
            // = 3600 out of 10000, a 36% chance.
            if (!this.game.isFlagSet(5)) {
               int rate = this.baseValues[groupId];
               if (this.game.snowEnabled) {
                  rate = (this.critBonus[groupId] * this.powerScales[candidate] / 100 + 100) * rate / 100;
               }

               if (this.game.confirmed) {
                  rate = (this.extraBonus[groupId] * this.powerScales[candidate] / 100 + 100) * rate / 100;
               }

               int chance = this.hitChances[candidate][column] * 100 * rate / 100;
               int hit = this.game.random.nextInt(10000);
               this.game.addLogLine("RS：" + this.names[candidate] + "判定中 確立[" + hit + "/" + chance + "]");
               if (hit >= chance) {
                  continue;
               }
            }
         }

         // Removes 0 to 5 turns from the base duration; a result of zero or less becomes 5, e.g.
         // base 3 with a roll of 4 gives 5.
         int duration = this.durations[candidate] - this.game.random.nextInt(6);
         if (duration <= 0) {
            duration = 5;
         }

         this.state[candidate][0] = (short)place;
         this.state[candidate][1] = 0;
         this.state[candidate][2] = (short)duration;
         // A copy of the starting turns; grantReward subtracts the turns left from it to measure
         // time served.
         this.state[candidate][6] = this.state[candidate][2];
         this.state[candidate][7] = (short)this.game.slotIds[place];
         this.state[candidate][8] = (short)column;
         this.state[candidate][9] = (short)source;
         ++this.hitCounts[candidate];
         if (this.hitCounts[candidate] > 9999) {
            this.hitCounts[candidate] = 9999;
         }

         ++this.killCounts[candidate][this.game.slotIds[place]];
         if (this.killCounts[candidate][this.game.slotIds[place]] > 99) {
            for(int k = 0; k < 200; ++k) {
               if (this.killCounts[candidate][k] > 1) {
                  this.killCounts[candidate][k] = this.killCounts[candidate][k] * 7 / 10;
               }
            }
         }

         int currentSlot = this.game.slotIds[place];
         // On the boss path index is 0 here, so the first page entry of this slot id is stored as
         // the group.
         this.state[candidate][4] = (short)this.game.goodsGroups[currentSlot][index];
         this.state[candidate][5] = 0;
         if (source >= 2000) {
            this.assignOrder(candidate, 1);
         } else {
            this.assignOrder(candidate, 0);
         }

         if (source >= 2000) {
            this.sequenceA[candidate] = this.nextSeqA;
            ++this.nextSeqA;
         } else if (source >= 1000) {
            this.sequenceB[candidate] = this.nextSeqB;
            ++this.nextSeqB;
         }

         this.game.addLogLine("RS：" + this.names[candidate] + "がやってきました");
         this.game.addLogLine("場所" + place + " No." + slotId + ":" + this.game.itemNames[slotId]);
         this.lastTimes[candidate] = System.currentTimeMillis();
         // With flag 5 set, flag 6 is set and the view redrawn after placement.
         if (this.game.isFlagSet(5)) {
            this.game.setFlag(6);
            this.game.refreshView();
         }
      }

   }

   /**
    * Ends the visit and adds 8 to 23 turns (random & 15, plus 8) on top of any cooldown left. The
    * rider sprite is reset and dropped.
    */
   public void clearSlot(int slot) {
      this.state[slot][2] = 0;
      this.state[slot][3] = (short)((this.game.random.nextInt() & 15) + 8 + this.state[slot][3]);
      this.orders[slot] = 0;
      if (this.game.riderSprites[slot] != null) {
         this.game.riderSprites[slot].reset();
         this.game.riderSprites[slot] = null;
      }

   }

   /**
    * Damages every alive spawner entry that has a positive slots[k][2], then ends every present
    * slot below place 15. Zeroing state[2] first makes grantReward count the full starting turns
    * and allows its special branch.
    */
   public void refreshSlots(boolean grant) {
      EnemySpawner spawner = this.game.shockers;

      for(int k = 0; k < 50; ++k) {
         if (spawner.alive[k]) {
            if (spawner.slots[k][2] > 0) {
               spawner.applyDamage(k);
            }
         }
      }

      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.state[slot][0] < 15 && this.state[slot][2] > 0) {
            this.state[slot][2] = 0;
            if (grant) {
               this.grantReward(slot, true);
            }

            this.clearSlot(slot);
         }
      }

   }

   /**
    * Places 14 and 15 or above are not counted down here. When a slot reaches zero it is rewarded
    * and cleared; without bossMode, battleEnded is also set to 1.
    */
   public void tickBossTimers(boolean bossMode) {
      for(int slot = 0; slot < 600; ++slot) {
         if (this.active[slot] && this.state[slot][0] != 14 && this.state[slot][0] < 15 && this.state[slot][2] > 0) {
            --this.state[slot][2];
            if (this.state[slot][2] == 0) {
               this.grantReward(slot, true);
               if (bossMode) {
                  this.game.addLogLine(this.names[slot] + "とショッカーの戦闘終了(BossMode)");
               } else {
                  this.game.addLogLine(this.names[slot] + "とショッカーの戦闘終了");
                  this.game.battleEnded = 1;
               }

               int source = this.state[slot][9];
               if (source < 1000) {
                  // Page sources are passed on as a spawner index for damage.
                  this.game.shockers.applyDamage(source);
                  // battleCount advances only when exCardOwned is false, and it is capped at 1000.
                  if (!this.game.exCardOwned() && ++this.game.battleCount >= 1000) {
                     this.game.battleCount = 1000;
                  }
               }
            }
         }
      }

   }

   public void grantReward(int slot, boolean clear) {
      // The base is turns served times the growth rate. It is negative only when state[2] exceeds
      // state[6] or the rate is negative, and then no reward row is written.
      int reward = (this.state[slot][6] - this.state[slot][2]) * this.growthRates[slot];
      if (reward < 0) {
         if (clear) {
            this.clearSlot(slot);
         }

      } else {
         int source = this.state[slot][9];
         // Example: 20 turns at rate 50 gives 1000. Adding a roll below 500 gives, say, 1200;
         // typeRates 80 makes 960, and a flagged slot id makes 2400. Dividing by 250 gives 9.
         int spread = reward / 2;
         if (spread == 0) {
            spread = 1;
         }

         reward += this.game.random.nextInt(spread);
         if (source < 1000) {
            int groupId = this.state[slot][4];
            reward = reward * this.typeRates[groupId] / 100;
         }

         if (this.game.bitmapBytesA[this.state[slot][7]] >= 1) {
            reward = reward * 250 / 100;
         }

         reward /= 250;
         if (reward <= 0) {
            reward = 1;
         }

         // the reward list holds 100 entries; the oldest one is paid out and dropped when full
         if (this.game.rewardCount == 100) {
            this.game.addNiboshi(this.game.rewards[0][2]);
            this.game.addNiboshiSP(this.game.rewards[0][3]);
            this.game.removeRow(0);
         }

         // Reward row layout: [0] slot, [1] slot id, [2] normal amount, [3] special amount, [4]
         // source without offset, [5] 1 for bosses.
         this.game.rewards[this.game.rewardCount][0] = (short)slot;
         this.game.rewards[this.game.rewardCount][1] = this.state[slot][7];
         if (source >= 2000) {
            this.game.rewards[this.game.rewardCount][4] = (short)(source - 2000);
            this.game.rewards[this.game.rewardCount][5] = 1;
         } else if (source >= 1000) {
            this.game.rewards[this.game.rewardCount][4] = (short)(source - 1000);
            this.game.rewards[this.game.rewardCount][5] = 1;
         } else {
            this.game.rewards[this.game.rewardCount][4] = (short)source;
            this.game.rewards[this.game.rewardCount][5] = 0;
         }

         if (source >= 1000) {
            reward = reward * 150 / 100;
         }

         int amount;
         // Applies only to a finished slot (0 turns left). There is an 8% chance at places 0 to 7
         // and 4% elsewhere of paying a special amount of reward / 10 plus 0 to 3, clamped to
         // 1..6, instead of the normal amount of reward * 1.5.
         if (this.state[slot][2] == 0 && this.game.random.nextInt(100) < (this.state[slot][0] <= 7 ? 8 : 4)) {
            this.game.rewards[this.game.rewardCount][2] = 0;
            amount = reward / 10 + (this.game.random.nextInt() & 3);
            if (amount < 1) {
               amount = 1;
            }

            if (amount >= 6) {
               amount = 6;
            }

            this.game.rewards[this.game.rewardCount][3] = (short)amount;
         } else {
            amount = reward * 150 / 100;
            this.game.rewards[this.game.rewardCount][2] = (short)amount;
            this.game.rewards[this.game.rewardCount][3] = 0;
         }

         ++this.game.rewardCount;
         if (clear) {
            this.clearSlot(slot);
         }

         // For each row this slot leads, the first member with rank below 25 gets a new assignment
         // from the weighted table. Tier 1 is used once the leader has 50 or more hits. A roll
         // past all weights gives 0. The assignment is capped so it plus rank is at most 25, e.g.
         // rank 22 and gain 5 gives 3.
         if (this.game.autoScroll && this.game.stageData.memberTable.length > 0) {
            for(int row = 0; row < this.game.stageData.memberTable.length; ++row) {
               int count = this.game.stageData.memberTable[row][0];
               int leader = this.game.stageData.memberTable[row][1];
               if (slot == leader) {
                  for(int k = 0; k < count; ++k) {
                     int member = this.game.stageData.memberTable[row][k + 2];
                     if (this.ranks[member] < 25) {
                        int roll = this.game.random.nextInt(100);
                        int tier = this.hitCounts[leader] >= 50 ? 1 : 0;
                        int gain = 0;

                        // weighted pick of [value, weight] pairs
                        for(int entry = 0; entry < this.game.stageData.assignTable[tier].length; ++entry) {
                           roll -= this.game.stageData.assignTable[tier][entry][1];
                           if (roll < 0) {
                              gain = this.game.stageData.assignTable[tier][entry][0];
                              break;
                           }
                        }

                        this.assignments[member] = gain;
                        if (this.assignments[member] + this.ranks[member] > 25) {
                           this.assignments[member] = 25 - this.ranks[member];
                        }
                        break;
                     }
                  }
               }
            }
         }

         // The drop chance is hitCounts plus dropBases / 3 with integer division, e.g. 12 + 30/3 =
         // 22%. counters[12] stores slot + 1, so slot 0 still leaves a nonzero marker that blocks
         // further drops.
         if (source >= 1000 && this.game.counters[12] <= 0 && !this.game.isFlagSet(this.evasions[slot] + 100) && (float)this.hitCounts[slot] >= 10.0F && this.readyFlags[slot] != 0) {
            int bossId = source >= 2000 ? source - 2000 : source - 1000;
            float chance = (float)this.hitCounts[slot];
            chance += (float)(this.dropBases[bossId] / 3);
            if (this.game.random.nextInt(100) < chance) {
               this.game.counters[12] = slot + 1;
               this.game.refreshView();
            }

         }
      }
   }

   /**
    * Page sources below 1000 are used as the boss id unchanged. Damage example: power 12 gives
    * 12000/48 = 250. HP is clamped at 0, and the boss id is returned on every hit while HP is 0;
    * -1 means the boss is still alive.
    */
   public final int attackBoss(int slot) {
      int bossId = this.state[slot][9];
      if (bossId >= 2000) {
         bossId -= 2000;
      } else if (bossId >= 1000) {
         bossId -= 1000;
      }

      int damage = this.attackPowers[slot][bossId] * 1000 / 48;
      int[] hp = this.game.bosses.hp;
      int before = hp[bossId];
      hp[bossId] -= damage;
      this.game.addLogLine("BB：" + this.names[slot] + "の攻撃！ [" + this.game.bosses.names[bossId] + "]");
      this.game.addLogLine("→HP[" + before + "→" + this.game.bosses.hp[bossId] + "]P[" + (int)this.game.bosses.stats[bossId][0] + "]");
      if (hp[bossId] <= 0) {
         hp[bossId] = 0;
         return bossId;
      }

      return -1;
   }

   /**
    * Uses the same offset stripping as attackBoss but reads HP without changing it.
    */
   public final int findDefeatedBoss(int slot) {
      int bossId = this.state[slot][9];
      if (bossId >= 2000) {
         bossId -= 2000;
      } else if (bossId >= 1000) {
         bossId -= 1000;
      }

      if (this.game.bosses.hp[bossId] <= 0) {
         return bossId;
      }

      return -1;
   }
}
