import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import midlettocoreletlib.rms.RecordStore;

// Level loading, map scanning and saved-game restoring.
public final class GameEngine {

    GameState game;
    /**
     * This is the loop bound for the per-slot records read in restoreSave.
     */
    byte slotCount = 102;
    /**
     * This bounds the rebuild of placed structures in restoreSave.
     */
    byte defaultCode = 102;
    boolean busy;

    /**
     * This is the same array as GameData.cellFlags, so a write through either name is seen by
     * both.
     */
    final byte[] cellFlags = GameData.cellFlags;
    Graphics graphics;
    final StringBuffer textBuffer = new StringBuffer(300);
    String[] labels = new String[98];

    byte cursor2;
    byte currentLevel = 0;
    byte bonusA = 0;
    byte bonusB = 0;
    /**
     * It starts at 2147000000, which is 483647 below Integer.MAX_VALUE, so adding up to that much
     * cannot overflow.
     */
    int bestCost = 2147000000;
    byte[] countsP = {0, 0, 0};
    byte[] countsQ = {0, 0, 0};
    byte flagA = 0;
    byte flagB = 0;
    byte[] rowIndex = {-1, -1, -1};
    byte[] colIndex = {0, 0, 0};
    byte[] targetX = {-1, -1, -1};
    byte[] targetY = {-1, -1, -1};
    byte[] lastDirX = {0, 0, 0};
    int[] costs = {2147000000, 2147000000, 2147000000};
    byte[] paramW = {-1, -1, -1};
    byte[] paramX = {0, 0, 0};
    byte[] paramY = {0, 0, 0};
    int[] costM = {2147000000, 2147000000, 2147000000};
    int[] costN = {2147000000, 2147000000, 2147000000};
    int[] costO = {2147000000, 2147000000, 2147000000};
    byte[] paramZ;
    byte[] blockA;
    byte[] blockB;
    byte[] bestX;
    byte[] bestY;
    byte[] blockE;
    byte[] blockF;
    int[] moveDeadline;
    int[] fireDeadline;
    byte[] blockG;
    byte[] blockH;
    byte[] blockI;
    byte[] blockJ;
    byte[] blockK;
    byte[] blockL;
    byte flagE = 0;
    boolean flagC2 = false;
    boolean flagD = false;
    byte extraD;
    byte extraE;
    byte flagF;
    byte flagG;
    byte lastDir = -1;
    byte[] sparesA = {0, 0, 0};
    byte[] sparesB = {0, 0, 0};
    byte spareR;
    byte spareS;
    byte spareT;
    byte spareU;
    /**
     * The loop counters live in fields. decodeCell reads the cellColumn and cellRow set by the
     * scanCells loop, and resetTables reuses the same fields, so none of these methods may run
     * inside another one's loop.
     */
    int unitIndex;
    int cellColumn;
    int cellRow;
    byte rowEntryCount;
    byte entryColumn;
    short entryCode;
    int entryIndex;
    int entryRow;
    byte bitsA;
    byte bitsB;
    int unitColumn;
    int unitRow;
    byte flagC = 0;
    byte cellCode;
    byte cellBand;

    // Clears the per-structure tables, glyph ranges, labels, costs and statistics.
    final void resetTables() {
        for(unitIndex = 0; unitIndex < 101; ++unitIndex) {
            game.cellIndex[unitIndex] = 0;
            game.startY[unitIndex] = 0;
            game.kind[unitIndex] = 0;
            game.range[unitIndex] = 0;
            game.resultIndex[unitIndex] = 0;
            game.startY[unitIndex] = 0;
            game.startX[unitIndex] = 0;
            // occupant resets to -1 and unitKind to 1, not to 0.
            game.occupant[unitIndex] = -1;
            game.unitKind[unitIndex] = 1;
            game.unitSide[unitIndex] = 0;
            game.cellX3[unitIndex] = 0;

            for(cellRow = 0; cellRow < 6; ++cellRow) {
                for(cellColumn = 0; cellColumn < 6; ++cellColumn) {
                    game.glyphRanges[cellRow][cellColumn][unitIndex] = 0;
                }
            }
        }

        for(cellRow = 0; cellRow < game.labels.length; ++cellRow) {
            for(cellColumn = 0; cellColumn < game.labels[cellRow].length; ++cellColumn) {
                game.labels[cellRow][cellColumn] = 0;
            }
        }

        for(unitIndex = 0; unitIndex < 10; ++unitIndex) {
            for(cellColumn = 0; cellColumn < 20; ++cellColumn) {
                game.costN[unitIndex][cellColumn] = 0;
            }
        }

        game.tilesReady = false;
        game.mapReady = false;

        for(unitIndex = 0; unitIndex < game.statCounts.length; ++unitIndex) {
            game.statCounts[unitIndex] = 0;
            game.statTotals[unitIndex] = 0;
        }

        for(unitIndex = 0; unitIndex < game.prevSubState.length; ++unitIndex) {
            game.prevSubState[unitIndex] = 0;
            game.lastCode[unitIndex] = 0;
        }

    }

    // Load the terrain ground data from a bundled data file without verification.
    final void loadGround() throws Exception {
        System.gc();
        // Ground data is read only in editor mode. Otherwise the method does nothing beyond
        // System.gc().
        if(game.editorMode) {
            // A missing resource gives a null stream, so the first readShort throws and the
            // exception reaches the caller.
            DataInputStream datafile = new DataInputStream(this.getClass().getResourceAsStream("ground" + game.stage + ".dat"));
            game.mapWidth = (short)(datafile.readShort() & '\uffff');
            game.mapHeight = (short)(datafile.readShort() & '\uffff');

            // Each row holds a count byte followed by that many pairs of column byte and code
            // byte. Cells that are not listed keep their current value.
            for(entryRow = 0; entryRow < game.mapHeight; ++entryRow) {
                rowEntryCount = (byte)(datafile.readByte() & 255);

                for(entryIndex = 0; entryIndex < rowEntryCount; ++entryIndex) {
                    entryColumn = (byte)(datafile.readByte() & 255);
                    entryCode = (short)(datafile.readByte() & 255);
                    if(game.editorMode || game.demoMode) {
                        game.counters[entryRow][entryColumn] = (byte)entryCode;
                    }
                }
            }

            datafile.close();
        }

    }

    // Load the terrain map data from a bundled data file without verification.
    final void loadMap() throws Exception {
        DataInputStream datafile = new DataInputStream(this.getClass().getResourceAsStream("map" + game.stage + ".dat"));
        game.mapWidth = (short)(datafile.readShort() & '\uffff');
        game.mapHeight = (short)(datafile.readShort() & '\uffff');

        // This uses the same sparse layout as loadGround. Listed cells overwrite game.cells, and
        // all others are left as they were.
        for(entryRow = 0; entryRow < game.mapHeight; ++entryRow) {
            rowEntryCount = (byte)(datafile.readByte() & 255);

            for(entryIndex = 0; entryIndex < rowEntryCount; ++entryIndex) {
                entryColumn = (byte)(datafile.readByte() & 255);
                entryCode = (short)(datafile.readByte() & 255);
                game.cells[entryRow][entryColumn] = (byte)entryCode;
            }
        }

        datafile.close();
    }

    // Walk the cell grid and spawn a unit for every cell containing a non-zero code.
    final void scanCells() {
        for(cellRow = 0; cellRow < game.mapHeight; ++cellRow) {
            for(cellColumn = 0; cellColumn < game.mapWidth; ++cellColumn) {
                if (game.cells[cellRow][cellColumn] != 0) {
                    cellCode = game.cells[cellRow][cellColumn];
                    decodeCell();
                    if(game.inEditor) {
                        if(this.bitsB >= 19) {
                            // Code 19 spawns only where colOffsetX still holds 0. Every other code
                            // of 19 or more always spawns.
                            if(this.bitsB != 19 || game.colOffsetX[cellRow][cellColumn] == 0) {
                                flagC = spawnUnit(this.bitsA, this.bitsB, unitColumn, unitRow);
                            }
                        } else {
                            // In the editor, codes below 19 are removed from the grid instead of
                            // being spawned.
                            game.cells[cellRow][cellColumn] = 0;
                        }
                    } else {
                        flagC = spawnUnit(this.bitsA, this.bitsB, unitColumn, unitRow);
                        // A return of -1 means no index was given, and the per-unit tables are
                        // written only for a real index.
                        if(flagC == -1) {
                            flagC = 0;
                        } else {
                            game.levelKind[flagC] = cellBand;
                            // Bands 0, 1 and 2 give typeIndex -1, -2 and -3.
                            game.typeIndex[flagC] = (byte)(cellBand * -1 - 1);
                            game.occupant[flagC] = 0;
                            // countTile reads the bitsA and bitsB left by decodeCell, so it must
                            // follow decodeCell for the same cell.
                            countTile();
                            flagC = 0;
                        }
                    }
                }
            }
        }

    }

    // Decode a non-zero cell code into side, category, sub-type, column and row.
    final void decodeCell() {
        if((this.cellCode & 255) >= 200) {
            if((this.cellCode & 255) < 207) {
                this.cellBand = 1;
                // Band 1 covers raw codes 200 to 206 and maps them to 11 to 17. For example, 203
                // becomes 14 with bitsA 1.
                this.cellCode = (byte)((this.cellCode & 255) - 189);
            } else {
                this.cellBand = 2;
                // Band 2 starts at raw 207, which maps to 11. So 210 becomes 14 and 255 becomes
                // 59.
                this.cellCode = (byte)((this.cellCode & 255) - 196);
            }
        } else {
            this.cellBand = 0;
        }

        // This compares the signed byte, so raw codes 128 to 199 read as negative and land on side
        // 0, like codes below 11.
        if(this.cellCode < 11) {
            this.bitsA = 0;
        } else {
            this.bitsA = 1;
        }

        this.bitsB = this.cellCode;
        this.unitColumn = cellColumn;
        this.unitRow = cellRow;
    }

    // Counts a newly placed structure toward the statistics of its side.
    final void countTile() {
        if(this.bitsB < 19 && game.teamMode == 1) {
            if(this.bitsA == 0) {
                game.statCounts[5]++;
                if(this.bitsB == 5) {
                    game.statCounts[2]++;
                } else if(this.bitsB == 6) {
                    game.statCounts[3]++;
                }
            } else if(this.bitsA == 1) {
                game.statTotals[5]++;
                if(this.bitsB == 15) {
                    game.statTotals[2]++;
                } else if(this.bitsB == 16) {
                    game.statTotals[3]++;
                }
            }
        }

    }

    // Restores the saved options and, when continueGame is set, the saved level state.
    final boolean restoreSave(boolean continueGame) {
        System.gc();
        boolean loaded = false;

        // Any exception or error, Errors included, ends the restore and returns the current value
        // of loaded.
        try {
            if(RecordStore.listRecordStores() == null) {
                System.gc();
                return false;
            }

            RecordStore intermediate;
            try {
                intermediate = RecordStore.openRecordStore("aow0", true);
            } catch(Exception e) {
                System.gc();
                return false;
            }

            DataInputStream slotmap1 = new DataInputStream(new ByteArrayInputStream(intermediate.getRecord(1)));
            game.saveVersion = slotmap1.readByte();
            game.soundOn = slotmap1.readBoolean();
            byte oldCursor = game.cursor2;
            game.cursor2 = slotmap1.readByte();
            // The saved value can only raise cursor2, never lower it.
            if(game.cursor2 < oldCursor) {
                game.cursor2 = (byte)oldCursor;
            }

            currentLevel = slotmap1.readByte();
            game.difficulty = slotmap1.readByte();
            intermediate.closeRecordStore();
            slotmap1.close();
            // saveLoaded is set once the options record is read, even if restoring the level fails
            // later.
            game.saveLoaded = true;
            if(continueGame) {
                loaded = false;
                // A continued game needs at least three record stores.
                if(RecordStore.listRecordStores().length < 3) {
                    System.gc();
                    return false;
                }

                try {
                    intermediate = RecordStore.openRecordStore("aow1", true);
                } catch(Exception e) {
                    System.gc();
                    return false;
                }

                DataInputStream intermediate1 = new DataInputStream(new ByteArrayInputStream(intermediate.getRecord(1)));
                game.stage = intermediate1.readByte();
                this.busy = intermediate1.readBoolean();
                intermediate1.close();
                // When busy was saved as true, only the level is restarted. Nothing else is read,
                // and the method returns true.
                if(this.busy) {
                    startLevel(game.stage);
                    this.busy = false;
                    intermediate.closeRecordStore();
                } else {
                    // inEditor is set only for the length of this startLevel call.
                    game.inEditor = true;
                    startLevel(game.stage);
                    game.inEditor = false;
                    // Record 1 is read again from its start, so stage and the busy flag are read a
                    // second time before the remaining fields.
                    intermediate1 = new DataInputStream(new ByteArrayInputStream(intermediate.getRecord(1)));
                    game.stage = intermediate1.readByte();
                    this.busy = intermediate1.readBoolean();
                    this.busy = false;
                    game.gameMode = intermediate1.readByte();
                    game.subPhase = intermediate1.readByte();
                    game.cellWidths = intermediate1.readInt();
                    game.active2 = intermediate1.readInt();

                    for(int i = 0; i < game.statCounts.length; ++i) {
                        game.statCounts[i] = (short)(intermediate1.readShort() & '\uffff');
                        game.statTotals[i] = (short)(intermediate1.readShort() & '\uffff');
                    }

                    for(int i = 0; i < game.labels[0].length; ++i) {
                        game.labels[0][i] = intermediate1.readInt();
                        game.labels[1][i] = intermediate1.readInt();
                    }

                    game.resourceIndex = (short)(intermediate1.readShort() & '\uffff');
                    game.textX = (short)(intermediate1.readShort() & '\uffff');
                    game.lineStep = (short)(intermediate1.readShort() & '\uffff');
                    game.penX = (short)(intermediate1.readShort() & '\uffff');
                    // Each read(byte[]) takes as many bytes as the array is long. The array sizes
                    // and the order of these calls therefore set the record layout, and they must
                    // match the writer exactly.
                    intermediate1.read(game.actionCode);
                    intermediate1.read(game.defaultHeight);
                    intermediate1.read(game.dxTable);
                    intermediate1.read(game.linesPerPage);
                    intermediate1.read(game.lineGap);
                    intermediate1.read(game.pieceType);
                    intermediate1.read(game.layoutMode);
                    intermediate1.read(game.currentLevel);
                    intermediate1.read(game.lineIndex);
                    intermediate1.read(game.charIndex3);
                    intermediate1.read(game.shiftA);
                    intermediate1.read(game.shiftB);
                    intermediate1.read(game.shiftC);
                    intermediate1.read(game.shiftD);
                    intermediate1.read(game.shiftE);
                    intermediate1.read(game.unitActive);
                    intermediate1.read(game.unitLive);
                    intermediate1.read(game.patternCount);
                    intermediate1.read(game.patternSpan);
                    intermediate1.read(game.tierA);
                    intermediate1.read(game.extras);
                    intermediate1.read(game.layerSizes);
                    intermediate1.read(game.levelCounters);
                    intermediate1.read(game.codes);
                    intermediate1.read(game.countsP);
                    intermediate1.read(game.countsQ);
                    intermediate1.read(game.rowIndex);
                    intermediate1.read(game.colIndex);
                    intermediate1.read(game.targetX);
                    intermediate1.read(game.paramV);
                    intermediate1.read(game.paramW);
                    intermediate1.read(game.paramX);
                    intermediate1.read(game.paramY);
                    intermediate1.read(game.paramZ);
                    intermediate1.read(game.flagC);
                    intermediate1.read(game.bsSpare);
                    intermediate1.read(game.cellBand);
                    intermediate1.read(game.charIndex2);
                    intermediate1.read(game.charTable);
                    intermediate1.read(game.spareW);
                    intermediate1.read(game.spareX);
                    intermediate1.read(game.spareY);
                    intermediate1.read(game.spareZ);
                    intermediate1.read(game.spareA);
                    intermediate1.read(game.spareB);
                    intermediate1.read(game.spareC);
                    intermediate.closeRecordStore();
                    intermediate1.close();

                    try {
                        intermediate = RecordStore.openRecordStore("aow2", true);
                    } catch(Exception e) {
                        System.gc();
                        return false;
                    }

                    intermediate1 = new DataInputStream(new ByteArrayInputStream(intermediate.getRecord(1)));

                    // There are slotCount entries of three shorts and one int each, so 102 × 10 =
                    // 1020 bytes.
                    for(int i = 0; i < slotCount; ++i) {
                        game.unitStats[i] = (short)(intermediate1.readShort() & '\uffff');
                        game.unitLevels[i] = (short)(intermediate1.readShort() & '\uffff');
                        game.unitFlags[i] = (short)(intermediate1.readShort() & '\uffff');
                        game.palette[i] = intermediate1.readInt();
                    }

                    intermediate1.read(game.kind);
                    intermediate1.read(game.startX);
                    intermediate1.read(game.startY);
                    intermediate1.read(game.range);
                    intermediate1.read(game.resultIndex);
                    intermediate1.read(game.cellIndex);
                    intermediate1.read(game.spanLength);
                    intermediate1.read(game.occupant);
                    intermediate1.read(game.unitKind);
                    intermediate1.read(game.unitSide);
                    intermediate1.read(game.levelKind);
                    intermediate1.read(game.typeIndex);
                    intermediate1.read(game.unitSlot2);
                    intermediate1.read(game.cellKind);
                    intermediate1.read(game.cellX3);
                    this.bonusA = intermediate1.readByte();
                    this.bonusB = intermediate1.readByte();
                    this.bestCost = intermediate1.readInt();
                    intermediate1.read(this.countsP);
                    intermediate1.read(this.rowIndex);
                    intermediate1.read(this.colIndex);
                    intermediate1.read(this.targetX);
                    intermediate1.read(this.targetY);
                    intermediate1.read(this.lastDirX);
                    intermediate1.read(this.paramW);
                    intermediate1.read(this.paramX);
                    intermediate1.read(this.paramY);
                    intermediate1.read(this.paramZ);
                    intermediate1.read(this.blockA);
                    intermediate1.read(this.blockB);
                    intermediate1.read(this.bestX);
                    intermediate1.read(this.bestY);
                    intermediate1.read(this.blockE);
                    intermediate1.read(this.blockF);
                    intermediate1.read(this.blockG);
                    intermediate1.read(this.blockH);
                    intermediate1.read(this.blockI);
                    intermediate1.read(this.blockJ);
                    intermediate1.read(this.blockK);
                    intermediate1.read(this.blockL);
                    game.savedPhase = intermediate1.readByte();
                    this.flagE = intermediate1.readByte();
                    this.flagF = intermediate1.readByte();
                    this.flagG = intermediate1.readByte();
                    intermediate1.read(this.countsQ);
                    this.lastDir = intermediate1.readByte();

                    // fireDeadline is read with moveDeadline's length, so it must be at least as
                    // long.
                    for(int i = 0; i < this.moveDeadline.length; ++i) {
                        this.moveDeadline[i] = intermediate1.readInt();
                        this.fireDeadline[i] = intermediate1.readInt();
                    }

                    // Each entry has four ints, so three entries take 48 bytes.
                    for(int i = 0; i < this.costs.length; ++i) {
                        this.costs[i] = intermediate1.readInt();
                        this.costM[i] = intermediate1.readInt();
                        this.costN[i] = intermediate1.readInt();
                        this.costO[i] = intermediate1.readInt();
                    }

                    // There is one read per row, each filling that row's full length.
                    for(int i = 0; i < game.costN.length; ++i) {
                        intermediate1.read(game.costN[i]);
                    }

                    this.flagA = intermediate1.readByte();
                    this.flagB = intermediate1.readByte();
                    this.flagC2 = intermediate1.readBoolean();
                    this.flagD = intermediate1.readBoolean();
                    this.extraD = intermediate1.readByte();
                    this.extraE = intermediate1.readByte();
                    loaded = true;
                    // the record must end with this marker to be accepted
                    int marker = intermediate1.readByte();
                    // A wrong marker returns false, but every field read before it keeps its
                    // restored value.
                    if(marker != 123) {
                        loaded = false;
                        intermediate.closeRecordStore();
                        intermediate1.close();
                        System.gc();
                        return false;
                    } else {
                        intermediate.closeRecordStore();
                        intermediate1.close();

                        int slot;
                        // Unit slots are written into colOffsetX first, so the type 19 check in
                        // the next loop already sees those cells as taken.
                        for(slot = 0; slot < slotCount; ++slot) {
                            if(game.unitActive[slot] != 0) {
                                if(game.countSixth[game.defaultHeight[slot]] != 0) {
                                    game.colOffsetX[game.lineGap[slot]][game.linesPerPage[slot]] = (byte)slot;
                                }

                                game.placeSprite((byte)slot, game.patternCount[slot], game.patternSpan[slot]);
                            }
                        }

                        for(slot = 0; slot < defaultCode; ++slot) {
                            // This is the same rule as in scanCells: type 19 is placed only on a
                            // cell where colOffsetX is 0.
                            if(game.cellIndex[slot] != 0 && (game.startY[slot] != 19 || game.colOffsetX[game.resultIndex[slot]][game.range[slot]] == 0)) {
                                game.cells[game.resultIndex[slot]][game.range[slot]] = game.startY[slot];
                                int gridSlot;
                                // Slots up to 50 are filed from entry 0 of their block, and later
                                // slots from entry 50. The search below has no upper bound, so the
                                // block must hold a zero entry at or after that start.
                                if(slot <= 50) {
                                    gridSlot = 0;
                                } else {
                                    gridSlot = 50;
                                }

                                // find the first free entry of this block
                                for(; game.unitGrid[game.cellKind[slot]][game.unitSlot2[slot]][gridSlot] != 0; ++gridSlot) {
                                }

                                game.unitGrid[game.cellKind[slot]][game.unitSlot2[slot]][gridSlot] = (byte)slot;
                                byte structType = game.startY[slot];
                                byte column = game.range[slot];
                                byte row = game.resultIndex[slot];
                                byte index = (byte)slot;

                                // mark every cell covered by the structure's shape as occupied by it
                                for(int dy = 0; dy < game.shapeRows[structType]; ++dy) {
                                    for(int dx = 0; dx < game.shapeCols[structType]; ++dx) {
                                        if(game.shapeMask[structType][dy][dx] == 1) {
                                            // The shape's top-left corner is row minus anchorX and
                                            // column minus anchorY. A 2 by 2 shape at row 10,
                                            // column 5 with both anchors 1 covers rows 9 to 10 and
                                            // columns 4 to 5.
                                            if(game.cells[row - game.anchorX[structType] + dy][column - game.anchorY[structType] + dx] == 20) {
                                                // Code 20 under the footprint is cleared, and any
                                                // other code stays.
                                                game.cells[row - game.anchorX[structType] + dy][column - game.anchorY[structType] + dx] = 0;
                                            }

                                            // Footprint cells store the negated slot, while the
                                            // first loop stored positive slot numbers, so the sign
                                            // tells the two apart. Slot 7 is stored as -7.
                                            game.colOffsetX[row - game.anchorX[structType] + dy][column - game.anchorY[structType] + dx] = (byte)(-index);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            System.gc();
            return true;
        } catch(Exception e) {
            System.gc();
            return loaded;
        } catch(Throwable t) {
            System.gc();
            return loaded;
        }
    }

}
