/*
 * Manages 50 enemy slots plus per-enemy-id tables of 200 entries. spawnEnemies picks an enemy from
 * a place's goods group, draws a free slot by weight and writes that slot's row. playShockerEffect
 * builds the slot's sprite, and applyDamage turns the slot into a reward row on the session before
 * freeing it. A slot row holds [0] place, [2] level (live while above 0), [3] cooldown, [4] enemy
 * id, [5] frame and [7] place binding. A slot whose cooldown or level is above 0 is never chosen
 * for a new spawn.
 */
package app.game;

import app.anim.AnimSprite;
import app.text.TextBuilder;

public class EnemySpawner {
    public GameScene session;
    public int[] ids = new int[200];
    /**
     * Indexed by enemy id; applyDamage uses this value as a percent factor on the reward.
     */
    public int[] delays = new int[200];
    public int[] counters = new int[200];
    public int[] counts = new int[200];
    public int[] waits = new int[200];
    public int[] limits = new int[200];
    public int[] gains = new int[200];
    public short[][] slots = new short[50][10];
    public boolean[] alive = new boolean[50];
    public String[] names = new String[50];
    public String[] labels = new String[50];
    public short[] hpLeft = new short[50];
    public short[] maxHp = new short[50];
    public int[] ticks = new int[50];
    public short[] costs = new short[50];
    public short[] rates = new short[50];
    public short[] levels = new short[50];
    /**
     * Per-slot pass chance in percent; spawnEnemies multiplies it by 10 and rolls out of 1000, so
     * a strength of 25 passes 25% of the time.
     */
    public short[] strengths = new short[50];
    public short[][] rowData = new short[50][18];
    public int[] steps = new int[18];
    /**
     * Each slot's weight per enemy id in the weighted target draw of spawnEnemies.
     */
    public short[][] hitData = new short[50][200];
    /**
     * Per enemy id: the bound of the spawn draw, where 0 or less means the enemy is never drawn.
     * At place 0 it is also the pass chance out of 1000.
     */
    public int[] damages = new int[200];
    public long[] lastHit = new long[50];
    /**
     * The sprite kind chosen per slot in playShockerEffect, which findEnemyIndex also returns.
     */
    public byte[] kinds = new byte[50];
    public byte[] flags = new byte[50];
    /**
     * While true, playShockerEffect keeps each slot's existing kind and order instead of choosing
     * them again.
     */
    public boolean locked = false;
    /**
     * The stageData group row matched for each slot, or -1 when none matched.
     */
    public int[] order = new int[50];
    public int[] slotOrder = new int[50];

    public EnemySpawner(GameScene scene) {
        this.session = scene;
    }

    /**
     * Each alive slot loses one from its cooldown and its flag, stopping at 0. Slots that are not
     * alive keep their values.
     */
    public void tickCooldowns() {
        for (int i = 0; i < 50; i++) {
            if (!this.alive[i]) continue;
            short[] st = this.slots[i];
            if (st[3] > 0) st[3] = (short) (st[3] - 1);
            if (this.flags[i] > 0) this.flags[i] = (byte) (this.flags[i] - 1);
        }
    }

    /**
     * Returns the lowest-index active slot of this type. The result is -1 when the type is
     * unbound, when goodsGroupCounts[bind] is 0 or less, or when no such slot exists.
     */
    public int findFirstEnemy(int type) {
        int bind = this.session.slotIds[type];
        if (bind < 0) return -1;
        int result = -1;
        int maxSlot = this.session.goodsGroupCounts[bind];
        // j plays no part in the scan, so every pass finds the same slot; the first pass decides
        // the result.
        for (int j = maxSlot - 1; j >= 0; j--) {
            for (int i = 0; i < 50; i++) {
                if (!this.alive[i] || !isActive(i)) continue;
                short[] st = this.slots[i];
                if (st[0] == type) {
                    result = i;
                    break;
                }
            }
            if (result != -1) {
                return result;
            }
        }
        return result;
    }

    public boolean isActive(int index) {
        return this.slots[index][2] > 0;
    }

    /**
     * Returns the kinds entry of the first live slot of this type, not the slot's index, and -1
     * when there is none.
     */
    public int findEnemyIndex(int type) {
        for (int i = 0; i < 50; i++) {
            if (this.alive[i] && isActive(i) && this.slots[i][0] == type) {
                return this.kinds[i];
            }
        }
        return -1;
    }

    public final void spawnEnemies(int place, int mode, boolean isBoss) {
        int bindIndex = this.session.slotIds[place];
        if (bindIndex < 0) return;
        int maxC = this.session.goodsGroupCounts[bindIndex];
        // Group entries are tried from the last one down. The presence check runs again on each
        // pass, so once a spawn leaves a slot with a positive level at this place, the remaining
        // entries are skipped.
        for (int c = maxC - 1; c >= 0; c--) {
            boolean present = false;
            for (int j = 0; j < 50; j++) {
                if (this.alive[j] && isActive(j) && this.slots[j][0] == place) {
                    present = true;
                    break;
                }
            }
            if (present) continue; // Shocker already active

            int enemyId = this.session.goodsGroups[bindIndex][c];
            int r = this.damages[enemyId];
            // hit falls in 0 to r - 1.
            if (r > 0) {
                int hit = this.session.random.nextInt(r);

                int target = 0;
                // With flag 7 set, the draw is bypassed. Place 0 is skipped, and slot 0 becomes
                // the forced target with its level and cooldown cleared, so the free check below
                // passes.
                if (this.session.isFlagSet(7)) {
                    if (place == 0) continue;
                    this.slots[0][3] = 0;
                    this.slots[0][2] = 0;
                } else {
                    // Weighted pick: subtract each slot's weight until the draw goes negative
                    int remaining = hit;
                    // Example: alive slots 0 and 1 have weights 3 and 5, and hit is 4. 4 - 3 = 1
                    // is not negative, but 1 - 5 = -4 is, so slot 1 is picked. Slots that are not
                    // alive subtract nothing, and a draw that never goes negative falls back to
                    // slot 0.
                    for (target = 0; target < 50; target++) {
                        if (this.alive[target]) {
                            remaining -= this.hitData[target][enemyId];
                            if (remaining < 0) {
                                break;
                            }
                        }
                    }
                    if (target >= 50) {
                        target = 0;
                    }
                }
                // A slot still cooling down, or already holding a level, is left alone for this
                // group entry.
                if (this.slots[target][3] > 0 || this.slots[target][2] > 0) {
                    continue;
                }
                boolean pass = false;
                String goodsName = this.session.itemNames[this.session.slotIds[place]];
                // At place 0, a progress of 0 or less logs a line and skips the entry. Otherwise
                // the log line shows the item name and the damages value as a percent.
                if (place == 0) {
                    if (this.session.getProgress(0) <= 0.0f) {
                        this.session.addLogLine("ﾄﾞﾛﾎﾞｰｼｮｯｶｰ「正義のココロなんて無かった」");
                        continue;
                    } else {
                        this.session.addLogLine("ﾄﾞﾛﾎﾞｰｼｮｯｶｰ「" + this.session.itemNames[this.session.slotIds[0]] + "」物色中・・・" + this.damages[enemyId] + "%");
                    }
                }
                if (this.session.isFlagSet(7)) {
                    pass = true;
                } else {
                    // Chance out of 1000: place 0 uses the damages value instead of the strength.
                    // isBoss forces the roll to 0, so any chance above 0 passes.
                    int prob = this.strengths[target] * 10;
                    if (place == 0) {
                        prob = this.damages[enemyId];
                    }
                    int roll = this.session.random.nextInt(1000);
                    if (isBoss) roll = 0;
                    if (roll < prob) pass = true;
                }
                if (pass) {
                    int spawnLevel = this.levels[target];
                    // Mode 5 raises the level to 160%, so 50 becomes 80. A level of 0 leaves the
                    // slot not live, so the next group entry may spawn as well.
                    if (mode == 5) {
                        spawnLevel = (spawnLevel * 160) / 100;
                    }
                    short[] st = this.slots[target];
                    st[0] = (short) place;
                    st[1] = 0;
                    st[2] = (short) spawnLevel;
                    st[6] = (short) spawnLevel;
                    st[7] = (short) this.session.slotIds[place];
                    st[8] = (short) mode;
                    st[4] = (short) this.session.goodsGroups[bindIndex][c];
                    // frameCounts for the group must be positive, since Random.nextInt throws
                    // IllegalArgumentException for a bound of 0 or less.
                    st[5] = (short) this.session.random.nextInt(this.session.frameCounts[this.slots[target][4]]);

                    // tickCooldowns counts this flag back down to 0.
                    this.flags[target] = 1;
                    // Increments counters[9] once per check until getProgress(0) reports 0 or
                    // less.
                    if (place == 0) {
                        while (this.session.getProgress(0) > 0.0f) {
                            this.session.counters[9] = this.session.counters[9] + 1;
                        }
                    }
                    StringBuilder sb = TextBuilder.start("S：");
                    sb.append(this.names[target]);
                    sb.append("がやってきました");
                    this.session.addLogLine(sb.toString());
                    this.session.addLogLine("場所" + place + " No." + bindIndex + ":" + goodsName + " " + hit + "/" + this.damages[enemyId]);

                    // Wall-clock time of this spawn, in milliseconds.
                    this.lastHit[target] = System.currentTimeMillis();
                    this.session.isFlagSet(7);
                }
            }
        }
    }

    /**
     * Returns true when any active slot has this type. Only isShowAni rebuilds the shocker sprite.
     * frameOffsets holds [0] prefix and cell index, [1] start state and [2] image load mode.
     */
    public boolean playShockerEffect(int type, boolean isShowAni) {
        boolean didPlay = false;
        for (int i = 0; i < 50; i++) {
            if (this.alive[i] && isActive(i) && this.slots[i][0] == type) {
                if (isShowAni) {
                    if (this.session.shockerSprites[i] != null) {
                        this.session.shockerSprites[i].reset();
                        this.session.shockerSprites[i] = null;
                    }
                    this.session.shockerSprites[i] = new AnimSprite(this.session.gameSystem);

                    int bi = this.session.shockers.slots[i][4];
                    int gi = this.session.shockers.slots[i][5];
                    // The default look comes from frameOffsets for the slot's enemy id and frame,
                    // and the cell index is cellIds at that prefix.
                    int prefix = this.session.frameOffsets[bi][gi][0];
                    int frameIndex = this.session.cellIds[prefix];
                    int loadGraphicsMode = this.session.frameOffsets[bi][gi][2];
                    int startState = this.session.frameOffsets[bi][gi][1];
                    // For a flagged kind, the branch below replaces these defaults. The goods
                    // image is then not loaded, and the sprite starts in state 0.
                    boolean isNew = this.session.riders.flagByKind(type, false);

                    if (isNew) {
                        EnemySpawner spawner = this.session.shockers;
                        // The kind starts as a random 0 to 2 and the order as -1. The scan keeps
                        // the last groupMembers row whose [0] equals the slot's binding and whose
                        // [1] members, stored from [2] on, include this place's rider slot. That
                        // row's groupAnims[0] then sets the kind, and flags 5 or 6 force kind 2.
                        if (!spawner.locked) {
                            spawner.kinds[i] = (byte) Math.abs(spawner.session.random.nextInt(3));
                            spawner.order[i] = -1;
                            short id = spawner.slots[i][7];
                            int riderSlot = spawner.session.riders.findSlotOfKind(spawner.slots[i][0]);
                            for (int j = 0; j < spawner.session.stageData.groupMembers.length; j++) {
                                if (spawner.session.stageData.groupMembers[j][0] == id) {
                                    int max = spawner.session.stageData.groupMembers[j][1];
                                    int z = 0;
                                    while (z < max && spawner.session.stageData.groupMembers[j][z + 2] != riderSlot) {
                                        z++;
                                    }
                                    if (z < max) {
                                        spawner.order[i] = j;
                                    }
                                }
                            }
                            if (spawner.order[i] >= 0) {
                                spawner.kinds[i] = (byte) spawner.session.stageData.groupAnims[spawner.order[i]][0];
                            }
                            if (spawner.session.isFlagSet(5) || spawner.session.isFlagSet(6)) {
                                spawner.kinds[i] = 2;
                            }
                        }
                        // Kind 0 uses prefix 7 with cellIds[7]. Kinds 1 and 2 use the fixed cells
                        // 24/25 or 15/16, chosen by the rider's getKind. Any other kind takes its
                        // prefix and cell from groupAnims[order] at [3] and [4], which relies on
                        // order having been set when that kind came from groupAnims.
                        if (spawner.kinds[i] == 0) {
                            frameIndex = this.session.cellIds[7];
                            prefix = 7;
                        } else if (spawner.kinds[i] == 1) {
                            if (this.session.riders.getKind(type) == 0) {
                                frameIndex = 24;
                                prefix = 24;
                            } else {
                                frameIndex = 25;
                                prefix = 25;
                            }
                        } else {
                            if (spawner.kinds[i] == 2) {
                                if (this.session.riders.getKind(type) == 0) {
                                    frameIndex = 15;
                                    prefix = 15;
                                } else {
                                    frameIndex = 16;
                                    prefix = 16;
                                }
                            } else {
                                prefix = spawner.session.stageData.groupAnims[spawner.order[i]][3];
                                frameIndex = spawner.session.stageData.groupAnims[spawner.order[i]][4];
                            }
                        }
                        loadGraphicsMode = 0;
                        startState = 0;
                    }
                    if (loadGraphicsMode != 0) {
                        this.session.loadGoodsImage(this.session.slotIds[type], false, loadGraphicsMode);
                    }
                    // Slot 0 of the game system is reused: the label data yields frame frameIndex,
                    // then anm_shocker yields the frame bytes at prefix, and the slot is cleared
                    // after each.
                    this.session.gameSystem.loadSlot(0, this.session.shockers.labels[i]);
                    this.session.shockerSprites[i].frames[0] = this.session.gameSystem.decodeSlot(0, frameIndex);
                    this.session.gameSystem.clearSlot(0);
                    this.session.gameSystem.loadSlot(0, "anm_shocker");
                    this.session.shockerSprites[i].load(this.session.gameSystem.getFrameBytes(0, prefix), 0);
                    this.session.gameSystem.clearSlot(0);
                    this.session.shockerSprites[i].forceState(startState);
                }
                didPlay = true;
            }
        }
        return didPlay;
    }

    /**
     * Only place 0, where stats[0] is 0, earns a reward; other places go straight to the final
     * freeing block.
     */
    public void applyDamage(int i) {
        short s;
        short[] st = this.slots[i];
        short type = st[0];
        if (type == 0) {
            // blow is the level lost since spawn times the slot's cost: spawn level 50, now 10,
            // with cost 20 gives 800.
            int blow = ((st[6] - st[2]) * this.costs[i]);
            if (blow < 0) {
                this.slots[i][2] = 0;
                st = this.slots[i];
                s = st[3];
                st[3] = (short) ((this.session.random.nextInt() & 15) + 8 + s);
            } else {
                // r is blow plus 0 to blow / 2 - 1, or exactly blow when blow / 2 is 0, because
                // nextInt needs a bound of at least 1. Example: blow 1000, r 1200 and a delays
                // value of 50 give 1200 * 50 / 100 / 250 = 2. Anything below 1 becomes 1.
                int j = blow / 2;
                int r = this.session.random.nextInt(j == 0 ? 1 : j) + blow;
                int reward = (r * this.delays[this.slots[i][4]]) / 100 / 250;
                if (reward <= 0) {
                    reward = 1;
                }
                // The reward list holds 100 rows. When it is full, row 0 is paid out through
                // addNiboshi and addNiboshiSP and removed before the new row is written at
                // rewardCount.
                if (this.session.rewardCount == 100) {
                    this.session.addNiboshi(this.session.rewards[0][2]);
                    this.session.addNiboshiSP(this.session.rewards[0][3]);
                    this.session.removeRow(0);
                }
                int hitCount = 0;
                // Reward row layout: [0] slot + 1000, [1] binding, [2] amount, [3] hit count, [4]
                // slot number, and [5] set to 1 only for numbers of 1000 or more.
                this.session.rewards[this.session.rewardCount][0] = (short) (i + 1000);
                this.session.rewards[this.session.rewardCount][1] = this.slots[i][7];
                if (i >= 1000) {
                    this.session.rewards[this.session.rewardCount][4] = (short) (i - 1000);
                    this.session.rewards[this.session.rewardCount][5] = 1;
                } else {
                    this.session.rewards[this.session.rewardCount][4] = (short) i;
                    this.session.rewards[this.session.rewardCount][5] = 0;
                }
                if (!(this.session.slotIds[0] == 4 || this.session.slotIds[0] == 5)) {
                    // An emptied slot gets an 8% chance (types up to 7) or a 4% chance of a hit
                    // count instead of an amount. The count is reward / 10 plus 0 to 3, clamped to 1
                    // to 6.
                    if (this.slots[i][2] == 0 && this.session.random.nextInt(100) < (this.slots[i][0] <= 7 ? 8 : 4)) {
                        this.session.rewards[this.session.rewardCount][2] = 0;
                        // Example: a reward of 25 gives 2 plus 0 to 3, so 2 to 5.
                        int rc = reward / 10;
                        rc += this.session.random.nextInt() & 3;
                        if (rc < 1) {
                            rc = 1;
                        }
                        hitCount = rc >= 6 ? 6 : rc;
                        this.session.rewards[this.session.rewardCount][3] = (short) hitCount;
                    } else {
                        this.session.rewards[this.session.rewardCount][2] = (short) reward;
                        this.session.rewards[this.session.rewardCount][3] = 0;
                    }
                } else {
                    this.session.rewards[this.session.rewardCount][2] = 0;
                    // Binding 4 gives (reward + 10) / 10 plus 0 to 3, clamped to 1 to 8.
                    if (this.session.slotIds[0] == 4) {
                        // Example: a reward of 25 gives 35 / 10 = 3 plus 0 to 3, so 3 to 6.
                        hitCount = (reward + 10) / 10;
                        hitCount += this.session.random.nextInt() & 3;
                        if (hitCount < 1) {
                            hitCount = 1;
                        }
                        if (hitCount >= 8) {
                            hitCount = 8;
                        }
                    } else {
                        // Other bindings start at 1, and binding 5 overwrites that value just
                        // below.
                        hitCount = 1;
                    }
                    // Binding 5 gives ((reward + 20) / 10) / 2 plus 0 to 3, with a minimum of 1. Any
                    // result of 6 or more becomes 1: reward = 40 gives 3 to 6, and 6 becomes 1.
                    if (this.session.slotIds[0] == 5) {
                        hitCount = (reward + 20) / 10;
                        hitCount = hitCount / 2;
                        hitCount += this.session.random.nextInt() & 3;
                        if (hitCount < 1) {
                            hitCount = 1;
                        }
                        if (hitCount >= 6) {
                            hitCount = 1;
                        }
                    }
                    this.session.rewards[this.session.rewardCount][3] = (short) hitCount;
                }
                // rewardCount is raised only here, so each reward path adds exactly one row.
                this.session.rewardCount++;
                this.slots[i][2] = 0;
                st = this.slots[i];
                s = st[3];
                st[3] = (short) ((this.session.random.nextInt() & 15) + 8 + s);
            }
        }
        // Every path ends with the slot empty, its cooldown raised by a further 8 to 23, and its
        // shocker sprite released.
        this.slots[i][2] = 0;
        st = this.slots[i];
        s = st[3];
        st[3] = (short) ((this.session.random.nextInt() & 15) + 8 + s);
        // The sprite is reset before its reference is dropped, as in the rebuild path.
        if (this.session.shockerSprites[i] != null) {
            this.session.shockerSprites[i].reset();
            this.session.shockerSprites[i] = null;
        }
    }
}
