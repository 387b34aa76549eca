import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    GameState game;

    final short[] cellWidths = DataTables.cellWidths;
    final byte[] cellTops = DataTables.cellTops;
    final byte[] cellFlags = DataTables.cellFlags;

    boolean active = true;
    boolean active2 = true;
    String message = "";
    byte messageType;

    Graphics graphics;

    // string builder
    final StringBuffer textBuffer = new StringBuffer(300);
    String[] labels = new String[98];

    final byte[] directions = {0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
    byte stepX;
    byte stepY;

    final short[] mapWidth = DataTables.widthTable;
    final short[] mapHeight = DataTables.heightTable;

    int phase;
    byte[] bigBuffer;
    byte pieceType;
    byte[] extras;
    byte currentLevel = 0;

    byte[] blockI;
    byte[] blockJ;
    byte[] blockK;
    byte[] blockL;

    byte[] patternIndex = {0, 1, 3, 4, 5, 6, 7};
    byte[] sideLimits = {0, 0, 0};
    byte[] sideCounts = {0, 0, 0};

    byte cursorRow;
    byte cursorCol;

    byte radius;

    // spawn pipeline
    byte resultIndex = 0;
    byte cellIndex;
    byte spanLength;
    byte occupant;
    int tileX;
    int tileY;
    int rowIndex2 = 0;
    int colIndex = 0;
    int targetX = 0;
    int targetY = 0;
    byte unitKind;
    byte unitSide;
    int originX;
    int originY;

    // removal pipeline
    byte levelKind;
    byte typeIndex;
    int loopRow;
    int loopCol;
    int scanIndex = 0;
    int scanX = 0;
    int scanY = 0;
    byte unitSlot2;

    // level start
    int indexU;
    int indexV;
    int indexW;
    byte cellKind;
    byte cellX3;
    short cellValue;
    int indexX;
    int indexY;
    byte bitsA;
    byte bitsB;
    int cellColumn;
    int cellRow;
    byte flagC = 0;
    byte bsSpare;
    byte cellBand;

    final byte spawnUnit(byte unitKind, byte unitSide, int originX, int originY) {
        resultIndex = 0;
        cellIndex = 0;
        spanLength = 0;
        occupant = 0;
        tileX = 0;
        tileY = 0;
        rowIndex2 = 0;
        colIndex = 0;
        targetX = 0;
        targetY = 0;
        this.unitKind = unitKind;
        this.unitSide = unitSide;
        this.originX = originX;
        this.originY = originY;
        try {
            try {
                // Status codes: 1 in progress or done, 2 short of stock, 3 count or slot limit
                // reached, 4 out of bounds, occupied or unclaimable, 5 exception. Every failure
                // returns -1.
                game.status = 1;
                if (this.originX >= 0 && this.originY >= 0 && this.originX < game.width && this.originY < game.height) {
                    if (!reserveCell()) {
                    } else if (game.status == 1) {
                        game.slotCell[resultIndex] = 0;
                        registerUnit();
                        game.tiles[this.originY][this.originX] = this.unitSide;
                        // getClass() throws NullPointerException when refresher is null. The catch
                        // below turns that into status 5 with result -1.
                        game.refresher.getClass();
                        game.refresher.getClass();
                        markFootprint();
                        addUnitRecord();
                    }
                } else {
                    game.status = 4;
                    resultIndex = -1;
                }
            } catch (Exception e) {
                game.status = 5;
                resultIndex = -1;
            }
        } catch (Throwable t) {
        }
        return resultIndex;
    }

    final boolean reserveCell() {
        if (unitSide < 19) {
            // An occupied cell still accepts a unit when the cell holds 35 or 36, or when side 5
            // or 15 is placed onto 19.
            if (game.occupancy[originY][originX] != 0 && (unitSide != 5 || game.tiles[originY][originX] != 19) && (unitSide != 15 || game.tiles[originY][originX] != 19) && game.tiles[originY][originX] != 35 && game.tiles[originY][originX] != 36) {
                game.status = 4;
                resultIndex = -1;
                return false;
            }

            if (!payCost()) {
                return false;
            }

            spanLength = 0;

            // Slots in use have a nonzero slotSpans entry. The scan takes the first free slot at
            // or after the side's base, and more than 50 steps means that side's range is full
            // (status 3).
            while (game.slotSpans[resultIndex + spanLength] != 0) {
                ++spanLength;
                if (spanLength >= 50) {
                    game.status = 3;
                    resultIndex = -1;
                    return false;
                }
            }

            resultIndex += spanLength;
            if ((unitSide != 5 && unitSide != 15) || game.tiles[originY][originX] != 19) {
                // The first claimTile call, with false, decides whether the tile can be taken.
                // Only then is it repeated with true. Sides 5 and 15 placed on a tile holding 19
                // skip claiming altogether.
                if (!game.claimTile(unitSide, (short) originX, (short) originY, false)) {
                    game.status = 4;
                    resultIndex = -1;
                    return false;
                }

                game.claimTile(unitSide, (short) originX, (short) originY, true);
                return true;
            }
        }
        return true;
    }

    final boolean payCost() {
        if (unitKind == 0) {
            if (game.stocks[5] >= 50) {
                game.status = 3;
                resultIndex = -1;
                return false;
            }

            if (game.stocks[0] < game.costPrimary[unitSide] || game.stocks[1] < game.costSecondary[unitSide]) {
                if (!game.building) {
                    game.status = 2;
                    resultIndex = -1;
                    return false;
                }
            }

            // While building is true, the cost is taken even when stocks fall short, so stocks can
            // go negative during level setup.
            game.stocks[0] -= game.costPrimary[unitSide];
            game.stocks[1] -= game.costSecondary[unitSide];
            // Kind 0 units use slots 1..50 and kind 1 units use 51..100. removeUnit2 reverses this
            // with the test slot <= 50. Other kinds leave resultIndex at 0.
            resultIndex = 1;
        } else if (unitKind == 1) {
            if (game.altStocks[5] >= 50) {
                game.status = 3;
                resultIndex = -1;
                return false;
            }
            if (game.altStocks[0] < game.costPrimary[unitSide] || game.altStocks[1] < game.costSecondary[unitSide]) {
                if (!game.building) {
                    game.status = 2;
                    resultIndex = -1;
                    return false;
                }
            }

            game.altStocks[0] -= game.costPrimary[unitSide];
            game.altStocks[1] -= game.costSecondary[unitSide];
            resultIndex = 51;
        }
        return true;
    }

    final boolean registerUnit() {
        if (unitSide < 19) {
            if (game.attachKind[unitSide] != 0) {
                game.slotFlag[resultIndex] = 0;
                cellIndex = findPath(unitKind, game.attachKind[unitSide], (byte) originX, (byte) originY, (byte) 1, resultIndex);
                if (cellIndex == -1) {
                    game.status = 3;
                    resultIndex = -1;
                    return false;
                }

                game.slotCell[resultIndex] = cellIndex;
                // The newly found cell heads its chain: -2 marks no next link and -1 marks no
                // previous link.
                game.linkNext[cellIndex] = -2;
                game.linkPrev[cellIndex] = -1;
            }
        } else if (unitSide == 19) {
            spanLength = 0;
            while (game.stationX[spanLength] != 0) {
                ++spanLength;
            }
            game.stationX[spanLength] = (byte) originX;
            game.stationY[spanLength] = (byte) originY;
        }
        return true;
    }

    final void markFootprint() {
        rowIndex2 = 0;
        while (rowIndex2 < game.footprintRows[unitSide]) {
            colIndex = 0;
            while (colIndex < game.footprintCols[unitSide]) {
                // The footprint is anchored so that the origin sits at offset (footprintDx,
                // footprintDy) inside it. Only the far edges are bounds-checked.
                targetX = originX - game.footprintDx[unitSide] + colIndex;
                targetY = originY - game.footprintDy[unitSide] + rowIndex2;
                if (targetX < game.width && targetY < game.height && game.footprints[unitSide][rowIndex2][colIndex] == 1) {
                    if (unitSide < 19) {
                        // Unit cells store the negated slot index. Cells of sides 19 and up store
                        // -101 and evict any positive occupant first.
                        game.occupancy[targetY][targetX] = (byte) -resultIndex;
                        if (game.tiles[targetY][targetX] != game.tiles[originY][originX] && game.tiles[targetY][targetX] > 0) {
                            game.tiles[targetY][targetX] = 0;
                        }
                    } else {
                        occupant = game.occupancy[targetY][targetX];
                        if (occupant > 0) {
                            removeUnit(occupant);
                        }

                        game.occupancy[targetY][this.targetX] = -101;
                    }
                }
                ++colIndex;
            }
            ++rowIndex2;
        }
    }

    final void addUnitRecord() {
        if (unitSide < 19) {
            game.slotOrder[resultIndex] = game.nextSlotId++;
            game.slotX[resultIndex] = (byte) originX;
            game.slotY[resultIndex] = (byte) originY;
            game.slotType[resultIndex] = unitSide;
            game.slotSide[resultIndex] = unitKind;
            game.slotSpans[resultIndex] = game.spanOf[unitSide];
            game.slotTarget[resultIndex] = -1;
            game.slotActive[resultIndex] = 1;
            game.slotMoved[resultIndex] = 0;
            if (unitKind == 0) {
                colIndex = 0;
            } else {
                colIndex = 50;
            }

            // Units are listed per 20x20 block. Example: origin (45, 63) lands in block column 2,
            // row 3.
            tileX = originX / 20;
            tileY = originY / 20;

            // Within a block list, kind 0 entries start at index 0 and kind 1 entries start at 50.
            // The first zero ends the used part.
            while (game.cellSlots[tileY][tileX][colIndex] != 0) {
                ++colIndex;
            }

            game.cellSlots[tileY][tileX][colIndex] = resultIndex;
            game.slotColumn[resultIndex] = (byte) tileX;
            game.slotRow[resultIndex] = (byte) tileY;
        }
    }

    final void removeUnit2(byte unitSlot2) {
        levelKind = 0;
        typeIndex = 0;
        loopRow = 0;
        loopCol = 0;
        scanIndex = 0;
        scanX = 0;
        scanY = 0;
        this.unitSlot2 = unitSlot2;
        try {
            if (this.unitSlot2 <= 50) {
                levelKind = 0;
            } else {
                levelKind = 1;
            }

            typeIndex = game.slotType[this.unitSlot2];
            game.tiles[game.slotY[this.unitSlot2]][game.slotX[this.unitSlot2]] = 0;
            loopRow = 0;

            while (loopRow < game.footprintRows[typeIndex]) {
                loopCol = 0;

                while (loopCol < game.footprintCols[typeIndex]) {
                    if (game.footprints[typeIndex][loopRow][loopCol] == 1) {
                        game.occupancy[game.slotY[this.unitSlot2] - game.footprintDy[typeIndex] + loopRow][game.slotX[this.unitSlot2] - game.footprintDx[typeIndex] + loopCol] = 0;
                    }
                    ++loopCol;
                }
                ++loopRow;
            }

            scanX = game.slotColumn[this.unitSlot2];
            scanY = game.slotRow[this.unitSlot2];
            updateCounts();
            removeFromCell();
            restoreTerrain();
        } catch (Exception e) {
        }
    }

    final void updateCounts() {
        // Counts and the loss message change only for units whose slotTarget is not negative.
        if (game.slotTarget[unitSlot2] >= 0) {
            if (unitSlot2 <= 50) {
                --game.stocks[5];
                if (game.slotType[unitSlot2] == 5) {
                    --game.stocks[2];
                } else if (game.slotType[unitSlot2] == 6) {
                    --game.stocks[3];
                }
                scanIndex = 0;
                textBuffer.delete(0, 300);
                message = textBuffer.append(labels[60 + game.slotType[unitSlot2]]).append(labels[33]).append(labels[68]).toString();
                active2 = true;
                messageType = 0;
                ++game.tallies[1][3];
            } else {
                --game.altStocks[5];
                if (game.slotType[unitSlot2] == 15) {
                    --game.altStocks[2];
                } else if (game.slotType[unitSlot2] == 16) {
                    --game.altStocks[3];
                }
                // This start index for the block-list search is set only when slotTarget >= 0.
                // Otherwise it stays 0 from the reset in removeUnit2.
                scanIndex = 50;
                ++game.tallies[0][3];
            }
        }
    }

    final void removeFromCell() {
        while (game.cellSlots[scanY][scanX][scanIndex] != unitSlot2) {
            ++scanIndex;
        }

        // Entries after the removed one are shifted left, copying up to and including the
        // terminating zero. The index guard stops the copy past 102.
        do {
            game.cellSlots[scanY][scanX][scanIndex] = game.cellSlots[scanY][scanX][scanIndex + 1];
            ++scanIndex;
            if (scanIndex > 102) {
                return;
            }
        } while (game.cellSlots[scanY][scanX][scanIndex] != 0);
    }

    final void restoreTerrain() {
        game.slotCell[unitSlot2] = 0;
        game.slotSpans[unitSlot2] = 0;
        game.slotType[unitSlot2] = 0;
        game.slotTarget[unitSlot2] = -1;
        if (typeIndex != 5 && typeIndex != 15) {
            if (game.footprintCols[typeIndex] >= 2) {
                // Calls to spawnUnit overwrite the shared spawn fields but leave unitSlot2 and
                // typeIndex alone. That is why slotX and slotY can still be read after the first
                // spawn.
                spawnUnit(levelKind, (byte) 35, game.slotX[unitSlot2], game.slotY[unitSlot2]);
            }

            if (game.footprintRows[typeIndex] >= 3) {
                // The second leftover piece goes two rows above the footprint's bottom edge.
                // Example: originY 30, dy 2, rows 4 gives row 30 - 2 + 2 = 30.
                spawnUnit(levelKind, (byte) 36, game.slotX[unitSlot2], game.slotY[unitSlot2] - game.footprintDy[typeIndex] + (game.footprintRows[typeIndex] - 2));
            }
        } else {
            spawnUnit(levelKind, (byte) 19, game.slotX[unitSlot2], game.slotY[unitSlot2]);
            // Piece 20 is placed to the left of 19 by its own footprint width.
            spawnUnit(levelKind, (byte) 20, game.slotX[unitSlot2] - game.footprintCols[20], game.slotY[unitSlot2]);
        }
    }

    final boolean removeEntry(int id, int extra, int skip) {
        boolean found = false;
        int scratchA = 0;
        int scratchB = 0;

        try {
            // Each of the first extra passes beyond sideList looks at side 4. The side equal to
            // skip is never searched.
            for(int sideIndex = 0; sideIndex < game.sideList.length + extra; ++sideIndex) {
                byte side;
                if (sideIndex < game.sideList.length) {
                    side = game.sideList[sideIndex];
                } else {
                    side = 4;
                }

                if (side != skip) {
                    int slot = 0;

                    while (slot < 20) {
                        if (game.queue[side][slot] == id) {
                            found = true;

                            // The queue is closed up from the match onward and its last entry is
                            // zeroed. Only the first match anywhere is removed.
                            while (slot < 20) {
                                if (slot < 19) {
                                    game.queue[side][slot] = game.queue[side][slot + 1];
                                } else {
                                    game.queue[side][slot] = 0;
                                }

                                ++slot;
                            }

                            // When the queue empties while its entry is the active one, the active
                            // entry is cleared and mode 3 falls back to 0.
                            if (game.queue[side][0] == 0 && game.activeEntry == game.entryIds[id]) {
                                if (game.mode == 3) {
                                    game.mode = 0;
                                }

                                game.activeEntry = 0;
                            }

                            game.entryIds[id] = 0;
                            return found;
                        }
                        ++slot;
                    }
                }
            }
        } catch (Exception e) {
        }

       return found;
    }

    final void startLevel(byte level) {
        indexU = 0;
        indexV = 0;
        indexW = 0;
        cellKind = 0;
        cellX3 = 0;
        cellValue = 0;
        indexX = 0;
        indexY = 0;
        bitsA = 0;
        bitsB = 0;
        cellColumn = 0;
        cellRow = 0;
        flagC = 0;
        bsSpare = 0;
        cellBand = 0;
        try {
            game.level = level;
             resetState2();
             clearTables();
             resetTables();
             loadGround();
             loadMap();
            // Width and height come from the loaded map, so the block counts must follow loadMap.
            // A dimension below 20 gives 0 blocks.
            game.tilesWide = (byte)(game.width / 20);
            game.tilesHigh = (byte)(game.height / 20);
            // building stays true during scanCells and resetLevel so that spawns made there are
            // not rejected for lack of stock.
            game.building = true;
            scanCells();
            if (!game.fixedView) {
                currentLevel = game.firstLevel;
                pieceType = 0;
            }

             resetLevel();
            if (!game.fixedView) {
                 drawGroups();
            }

            game.building = false;

            // This walks the view up until its centre line is above the map bottom. Example:
            // height 100, marginTop 10, viewSize 40, scrollTop 0: 0 + 10 + 20 < 100, so scrollTop
            // is not moved.
            while(game.scrollTop + game.marginTop + game.viewSize / 2 >= game.height) {
                --game.scrollTop;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    final void resetState2() {
        if (game.maxLevel < game.level) {
            game.maxLevel = game.level;
        }

        game.selectedItem = 0;
        game.scrollTop = 0;
        game.selected = -1;
        game.clickCount = 0;
        game.ticks = 0;
        game.pointsA = 0;
        game.pointsB = 0;
        game.pointsC = 0;
        game.shakeX = 0;
        game.activeEntry = 0;
        active = true;
        message = labels[35];
        game.mode = 0;
        game.timer = 0;
        indexW = 0;

        // tiles is cleared over occupancy's dimensions, so both arrays must be at least that size.
        while(indexW < game.occupancy.length) {
            indexV = 0;

            while(indexV < game.occupancy[0].length) {
                game.occupancy[indexW][indexV] = 0;
                game.tiles[indexW][indexV] = 0;
                // marks is written only when wantMarks or wantGrid is set.
                if (game.wantMarks || game.wantGrid) {
                    game.marks[indexW][indexV] = 0;
                }

                ++indexV;
            }

            ++indexW;
        }

        game.paused = false;
        game.muted = false;
        game.sfxOn = false;
        game.screenMode = 5;
    }

    final void clearTables() {
        indexU = 0;

        // The tables cover indices 0..101, which spans both slot ranges 1..50 and 51..100.
        while(indexU < 102) {
            game.cellBytes[indexU] = 0;
            game.counterU[indexU] = 0;
            game.counterE[indexU] = 0;
            game.counterG[indexU] = 0;
            game.unitStats[indexU] = 0;
            game.counterH[indexU] = 0;
            game.counterI[indexU] = 0;
            game.counterJ[indexU] = 0;
            game.counterK[indexU] = 0;
            game.counterL[indexU] = 0;
            game.counterM[indexU] = 0;
            game.counterD8[indexU] = 0;
            game.counterE6[indexU] = 0;
            game.counterN[indexU] = 0;
            game.counterO[indexU] = 0;
            game.counterF7[indexU] = 0;
            game.counterG6[indexU] = 0;
            game.counterP[indexU] = 0;
            game.counterQ[indexU] = 0;
            game.counterR[indexU] = 0;
            game.counterS[indexU] = 0;
            game.counterT[indexU] = 0;
            game.counterU[indexU] = 0;
            game.counterV[indexU] = 0;
            game.linkPrev[indexU] = 0;
            game.linkNext[indexU] = 0;
            game.palette[indexU] = 0;
            indexW = 0;

            while(indexW < 6) {
                indexV = 0;

                while(indexV < 6) {
                    game.cellTags[indexW][indexV][indexU] = 0;
                    ++indexV;
                }

                ++indexW;
            }

            ++indexU;
        }

    }
}
