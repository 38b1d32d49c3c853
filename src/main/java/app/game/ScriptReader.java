/*
 * Decodes game data tables from the script stream into the fields of a GameScene when extended
 * opcode 1000 arrives; the next value picks which group of tables to fill. Nearly every section is
 * a run of records keyed by an id and closed by a negative value, and each value from readBits is
 * cast to byte or short so that this end marker tests below zero. Sections follow one another in a
 * fixed order, each starting exactly where the previous one stopped, so every read below must stay
 * in stream order. Type 11 runs readSlotTable and then readBosses on the same stream.
 */
package app.game;

import app.anim.GestureTracker;
import app.engine.core.ScriptRunner;

/**
 * All reads go through the inherited readBits and readString, so adding, dropping or reordering a
 * read shifts every value after it.
 */
public class ScriptReader extends ScriptRunner {

	/**
	 * Scratch registers: regs[0] holds the id or entry type just read, regs[1] a count or output
	 * index, and regs[2] a page slot; only the first three are used in this class.
	 */
	public int[] regs = new int[20];
	public GameScene scene;

	@Override
	public boolean handleExtendedOp(int opcode) {
		// Every other opcode returns true without reading anything, while every path through
		// opcode 1000 returns false.
		if (opcode != 1000) {
			return true;
		}

		// Handled values are 0, 1, 2, 3, 4 and 11; any other value reads nothing more and falls
		// through to return false.
		int type = readBits(2);

		// The nested loops of type 0 read sections in order, each starting only when the previous
		// one reaches its negative end: labels with byteTable, pairTable, 90 npcTexts, labelTable
		// with pageSlots, messages, labels2, a list of discarded strings, 13 fixed rows of cells,
		// further rows by number, and then birthdays.
		if (type == 0) {
			while (true) {
				// A negative id ends the labels list; a non-negative one drops to its record at
				// the bottom of this loop.
				this.regs[0] = (byte) readBits(1);
				if (this.regs[0] < 0) {
					while (true) {
						this.regs[0] = (byte) readBits(1);
						if (this.regs[0] < 0) {
							// Exactly 90 strings, with no count or end marker in the stream.
							for (int row = 0; row < 90; row++) {
								this.scene.npcTexts[row] = readString();
							}

							while (true) {
								// Ids for labelTable; the record for a non-negative id is read
								// after the inner loops, further down.
								this.regs[0] = (short) readBits(2);
								if (this.regs[0] < 0) {
									while (true) {
										this.regs[0] = (short) readBits(2);
										if (this.regs[0] < 0) {
											while (true) {
												this.regs[0] = (byte) readBits(1);
												if (this.regs[0] < 0) {
													while (true) {
														this.regs[0] = (short) readBits(2);
														if (this.regs[0] < 0) {
															// Rows 0 to 12 are always read, and the stream
															// carries no row number for them.
															for (int row = 0; row < 13; row++) {
																// each row ends with a negative entry type
																for (int col = 0; ; col++) {
																	this.regs[0] = (short) readBits(2);
																	// The entry type is stored before the check, so the
																	// negative end marker stays in the row and shows
																	// where its cells stop.
																	this.scene.costTable[row][col] = this.regs[0];
																	if (this.regs[0] < 0) {
																		break;
																	}

																	// Type 0 cells carry a caption, a flag and a rank,
																	// and type 1 cells an altGrid value, a flag and a
																	// rank; other non-negative types read nothing more
																	// and leave that cell's other arrays as they were.
																	switch (this.regs[0]) {
																		case 0:
																			this.scene.captions[row][col] = readString();
																			// Each lenticular bracket (U+3010, U+3011) and white
																			// corner bracket (U+300E, U+300F) in the caption
																			// becomes an inline token: the two opening brackets
																			// get different tokens and both closing ones get
																			// @cb@.
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u3010", "@cc1111ff@");
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u3011", "@cb@");
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u300e", "@ccff1111@");
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u300f", "@cb@");
																			this.scene.cellFlags[row][col] = readBits(1) == 1;
																			this.scene.guildRanks[row][col] = readBits(2);
																			break;
																		case 1:
																			this.scene.altGrid[row][col] = readBits(2);
																			this.scene.cellFlags[row][col] = readBits(1) == 1;
																			this.scene.guildRanks[row][col] = readBits(2);
																	}
																}
															}

															while (true) {
																// After the fixed rows, each row is named by its
																// number in the stream; a negative row number ends
																// this part and starts the birthday list.
																int row = (short) readBits(2);
																if (row < 0) {
																	this.scene.birthdayCount = 0;

																	while (true) {
																		short id = (short) readBits(2);
																		if (id < 0) {
																			// The negative id ends the birthday list and the
																			// whole type 0 read.
																			return false;
																		}

																		int first = readBits(2);
																		int second = readBits(2);
																		// Triples are packed from slot 0, and birthdayCount ends
																		// as the number stored.
																		this.scene.birthdays[this.scene.birthdayCount][0] = id;
																		this.scene.birthdays[this.scene.birthdayCount][1] = first;
																		this.scene.birthdays[this.scene.birthdayCount][2] = second;
																		++this.scene.birthdayCount;
																	}
																}

																// slotLevels[row] is rebuilt here as the sum of
																// guildRanks over the row's non-negative cells, so
																// cells of rank 2 and 3 give 5; the fixed rows above
																// leave slotLevels unchanged.
																this.scene.slotLevels[row] = 0;

																for (int col = 0; ; col++) {
																	this.regs[0] = (short) readBits(2);
																	this.scene.costTable[row][col] = this.regs[0];
																	if (this.regs[0] < 0) {
																		break;
																	}

																	// Same cell layout as the fixed rows; case 1 falls
																	// into default's break, so it never reads a caption.
																	switch (this.regs[0]) {
																		case 1:
																			this.scene.altGrid[row][col] = readBits(2);
																			this.scene.cellFlags[row][col] = readBits(1) == 1;
																			this.scene.guildRanks[row][col] = readBits(2);
																		default:
																			break;
																		case 0:
																			this.scene.captions[row][col] = readString();
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u3010", "@cc1111ff@");
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u3011", "@cb@");
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u300e", "@ccff1111@");
																			this.scene.captions[row][col] = GestureTracker.replaceAll(this.scene.captions[row][col], "\u300f", "@cb@");
																			this.scene.cellFlags[row][col] = readBits(1) == 1;
																			this.scene.guildRanks[row][col] = readBits(2);
																	}

																	// Runs for every non-negative cell type, adding
																	// whatever guildRanks holds for that cell.
																	this.scene.slotLevels[row] += this.scene.guildRanks[row][col];
																}
															}
														}

														// The string of each record in this list is read
														// only to move past it, and its id goes nowhere.
														readString();
													}
												}

												this.scene.labels2[this.regs[0]] = readString();
											}
										}

										this.scene.messages[this.regs[0]] = readString();
									}
								}

								this.regs[1] = readBits(2);
								// Both rows for one id get the same length, so index i in
								// labelTable lines up with index i in pageSlots.
								this.scene.labelTable[this.regs[0]] = new String[this.regs[1]];
								this.scene.pageSlots[this.regs[0]] = new short[this.regs[1]];

								// The size read above comes first, but entries are read until a
								// negative slot, so the stream must hold no more entries than that
								// size.
								for (int index = 0; (this.regs[2] = (short) readBits(2)) >= 0; ++index) {
									this.scene.labelTable[this.regs[0]][index] = readString();
									this.scene.pageSlots[this.regs[0]][index] = (short) this.regs[2];
								}
							}
						}

						this.regs[1] = readBits(1);
						// regs[1] points are read and the array gets one extra row for the closing
						// copy: with regs[1] = 3 it has 4 rows, and row 3 equals row 0.
						this.scene.pairTable[this.regs[0]] = new int[this.regs[1] + 1][2];

						for (int point = 0; point < this.regs[1]; ++point) {
							this.scene.pairTable[this.regs[0]][point][0] = (short) readBits(2);
							this.scene.pairTable[this.regs[0]][point][1] = (short) readBits(2);
						}

						// the extra last pair repeats the first one
						this.scene.pairTable[this.regs[0]][this.regs[1]][0] = this.scene.pairTable[this.regs[0]][0][0];
						this.scene.pairTable[this.regs[0]][this.regs[1]][1] = this.scene.pairTable[this.regs[0]][0][1];
					}
				}

				// Record for a non-negative id in the first list: one label and two byteTable
				// entries.
				this.scene.labels[this.regs[0]] = readString();
				this.scene.byteTable[this.regs[0]][0] = (byte) readBits(1);
				this.scene.byteTable[this.regs[0]][1] = (byte) readBits(1);
			}
		}

		if (type == 1) {
			int bossCount;
			// pendingBoss keeps boss ids in stream order, and bossCount sizes the drop and attack
			// loops of every rider record.
			for (bossCount = 0; (this.regs[0] = (short) readBits(2)) >= 0; ++bossCount) {
				this.scene.riders.pendingBoss[bossCount] = this.regs[0];
			}

			int idCount;
			for (idCount = 0; (this.regs[0] = (short) readBits(2)) >= 0; ++idCount) {
				this.scene.riders.ids[idCount] = this.regs[0];
			}

			// The five per-id arrays follow in this fixed order, each holding one value per id in
			// the order of ids.
			for (int i = 0; i < idCount; ++i) {
				this.regs[0] = (short) readBits(2);
				// Values are stored at the id itself, not at its position: ids 3 then 7 put the
				// first value at critBonus[3] and the second at critBonus[7].
				this.scene.riders.critBonus[this.scene.riders.ids[i]] = this.regs[0];
			}

			for (int i = 0; i < idCount; ++i) {
				this.regs[0] = (short) readBits(2);
				this.scene.riders.extraBonus[this.scene.riders.ids[i]] = this.regs[0];
			}

			for (int i = 0; i < idCount; ++i) {
				this.regs[0] = (short) readBits(2);
				this.scene.riders.buffCounts[this.scene.riders.ids[i]] = this.regs[0];
			}

			for (int i = 0; i < idCount; ++i) {
				this.regs[0] = (short) readBits(2);
				this.scene.riders.counterF[this.scene.riders.ids[i]] = this.regs[0];
			}

			for (int i = 0; i < idCount; ++i) {
				this.regs[0] = (short) readBits(2);
				this.scene.riders.baseValues[this.scene.riders.ids[i]] = this.regs[0];
			}

			int rateCount;
			for (rateCount = 0; (this.regs[0] = (short) readBits(2)) >= 0; ++rateCount) {
				// The n-th rate goes to the n-th entry of ids, so the rate list must not be
				// longer than the id list.
				this.scene.riders.typeRates[this.scene.riders.ids[rateCount]] = this.regs[0];
			}

			// miscValues and weights are zeroed here because each rider record below adds into
			// them; extraCounts and dropBases are added to as they stand.
			for (int i = 0; i < 6; ++i) {
				this.scene.riders.miscValues[i] = 0;
			}

			for (int i = 0; i < 200; ++i) {
				this.scene.riders.weights[i] = 0;
			}

			// Rider records run until a negative id, and the field order below is the stream
			// order.
			while ((this.regs[0] = (short) readBits(2)) >= 0) {
				this.scene.riders.active[this.regs[0]] = true;
				this.scene.riders.names[this.regs[0]] = readString();
				this.scene.riders.descriptions[this.regs[0]] = readString();
				this.scene.riders.kinds[this.regs[0]] = (short) readBits(2);
				this.scene.riders.levels[this.regs[0]] = (short) readBits(2);
				this.scene.riders.evasions[this.regs[0]] = (short) readBits(2);
				// slotOrder maps an evasions value back to a rider id; if two riders share a
				// value, the later record wins.
				this.scene.riders.slotOrder[this.scene.riders.evasions[this.regs[0]]] = this.regs[0];
				this.scene.riders.growthRates[this.regs[0]] = (short) readBits(2);
				this.scene.riders.powerScales[this.regs[0]] = (short) readBits(2);
				this.scene.riders.durations[this.regs[0]] = (short) readBits(2);

				for (int i = 0; i < 18; ++i) {
					this.scene.riders.extras[this.regs[0]][i] = (short) readBits(2);
					this.scene.riders.extraCounts[i] += this.scene.riders.extras[this.regs[0]][i];
				}

				for (int i = 0; i < 6; ++i) {
					this.scene.riders.hitChances[this.regs[0]][i] = (short) readBits(2);
					this.scene.riders.miscValues[i] += this.scene.riders.hitChances[this.regs[0]][i];
				}

				// Only the first rateCount ids get a match rate from each rider, and weights[id]
				// sums those rates over all riders read.
				for (int i = 0; i < rateCount; ++i) {
					int id = this.scene.riders.ids[i];
					this.scene.riders.matchRates[this.regs[0]][id] = (short) readBits(1);
					this.scene.riders.weights[id] += this.scene.riders.matchRates[this.regs[0]][id];
				}

				// The drop and attack lists both walk pendingBoss in the same order, so each boss
				// id gets one dropWeights value and one attackPowers value per rider.
				for (int i = 0; i < bossCount; ++i) {
					int id = this.scene.riders.pendingBoss[i];
					this.scene.riders.dropWeights[this.regs[0]][id] = (short) readBits(1);
					this.scene.riders.dropBases[id] += this.scene.riders.dropWeights[this.regs[0]][id];
				}

				for (int i = 0; i < bossCount; ++i) {
					int id = this.scene.riders.pendingBoss[i];
					this.scene.riders.attackPowers[this.regs[0]][id] = (short) readBits(1);
				}

				// A rider whose id appears in any memberTable group is marked inactive only after
				// its whole record is read, so the stream stays in step.
				if (!this.scene.autoScroll) {
					int entryId = this.regs[0];
					boolean filtered = false;
					// each group row holds an id count, a tag and then the ids
					search:
					for (int group = 0; group < this.scene.riders.game.stageData.memberTable.length; group++) {
						int[][] groups = this.scene.riders.game.stageData.memberTable;
						// Only columns 2 to count + 1 are compared with the id.
						int count = groups[group][0];
						int tag = groups[group][1];
						for (int entry = 0; entry < count; entry++) {
							if (entryId == this.scene.riders.game.stageData.memberTable[group][entry + 2]) {
								filtered = true;
								break search;
							}
						}
					}

					if (filtered) {
						this.scene.riders.active[this.regs[0]] = false;
					}
				}
			}

			return false;
		}

		if (type == 2) {
			// itemCount restarts at 0 and ends as the number of items read.
			this.scene.itemCount = 0;

			// Type 2 reads three sections in order, each closed by a negative id: item records,
			// goods and frame records, then cellIds.
			while (true) {
				this.regs[0] = (short) readBits(2);
				if (this.regs[0] < 0) {
					while (true) {
						this.regs[0] = (short) readBits(2);
						if (this.regs[0] < 0) {
							while (true) {
								this.regs[0] = (short) readBits(2);
								if (this.regs[0] < 0) {
									return false;
								}

								// Last section: one cellIds value per id; its negative end
								// returns.
								this.scene.cellIds[this.regs[0]] = (short) readBits(2);
							}
						}

						// Goods record: the goods index read here picks the goodsGroups row that
						// this id is appended to.
						this.scene.groupGoods[this.regs[0]] = (short) readBits(2);
						this.scene.sortOrder[this.regs[0]] = (short) readBits(2);
						// Appends this id to the row of its goods. Ids 4 then 9 with goods 2 give
						// goodsGroups[2][0] = 4, goodsGroups[2][1] = 9 and goodsGroupCounts[2] = 2.
						this.scene.goodsGroups[this.scene.groupGoods[this.regs[0]]][this.scene.goodsGroupCounts[this.scene.groupGoods[this.regs[0]]]] = this.regs[0];
						this.scene.goodsGroupCounts[this.scene.groupGoods[this.regs[0]]]++;
						// The reset count then includes any frame whose first value is
						// non-negative, not just a leading run: first values 4, -1, 6, -1, -1, -1
						// give 2.
						this.scene.frameCounts[this.regs[0]] = 0;

						for (int frame = 0; frame < 6; ++frame) {
							this.scene.frameOffsets[this.regs[0]][frame][0] = (short) readBits(2);
							// The second value packs two digits: 37 stores 7 in slot 1 and 3 in
							// slot 2, and since Java division truncates, -37 gives -7 and -3.
							short packed = (short) readBits(2);
							this.scene.frameOffsets[this.regs[0]][frame][1] = packed % 10;
							this.scene.frameOffsets[this.regs[0]][frame][2] = packed / 10;
							if (this.scene.frameOffsets[this.regs[0]][frame][0] >= 0) {
								++this.scene.frameCounts[this.regs[0]];
							}
						}
					}
				}

				// Item record: itemOrder gets the id at position itemCount, and every other field
				// is stored by id.
				this.scene.itemOrder[this.scene.itemCount] = this.regs[0];
				this.scene.itemNames[this.regs[0]] = readString();
				this.scene.itemPrices[this.regs[0]] = readBits(2);
				this.scene.infoTable[this.regs[0]][0] = readString();
				this.scene.infoTable[this.regs[0]][1] = readString();
				this.scene.itemUnlocked[this.regs[0]] = readBits(1) == 1;
				this.scene.cardIndex[this.regs[0]] = readBits(2);

				// The number of goodsSubIndex values read is the length of the array already held
				// for this id, not a count from the stream.
				for (int i = 0; i < this.scene.goodsSubIndex[this.regs[0]].length; ++i) {
					this.scene.goodsSubIndex[this.regs[0]][i] = readBits(2);
				}

				this.scene.bitmapBytesA[this.regs[0]] = (byte) readBits(1);
				this.scene.bitmapBytesB[this.regs[0]] = (byte) readBits(1);
				// groupGoods here holds what an earlier read left for this id, because the goods
				// section of this call comes after the items.
				if (this.regs[0] < 250) {
					// Clears the per-goods counter that the next list uses to append ids into goodsGroups.
					// Only ids below 250 do this.
					this.scene.goodsGroupCounts[this.scene.groupGoods[this.regs[0]]] = 0;
				}

				++this.scene.itemCount;
			}
		}

		if (type == 3) {
			// regs[1] is the output index, so kept entries are packed from 0 in read order.
			this.regs[1] = 0;

			while (true) {
				this.regs[0] = (short) readBits(2);
				// A negative id or any id above 250 ends the list, and partyCount becomes the
				// number of entries stored.
				if (this.regs[0] < 0 || this.regs[0] > 250) {
					this.scene.partyCount = this.regs[1];
					return false;
				}

				// Id 107 stores nothing and only consumes the value after it: ids 5, 107, 8 then
				// -1 give partyCount 2, with 8 at index 1.
				if (this.regs[0] == 107) {
					readBits(5);
				} else {
					this.scene.cardIds[this.regs[1]] = this.regs[0];
					this.scene.baseOffsets[this.regs[1]] = readBits(2);
					this.scene.flags[this.regs[1]] = readBits(1) == 1;
					this.scene.cardCounts[this.regs[1]] = readBits(2);
					++this.regs[1];
				}
			}
		}

		if (type == 4) {
			this.regs[1] = 0;

			while (true) {
				this.regs[0] = (short) readBits(2);
				if (this.regs[0] < 0) {
					this.scene.cardCount = this.regs[1];
					return false;
				}

				// lockedSlots keeps the read value minus one, so 3 stores 2, while pageSizes keeps
				// it as read.
				this.scene.lockedSlots[this.regs[1]] = this.regs[0] - 1;
				this.scene.bossNames[this.regs[1]] = readString();
				this.scene.bossTexts[this.regs[1]] = readString();
				this.scene.bossIndices[this.regs[1]] = readBits(2);
				this.scene.pageSizes[this.regs[1]] = this.regs[0];
				// itemTargets maps the value back to the record position; if two records share a
				// value, the later one wins.
				this.scene.itemTargets[this.regs[0]] = this.regs[1];
				++this.regs[1];
			}
		}

		if (type == 11) {
			// The two readers consume consecutive parts of the stream, so this call order must
			// match the stream.
			this.readSlotTable();
			this.readBosses();
		}

		return false;
	}

	/**
	 * Passes the scene's system, text window, data registers, flag bits and grids to ScriptRunner
	 * with 0 and nulls for the rest, then keeps the scene that every reader here fills.
	 */
	public ScriptReader(GameScene scene) {
		super(scene.gameSystem, 0, scene.textWindow, scene.dataRegs, null, scene.flagBits, scene.grids, null, null);
		this.scene = scene;
	}

	/**
	 * Reads boss records keyed by id until a negative id, then boss labels by id until a second
	 * negative id. counts[level] is set to the boss id, so a later boss of the same level replaces
	 * an earlier one, and slotSteps[i] adds column i of hitCounts from every boss read without
	 * being cleared here.
	 */
	public void readBosses() {
		while (true) {
			this.regs[0] = (short) readBits(2);
			if (this.regs[0] < 0) {
				while (true) {
					this.regs[0] = (short) readBits(2);
					if (this.regs[0] < 0) {
						return;
					}

					this.scene.bosses.labels[this.regs[0]] = readString();
				}
			}

			this.scene.bosses.active[this.regs[0]] = true;
			this.scene.bosses.names[this.regs[0]] = readString();
			this.scene.bosses.texts[this.regs[0]] = readString();
			this.scene.bosses.ranks[this.regs[0]] = (short) readBits(2);
			this.scene.bosses.levels[this.regs[0]] = (short) readBits(2);
			this.scene.bosses.counts[this.scene.bosses.levels[this.regs[0]]] = this.regs[0];
			this.scene.bosses.gains[this.regs[0]] = (short) readBits(2);
			this.scene.bosses.flags[this.regs[0]] = (short) readBits(2);
			this.scene.bosses.turnOrder[this.regs[0]] = (short) readBits(2);
			this.scene.bosses.maxHp[this.regs[0]] = (short) readBits(2);
			this.scene.bosses.baseHp[this.regs[0]] = (short) readBits(2);

			for (int i = 0; i < 18; ++i) {
				this.scene.bosses.hitCounts[this.regs[0]][i] = (short) readBits(2);
				this.scene.bosses.slotSteps[i] += this.scene.bosses.hitCounts[this.regs[0]][i];
			}
		}
	}

	/**
	 * Reads in order: riders titles and labels by id, the shockers ids list, five per-id arrays, a
	 * delays list by position, and shocker records that can repeat over a run of ids. Each list
	 * ends at a negative value, and the method returns after the records.
	 */
	public void readSlotTable() {
		while (true) {
			this.regs[0] = (short) readBits(2);
			if (this.regs[0] < 0) {
				int idCount = 0;

				while (true) {
					this.regs[0] = (short) readBits(2);
					if (this.regs[0] < 0) {
						for (int i = 0; i < idCount; ++i) {
							this.regs[0] = (short) readBits(2);
							this.scene.shockers.counters[this.scene.shockers.ids[i]] = this.regs[0];
						}

						for (int i = 0; i < idCount; ++i) {
							this.regs[0] = (short) readBits(2);
							this.scene.shockers.counts[this.scene.shockers.ids[i]] = this.regs[0];
						}

						for (int i = 0; i < idCount; ++i) {
							this.regs[0] = (short) readBits(2);
							this.scene.shockers.waits[this.scene.shockers.ids[i]] = this.regs[0];
						}

						for (int i = 0; i < idCount; ++i) {
							this.regs[0] = (short) readBits(2);
							this.scene.shockers.limits[this.scene.shockers.ids[i]] = this.regs[0];
						}

						for (int i = 0; i < idCount; ++i) {
							this.regs[0] = (short) readBits(2);
							this.scene.shockers.gains[this.scene.shockers.ids[i]] = this.regs[0];
						}

						// typeCount counts the delays entries and later sets how many hitData
						// values each record reads.
						int typeCount = 0;

						while (true) {
							this.regs[0] = (short) readBits(2);
							if (this.regs[0] < 0) {
								// damages is zeroed because every record adds into it, while steps
								// is added to as it stands.
								for (int i = 0; i < 200; ++i) {
									this.scene.shockers.damages[i] = 0;
								}

								while (true) {
									this.regs[0] = (short) readBits(2);
									if (this.regs[0] < 0) {
										return;
									}

									// repeat sets how many consecutive ids, starting at the one
									// just read, share this record.
									short repeat = (short) readBits(2);
									// The read position is saved once, before any field of the
									// record.
									int savedPosition = trackPositions[currentTrack];

									// the same record is read again for each following id
									for (int copy = 0; copy < repeat; ++copy) {
										trackPositions[currentTrack] = savedPosition;
										this.scene.shockers.alive[this.regs[0]] = true;
										this.scene.shockers.names[this.regs[0]] = readString();
										this.scene.shockers.labels[this.regs[0]] = readString();
										this.scene.shockers.hpLeft[this.regs[0]] = (short) readBits(2);
										this.scene.shockers.maxHp[this.regs[0]] = (short) readBits(2);
										this.scene.shockers.slotOrder[this.scene.shockers.maxHp[this.regs[0]]] = this.regs[0];
										this.scene.shockers.levels[this.regs[0]] = (short) readBits(2);
										this.scene.shockers.costs[this.regs[0]] = (short) readBits(2);
										this.scene.shockers.strengths[this.regs[0]] = (short) readBits(2);
										this.scene.shockers.rates[this.regs[0]] = (short) readBits(2);

										for (int col = 0; col < 18; ++col) {
											this.scene.shockers.rowData[this.regs[0]][col] = (short) readBits(2);
											// steps and damages are added once per copy, so a
											// record repeated three times adds its values three
											// times.
											this.scene.shockers.steps[col] += this.scene.shockers.rowData[this.regs[0]][col];
										}

										for (int i = 0; i < typeCount; ++i) {
											int id = this.scene.shockers.ids[i];
											this.scene.shockers.hitData[this.regs[0]][id] = (short) readBits(2);
											this.scene.shockers.damages[id] += this.scene.shockers.hitData[this.regs[0]][id];
										}

										// Moves to the next id for the next copy. With repeat 3
										// from id 10, ids 10, 11 and 12 hold the same data and
										// slotOrder[maxHp] ends as 12.
										++this.regs[0];
									}
								}
							}

							// The n-th delay goes to the n-th entry of ids, so the delays list
							// must not be longer than the ids list.
							this.scene.shockers.delays[this.scene.shockers.ids[typeCount]] = this.regs[0];
							++typeCount;
						}
					}

					this.scene.shockers.ids[idCount] = this.regs[0];
					++idCount;
				}
			}

			// The first list fills riders titles and labels by id, and the shockers ids follow
			// it.
			this.scene.riders.titles[this.regs[0]] = readString();
			this.scene.riders.labels[this.regs[0]] = readString();
		}
	}
}
