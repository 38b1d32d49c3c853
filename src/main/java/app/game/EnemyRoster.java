/*
 * Tracks up to 50 enemy slots as parallel arrays indexed by slot number, with each slot's
 * encounter data in a ten-entry stats row. spawn fills a row, gives the slot the next turn order
 * through assignOrder, clears one rider sequence and sets hp. release and playBossAnimation later
 * free the slot or redraw it. A slot counts as live only while active[slot] is true and
 * stats[slot][2] is above 0, and every lookup repeats this test.
 */
package app.game;

import app.anim.AnimSprite;

public class EnemyRoster {
    static final int SLOT_COUNT = 50;

    public GameScene session;
    /**
     * spawn writes the row as [0] place, [1] enemy number, [2] size (live while above 0), [3] a
     * cooldown that release raises, [4] goods group entry, [6] a copy of the size, [7] place
     * binding and [8] mode; [5] and [9] start at 0.
     */
    public short[][] stats = new short[SLOT_COUNT][10];
    public boolean[] active = new boolean[SLOT_COUNT];
    public String[] names = new String[SLOT_COUNT];
    public String[] texts = new String[SLOT_COUNT];
    public short[] ranks = new short[SLOT_COUNT];
    public short[] levels = new short[SLOT_COUNT];
    public int[] counts = new int[SLOT_COUNT];
    public short[] gains = new short[SLOT_COUNT];
    public short[] flags = new short[SLOT_COUNT];
    public short[] maxHp = new short[SLOT_COUNT];
    public short[] baseHp = new short[SLOT_COUNT];
    /**
     * spawn sets this to baseHp times 1000, so a baseHp of 12 starts at 12000; getThreatLevel
     * divides that scale back out.
     */
    public int[] hp = new int[SLOT_COUNT];
    public short[][] hitCounts = new short[SLOT_COUNT][18];
    public int[] slotSteps = new int[18];
    public short[] turnOrder = new short[SLOT_COUNT];
    public long[] expiries = new long[SLOT_COUNT];
    public String[] labels = new String[SLOT_COUNT];
    public int[] hitTimes = new int[SLOT_COUNT];
    public int[] rowFlags = new int[SLOT_COUNT];
    /**
     * Holds spawn tallies per slot, indexed by place binding, so every binding in slotIds must
     * fall in 0 to 199.
     */
    public int[][] hitsByType = new int[SLOT_COUNT][200];
    public int[] delays = new int[SLOT_COUNT];
    /**
     * Turn order per slot, where 0 means unordered and findSlotByGroup skips it; groups holds each
     * slot's group.
     */
    public int[] orders = new int[SLOT_COUNT];
    public int[] groups = new int[SLOT_COUNT];
    public int cursor = 0;
    public int lastSlot = 0;
    public byte[] tiers = new byte[SLOT_COUNT];

    public EnemyRoster(GameScene scene) {
        int[][] pairs = new int[SLOT_COUNT][2];
        this.session = scene;
    }

    public void resetSlot(int slot) {
        this.orders[slot] = 0;
        this.groups[slot] = 0;
    }

    /**
     * The new order is one past the highest non-negative order among other active slots. With
     * orders 1 and 3 elsewhere the slot gets 4, and with none it gets 1. The slot's own old order
     * is ignored, so assigning again moves it to the back.
     */
    public void assignOrder(int slot, int group) {
        int maxOrder = 1;
        for (int i = 0; i < 50; i++) {
            if (this.active[i] && i != slot && this.orders[i] >= 0 && maxOrder <= this.orders[i]) {
                maxOrder = this.orders[i] + 1;
            }
        }
        this.orders[slot] = maxOrder;
        this.groups[slot] = group;
    }

    // グループ0で順番が最小の魔物
    public int findFirstSlot() {
        return findSlotByGroup(0);
    }

    /**
     * Ties go to the later index because the test uses >=: two slots with order 2 at indexes 3 and
     * 8 give 8. Returns -1 when no live slot in the group has an order above 0.
     */
    public int findSlotByGroup(int group) {
        int best = -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (this.active[i]
                    && this.groups[i] == group
                    && this.orders[i] > 0
                    && (best == -1 || this.orders[best] >= this.orders[i])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * An unbound place returns -1 at once. The outer loop runs once, with h at 0, so the result is
     * the lowest live slot at this place that holds enemy number 0, or -1.
     */
    public int findSlotByPos(int type) {
        int index = this.session.slotIds[type];
        if (index < 0) {
            return -1;
        }
        int result = -1;
        for (int h = 0; h >= 0; h--) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (!this.active[i] || !isActive(i)) {
                    continue;
                }
                short[] st = this.stats[i];
                if (st[0] == type && st[1] == h) {
                    return i;
                }
            }
            if (result != -1) {
                return result;
            }
        }
        return result;
    }

    public boolean isActive(int index) {
        return this.stats[index][2] > 0;
    }

    public int getThreatLevel() {
        // 場所14のボス体力判定: 50%以下=1, 24%以下=2
        int slot = findSlotByPos(14);
        if (slot < 0) {
            return 0;
        }
        // Example: baseHp 10 and hp 4800 give 480000 / 10000 = 48, which is level 1; hp 2400 gives
        // 24, which is level 2; a full 10000 gives 100 and level 0.
        int hpPct = (this.hp[slot] * 100) / (this.baseHp[slot] * 1000);
        int level = 0;
        if (hpPct <= 50) {
            level = 1;
        }
        if (hpPct <= 24) {
            level = 2;
        }
        return level;
    }

    /**
     * Clearing the order removes slot t from findSlotByGroup, and clearing stats[2] removes it
     * from every live check. stats[3] grows by 8 to 23, since nextInt() & 15 yields 0 to 15. The
     * boss sprite is reset before its reference is dropped.
     */
    public void release(int t, int count) {
        this.orders[t] = 0;
        this.stats[t][2] = 0;
        short[] row = this.stats[t];
        row[3] = (short) (row[3] + ((this.session.random.nextInt() & 15) + 8));
        if (count == 0) {
            this.cursor = t;
        } else {
            this.lastSlot = t;
        }
        if (this.session.bossSprites[t] != null) {
            this.session.bossSprites[t].reset();
            this.session.bossSprites[t] = null;
        }
    }

    public final boolean hasEnemy(int slot, int id) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (this.active[i] && isActive(i)) {
                short[] row = this.stats[i];
                if (row[0] == slot && row[1] == id) {
                    return true;
                }
            }
        }
        return false;
    }

    // 場所14に番号0の魔物がいるか
    public boolean hasBossAtHome() {
        return hasEnemy(14, 0);
    }

    public void spawn(int t, int r, int idx, int size, int mode) {
        if (mode == 5) {
            // Mode 5 scales the size by 160%, so 50 becomes 80, and the scaled value goes into
            // both stats[2] and stats[6].
            size = (size * 160) / 100;
        }
        short[] row = this.stats[t];
        row[0] = (short) r;
        row[1] = (short) idx;
        row[2] = (short) size;
        row[6] = (short) size;
        row[7] = (short) this.session.slotIds[r];
        row[8] = (short) mode;
        row[9] = 0;
        this.hitTimes[t] = this.hitTimes[t] + 1;
        if (this.hitTimes[t] > 9999) {
            this.hitTimes[t] = 9999;
        }
        int[] typeHits = this.hitsByType[t];
        int bindId = this.session.slotIds[r];
        typeHits[bindId] = typeHits[bindId] + 1;
        // Once a binding's tally passes 99, every tally above 1 in the slot shrinks to 70%,
        // rounded down: 100 becomes 70 and 2 becomes 1, while 1 stays.
        if (this.hitsByType[t][this.session.slotIds[r]] > 99) {
            for (int i = 0; i < 200; i++) {
                int[] hits = this.hitsByType[t];
                if (hits[i] > 1) {
                    hits[i] = (hits[i] * 7) / 10;
                }
            }
        }
        int bind = this.session.slotIds[r];
        this.stats[t][4] = (short) this.session.goodsGroups[bind][idx];
        this.stats[t][5] = 0;
        // Tier 1 or above joins group 1 and clears rider sequence A. Otherwise the slot joins
        // group 0 and sequence B is cleared. Either way, 600 entries are set to -1 and that
        // sequence's next index goes back to 0.
        if (this.tiers[t] >= 1) {
            assignOrder(t, 1);
            this.session.riders.nextSeqA = 0;
            for (int i = 0; i < 600; i++) {
                this.session.riders.sequenceA[i] = -1;
            }
        } else {
            assignOrder(t, 0);
            this.session.riders.nextSeqB = 0;
            for (int i = 0; i < 600; i++) {
                this.session.riders.sequenceB[i] = -1;
            }
        }
        this.hp[t] = this.baseHp[t] * 1000;
        this.session.battleEnded = 0;
    }

    /**
     * Returns true when any active slot sits at the place. Only isFinal rebuilds that slot's sprite,
     * and it sets bit 1 in rowFlags.
     */
    public boolean playBossAnimation(int slot, boolean isFinal) {
        boolean didPlay = false;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (this.active[i] && isActive(i) && this.stats[i][0] == slot) {
                if (isFinal) {
                    this.rowFlags[i] = this.rowFlags[i] | 1;
                    if (this.session.bossSprites[i] != null) {
                        this.session.bossSprites[i].reset();
                        this.session.bossSprites[i] = null;
                    }
                    this.session.bossSprites[i] = new AnimSprite(this.session.gameSystem);
                    int bi = this.session.bosses.stats[i][4];
                    int gi = this.session.bosses.stats[i][5];
                    boolean isNew = this.session.riders.flagByKind(slot, false);
                    int prefix = 0;
                    int frameIdx = 0;
                    // Places 15 and up use prefix tier + 1 and frame 1, so tier 2 gives prefix 3.
                    // Otherwise a flagged kind uses 0/0 and the rest use 1/1. Glyph data comes
                    // from bosses.
                    if (slot >= 15) {
                        prefix = this.session.bosses.tiers[i] - 1 + 2;
                        frameIdx = 1;
                    } else if (isNew) {
                        prefix = 0;
                        frameIdx = 0;
                    } else {
                        prefix = 1;
                        frameIdx = 1;
                    }
                    // The system's slot 0 is shared. The text data is loaded, frame frameIdx is
                    // decoded and the slot is cleared. Only then is anm_boss loaded into the same
                    // slot, and it is cleared again afterwards.
                    this.session.gameSystem.loadSlot(0, this.session.bosses.texts[i]);
                    this.session.bossSprites[i].frames[0] = this.session.gameSystem.decodeSlot(0, frameIdx);
                    this.session.gameSystem.clearSlot(0);
                    this.session.gameSystem.loadSlot(0, "anm_boss");
                    this.session.bossSprites[i].load(this.session.gameSystem.getFrameBytes(0, prefix), 0);
                    this.session.gameSystem.clearSlot(0);
                    this.session.bossSprites[i].forceState(0);
                }
                didPlay = true;
            }
        }
        return didPlay;
    }
}
