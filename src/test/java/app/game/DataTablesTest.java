/*
 * Tests that op 1000 fills GameScene's data tables from data written inline in a script. Section M
 * carries six op 1000 blocks, of types 0, 1, 2, 3, 4 and 11, and then sets flag 80. The test waits
 * for that flag and reads back the filled tables. Lists end with a 0xFF byte or a -1 u16 mark, so
 * each field must be written in the order ScriptReader reads it; a misplaced field shifts
 * everything after it.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTablesTest {
    final GameRun run = new GameRun().start();

    @After
    public void stop() throws InterruptedException {
        run.stop();
    }

    /**
     * Appends n u16 values counting up from value; s16s(s, 18, 1) writes 1 through 18.
     */
    static ScriptBlock s16s(ScriptBlock s, int n, int value) {
        for (int i = 0; i < n; i++) {
            s.u16(value + i);
        }
        return s;
    }

    /** Op 1000 types 0, 1, 2, 3, 4 and 11 fill GameScene's tables and the three rosters; each block in the order ScriptReader reads it. */
    @Test
    public void op1000FillsEveryTableType() {
        ScriptBlock s = new ScriptBlock().section("M");
        // type 0: labels, pairTable, 90 npcTexts, labelTable, messages, labels2, skipped, 13 rows, keyed rows, birthdays
        s.op(1000).u16(0).u8(1).str("L1").u8(2).u8(3).u8(0xFF)
                .u8(2).u8(1).u16(10).u16(20).u8(0xFF);
        // All 90 npcTexts are written in a row with only the last one non-empty, so npcTexts[89]
        // shows that the whole count was read.
        for (int i = 0; i < 90; i++) {
            s.str(i == 89 ? "N89" : "");
        }
        s.u16(-1).u16(5).str("M5").u16(-1).u8(0xFF).u16(-1);
        s.u16(0).str("C0").u8(1).u16(9).u16(-1);
        // Rows 1 to 12 are each just the -1 end mark; only row 0 carries C0 and rank 9.
        for (int row = 1; row < 13; row++) {
            s.u16(-1);
        }
        // The first -1 ends the keyed rows, then 7, 3, 14 becomes birthdays[0] before the closing
        // -1.
        s.u16(-1).u16(7).u16(3).u16(14).u16(-1);
        // type 1: bosses, ids, five per-id lists, rates, one record
        s.op(1000).u16(1).u16(2).u16(-1).u16(4).u16(-1).u16(1).u16(2).u16(3).u16(4).u16(5).u16(50).u16(-1)
                .u16(9).str("Rider").str("D").u16(1).u16(2).u16(3).u16(4).u16(5).u16(6);
        // The values 1 through 18 end up as extraCounts, so extraCounts[17] is 18. The next run of
        // 1 through 6 gives miscValues[5] = 6, and the u8 12 gives attackPowers[9][2].
        s16s(s, 18, 1);
        s16s(s, 6, 1).u8(8).u8(9).u8(12).u16(-1);
        // type 2: an item, a group with one frame, a cell id
        s.op(1000).u16(2).u16(3).str("Goods").u16(100).str("i0").str("i1").u8(1).u16(7).u8(1).u8(0).u16(-1)
                .u16(6).u16(3).u16(0).u16(5).u16(37);
        for (int f = 1; f < 6; f++) {
            s.u16(-1).u16(0);
        }
        // cellIds[2] = 11 comes from the index 2 and the value 11 written before the last -1.
        s.u16(-1).u16(2).u16(11).u16(-1);
        // type 3: card 12, then 107 (skipped, 5 bytes); type 4: entry 5
        s.op(1000).u16(3).u16(12).u16(100).u8(1).u16(3).u16(107).u8(0).u16(0).u16(0).u16(-1);
        s.op(1000).u16(4).u16(5).str("Boss").str("L5").u16(8).u16(-1);
        // type 11: titles, ids, five per-id lists, types, a record for ids 10 and 11, a boss, a description
        s.op(1000).u16(11).u16(1).str("Title").str("Lbl").u16(-1).u16(4).u16(-1)
                .u16(1).u16(2).u16(3).u16(4).u16(5).u16(80).u16(-1)
                .u16(10).u16(2).str("Shocker").str("sheet").u16(1).u16(3).u16(4).u16(5).u16(6).u16(7);
        s16s(s, 18, 1).u16(25).u16(-1)
                .u16(0).str("Boss0").str("boss0").u16(1).u16(2).u16(3).u16(4).u16(5).u16(6).u16(7);
        s16s(s, 18, 1).u16(-1).u16(0).str("Desc").u16(-1);
        s.op(10).u16(80).op(1);
        run.run(s.build(), "M");
        GameRun.await(() -> run.flag(80));

        GameScene g = run.scene;
        // labels[1] and pairTable[2][1] are placed by the index bytes written before each value.
        assertEquals("L1", g.labels[1]);
        assertArrayEquals(new int[] {10, 20}, g.pairTable[2][1]);
        assertEquals("N89", g.npcTexts[89]);
        assertEquals("M5", g.messages[5]);
        assertEquals("C0", g.captions[0][0]);
        assertEquals(9, g.guildRanks[0][0]);
        assertArrayEquals(new int[] {7, 3, 14}, g.birthdays[0]);

        MonsterSlots riders = g.riders;
        assertEquals("Rider", riders.names[9]);
        assertEquals("D", riders.descriptions[9]);
        assertEquals(2, riders.levels[9]);
        assertEquals(50, riders.typeRates[4]);
        assertEquals(12, riders.attackPowers[9][2]);
        assertEquals(6, riders.miscValues[5]);
        assertEquals(18, riders.extraCounts[17]);

        assertEquals("Goods", g.itemNames[3]);
        assertEquals(6, g.goodsGroups[3][0]);
        assertEquals(1, g.frameCounts[6]);
        assertArrayEquals(new int[] {5, 7, 3}, g.frameOffsets[6][0]);
        assertEquals(11, g.cellIds[2]);

        // partyCount and cardCount are both 1 because card 107 is read and dropped, leaving only
        // card 12.
        assertEquals(1, g.partyCount);
        assertEquals(12, g.cardIds[0]);
        assertEquals(1, g.cardCount);
        assertEquals("Boss", g.bossNames[0]);
        assertEquals(0, g.itemTargets[5]);

        EnemySpawner shockers = g.shockers;
        // The "Title" string is written only in the type 11 block, yet it lands in riders.titles,
        // not in a shockers table.
        assertEquals("Title", riders.titles[1]);
        assertEquals(80, shockers.delays[4]);
        assertEquals("Shocker", shockers.names[11]);
        assertEquals(11, shockers.slotOrder[3]);
        assertEquals(25, shockers.hitData[10][4]);
        assertEquals("Boss0", g.bosses.names[0]);
        assertEquals("Desc", g.bosses.labels[0]);
    }
}
