import javax.microedition.lcdui.Graphics;

/**
 * Draws the top bar and sidebar, handles key and touch input for the unit panels, and places and
 * removes map cells. Methods share fields as loop and draw state, so calls must not overlap.
 */
public final class GameEngine {
    GameState game;
    byte defaultCode = 102;
    final byte[] layoutOffsets = DataTables.layoutOffsets;
    final byte[] rowOffsets = DataTables.rowOffsets;
    final short[] cellWidths = DataTables.cellWidths;
    final byte[] cellTops = DataTables.cellTops;
    final byte[] cellWidths2 = DataTables.cellWidths2;
    final byte[] cellFlags = DataTables.cellFlags;
    boolean active = true;
    boolean active2 = true;
    boolean bonusFlag;
    String message = "";
    byte messageType;
    Graphics frameGraphics;
    Graphics graphics;
    final StringBuffer textBuffer = new StringBuffer(300);
    String[] labels = new String[98];
    final byte[] costTable = GameTables.costTable;
    final byte[] altCostTable = GameTables.altCostTable;
    byte stage;
    short unitStats;
    byte groupCount;
    byte subMode;
    byte maxSub;
    byte minSub;
    final byte[] sheetH = DataTables.sheetH;
    final byte[] glyphTable = DataTables.glyphTable;
    final byte[] sheetF = DataTables.sheetF;
    final byte[] heightTable = DataTables.heightTable;
    final short[] slotOffsets = DataTables.slotOffsets;
    String currentLabel;
    boolean centered;
    int phase;
    short actionCode;
    byte[] blockA;
    byte[] blockB;
    byte[] bestX;
    byte[] bestY;
    byte[] blockE;
    byte[] blockF;
    byte[] blockG;
    byte[] blockH;
    short barWidth;
    short areaWidth2;
    int drawX2;
    int drawY;
    int drawW;
    int drawH;
    byte loopIndex3;
    byte lastAction;
    byte bestResult = -1;
    int cellX = 0;
    int cellY = 0;
    byte radius;
    byte dx;
    byte dy;
    boolean found;
    byte gridX;
    byte gridY;
    byte searchMode;
    byte kind;
    byte startX;
    byte startY;
    byte range;
    byte flagC = 0;
    byte bsSpare;
    byte cellBand;
    byte charIndex2;

    final void drawTopBar() {
    	int x = 0, y = 0;
        this.frameGraphics.setColor(0);
        this.frameGraphics.fillRect(0, 0, this.game.screenWidth, this.rowOffsets[0]);
        this.frameGraphics.setColor(755585);
        this.frameGraphics.drawLine(0, this.rowOffsets[0] - 1, this.barWidth + this.game.screenWidth, this.rowOffsets[0] - 1);
        int index = 6;
        while (index <= 7) {
            // Icons 6 and 7 divide the offset by 1 and 2, placing them at screenWidth + offset and
            // screenWidth + offset / 2. With an offset of -40 that is 40 and 20 pixels in from the
            // right edge.
            this.game.drawSprite(this.frameGraphics, this.game.iconBytes[63], this.sheetF[index], this.heightTable[index], this.sheetH[index], this.glyphTable[index], 0, this.game.screenWidth + this.layoutOffsets[2] / (index - 5), 2, 20);
            index++;
        }
        // Highlight a counter once it reaches its limit
        if (this.game.stats[4] >= 50) {
            // The highlight is filled before the icon so the icon draws over it. The limit of 50
            // matches the one checked in onSlotSelected.
            this.frameGraphics.setColor(6687232);
            this.frameGraphics.fillRect(4, this.rowOffsets[2] - 1, 12, 8);
        }
        this.game.drawSprite(this.frameGraphics, this.game.iconBytes[63], this.sheetF[18], this.heightTable[18], this.sheetH[18], this.glyphTable[18], 0, 5, 2, 20);
        if (this.game.stats[5] >= 50) {
            this.frameGraphics.setColor(6687232);
            this.frameGraphics.fillRect(this.layoutOffsets[1] + 5 - 1, this.rowOffsets[2] - 1, 12, 8);
        }
        this.game.drawSprite(this.frameGraphics, this.game.iconBytes[63], this.sheetF[19], this.heightTable[19], this.sheetH[19], this.glyphTable[19], 0, this.layoutOffsets[1] + 5, 2, 20);
        showText(this.frameGraphics, Integer.toString(this.game.stats[4]), 13, this.rowOffsets[2], 1, false);
        showText(this.frameGraphics, Integer.toString(this.game.stats[5]), this.layoutOffsets[1] + 17, this.rowOffsets[2], 1, false);
        showText(this.frameGraphics, Integer.toString(this.game.stats[0]), this.areaWidth2 + this.layoutOffsets[2] + 10, this.rowOffsets[2], 1, false);
        showText(this.frameGraphics, Integer.toString(this.game.stats[1]), this.areaWidth2 + (this.layoutOffsets[2] >> 1) + 8, this.rowOffsets[2], 1, false);
        // Marks the top bar as drawn until something sets active again.
        this.active = false;
    }

    final void drawSidebar(byte code) {
        this.drawX2 = 0;
        this.drawY = 0;
        this.drawW = 0;
        this.drawH = 0;
        this.loopIndex3 = 0;
        drawGrid();
        if (this.bonusFlag) {
            this.graphics.setColor(6687232);
            this.graphics.fillRect(0, 1, this.areaWidth2, this.cellTops[1] - 1);
        }
        // Slot buttons start 27 pixels left of the area's centre and step right by
        // layoutOffsets[10].
        this.drawX2 = (this.areaWidth2 >> 1) - 27;
        this.loopIndex3 = 0;
        while (this.loopIndex3 < this.game.slots.length) {
            if (this.game.slots[this.loopIndex3] == this.game.selected) {
                this.graphics.setColor(8716288);
            } else if (this.game.slotCounts[this.game.slots[this.loopIndex3]][0] != 0) {
                this.graphics.setColor(24158);
            } else {
                this.graphics.setColor(0);
            }
            // The fill is one pixel wider and taller than the outline because drawRect covers
            // width + 1 by height + 1 pixels.
            this.graphics.fillRect(this.drawX2, this.rowOffsets[10], this.layoutOffsets[11] + 1, this.rowOffsets[11] + 1);
            this.graphics.setColor(755585);
            this.graphics.drawRect(this.drawX2, this.rowOffsets[10], this.layoutOffsets[11], this.rowOffsets[11]);
            showText(this.graphics, Integer.toString(this.game.slots[this.loopIndex3]), this.drawX2 + 4, this.rowOffsets[6], 1, true);
            this.drawX2 += this.layoutOffsets[10];
            this.loopIndex3++;
        }
        // This compares by reference, so only that exact label instance suppresses the message
        // line.
        if (this.message != this.labels[29]) {
            showText(this.graphics, this.message, this.layoutOffsets[5], this.rowOffsets[5], 1, false);
        }
        drawActionLabels(code);
        this.game.prevMode = this.game.mode;
        this.active2 = false;
        // Both flags are one-shot: the sidebar stays as drawn until a handler sets active2 again.
        this.bonusFlag = false;
    }

    final void drawGrid() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.game.screenWidth, this.rowOffsets[4]);
        this.loopIndex3 = 0;
        while (this.loopIndex3 <= 2) {
            this.drawX2 = this.cellWidths[this.loopIndex3];
            this.drawY = this.cellTops[this.loopIndex3];
            this.drawW = this.cellWidths2[this.loopIndex3];
            this.drawH = this.cellFlags[this.loopIndex3];
            // The third panel is skipped entirely in stage 6.
            if (this.loopIndex3 != 2 || this.stage != 6) {
                // The panel named by layoutOffsets[8] is only outlined, stretched to areaWidth2 +
                // 1. The one named by layoutOffsets[9] is pinned to the right edge.
                if (this.loopIndex3 == this.layoutOffsets[8]) {
                    this.drawW = this.areaWidth2 + 1;
                } else {
                    if (this.loopIndex3 == this.layoutOffsets[9]) {
                        this.drawX2 = this.game.screenWidth - this.drawW;
                    }
                    this.graphics.setColor(15677);
                    this.graphics.fillRect(this.drawX2, this.drawY, this.drawW, this.drawH);
                }
                this.graphics.setColor(755585);
                this.graphics.drawRect(this.drawX2, this.drawY, this.drawW, this.drawH);
            }
            this.loopIndex3++;
        }
    }

    final void drawActionLabels(byte code) {
        this.centered = true;
        // Codes other than -1 and 6 leave currentLabel from the previous call, so the last drawn
        // text is repeated.
        if (code == -1) {
            if (this.game.selectedTab == 2) {
                this.currentLabel = this.labels[17];
            } else if (this.game.mode != 2) {
                if (this.game.mode != 1) {
                    if (this.game.mode == 4) {
                        this.currentLabel = this.labels[32];
                    } else {
                        this.currentLabel = this.labels[39];
                    }
                } else {
                    this.currentLabel = this.labels[6];
                }
            } else {
                this.currentLabel = this.labels[6];
            }
        } else if (code == 6) {
            if (this.stage == 6) {
                this.currentLabel = this.labels[29];
            } else {
                this.currentLabel = this.labels[6];
            }
        }
        showText(this.graphics, this.currentLabel, this.areaWidth2 - this.layoutOffsets[7], this.rowOffsets[6], 1, true);
        if (code == -1) {
            if (this.game.selectedTab != 2) {
                if (this.game.mode != 2) {
                    if (this.game.mode != 1) {
                        this.currentLabel = this.labels[38];
                    } else {
                        this.currentLabel = this.labels[16];
                    }
                } else {
                    this.currentLabel = this.labels[16];
                }
            } else {
                this.currentLabel = this.labels[16];
            }
        } else if (code == 6) {
            this.currentLabel = this.labels[16];
        }
        showText(this.graphics, this.currentLabel, this.layoutOffsets[6], this.rowOffsets[6], 1, true);
    }

    final void drawText(Graphics graphics, String text, int x, int y, int align) {
        drawShadowedString(graphics, text, x, y + 0, align);
    }

    final void updateState() {
        this.lastAction = 0;
        block: {
            try {
                Thread.yield();
                // busy is incremented on every exit, including exceptions. Input is skipped only
                // on the call that finds it at exactly 1.
                if (this.game.busy == 1) {
                    break block;
                }
                this.game.repeatDelayA = 10;
                this.game.repeatDelayB = 10;
                // Only one key is handled per call, with up, down, plus and minus in that
                // priority. subMode stays within minSub..maxSub.
                if (this.game.keyUp) {
                    if (this.subMode > this.minSub) {
                        this.subMode--;
                    }
                } else if (this.game.keyDown) {
                    if (this.subMode < this.maxSub) {
                        this.subMode++;
                    }
                } else if (this.game.keyPlus) {
                    raiseValue();
                } else if (this.game.keyMinus) {
                    lowerValue();
                }
                // A unit with no health left drops back to mode 0 before dispatch, so
                // dispatchInput then only clears the touch or press flags.
                if (this.game.unitHealth[this.game.current] <= 0) {
                    this.game.mode = 0;
                    this.game.current = 0;
                }
                dispatchInput();
            } catch (Exception ex) {
                this.game.busy++;
                return;
            } catch (Throwable err) {
                this.game.busy++;
                throw err;
            }
            this.game.busy++;
            return;
        }
        this.game.busy++;
    }

    final void raiseValue() {
        if (this.game.mode == 2) {
            // Mode 2 keeps the value within 0..maxValue. In mode 1, bonus stays within 0..9, and
            // unit values are capped by limitA for type 2 or limitB for type 3. Other unit types
            // are not raised.
            if (this.game.unitValue[this.game.current] < this.game.maxValue) {
                this.game.unitValue[this.game.current]++;
                return;
            }
            return;
        }
        if (this.game.mode == 1) {
            if (this.subMode == 1) {
                if (this.game.bonus < 9) {
                    this.game.bonus++;
                    return;
                }
                return;
            }
            if (this.subMode == 0 || this.subMode == 4) {
                if (this.game.unitValue[this.game.current] < this.game.limitA && this.game.unitType[this.game.current] == 2 || this.game.unitValue[this.game.current] < this.game.limitB && this.game.unitType[this.game.current] == 3) {
                    this.game.unitValue[this.game.current]++;
                }
            }
        }
    }

    final void lowerValue() {
        if (this.game.mode == 2) {
            // The floors at 0 mirror the caps in raiseValue.
            if (this.game.unitValue[this.game.current] > 0) {
                this.game.unitValue[this.game.current]--;
                return;
            }
            return;
        }
        if (this.game.mode == 1) {
            if (this.subMode == 1) {
                if (this.game.bonus > 0) {
                    this.game.bonus--;
                    return;
                }
                return;
            }
            if (this.subMode == 0 || this.subMode == 4) {
                if (this.game.unitValue[this.game.current] > 0) {
                    this.game.unitValue[this.game.current]--;
                }
            }
        }
    }

    final void onSlotSelected() {
        if (this.subMode <= 1) {
            // The action opens in mode 4 if its entry is unoccupied, or if the side 0 count plus
            // reserve stays under 50. Otherwise the limit message is shown over the red strip.
            if (this.game.occupied[this.game.actionIds[this.game.unitValue[this.game.current]]] == 0) {
                this.game.mode = 4;
                this.game.current = this.game.actionIds[this.game.unitValue[this.game.current]];
                return;
            } else if (this.game.stats[4] + this.game.reserve < 50) {
                this.game.mode = 4;
                this.game.current = this.game.actionIds[this.game.unitValue[this.game.current]];
                return;
            } else {
                this.message = this.labels[70];
                this.active2 = true;
                this.bonusFlag = true;
                return;
            }
        }
        if (this.subMode == 2) {
            this.game.mode = 0;
            this.game.current = 0;
            if (this.game.selected != 0) {
                this.game.mode = 3;
                return;
            }
            return;
        }
        if (this.subMode == 3) {
            // Map the chosen action to its help text index
            this.lastAction = this.game.actionIds[this.game.unitValue[this.game.current]];
            if (this.lastAction == 1) {
                this.actionCode = 21;
            } else if (this.lastAction == 2) {
                this.actionCode = 24;
            } else if (this.lastAction == 3) {
                this.actionCode = 25;
            } else if (this.lastAction == 5) {
                this.actionCode = 22;
            } else if (this.lastAction == 6) {
                this.actionCode = 23;
            } else if (this.lastAction == 7) {
                this.actionCode = 27;
            } else if (this.lastAction == 4) {
                this.actionCode = 26;
            }
            runLoop((byte) 2, (byte) -2);
        }
    }

    final void handleUnitAction() {
        if (this.game.unitType[this.game.current] == 2) {
            // Unit types other than 2 and 3 keep their previous choice.
            this.game.unitChoice[this.game.current] = this.game.choiceA[this.game.unitValue[this.game.current]];
        } else if (this.game.unitType[this.game.current] == 3) {
            this.game.unitChoice[this.game.current] = this.game.choiceB[this.game.unitValue[this.game.current]];
        }
        if (this.subMode <= 2) {
            // A rank above 1 adds one to the shared bonus itself, not only to this unit's score.
            if (this.game.unitRank[this.game.current] > 1) {
                this.game.bonus++;
            }
            this.game.unitScore[this.game.current] = this.game.bonus;
            this.game.mode = 0;
            this.game.current = 0;
            if (this.game.selected != 0 || this.game.pending != 0) {
                this.game.mode = 3;
                return;
            }
            return;
        }
        if (this.subMode == 3) {
            this.game.mode = 0;
            // The score must be cleared before current is reset to 0, or unit 0's score would be
            // cleared instead.
            this.game.unitScore[this.game.current] = 0;
            this.game.current = 0;
            if (this.game.selected != 0 || this.game.pending != 0) {
                this.game.mode = 3;
                return;
            }
            return;
        }
        if (this.subMode == 4) {
            this.lastAction = this.game.unitChoice[this.game.current];
            if (this.lastAction == 0) {
                this.actionCode = 28;
            } else if (this.lastAction == 1) {
                this.actionCode = 29;
            } else if (this.lastAction == 2) {
                this.actionCode = 30;
            } else if (this.lastAction == 3) {
                this.actionCode = 31;
            } else if (this.lastAction == 4) {
                this.actionCode = 32;
            }
            runLoop((byte) 2, (byte) -2);
        }
    }

    final void dispatchInput() {
        if (!this.game.touchA && !this.game.touchB) {
            // Without a touch, a press acts as back. Mode 2 or 1 returns to mode 0, or to mode 3
            // while a slot is selected (or pending, in mode 1).
            if (this.game.pressed) {
                this.game.pressed = false;
                if (this.game.mode == 2) {
                    this.game.mode = 0;
                    this.game.current = 0;
                    if (this.game.selected != 0) {
                        this.game.mode = 3;
                        return;
                    }
                    return;
                }
                if (this.game.mode == 1) {
                    this.game.mode = 0;
                    this.game.current = 0;
                    if (this.game.selected != 0 || this.game.pending != 0) {
                        this.game.mode = 3;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Touch flags are consumed before acting, so one tap is handled only once.
        this.game.touchA = false;
        this.game.touchB = false;
        if (this.game.mode == 2) {
            onSlotSelected();
        } else if (this.game.mode == 1) {
            handleUnitAction();
        }
    }

    /**
     * Reserves a free slot for side searchMode, then places it on the nearest free map cell around
     * (startX, startY). Returns the slot number, or -1 when nothing could be placed.
     */
    final byte findPath(byte searchMode, byte kind, byte startX, byte startY, byte range, byte limit) {
        this.bestResult = -1;
        this.cellX = 0;
        this.cellY = 0;
        this.radius = 0;
        this.dx = 0;
        this.dy = 0;
        this.found = false;
        this.gridX = 0;
        this.gridY = 0;
        this.searchMode = searchMode;
        this.kind = kind;
        this.startX = startX;
        this.startY = startY;
        this.range = range;
        block: {
            try {
                try {
                    if (prepareSearch()) {
                        // Widen the square around the start until a free cell is taken
                        this.radius = 1;
                        // This ends only when visitCell returns false. That happens after one cell
                        // is placed, or once a coordinate falls off the map. Occupied cells return
                        // true and the square keeps growing. Each pass rescans the smaller square,
                        // whose cells are already taken.
                        while (true) {
                            this.dy = 0;
                            while (this.dy < this.radius) {
                                this.dx = 0;
                                while (this.dx < this.radius) {
                                    if (this.searchMode == 0) {
                                        this.cellX = this.startX + this.dx;
                                        this.cellY = this.startY + this.dy;
                                    } else if (this.searchMode == 1) {
                                        this.cellX = this.startX - this.dx;
                                        this.cellY = this.startY - this.dy;
                                    }
                                    // A coordinate that runs off one edge is mirrored to the other
                                    // side of the start. If both sides are off the map, visitCell
                                    // fails the search with -1.
                                    if (this.cellX < 0) {
                                        this.cellX = this.startX + this.dx;
                                    }
                                    if (this.cellY < 0) {
                                        this.cellY = this.startY + this.dy;
                                    }
                                    if (this.cellX >= this.game.mapWidth) {
                                        this.cellX = this.startX - this.dx;
                                    }
                                    if (this.cellY >= this.game.mapHeight) {
                                        this.cellY = this.startY - this.dy;
                                    }
                                    if (!visitCell()) {
                                        int unused1 = 0;
                                        break block;
                                    }
                                    this.dx++;
                                }
                                this.dy++;
                            }
                            this.radius++;
                        }
                    }
                    int unused2 = 0;
                } catch (Exception ex) {
                    this.bestResult = -1;
                }
            } catch (Throwable err) {
            }
        }
        // This counts only a successful placement outside freeMode. Failures and exceptions leave
        // bestResult at -1.
        if (this.bestResult > 0 && !this.game.freeMode) {
            this.game.counters[this.searchMode][0]++;
        }
        return this.bestResult;
    }

    final boolean prepareSearch() {
        if (this.searchMode == 0) {
            this.bestResult = 1;
        } else if (this.searchMode == 1) {
            // Side 1 is refused once its count reaches 50. In freeMode costs are neither checked
            // nor deducted.
            if (this.game.resources[4] >= 50) {
                this.bestResult = -1;
                return false;
            }
            if (!this.game.freeMode) {
                if (this.game.resources[0] < this.game.woodCost[this.kind]) {
                    this.bestResult = -1;
                    return false;
                }
                if (this.game.resources[1] < this.game.stoneCost[this.kind]) {
                    this.bestResult = -1;
                    return false;
                }
                this.game.resources[0] -= this.game.woodCost[this.kind];
                this.game.resources[1] -= this.game.stoneCost[this.kind];
            }
            this.bestResult = 51;
        }
        // Find the first unused slot in this side's range of 51 entries
        this.found = false;
        // radius is borrowed here as the slot index. findPath sets it back to 1 before the square
        // search starts.
        this.radius = this.bestResult;
        // Side 0 scans slots 1 through 51 and side 1 scans 51 through 101. A slot counts as free
        // only when its status is exactly 0, so one marked -1 by removeUnit is not picked here.
        while (this.radius <= this.bestResult + 50) {
            if (this.game.cellStatus[this.radius] == 0) {
                this.found = true;
                this.bestResult = this.radius;
                break;
            }
            this.radius++;
        }
        if (!this.found) {
            this.bestResult = -1;
            return false;
        }
        return true;
    }

    final boolean visitCell() {
        if (this.cellX < 0 || this.cellX >= this.game.mapWidth || this.cellY < 0 || this.cellY >= this.game.mapHeight) {
            this.bestResult = -1;
            return false;
        }
        if (this.game.occupancy[this.cellY][this.cellX] != 0) {
            return true;
        }
        // occupancy stores the slot number and 0 means empty, which is why slot numbering starts
        // at 1.
        this.game.cellIds[this.bestResult] = this.game.nextId++;
        this.game.cellKind[this.bestResult] = this.kind;
        this.game.cellColumn[this.bestResult] = (byte) this.cellX;
        this.game.cellRow[this.bestResult] = (byte) this.cellY;
        this.game.cellRange[this.bestResult] = this.range;
        this.game.occupancy[this.cellY][this.cellX] = this.bestResult;
        this.game.cellStatus[this.bestResult] = this.game.startStatus[this.kind];
        this.game.cellDisplay[this.bestResult] = this.game.cellStatus[this.bestResult];
        this.game.cellProgress[this.bestResult] = 0;
        this.game.cellLevel[this.bestResult] = 1;
        this.game.cellBonus[this.bestResult] = 0;
        this.game.cellTimer[this.bestResult] = -3;
        // The & 255 keeps the random value non-negative before the modulo. For example, a low byte
        // of 200 with seedRange 6 gives 200 % 6 = 2, so the seed is seedBase + 2.
        this.game.cellSeed[this.bestResult] = (byte) (this.game.seedBase + ((this.game.random.nextInt() & 255) % this.game.seedRange[this.kind]));
        this.game.cellHealth[this.bestResult] = 1057;
        this.game.cellAge[this.bestResult] = 0;
        this.game.cellMove[this.bestResult] = 0;
        this.game.cellSpeed[this.bestResult] = 0;
        this.game.cellTagA[this.bestResult] = 0;
        this.game.cellTagB[this.bestResult] = 0;
        this.game.cellTagC[this.bestResult] = 1;
        this.game.cellTagD[this.bestResult] = 0;
        this.game.cellCountA[this.bestResult] = 0;
        this.game.cellCountB[this.bestResult] = 0;
        this.game.cellDirX[this.bestResult] = 0;
        this.game.cellDirY[this.bestResult] = -1;
        this.game.cellPhase[this.bestResult] = 0;
        // The map is split into 20-cell blocks, so column 45 falls in block 2.
        this.gridX = (byte) (this.game.cellColumn[this.bestResult] / 20);
        this.gridY = (byte) (this.game.cellRow[this.bestResult] / 20);
        this.game.placeCell(this.bestResult, this.gridX, this.gridY);
        this.game.cellGridX[this.bestResult] = this.gridX;
        this.game.cellGridY[this.bestResult] = this.gridY;
        // Every path returns false, so the search in findPath stops after this one placement.
        if (this.searchMode == 0) {
            // stats[4] is the side 0 count shown in the top bar and checked against 50 in
            // onSlotSelected. resources[4] is the side 1 count capped at 50 in prepareSearch.
            this.game.stats[4]++;
            if (this.game.hasBonus[this.game.cellKind[this.bestResult]] != 0) {
                this.message = this.labels[this.game.cellKind[this.bestResult] + 40];
                this.active2 = true;
                this.messageType = 0;
                return false;
            }
            return false;
        } else if (this.searchMode != 1) {
            return false;
        } else {
            this.game.resources[4]++;
            return false;
        }
    }

    /**
     * Slot 0 means none and returns false, as does any exception. Clearing the pending selection
     * first keeps mode 3 from pointing at a removed slot.
     */
    final boolean removeUnit(byte slot) {
    	int unused1 = 0;
        boolean removed = false;
		try {
			if (slot != 0) {
			    if (this.game.pending == slot && this.game.mode == 3) {
			        this.game.pending = 0;
			        this.game.selected = 0;
			        this.game.mode = 0;
			    }
			    this.game.cellStatus[slot] = -1;
			    this.game.cellProgress[slot] = 0;
			    removeEntry(slot, 1, -1);
			    this.game.releaseCell(slot, this.game.cellGridX[slot], this.game.cellGridY[slot]);
			    removed = true;
			    return true;
			}
		} catch (Exception ex) {
			return removed;
		} catch (Throwable err) {
			return removed;
		}
        int unused2 = 0;
		return false;
    }
}
