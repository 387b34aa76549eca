import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    GameState game;
    final byte[] rowOffsets = LayoutTables.margins;
    final byte[] cellFlags = LayoutTables.flags;
    boolean active2 = true;
    Image frameImage;
    Image bufferImage;
    /**
     * Face 64, style 1 and size 8 are the MIDP proportional, bold and small font constants.
     */
    Font font = Font.getFont(64, 1, 8);
    final StringBuffer textBuffer = new StringBuffer(300);
    String[] labels = new String[98];
    byte nextAction;
    String priceText = "88.50 \u0440\u0443\u0431";
    /**
     * Each row lists the items of one popup stage, and drawPopup uses the row length as the item
     * count (except in stage 4), so stage must stay within 0..7.
     */
    byte[][] actionTable = {{20, 1, 4, 6}, {2, 0, 21}, {21, 22}, {14, 16, 17}, {23, 24, 25, 26, 27, 28},
            {7, 8, 9, 10, 4, 12, 13}, {0, 21}, {30, 31}};
    final short[] offsetX = IconTables.imageIndex;
    final short[] colOffsetX = IconTables.offsetX;
    final short[] colOffsetY = IconTables.offsetY;
    final short[] widths = IconTables.widths;
    final short[] cellWidths3 = IconTables.heights;
    final short[] cellHeights = IconTables.sourceX;
    final short[] padY = IconTables.sourceY;
    byte stage;
    byte cursor2;
    short contentHeight;
    int startX;
    int startY;
    int spanX;
    int spanY;
    final byte[] charClasses = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] lineX2 = {93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
    final byte[] lineY2 = {0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
    final byte[] lineColor = {1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};
    final byte[] speedTable = {0, 1, 0, 0, 126, 2, 125};
    final byte[] stepY2 = {0, 1, 0, 0, 0, 0, 0};
    final byte[] rangeTable = {2, 1, 1, 1, 1, 0, 0};
    final byte[] damageTable = {2, 1, 1, 127, 127, 127, 127};
    final byte[] cooldownTable = {2, 10, 1, 10, 10, 1, 11};
    short boardX;
    short unitStats;
    short cellX;
    short cellY;
    short boardW;
    short boardH;
    byte cellSize;
    byte cursorX;
    byte stepX;
    byte stepY;
    byte prevY;
    boolean redraw;
    int cellColor;
    int highlightColor;
    final byte[] sheetH = LayoutTables.widths;
    final byte[] glyphTable = LayoutTables.heights;
    final byte[] sheetF = LayoutTables.sourceX;
    final byte[] heightTable = LayoutTables.sourceY;
    int fileIndex;
    String currentLabel;
    int textX;
    int textY;
    byte align;
    boolean painting = false;
    final int[] rowScroll = new int[1];
    final int[] rowAlign = new int[1];
    short areaY;
    short areaHeight;
    boolean dirty = false;
    boolean centerText;
    boolean canMoveDown = false;
    boolean canMoveUp = false;
    int startLine;
    byte[] paramX = {0, 0, 0};
    byte[] paramY = {0, 0, 0};
    byte[] paramZ;
    boolean resultP = false;
    byte countSixth;
    short barWidth;
    short clipY;
    short areaWidth2;
    short areaHeight2;
    byte rowIndex = 0;
    short drawX3;
    short drawY2;
    short iconX;
    short iconY;
    short iconWidth;
    int cellX2 = 0;
    int cellY2 = 0;
    int shiftWidth = 0;
    int labelX;
    int labelY;
    int boxX;
    int boxY;
    short lastX;
    byte cursor;
    long lastTick;
    long startTime;
    long endTime;

    final void drawBottomBar(Graphics graphics) {
        startLine = -1;
        centerText = true;
        paintLines(graphics);
        areaY = (short) (clipY + cellWidths3[1] + 4);
        areaHeight = (short) (areaHeight2 - cellWidths3[1] - 16);
        labelY = clipY + areaHeight2 - game.statsA[3] - 6;
        // The down arrow sits 5 px left of drawX3 and the up arrow 5 px right of it. Both are
        // bottom-aligned using statsA[3] as the glyph height.
        if (canMoveDown) {
            labelX = drawX3 - 5;
            game.drawSprite(graphics, game.sprites[63], sheetF[21], heightTable[21], sheetH[21], glyphTable[21], 0, labelX, labelY, 20);
        }
        if (canMoveUp) {
            labelX = drawX3 + 5;
            game.drawSprite(graphics, game.sprites[63], sheetF[20], heightTable[20], sheetH[20], glyphTable[20], 0, labelX, labelY, 20);
        }
        graphics.setColor(0);
        graphics.setFont(font);
        drawText(graphics, labels[16], barWidth + 11, clipY + areaHeight2 - graphics.getFont().getHeight() - 0, 20);
    }

    final void drawMenuBox(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(barWidth, clipY, areaWidth2, areaHeight2);
        dirty = true;
        updateFontMetrics();
        iconWidth = 15;
        lastX = 9;
        cellX2 = barWidth + iconWidth - 1;
        cellY2 = clipY + lastX * 2;
        iconX = (short) (areaWidth2 - iconWidth * 2 - 0);
        iconY = (short) (lastX * 9);
        boxX = cellX2 + (areaWidth2 - iconWidth * 2) / 2 + 3;
        // boxY is measured from boxX, so the second value column starts a quarter of the inner
        // width plus 3 px past the first.
        boxY = boxX + (areaWidth2 - iconWidth * 2) / 4 + 3;
        // count how many rows fit into the visible area
        cursor = 1;
        // Stops on the first count that no longer fits. With areaHeight2 = 100 and lastX = 9 it
        // ends at cursor = 8, since 9 * (8 + 4) = 108 exceeds 100.
        while (areaHeight2 - (lastX * cursor + lastX * 4) >= 0) {
            cursor++;
        }
        // The content is iconY + 5 rows, that is 14 rows of lastX px. A positive remainder means
        // everything fits, so both scroll arrows are switched off.
        shiftWidth = areaHeight2 - (iconY + lastX * 5);
        if (shiftWidth > 0) {
            contentHeight = 1;
            canMoveUp = false;
            canMoveDown = false;
        } else {
            // Whole rows that can scroll. An overflow of 26 px with lastX = 9 gives 2, because
            // integer division drops the partial row.
            contentHeight = (short) (-shiftWidth / lastX);
        }
        // Shifts the rows up by the scroll offset before the clip is applied.
        cellY2 -= cursor2 * lastX;
        align = 0;
        graphics.setColor(755585);
        if (resultP) {
            currentLabel = labels[71];
        } else {
            currentLabel = labels[72];
        }
        showText(graphics, currentLabel, boxX, clipY + 5, align, true);
        // The clip is set after the title is drawn, so the title stays visible while the rows are
        // cut to the visible band. The clip is left in place for drawOptionRows.
        graphics.setClip(barWidth, clipY + lastX * 2, areaWidth2, lastX * cursor + 1);
    }

    final void drawOptionRows(Graphics graphics) {
        // Each of the three groups draws a header row (label 88 + i) and two value rows (labels 91
        // + 2i and 92 + 2i), advancing cellY2 by three rows. Labels 88..96 are used.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            graphics.drawRect(cellX2, cellY2, iconX, lastX);
            showText(graphics, labels[rowIndex + 88], boxX, cellY2 + 2, align, true);
            cellY2 += lastX;
            graphics.drawRect(cellX2, cellY2, iconX, lastX);
            showText(graphics, labels[rowIndex * 2 + 91], cellX2 + 2, cellY2 + 2, align, false);
            showText(graphics, "" + game.labels[0][rowIndex * 2], boxX + 2, cellY2 + 2, align, false);
            showText(graphics, "" + game.labels[1][rowIndex * 2], boxY + 2, cellY2 + 2, align, false);
            // The column dividers span both value rows of the group.
            graphics.drawLine(boxX, cellY2, boxX, cellY2 + lastX * 2);
            graphics.drawLine(boxY, cellY2, boxY, cellY2 + lastX * 2);
            cellY2 += lastX;
            graphics.drawRect(cellX2, cellY2, iconX, lastX);
            showText(graphics, labels[rowIndex * 2 + 1 + 91], cellX2 + 2, cellY2 + 2, align, false);
            showText(graphics, "" + game.labels[0][rowIndex * 2 + 1], boxX + 2, cellY2 + 2, align, false);
            showText(graphics, "" + game.labels[1][rowIndex * 2 + 1], boxY + 2, cellY2 + 2, align, false);
            cellY2 += lastX;
        }

    }

    final void drawBottomIcons(Graphics graphics) {
        labelY = clipY + areaHeight2 - game.statsA[3] - 6;
        if (canMoveDown) {
            labelX = drawX3 - 5;
            game.drawSprite(graphics, game.sprites[63], sheetF[21], heightTable[21], sheetH[21], glyphTable[21], 0, labelX, labelY, 20);
        }
        if (canMoveUp) {
            labelX = drawX3 + 5;
            game.drawSprite(graphics, game.sprites[63], sheetF[20], heightTable[20], sheetH[20], glyphTable[20], 0, labelX, labelY, 20);
        }
    }

    final void drawFooterText(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(font);
        textX = barWidth + 11;
        textY = clipY + areaHeight2 - graphics.getFont().getHeight() - 0;
        showText(graphics, labels[16], textX, textY, align, false);
    }

    final void drawPopup(Graphics graphics) {
        dirty = true;
        updateFontMetrics();
        if (stage == 4) {
            // Stage 4 shows one item per selected entry instead of the table row length.
            contentHeight = (short) (byte) (game.selected + 1);
        } else {
            contentHeight = (short) (byte) actionTable[stage].length;
        }
        iconY = 105;
        iconX = 90;
        // drawX3 is the horizontal centre of the 90 px wide popup.
        drawX3 = (short) (barWidth + areaWidth2 - 45);
        // drawY2 is taken before iconY grows by 5, so the text starts 5 px below the box top. The
        // box holds at most 7 items of 15 px, and 3 items are pushed down by (7 - 3) * 15 / 2 = 30
        // px.
        drawY2 = (short) (clipY + areaHeight2 - rowOffsets[4] - iconY);
        iconY += 5;
        cellX2 = barWidth + areaWidth2 - 90;
        cellY2 = clipY + areaHeight2 - rowOffsets[4] - iconY;
        graphics.setColor(0);
        graphics.fillRect(cellX2, cellY2, iconX, iconY);
        graphics.setColor(755585);
        graphics.drawRect(cellX2, cellY2, iconX - 1, iconY);
        // center the items vertically inside the popup
        drawY2 += (short) ((7 - contentHeight) * 15 >> 1);
    }

    final void drawPopupItems(Graphics graphics) {
        for (rowIndex = 0; rowIndex < contentHeight; rowIndex++) {
            formatMenuItem(rowIndex);
            textX = drawX3;
            textY = drawY2 + 15 * rowIndex;
            // In stage 7 both items share the second line, with row 0 10 px left of the centre and
            // row 1 10 px right of it.
            if (stage == 7) {
                textX += (rowIndex * 2 - 1) * 10;
                textY = drawY2 + 15;
            }
            if (rowIndex != cursor2) {
                align = 0;
            } else {
                // the selected item jitters slightly
                align = 1;
                // Masking then taking the remainder by 3 gives 0..2, so the selected item moves by
                // -1..+1 px on each axis every frame.
                textX = textX - 1 + (game.random.nextInt() & 0xf) % 3;
                textY = textY - 1 + (game.random.nextInt() & 0xf) % 3;
            }
            showText(graphics, textBuffer.toString(), textX, textY, align, true);
            if (stage == 7 && rowIndex == 0) {
                // Without a queued action, the first line shows the price from priceText, drawn 11
                // px higher, above the question.
                if (nextAction != -1) {
                    showText(graphics, labels[nextAction], drawX3, drawY2, 0, true);
                } else {
                    showText(graphics, new StringBuffer().append("\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c-").append(priceText).toString(), drawX3, drawY2 - 7 - 4, 0, true);
                    showText(graphics, "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0421\u041c\u0421?", drawX3, drawY2, 0, true);
                }
            }
        }
        drawSidebar((byte) 6);
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(bufferImage, game.gameX, game.gameY + game.scrollY, 20);
        drawCloseMark(graphics, 755585);
    }

    final void drawInfoBox(Graphics graphics) {
        align = 0;
        iconWidth = 5;
        iconX = (short) (areaWidth2 - iconWidth * 2);
        iconY = 60;
        cellX2 = game.gameX + iconWidth;
        // The box ends one pixel inside the top of the game area and extends upward by iconY.
        cellY2 = game.gameY + game.scrollY - iconY + 1;
        graphics.setColor(0);
        graphics.fillRect(cellX2, cellY2, iconX, iconY);
        graphics.setColor(755585);
        graphics.drawRect(cellX2, cellY2, iconX - 1, iconY);
        startLine = -1;
        centerText = true;
        paintLines(graphics);
        labelY = cellY2 + iconY - game.statsA[3] - 2;
        if (canMoveDown) {
            labelX = cellX2 + iconX - 25;
            game.drawSprite(graphics, game.sprites[64], game.statsB[3], game.statsC[3], game.statsD[3], game.statsA[3], 0, labelX, labelY, 20);
        }
        if (canMoveUp) {
            labelX = cellX2 + iconX - 15;
            game.drawSprite(graphics, game.sprites[64], game.statsB[2], game.statsC[2], game.statsD[2], game.statsA[2], 0, labelX, labelY, 20);
        }
        // device-specific build check
        if (!"mot220".equals("n128")) {
            // Right-aligns icons 5..7 with a 5 px margin and lifts them by the height of icon 5,
            // so they sit on the top edge of the box.
            cellX2 = cellX2 + iconX - widths[5] - widths[6] - widths[7] - 5;
            cellY2 -= cellWidths3[5];
            rowIndex = 5;
            while (rowIndex <= 7) {
                game.drawSprite(graphics, game.sprites[offsetX[rowIndex] + 80], cellHeights[rowIndex], padY[rowIndex], widths[rowIndex], cellWidths3[rowIndex], 0, cellX2 + colOffsetX[rowIndex], cellY2 + colOffsetY[rowIndex], 20);
                rowIndex++;
            }
        }
        drawSidebar((byte) 6);
        graphics.drawImage(bufferImage, game.gameX, game.gameY + game.scrollY, 20);
    }

    final void prepareBoard() {
        lastTick = (long) 0;
        startTime = (long) 0;
        endTime = (long) 0;
        try {
            game.phase = 2;
            redraw = true;
            // Uses two pixels per cell only when the doubled map fits in the area minus the frame
            // image height. Otherwise each cell is one pixel.
            if (game.mapWidth << 1 <= areaWidth2 && game.mapHeight << 1 <= areaHeight2 - frameImage.getHeight()) {
                cellSize = 2;
            } else {
                cellSize = 1;
            }
            boardX = (short) (game.gameX + 1);
            // Bottom-aligns the board above the rowOffsets[4] strip.
            unitStats = (short) (clipY + areaHeight2 - rowOffsets[4] - game.mapHeight * cellSize);
            boardW = (short) (game.mapWidth * cellSize);
            boardH = (short) (game.mapHeight * cellSize);
            // The cursor starts on the cell under the view anchor, panX + offX by panY + offY.
            // Setting stepY and prevY to the same cell makes the first erase hit it.
            cursorX = (byte) (game.panX + game.offX);
            stepX = (byte) (game.panY + game.offY);
            stepY = cursorX;
            prevY = stepX;
            game.mapOpen = true;
            // Blocks until the player confirms or cancels. The flags are cleared afterwards so the
            // keys that closed the map do not reach the game.
            runInputLoop();
            game.cmdCode = -1;
            game.cancel = false;
            game.confirm = false;
            game.keyFire = false;
            game.keyLeft = false;
            game.keyRight = false;
            game.keyUp = false;
            game.keyDown = false;
            game.flagQ = false;
            game.flagS = false;
            game.state = 5;
            active2 = true;
            game.phase = 0;
            System.gc();
        } catch (Exception ignored) {
        }

    }

    final void runInputLoop() {
        while (true) {
            startTime = System.currentTimeMillis();
            // Only one direction is handled per pass, in the order up, down, left, right. This
            // loop never clears those flags.
            if (game.keyUp) {
                if (stepX > 0) {
                    stepX--;
                }
            } else if (game.keyDown) {
                if (stepX < game.mapHeight - 1) {
                    stepX++;
                }
            } else if (game.keyLeft) {
                if (cursorX > 0) {
                    cursorX--;
                }
            } else if (game.keyRight) {
                if (cursorX < game.mapWidth - 1) {
                    cursorX++;
                }
            } else {
                // Cancel leaves the view unchanged, while fire or confirm recentres it.
                if (!game.keyFire && !game.confirm) {
                    if (game.cancel) {
                        game.cancel = false;
                        break;
                    }
                } else {
                    // move the view so that the chosen cell sits at the anchor, clamped to the map
                    game.keyFire = false;
                    game.confirm = false;
                    // The byte casts wrap values outside -128..127.
                    game.offX = (short) (byte) game.anchorX;
                    game.offY = (short) (byte) game.anchorY;
                    game.panX = (short) (byte) (cursorX - game.anchorX);
                    game.panY = (short) (byte) (stepX - game.anchorY);
                    // Clamping keeps panX + offX equal to cursorX. With mapWidth 40, columns 12,
                    // anchorX 5 and cursorX 38, panX of 33 is cut to 28 and offX becomes 12 + 38 -
                    // 40 = 10.
                    if (game.panX < 0) {
                        game.panX = 0;
                        game.offX = (short) cursorX;
                    }
                    if (game.panY < 0) {
                        game.panY = 0;
                        game.offY = (short) stepX;
                    }
                    if (game.panX > game.mapWidth - game.columns) {
                        game.panX = (short) (game.mapWidth - game.columns);
                        game.offX = (short) (game.columns + cursorX - game.mapWidth);
                    }
                    if (game.panY > game.mapHeight - game.rows) {
                        game.panY = (short) (game.mapHeight - game.rows);
                        game.offY = (short) (game.rows + stepX - game.mapHeight);
                    }
                    break;
                }
            }

            game.flagL = false;
            game.flagM = false;
            // A pending flag forces state 5 and drops the held movement and fire keys.
            if (game.pendingN) {
                game.pendingN = false;
                game.state = 5;
                game.fire = false;
                game.moveDown = false;
                game.keyUp = false;
                game.keyDown = false;
                game.keyLeft = false;
                game.keyRight = false;
            }

            game.tick();
            endTime = System.currentTimeMillis();
            lastTick = endTime - startTime;

            // keep each frame at about 15 ms
            try {
                // Sleeps for the rest of a 15 ms frame. A 10 ms tick sleeps 5 ms, a 15 ms tick
                // sleeps 0 ms, and a tick of 16 ms or more sleeps 1 ms.
                lastTick = (short) ((int) (15L - lastTick));
                if (lastTick < 0L || lastTick > 15L) {
                    lastTick = 1L;
                }

                Thread.sleep(lastTick);
            } catch (InterruptedException ignored) {
            }
        }

    }

    final void drawBoard(Graphics graphics) {
        int y;
        int x;
        // The full board is painted only after prepareBoard raises redraw. Later frames repaint
        // only the cursor cross.
        if (redraw) {
            graphics.setColor(755585);
            graphics.drawRect(boardX - 1, unitStats - 1, boardW + 1, boardH + 1);
            for (y = 0; y < boardH; y += cellSize) {
                for (x = 0; x < boardW; x += cellSize) {
                    // Converts the pixel offset back to a cell index.
                    cellX = (short) (x / cellSize);
                    cellY = (short) (y / cellSize);
                    chooseCellColor();
                    graphics.setColor(cellColor);
                    graphics.drawRect(boardX + x, unitStats + y, cellSize - 1, cellSize - 1);
                }
            }

            drawSidebar((byte) 6);
            graphics.drawImage(bufferImage, game.gameX, game.gameY + game.scrollY, 20);
            redraw = false;
        }

        // repaint the cells under the previous cursor cross; shifting by (cellSize - 1) scales by cellSize
        for (y = 0; y < 5; ++y) {
            // stepY and prevY hold the cross drawn last frame. y covers offsets -2..+2 on both
            // arms, and cells off the map are skipped.
            cellX = (short) stepY;
            cellY = (short) (prevY - 2 + y);
            if (cellX >= 0 && cellX < game.mapWidth && cellY >= 0 && cellY < game.mapHeight) {
                chooseCellColor();
                graphics.setColor(cellColor);
                graphics.drawRect(boardX + (stepY << cellSize - 1), unitStats + (prevY - 2 + y << cellSize - 1), cellSize - 1, cellSize - 1);
            }

            cellX = (short) (stepY - 2 + y);
            cellY = (short) prevY;
            if (cellX >= 0 && cellX < game.mapWidth && cellY >= 0 && cellY < game.mapHeight) {
                chooseCellColor();
                graphics.setColor(cellColor);
                graphics.drawRect(boardX + (stepY - 2 + y << cellSize - 1), unitStats + (prevY << cellSize - 1), cellSize - 1, cellSize - 1);
            }
        }

        drawCursor(graphics);
    }

    final void drawCursor(Graphics graphics) {
        // blink between two colours
        if (highlightColor == 64767) {
            highlightColor = 15204122;
        } else {
            highlightColor = 64767;
        }

        // Clips the 5-cell arms at the map edges. cursorX = 1 gives startX 0 and spanX 4, and with
        // mapWidth 20 and cursorX 18, spanX becomes 20 - 16 = 4.
        startX = cursorX - 2;
        startY = stepX - 2;
        spanX = 5;
        spanY = 5;
        if (startX < 0) {
            startX = 0;
            spanX = 5 - (2 - cursorX);
        }

        if (startY < 0) {
            startY = 0;
            spanY = 5 - (2 - stepX);
        }

        if (startX + 5 >= game.mapWidth) {
            spanX = game.mapWidth - startX;
        }

        if (startY + 5 >= game.mapHeight) {
            spanY = game.mapHeight - startY;
        }

        graphics.setColor(highlightColor);
        graphics.drawRect(boardX + (startX << cellSize - 1), unitStats + (stepX << cellSize - 1), spanX * cellSize - 1, cellSize - 1);
        graphics.drawRect(boardX + (cursorX << cellSize - 1), unitStats + (startY << cellSize - 1), cellSize - 1, spanY * cellSize - 1);
        // Records this cross so drawBoard can erase it next frame.
        stepY = cursorX;
        prevY = stepX;
    }

    final void chooseCellColor() {
        // Cells are indexed [row][column], so cellX and cellY must lie inside the map.
        byte cellType = game.cells[cellY][cellX];
        // Interior cells only, so all four neighbour reads stay in bounds.
        if (cellX > 0 && cellX < game.mapWidth - 1 && cellY > 0 && cellY < game.mapHeight - 1) {
            // a negative cell between two empty neighbours is drawn black unless flagged
            if (cellType != -101 && cellType < 0) {
                if (game.cells[cellY][cellX - 1] == 0 && game.cells[cellY][cellX + 1] == 0) {
                    cellColor = 0;
                    // A nonzero flag falls through, letting the type rules below pick the colour.
                    if (game.flags[cellY][cellX] == 0) {
                        return;
                    }
                }
                if (game.cells[cellY - 1][cellX] == 0 && game.cells[cellY + 1][cellX] == 0) {
                    cellColor = 0;
                    if (game.flags[cellY][cellX] == 0) {
                        return;
                    }
                }
            }
        }
        // A type outside every range below, such as 101 or -102, keeps cellColor from the previous
        // call.
        if (cellType == 0) {
            cellColor = 0;
            return;
        }
        // Types 1..50 are green, or white when their extraD entry equals a nonzero endRow, so
        // extraD needs at least 51 entries.
        if (cellType >= 1 && cellType <= 50) {
            cellColor = 65280;
            if (game.extraD[cellType] == game.endRow && game.endRow != 0) {
                cellColor = 16777215;
                return;
            }
        } else {
            if (cellType >= 51 && cellType <= 100) {
                cellColor = 16711680;
                return;
            }
            if (-cellType >= 1 && -cellType <= 50) {
                cellColor = 38144;
                return;
            }
            if (-cellType >= 51 && -cellType <= 100) {
                cellColor = 9764864;
                return;
            }
            if (cellType == -101) {
                cellColor = 9079434;
            }
        }
    }


}
