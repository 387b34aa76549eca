import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import midlettocoreletlib.rms.RecordStore;

public final class GameEngine {
    protected static final int MAX_LINE_CHARS = 70;
    /**
     * CLASS_LETTER and CLASS_DIGIT are glyph table numbers. Each gives the glyphRanges row and,
     * multiplied by lineStep, the source y in the font image.
     */
    protected static final int CLASS_DIGIT = 1;
    protected static final int CLASS_LETTER = 0;
    protected static final int END_AND_LEFT_BASELINE = 20;
    protected static final int SEQ_TOUCH = 2;
    protected static final int LETTER_START = 0x410;
    protected static final int DIGIT_START = 0x30;
    protected static final int SEQ_DONE = 3;
    protected static final int END_AND_JUSTIFY_CENTER = 2;
    /**
     * SEQ_HIDDEN is kept in rowAlign, while SEQ_MOVING, SEQ_TOUCH and SEQ_DONE are kept in
     * rowState. drawRows skips hidden rows and draws only moving or touched ones.
     */
    protected static final int SEQ_HIDDEN = 0;
    protected static final int SEQ_MOVING = 1;
    protected static final int SEQ_VISIBLE = 1;

    GameState game;
    /**
     * Number of slot entries written to aow2 on a full save.
     */
    byte slotCount = 102;
    byte defaultCode = 102;
    boolean busy;
    final byte[] cellFlags = GameData.cellFlags;
    String[] labels = new String[98];
    final byte[] charClasses = {0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    final byte[] glyphTable = GameData.glyphTable;
    /**
     * Each row holds glyph start x positions: glyph i spans glyphRanges[t][i] to glyphRanges[t][i
     * + 1]. A table therefore needs one more entry than its highest index.
     */
    final short[][] glyphRanges = GameData.glyphRanges;

    boolean canMoveDown = false;
    boolean canMoveUp = false;

    boolean painting = false;

    byte optionByte = 0;
    byte worldByte1 = 0;
    byte worldByte2 = 0;
    int worldRecord = 2147000000;
    byte[] worldSlots1 = {0, 0, 0};
    byte[] worldSlots10 = {0, 0, 0};
    byte worldByte7 = 0;
    byte worldByte8 = 0;
    byte[] worldSlots2 = {-1, -1, -1};
    byte[] worldSlots3 = {0, 0, 0};
    byte[] worldSlots4 = {-1, -1, -1};
    byte[] worldSlots5 = {-1, -1, -1};
    byte[] worldSlots6 = {0, 0, 0};
    int[] worldRecords1 = {2147000000, 2147000000, 2147000000};
    byte[] worldSlots7 = {-1, -1, -1};
    byte[] worldSlots8 = {0, 0, 0};
    byte[] worldSlots9 = {0, 0, 0};
    int[] worldRecords2 = {2147000000, 2147000000, 2147000000};
    int[] worldRecords3 = {2147000000, 2147000000, 2147000000};
    int[] worldRecords4 = {2147000000, 2147000000, 2147000000};
    byte[] worldTable1;
    byte[] worldTable2;
    byte[] worldTable3;
    byte[] worldTable4;
    byte[] worldTable5;
    byte[] worldTable6;
    byte[] worldTable7;
    int[] worldPairs1;
    int[] worldPairs2;
    byte[] worldTable8;
    byte[] worldTable9;
    byte[] worldTable10;
    byte[] worldTable11;
    byte[] worldTable12;
    byte[] worldTable13;
    byte worldByte3 = 0;
    boolean worldFlag1 = false;
    boolean worldFlag2 = false;
    byte worldByte9;
    byte worldByte10;
    byte worldByte4;
    byte worldByte5;
    byte worldByte6 = -1;
    byte auxByte1;
    byte auxByte2;
    byte auxByte3;

    // Record "aow0" is always written; "aow1" and "aow2" only on a full save
    final boolean saveState(boolean full) {
        boolean retVal = false;
        System.gc();

        save: {
        try {
            try {
                // Each store is deleted before it is reopened, so addRecord leaves it holding one
                // record instead of appending to old ones. A failed delete is swallowed by the
                // catch below.
                if(RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore("aow0");
                }

                if(full) {
                    if(RecordStore.listRecordStores() != null) {
                        RecordStore.deleteRecordStore("aow1");
                    }

                    if(RecordStore.listRecordStores() != null) {
                        RecordStore.deleteRecordStore("aow2");
                    }
                }
                
            } 
            catch(Exception e) {
            }

            RecordStore recordStore;

            try {
                recordStore = RecordStore.openRecordStore("aow0", true);
            }
            catch(Exception e) {
                // Leaves retVal false and jumps to the settings step after the block.
                break save;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The aow0 layout is 5 bytes: byte, boolean, byte, byte, byte. Reordering these writes
            // changes the stored format.
            dataOutputStream.writeByte(this.game.settingsByte1);
            dataOutputStream.writeBoolean(this.game.settingsFlag);
            dataOutputStream.writeByte(this.game.settingsByte2);
            dataOutputStream.writeByte(this.optionByte);
            dataOutputStream.writeByte(this.game.settingsByte3);
            
            recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            recordStore.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            retVal = true;
            if(full) {
                // A full save reports true only once aow2 has been added. Any failure before that
                // returns false, even though aow0, and maybe aow1, are already stored.
                retVal = false;
                try {
                    recordStore = RecordStore.openRecordStore("aow1", true);
                }
                catch(Exception e) { 
                    break save;
                }
                
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // aow1 starts with 12 fixed bytes: four one-byte values, then two ints.
                dataOutputStream.writeByte(this.game.progressByte1);
                dataOutputStream.writeBoolean(busy);
                dataOutputStream.writeByte(this.game.progressByte2);
                dataOutputStream.writeByte(this.game.progressByte3);
                dataOutputStream.writeInt(this.game.progressInt1);
                dataOutputStream.writeInt(this.game.progressInt2);
                
                // Each index writes four bytes. progressShorts2 must be at least as long as
                // progressShorts1, and below, progressInts[1] at least as long as progressInts[0]
                // (eight bytes per index).
                for(int i = 0; i < this.game.progressShorts1.length; ++i) {
                    dataOutputStream.writeShort(this.game.progressShorts1[i]);
                    dataOutputStream.writeShort(this.game.progressShorts2[i]);
                }
                
                for(int i = 0; i < this.game.progressInts[0].length; ++i) {
                    dataOutputStream.writeInt(this.game.progressInts[0][i]);
                    dataOutputStream.writeInt(this.game.progressInts[1][i]);
                }
                
                dataOutputStream.writeShort(this.game.progressShort1);
                dataOutputStream.writeShort(this.game.progressShort2);
                dataOutputStream.writeShort(this.game.progressShort3);
                dataOutputStream.writeShort(this.game.progressShort4);
                // write(byte[]) stores the whole array with no length prefix. The record size
                // therefore follows the current array lengths, and reading it back depends on the
                // same lengths.
                dataOutputStream.write(this.game.progressData1);
                dataOutputStream.write(this.game.progressData2);
                dataOutputStream.write(this.game.progressData3);
                dataOutputStream.write(this.game.progressData4);
                dataOutputStream.write(this.game.progressData5);
                dataOutputStream.write(this.game.progressData6);
                dataOutputStream.write(this.game.progressData7);
                dataOutputStream.write(this.game.progressData8);
                dataOutputStream.write(this.game.progressData9);
                dataOutputStream.write(this.game.progressData10);
                dataOutputStream.write(this.game.progressData11);
                dataOutputStream.write(this.game.progressData12);
                dataOutputStream.write(this.game.progressData13);
                dataOutputStream.write(this.game.progressData14);
                dataOutputStream.write(this.game.progressData15);
                dataOutputStream.write(this.game.progressData16);
                dataOutputStream.write(this.game.progressData17);
                dataOutputStream.write(this.game.progressData18);
                dataOutputStream.write(this.game.progressData19);
                dataOutputStream.write(this.game.progressData20);
                dataOutputStream.write(this.game.progressData21);
                dataOutputStream.write(this.game.progressData22);
                dataOutputStream.write(this.game.progressData23);
                dataOutputStream.write(this.game.progressData24);
                dataOutputStream.write(this.game.progressData25);
                dataOutputStream.write(this.game.progressData26);
                dataOutputStream.write(this.game.progressData27);
                dataOutputStream.write(this.game.progressData28);
                dataOutputStream.write(this.game.progressData29);
                dataOutputStream.write(this.game.progressData30);
                dataOutputStream.write(this.game.progressData31);
                dataOutputStream.write(this.game.progressData32);
                dataOutputStream.write(this.game.progressData33);
                dataOutputStream.write(this.game.progressData34);
                dataOutputStream.write(this.game.progressData35);
                dataOutputStream.write(this.game.progressData36);
                dataOutputStream.write(this.game.progressData37);
                dataOutputStream.write(this.game.progressData38);
                dataOutputStream.write(this.game.progressData39);
                dataOutputStream.write(this.game.progressData40);
                dataOutputStream.write(this.game.progressData41);
                dataOutputStream.write(this.game.progressData42);
                dataOutputStream.write(this.game.progressData43);
                dataOutputStream.write(this.game.progressData44);
                dataOutputStream.write(this.game.progressData45);
                dataOutputStream.write(this.game.progressData46);
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                recordStore.closeRecordStore();
                byteArrayOutputStream.close();
                dataOutputStream.close();
            
                try {
                    recordStore = RecordStore.openRecordStore("aow2", true);
                }
                catch(Exception e) {
                    break save;
                }
            
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            
                // Each slot writes ten bytes, so the default slotCount of 102 gives 1020 bytes.
                // Every slotData array needs at least slotCount entries.
                for(int k = 0; k < this.slotCount; ++k) {
                    dataOutputStream.writeShort(this.game.slotData1[k]);
                    dataOutputStream.writeShort(this.game.slotData2[k]);
                    dataOutputStream.writeShort(this.game.slotData3[k]);
                    dataOutputStream.writeInt(this.game.slotData4[k]);
                }
            
                dataOutputStream.write(this.game.worldData1);
                dataOutputStream.write(this.game.worldData2);
                dataOutputStream.write(this.game.worldData3);
                dataOutputStream.write(this.game.worldData4);
                dataOutputStream.write(this.game.worldData5);
                dataOutputStream.write(this.game.worldData6);
                dataOutputStream.write(this.game.worldData7);
                dataOutputStream.write(this.game.worldData8);
                dataOutputStream.write(this.game.worldData9);
                dataOutputStream.write(this.game.worldData10);
                dataOutputStream.write(this.game.worldData11);
                dataOutputStream.write(this.game.worldData12);
                dataOutputStream.write(this.game.worldData13);
                dataOutputStream.write(this.game.worldData14);
                dataOutputStream.write(this.game.worldData15);
                dataOutputStream.writeByte(this.worldByte1);
                dataOutputStream.writeByte(this.worldByte2);
                dataOutputStream.writeInt(this.worldRecord);
                dataOutputStream.write(this.worldSlots1);
                dataOutputStream.write(this.worldSlots2);
                dataOutputStream.write(this.worldSlots3);
                dataOutputStream.write(this.worldSlots4);
                dataOutputStream.write(this.worldSlots5);
                dataOutputStream.write(this.worldSlots6);
                dataOutputStream.write(this.worldSlots7);
                dataOutputStream.write(this.worldSlots8);
                dataOutputStream.write(this.worldSlots9);
                // The worldTable arrays and worldPairs1/worldPairs2 start out null. A full save
                // before they are assigned throws, and the method returns false.
                dataOutputStream.write(this.worldTable1);
                dataOutputStream.write(this.worldTable2);
                dataOutputStream.write(this.worldTable3);
                dataOutputStream.write(this.worldTable4);
                dataOutputStream.write(this.worldTable5);
                dataOutputStream.write(this.worldTable6);
                dataOutputStream.write(this.worldTable7);
                dataOutputStream.write(this.worldTable8);
                dataOutputStream.write(this.worldTable9);
                dataOutputStream.write(this.worldTable10);
                dataOutputStream.write(this.worldTable11);
                dataOutputStream.write(this.worldTable12);
                dataOutputStream.write(this.worldTable13);
                dataOutputStream.writeByte(this.game.worldMarker);
                dataOutputStream.writeByte(this.worldByte3);
                dataOutputStream.writeByte(this.worldByte4);
                dataOutputStream.writeByte(this.worldByte5);
                dataOutputStream.write(this.worldSlots10);
                dataOutputStream.writeByte(this.worldByte6);
            
                // worldPairs2 must be at least as long as worldPairs1, and each index writes eight
                // bytes.
                for(int k = 0; k < this.worldPairs1.length; ++k){
                    dataOutputStream.writeInt(this.worldPairs1[k]);
                    dataOutputStream.writeInt(this.worldPairs2[k]);
                }
            
                // Each index writes sixteen bytes, or 48 with the initial three-element arrays.
                // The other three arrays must be as long as worldRecords1.
                for(int k = 0; k < this.worldRecords1.length; ++k){
                    dataOutputStream.writeInt(this.worldRecords1[k]);
                    dataOutputStream.writeInt(this.worldRecords2[k]);
                    dataOutputStream.writeInt(this.worldRecords3[k]);
                    dataOutputStream.writeInt(this.worldRecords4[k]);
                }
            
                for(int k = 0; k < this.game.worldBlocks.length; ++k){
                    dataOutputStream.write(this.game.worldBlocks[k]);
                }
            
                dataOutputStream.writeByte(this.worldByte7);
                dataOutputStream.writeByte(this.worldByte8);
                dataOutputStream.writeBoolean(this.worldFlag1);
                dataOutputStream.writeBoolean(this.worldFlag2);
                dataOutputStream.writeByte(this.worldByte9);
                dataOutputStream.writeByte(this.worldByte10);
                dataOutputStream.writeByte(123);
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                recordStore.closeRecordStore();
                byteArrayOutputStream.close();
                dataOutputStream.close();
                retVal = true;
            }
        }
        catch(Throwable e) {
        }
        }

        // This runs whether or not the save succeeded. aow0 holds the value settingsByte2 had
        // before this assignment.
        if(this.game.settingsFlag) {
            this.game.settingsByte2 = 5;
        }

        System.gc();
        return retVal;
    }

    byte lineStep;
    String currentLabel;
    byte[] bitmapData;
    int textX;
    int lineTop;
    int textY;
    int lineStart;
    int lineLength = 0;
    int direction = 1;
    int lineCount2 = 0;
    byte align;
    boolean centered;
    boolean wrapped;

    int glyphAdvance;
    int penX;
    int phase;
    int charIndex;
    int firstRow;
    int endRow;
    int rowOffsetY;
    
    byte currentRow = 0;
    private static final int MAX_LINES = 1;

    // Per-row layout state of the single-line text renderer
    final byte[][] charIndices = new byte[MAX_LINES][MAX_LINE_CHARS];
    final byte[][] tableIndices = new byte[MAX_LINES][MAX_LINE_CHARS];
    final int[] charCounts = new int[MAX_LINES];
    final int[] rowWidths = new int[MAX_LINES];
    final int[] rowY = new int[MAX_LINES];
    final int[] rowX = new int[MAX_LINES];
    final int[] rowBottom = new int[MAX_LINES];
    final int[] rowScroll = new int[MAX_LINES];
    final int[] rowAlign = new int[MAX_LINES];
    final int[] rowState = new int[MAX_LINES];
    final byte[] scratch = new byte[MAX_LINES];
    final boolean[] rowCentered = new boolean[MAX_LINES];
    final boolean[] rowWrapped = new boolean[MAX_LINES];

    short barWidth;
    short areaWidth2;
    char currentChar;
    byte charIndex2;
    byte charTable;
    
    final void layoutRows() {
        try {
            this.rowY[this.currentRow] = this.textY;
            this.rowX[this.currentRow] = this.textX;
            this.rowBottom[this.currentRow] = this.lineTop;
            
            // -1 selects the default right edge
            if(this.rowBottom[this.currentRow] == -1) {
                this.rowBottom[this.currentRow] = this.barWidth + this.areaWidth2;
            }
            
            this.rowAlign[this.currentRow] = this.direction;
            this.rowState[this.currentRow] = this.lineCount2;
            this.charCounts[this.currentRow] = this.lineLength;
            this.rowWidths[this.currentRow] = 0;
            this.rowScroll[this.currentRow] = 0;
            this.scratch[this.currentRow] = this.align;
            this.rowWrapped[this.currentRow] = this.wrapped;
            this.rowCentered[this.currentRow] = this.centered;
            
            // In painting mode the text comes from bitmapData, each byte read as 0-255; otherwise
            // it comes from currentLabel. The count is cut at the end of the source: a length of
            // 10 with lineStart 4 gives 6 characters.
            if(this.painting) {
                if(this.lineStart + this.lineLength >= this.bitmapData.length) {
                    this.charCounts[this.currentRow] = this.bitmapData.length - this.lineStart;
                }
            }
            else if(this.lineStart + this.lineLength >= this.currentLabel.length()) {
                this.charCounts[this.currentRow] = this.currentLabel.length() - this.lineStart;
            }
            
            // charCounts must not exceed MAX_LINE_CHARS (70). A longer row throws in the index
            // arrays, and the catch leaves it half laid out with a partial width.
            for(int j = 0; j < this.charCounts[this.currentRow]; ++j) {
                if(this.painting) {
                    this.currentChar = (char)(this.bitmapData[this.lineStart + j] & 255);
                }
                else {
                    this.currentChar = this.currentLabel.charAt(this.lineStart + j);
                }
                
                classifyChar();
                
                tableIndices[currentRow][j] = charTable;
                charIndices[currentRow][j] = charIndex2;
                // The width includes a one-pixel gap, matching the penX step in drawRows. Ranges
                // 10 and 14 add 5.
                rowWidths[currentRow] += glyphRanges[tableIndices[currentRow][j]][1 + charIndices[currentRow][j]] - glyphRanges[tableIndices[currentRow][j]][charIndices[currentRow][j]] + 1;
            }
            
            if(this.rowCentered[this.currentRow]) {
                // Centres the row on rowX: a 41-pixel row moves left by 20 - 1 = 19.
                this.rowX[this.currentRow] -= (this.rowWidths[this.currentRow] >> 1) - 1;
            }
            
            if(this.rowAlign[this.currentRow] == END_AND_JUSTIFY_CENTER) {
                // A scrolling row starts with its left edge at rowBottom: rowX 10 and rowBottom
                // 176 give a scroll of 166.
                this.rowScroll[this.currentRow] = this.rowBottom[this.currentRow] - this.rowX[this.currentRow];
            }
        }
        catch(Exception e) { }
    }
    
    final void drawRows(Graphics graphics) {
        try {
            // row 100 means every row
            if(this.currentRow == 100) {
                this.firstRow = 0;
                // endRow 1 equals MAX_LINES, so "every row" covers only row 0.
                this.endRow = 1;
            }
            else {
                this.firstRow = this.currentRow;
                this.endRow = this.currentRow + 1;
            }
            
            for(this.phase = this.firstRow; this.phase < this.endRow; ++this.phase) {
                if(this.rowAlign[this.phase] != SEQ_HIDDEN) {
                    this.penX = 0;
                    // Each table spans lineStep image rows, and two tables make a band. Each align
                    // step therefore moves the source down 2 * lineStep: with lineStep 8, align 1
                    // reads from y 16.
                    this.rowOffsetY = this.scratch[this.phase] * this.lineStep * 2;
                    
                    if(this.rowState[this.phase] == SEQ_MOVING || this.rowState[this.phase] == SEQ_TOUCH) {
                        
                        if(this.rowAlign[this.phase] == END_AND_JUSTIFY_CENTER && this.rowState[this.phase] != SEQ_TOUCH) {
                            // The row scrolls 3 pixels left per call, while SEQ_TOUCH keeps it
                            // still.
                            this.rowScroll[this.phase] -= 3;
                            
                            // Once the right end passes rowX, a wrapped row restarts from
                            // rowBottom. Otherwise it becomes SEQ_DONE and is not drawn from the
                            // next call on.
                            if(this.rowScroll[this.phase] + this.rowWidths[this.phase] <= 0) {
                                if(this.rowWrapped[this.phase]) {
                                    this.rowScroll[this.phase] = this.rowBottom[this.phase] - this.rowX[this.phase];
                                }
                                else {
                                    this.rowState[this.phase] = SEQ_DONE;
                                }
                            }
                        }
                        
                        for(this.charIndex = 0; this.charIndex < this.charCounts[this.phase]; ++this.charIndex) {
                            // This is the advance without the gap; the gap is added to penX below.
                            this.glyphAdvance = (short)(this.glyphRanges[tableIndices[this.phase][this.charIndex]][1 + charIndices[this.phase][this.charIndex]] - this.glyphRanges[tableIndices[this.phase][this.charIndex]][charIndices[this.phase][this.charIndex]]);
                            // Anchor 20 equals Graphics.TOP | Graphics.LEFT.
                            this.game.drawRegion(graphics, this.game.images[64], this.glyphRanges[tableIndices[this.phase][this.charIndex]][charIndices[this.phase][this.charIndex]], this.lineStep * tableIndices[this.phase][this.charIndex] + this.rowOffsetY, this.glyphAdvance, this.lineStep, 0, this.rowScroll[this.phase] + this.rowX[this.phase] + this.penX, this.rowY[this.phase], 20);
                            this.penX += this.glyphAdvance + 1;
                        }
                    }
                }
            }
        }
        catch(Exception e) { }
    }

    final void showText(Graphics graphics, String string, int x, int y, int justify, boolean justifyCenter) {
        this.currentRow = 0;
        this.lineTop = this.barWidth + this.areaWidth2;
        this.direction = SEQ_VISIBLE;
        // rowState 1 is SEQ_MOVING, so drawRows draws the row. direction 1 is not
        // END_AND_JUSTIFY_CENTER, so the text stays still.
        this.lineCount2 = 1;
        this.currentLabel = string;
        this.textX = x;
        this.textY = y;
        this.align = (byte)justify;
        this.centered = justifyCenter;

        // In painting mode, lineStart and lineLength stay as the caller set them, and the
        // characters come from bitmapData rather than from string.
        if(!this.painting) {
            this.lineStart = 0;
            // string must not be null unless painting, since length() is called outside any try.
            this.lineLength = this.currentLabel.length();

        }

        this.currentRow = 0;
        // -1 makes layoutRows use barWidth + areaWidth2 as the right edge.
        this.lineTop = -1;
        this.direction = SEQ_VISIBLE;
        layoutRows();
        drawRows(graphics);
        // Hides row 0 again, so a later drawRows draws nothing until the row is laid out anew.
        this.rowAlign[0] = SEQ_HIDDEN;
    }

    // Maps currentChar to a glyph table (charTable) and an index in it (charIndex2)
    final void classifyChar() {

        // Cyrillic capitals U+0410-U+042F and small letters U+0430-U+044F share indices 0-31, so
        // case does not change the glyph.
        if(this.currentChar >= LETTER_START && this.currentChar <= 1071) {
            this.charTable = CLASS_LETTER;
            this.charIndex2 = (byte)(this.currentChar - LETTER_START);
            return;
        }
        else if(this.currentChar >= '\u0430' && this.currentChar <= '\u044F') {
            this.charTable = CLASS_LETTER;
            this.charIndex2 = (byte)(this.currentChar - '\u0430');
            return;
        }
        else if(this.currentChar >= DIGIT_START && this.currentChar <= 57) {
            this.charTable = CLASS_DIGIT;
            this.charIndex2 = (byte)(this.currentChar - 48);
            return;
        }
        else if(this.currentChar >= 65 && this.currentChar <= 90) {
            this.charTable = CLASS_LETTER;
            this.charIndex2 = 0;
            return;
        }
        else if(this.currentChar >= 97 && this.currentChar <= 122) {
            this.charTable = CLASS_LETTER;
            this.charIndex2 = 0;
            return;
        }
        else if(this.currentChar >= 192 && this.currentChar <= 223) {
            this.charTable = CLASS_LETTER;
            this.charIndex2 = (byte)(this.currentChar - 192);
            return;
        }
        else if(this.currentChar >= 224 && this.currentChar <= 255) {
            this.charTable = CLASS_LETTER;
            this.charIndex2 = (byte)(this.currentChar - 224);
            return;
        }
        else {
            // Any character not listed falls back to index 10, the space glyph. The digit table
            // needs 36 ranges, because index 34 reads entry 35.
            this.charTable = CLASS_DIGIT;
            this.charIndex2 = 10;
            if(this.currentChar == 32) {
                this.charIndex2 = 10;
                return;
            }
            else if(this.currentChar == 46) {
                this.charIndex2 = 11;
                return;
            }
            else if(this.currentChar == 44) {
                this.charIndex2 = 12;
                return;
            }
            else if(this.currentChar == 58) {
                this.charIndex2 = 13;
                return;
            }
            else if(this.currentChar == 59) {
                this.charIndex2 = 14;
                return;
            }
            else if(this.currentChar == 33) {
                this.charIndex2 = 15;
                return;
            }
            else if(this.currentChar == 63) {
                this.charIndex2 = 16;
                return;
            }
            else if(this.currentChar == 37) {
                this.charIndex2 = 17;
                return;
            }
            else if(this.currentChar == 45 || this.currentChar == 150 || this.currentChar == 151 || this.currentChar == 173) {
                this.charIndex2 = 18;
                return;
            }
            else if(this.currentChar == 43) {
                this.charIndex2 = 19;
                return;
            }
            else if(this.currentChar == 47) {
                // END_AND_LEFT_BASELINE is used here only for its value, 20.
                this.charIndex2 = END_AND_LEFT_BASELINE;
                return;
            }
            else if(this.currentChar == 91) {
                this.charIndex2 = 21;
                return;
            }
            else if(this.currentChar == 93) {
                this.charIndex2 = 22;
                return;
            }
            else if(this.currentChar == 40) {
                this.charIndex2 = 23;
                return;
            }
            else if(this.currentChar == 41) {
                this.charIndex2 = 24;
                return;
            }
            else if(this.currentChar == 39 || this.currentChar == 96 || this.currentChar == 145 || this.currentChar == 146) {
                this.charIndex2 = 25;
                return;
            }
            else if(this.currentChar == 34) {
                this.charIndex2 = 26;
                return;
            }
            else if(this.currentChar == 164) {
                this.charIndex2 = 31;
                return;
            }
            else if(this.currentChar == 166) {
                this.charIndex2 = 27;
                return;
            }
            else if(this.currentChar == 167) {
                this.charIndex2 = 28;
                return;
            }
            else if(this.currentChar == 176) {
                this.charIndex2 = 29;
                return;
            }
            else if(this.currentChar == 177) {
                this.charIndex2 = 30;
                return;
            }
            else if(this.currentChar == 42) {
                this.charIndex2 = 32;
                return;
            }
            else if(this.currentChar == 35) {
                this.charIndex2 = 33;
                return;
            }
            else if(this.currentChar == 64) {
                this.charIndex2 = 34;
            }
            return;
        }
    }

    byte[] bigBuffer;
    short sectionStart;
    short sectionLength;
    short headerSize;
    short[] lineOffsets;
    short lineCount;
    short areaWidth;
    short areaHeight;
    short actionCode;
    short defaultHeight;
    byte linesPerPage;
    byte lineGap;

    int lineWidth;
    int lineEnd2;
    int breakPos;
    int scanPos;
    int lineStartPos;
    int byteValue;
    int charWidth;
    boolean breakPending;

    // Reads the section table of bigBuffer and wraps the section selected by actionCode
    final void parseHeader() {
        try {
            // Byte 2 holds the entry count n, and each entry takes 4 bytes from offset 3. With n =
            // 5 the header is 3 + 5 * 4 = 23 bytes. Section offsets count from the end of the
            // header.
            this.headerSize = (short)(3 + ((this.bigBuffer[2] & 255) << 2));
            // Entry bytes 0-1 hold a big-endian offset. The two parts share no bits, so ^ acts as
            // |. Bytes 0x01, 0x2C give 300, so with a 23-byte header the section starts at 323.
            // Results above 32767 turn negative in the short cast.
            this.sectionStart = (short)(this.headerSize + ((this.bigBuffer[3 + (this.actionCode << 2)] & 255) << 8 ^ this.bigBuffer[3 + (this.actionCode << 2) + 1] & 255));
            // actionCode is not checked against n. An entry past the buffer end throws, and the
            // catch below keeps whatever fields were already set.
            this.sectionLength = (short)((this.bigBuffer[3 + (this.actionCode << 2) + 2] & 255) << 8 ^ this.bigBuffer[3 + (this.actionCode << 2) + 3] & 255);
            this.lineCount = 0;
            wrapText(0, this.areaWidth, this.sectionStart, this.sectionLength);
            // The end of the section is stored after the last line start, so line i spans
            // lineOffsets[i] up to lineOffsets[i + 1]. lineOffsets therefore needs one slot more
            // than the number of lines.
            this.lineOffsets[this.lineCount] = (short)(this.sectionStart + this.sectionLength);
            ++this.lineCount;
            // With areaHeight 100, lineStep 12 and lineGap 3 this gives 6 lines per page. A result
            // of 0 makes the division below throw, which skips the scroll flags.
            this.linesPerPage = (byte)(this.areaHeight / (this.lineStep + this.lineGap));
            // The page count is rounded up, and lineCount here already includes the end entry.
            // With 14 entries and 6 per page it gives 2, then 3 after the remainder check. The
            // byte cast wraps counts above 127.
            this.defaultHeight = (short)((byte)(this.lineCount / this.linesPerPage));
            
            if(this.lineCount % this.linesPerPage > 0) {
                this.defaultHeight = (short)(this.defaultHeight + 1);
            }
            
            this.canMoveUp = false;
            
            // canMoveDown is only ever set here, never cleared, so a one-page text keeps the value
            // from an earlier call.
            if(this.defaultHeight > 1) {
                this.canMoveDown = true;
            }
        } 
        catch(Exception e) {
        }
    }

    // Splits bigBuffer[textStart, textStart + textLen) into lines no wider than areaWidth,
    // storing each line's start offset in lineOffsets
    private void wrapText(int lc, int areaWidth, int textStart, int textLen) {
        this.lineCount = 0;
        this.lineWidth = 0;
        this.scanPos = textStart;
        this.breakPos = this.scanPos;
        this.lineStartPos = this.scanPos;
        this.lineEnd2 = textStart + textLen;
        this.breakPending = false;
        while(this.scanPos < this.lineEnd2) {
            this.byteValue = this.bigBuffer[this.scanPos] & 0xFF;
            this.charWidth = measureChar((char)this.byteValue);
            
            // Spaces and line breaks are left out of the fit test and added at the bottom of the
            // loop, so a trailing space never pushes a line over areaWidth.
            if(this.byteValue != 32 && this.byteValue != 13 && this.byteValue != 10) {
                this.lineWidth += this.charWidth;
            }
            
            // A break point sits one past a space, CR, LF, '!', ',', '-', ':', ';' or '?', so
            // punctuation stays on the line it ends. Break points are taken only while the line
            // still fits.
            if(this.lineWidth <= areaWidth && (this.byteValue == 32 || this.byteValue == 10 || this.byteValue == 13 || this.byteValue == 33 || this.byteValue == 44 || this.byteValue == 45 || this.byteValue == 58 || this.byteValue == 59 || this.byteValue == 63 || this.scanPos == this.lineEnd2 - 1)) {
                this.breakPos = this.scanPos + 1;
                this.breakPending = false;
                
                // CR or LF ends the line at once, and the break byte stays in the line just ended.
                if(this.byteValue == 10 || this.byteValue == 13) {
                    this.breakPending = true;
                }
            }
            
            if(this.lineWidth > areaWidth || this.scanPos == this.lineEnd2 - 1 || this.breakPending) {
                if(this.breakPos - this.lineStartPos > 0) {
                    this.lineOffsets[this.lineCount] = (short)this.lineStartPos;
                    ++this.lineCount;
                }
                else if(this.scanPos - this.lineStartPos > 0 && this.lineStartPos == this.breakPos) {
                    this.breakPos = this.scanPos;
                    this.lineOffsets[this.lineCount] = (short)this.lineStartPos;
                    ++this.lineCount;
                }
            }
            
            ++this.scanPos;
            
            // Scanning restarts at the last break point, so bytes past it are measured again for
            // the next line. byteValue and charWidth are cleared so the step below adds nothing
            // for the abandoned byte.
            if(this.lineWidth > areaWidth || this.breakPending) {
                this.lineWidth = 0;
                this.scanPos = this.breakPos;
                this.lineStartPos = this.scanPos;
                this.breakPending = false;
                this.byteValue = 0;
                this.charWidth = 0;
            }
            
            if(this.byteValue == 32 || this.byteValue == 13 || this.byteValue == 10) {
                this.lineWidth += this.charWidth;
            }
        }
    }
}
