/*
 * Runs one game screen on behalf of GameState. At start it loads the bundled tables, strings,
 * images and text. Each frame it runs a scripted opponent, and it also runs the blocking menu and
 * map loops, places and removes units and structures, draws menu panels and bitmap text, and saves
 * and restores progress in three record stores. Every call to update runs the effect checks, the
 * level sequence, the three build tracks, squad timers and squad records, in that order. Helpers
 * exchange data through shared fields such as loopIndex, patternSpan and tempA rather than
 * parameters, so calling one out of turn changes its result. saveState and restoreSave must handle
 * the same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import midlettocoreletlib.lcdui.Display;
import midlettocoreletlib.rms.RecordStore;

public final class GameEngine {

    /**
     * Owning screen whose state this class drives.
     * Shared game state back-reference.
     */
    GameState game;
    /**
     * Length of the first group of per-slot arrays allocated in initGame.
     * This is the loop bound for the per-slot records read in restoreSave.
     * Number of slot entries written to aow2 on a full save.
     */
    byte slotCount = 102;
    /**
     * Length of the second group of per-slot arrays allocated in initGame.
     * This bounds the rebuild of placed structures in restoreSave.
     */
    byte buildingSlotCount = 102;
    /**
     * Written as the second byte of the aow1 record. When restoreSave reads it back as true, the
     * level is started fresh instead of the rest of the save being loaded, and the flag is then
     * cleared.
     */
    boolean busy;
    /**
     * Horizontal offsets for the top and bottom bars. Entries 1, 2, 5, 6, 7, 10 and 11 position
     * icons, counters, soft-key labels and queue boxes. Entries 8 and 9 hold panel numbers that
     * drawGrid compares its loop index against.
     */
    final byte[] layoutOffsets = DataTables.layoutOffsets;
    /** Bar heights; [0] is the top bar and [4] the bottom bar. */
    final byte[] rowOffsets = DataTables.rowOffsets;
    /**
     * Left edge of each of the three bottom-bar panels drawn by drawGrid. The panel numbered
     * layoutOffsets[9] ignores this value and is pinned to the right edge of the screen.
     */
    final short[] panelX = DataTables.panelX;
    /**
     * Top of each bottom-bar panel. panelY[1] also sets the height of the strip that drawSidebar
     * paints when warningHighlight is set.
     */
    final byte[] panelY = DataTables.panelY;
    /**
     * Width of each bottom-bar panel. The panel numbered layoutOffsets[8] is outlined at
     * frameWidth + 1 instead of this width.
     */
    final byte[] panelWidths = DataTables.panelWidths;
    /**
     * This is the same array as DataTables.panelHeights, so a write through either name is seen by
     * both.
     */
    final byte[] panelHeights = DataTables.panelHeights;

    /**
     * Set by resetGameState at each level start and cleared by drawTopBar, so the top bar is
     * repainted once and then left alone until something sets the flag again.
     */
    boolean topBarDirty = true;
    /**
     * Set whenever the sidebar message or action labels change, and cleared at the end of
     * drawSidebar once the bar has been repainted.
     */
    boolean sidebarDirty = true;
    /**
     * One-shot flag set together with a warning message. drawSidebar paints a strip behind the bar
     * on its next run and then clears the flag.
     */
    boolean warningHighlight;

    /**
     * Sidebar message text. drawSidebar compares it by reference with labels[29] and skips it only
     * when it is that very string object, so a different string with equal text is still drawn.
     */
    String message = "";
    String separator = " ";
    byte messageType;
    /**
     * Off-screen image for the top bar, frameWidth wide and rowOffsets[0] high, created in
     * initGame. drawTopBar paints into it through frameGraphics.
     */
    Image frameImage;
    Graphics frameGraphics;
    /**
     * Off-screen image for the bottom bar, rowOffsets[4] high. drawSidebar paints into it through
     * graphics, and the popups, info box and board copy it to viewY + viewHeight, just below the
     * game view.
     */
    Image bufferImage;
    Graphics graphics;
    /**
     * Font.getFont(64, 1, 8) is a proportional, bold, small MIDP font. Both fonts start out the
     * same.
     * Menu typeface.
     * Face 64, style 1 and size 8 are the MIDP proportional, bold and small font constants.
     */
    Font font = Font.getFont(64, 1, 8);
    /**
     * Font for wrapped text pages while useBitmapFont is false. updateFontMetrics takes lineStep
     * from its height, and measureChar takes character widths from it.
     */
    Font textFont = Font.getFont(64, 1, 8);
    // string builder
    /**
     * The capacity of 300 is more than the longest string, which is 127 characters.
     * Reusable buffer for the text of one menu row.
     */
    final StringBuffer textBuffer = new StringBuffer(300);
    /**
     * Text of the line last assembled by paintLines on its system-font path, before it is measured
     * and drawn.
     */
    String lineText;
    /**
     * The size must match the 98 strings that loadStrings reads.
     * Runtime string pool.
     */
    String[] labels = new String[98];
    /** Label index of the question shown in the confirmation box. */
    byte questionLabel;
    /**
     * Appended to a fixed prefix in drawPopupItems when the confirmation popup is shown with
     * questionLabel set to -1.
     */
    String priceText = "88.50 \u0440\u0443\u0431";

    /**
     * Row is the menu screen (selStage) and column the item (itemCursor). The value chosen becomes
     * lastCode when the item is selected.
     * Label ids of the entries of each menu screen.
     * Each row lists the items of one popup stage, and drawPopup uses the row length as the item
     * count (except in stage 4), so stage must stay within 0..7.
     */
    byte[][] menuItems = {
        {20, 1, 4, 6},
        {2, 0, 21},
        {21, 22},
        {14, 16, 17},
        {23, 24, 25, 26, 27, 28},
        {7, 8, 9, 10, 4, 12, 13},
        {0, 21},
        {30, 31}
    };

    /**
     * Per-item behaviour on left/right. 2 toggles itemSelected, above 2 steps a counter, and
     * anything else changes nothing.
     * Entry kind per screen: 2 = on/off switch, above 2 = numeric value, else plain label.
     */
    final byte[][] cellKinds = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {0, 0},
        {5, 3, 0, 2},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0},
        {0, 0}
    };

    /**
     * Sized 10 by 7 so that every screen row and the longest row (7 items) can be indexed.
     * On/off state of switch entries per screen.
     */
    final boolean[][] itemSelected = new boolean[10][7];
    /** Numeric value of value entries per screen. */
    final int[][] counters = new int[10][7];

    /**
     * Upper bound of each value entry. actionPrimary wraps 0 round to this bound and
     * actionSecondary wraps past it back to 0, so screen 3 item 0 cycles through 0..5 and item 1
     * through 0..2. There are only 7 rows, one fewer than cellKinds, but row 7 of cellKinds has no
     * value entries, so it is never read here.
     */
    final byte[][] maxCounters = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0},
        {0, 0},
        {5, 2, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0}
    };

    /** Image index (minus 80) of each menu part. */
    final short[] partImages = DataTables.partImages;
    /** X offset of each menu part inside the panel. */
    final short[] colOffsetX = DataTables.colOffsetX;
    /** Y offset of each menu part inside the panel. */
    final short[] colOffsetY = DataTables.colOffsetY;
    /** Width of each menu part. */
    final short[] widths = DataTables.widths;
    /** Height of each menu part. */
    final short[] heights = DataTables.heights;
    /** Source x of each menu part. */
    final short[] sourceX = DataTables.sourceX;
    /** Source y of each menu part. */
    final short[] sourceY = DataTables.sourceY;

    /** Repeat count of each menu part. */
    final byte[] partRepeats = DataTables.partRepeats;
    /** Vertical step between repeats of each menu part. */
    final byte[] rowSteps = DataTables.rowSteps;

    /** Menu screen being drawn. */
    byte screen;
    /** Highlighted row of the current screen. */
    byte itemCursor;
    /** Number of rows of the current screen. */
    short itemCount;
    /**
     * Left column and top row of the cursor cross in drawCursor, clipped at the map's left and top
     * edges.
     */
    int startX;
    int startY;
    /**
     * Length in cells of the cross's horizontal arm, cut short where it meets a map edge. spanY is
     * the same for the vertical arm.
     */
    int spanX;
    int spanY;

    /** Menu palette. */
    final int[] color = {
        7830905, 12830400, 10198933, 4606268, 2566181, 9144401, 14933918, 13092251, 5854509, 3485720, 5791324, 3685434 };

    /** Start x of the button outline lines (values of 50 and above are shifted by 50). */
    final byte[] lineX1 = {
        0, 0, 2, 2, 2, 93, 94, 94, 1, 1, 92, 92, 3, 3, 4, 91};
    /** Start y of the button outline lines. */
    final byte[] lineY1 = {
        0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1, 18, 17, 3, 17, 17};
    /** End x of the button outline lines (values above 50 are shifted by 50). */
    final byte[] lineX2 = {
        93, 0, 92, 2, 93, 93, 94, 1, 1, 92, 92, 3, 3, 90, 91, 91};
    /** End y of the button outline lines. */
    final byte[] lineY2 = {
        0, 20, 2, 19, 19, 19, 20, 20, 1, 1, 18, 18, 3, 3, 17, 3};
    /** Palette index of the button outline lines. */
    final byte[] lineColor = {
        1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 2, 2, 3, 3};

    final byte speedTable[] = {0,1,0,0,126,2,125};
    final byte stepY2[] = {0,1,0,0,0,0,0};
    final byte rangeTable[] = {2,1,1,1,1,0,0};
    final byte damageTable[] = {2,1,1,127,127,127,127};
    final byte cooldownTable[] = {2,10,1,10,10,1,11};

    /**
     * Screen position of the overview board. prepareBoard puts it one pixel right of the view's
     * left edge, with its bottom touching the top of the bottom bar.
     */
    short boardX;
    short boardY;
    /**
     * Map cell that chooseCellColor colours. drawBoard sets it before every call because
     * chooseCellColor takes no parameters.
     */
    short cellX;
    short cellY;
    /**
     * Board size in pixels: mapWidth and mapHeight multiplied by cellSize.
     */
    short boardW;
    short boardH;
    /**
     * Pixels per map cell on the board. It is 2 when the doubled map fits the frame below the top
     * bar, otherwise 1. Positions are computed as value << (cellSize - 1), which multiplies by 1
     * or by 2.
     */
    byte cellSize;
    /**
     * Map cell under the board cursor. runInputLoop moves it one cell per frame and keeps it
     * inside 0..mapWidth - 1 and 0..mapHeight - 1.
     */
    byte cursorX;
    byte cursorY;
    /**
     * Cell of the cross drawn on the previous frame. drawBoard repaints the cells under it before
     * drawCursor draws the new cross.
     */
    byte prevX;
    byte prevY;
    /**
     * When true, drawBoard repaints every cell and the bottom bar and then clears the flag.
     * prepareBoard sets it on entry.
     */
    boolean redraw;
    /**
     * Output of chooseCellColor, read by drawBoard right after each call.
     */
    int cellColor;
    /**
     * Cross colour. drawCursor swaps it between two values on every draw, so the cross blinks at
     * the frame rate.
     */
    int highlightColor;
    /**
     * Row of the unit panel chosen with up and down in updateState, kept between minSub and
     * maxSub. onSlotSelected and handleUnitAction branch on it to decide whether to commit,
     * cancel, clear or open a help page.
     */
    byte subMode;
    byte maxSub;
    byte minSub;

    /**
     * Source rectangles in the icon sheet (image 63). Entries 6 and 7 are the top-bar icons at the
     * right, 18 and 19 are drawn beside the two left counters, and 20 and 21 are the up and down
     * scroll arrows.
     */
    final byte[] sheetWidths = DataTables.sheetWidths;
    final byte[] sheetHeights = DataTables.sheetHeights;
    final byte[] sheetX = DataTables.sheetX;
    final byte[] sheetY = DataTables.sheetY;
    final short[] enemyHealth = DataTables.slotOffsets;
    final byte[] enemySpeeds = DataTables.enemySpeeds;
    final byte[] enemyPoints = DataTables.enemyPoints;
    final byte[] enemyAttacks = DataTables.enemyAttacks;
    final short[] enemyRanges = DataTables.enemyRanges;
    final byte[] enemySprites = DataTables.enemySprites;
    final short[] enemyDelays = DataTables.enemyDelays;
    final byte[] enemyFlags = DataTables.enemyFlags;
    final short[] enemyOffsets = DataTables.enemyOffsets;
    final byte[] enemyLayers = DataTables.enemyLayers;

    final int[] fireColors = {
        16767237, 16776197, 16645261, 16748544, 15246336, 14483336 };
    byte flameFrame;
    byte flameSpeed = 5;
    final short[] pathX = DataTables.pathX;
    final short[] pathY = DataTables.pathY;
    final short[] pathSpeeds = DataTables.pathSpeeds;
    final short[] pathLengths = DataTables.pathLengths;

    final int[] itemColors = {0, 0, 0, 0, 755585, 755585, 755585, 755585, 755585, 16508509, 16508509, 16508509 };

    final byte[] itemTypes = DataTables.itemTypes;
    final byte[] itemFrames = DataTables.itemFrames;
    final byte[] itemWidths = DataTables.itemWidths;
    final byte[] itemHeights = DataTables.itemHeights;
    final short[] itemValues = DataTables.itemValues;
    final byte[] itemSprites = DataTables.itemSprites;

    /**
     * Number of the fileN.dat resource being read in initGame. It also picks the row of
     * resources.imageIds that gives the image slot of each image in that file.
     */
    int fileIndex;
    int imageIndex = 0;
    int resourceIndex = 0;
    /**
     * For each glyph table, the x positions of glyph edges in the font image (image 64). Glyph i
     * of table t spans glyphRanges[t][i] to glyphRanges[t][i + 1]. Layout counts the difference
     * plus 1 as its width, which is the drawn part plus a one-pixel gap.
     */
    final short[][] glyphRanges = DataTables.glyphRanges;
    /**
     * Height of one text line, and of one glyph table band in the font image. It is 7 in bitmap
     * mode, otherwise the height of textFont (see updateFontMetrics).
     */
    byte lineStep;
    /**
     * String laid out by layoutRows when painting is false. The drawing methods also use it to
     * hold the label they have just chosen.
     */
    String currentLabel;
    /**
     * Byte source laid out by layoutRows when painting is true. paintLines points it at bigBuffer.
     */
    byte[] bitmapData;
    /**
     * Anchor of the row being laid out. With centered set, layoutRows moves rowX left by about
     * half the measured row width.
     */
    int textX;
    /**
     * Right limit of a row. The value -1 makes layoutRows use frameX + frameWidth. A scrolling row
     * enters from this edge.
     */
    int rightEdge;
    int textY;
    /**
     * Start of the row's characters in bitmapData or currentLabel. showText resets it to 0 only
     * when painting is false, so paintLines can pass a slice of the page.
     */
    int lineStart;
    /**
     * Number of characters in the row. layoutRows clamps it so the row does not run past the end
     * of its source.
     */
    int lineLength = 0;
    /**
     * Row mode copied into rowAlign. SEQ_HIDDEN (0) skips the row, END_AND_JUSTIFY_CENTER (2)
     * makes it scroll left, and other values draw it in place.
     */
    int direction = 1;
    /**
     * Row state copied into rowState. drawRows draws only SEQ_MOVING and SEQ_TOUCH rows, and
     * SEQ_TOUCH holds a scrolling row still.
     */
    int startState = 0;
    /**
     * Glyph band in the font image. Each step moves the source down two tables (see drawRows).
     * Plain rows use 0 and the highlighted popup item uses 1.
     */
    byte textStyle;
    boolean centered;
    /**
     * When set, a scrolling row restarts from its right edge after it has left the screen, instead
     * of stopping.
     */
    boolean wrapped;
    /**
     * True only while paintLines runs, so that showText and layoutRows take characters from
     * bitmapData rather than from currentLabel.
     */
    boolean painting = false;
    /**
     * Width of the glyph drawn by drawRows. The pen then moves one pixel further, matching the
     * width counted in layoutRows.
     */
    int glyphAdvance;
    int penX;
    int rowNumber;
    int charIndex;
    int firstRow;
    int endRow;
    int rowOffsetY;
    /**
     * Row slot used by layoutRows and drawRows. With MAX_LINES at 1 only row 0 exists. The value
     * 100 asks drawRows for every row.
     */
    byte currentRow = 0;
    // Per-row layout state of the single-line text renderer
    final byte[][] charIndices = new byte[1][70];
    final byte[][] tableIndices = new byte[1][70];
    final int[] charCounts = new int[1];
    final int[] rowWidths = new int[1];
    final int[] rowY = new int[1];
    final int[] rowX = new int[1];
    final int[] rowRightEdge = new int[1];
    final int[] rowScroll = new int[1];
    final int[] rowAlign = new int[1];
    final int[] rowState = new int[1];
    final byte[] rowStyle = new byte[1];
    final boolean[] rowCentered = new boolean[1];
    final boolean[] rowWrapped = new boolean[1];
    /**
     * Holds the whole text.dat resource as read by loadText: a section table followed by the page
     * texts (see parseHeader). initGame allocates 10000 bytes.
     */
    byte[] bigBuffer;
    /**
     * Number of bytes loadText stored in bigBuffer.
     */
    short textLength;
    /**
     * Offset in bigBuffer of the current page's text: headerSize plus the offset stored in the
     * page's table entry.
     */
    short sectionStart;
    /**
     * Length in bytes of the current page's text, from its table entry.
     */
    short sectionLength;
    /**
     * Size of the section table: 3 bytes plus 4 per entry, the entry count being bigBuffer[2].
     */
    short headerSize;
    /**
     * Start offset in bigBuffer of each wrapped line of the page, followed by one extra entry
     * holding the end of the page, so line i spans lineOffsets[i] to lineOffsets[i + 1]. It holds
     * up to 300 entries.
     */
    short[] lineOffsets;
    /**
     * Number of entries in lineOffsets, including the final end entry, so the page has lineCount -
     * 1 lines.
     */
    short lineCount;
    /**
     * Left edge of the area that page text is wrapped and drawn into.
     */
    short areaX;
    /** Top of the area left free below the preview sprite. */
    short areaY;
    /**
     * Width that wrapText wraps page lines to.
     */
    short areaWidth;
    /** Height of the area left free below the preview sprite. */
    short areaHeight;
    /** Text page to show. */
    short pageId;
    /** Number of lines of the loaded text page. */
    short pageCount;
    /**
     * Number of lines that fit in areaHeight: areaHeight / (lineStep + lineGap). A height of 56
     * with lineStep 7 gives 8.
     */
    byte linesPerPage;
    /**
     * Extra pixels between text lines. Every method here that sets it sets it to 0.
     */
    byte lineGap;
    /**
     * Selects the bitmap font drawn from image 64, with 7 px lines, over the system textFont.
     * measureChar, updateFontMetrics and paintLines follow this flag.
     */
    boolean useBitmapFont = false;
    /**
     * Centres each page line in the text area when set.
     */
    boolean centerText;
    /**
     * True while more lines lie below the shown window. It draws the down arrow and lets moveDown
     * scroll.
     */
    boolean canMoveDown = false;
    /**
     * True while the window is scrolled down. It draws the up arrow and lets moveUp scroll.
     */
    boolean canMoveUp = false;
    /**
     * Page to show when it is not -1, starting at line startLine * linesPerPage. The value -1
     * scrolls line by line from moveDelta instead, and both callers here pass -1.
     */
    int startLine;
    int lineIndex;
    int charPos;
    /**
     * First line drawn by paintLines.
     */
    int firstLine;
    /**
     * Left edge of a centred system-font line, worked out from the line's measured width.
     */
    int drawX;
    /**
     * Last text page that handleEvent recorded from its fixed list. Menu action 10 opens it again.
     */
    byte returnPage;
    /**
     * Vertex table of the stage map: 316 bytes, read as 158 unsigned (x, y) pairs in pixels from
     * the map's top left.
     */
    byte[] mapPoints;
    // 地图数据的层缓冲区数组。
    byte[][] mapLayers;
    /**
     * Length of each of the 15 triangle-strip layers read from map.dat, 224 bytes in all.
     */
    byte[] layerSizes = {36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3};
    // 关卡坐标表。每个 stage 存 2 个 byte 的坐标值。
    byte[] stagePositions = new byte[18];
    // 前若干层与其余层使用不同颜色的分界索引。
    byte layoutMode = 5;
    byte[] codes = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Difficulty 0..2, set from game.difficulty when a level starts outside the editor. It selects
     * the sequence row (stage + 6 * difficulty) and the delay multipliers, and it scales down the
     * size of mode 0 groups in placeSprites.
     */
    byte difficulty = 0;
    // delay multipliers per difficulty for the main sequence and the tracks
    final byte[] sequenceSpeeds = {14, 12, 10};
    final byte[] trackSpeeds = {18, 14, 10};
    /**
     * Row of sequences, levelGroups and startStocks for the running level.
     */
    byte sequenceIndex = 0;
    /**
     * Index of the next command triple in the running sequence.
     */
    byte sequenceStep = 0;
    /**
     * 2147000000 is used throughout as a far-future time meaning not scheduled.
     * This sentinel for an unset cost is also restored by resetLevel.
     * It starts at 2147000000, which is 483647 below Integer.MAX_VALUE, so adding up to that much
     * cannot overflow.
     */
    int nextSequenceTime = 2147000000;
    /**
     * Per track, the candidate count used for repeat-action steps. planSlots sets it to the number
     * of stored stations.
     */
    byte[] repeatValues = {0, 0, 0};
    /**
     * Per track, the number of repeat-action steps run since the pattern last wrapped. It is
     * compared with repeatLimits.
     */
    byte[] repeatCounts = {0, 0, 0};
    /**
     * Track number 0..2, cycled by command 11. Groups placed by commands 32 and above also take it
     * as their unitSide value.
     */
    byte nextSlot = 0;
    /**
     * Counts updates 0..4. tickBeat runs the win and loss checks only when it is 0, which is once
     * every five updates.
     */
    byte beatCounter = 0;
    // -1 表示该槽位空闲
    byte[] trackPatterns = {-1, -1, -1};
    /**
     * Per track. It is 1 after planSlots arms the track, letting advanceTrack run before the track
     * owns any structure, and it is set to 0 once handleMissingTarget places one.
     */
    byte[] trackModes = {0, 0, 0};
    /**
     * Per track, the block column chosen by planSlots in the 6 by 6 block grid. Each block is 20
     * map cells, so 20 * column is the block's left cell.
     */
    byte[] trackColumns = {-1, -1, -1};
    /**
     * Per track, the block row chosen by planSlots.
     */
    byte[] trackRows = {-1, -1, -1};
    /**
     * Per track, the next step (triple index) of its build pattern.
     */
    byte[] trackSteps = {0, 0, 0};
    /**
     * Per track, the time at which advanceTrack runs next.
     */
    int[] trackNextTimes = {2147000000, 2147000000, 2147000000};
    /**
     * Per track, how many repeat-action steps draw positions from the station list. planSlots
     * counts the stations inside the track's block.
     */
    byte[] repeatLimits = {-1, -1, -1};
    /**
     * Per track, the row of spawnerPatterns that its spawner plays.
     */
    byte[] spawnerKinds = {0, 0, 0};
    /**
     * Per track, the next triple of that spawner pattern.
     */
    byte[] spawnerCounts = {0, 0, 0};
    /**
     * Per track, the time at which advancePattern runs next. Commands 3 to 5 set 0 to start at
     * once, and command 6 parks it.
     */
    int[] spawnerNextTimes = {2147000000, 2147000000, 2147000000};
    /**
     * Per side, the squad-launch interval in delay units. scheduleSquads multiplies it by
     * trackSpeeds and then jitters it.
     */
    int[] timerIntervals = {2147000000, 2147000000, 2147000000};
    /**
     * Per side, the time at which scheduleSquads next claims a squad record.
     */
    int[] timerNextTimes = {2147000000, 2147000000, 2147000000};
    /**
     * Per side, a one-shot launch request from command 11. It lets scheduleSquads launch even for
     * a side whose track is idle.
     */
    boolean[] timerActive = {false, false, false};
    /**
     * State of each of the 10 squad records: 0 free, 1 claimed and forming, 2 choosing a target, 3
     * moving or fighting.
     */
    byte[] objectStates;
    /**
     * Side whose units each squad record gathers.
     */
    byte[] squadSides;
    /**
     * Live member count of each squad record. refreshSquadStats recounts it, and updateObjects
     * frees a record whose count is 0.
     */
    byte[] objectLives;
    /**
     * Target block column of each squad record; bestY holds the row.
     */
    byte[] bestX;
    byte[] bestY;
    /**
     * Block the squad moves into before fighting: the neighbour of the target block nearest to the
     * squad that the direction table allows, or the target block itself when the squad is already
     * there.
     */
    byte[] approachX;
    byte[] approachY;
    /**
     * Estimated arrival time of each squad record. updateSquad does nothing before it.
     */
    int[] moveDeadline;
    /**
     * Time at which each squad record next clears its slot targets so they are chosen again.
     */
    int[] fireDeadline;
    /**
     * Three slots per squad record, at index record * 3 + slot. Each holds a member's map cell, or
     * -1 when the slot is empty.
     */
    byte[] slotX;
    byte[] slotY;
    /**
     * Target of each slot: a positive unit index, a negated building index, or 0 for none.
     */
    byte[] slotTargets;
    /**
     * Serial of each slot's target at the time it was chosen. A different serial later means that
     * index now holds another unit or building.
     */
    byte[] slotTargetSerials;
    /**
     * Live members per slot, recounted by refreshSquadStats.
     */
    byte[] slotUnitCounts;
    /**
     * Set to 1 when the slot's target was chosen in this pass, so applySquadTargets pushes it to
     * the slot's units.
     */
    byte[] slotTargetChanged;
    /**
     * Cell offsets inside a 20-cell block for random placement. Entries 0..34 serve steps with
     * patternSpan 35, and entries 35..59 serve steps with span 25, since randomIndex + 35 reaches
     * at most 59. The -1 and -2 values reach into the neighbouring block.
     */
    byte[] spawnOffsetX = {10, 13, 5, 9, 14, 7, 11, 5, 17, 18, 18, 15, 3, 2, 2, 16, 3, 11, 4, 6, 19, 11, 9, 13, 5, 2, 6, 6, 7, 15,
            2, 4, 15, 7, 9, -1, -1, -2, -1, 4, 5, 13, 15, 21, 20, 20, 21, 16, 14, 6, 4, 4, 3, 9, 9, 12, 13, 15, 7, 6};
    /**
     * Vertical offsets matching spawnOffsetX entry for entry; both arrays hold 60 values.
     */
    byte[] spawnOffsetY = {10, 6, 10, 4, 12, 15, 15, 5, 8, 3, 13, 2, 16, 8, 3, 17, 4, 16, 17, 1, 10, 8, 12, 16, 17, 12, 3, 7, 8,
            5, 14, 17, 7, 3, 17, 3, 5, 13, 14, 20, 21, 21, 20, 13, 15, 4, 6, -1, -1, -2, -1, 8, 13, 8, 13, 8, 12, 6, 3,
            17};
    /**
     * Row of baseCells used by planSlots. resetLevel picks it at random from the stage's
     * patternIndex range.
     */
    byte basePattern = 0;
    /**
	 * Consecutive entries mark each stage's range in baseCells, so there must be one more entry
	 * than there are stages.
	 */
    byte[] patternIndex = {0, 1, 3, 4, 5, 6, 7};
    //图案索引,每个关卡对应一个区间
    byte[][] baseCells = {{1}, {2, 0, 14, 1, 8, 7}, {2, 14, 8, 0, 1, 7}, {1}, {15, 11, 5, 17, 10}, {27, 20, 19, 14, 8},
            {5, 0, 13, 6, 7, 4}};
    /**
     * Per stage, (x, y) cell pairs from which placeSprites picks a start. variant selects the
     * pair, so a stage with n pairs accepts variants 0..n - 1; stage 2 has 13 pairs and stage 4
     * only one.
     */
    byte[][] startPoints = {{36, 0, 37, 25, 22, 0}, {9, 50, 38, 9, 56, 28},
            {24, 69, 58, 7, 41, 75, 58, 59, 32, 34, 18, 40, 9, 42, 18, 15, 40, 13, 34, 10, 8, 17, 8, 31, 3, 65},
            {65, 42, 99, 44, 100, 6}, {62, 73}, {47, 25, 88, 20, 69, 105}};
    /**
     * Per stage, the map cell that resetLevel centres the view on.
     */
    byte[][] spawnPoints = {{9, 23}, {9, 52}, {5, 65}, {10, 7}, {10, 24}, {63, 111}};
    /**
     * Action lists given to game.actionIds: stage 0 uses the first, stage 1 the second, and later
     * stages the third.
     */
    byte[][] actionIdSets = {{1, 5, 6, 2, 4}, {1, 5, 6, 2, 3, 4}, {1, 5, 6, 2, 3, 4, 7}};
    /**
     * Choice lists given to game.type3Choices by the same stage rule. The empty first list makes
     * type3Limit -1.
     */
    byte[][] type3ChoiceSets = {new byte[0], {2, 3}, {2, 3, 5}};
    /**
     * Set by command 13. tickBeat then runs checkStageClear every fifth update.
     */
    boolean pendingPrimaryEffect = false;
    /**
     * Set by command 12. tickBeat then runs checkStageLost every fifth update.
     */
    boolean pendingSecondaryEffect = false;
    /**
     * Win rule 0..3 tested by checkStageClear; secondaryEffectId is the loss rule tested by
     * checkStageLost.
     */
    byte primaryEffectId;
    byte secondaryEffectId;
    /**
     * Results of the last checkStageLost and checkStageClear. drawMenuBox picks its title from
     * stageWon.
     */
    boolean stageLost = false;
    boolean stageWon = false;
    /**
     * Starting resources per sequence row, read from array_gai.dat. resetLevel multiplies each
     * byte by 10, so a stored 25 gives 250.
     */
    byte[][] startStocks = new byte[18][4];
    /**
     * Per sequence row, 4-byte group entries that placeGroups places at level start. Row sizes of
     * 0, 12 and 52 bytes give 0, 3 and 13 groups.
     */
    final byte[][] levelGroups = new byte[18][];
    /**
     * Per row, the level's command triples (command, argument, delay) played by runSequence.
     */
    final byte[][] sequences = new byte[18][];
    /**
     * The two build patterns played by tracks: pattern 0 when facingForward is set, otherwise 1.
     * They hold 15 and 9 triples.
     */
    final byte[][] patterns = new byte[2][];
    /**
     * Lowest spawner pattern that advancePattern may pick when a pattern wraps. Together with
     * spawnKindRange it is shared by all tracks and set by the most recent spawner command.
     */
    byte spawnKindBase;
    byte spawnKindRange;
    /**
     * Nine unit-production patterns of triples. Commands 3, 4 and 5 choose among rows 0..2, 3..5
     * and 6..8.
     */
    final byte[][] spawnerPatterns = new byte[9][];
    /**
     * Two scan orders over block columns, ascending and descending. planSquadTarget picks one at
     * random, so equally good targets are found in a different order on different runs.
     */
    byte[][] xOffsets = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    /**
     * The same two scan orders for block rows.
     */
    byte[][] yOffsets = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
    /**
     * Neighbour offsets for the 8 directions. Row 1 mirrors row 0 left to right, and it is
     * selected by the same random bit that picks the column scan order.
     */
    final byte[][] directionDx = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
    final byte[][] directionDy = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, -1}};
    /**
     * Passability bit for each direction. A bit always names the same compass neighbour, so row 1
     * lists the bits in its mirrored order: the step (-1, -1) uses bit 0x80 in both rows.
     */
    final byte[][] directionMasks = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};
    /**
     * Six block passability tables read from array_gai.dat and chosen by game.mapIndex. Entry row
     * * tilesWide + column holds the direction bits of that block.
     */
    final byte[][] directionTables = new byte[6][];
    /**
     * Current track or squad record. The called helpers index their per-track and per-record
     * arrays with it, so callers must set it before calling them.
     */
    int loopIndex;
    /**
     * Inner loop index of the track and squad helpers. checkApproachCell reads it as the direction
     * number.
     */
    int loopIndex2;
    int innerIndex;
    int scriptOffset;
    int scriptLength;
    /**
     * General scratch value. Depending on the caller it is a candidate count, a scan-order bit, a
     * squad's first slot index or a producer type.
     */
    int patternSpan;
    /**
     * Scratch values. In advanceTrack, tempA and tempB hold the track block's left and top cell.
     * In sendSquad, tempB keeps the slowest move delay for computeArrivalTime.
     */
    int tempA;
    int tempB;
    int targetSerial;
    int randomIndex;
    /**
     * Fields of the command triple being run, shared by all the command handlers.
     */
    byte command;
    byte commandArg;
    byte commandDelay;
    byte squadSlot;
    /**
     * 0 or 1, flipped on each updateObjects call to choose the odd or the even squad records.
     */
    byte updateParity;
    /**
     * Step that runSequence returns to when the sequence ends. The value -1 means the sequence
     * stops at its end.
     */
    byte loopStart = -1;
    /**
     * Squared distances used by the nearest-target searches. 1000000 stands for nothing found yet.
     */
    int distance;
    int bestDistance;
    /**
     * Block of the squad being planned, taken from its first occupied slot.
     */
    int homeX;
    int homeY;
    int probeX;
    int probeY;
    int bestTargetDistance;
    int foundX;
    int foundY;
    boolean[] unitLost = {false, false, false};
    int deltaX;
    int deltaY;
    /**
     * Destination cells for the three slots of the squad being sent, each inside the approach
     * block.
     */
    byte[] slotDestX = {0, 0, 0};
    byte[] slotDestY = {0, 0, 0};
    //要显示的总体形状    
    final byte[][] shapes = {{0, 2, 1, 2}, {0, 1, 1, 2, 2, 1}, {1, 4}, {3, 2, 4, 2}, {3, 3, 4, 1}, {2, 3, 3, 1, 4, 1},
            {1, 1, 2, 1, 3, 2}, {0, 1, 3, 1, 4, 2}, {0, 3, 3, 2}};
    /**
     * Group size 1..4 taken from the flag bits.
     */
    byte groupSize;
    /**
     * First of the three shapes a group may use (0, 3 or 6). placeSprites then reuses this field
     * for the kind code of each pair.
     */
    byte dirO;
    /**
     * unitSide value written to every unit the group places.
     */
    byte groupSide;
    /**
     * Start-point pair to use, or -1 for a random one.
     */
    byte variantHint;
    /**
     * Side and count rule for the group. 0 places side 0 units with counts cut by difficulty, and
     * 1 places side 1 units.
     */
    byte placeMode;
    byte pairIndex;
    byte repIndex;
    byte shapeIndex;
    byte shapeLen;
    byte reps;
    byte variant;
    /**
     * When set, handleEvent still records the page but opens nothing.
     */
    boolean suppressEvents = false;
    byte slotIndex;
    int slotBase;
    /**
     * Set once refreshSquadStats has run during the current updateObjects call.
     */
    boolean objectPassPrepared;
    byte squadUnit;
    int unitSlot;
    /**
     * Set when pickNearestBuilding or pickNearestUnit chooses a new target. retargetSquad calls
     * applySquadTargets only then.
     */
    boolean foundTarget;
    /**
     * Inputs of findOwnedBuilding: the track, the pattern step and the building type sought.
     */
    byte targetTrack;
    byte targetStep;
    /**
     * Result of findOwnedBuilding: a building slot, or -1.
     */
    byte targetResult;
    byte targetAction;
    int buildingIndex;
    /**
     * Selects findOwnedBuilding's first pass, which matches any step of the track.
     */
    boolean targetFirstPass;
    /**
     * Set by sequence commands 1 and 2. It selects the build pattern given to the next track that
     * planSlots arms.
     */
    boolean facingForward = true;
    byte trackIndex;
    byte sliceF;
    /**
     * Lowest block occupancy seen so far by planSlots, starting from 120.
     */
    byte bestCost;
    /**
     * Block column and row of that lowest-occupancy candidate.
     */
    byte bestDirH;
    byte bestDirI;
    /**
     * Group flags: bits 5-6 choose the shape family and bits 0-1 the group size.
     */
    int rawFlags;
    /**
     * Shape family from bits 5-6: 0, 3 or 6.
     */
    int decodedOffset;
    /**
     * Group size 1..4 from bits 0-1.
     */
    int decodedSize;
    /**
     * False when bits 5-6 are both clear, meaning the flags name no group.
     */
    boolean spawnFound;
    /**
     * Block column and row passed to countCellTargets.
     */
    byte bestCol;
    byte bestRow;
    /**
     * Number of entries in that block's unit list and building list; costSum holds their sum.
     */
    byte unitCount;
    byte buildingCount;
    byte costSum;
    byte listIndex;
    byte index;
    byte candidateCol;
    byte candidateRow;
    /**
     * Jitter width in percent used by jitterDelay.
     */
    byte delayBase;
    /**
     * Delay being computed. jitterDelay adjusts it in place.
     */
    int delay;
    int jitterSpan;
    /**
     * 0 tallies side 0 (slots 1..50); any other value tallies side 1 (slots 51..100).
     */
    byte tallySide;
    byte countFirst;
    byte countSecond;
    byte countThird;
    byte countFourth;
    byte countZeroth;
    byte countSixth;
    byte countFifth;
    byte countRest;
    byte tallyIndex;
    byte rangeStart;
    byte rangeEnd;
    byte[] kindTable;
    /** Panel bounds. */
    short frameX;
    short frameY;
    short frameWidth;
    short frameHeight;
    /** Screen to switch to. */
    byte selStage;
    /** Screen to return to. */
    byte prevSubState;
    /**
     * Code of the last chosen menu item.
     * Chosen menu action.
     */
    byte lastCode = 0;
    /**
     * Cursor index restored when returning to the previous menu.
     * Cursor to restore when returning.
     */
    byte savedCursor = 0;
    /** Dialog box bounds and border width. */
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    int dialogBorder;
    /**
     * Scratch layout values shared by the menu drawing methods. drawScreen resets them at the
     * start of every frame.
     */
    byte rowIndex = 0;
    byte partIndex = 0;
    short centerX;
    short listTop;
    short boxWidth;
    short boxHeight;
    short boxMargin;
    /**
     * Top-left corner of the part or button being drawn.
     */
    int partX = 0;
    int partY = 0;
    /** Part drawn for the current row (the next part when highlighted). */
    byte drawPart;
    int workX = 0;
    int workY = 0;
    int workEndX = 0;
    int spareHeight = 0;
    /**
     * Source columns skipped by the current button slice: 0 for the first slice and 5 for each
     * later one.
     */
    int sliceInset = 0;
    int sliceIndex = 0;
    /**
     * Position of a scroll arrow.
     */
    int arrowX;
    int arrowY;
    /**
     * x of the two value columns of the results table.
     */
    int leftColumnX;
    int rightColumnX;
    /**
     * Row height of the results table; drawMenuBox sets it to 9 px.
     */
    short layoutHeight;
    /**
     * Number of results table rows that fit the frame.
     */
    byte visibleRows;
    /**
     * Preview sprite id and frame. Unit previews always use frame 7.
     */
    byte spriteId = 0;
    byte spriteFrame = 7;
    /**
     * Number of copies of the preview sprite: 3 for group units, otherwise 1.
     */
    byte spriteRepeat = 0;
    byte repeatIndex;
    int spriteX;
    int spriteY;
    int baseX;
    int baseY;
    /**
     * Frame timing of runInputLoop in milliseconds.
     */
    long lastTick;
    long startTime;
    long endTime;
    /**
     * Scratch rectangle and loop index used by the sidebar drawing.
     */
    int drawX2;
    int drawY;
    int drawW;
    int drawH;
    byte loopIndex3;
    /**
     * Action chosen in the unit panel, used to pick its help page.
     */
    byte lastAction;
    /**
     * Slot returned by placeUnit, or -1 when nothing was placed. prepareSearch also uses it as the
     * start of its slot scan.
     */
    byte bestResult = -1;
    /**
     * Map cell currently tried by placeUnit.
     */
    int findCellX = 0;
    int findCellY = 0;
    /**
     * Side length of the square that placeUnit searches. prepareSearch borrows it as a slot index.
     */
    byte radius;
    byte dx;
    byte dy;
    boolean found;
    /**
     * Block of the placed unit (cell / 20), passed to game.placeCell.
     */
    byte gridX;
    byte gridY;
    /**
     * Placement side. 0 searches right and down from the start cell, 1 searches left and up.
     */
    byte searchMode;
    byte kind;
    byte fromX;
    byte fromY;
    byte range;
    // spawn pipeline
    byte resultIndex = 0;
    /**
     * Slot of the unit that a structure brings with it, as returned by placeUnit.
     */
    byte cellIndex;
    /**
     * Scan length while looking for a free slot, or for the end of the station list.
     */
    byte spanLength;
    /**
     * Unit found on a footprint cell; it is removed before the -101 marker is written.
     */
    byte occupant;
    /**
     * Block column and row of a new structure, used for its block list.
     */
    int tileX;
    int tileY;
    int footprintRow = 0;
    int colIndex = 0;
    int targetX = 0;
    int targetY = 0;
    /**
     * Parameters of placeBuilding, kept in fields so its helpers can read them.
     */
    byte newSide;
    byte newType;
    int originX;
    int originY;
    // removal pipeline
    byte removedSide;
    /**
     * Type of the structure being removed.
     */
    byte typeIndex;
    int loopRow;
    int loopCol;
    /**
     * Index in the block's building list at which removeFromCell starts looking: 0, or 50 when
     * updateCounts sets it.
     */
    int scanIndex = 0;
    int scanX = 0;
    int scanY = 0;
    /**
     * Slot of the structure being removed.
     */
    byte removedSlot;
    // level start
    int unitIndex;
    int cellColumn;
    int cellRow;
    /**
     * Number of (column, code) pairs on the current row of a ground or map file.
     */
    byte rowEntryCount;
    byte entryColumn;
    short entryCode;
    int entryIndex;
    int entryRow;
    byte decodedSide;
    byte decodedType;
    int unitColumn;
    int unitRow;
    byte placedSlot = 0;
    /**
     * Tile code being decoded by decodeCell. Band 1 and band 2 codes are rewritten in place.
     */
    byte cellCode;
    /**
     * Band of the raw code: 0 below 200, 1 for 200..206, 2 for 207 and above. It becomes the owner
     * track of the placed structure.
     */
    byte cellBand;
    /**
     * Character being classified for the bitmap font.
     */
    char currentChar;
    /**
     * Glyph number within charTable, as set by classifyChar.
     */
    byte glyphIndex;
    /**
     * Glyph table: CLASS_LETTER (0) or CLASS_DIGIT (1).
     */
    byte charTable;
    /**
     * Width of the line being wrapped so far.
     */
    int lineWidth;
    int textEnd;
    /**
     * Offset just past the last place where the line may break.
     */
    int breakPos;
    int scanPos;
    /**
     * Start offset of the line being wrapped.
     */
    int lineStartPos;
    int byteValue;
    int charWidth;
    /**
     * Set when a line-feed or carriage-return byte forces a break.
     */
    boolean breakPending;
    /**
     * Colour of page text. shadowColor is drawn beneath it, offset by one pixel.
     */
    int textColor = 0;
    int shadowColor = 6710886;
    /**
     * Scroll offset of a text page in lines, changed by moveUp and moveDown.
     */
    int moveDelta;

    /**
     * Runs one opponent frame. The effect checks come first, so a win or loss is judged on the
     * state left by the previous frame. The sequence then arms tracks and timers, which
     * updateTracks and scheduleSquads act on in the same call.
     */
    final void update() {
        try {
            tickBeat();
            runSequence();
            updateTracks();
            scheduleSquads();
            updateObjects();
        } catch (Exception e_) {
            // a frame that fails is skipped
        }
    }

    /**
     * The checks run before the counter moves, so they fire on a call that sees 0: the first call
     * after a reset and every fifth call after that.
     */
    final void tickBeat() {
        if (beatCounter == 0) {
            if (pendingPrimaryEffect) {
                checkStageClear();
            }
            if (pendingSecondaryEffect) {
                checkStageLost();
            }
        }

        beatCounter++;
        if (beatCounter >= 5) {
            beatCounter = 0;
        }
    }

    // runs the next command of the current sequence once its time has come
    final void runSequence() {
        // A parked time of 2147000000 never passes the clock, so nothing runs until resetLevel
        // sets 0. Because the test is strict, the first command then waits until the clock exceeds
        // 0.
        if (nextSequenceTime < game.clock) {
            // Each command is three bytes, so a 57-byte row holds 19 commands.
            scriptLength = sequences[sequenceIndex].length / 3;
            if (sequenceStep < scriptLength) {
                scriptOffset = sequenceStep * 3;
                command = sequences[sequenceIndex][scriptOffset];
                commandArg = sequences[sequenceIndex][scriptOffset + 1];
                commandDelay = sequences[sequenceIndex][scriptOffset + 2];
                // Every handler sees the same command and acts only on its own codes. The code
                // sets are disjoint, so at most one handler does anything, and unlisted codes such
                // as 14 do nothing.
                handleFacingCommand();
                handleSpawnerCommand();
                handleTimerCommand();
                handleControlCommand();
                delayBase = 20;
                // Example: a delay byte of 4 at difficulty 0 gives 4 * 14 = 56 before jitterDelay.
                delay = commandDelay * sequenceSpeeds[difficulty];
                jitterDelay();
                nextSequenceTime = game.clock + delay;
                sequenceStep++;
                // loopStart is the step index of command 10 itself, so a wrap runs that marker
                // again, which only sets loopStart once more. Without a marker the step stays past
                // the end and the sequence is finished.
                if (sequenceStep >= scriptLength && loopStart != -1) {
                    sequenceStep = loopStart;
                }
            }
        }
    }

    /**
     * Commands 1 and 2 set which build pattern the next armed track gets, then arm one idle track
     * at once through planSlots.
     */
    final void handleFacingCommand() {
        if (command == 1) {
            facingForward = true;
            planSlots();
        }
        if (command == 2) {
            facingForward = false;
            planSlots();
        }
    }

    /**
     * Commands 3, 4 and 5 start the spawner of track commandArg at once with a pattern from rows
     * 0..2, 3..5 or 6..8, and command 6 parks it. (random & 0xf) % 3 gives 0 for 6 of the 16
     * values and 1 or 2 for 5 each.
     */
    final void handleSpawnerCommand() {
        if (command == 3) {
            spawnerNextTimes[commandArg] = 0;
            spawnerCounts[commandArg] = 0;
            // spawnKindBase and spawnKindRange are shared, so the most recent spawner command
            // decides the family that every spawner draws from when its pattern wraps.
            spawnKindBase = 0;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
        if (command == 4) {
            spawnerNextTimes[commandArg] = 0;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 3;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
        if (command == 5) {
            spawnerNextTimes[commandArg] = 0;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 6;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
        if (command == 6) {
            spawnerNextTimes[commandArg] = 2147000000;
            spawnerCounts[commandArg] = 0;
            spawnKindBase = 6;
            spawnKindRange = 3;
            spawnerKinds[commandArg] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
        }
    }

    /**
     * Commands 7 and 8 start the squad timer of side commandArg at once, repeating every 60 or 110
     * units, and command 9 parks it. Command 11 ignores commandArg and queues one launch for the
     * next side in turn.
     */
    final void handleTimerCommand() {
        if (command == 7) {
            timerNextTimes[commandArg] = 0;
            timerIntervals[commandArg] = 60;
        }
        if (command == 8) {
            timerNextTimes[commandArg] = 0;
            timerIntervals[commandArg] = 110;
        }
        if (command == 9) {
            timerNextTimes[commandArg] = 2147000000;
            timerIntervals[commandArg] = 60;
        }
        if (command == 11) {
            timerNextTimes[nextSlot] = 0;
            timerActive[nextSlot] = true;
            // nextSlot cycles 0, 1, 2, 0, so a run of command 11s spreads the launches over the
            // sides.
            nextSlot++;
            if (nextSlot >= 3) {
                nextSlot = 0;
            }
        }
    }

    /**
     * Handles the loop marker (10), text pages (20 and 21), rule setup (12 for the loss rule, 13
     * for the win rule) and group placement (32 and above). command is a byte, so the last case
     * covers 32..127.
     */
    final void handleControlCommand() {
        if (command == 10) {
            loopStart = sequenceStep;
        }
        if (command == 20) {
            handleEvent((byte) 20, commandArg);
        }
        if (command == 21) {
            handleEvent((byte) 21, commandArg);
        }
        if (command == 12) {
            secondaryEffectId = commandArg;
            pendingSecondaryEffect = true;
        }
        if (command == 13) {
            primaryEffectId = commandArg;
            pendingPrimaryEffect = true;
        }
        if (command >= 32) {
            rawFlags = command;
            decodeFlags();
            if (spawnFound) {
                groupSize = (byte) decodedSize;
                dirO = (byte) decodedOffset;
                // The group's units get the next side in turn as their unitSide, and placeMode 1
                // makes placeUnit place them as side 1 units with the full counts.
                groupSide = nextSlot;
                placeMode = 1;
                variantHint = commandArg;
                placeSprites();
            }
        }
    }

    /**
     * A track whose pattern is -1 is idle, and its spawner is skipped too, even when due.
     * loopIndex serves as the track number for advanceTrack and advancePattern.
     */
    final void updateTracks() {
        loopIndex = 0;
        while (loopIndex < 3) {
            if (trackPatterns[loopIndex] != -1) {
                if (trackNextTimes[loopIndex] < game.clock) {
                    advanceTrack();
                }
                if (spawnerNextTimes[loopIndex] < game.clock) {
                    advancePattern();
                }
            }
            loopIndex++;
        }
    }

    /**
     * Updates half of the 10 squad records per call, so each record advances every second call.
     */
    final void updateObjects() {
        objectPassPrepared = false;
        foundTarget = false;
        // even and odd slots are updated on alternate frames
        if (updateParity == 0) {
            updateParity = 1;
        } else {
            updateParity = 0;
        }
        // Squad work stops while stocks[5] and stocks[4], side 0's structure count and unit count,
        // are both zero or less.
        if (game.stocks[5] <= 0 && game.stocks[4] <= 0) {
            return;
        }
        loopIndex = updateParity;
        while (loopIndex < 10) {
            if (objectStates[loopIndex] > 0) {
                // refreshSquadStats recounts every record from the units once per call, just
                // before the first active record is handled.
                if (!objectPassPrepared) {
                    refreshSquadStats();
                }
                if (objectStates[loopIndex] == 1) {
                    formSquad();
                }
                // A record whose members have all died is freed here, before it plans or moves.
                if (objectLives[loopIndex] == 0) {
                    objectStates[loopIndex] = 0;
                }
                if (objectStates[loopIndex] == 2) {
                    planSquadTarget();
                }
                if (objectStates[loopIndex] == 3) {
                    updateSquad();
                }
            }
            loopIndex += 2;
        }
    }

    // plays the due steps of the track's pattern
    final void advanceTrack() {
        // The first lookup uses typeCodes[0] to ask whether the track still has a target. If it
        // has none, the track is parked unless its mode is 1.
        targetTrack = (byte) loopIndex;
        targetAction = GameState.typeCodes[0];
        targetFirstPass = true;
        findOwnedBuilding();
        // Mode 1 lets a freshly armed track place its first structure even though it owns nothing
        // yet.
        if (targetResult == -1 && trackModes[loopIndex] != 1) {
            trackNextTimes[loopIndex] = 2147000000;
            return;
        }
        scriptLength = patterns[trackPatterns[loopIndex]].length / 3;
        // Steps whose structure already stands are passed over within the same call. The loop
        // stops after a step that had to be built, or when the pattern wraps back to step 0.
        do {
            scriptOffset = trackSteps[loopIndex] * 3;
            command = patterns[trackPatterns[loopIndex]][scriptOffset];
            commandArg = patterns[trackPatterns[loopIndex]][scriptOffset + 1];
            commandDelay = patterns[trackPatterns[loopIndex]][scriptOffset + 2];
            // Steps whose action is typeCodes[5] or typeCodes[6] use 25; all others use 35.
            if (commandArg != GameState.typeCodes[5] && commandArg != GameState.typeCodes[6]) {
                patternSpan = 35;
            } else {
                patternSpan = 25;
            }
            // Left and top cell of the track's block, the base for the random offsets in
            // handleMissingTarget.
            tempA = 20 * trackColumns[loopIndex];
            tempB = 20 * trackRows[loopIndex];
            targetTrack = (byte) loopIndex;
            targetStep = trackSteps[loopIndex];
            targetAction = commandArg;
            targetFirstPass = false;
            // Looks for this step's structure: either one already tagged with the step, or an
            // unclaimed map structure of the same type, which is then tagged.
            findOwnedBuilding();
            // Runs before the missing check, so a repeat step past its limit counts as present and
            // the track advances.
            handleRepeatCommand();
            if (targetResult == -1) {
                handleMissingTarget();
            } else {
                trackSteps[loopIndex]++;
            }
            delayBase = 20;
            // Example: a delay byte of 2 at difficulty 2 gives 2 * 10 = 20 before jitterDelay.
            delay = commandDelay * trackSpeeds[difficulty];
            jitterDelay();
            // Each pass overwrites the time, so the last step run in this call decides when the
            // track runs next.
            trackNextTimes[loopIndex] = game.clock + delay;
            if (trackSteps[loopIndex] >= scriptLength) {
                trackSteps[loopIndex] = 0;
                repeatCounts[loopIndex] = 0;
            }
        } while (targetResult != -1 && trackSteps[loopIndex] != 0);
    }

    /**
     * For the repeat action, the stored value replaces patternSpan until the count reaches the
     * track's limit. After that, targetResult is forced to 1 so the step advances instead of
     * counting as missing. With the default limit of -1 the stored value is never used.
     */
    final void handleRepeatCommand() {
        if (commandArg == GameState.typeCodes[1]) {
            if (repeatCounts[loopIndex] < repeatLimits[loopIndex]) {
                patternSpan = repeatValues[loopIndex];
            } else {
                targetResult = 1;
            }
            repeatCounts[loopIndex]++;
        }
    }

	// Tries candidate positions until one placement succeeds or placement reports a stop.
	final void handleMissingTarget() {
		// placeBuilding status 1 means placed, and 2 (short of resources) or 3 (no free slot) ends
		// the attempt until the track's next turn. Status 4, a bad or taken cell, moves on to the
		// next candidate.
		loopIndex2 = 0;
		while (loopIndex2 < patternSpan) {
			attempt: {
				int x;
				int y;
				if (commandArg == GameState.typeCodes[1]) {
					// For this type, only listed spawn points whose 20-unit cell equals the side's
					// recorded trackColumns/trackRows are tried.
					if (game.stationX[loopIndex2] / 20 != trackColumns[loopIndex]) {
						break attempt;
					}
					if (game.stationY[loopIndex2] / 20 != trackRows[loopIndex]) {
						break attempt;
					}
					x = game.stationX[loopIndex2];
					y = game.stationY[loopIndex2];
				} else {
					// The candidate is drawn at random, not swept, so one offset may be tried
					// twice. (random & 0x7f) % 35 yields 0..22 four times and 23..34 three times
					// among the 128 values.
					randomIndex = (game.random.nextInt() & 0x7f) % patternSpan;
					if (commandArg == GameState.typeCodes[5] || commandArg == GameState.typeCodes[6]) {
						randomIndex += 35;
					}
					x = tempA + spawnOffsetX[randomIndex];
					y = tempB + spawnOffsetY[randomIndex];
				}
				// Tracks always build for side 1.
				byte placed = placeBuilding((byte) 1, commandArg, x, y);
				if (game.placeResult == 1) {
					trackModes[loopIndex] = 0;
					// The new structure is tagged with this track and step, so findOwnedBuilding
					// finds it on the next pass.
					game.buildingOwner[placed] = (byte) loopIndex;
					game.buildingOwnerSlot[placed] = trackSteps[loopIndex];
					trackSteps[loopIndex]++;
					return;
				}
				if (game.placeResult == 3) {
					return;
				}
				if (game.placeResult == 2) {
					return;
				}
			}
			loopIndex2++;
		}
	}

	// Reads the next (kind, type, length) triple of the current build pattern.
	final void advancePattern() {
		// Each spawnerPatterns entry is a flat run of (kind, type, length) triples, and spawnerCounts counts
		// triples, not bytes.
		scriptLength = spawnerPatterns[spawnerKinds[loopIndex]].length / 3;
		scriptOffset = spawnerCounts[loopIndex] * 3;
		command = spawnerPatterns[spawnerKinds[loopIndex]][scriptOffset];
		commandArg = spawnerPatterns[spawnerKinds[loopIndex]][scriptOffset + 1];
		commandDelay = spawnerPatterns[spawnerKinds[loopIndex]][scriptOffset + 2];
		// Queues the triple's unit on a producer owned by this track.
		assignBuildingOrder();
		delayBase = 20;
		// At level 0 a length of 3 gives 3 * 18 = 54 ticks, passed through jitterDelay with
		// delayBase 20 before it becomes the deadline.
		delay = commandDelay * trackSpeeds[difficulty];
		jitterDelay();
		spawnerNextTimes[loopIndex] = game.clock + delay;
		spawnerCounts[loopIndex]++;
		if (spawnerCounts[loopIndex] >= scriptLength) {
			spawnerCounts[loopIndex] = 0;
			// When a pattern wraps, the next one is chosen from spawnKindBase up to spawnKindBase + spawnKindRange - 1,
			// so spawnKindRange must be nonzero.
			spawnerKinds[loopIndex] = (byte) (spawnKindBase + (game.random.nextInt() & 0xf) % spawnKindRange);
		}
	}

	/**
	 * Gives the current spawner triple to the first live, active side 1 producer of this track
	 * with an empty queue, scanning slots 51..100. Unit kinds kindCodes[0] and [1] need producer
	 * type typeCodes[3], other kinds typeCodes[4]. When no producer qualifies, the triple is used
	 * up with no effect.
	 */
	final void assignBuildingOrder() {
		if (command != GameState.kindCodes[0] && command != GameState.kindCodes[1]) {
			patternSpan = GameState.typeCodes[4];
		} else {
			patternSpan = GameState.typeCodes[3];
		}
		loopIndex2 = 51;
		while (loopIndex2 < 101) {
			if (game.buildingType[loopIndex2] == patternSpan && game.buildingHp[loopIndex2] != 0 && game.buildingActive[loopIndex2] == 1 && game.buildingOwner[loopIndex2] == loopIndex && game.buildingQueuedType[loopIndex2] == 0) {
				game.buildingQueuedType[loopIndex2] = commandArg;
				game.buildingQueuedKind[loopIndex2] = command;
				return;
			}
			loopIndex2++;
		}
	}

	/**
	 * When a side's timer passes, one free squad record is claimed for that side. Only sides with
	 * an armed track or a pending one-shot request take part.
	 */
	final void scheduleSquads() {
		loopIndex = 0;
		while (loopIndex < 3) {
			if ((trackPatterns[loopIndex] != -1 || timerActive[loopIndex]) && timerNextTimes[loopIndex] < game.clock) {
				loopIndex2 = 0;
				while (loopIndex2 < 10) {
					// A side claims the first free squad record of the 10, recording itself in
					// squadSides. If all are busy, nothing is claimed but the timer is still rearmed.
					if (objectStates[loopIndex2] == 0) {
						objectStates[loopIndex2] = 1;
						squadSides[loopIndex2] = (byte) loopIndex;
						break;
					}
					loopIndex2++;
				}
				// A pending flag triggers once and parks the timer; otherwise the side repeats
				// after timerIntervals steps.
				if (timerActive[loopIndex]) {
					timerActive[loopIndex] = false;
					timerNextTimes[loopIndex] = 2147000000;
				} else {
					delayBase = 20;
					// Example: interval 60 at difficulty 0 gives 60 * 18 = 1080 before jitter.
					delay = timerIntervals[loopIndex] * trackSpeeds[difficulty];
					jitterDelay();
					timerNextTimes[loopIndex] = game.clock + delay;
				}
			}
			loopIndex++;
		}
	}

	/**
	 * Empties the record's three slots, gathers members, and moves the record to state 2 when it
	 * got any; otherwise the record is freed at once.
	 */
	final void formSquad() {
		squadSlot = 0;
		patternSpan = 0;
		// tempA is the record's first slot index, which collectSquadUnits reads.
		tempA = loopIndex * 3;
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			slotX[tempA + loopIndex2] = -1;
			slotY[tempA + loopIndex2] = -1;
			slotTargets[tempA + loopIndex2] = 0;
			slotTargetSerials[tempA + loopIndex2] = 0;
			loopIndex2++;
		}
		objectLives[loopIndex] = 0;
		collectSquadUnits();
		if (objectLives[loopIndex] > 0) {
			objectStates[loopIndex] = 2;
			return;
		}
		objectStates[loopIndex] = 0;
	}

	// Assigns idle units of the squad's side to its slots, three units per slot.
	final void collectSquadUnits() {
		// Considers only unit slots 51..100: live units of the record's side that belong to no
		// squad, have order 0 and are not kind kindCodes[5] or kindCodes[6].
		loopIndex2 = 51;
		while (loopIndex2 <= 100) {
			if (game.unitHp[loopIndex2] > 0 && game.unitSide[loopIndex2] == squadSides[loopIndex] && game.unitSquadSlot[loopIndex2] == -1) {
				if (game.unitOrder[loopIndex2] == 0 && game.unitKind[loopIndex2] != GameState.kindCodes[5] && game.unitKind[loopIndex2] != GameState.kindCodes[6]) {
					objectLives[loopIndex]++;
					// patternSpan counts units in the current slot, and every third unit moves on
					// to the next slot, wrapping after slot 2. Ten units fill slots 0, 1 and 2
					// with three each, and the tenth joins slot 0.
					tempB = tempA + squadSlot;
					game.unitSquadSlot[loopIndex2] = (byte) tempB;
					// The slot position ends up as that of the last unit assigned to it.
					slotX[tempB] = game.unitX[loopIndex2];
					slotY[tempB] = game.unitY[loopIndex2];
					patternSpan++;
					if (patternSpan >= 3) {
						patternSpan = 0;
						squadSlot++;
						if (squadSlot >= 3) {
							squadSlot = 0;
						}
					}
				}
			}
			loopIndex2++;
		}
	}

	/**
	 * The squad's home is the block of its first slot that has a position. Two random bits pick
	 * the column and row scan orders, and the column bit also picks the direction rows used for
	 * the approach.
	 */
	final void planSquadTarget() {
		homeX = -1;
		homeY = -1;
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			if (slotX[loopIndex * 3 + loopIndex2] == -1) {
				loopIndex2++;
				continue;
			}
			homeX = slotX[loopIndex * 3 + loopIndex2] / 20;
			homeY = slotY[loopIndex * 3 + loopIndex2] / 20;
			break;
		}
		if (homeX != -1 && homeY != -1) {
			patternSpan = (game.random.nextInt() & 0xf) % 2;
			tempA = (game.random.nextInt() & 0xf) % 2;
			findTargetCell();
			findApproachCell();
			sendSquad();
			objectStates[loopIndex] = 3;
			return;
		}
		// A record with no placed member is freed.
		objectStates[loopIndex] = 0;
	}

	/**
	 * Scans the 36 blocks of the 6 by 6 grid in the chosen orders. It keeps in bestX and bestY the
	 * nearest block with units, and in foundX and foundY a block with buildings.
	 */
	final void findTargetCell() {
		bestDistance = 1000000;
		bestTargetDistance = 1000000;
		bestX[loopIndex] = -1;
		bestY[loopIndex] = -1;
		foundX = -1;
		foundY = -1;
		loopIndex2 = 0;
		while (loopIndex2 < 6) {
			innerIndex = 0;
			while (innerIndex < 6) {
				// bestCol and bestRow pass the candidate block to checkTargetCell and
				// countCellTargets.
				bestCol = xOffsets[patternSpan][loopIndex2];
				bestRow = yOffsets[tempA][innerIndex];
				checkTargetCell();
				innerIndex++;
			}
			loopIndex2++;
		}
		// The nearest cell with unitCount wins. The buildingCount fallback is used when there is none, or
		// when the low nibble % 3 is 0, which happens for 6 of its 16 values.
		if (bestX[loopIndex] == -1 || (game.random.nextInt() & 0xf) % 3 == 0 && foundX != -1) {
			bestX[loopIndex] = (byte) foundX;
			bestY[loopIndex] = (byte) foundY;
		}
	}

	final void checkTargetCell() {
		// Blocks past tilesWide or tilesHigh are skipped, so smaller maps use only part of the
		// grid.
		if (bestCol < game.tilesWide && bestRow < game.tilesHigh) {
			countCellTargets();
			if (buildingCount > 0 && distance < bestTargetDistance) {
				bestTargetDistance = distance;
				foundX = bestCol;
				foundY = bestRow;
			}
			if (unitCount > 0) {
				// Squared block distance: a block two columns and one row away gives 4 + 1 = 5.
				// The strict less-than keeps the first block found among equal distances.
				distance = (bestCol - homeX) * (bestCol - homeX) + (bestRow - homeY) * (bestRow - homeY);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestX[loopIndex] = bestCol;
					bestY[loopIndex] = bestRow;
				}
			}
		}
	}

	// Picks the neighbouring cell of the target closest to the squad, then spreads destinations inside it.
	final void findApproachCell() {
		bestDistance = 1000000;
		// A squad already in the target block stays there.
		if (bestX[loopIndex] == homeX && bestY[loopIndex] == homeY) {
			approachX[loopIndex] = (byte) homeX;
			approachY[loopIndex] = (byte) homeY;
		} else {
			approachX[loopIndex] = -1;
			approachY[loopIndex] = -1;
			loopIndex2 = 0;
			// Tries the 8 neighbours of the target and keeps the one nearest to home that
			// checkApproachCell accepts.
			while (loopIndex2 < 8) {
				probeX = bestX[loopIndex] + directionDx[patternSpan][loopIndex2];
				probeY = bestY[loopIndex] + directionDy[patternSpan][loopIndex2];
				checkApproachCell();
				loopIndex2++;
			}
		}
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			// Each slot gets a cell 6 + (0..7) into the approach block, so block 2 gives cells
			// 46..53. The three slots draw separately and may get different cells.
			slotDestX[loopIndex2] = (byte) (approachX[loopIndex] * 20 + 6 + ((game.random.nextInt() & 0xf) >> 1));
			slotDestY[loopIndex2] = (byte) (approachY[loopIndex] * 20 + 6 + ((game.random.nextInt() & 0xf) >> 1));
			loopIndex2++;
		}
	}

	final void checkApproachCell() {
		// A neighbour counts only when it lies inside the grid and its table entry has the bit for
		// direction loopIndex2 set.
		if (probeX >= 0 && probeX < game.tilesWide && probeY >= 0 && probeY < game.tilesHigh
				&& (directionTables[game.mapIndex][probeY * game.tilesWide + probeX] & directionMasks[patternSpan][loopIndex2]) != 0) {
			distance = (probeX - homeX) * (probeX - homeX) + (probeY - homeY) * (probeY - homeY);
			if (distance < bestDistance) {
				bestDistance = distance;
				approachX[loopIndex] = (byte) probeX;
				approachY[loopIndex] = (byte) probeY;
			}
		}
	}

	/**
	 * Orders every live unit in this record's three slots to its slot's destination with order 1,
	 * and keeps in tempB the largest move delay among them, which sets the squad's travel time.
	 */
	final void sendSquad() {
		tempB = 0;
		loopIndex2 = 51;
		while (loopIndex2 <= 100) {
			// patternSpan is the record's first slot. A unit belongs here when its squadSlot lies
			// in patternSpan..patternSpan + 2.
			patternSpan = loopIndex * 3;
			if (game.unitHp[loopIndex2] > 0 && game.unitSquadSlot[loopIndex2] >= patternSpan && game.unitSquadSlot[loopIndex2] < patternSpan + 3) {
				game.unitDestX[loopIndex2] = slotDestX[game.unitSquadSlot[loopIndex2] - patternSpan];
				game.unitDestY[loopIndex2] = slotDestY[game.unitSquadSlot[loopIndex2] - patternSpan];
				game.unitOrder[loopIndex2] = 1;
				game.unitOrderChanged[loopIndex2] = 1;
				tempA = game.kindMoveDelay[game.unitKind[loopIndex2]];
				if (tempB < tempA) {
					tempB = tempA;
				}
			}
			loopIndex2++;
		}
		computeArrivalTime();
	}

	// Estimates travel time from the approximate distance and the slowest unit's delay.
	final void computeArrivalTime() {
		// Block distance scaled by 17 per block.
		probeX = (homeX - approachX[loopIndex]) * 17;
		probeY = (homeY - approachY[loopIndex]) * 17;
		if (probeX == 0 && probeY == 0) {
			// No move is needed, so the deadline is already past and updateSquad acts on the next
			// call.
			moveDeadline[loopIndex] = game.clock - 1;
			return;
		}
		if (probeX < 0) {
			probeX = -probeX;
		}
		if (probeY < 0) {
			probeY = -probeY;
		}
		if (probeX > probeY) {
			patternSpan = probeX;
		} else {
			patternSpan = probeY;
		}
		// Approximates the straight-line distance. + binds tighter than >>, so the whole sum is
		// halved. Two blocks across and one down give probeX 34 and probeY 17: (1156 + 289) / 34 =
		// 42, plus 51 is 93, halved to 46.
		tempA = (probeX * probeX + probeY * probeY) / patternSpan + (probeX + probeY) >> 1;
		// Travel takes that distance times (slowest delay + 1): a delay of 3 gives 46 * 4 = 184.
		moveDeadline[loopIndex] = game.clock + tempA * (tempB + 1);
	}

	final void updateSquad() {
		// Once the squad has arrived it fights over its target block until the block is empty,
		// then returns to state 2 to choose another.
		if (moveDeadline[loopIndex] < game.clock) {
			patternSpan = loopIndex * 3;
			if (fireDeadline[loopIndex] < game.clock) {
				// delayBase 40 on 200 gives a span of 80, so the next clearing comes 120..279
				// later.
				delayBase = 40;
				delay = 200;
				jitterDelay();
				fireDeadline[loopIndex] = game.clock + delay;
				slotTargets[patternSpan] = 0;
				slotTargets[patternSpan + 1] = 0;
				slotTargets[patternSpan + 2] = 0;
			}
			bestCol = bestX[loopIndex];
			bestRow = bestY[loopIndex];
			countCellTargets();
			if (unitCount > 0 || buildingCount > 0) {
				retargetSquad();
				return;
			}
			objectStates[loopIndex] = 2;
		}
	}

	// Positive targets are units, negative ones buildings.
	final void retargetSquad() {
		// patternSpan still holds the record's first slot from updateSquad.
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			unitLost[loopIndex2] = false;
			bestDistance = 1000000;
			// tempA is the target index and tempB its hp. An empty target gives index 0, which the
			// next test treats as lost.
			if (slotTargets[patternSpan + loopIndex2] > 0) {
				tempA = slotTargets[patternSpan + loopIndex2];
				tempB = game.unitHp[tempA];
				targetSerial = game.unitSerial[tempA];
			} else {
				tempA = -slotTargets[patternSpan + loopIndex2];
				tempB = game.buildingHp[tempA];
				targetSerial = game.buildingSerial[tempA];
			}
			// This reads as (slotUnitCounts > 0 and hp <= 0) or id 0 or serial mismatch. The serial check
			// drops a target whose index has since been reused by another unit or building.
			if (slotUnitCounts[patternSpan + loopIndex2] > 0 && tempB <= 0 || tempA == 0 || targetSerial != slotTargetSerials[patternSpan + loopIndex2]) {
				unitLost[loopIndex2] = true;
				slotTargets[patternSpan + loopIndex2] = 0;
				slotTargetSerials[patternSpan + loopIndex2] = 0;
				// Buildings are searched first and units second, so a unit can still replace the
				// building just chosen (see pickNearestUnit).
				pickNearestBuilding();
				pickNearestUnit();
			}
			loopIndex2++;
		}
		if (foundTarget) {
			applySquadTargets();
		}
	}

	/**
	 * Walks the target block's building list until it reaches a 0 entry. Side 0 structures are
	 * listed from entry 0 (addUnitRecord), so this scan of entries 0..49 finds only side 0
	 * structures.
	 */
	final void pickNearestBuilding() {
		innerIndex = 0;
		while (innerIndex < 50) {
			tempA = game.cellBuildings[bestRow][bestCol][innerIndex];
			if (tempA == 0) {
				break;
			}
			if (game.buildingHp[tempA] > 0) {
				probeX = game.buildingX[tempA];
				probeY = game.buildingY[tempA];
				deltaX = probeX - slotX[patternSpan + loopIndex2];
				deltaY = probeY - slotY[patternSpan + loopIndex2];
				// Squared distance in cells from the slot's member to the building.
				distance = deltaX * deltaX + deltaY * deltaY;
				if (distance < bestDistance) {
					bestDistance = distance;
					// Buildings are stored negated so that they can be told apart from units.
					slotTargets[patternSpan + loopIndex2] = (byte) -tempA;
					slotTargetSerials[patternSpan + loopIndex2] = game.buildingSerial[tempA];
					slotTargetChanged[patternSpan + loopIndex2] = 1;
					foundTarget = true;
				}
			}
			innerIndex++;
		}
	}

	final void pickNearestUnit() {
		// Raising the limit by 140 lets a unit replace a chosen building unless the building is
		// more than 140 squared cells nearer. With nothing chosen, the limit stays above any map
		// distance.
		bestDistance += 140;
		innerIndex = 0;
		while (innerIndex < 50) {
			tempA = game.cellUnits[bestRow][bestCol][innerIndex];
			if (tempA == 0) {
				break;
			}
			if (game.unitHp[tempA] > 0) {
				probeX = game.unitX[tempA];
				probeY = game.unitY[tempA];
				deltaX = probeX - slotX[patternSpan + loopIndex2];
				deltaY = probeY - slotY[patternSpan + loopIndex2];
				distance = deltaX * deltaX + deltaY * deltaY;
				if (distance < bestDistance) {
					bestDistance = distance;
					slotTargets[patternSpan + loopIndex2] = (byte) tempA;
					slotTargetSerials[patternSpan + loopIndex2] = game.unitSerial[tempA];
					slotTargetChanged[patternSpan + loopIndex2] = 1;
					foundTarget = true;
				}
			}
			innerIndex++;
		}
	}

	// Orders idle or waiting units of a side near (x, y) to attack the given target.
	final void alertUnitsNear(int x, int y, byte range, byte side, byte targetId) {
		try {
			// Scans the 50 unit slots after sideUnitBase[side] and skips units whose order is
			// neither 0 nor 5. The range test is a square, strict on every side: range 7 reaches
			// up to 6 cells from (x, y). Any exception ends the scan quietly.
			int end = game.sideUnitBase[side] + 50 + 1;
			for (int unit = game.sideUnitBase[side] + 1; unit < end; unit++) {
				if (game.unitHp[unit] > 0) {
					if (game.unitOrder[unit] != 0) {
						if (game.unitOrder[unit] != 5) {
							continue;
						}
					}
					if (game.unitX[unit] - x > -range && game.unitX[unit] - x < range && game.unitY[unit] - y > -range && game.unitY[unit] - y < range) {
						game.unitOrder[unit] = 6;
						game.unitOrderChanged[unit] = 1;
						game.unitTargetId[unit] = targetId;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Rebuilds the per-slot counts and positions from the units on every pass instead of keeping
	 * them up to date. All 10 records are cleared first, then every live unit in slots 51..100
	 * that has a squad slot adds to it.
	 */
	final void refreshSquadStats() {
		try {
			objectPassPrepared = true;
			slotIndex = 0;
			while (slotIndex < 10) {
				objectLives[slotIndex] = 0;
				slotBase = slotIndex * 3;
				slotUnitCounts[slotBase] = 0;
				slotUnitCounts[slotBase + 1] = 0;
				slotUnitCounts[slotBase + 2] = 0;
				slotX[slotBase] = -1;
				slotX[slotBase + 1] = -1;
				slotX[slotBase + 2] = -1;
				slotY[slotBase] = -1;
				slotY[slotBase + 1] = -1;
				slotY[slotBase + 2] = -1;
				slotTargetChanged[slotBase] = 0;
				slotTargetChanged[slotBase + 1] = 0;
				slotTargetChanged[slotBase + 2] = 0;
				slotIndex++;
			}
			slotIndex = 51;
			while (slotIndex <= 100) {
				slotBase = game.unitSquadSlot[slotIndex];
				if (game.unitHp[slotIndex] > 0 && slotBase > -1) {
					slotUnitCounts[slotBase]++;
					// slotBase / 3 is the record, so slot 7 belongs to record 2.
					objectLives[slotBase / 3]++;
					// With several members, the slot keeps the position of the highest-numbered
					// one.
					slotX[slotBase] = game.unitX[slotIndex];
					slotY[slotBase] = game.unitY[slotIndex];
				}
				slotIndex++;
			}
		} catch (Exception ignored) {
		}
	}

	final void applySquadTargets() {
		try {
			squadUnit = 51;
			while (squadUnit <= 100) {
				unitSlot = game.unitSquadSlot[squadUnit];
				// Only slots whose target was just picked (slotTargetChanged 1) are pushed to their units.
				// Unit targets get order 2, and building targets get order 4 with the index made
				// positive.
				if (game.unitHp[squadUnit] > 0 && unitSlot > -1 && slotTargetChanged[unitSlot] == 1) {
					if (slotTargets[unitSlot] > 0) {
						game.unitTargetId[squadUnit] = slotTargets[unitSlot];
						game.unitOrder[squadUnit] = 2;
						game.unitOrderChanged[squadUnit] = 1;
					} else if (slotTargets[unitSlot] < 0) {
						game.unitTargetId[squadUnit] = (byte) -slotTargets[unitSlot];
						game.unitOrder[squadUnit] = 4;
						game.unitOrderChanged[squadUnit] = 1;
					}
				}
				squadUnit++;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Searches side 1 slots 51..100 for a live, active structure of this track whose type is
	 * targetAction. The first pass takes any step. The second pass takes one tagged with
	 * targetStep or claims an unclaimed one, whichever has the lower slot.
	 */
	final void findOwnedBuilding() {
		try {
			targetResult = -1;
			buildingIndex = 51;
			while (buildingIndex <= 100) {
				if (targetFirstPass) {
					if (game.buildingActive[buildingIndex] == 1 && game.buildingOwner[buildingIndex] == targetTrack && game.buildingHp[buildingIndex] != 0 && targetAction == game.buildingType[buildingIndex]) {
						targetResult = (byte) buildingIndex;
						return;
					}
				} else if (game.buildingActive[buildingIndex] == 1 && game.buildingOwner[buildingIndex] == targetTrack && game.buildingHp[buildingIndex] != 0 && targetAction == game.buildingType[buildingIndex]) {
					if (game.buildingOwnerSlot[buildingIndex] == targetStep) {
						targetResult = (byte) buildingIndex;
						return;
					}
					// A building marked with targetTrack * -1 - 1 is unclaimed for that side
					// (targetTrack 2 gives -3). The first such building found is claimed by writing
					// targetStep.
					if (game.buildingOwnerSlot[buildingIndex] == targetTrack * -1 - 1) {
						game.buildingOwnerSlot[buildingIndex] = targetStep;
						targetResult = (byte) buildingIndex;
						return;
					}
				}
				buildingIndex++;
			}
		} catch (Exception ignored) {
		}
	}

	// 为第一个空闲槽位挑选周围占用最少的格子
	final void planSlots() {
		try {
			// Only the first idle track is armed; the break at the end stops after it.
			for (trackIndex = 0; trackIndex < 3; trackIndex++) {
				if (trackPatterns[trackIndex] == -1) {
					bestCost = (byte) 120;
					// Candidates start at entry trackIndex of the row, so track 1 skips the first
					// block in the stage's list. Each entry is a block number that splitIndex
					// splits into column and row.
					for (sliceF = trackIndex; sliceF < baseCells[basePattern].length; sliceF++) {

						index = baseCells[basePattern][sliceF];
						splitIndex();
						bestCol = candidateCol;
						bestRow = candidateRow;
						countCellTargets();
						// The block with the fewest listed units and structures wins, and an empty
						// block ends the search at once.
						if (costSum < bestCost) {
							bestCost = costSum;
							bestDirH = candidateCol;
							bestDirI = candidateRow;
							if(costSum==0)
								break;
						}
					}

					if (facingForward) {
						// % 1 is always 0, so a forward-facing track gets pattern 0 and otherwise
						// pattern 1.
						trackPatterns[trackIndex] = (byte) (((game.random.nextInt()) & 0xf) % 1);
					} else {
						trackPatterns[trackIndex] = (byte) (1 + ((game.random.nextInt()) & 0xf) % 1);

					}

					trackColumns[trackIndex] = bestDirH;
					trackRows[trackIndex] = bestDirI;

					trackSteps[trackIndex] = 0;
					// A next time of 0 lets updateTracks run the track on its next call.
					trackNextTimes[trackIndex] = 0;
					repeatLimits[trackIndex] = 0;
					repeatValues[trackIndex] = 0;
					trackModes[trackIndex] = 1;

					// stationX ends at its first 0. Each value divided by 20 gives a cell, and
					// matches with the chosen cell are counted into repeatLimits.
					for (sliceF = 0; game.stationX[sliceF] != 0; sliceF++) {
						bestDirH = (byte)(game.stationX[sliceF]/20);
						bestDirI = (byte)(game.stationY[sliceF] /20);

						if (bestDirH == trackColumns[trackIndex]
								&& bestDirI == trackRows[trackIndex]) {
							repeatLimits[trackIndex]++;
						}
					}
					// sliceF now equals the number of stored stations, which becomes the candidate
					// count for repeat steps.
					repeatValues[trackIndex] = sliceF;
					break;
				}
			}
		} catch (Exception e) {
		}
	}


	//载入关卡文件 array_gai.dat
	final void loadTables() {
		try {

			// Row lengths for each table. The file is read by these lengths alone, so they must
			// match its layout byte for byte.
			byte levelGroupSizes[] = { 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12, 0, 12,
					52, 12, 0, 12 };
			byte sequenceSizes[] = { 57, 48, 9, 90, 63, 81, 57, 45, 9, 84, 63, 75, 63,
					30, 9, 93, 63, 72 };

			// Entries per block passability table, one per block of the map's grid.
			byte directionTableSizes[] = { 4, 9, 9, 18, 20, 36 };
			byte patternSizes[] = { 45, 27 };
			byte spawnerPatternSizes[] = { 9, 6, 6, 9, 6, 6, 15, 12, 15 };

			for (int i = 0; i < levelGroupSizes.length; i++) {
				levelGroups[i] = new byte[levelGroupSizes[i]];
			}

			for (int i = 0; i < sequenceSizes.length; i++) {
				sequences[i] = new byte[sequenceSizes[i]];
			}

			for (int i = 0; i < directionTableSizes.length; i++) {
				directionTables[i] = new byte[directionTableSizes[i]];
			}

			for (int i = 0; i < patternSizes.length; i++) {
				patterns[i] = new byte[patternSizes[i]];
			}

			for (int i = 0; i < spawnerPatternSizes.length; i++) {
				spawnerPatterns[i] = new byte[spawnerPatternSizes[i]];
			}

		} catch (Exception e) {

		}

		System.gc();
		try {

			DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream("/array_gai.dat"));

			// The read order must match the file layout: levelGroups, sequences, directionTables,
			// patterns, spawnerPatterns, then startStocks as 18 by 4,
			// for 264 + 1011 + 96 + 72 + 84 + 72 = 1599 bytes in all.
			for (int i = 0; i < levelGroups.length; i++) {
				for (int j = 0; j < levelGroups[i].length; j++) {
					levelGroups[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < sequences.length; i++) {
				for (int j = 0; j < sequences[i].length; j++) {
					sequences[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < directionTables.length; i++) {
				for (int j = 0; j < directionTables[i].length; j++) {
					directionTables[i][j] = in.readByte();

				}

			}

			for (int i = 0; i < patterns.length; i++) {
				for (int j = 0; j < patterns[i].length; j++) {
					patterns[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < spawnerPatterns.length; i++) {
				for (int j = 0; j < spawnerPatterns[i].length; j++) {
					spawnerPatterns[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < startStocks.length; i++) {
				for (int j = 0; j < startStocks[i].length; j++) {
					startStocks[i][j] = in.readByte();
				}
			}

			in.close();
			System.gc();
		} catch (Exception e) {

		}

		// The squad arrays are allocated whether or not the file was read: 10 records, with 3
		// slots each in the 30-entry slot arrays.
		objectStates = new byte[10];
		squadSides = new byte[10];
		objectLives = new byte[10];
		bestX = new byte[10];
		bestY = new byte[10];
		approachX = new byte[10];
		approachY = new byte[10];
		moveDeadline = new int[10];
		fireDeadline = new int[10];

		slotX = new byte[30];
		slotY = new byte[30];
		slotTargets = new byte[30];
		slotTargetSerials = new byte[30];
		slotUnitCounts = new byte[30];
		slotTargetChanged = new byte[30];

		
	}

	/**
	 * Reads 98 length-prefixed strings from strings.dat into labels. The length byte is signed, so
	 * a value above 127 reads as negative and yields an empty string. An exception stops the loop
	 * and leaves the remaining labels null.
	 */
	final void loadStrings() {
		try {
			DataInputStream stringsIn = new DataInputStream(getClass().getResourceAsStream("/strings.dat"));
			byte length; 
			char ch;
			
			for (int index=0; index<98; index++) {
				length =stringsIn.readByte();
				// Clears the shared buffer; 300 is its full capacity.
				textBuffer.delete(0, 300);
				
				for (int i=0; i<length; i++) {
					ch =(char)(stringsIn.readByte() & 0xff);
					// 单字节 0xC0-0xFF 映射到西里尔字母区
					if (ch >= 0xc0 && ch < 0x100) {
						ch += 0x350;
					}
					textBuffer.append(ch);
				}
				labels[index] = textBuffer.toString();
			}

			stringsIn.close();
			System.gc();
		} catch (Exception e) {
			
		}
	}

	/**
	 * 重置关卡
	 */
	final void resetLevel() {
		// Resets the level script, tracks, timers and squad records, then sets the view and the
		// starting stocks. It reads game.stage, so startLevel sets the stage first.
		try {

			// A time of 0 lets runSequence run the first command once the clock passes 0.
			nextSequenceTime = 0;

			// sequenceIndex selects one of 18 rows in levelGroups and startStocks, so stage must stay within
			// 0..5 and difficulty within 0..2; for example, stage 2 at level 1 gives row 8.
			sequenceIndex = (byte) (game.stage + difficulty * 6);
			sequenceStep = (byte) 0;
			
			nextSlot = 0;
			beatCounter = 0;

			pendingPrimaryEffect = false;
			pendingSecondaryEffect = false;
			stageLost = false;
			stageWon = false;

			
			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				trackPatterns[loopIndex] = -1;

				trackColumns[loopIndex] = -1;
				trackRows[loopIndex] = -1;
				trackSteps[loopIndex] = 0;
				trackNextTimes[loopIndex] = 2147000000;


				repeatLimits[loopIndex] = -1;
				repeatValues[loopIndex] = 0;
				repeatCounts[loopIndex] = 0;

				spawnerKinds[loopIndex] = (byte) 0;
				spawnerCounts[loopIndex] = (byte) 0;
				spawnerNextTimes[loopIndex] = 2147000000;
				timerIntervals[loopIndex] = 2147000000;
				timerNextTimes[loopIndex] = 2147000000;
			}

			for (loopIndex = 0; loopIndex < 10; loopIndex++) {
				objectStates[loopIndex] = (byte) 0;
				squadSides[loopIndex] = (byte) 0;
				objectLives[loopIndex] = (byte) 0;

				bestX[loopIndex] = (byte) 0;
				bestY[loopIndex] = (byte) 0;
				approachX[loopIndex] = (byte) 0;
				approachY[loopIndex] = (byte) 0;
				moveDeadline[loopIndex] = 0;
				fireDeadline[loopIndex] = 0;
			}

			for (loopIndex = 0; loopIndex < 30; loopIndex++) {
				slotX[loopIndex] = (byte) -1;
				slotY[loopIndex] = (byte) -1;
				slotTargets[loopIndex] = (byte) 0;
				slotTargetSerials[loopIndex] = (byte) 0;
				slotUnitCounts[loopIndex] = (byte) 0;
				slotTargetChanged[loopIndex] = (byte) 0;
			}

			game.targetX = game.stageTargets[game.stage];
			

			// patternSpan is the number of baseCells rows for this stage: stage 1 has 3 - 1 = 2.
			patternSpan = patternIndex[game.stage + 1]
			                        - patternIndex[game.stage];
			basePattern = (byte) (patternIndex[game.stage] + ((game.random
					.nextInt()) & 0xf) % (patternSpan));
			
			spawnKindBase = 0;
			// spawnKindRange stays 0 until a spawner command sets it, and no spawner runs before
			// such a command.
			spawnKindRange = 0;
			loopStart = -1;

			//设置地图窗口位移
			game.panX = (short) (spawnPoints[game.stage][0] - game.tileCols / 2);
			game.panY = (short) (spawnPoints[game.stage][1] - game.tileRows / 2);
			if (game.panX < 0) {
				game.panX = 0;
			}
			if (game.panY < 0) {
				game.panY = 0;
			}

			// Side 0 resources come from bytes 0 and 1 of the row, side 1 from bytes 2 and 3. A
			// byte of 25 gives 250.
			game.stocks[0] = (short) (startStocks[sequenceIndex][0] * 10);
			game.stocks[1] = (short) (startStocks[sequenceIndex][1] * 10);
			game.altStocks[0] = (short) (startStocks[sequenceIndex][2] * 10);
			game.altStocks[1] = (short) (startStocks[sequenceIndex][3] * 10);

			if (game.stage == 0) {
				game.actionIds = actionIdSets[0];
				game.type3Choices = type3ChoiceSets[0];
			} else if (game.stage == 1) {
				game.actionIds = actionIdSets[1];
				game.type3Choices = type3ChoiceSets[1];
			} else {
				game.actionIds = actionIdSets[2];
				game.type3Choices = type3ChoiceSets[2];
			}

			// These hold the last valid index; the empty type3ChoiceSets[0] gives -1.
			game.maxValue = (byte) (game.actionIds.length - 1);
			game.type3Limit = (byte) (game.type3Choices.length - 1);
			
		} catch (Exception e) {

		}

	}
	

	// 按当前关卡的分组数据放置精灵
	final void placeGroups() {
		try{  
		// Each entry is 4 bytes: flags, hint, mode and side. Rows of length 0 place nothing.
		for (loopIndex = 0; loopIndex < levelGroups[sequenceIndex].length / 4;  loopIndex++) {
			rawFlags = levelGroups[sequenceIndex][loopIndex * 4];
			decodeFlags();

			if (spawnFound) {
				groupSize = (byte) decodedSize;
				dirO = (byte) decodedOffset;
				variantHint = levelGroups[sequenceIndex][loopIndex * 4 + 1];
				placeMode = levelGroups[sequenceIndex][loopIndex * 4 + 2];
				groupSide = levelGroups[sequenceIndex][loopIndex * 4 + 3];
				
				placeSprites();
			}
		}
	}catch(Exception e) { 
		}}

	/**
	 * Example: flags 65 (0x41) give bits 5-6 = 64, offset 3, and bits 0-1 = 1, size 2. When bits
	 * 5-6 are 0, the size and offset fields keep their old values but spawnFound is false.
	 */
	final void decodeFlags() {
		spawnFound = false;
		if ((rawFlags & 96) == 32) {
			decodedOffset = 0;
			spawnFound = true;
		}

		if ((rawFlags & 96) == 64) {
			decodedOffset = 3;
			spawnFound = true;
		}
		if ((rawFlags & 96) == 96) {
			decodedOffset = 6;
			spawnFound = true;
		}

		if ((rawFlags & 3) == 0) {
			decodedSize = 1;
		}
		if ((rawFlags & 3) == 1) {
			decodedSize = 2;
		}
		if ((rawFlags & 3) == 2) {
			decodedSize = 3;
		}
		if ((rawFlags & 3) == 3) {
			decodedSize = 4;
		}
	}

	final void placeSprites() {

		
		// One of the three shapes in the family at random: the first for 6 of the 16 values, the
		// second and third for 5 each.
		shapeIndex = (byte) (dirO + ((((game.random.nextInt()) & 0xf) % 3)));

		// Shapes are (kind index, multiplier) pairs.
		shapeLen = (byte) (shapes[shapeIndex].length / 2);
		if (variantHint == -1) {
			// A random start pair. Stage 2 has 13 pairs, so (random & 0xf) % 13 lands on 0..2
			// twice as often as on 3..12.
			variant = (byte) (((((game.random.nextInt()) & 0xf) % (startPoints[game.stage].length / 2))));
		} else {
			variant = variantHint;
		}

		for (pairIndex = 0; pairIndex < shapeLen; pairIndex++) {
			// Example: multiplier 2 and size 3 give 6 units.
			reps = (byte) (shapes[shapeIndex][pairIndex * 2 + 1] * groupSize);

			if (groupSize == 4 && placeMode == 1) {
				// Mode 1 groups of size 4 keep an eighth, so 2 * 4 = 8 becomes 1.
				reps = (byte) (reps / 4 / 2);
			}

			if (placeMode == 0) {
				// Mode 0 groups shrink with difficulty: 6 units become 24 / 6 = 4 at level 0 and
				// 24 / 10 = 2 at level 2.
				reps = (byte) (reps * 4 / (6 + difficulty * 2));
			}

			if (placeMode == 0) {
				// dirO is no longer needed as the shape family, so from here it carries the kind
				// code.
				dirO = GameState.kindCodesLow[shapes[shapeIndex][pairIndex * 2]];
			} else {
				dirO = GameState.kindCodes[shapes[shapeIndex][pairIndex * 2]];
			}

			for (repIndex = 0; repIndex < reps; repIndex++) {

				game.freeMode = true;
				byte fromX = startPoints[game.stage][variant * 2];
				byte fromY =startPoints[game.stage][ variant * 2 + 1];
				
				
				// freeMode is true only for the duration of this call. A result of -1 means
				// there is no free slot, and the remaining shapes of this group are skipped.
				byte slot = placeUnit( placeMode, dirO, fromX, fromY, (byte)7, (byte) 0 );
				game.freeMode =false;
				//分配好空位
				if ( slot == -1) {
					return;
				}

				// unitSide is set after placement because visitCell does not write it.
				game.unitSide[ slot] = groupSide;
			}
		}

	}

	/**
	 * Counts the entries of the block's building and unit lists, up to the first 0 or 50 entries
	 * each. Structure lists start side 0 at entry 0 and side 1 at entry 50, so buildingCount
	 * covers side 0 structures.
	 */
	final void countCellTargets() {
		try {
			for (buildingCount = 0, unitCount = 0, listIndex = 0; listIndex < 50
					&& game.cellBuildings[bestRow][bestCol][listIndex] != 0; buildingCount++, listIndex++) {
	
				
			}
			for (listIndex = 0; listIndex < 50
					&& game.cellUnits[bestRow][bestCol][listIndex] != 0; unitCount++, listIndex++)
				;
			costSum = (byte) (unitCount + buildingCount);
		} catch (Exception e) {

		}
	}

	/**
	 * Turns a block number into a column and row of the 6-wide grid: 14 gives column 2, row 2.
	 */
	final void splitIndex() {
		candidateCol = (byte) (index % 6);
		candidateRow = (byte) (index / 6);
	}

	//随机扰动移动成本
	final void jitterDelay() {
		// The cost is perturbed by up to ±delayBase percent; for example, 200 with 10 gives span
		// 20 and an offset in [-20, 19]. The guard prevents a modulo by zero.
		jitterSpan = (delay * delayBase) / 100;


		if (jitterSpan > 0) {
			delay += (((game.random.nextInt()) & 0xfff) % (jitterSpan << 1))
					- jitterSpan;
		}
	}

	/**
	 * Pages 1, 2, 4, 6, 9, 11, 13, 15 and 17 are recorded in returnPage before the suppress check,
	 * so they are recorded even when the page is not opened.
	 */
	final void handleEvent(byte event, byte eventPage) {
		if ((eventPage == (byte) 1) || (eventPage == (byte) 2)
				|| (eventPage == (byte) 4) || (eventPage == (byte) 6)
				|| (eventPage == (byte) 9) || (eventPage == (byte) 9)
				|| (eventPage == (byte) 9) || (eventPage == (byte) 11)
				|| (eventPage == (byte) 13) || (eventPage == (byte) 15)
				|| (eventPage == (byte) 17))
			this.returnPage = eventPage;
		if (suppressEvents) {
			return;
		}
		if (event == (byte) 20) {
			pageId = (short) eventPage;
			// Both events show the page in the info box (screen 6). runLoop blocks until the box
			// closes, so the frame that issued the command waits until then.
			runLoop((byte) 6, (byte) -1);
		} else if (event == (byte) 21) {
			pageId = (short) eventPage;
			runLoop((byte) 6, (byte) -1);
		}
	}

	final void tallyCounts() {
		countFirst = 0;
		countSecond = 0;
		countThird = 0;
		countFourth = 0;
		countZeroth = 0;
		countSixth = 0;
		countFifth = 0;
		countRest = 0;

		if (tallySide == 0) {
			rangeStart = 1;
			rangeEnd = 50;
			kindTable = GameState.typeCodesLow;
		} else {
			rangeStart = 51;
			rangeEnd = 100;
			kindTable = GameState.typeCodes;
		}

		// tallySide selects cells 1..50 or 51..100. With else-if, only the first kind that matches is
		// counted, in the order 1, 2, 3, 4, 0, 5, 6.
		for (tallyIndex = rangeStart; tallyIndex <= rangeEnd; tallyIndex++) {
			if (game.buildingHp[tallyIndex] != 0) {
				if (game.buildingType[tallyIndex] == kindTable[1]) {
					countFirst++;
				} else if (game.buildingType[tallyIndex] == kindTable[2]) {
					countSecond++;
				} else if (game.buildingType[tallyIndex] == kindTable[3]) {
					countThird++;
				} else if (game.buildingType[tallyIndex] == kindTable[4]) {
					countFourth++;
				} else if (game.buildingType[tallyIndex] == kindTable[0]) {
					countZeroth++;
				} else if (game.buildingType[tallyIndex] == kindTable[5]) {
					countFifth++;
				} else if (game.buildingType[tallyIndex] == kindTable[6]) {
					countSixth++;
				}
			}
		}
		if (tallySide == 0) {
			rangeStart = 1;
			rangeEnd = 50;
			kindTable = GameState.kindCodesLow;
		} else {
			rangeStart = 51;
			rangeEnd = 100;
			kindTable = GameState.kindCodes;
		}
		// Units of every kind except kindTable[5] and kindTable[6] count toward countRest.
		for (tallyIndex = rangeStart; tallyIndex <= rangeEnd; tallyIndex++) {
			if (game.unitHp[tallyIndex] != 0) {
				if (game.unitKind[tallyIndex] != kindTable[6]
				                      && game.unitKind[tallyIndex] != kindTable[5]) {
					countRest++;
				}
			}
		}
	}

	/**
	 * Checks side 0 against the loss rule set by command 12. Rule 0 needs side 0 to have no
	 * counted units and no structures of types typeCodesLow[0], [1] and [2].
	 */
	final void checkStageLost() {
		

		stageLost = false;
		tallySide = 0;

		tallyCounts();

		// Rule codes other than 0..3 leave stageLost false.
		if (secondaryEffectId == (byte) 0) {
			if (countRest == 0 && countZeroth == 0 && countSecond == 0
					&& countFirst == 0) {
				stageLost = true;

			}
		} else if (secondaryEffectId == (byte) 1) {
			if (countZeroth == 0) {
				stageLost = true;
			}
		} else if (secondaryEffectId == (byte) 2) {
			if (countRest == 0) {
				stageLost = true;
			}
		} else if (secondaryEffectId == (byte) 3) {
			if (countFirst == 0 && countSecond == 0) {
				stageLost = true;
			}
		}

	}

	/**
	 * Checks side 1 against the win rule set by command 13. Rule 0 needs every counted structure
	 * type and every counted unit to be gone.
	 */
	final void checkStageClear() {
	

		stageWon = false;
		tallySide = 1;
		tallyCounts();
		if (primaryEffectId == (byte) 0) {
			if (countRest == 0 && countZeroth == 0 && countSecond == 0
					&& countFirst == 0 && countThird == 0 && countFourth == 0
					&& countFifth == 0 && countSixth == 0) {
				stageWon = true;
			}
		} else if (primaryEffectId == (byte) 1) {
			if (countZeroth == 0) {
				stageWon = true;
			}
		} else if (primaryEffectId == (byte) 2) {
			if (countRest == 0) {
				stageWon = true;
			}
		} else if (primaryEffectId == (byte) 3) {
			if (countFirst == 0 && countSecond == 0) {
				stageWon = true;
			}
		}

		if (stageWon) {
			// Stages 0 to 4 show an ending page. Stage 5 sets stageWon without showing one.
			if (game.stage == (byte) 0) {
				handleEvent((byte) 20, (byte) 5);
			} else if (game.stage == (byte)1) {
				handleEvent((byte) 20, (byte) 8);
			} else if (game.stage == (byte)2) {
				handleEvent((byte) 20, (byte) 10);
			} else if (game.stage == (byte) 3) {
				handleEvent((byte) 20, (byte) 14);
			} else if (game.stage == (byte) 4) {
				handleEvent((byte) 20, (byte) 16);
			}
		}

	}
	
	/**
	 * Only stores the owner. initGame must run before any other method, because it allocates the
	 * arrays they use.
	 */
	public GameEngine(GameState game){ 
		this.game = game;
		
	}
    /**
     * Loads all game data and runs the blocking menu loop. Menu screens are indexed by selStage and
     * their items by itemCursor.
     */


    /*===========================================================================
    // initGame
    // Initializes the map layout, loads graphics sets and main game data.
    ===========================================================================*/
    public final void initGame() {
        try {
            // loadTables comes first because it allocates the squad arrays that resetLevel and the
            // save code use.
            loadTables();

            loadStrings();

            if ("mot220".equals("n208") || "mot220".equals("n208_jit")) {
                Display.getDisplay(game.midlet).setCurrent(game);
            }

            System.gc();

            // The measured size is not used; the layout is fixed at 176 by 204.
            game.getWidth();
            game.getHeight();

            game.screenWidth = 176;
            game.screenHeight = 204;
            game.screenX = 0;
            game.screenY = 0;

            frameX = game.screenX;
            frameY = game.screenY;
            frameWidth = game.screenWidth;
            frameHeight = game.screenHeight;

            game.viewX = frameX;
            // The game view lies between the top bar, rowOffsets[0] high, and the bottom bar,
            // rowOffsets[4] high.
            game.viewY = (short) (frameY + rowOffsets[0]);
            game.viewWidth = frameWidth;
            game.viewHeight = (short) (frameHeight - rowOffsets[0] - rowOffsets[4]);
            // tiles are 22 x 11 pixels
            game.tileCols = (byte) (game.viewWidth / 22 + 1);
            game.tileRows = (byte) (game.viewHeight / 11 + 1);
            game.anchorX = (short) (game.tileCols >> 1);
            game.anchorY = (short) (game.tileRows >> 1);
            game.offX = game.anchorX;
            game.offY = game.anchorY;
            // How far the tile grid overshoots the view: a 176 px wide view gives 9 columns, 198
            // px, so 22 px too many.
            game.overflowX = (short) (game.tileCols * 22 - game.viewWidth);
            game.overflowY = (short) (game.tileRows * 11 - game.viewHeight);
            game.tileCache = new byte[game.tileRows][game.tileCols][5];

            // Screen 3 gets a fresh three-entry row with labels 14, 16 and 17: sound, difficulty
            // and the entry whose action 17 returns and saves the options.
            menuItems[3] = new byte[3];
            menuItems[3][0] = 14;
            menuItems[3][1] = 16;
            menuItems[3][2] = 17;

            if (game.optionFlag) {
                game.maxLevel = 5;
            }

        } catch (Exception e) {}

        // Buffer for text.dat and the line table for wrapped pages.
        bigBuffer = new byte[10000];
        lineOffsets = new short[300];
        // Object tables from array_obj.dat: seven columns of 170 entries, then five of 37, read in
        // this order.
        game.objColumn0 = new byte[170];
        game.objColumn1 = new byte[170];
        game.objColumn2 = new byte[170];
        game.objColumn3 = new byte[170];
        game.objColumn4 = new byte[170];
        game.objColumn5 = new short[170];
        game.objColumn6 = new byte[170];
        game.groupColumn0 = new byte[37];
        game.groupColumn1 = new byte[37];
        game.groupColumn2 = new byte[37];
        game.groupColumn3 = new byte[37];
        game.groupColumn4 = new byte[37];

        try {
            DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/array_obj.dat"));
            for (int a = 0; a < game.objColumn0.length; a++) game.objColumn0[a] = d.readByte();
            for (int a = 0; a < game.objColumn1.length; a++) game.objColumn1[a] = d.readByte();
            for (int a = 0; a < game.objColumn2.length; a++) game.objColumn2[a] = d.readByte();
            for (int a = 0; a < game.objColumn3.length; a++) game.objColumn3[a] = d.readByte();
            for (int a = 0; a < game.objColumn4.length; a++) game.objColumn4[a] = d.readByte();
            // Column 5 is read unsigned, so a byte of 200 stays 200.
            for (int a = 0; a < game.objColumn5.length; a++) game.objColumn5[a] = (short)(d.readByte() & 0xFF);
            for (int a = 0; a < game.objColumn6.length; a++) game.objColumn6[a] = d.readByte();
            for (int a = 0; a < game.groupColumn0.length; a++) game.groupColumn0[a] = d.readByte();
            for (int a = 0; a < game.groupColumn1.length; a++) game.groupColumn1[a] = d.readByte();
            for (int a = 0; a < game.groupColumn2.length; a++) game.groupColumn2[a] = d.readByte();
            for (int a = 0; a < game.groupColumn3.length; a++) game.groupColumn3[a] = d.readByte();
            for (int a = 0; a < game.groupColumn4.length; a++) game.groupColumn4[a] = d.readByte();
            d.close();
        } catch (Exception e) {}

        System.gc();

        game.resources = new ResourceLoader();
        game.resourceData = game.resources.data;

        try {
            int curProgress = 0;
            // Image slots by number. The loop fills the slots listed in resources.imageIds, and
            // the UI images go to 63, 64, 80, 81, 85 and 88.
            game.images = new Image[127];

            // each file holds length-prefixed images, ended by a 255 byte
            for (fileIndex = 0; fileIndex < game.resources.imageIds.length; fileIndex++) {
                DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream("/file" + fileIndex + ".dat"));
                try {
                    int firstByte;
                    imageIndex = 0;
                    for (imageIndex = 0; imageIndex <= game.resources.imageIds[fileIndex].length && ((firstByte = (d.readByte() & 255)) != 255); imageIndex++) {
                        // Big-endian length made from the first byte and the next one.
                        short imageLength = (short)((firstByte << 8) | (d.readByte() & 255));
                        byte[] b = new byte[imageLength];
                        d.readFully(b, 0, imageLength);
                        try {
                            game.images[game.resources.imageIds[fileIndex][imageIndex]] = Image.createImage(b, 0, imageLength);
                        } catch (Exception e) {}
                        System.gc();
                        // loading progress bar
                        curProgress += 2;
                        game.screenGraphics.setColor(0x4F4F33);
                        game.screenGraphics.fillRect(2, frameHeight - 5, curProgress, 3);
                        game.repaint();
                    }
                    d.close();
                    System.gc();
                } catch (Exception e) {
                    try { d.close(); } catch (Exception x) {}
                }
            }

            // UI graphics
            String[] TacticsGAmeGraphicsArr = {"icons", "font", "buttons", "menu_main_1", "menu_main_2", "copyright"};
            // Slot numbers of the UI images, matched to the name list by position.
            byte[] TacticsGAmeIndexes = {63, 64, 88, 80, 81, 85};
            String TacticsGAmePath = "/graphics/";
            for (resourceIndex = 0; resourceIndex < TacticsGAmeGraphicsArr.length; resourceIndex++) {
                byte curIndex = TacticsGAmeIndexes[resourceIndex];
                try {
                    game.images[curIndex] = Image.createImage(TacticsGAmePath + TacticsGAmeGraphicsArr[resourceIndex] + ".png");
                } catch (Exception e) {}
                System.gc();
            }
        } catch (Exception e) {}

        try {
            game.music = new MidiPlayer("entry.mid", "audio/midi");
            game.music.prepare(game.musicOption);
            System.gc();

            loadText();
            lineGap = 0;

            System.gc();
            loadMapData();
            System.gc();

            // Image 66 enables the ground layer (loadGround). With image 26 it also enables the
            // layer images and layerMap.
            if (game.images[66] != null) game.image66Loaded = true;
            if (game.images[26] != null) game.image26Loaded = true;

            // without image 51, draw mode 2 falls back to mode 1
            if (game.images[51] == null) {
                for (int i = 0; i < game.drawModes.length; i++) {
                    if (game.drawModes[i] == 2) {
                        game.drawModes[i] = 1;
                    }
                }
            }

            // Unit tables sized by slotCount. prepareSearch takes side 0 units from slot 1 and
            // side 1 units from slot 51.
            game.unitHp = new byte[slotCount];
            game.unitKind = new byte[slotCount];
            game.unitX = new byte[slotCount];
            game.unitY = new byte[slotCount];
            game.cellGridX = new byte[slotCount];
            game.cellGridY = new byte[slotCount];
            game.unitSerial = new byte[slotCount];
            game.unitSquadSlot = new byte[slotCount];
            game.cellRange = new byte[slotCount];
            game.cellDisplay = new byte[slotCount];
            game.cellProgress = new byte[slotCount];
            game.cellLevel = new byte[slotCount];
            game.cellBonus = new byte[slotCount];
            game.cellTimer = new byte[slotCount];
            game.cellSeed = new byte[slotCount];
            game.cellAge = new byte[slotCount];
            game.cellMove = new byte[slotCount];
            game.cellSpeed = new byte[slotCount];
            game.unitStats = new short[slotCount];
            game.unitLevels = new short[slotCount];
            game.cellTagA = new byte[slotCount];
            game.cellTagB = new byte[slotCount];
            game.unitFlags = new short[slotCount];
            game.cellHealth = new short[slotCount];
            game.cellTagC = new byte[slotCount];
            game.cellTagD = new byte[slotCount];
            game.cellCountA = new byte[slotCount];
            game.cellCountB = new byte[slotCount];
            game.cellDirX = new byte[slotCount];
            game.cellPhase = new byte[slotCount];
            game.unitList0 = new byte[slotCount][20];
            game.unitList1 = new byte[slotCount][20];
            game.linkNext = new byte[slotCount];
            game.linkPrev = new byte[slotCount];
            game.entryIds = new byte[slotCount];

            // Structure tables sized by buildingSlotCount. payCost starts side 0 at slot 1 and
            // side 1 at slot 51.
            game.buildingSerial = new byte[buildingSlotCount];
            game.slotSide = new byte[buildingSlotCount];
            game.buildingType = new byte[buildingSlotCount];
            game.buildingX = new byte[buildingSlotCount];
            game.buildingY = new byte[buildingSlotCount];
            game.buildingHp = new byte[buildingSlotCount];
            game.slotCell = new byte[buildingSlotCount];
            game.slotTarget = new byte[buildingSlotCount];
            game.buildingActive = new byte[buildingSlotCount];
            game.buildingQueuedType = new byte[buildingSlotCount];
            game.buildingOwner = new byte[buildingSlotCount];
            game.buildingOwnerSlot = new byte[buildingSlotCount];
            game.slotColumn = new byte[buildingSlotCount];
            game.slotRow = new byte[buildingSlotCount];
            game.buildingQueuedKind = new byte[buildingSlotCount];

            // Unit and structure lists for each block of the 6 by 6 grid. Structure lists hold
            // side 0 from entry 0 and side 1 from entry 50, each ended by a 0.
            game.cellUnits = new byte[6][6][slotCount];
            game.cellBuildings = new byte[6][6][slotCount];

            // Top and bottom bar images, both the full frame width.
            frameImage = Image.createImage(frameWidth, rowOffsets[0]);
            frameGraphics = frameImage.getGraphics();
            bufferImage = Image.createImage(frameWidth, rowOffsets[4]);
            graphics = bufferImage.getGraphics();
            System.gc();

            if (game.image26Loaded || game.image66Loaded) {
                game.layerImages[0] = Image.createImage(game.tileCols * 22, game.tileRows * 11);
                game.layerImages[1] = Image.createImage(game.tileCols * 22, game.tileRows * 11);
                game.layerGraphics[0] = game.layerImages[0].getGraphics();
                game.layerGraphics[1] = game.layerImages[1].getGraphics();
                game.layerImages[0].getHeight();
                game.layerImages[0].getWidth();
                game.layerMap = new byte[game.mapRows][game.mapCols];
            }
            System.gc();

            game.occupancy = new byte[game.mapRows][game.mapCols];
            game.tiles = new byte[game.mapRows][game.mapCols];

            // Fills the progress bar to full width once loading is done.
            game.screenGraphics.fillRect(2, frameHeight - 5, frameWidth - 4, 3);
            game.repaint();
        } catch (Exception e) {}
    }

    /**
     * Primary loop handling key input and state transitions by delegating to helpers.
     */
    final void runLoop(byte action, byte previousSubState) {
        selStage = action;
        prevSubState = previousSubState;
        try {
            resetState();
            setupSelection();
            while (true) {
                // Spins until a key flag is set. The flags are set elsewhere and cleared here as
                // they are handled.
                Thread.yield();
                if (game.keyUp) {
                    moveUp();
                } else if (game.keyDown) {
                    moveDown();
                } else if (game.keyLeft) {
                    // continue moves on to the next pass. menuDirty stays set, so the redraw
                    // happens on that pass.
                    if (!actionPrimary()) continue;
                } else if (game.keyRight) {
                    if (!actionSecondary()) continue;
                } else if (game.keyBack) {
                    game.keyBack = false;
                    // The info box ignores back and closes only with fire.
                    if (screen == 6) continue;
                    // Back on the main menu asks the exit question and ends the application on
                    // yes.
                    if (screen == 0) {
                        questionLabel = 77;
                        if (waitUntilDone(selStage, itemCursor)) {
                            game.finish(true);
                            break;
                        }
                    }
                    // Otherwise back returns to the screen and cursor saved when this one was
                    // entered. prevSubState -1, or a return to screen 5, closes the menu.
                    selStage = prevSubState;
                    itemCursor = savedCursor;
                    game.menuDirty = true;
                    if (prevSubState == -1 || selStage == 5) {
                        break;
                    }
                } else if (game.keySelect || game.keyFire) {
                    game.keySelect = false;
                    game.menuDirty = true;
                    // On the text and results screens only fire closes; select is ignored.
                    if ((selStage == 6 || selStage == 8) && !game.keyFire) continue;
                    game.keyFire = false;
                    // prevSubState -1 means this menu was opened for a single page, so any
                    // confirmation closes it.
                    if (prevSubState == -1) break;
                    // Screen 9 is the stage map shown before play, and confirming there starts the
                    // game.
                    if (selStage == 9) {
                        game.showGame = true;
                        break;
                    }
                    // Confirming on a text page returns to the saved screen.
                    if (selStage == 2) {
                        selStage = prevSubState;
                        itemCursor = savedCursor;
                        continue;
                    }
                    // itemCursor must be inside this screen's row. The loop ends when either step
                    // returns false.
                    lastCode = menuItems[selStage][itemCursor];
                    if (!advanceState() || !handleTransition()) break;
                } else if (lastCode == 30) {
                    selStage = 1;
                    itemCursor = 0;
                } else if (lastCode == 31) {
                    selStage = prevSubState;
                    itemCursor = 0;
                }

                // apply the option values and redraw the menu
                if (game.menuDirty) {
                    game.menuDirty = false;
                    // Options are copied to the game on every redraw, so a changed value takes
                    // effect at once; the music volume follows the sound entry.
                    game.soundLevel = (byte) counters[3][0];
                    game.music.setVolume(game.soundLevel);
                    game.difficulty = (byte) counters[3][1];
                    game.optionFlag = itemSelected[3][3];
                    screen = selStage;
                    game.redraw();
                }
                game.pointerPressed = false;
                game.pointerDragged = false;
                // After an interruption the direction keys are cleared, so a key held before it
                // does not keep acting.
                if (game.interrupted) {
                    game.interrupted = false;
                    game.screenState = 5;
                    game.keyAux3 = false;
                    game.keyAux4 = false;
                    game.keyUp = false;
                    game.keyDown = false;
                    game.keyLeft = false;
                    game.keyRight = false;
                }
            }
            // Leaving the menu restarts the music when sound is on, and switches text to the
            // bitmap font for the game screen.
            if (game.music != null && game.soundLevel > 0) {
                game.music.play();
            }
            game.menuDone = true;
            game.keyBack = false;
            game.keyFire = false;
            game.keySelect = false;
            game.keyAux = false;
            game.keyAux2 = false;
            game.screenState = 5;
            sidebarDirty = true;
            useBitmapFont = true;
            updateFontMetrics();
            game.menuMode = 0;
            screen = -1;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Reset input flags and the menu text area.
     */
    final void resetState() {
        // Prepares the menu for a new runLoop: cursor 0, every key flag cleared, and the text area
        // placed below the header part.
        lastCode = 0;
        savedCursor = 0;
        dialogX = 0;
        dialogY = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        dialogBorder = 0;
        game.keyHeld = false;
        game.keyLeft = false;
        game.keyRight = false;
        game.keyUp = false;
        game.keyDown = false;
        game.keySelect = false;
        game.keyFire = false;
        game.keyBack = false;
        game.menuMode = 1;
        game.menuDone = false;
        game.menuDirty = true;
        itemCursor = 0;
        useBitmapFont = false;
        areaX = (short) (frameX + 18);
        // Text area inside the panel, with 18 px margins left and right, starting 4 px below the
        // header part's height.
        areaY = (short) (frameY + heights[1] + 4);
        areaWidth = (short) (frameWidth - 36);
        areaHeight = (short) (frameHeight - heights[1] - 16);
        lineGap = 0;
        updateFontMetrics();
    }

    /**
     * Handle header loading and initial selection state.
     */
    final void setupSelection() {
        // -2 opens a single help page whose pageId the caller has set. Afterwards it behaves like
        // -1 and closes on confirm.
        if (prevSubState == -2) {
            moveDelta = 0;
            parseHeader();
            prevSubState = -1;
        }
        // Screen 6 is the info box over the game view: a 60 px dialog with a 5 px border, with the
        // text area inside the border.
        if (selStage == 6) {
            useBitmapFont = true;
            updateFontMetrics();
            dialogBorder = 5;
            dialogWidth = (short) (frameWidth - dialogBorder * 2);
            dialogHeight = 60;
            dialogX = (game.viewX + dialogBorder);
            dialogY = game.viewY + game.viewHeight - dialogHeight;
            areaWidth = (short) (dialogWidth - dialogBorder * 2);
            areaHeight = (short) (dialogHeight - dialogBorder * 2);
            areaX = (short) (dialogX + dialogBorder);
            areaY = (short) (dialogY + dialogBorder);
            moveDelta = 0;
            lineGap = 0;
            parseHeader();
        }
        // The option entries are loaded from the current game settings, so the menu starts from
        // them.
        counters[3][0] = game.soundLevel;
        counters[3][1] = game.difficulty;
        itemSelected[3][3] = game.optionFlag;
    }

    /**
     * Move selection up within item lists or adjust scroll.
     */
    final void moveUp() {
        game.keyUp = false;
        game.menuDirty = true;
        // Text screens scroll one line while there is more above; list screens move the cursor
        // instead.
        if (selStage == 2 || selStage == 6) {
            if (canMoveUp) {
                moveDelta--;
                return;
            }
        } else {
            if (itemCursor > 0) {
                itemCursor--;
            } else if (screen != 8) {
                // The cursor wraps from the first row to the last, except on the results screen
                // (8).
                itemCursor = (byte) (itemCount - 1);
            }
            // During play, the difficulty row 1 of screen 3 is stepped over, landing on row 0.
            if (game.showGame && screen == 3 && itemCursor == 1) {
                itemCursor--;
            }
        }
    }

    /**
     * Move selection down within item lists or adjust scroll.
     */
    final void moveDown() {
        game.keyDown = false;
        game.menuDirty = true;
        if (selStage == 2 || selStage == 6) {
            if (canMoveDown) {
                moveDelta++;
                return;
            }
        } else {
            // The cursor wraps from the last row to 0, except on the results screen.
            if (itemCursor < itemCount - 1) {
                itemCursor++;
            } else if (screen != 8) {
                itemCursor = 0;
            }
            // During play, the difficulty row 1 of screen 3 is stepped over, landing on row 2.
            if (game.showGame && screen == 3 && itemCursor == 1) {
                itemCursor++;
            }
        }
    }

    /**
     * Apply primary action such as toggling or decrementing values.
     */
    final boolean actionPrimary() {
        game.keyLeft = false;
        game.menuDirty = true;
        // Left does nothing on text, info, results and stage map screens, and false tells runLoop
        // to go straight to the next pass.
        if (selStage == 2 || selStage == 6 || selStage == 8 || selStage == 9) {
            return false;
        }
        // Switches flip either way; values step down and wrap from 0 to their maximum, so sound
        // level 0 becomes 5.
        if (cellKinds[selStage][itemCursor] == 2) {
            itemSelected[selStage][itemCursor] = !itemSelected[selStage][itemCursor];
        } else if (cellKinds[selStage][itemCursor] > 2) {
            if (counters[selStage][itemCursor] > 0) {
                counters[selStage][itemCursor]--;
            } else {
                counters[selStage][itemCursor] = maxCounters[selStage][itemCursor];
            }
        }
        return true;
    }

    /**
     * Apply secondary action such as toggling or incrementing values.
     */
    final boolean actionSecondary() {
        game.keyRight = false;
        game.menuDirty = true;
        if (selStage == 2 || selStage == 6 || selStage == 8 || selStage == 9) {
            return false;
        }
        // Values step up and wrap from their maximum to 0, so sound level 5 becomes 0.
        if (cellKinds[selStage][itemCursor] == 2) {
            itemSelected[selStage][itemCursor] = !itemSelected[selStage][itemCursor];
        } else if (cellKinds[selStage][itemCursor] > 2) {
            if (counters[selStage][itemCursor] < maxCounters[selStage][itemCursor]) {
                counters[selStage][itemCursor]++;
            } else {
                counters[selStage][itemCursor] = 0;
            }
        }
        return true;
    }
    /**
     * Menu screens of the game: handling of the chosen menu actions and drawing
     * of the menu panels, rows and confirmation boxes.
     */


    /** Runs the chosen main menu action; false when the menu closes. */
    final boolean advanceState() {
        if (lastCode == 20) {
            try {
                // Continuing needs at least three record stores; a null list counts as none. With
                // fewer, the action becomes 23, the same value handleTransition handles by starting level
                // 0 with text page 0.
                if (RecordStore.listRecordStores() != null && RecordStore.listRecordStores().length >= 3) {
                    prevSubState = selStage;
                    selStage = 1;
                    savedCursor = itemCursor;
                    itemCursor = 0;
                } else {
                    lastCode = 23;
                }
            } catch (Exception e) {}
        } else if (lastCode == 3) {
            // Every screen switch keeps the current screen and cursor in prevSubState and
            // savedCursor so action 17 can restore them.
            prevSubState = selStage;
            selStage = 2;
            savedCursor = itemCursor;
            itemCursor = 0;
            pageId = 1;
            moveDelta = 0;
            // parseHeader loads the page set in pageId, so pageId must be set first; its line
            // count becomes the row count.
            parseHeader();
            itemCount = pageCount;
        } else if (lastCode == 1) {
            prevSubState = selStage;
            selStage = 2;
            savedCursor = itemCursor;
            itemCursor = 0;
            pageId = 33;
            moveDelta = 0;
            parseHeader();
            itemCount = pageCount;
        } else if (lastCode == 4) {
            prevSubState = selStage;
            selStage = 3;
            savedCursor = itemCursor;
            itemCursor = 0;
        } else if (lastCode == 6) {
            try {
                // Opens the address held in the SiteURL application property through the platform.
                String url = game.midlet.getAppProperty("SiteURL");
                game.midlet.platformRequest(url);
            } catch (Exception e) {}
        } else if (lastCode == 0) {
            // New game: the level list appears only once a level above 0 is unlocked; otherwise
            // level 0 starts directly through action 23.
            if (game.maxLevel > 0) {
                prevSubState = selStage;
                selStage = 4;
                savedCursor = itemCursor;
                itemCursor = 0;
            } else {
                lastCode = 23;
            }
        } else if (lastCode == 2) {
            // Loads the full save, and on success shows the game and closes the menu.
            if (restoreSave(true)) {
                game.showGame = true;
                return false;
            }
        } else if (lastCode == 21) {
            // Actions 21 and 22 close the menu without changes.
            return false;
        } else if (lastCode == 22) {
            return false;
        }
        return true;
    }

    /** Runs the chosen level or in-game menu action; false when the menu closes. */
    final boolean handleTransition() {
        // Actions 23..28 start levels 0..5. Level 0 first shows text page 0 and then goes to the
        // stage map, screen 9. The others go to screen 9 at once.
        if (lastCode == 23) {
            startLevel((byte) 0);
            prevSubState = 9;
            selStage = 2;
            pageId = 0;
            moveDelta = 0;
            parseHeader();
        } else if (lastCode == 24) {
            startLevel((byte) 1);
            prevSubState = 9;
            selStage = 9;
        } else if (lastCode == 25) {
            startLevel((byte) 2);
            prevSubState = 9;
            selStage = 9;
        } else if (lastCode == 26) {
            startLevel((byte) 3);
            prevSubState = 9;
            selStage = 9;
        } else if (lastCode == 27) {
            startLevel((byte) 4);
            prevSubState = 9;
            selStage = 9;
        } else if (lastCode == 28) {
            startLevel((byte) 5);
            prevSubState = 9;
            selStage = 9;
        } else if (lastCode == 7) {
            return false;
        } else if (lastCode == 12) {
            // questionLabel selects the question label that the confirmation box shows.
            questionLabel = 81;
            // Restarts the current level after confirmation.
            if (waitUntilDone(selStage, itemCursor)) {
                startLevel(game.stage);
                return false;
            }
        } else if (lastCode == 8) {
            questionLabel = 78;
            // Saves the full game after confirmation; play then continues.
            if (waitUntilDone(selStage, itemCursor)) {
                saveState(true);
                return false;
            }
        } else if (lastCode == 9) {
            questionLabel = 79;
            // Loads the save after confirmation. If loading fails the menu stays open.
            if (waitUntilDone(selStage, itemCursor) && restoreSave(true)) {
                return false;
            }
        } else if (lastCode == 10) {
            // Shows the last recorded story page again. With prevSubState -1, any confirmation
            // closes the menu.
            prevSubState = -1;
            selStage = 2;
            savedCursor = itemCursor;
            itemCursor = 0;
            useBitmapFont = false;
            // pageId is read from returnPage only after updateFontMetrics has run.
            updateFontMetrics();
            pageId = returnPage;
            moveDelta = 0;
            parseHeader();
            itemCount = pageCount;
        } else if (lastCode == 13) {
            questionLabel = 80;
            if (waitUntilDone(selStage, itemCursor)) {
                // Quits to the main menu after confirmation.
                game.showGame = false;
                return false;
            }
        } else if (lastCode == 14) {
            // Confirming a value entry acts like pressing right, which steps the value on the next
            // pass.
            game.keyRight = true;
        } else if (lastCode == 16) {
            game.keyRight = true;
        } else if (lastCode == 18) {
            game.keyRight = true;
        } else if (lastCode == 17) {
            selStage = prevSubState;
            itemCursor = savedCursor;
            // Saves only the options record, aow0.
            saveState(false);
        }
        return true;
    }

    /**
     * Yes/no confirmation loop: any direction key toggles the choice and
     * redraws; a confirm key ends the loop. Returns true when "yes" was chosen.
     */
    final boolean waitUntilDone(byte stage, byte cursor) {
        // choice 0 is yes.
        boolean confirmed = false;
        int choice = 0;
        // The preset left key makes the first pass switch to choice 1 and draw the box, so the box
        // opens with no selected.
        this.game.keyLeft = true;
        while (true) {
            if (!this.game.keyLeft && !this.game.keyRight && !this.game.keyUp && !this.game.keyDown) {
                // Confirm ends the loop only on a pass with no direction key, which is after the
                // box has been drawn.
                if (this.game.keySelect || this.game.keyFire) {
                    this.game.keySelect = false;
                    this.game.keyFire = false;
                    if (choice == 0) {
                        confirmed = true;
                    }
                    itemCursor = 0;
                    System.gc();
                    return confirmed;
                }
            } else {
                this.game.keyLeft = false;
                this.game.keyRight = false;
                this.game.keyUp = false;
                this.game.keyDown = false;
                if (choice == 0) {
                    choice = 1;
                } else {
                    choice = 0;
                }
                screen = 7;
                // The cursor shows the choice, and the box is drawn as screen 7.
                itemCursor = (byte) choice;
                this.game.redraw();
            }
            this.game.pointerPressed = false;
            this.game.pointerDragged = false;
            if (this.game.interrupted) {
                this.game.interrupted = false;
                this.game.screenState = 5;
                this.game.keyAux3 = false;
                this.game.keyAux4 = false;
                this.game.keyUp = false;
                this.game.keyDown = false;
                this.game.keyLeft = false;
                this.game.keyRight = false;
            }
        }
    }

    /** Renders the current menu screen and returns its row count. */
    final short drawScreen(Graphics c) {
        rowIndex = 0;
        partIndex = 0;
        centerX = 0;
        listTop = 0;
        boxWidth = 0;
        boxHeight = 0;
        boxMargin = 0;
        partX = 0;
        partY = 0;
        drawPart = 0;
        workX = 0;
        workY = 0;
        workEndX = 0;
        spareHeight = 0;
        sliceInset = 0;
        sliceIndex = 0;
        arrowX = 0;
        arrowY = 0;
        leftColumnX = 0;
        rightColumnX = 0;
        layoutHeight = 0;
        visibleRows = 0;
        spriteId = 0;
        spriteFrame = 7;
        spriteRepeat = 0;
        repeatIndex = 0;
        spriteX = 0;
        spriteY = 0;
        baseX = 0;
        baseY = 0;

        try {
            // During play, popups and the info box draw over the game. Text pages (screen 2), and
            // every screen outside play, use the full panel.
            if (game.showGame && screen != 2) {
                if (screen == 3 || screen == 5 || screen == 7) {
                    drawPopup(c);
                    drawPopupItems(c);
                } else if (screen == 6) {
                    drawInfoBox(c);
                } else if (screen == 9) {
                    c.setFont(font);
                    paintPanel(c);
                } else if (screen == 8) {
                    // The results screen during play draws nothing here and raises fire and back,
                    // so the waiting loop closes it.
                    game.keyFire = true;
                    game.keyBack = true;
                }
            } else {
                drawContent(c);
            }
        } catch (Exception e) {
        }
        return itemCount;
    }

    /** Draws the panel background, decorations and the body of the current screen. */
    final void drawContent(Graphics c) {
        if (screen == 4) {
            // The level list has one row per unlocked level.
            itemCount = (byte) (game.maxLevel + 1);
        } else if (menuItems.length > screen) {
            itemCount = (byte) menuItems[screen].length;
        }
        // Panel background in palette colour 0.
        c.setColor(color[0]);
        c.fillRect(frameX, frameY, frameWidth, frameHeight);
        drawHeader(c);

        c.setColor(0);
        centerX = (short) (frameX + (frameWidth >> 1));
        // The shift applies to the whole sum, frameY included: frameY 20, frameHeight 200 and 4 rows give
        // (20 + 200 - 60) >> 1 = 80.
        listTop = (short) (frameY + (frameHeight - itemCount * 15) >> 1);
        drawActions(c);

        // List screens 0, 1, 3, 4 and 5 draw button rows.
        if (screen == 5 || screen == 3 || screen == 0 || screen == 4 || screen == 1) {
            drawItems(c);
        } else if (screen == 7) {
            drawConfirm(c);
        } else if (screen == 2) {
            drawSlot(c);
            drawSubPage(c);
        } else if (screen == 8) {
            drawMenuBox(c);
            drawOptionRows(c);
            c.setClip(frameX, frameY, frameWidth, frameHeight);
            drawBottomIcons(c);
            drawFooterText(c);
        } else if (screen == 9) {
            c.setFont(font);
            paintPanel(c);
        }
    }

    /** Draws nothing in this configuration. */
    final void drawHeader(Graphics c) {
    }

    /** Draws the repeated decoration parts of the panel. */
    final void drawActions(Graphics c) {
        for (partIndex = 0; partIndex <= 2; partIndex++) {
            // Part 2 is dropped on screens 2, 8 and 9, and every part is dropped when image 85 is
            // missing.
            if ((screen == 2 || screen == 8 || screen == 9) && partIndex == 2 || game.images[85] == null) {
                continue;
            }
            if (partIndex == 1) {
                // Part 1 is skipped on screens 4, 8 and 9, and while a preview sprite is shown
                // (phase 1 or 2).
                if (screen == 4 || screen == 8 || screen == 9) {
                    continue;
                }
                if (game.phase == 1 || game.phase == 2) {
                    continue;
                }
            }

            // On panels 128 or shorter, these parts give way to text space instead: frameY 10 and
            // frameHeight 120 give a top of 14 and a height of 104.
            if (frameHeight <= 128 && (screen == 2 && partIndex == 1 || screen == 0 && partIndex == 2)) {
                areaY = (short) (frameY + 4);
                areaHeight = (short) (frameHeight - 16);
            } else {
                // Each part is drawn partRepeats times, moving down rowSteps per repeat.
                for (rowIndex = 0; rowIndex < partRepeats[partIndex]; rowIndex++) {
                    partX = frameX + colOffsetX[partIndex];
                    partY = frameY + colOffsetY[partIndex] + rowSteps[partIndex] * rowIndex;
                    if (game.images[partImages[partIndex] + 80] != null) {
                        // Part 2 is anchored by its bottom, 5 px above the panel bottom, and is
                        // never drawn on screen 4.
                        if (partIndex == 2) {
                            if (screen != 4) {
                                c.drawImage(game.images[partImages[partIndex] + 80], partX - sourceX[partIndex],
                                        frameY + frameHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        } else {
                            c.drawImage(game.images[partImages[partIndex] + 80], partX - sourceX[partIndex],
                                    partY - sourceY[partIndex], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /** Draws the rows of a list screen with their texts. */
    final void drawItems(Graphics c) {
        int index = 0;
        // Stops early when prepareRow reports a row past the unlocked levels.
        for (rowIndex = 0; rowIndex < menuItems[screen].length && prepareRow(); rowIndex++) {
            workX = 0;
            sliceInset = 0;
            drawUserIcon(c);
            formatMenuItem(index);
            c.setFont(font);
            // Text is centred 67 px right of the button's image origin.
            textX = partX - sourceX[partIndex] + 67;
            // Vertically centred in the button: half the button height minus half the font height.
            textY = partY - sourceY[partIndex] + (heights[partIndex] >> 1) - (c.getFont().getHeight() >> 1);
            drawText(c, textBuffer.toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);
            index++;
        }
        drawCloseMark(c, 0);
    }

    /** Positions the current row; false when it lies past the saved games. */
    final boolean prepareRow() {
        partIndex = 3;
        // Centres a 135 pixel button: frameWidth 176 gives an inset of 20.
        partX = frameX + (frameWidth - 135) / 2;
        partY = frameY + colOffsetY[partIndex] + rowSteps[partIndex] * rowIndex;
        if (screen == 4) {
            // Row maxLevel is still drawn, giving maxLevel + 1 rows to match itemCount.
            if (rowIndex > game.maxLevel) {
                return false;
            }
            // The level list starts 44 px higher to make room for its extra rows.
            partY -= 44;
        }
        drawPart = partIndex;
        // Buttons from image 88 use the next part as their highlighted look.
        if (partImages[partIndex] + 80 == 88 && rowIndex == itemCursor) {
            drawPart++;
        }
        return true;
    }

    /** Draws the button of the current row from stretched slices. */
    final void drawUserIcon(Graphics c) {
        // Draws partRepeats + 1 slices. Slice 0 is full width; later slices skip the first 5 source
        // columns. With width 30, slices start at 0, 25 and 45, so the third overlaps the second
        // by 5.
        for (sliceIndex = 0; sliceIndex <= partRepeats[partIndex]; sliceIndex++) {
            if (sliceIndex >= 1) {
                workX = (sliceIndex - 1) * 5;
                sliceInset = 5;
            }
            game.drawRegion(c, game.images[partImages[drawPart] + 80], sourceX[drawPart] + sliceInset, sourceY[drawPart],
                    widths[drawPart] - sliceInset, heights[drawPart], 0,
                    partX + (widths[drawPart] - 5) * sliceIndex - workX, partY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Builds the text of entry {@code index} of the current screen into the text buffer. */
    final void formatMenuItem(int index) {
        textBuffer.delete(0, 300);
        // Main menu row 3 shows label 97 instead of its item label.
        if (screen == 0 && index == 3) {
            textBuffer.append(labels[97]);
            return;
        }
        if (cellKinds[screen][index] == 2) {
            textBuffer.append(labels[menuItems[screen][index]]);
            if (itemSelected[screen][index]) {
                // Switches append labels[34] and then label 36 when on or label 37 when off.
                textBuffer.append(labels[34]).append(labels[36]);
                return;
            }
            textBuffer.append(labels[34]).append(labels[37]);
            return;
        }
        if (cellKinds[screen][index] > 2) {
            if (screen == 3 && index == 1) {
                // Difficulty shows a named level, label 74 + value, so labels 74..76 cover values
                // 0..2.
                textBuffer.append(labels[counters[screen][index] + 74]);
                return;
            }
            // Value entries show their label, labels[34] and the number.
            textBuffer.append(labels[menuItems[screen][index]]).append(labels[34]).append(counters[screen][index]);
            return;
        }
        textBuffer.append(labels[menuItems[screen][index]]);
    }

    /** Draws a small cross in the lower right corner of the main menu. */
    final void drawCloseMark(Graphics c, int markColor) {
        if (screen == 0) {
            c.setColor(markColor);
            // A two-pixel-thick cross, 7 px wide, 10 px in from the bottom right corner.
            workX = frameX + frameWidth - 10;
            workY = frameY + frameHeight - 10;
            c.drawLine(workX, workY, workX + 6, workY + 6);
            c.drawLine(workX, workY + 1, workX + 6, workY + 7);

            c.drawLine(workX + 6, workY, workX, workY + 6);
            c.drawLine(workX + 6, workY + 1, workX, workY + 7);
        }
    }

    /** Draws the yes/no confirmation box with its question. */
    final void drawConfirm(Graphics c) {
        // Draws each answer button, then the question once, centred one row above the buttons.
        for (rowIndex = 0; rowIndex < menuItems[screen].length; rowIndex++) {
            partIndex = 3;
            drawItemLabel(c);
            c.setFont(font);
            // Answer text sits 30 px right of the button's image origin.
            textX = partX - sourceX[partIndex] + 27 + 3;
            textY = partY - sourceY[partIndex] + (heights[partIndex] >> 1) - (c.getFont().getHeight() >> 1);
            c.setFont(font);
            drawText(c, labels[menuItems[screen][rowIndex]], textX, textY, Graphics.TOP | Graphics.HCENTER);
            if (rowIndex == 0) {
                partX = frameX + frameWidth / 2;
                partY = frameY + colOffsetY[partIndex] + rowSteps[partIndex] * 1;
                textX = partX;
                textY = partY - sourceY[partIndex] + (heights[partIndex] >> 1) - (c.getFont().getHeight() >> 1);
                c.setFont(font);
                drawText(c, labels[questionLabel], textX, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Draws the yes or no button; falls back to outlined boxes when the image is missing. */
    final void drawItemLabel(Graphics c) {
        if (rowIndex == 0) {
            // Buttons sit either side of the centre with a 10 pixel gap: frameX 0 and frameWidth 176
            // give x 23 and 98.
            partX = frameX + frameWidth / 2 - 55 - 10;
        } else {
            partX = frameX + frameWidth / 2 + 10;
        }
        partY = frameY + colOffsetY[partIndex] + rowSteps[partIndex] * 2;
        drawPart = partIndex;
        if (partImages[partIndex] + 80 == 88 && rowIndex == itemCursor) {
            drawPart++;
        }

        workX = 0;
        sliceInset = 0;
        if (game.images[partImages[drawPart] + 80] != null) {
            for (sliceIndex = 0; sliceIndex <= 1; sliceIndex++) {
                if (sliceIndex >= 1) {
                    workX = (sliceIndex - 1) * 5;
                    sliceInset = 5;
                }
                game.drawRegion(c, game.images[partImages[drawPart] + 80], sourceX[drawPart] + sliceInset,
                        sourceY[drawPart], widths[drawPart] - sliceInset, heights[drawPart], 0,
                        partX + (widths[drawPart] - 5) * sliceIndex - workX, partY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Without the button image, a bevelled box is drawn from the line tables, using
            // palette colours 1..4, or 6..9 when highlighted.
            workX = partX + (widths[drawPart] - 5) * sliceIndex - workX;
            workY = partY;
            if (drawPart == 3) {
                c.setColor(color[0]);
            } else {
                c.setColor(color[5]);
            }

            // The fill is lineX1[0] + lineX2[0] - 50 = 43 wide and lineY1[1] + lineY2[1] = 20
            // high.
            c.fillRect(workX + lineX1[1], workY + lineY1[1], lineX1[0] + lineX2[0] - 50, lineY1[1] + lineY2[1]);

            for (int i = 0; i < lineX1.length; i++) {
                if (drawPart == 3) {
                    c.setColor(color[lineColor[i]]);
                } else {
                    c.setColor(color[lineColor[i] + 5]);
                }

                workEndX = lineX2[i];
                if (workEndX > 50) {
                    workEndX -= 50;
                }
                if (lineX1[i] < 50) {
                    c.drawLine(workX + lineX1[i], workY + lineY1[i], workX + workEndX, workY + lineY2[i]);
                } else {
                    c.drawLine(workX + lineX1[i] - 50, workY + lineY1[i], workX + workEndX, workY + lineY2[i]);
                }
            }
        }
    }

    /** Draws the preview sprite of the selected unit or item and sets the free area below it. */
    final void drawSlot(Graphics c) {
        // Phase 1 previews a unit. Structures of type 2 show three copies of the big sprite at the
        // group offsets; others show one small sprite.
        if (game.phase == 1) {
            if (game.buildingType[game.current] == 2) {
                spriteId = game.bigSpriteIds[game.unitValue[game.current]];
                spriteRepeat = 3;
            } else {
                spriteId = game.smallSpriteIds[game.unitValue[game.current]];
                spriteRepeat = 1;
            }
            areaY = (short) (frameY + frameHeight / 10);
            // The sprite is centred horizontally, a tenth of the frame below its top.
            spriteX = frameX + (frameWidth - game.frameWidths[spriteId][spriteFrame]) / 2;
            spriteY = areaY;
            baseX = spriteX;
            baseY = spriteY;
            for (repeatIndex = 0; repeatIndex < spriteRepeat; repeatIndex++) {
                if (spriteRepeat == 3) {
                    spriteX = baseX + game.groupOffsetsX[repeatIndex];
                    spriteY = baseY + game.groupOffsetsY[repeatIndex];
                }
                game.drawRegion(c, game.images[game.frameImages[spriteId][0]], game.frameXs[spriteId][spriteFrame], 0,
                        game.frameWidths[spriteId][spriteFrame], game.frameHeights[spriteId][spriteFrame], 0,
                        spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
            }
            // Leaves a tenth of frameHeight above and below the sprite: frameHeight 200 and a 40 pixel frame
            // give top frameY + 80 and height 200 - 40 - 60 = 100.
            areaY += game.frameHeights[spriteId][spriteFrame] + frameHeight / 10;
            areaHeight = (short) (frameHeight - game.frameHeights[spriteId][spriteFrame] - frameHeight / 10 - frameHeight / 10
                    - frameHeight / 10);
            return;
        }
        if (game.phase == 2) {
            spriteId = game.itemSpriteIds[game.unitValue[game.current]];
            areaY = (short) (frameY + frameHeight / 10);
            spriteX = frameX + (frameWidth - game.itemWidths[spriteId]) / 2;
            spriteY = areaY;
            // Sprite 7 draws two regions: its item image one item height down, and frame 1 of
            // sprite 4 anchored against it, so the free area skips two item heights.
            if (spriteId == 7) {
                game.drawRegion(c, game.images[spriteId], game.itemSrcX[spriteId], game.itemSrcY[spriteId],
                        game.itemWidths[spriteId], game.itemHeights[spriteId], 0, spriteX,
                        spriteY + game.itemHeights[spriteId], Graphics.TOP | Graphics.LEFT);
                game.drawRegion(c, game.images[spriteId], game.frameXs[4][1], 0, game.frameWidths[4][1],
                        game.frameHeights[4][1], 0, spriteX + game.frameAnchorX[4][1],
                        spriteY - game.frameAnchorY[4][1] + game.itemHeights[spriteId], Graphics.TOP | Graphics.LEFT);
                areaY += game.itemHeights[spriteId] + frameHeight / 10 + game.itemHeights[spriteId];
                areaHeight = (short) (frameHeight - game.itemHeights[spriteId] - frameHeight / 10 - frameHeight / 10 - frameHeight / 10
                        - game.itemHeights[spriteId]);
                return;
            }
            game.drawRegion(c, game.images[spriteId], 0, 0, game.itemWidths[spriteId], game.itemHeights[spriteId], 0,
                    spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
            areaY += game.itemHeights[spriteId] + frameHeight / 10;
            areaHeight = (short) (frameHeight - game.itemHeights[spriteId] - frameHeight / 10 - frameHeight / 10 - frameHeight / 10);
        }
    }

    final void drawSubPage(Graphics graphics) {
        // -1 scrolls by moveDelta.
        startLine = -1;
        centerText = true;
        paintLines(graphics);
        // Restores the standard text area that drawSlot narrowed for this frame.
        areaY = (short) (frameY + heights[1] + 4);
        areaHeight = (short) (frameHeight - heights[1] - 16);
        arrowY = frameY + frameHeight - game.arrowHeights[3] - 6;
        // The down arrow sits 5 px left of centerX and the up arrow 5 px right of it. Both are
        // bottom-aligned using arrowHeights[3] as the glyph height.
        if (canMoveDown) {
            arrowX = centerX - 5;
            game.drawRegion(graphics, game.images[63], sheetX[21], sheetY[21], sheetWidths[21], sheetHeights[21], 0, arrowX, arrowY, 20);
        }
        if (canMoveUp) {
            arrowX = centerX + 5;
            game.drawRegion(graphics, game.images[63], sheetX[20], sheetY[20], sheetWidths[20], sheetHeights[20], 0, arrowX, arrowY, 20);
        }
        graphics.setColor(0);
        graphics.setFont(font);
        // Footer label 16 at the bottom left.
        drawText(graphics, labels[16], frameX + 11, frameY + frameHeight - graphics.getFont().getHeight(), 20);
    }

    final void drawMenuBox(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(frameX, frameY, frameWidth, frameHeight);
        useBitmapFont = true;
        updateFontMetrics();
        // Results table layout: 15 px side margins and 9 px rows, with the first two rows below
        // the frame top used by the title.
        boxMargin = 15;
        layoutHeight = 9;
        partX = frameX + boxMargin - 1;
        partY = frameY + layoutHeight * 2;
        boxWidth = (short) (frameWidth - boxMargin * 2);
        boxHeight = (short) (layoutHeight * 9);
        // The first value column starts 3 px right of the middle of the inner width.
        leftColumnX = partX + (frameWidth - boxMargin * 2) / 2 + 3;
        // rightColumnX is measured from leftColumnX, so the second value column starts a quarter of the inner
        // width plus 3 px past the first.
        rightColumnX = leftColumnX + (frameWidth - boxMargin * 2) / 4 + 3;
        // count how many rows fit into the visible area
        visibleRows = 1;
        // Stops on the first count that no longer fits. With frameHeight = 100 and layoutHeight = 9 it
        // ends at cursor = 8, since 9 * (8 + 4) = 108 exceeds 100.
        while (frameHeight - (layoutHeight * visibleRows + layoutHeight * 4) >= 0) {
            visibleRows++;
        }
        // The content is boxHeight + 5 rows, that is 14 rows of layoutHeight px. A positive remainder means
        // everything fits, so both scroll arrows are switched off.
        spareHeight = frameHeight - (boxHeight + layoutHeight * 5);
        if (spareHeight > 0) {
            itemCount = 1;
            canMoveUp = false;
            canMoveDown = false;
        } else {
            // Whole rows that can scroll. An overflow of 26 px with layoutHeight = 9 gives 2, because
            // integer division drops the partial row.
            itemCount = (short) (-spareHeight / layoutHeight);
        }
        // Scrolls the table up one row per cursor step; itemCount bounds the cursor.
        partY -= itemCursor * layoutHeight;
        textStyle = 0;
        graphics.setColor(755585);
        if (stageWon) {
            // Title: label 71 after a win, label 72 otherwise.
            currentLabel = labels[71];
        } else {
            currentLabel = labels[72];
        }
        showText(graphics, currentLabel, leftColumnX, frameY + 5, textStyle, true);
        // Clips drawing to the visible rows below the title. drawContent widens the clip again
        // afterwards.
        graphics.setClip(frameX, frameY + layoutHeight * 2, frameWidth, layoutHeight * visibleRows + 1);
    }

    final void drawOptionRows(Graphics graphics) {
        // Each of the three groups draws a header row (label 88 + i) and two value rows (labels 91
        // + 2i and 92 + 2i), advancing partY by three rows. Labels 88..96 are used.
        for (rowIndex = 0; rowIndex < 3; rowIndex++) {
            graphics.drawRect(partX, partY, boxWidth, layoutHeight);
            showText(graphics, labels[rowIndex + 88], leftColumnX, partY + 2, textStyle, true);
            partY += layoutHeight;
            graphics.drawRect(partX, partY, boxWidth, layoutHeight);
            showText(graphics, labels[rowIndex * 2 + 91], partX + 2, partY + 2, textStyle, false);
            // The two value columns show tallies[0] and tallies[1], one per side.
            showText(graphics, "" + game.tallies[0][rowIndex * 2], leftColumnX + 2, partY + 2, textStyle, false);
            showText(graphics, "" + game.tallies[1][rowIndex * 2], rightColumnX + 2, partY + 2, textStyle, false);
            graphics.drawLine(leftColumnX, partY, leftColumnX, partY + layoutHeight * 2);
            graphics.drawLine(rightColumnX, partY, rightColumnX, partY + layoutHeight * 2);
            partY += layoutHeight;
            graphics.drawRect(partX, partY, boxWidth, layoutHeight);
            showText(graphics, labels[rowIndex * 2 + 1 + 91], partX + 2, partY + 2, textStyle, false);
            showText(graphics, "" + game.tallies[0][rowIndex * 2 + 1], leftColumnX + 2, partY + 2, textStyle, false);
            showText(graphics, "" + game.tallies[1][rowIndex * 2 + 1], rightColumnX + 2, partY + 2, textStyle, false);
            partY += layoutHeight;
        }

    }

    final void drawBottomIcons(Graphics graphics) {
        // The same arrows as drawSubPage, taken from the icon sheet.
        arrowY = frameY + frameHeight - game.arrowHeights[3] - 6;
        if (canMoveDown) {
            arrowX = centerX - 5;
            game.drawRegion(graphics, game.images[63], sheetX[21], sheetY[21], sheetWidths[21], sheetHeights[21], 0, arrowX, arrowY, 20);
        }
        if (canMoveUp) {
            arrowX = centerX + 5;
            game.drawRegion(graphics, game.images[63], sheetX[20], sheetY[20], sheetWidths[20], sheetHeights[20], 0, arrowX, arrowY, 20);
        }
    }

    final void drawFooterText(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(font);
        textX = frameX + 11;
        textY = frameY + frameHeight - graphics.getFont().getHeight() - 0;
        // Uses the bitmap text with the current textStyle.
        showText(graphics, labels[16], textX, textY, textStyle, false);
    }

    final void drawPopup(Graphics graphics) {
        // Popups use bitmap text.
        useBitmapFont = true;
        updateFontMetrics();
        if (screen == 4) {
            itemCount = (byte) (game.maxLevel + 1);
        } else {
            itemCount = (byte) menuItems[screen].length;
        }
        boxHeight = 105;
        boxWidth = 90;
        // centerX is the horizontal centre of the 90 px wide popup.
        centerX = (short) (frameX + frameWidth - 45);
        // listTop is taken before boxHeight grows by 5, so the text starts 5 px below the box top. The
        // box holds at most 7 items of 15 px, and 3 items are pushed down by (7 - 3) * 15 / 2 = 30
        // px.
        listTop = (short) (frameY + frameHeight - rowOffsets[4] - boxHeight);
        boxHeight += 5;
        // The popup is pinned to the right edge, with its bottom on the bottom bar.
        partX = frameX + frameWidth - 90;
        partY = frameY + frameHeight - rowOffsets[4] - boxHeight;
        graphics.setColor(0);
        graphics.fillRect(partX, partY, boxWidth, boxHeight);
        graphics.setColor(755585);
        graphics.drawRect(partX, partY, boxWidth - 1, boxHeight);
        // center the items vertically inside the popup
        listTop += (7 - itemCount) * 15 >> 1;
    }

    final void drawPopupItems(Graphics graphics) {
        for (rowIndex = 0; rowIndex < itemCount; rowIndex++) {
            formatMenuItem(rowIndex);
            textX = centerX;
            textY = listTop + 15 * rowIndex;
            if (screen == 7) {
                // The yes/no popup puts both answers on one line, 10 px left and right of centre,
                // one row below the question.
                textX += (rowIndex * 2 - 1) * 10;
                textY = listTop + 15;
            }
            if (rowIndex != itemCursor) {
                textStyle = 0;
            } else {
                // the selected item jitters slightly
                textStyle = 1;
                textX = textX - 1 + (game.random.nextInt() & 0xf) % 3;
                textY = textY - 1 + (game.random.nextInt() & 0xf) % 3;
            }
            showText(graphics, textBuffer.toString(), textX, textY, textStyle, true);
            if (screen == 7 && rowIndex == 0) {
                // The question goes on the top line.
                if (questionLabel != -1) {
                    showText(graphics, labels[questionLabel], centerX, listTop, 0, true);
                } else {
                    // With questionLabel -1, two fixed lines are shown instead; the first sits 11
                    // px higher and includes priceText.
                    showText(graphics, new StringBuffer().append("\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c-").append(priceText).toString(), centerX, listTop - 7 - 4, 0, true);
                    showText(graphics, "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0421\u041c\u0421?", centerX, listTop, 0, true);
                }
            }
        }
        // Redraws the bottom bar with the code 6 labels and copies it below the view.
        drawSidebar((byte) 6);
        graphics.drawImage(bufferImage, game.viewX, game.viewY + game.viewHeight, 20);
        drawCloseMark(graphics, 755585);
    }

    final void drawInfoBox(Graphics graphics) {
        textStyle = 0;
        boxMargin = 5;
        boxWidth = (short) (frameWidth - boxMargin * 2);
        boxHeight = 60;
        partX = game.viewX + boxMargin;
        // The box ends one pixel inside the top of the game area and extends upward by boxHeight.
        partY = game.viewY + game.viewHeight - boxHeight + 1;
        graphics.setColor(0);
        graphics.fillRect(partX, partY, boxWidth, boxHeight);
        graphics.setColor(755585);
        graphics.drawRect(partX, partY, boxWidth - 1, boxHeight);
        startLine = -1;
        centerText = true;
        paintLines(graphics);
        // Arrows sit 2 px above the box bottom and come from the font image's arrow regions.
        arrowY = partY + boxHeight - game.arrowHeights[3] - 2;
        if (canMoveDown) {
            arrowX = partX + boxWidth - 25;
            game.drawRegion(graphics, game.images[64], game.arrowSrcX[3], game.arrowSrcY[3], game.arrowWidths[3], game.arrowHeights[3], 0, arrowX, arrowY, 20);
        }
        if (canMoveUp) {
            arrowX = partX + boxWidth - 15;
            game.drawRegion(graphics, game.images[64], game.arrowSrcX[2], game.arrowSrcY[2], game.arrowWidths[2], game.arrowHeights[2], 0, arrowX, arrowY, 20);
        }
        // device-specific build check
        if (!"mot220".equals("n128")) {
            // Parts 5..7 are drawn from their colOffsetX and colOffsetY, above the box's top right
            // corner.
            partX = partX + boxWidth - widths[5] - widths[6] - widths[7] - 5;
            partY -= heights[5];
            rowIndex = 5;
            while (rowIndex <= 7) {
                game.drawRegion(graphics, game.images[partImages[rowIndex] + 80], sourceX[rowIndex], sourceY[rowIndex], widths[rowIndex], heights[rowIndex], 0, partX + colOffsetX[rowIndex], partY + colOffsetY[rowIndex], 20);
                rowIndex++;
            }
        }
        drawSidebar((byte) 6);
        graphics.drawImage(bufferImage, game.viewX, game.viewY + game.viewHeight, 20);
    }

    final void prepareBoard() {
        lastTick = 0;
        startTime = 0;
        endTime = 0;
        try {
            game.phase = 2;
            redraw = true;
            // Cells are drawn 2 px wide when the doubled map fits both the frame width and the
            // height left under the top bar; an 80-cell-wide map in a 176 wide frame gives 160 px
            // across.
            if (game.mapWidth << 1 <= frameWidth && game.mapHeight << 1 <= frameHeight - frameImage.getHeight()) {
                cellSize = 2;
            } else {
                cellSize = 1;
            }
            boardX = (short) (game.viewX + 1);
            // The board's bottom touches the bottom bar.
            boardY = (short) (frameY + frameHeight - rowOffsets[4] - game.mapHeight * cellSize);
            boardW = (short) (game.mapWidth * cellSize);
            boardH = (short) (game.mapHeight * cellSize);
            // The cursor starts on the cell under the view anchor, panX + offX by panY + offY.
            // Setting prevX and prevY to the same cell makes the first erase hit it.
            cursorX = (byte) (game.panX + game.offX);
            cursorY = (byte) (game.panY + game.offY);
            prevX = cursorX;
            prevY = cursorY;
            game.mapOpen = true;
            // Blocks until the player picks a cell or backs out. A pick sets the view pan.
            runInputLoop();
            game.cmdCode = -1;
            game.keyBack = false;
            game.keyFire = false;
            game.keySelect = false;
            game.keyLeft = false;
            game.keyRight = false;
            game.keyUp = false;
            game.keyDown = false;
            game.keyAux = false;
            game.keyAux2 = false;
            game.screenState = 5;
            sidebarDirty = true;
            // Setting the phase back to 0 ends the board display, and the key flags are cleared so
            // the keys that closed it are not seen again.
            game.phase = 0;
            System.gc();
        } catch (Exception ignored) {
        }

    }

    final void runInputLoop() {
        while (true) {
            startTime = System.currentTimeMillis();
            // Key flags are not cleared here, so a held key moves the cursor one cell per frame.
            if (game.keyUp) {
                if (cursorY > 0) {
                    cursorY--;
                }
            } else if (game.keyDown) {
                if (cursorY < game.mapHeight - 1) {
                    cursorY++;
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
                if (!game.keySelect && !game.keyFire) {
                    if (game.keyBack) {
                        game.keyBack = false;
                        break;
                    }
                } else {
                    // move the view so that the chosen cell sits at the anchor, clamped to the map
                    game.keySelect = false;
                    game.keyFire = false;
                    game.offX = (byte) game.anchorX;
                    game.offY = (byte) game.anchorY;
                    game.panX = (byte) (cursorX - game.anchorX);
                    game.panY = (byte) (cursorY - game.anchorY);
                    if (game.panX < 0) {
                        // At the left edge the view stops at 0 and the view offset takes the
                        // cursor column instead: anchor 4 and cursor 2 give panX 0 and offX 2.
                        game.panX = 0;
                        game.offX = cursorX;
                    }
                    if (game.panY < 0) {
                        game.panY = 0;
                        game.offY = cursorY;
                    }
                    // At the right edge, mapWidth 40 with 9 columns and cursor 38 gives panX 31
                    // and offX 9 + 38 - 40 = 7.
                    if (game.panX > game.mapWidth - game.tileCols) {
                        game.panX = (short) (game.mapWidth - game.tileCols);
                        game.offX = (short) (game.tileCols + cursorX - game.mapWidth);
                    }
                    if (game.panY > game.mapHeight - game.tileRows) {
                        game.panY = (short) (game.mapHeight - game.tileRows);
                        game.offY = (short) (game.tileRows + cursorY - game.mapHeight);
                    }
                    break;
                }
            }

            game.pointerPressed = false;
            game.pointerDragged = false;
            if (game.interrupted) {
                game.interrupted = false;
                game.screenState = 5;
                game.keyAux3 = false;
                game.keyAux4 = false;
                game.keyUp = false;
                game.keyDown = false;
                game.keyLeft = false;
                game.keyRight = false;
            }

            // game.tick drives one frame of the board.
            game.tick();
            endTime = System.currentTimeMillis();
            lastTick = endTime - startTime;

            // keep each frame at about 15 ms
            try {
                lastTick = (short) (15L - lastTick);
                // A tick longer than 15 ms, or a value outside 0..15 after the short cast, still
                // sleeps 1 ms.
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
        if (redraw) {
            graphics.setColor(755585);
            graphics.drawRect(boardX - 1, boardY - 1, boardW + 1, boardH + 1);
            // drawRect with width cellSize - 1 covers exactly cellSize pixels, so each outline
            // fills its cell.
            for (y = 0; y < boardH; y += cellSize) {
                for (x = 0; x < boardW; x += cellSize) {
                    cellX = (short) (x / cellSize);
                    cellY = (short) (y / cellSize);
                    chooseCellColor();
                    graphics.setColor(cellColor);
                    graphics.drawRect(boardX + x, boardY + y, cellSize - 1, cellSize - 1);
                }
            }

            // The bottom bar is redrawn and copied below the view only on full redraws.
            drawSidebar((byte) 6);
            graphics.drawImage(bufferImage, game.viewX, game.viewY + game.viewHeight, 20);
            redraw = false;
        }

        // repaint the cells under the previous cursor cross; shifting by (cellSize - 1) scales by cellSize
        for (y = 0; y < 5; ++y) {
            // prevX and prevY hold the cross drawn last frame. y covers offsets -2..+2 on both
            // arms, and cells off the map are skipped.
            cellX = prevX;
            cellY = (short) (prevY - 2 + y);
            if (cellX >= 0 && cellX < game.mapWidth && cellY >= 0 && cellY < game.mapHeight) {
                chooseCellColor();
                graphics.setColor(cellColor);
                graphics.drawRect(boardX + (prevX << cellSize - 1), boardY + (prevY - 2 + y << cellSize - 1), cellSize - 1, cellSize - 1);
            }

            cellX = (short) (prevX - 2 + y);
            cellY = prevY;
            if (cellX >= 0 && cellX < game.mapWidth && cellY >= 0 && cellY < game.mapHeight) {
                chooseCellColor();
                graphics.setColor(cellColor);
                graphics.drawRect(boardX + (prevX - 2 + y << cellSize - 1), boardY + (prevY << cellSize - 1), cellSize - 1, cellSize - 1);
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

        startX = cursorX - 2;
        startY = cursorY - 2;
        spanX = 5;
        spanY = 5;
        if (startX < 0) {
            startX = 0;
            // Arm clipped at the left: cursor 1 gives start 0 and 4 cells.
            spanX = 5 - (2 - cursorX);
        }

        if (startY < 0) {
            startY = 0;
            spanY = 5 - (2 - cursorY);
        }

        // Arm clipped at the right: mapWidth 40 and cursor 38 give start 36 and 4 cells.
        if (startX + 5 >= game.mapWidth) {
            spanX = game.mapWidth - startX;
        }

        if (startY + 5 >= game.mapHeight) {
            spanY = game.mapHeight - startY;
        }

        graphics.setColor(highlightColor);
        graphics.drawRect(boardX + (startX << cellSize - 1), boardY + (cursorY << cellSize - 1), spanX * cellSize - 1, cellSize - 1);
        graphics.drawRect(boardX + (cursorX << cellSize - 1), boardY + (startY << cellSize - 1), cellSize - 1, spanY * cellSize - 1);
        // Remembered so that drawBoard can erase this cross on the next frame.
        prevX = cursorX;
        prevY = cursorY;
    }

    final void chooseCellColor() {
        // Occupancy codes: 1..50 and 51..100 are unit slots, -1..-50 and -51..-100 are structure
        // slots, -101 marks cells of types 19 and above, and 0 is empty.
        byte cellType = game.occupancy[cellY][cellX];
        if (cellX > 0 && cellX < game.mapWidth - 1 && cellY > 0 && cellY < game.mapHeight - 1) {
            // a negative cell between two empty neighbours is drawn black unless flagged
            if (cellType != -101 && cellType < 0) {
                if (game.occupancy[cellY][cellX - 1] == 0 && game.occupancy[cellY][cellX + 1] == 0) {
                    cellColor = 0;
                    if (game.tiles[cellY][cellX] == 0) {
                        return;
                    }
                }
                if (game.occupancy[cellY - 1][cellX] == 0 && game.occupancy[cellY + 1][cellX] == 0) {
                    cellColor = 0;
                    if (game.tiles[cellY][cellX] == 0) {
                        return;
                    }
                }
            }
        }
        if (cellType == 0) {
            cellColor = 0;
            return;
        }
        // Types 1..50 are green, or white when their entryIds entry equals a nonzero activeEntry, so
        // entryIds needs at least 51 entries.
        if (cellType >= 1 && cellType <= 50) {
            // Slots 1..50 are green, or white when their entry is the active one.
            cellColor = 65280;
            if (game.entryIds[cellType] == game.activeEntry && game.activeEntry != 0) {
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


    final void drawTopBar() {
        this.frameGraphics.setColor(0);
        this.frameGraphics.fillRect(0, 0, this.game.screenWidth, this.rowOffsets[0]);
        this.frameGraphics.setColor(755585);
        this.frameGraphics.drawLine(0, this.rowOffsets[0] - 1, this.frameX + this.game.screenWidth, this.rowOffsets[0] - 1);
        int index = 6;
        while (index <= 7) {
            // Icons 6 and 7 sit at screenWidth + layoutOffsets[2] and screenWidth +
            // layoutOffsets[2] / 2.
            this.game.drawRegion(this.frameGraphics, this.game.images[63], this.sheetX[index], this.sheetY[index], this.sheetWidths[index], this.sheetHeights[index], 0, this.game.screenWidth + this.layoutOffsets[2] / (index - 5), 2, 20);
            index++;
        }
        // Highlight a counter once it reaches its limit
        if (this.game.stocks[4] >= 50) {
            this.frameGraphics.setColor(6687232);
            this.frameGraphics.fillRect(4, this.rowOffsets[2] - 1, 12, 8);
        }
        // Icon 18 and the first counter sit at the left, icon 19 and the second counter after
        // layoutOffsets[1].
        this.game.drawRegion(this.frameGraphics, this.game.images[63], this.sheetX[18], this.sheetY[18], this.sheetWidths[18], this.sheetHeights[18], 0, 5, 2, 20);
        if (this.game.stocks[5] >= 50) {
            this.frameGraphics.setColor(6687232);
            this.frameGraphics.fillRect(this.layoutOffsets[1] + 5 - 1, this.rowOffsets[2] - 1, 12, 8);
        }
        this.game.drawRegion(this.frameGraphics, this.game.images[63], this.sheetX[19], this.sheetY[19], this.sheetWidths[19], this.sheetHeights[19], 0, this.layoutOffsets[1] + 5, 2, 20);
        // stocks[4] and stocks[5] are shown on the left; stocks[0] and stocks[1], the two paid
        // resources, on the right.
        showText(this.frameGraphics, Integer.toString(this.game.stocks[4]), 13, this.rowOffsets[2], 1, false);
        showText(this.frameGraphics, Integer.toString(this.game.stocks[5]), this.layoutOffsets[1] + 17, this.rowOffsets[2], 1, false);
        showText(this.frameGraphics, Integer.toString(this.game.stocks[0]), this.frameWidth + this.layoutOffsets[2] + 10, this.rowOffsets[2], 1, false);
        showText(this.frameGraphics, Integer.toString(this.game.stocks[1]), this.frameWidth + (this.layoutOffsets[2] >> 1) + 8, this.rowOffsets[2], 1, false);
        // Marks the top bar as drawn until something sets topBarDirty again.
        this.topBarDirty = false;
    }

    final void drawSidebar(byte code) {
        this.drawX2 = 0;
        this.drawY = 0;
        this.drawW = 0;
        this.drawH = 0;
        this.loopIndex3 = 0;
        // Clears the bar and draws the panels.
        drawGrid();
        if (this.warningHighlight) {
            this.graphics.setColor(6687232);
            this.graphics.fillRect(0, 1, this.frameWidth, this.panelY[1] - 1);
        }
        // Queue boxes start 27 px left of centre, one per game.slots entry, layoutOffsets[10]
        // apart.
        this.drawX2 = (this.frameWidth >> 1) - 27;
        this.loopIndex3 = 0;
        while (this.loopIndex3 < this.game.slots.length) {
            // The fill colour sets apart the active entry, entries with a non-empty queue, and all
            // the rest.
            if (this.game.slots[this.loopIndex3] == this.game.activeEntry) {
                this.graphics.setColor(8716288);
            } else if (this.game.queue[this.game.slots[this.loopIndex3]][0] != 0) {
                this.graphics.setColor(24158);
            } else {
                this.graphics.setColor(0);
            }
            this.graphics.fillRect(this.drawX2, this.rowOffsets[10], this.layoutOffsets[11] + 1, this.rowOffsets[11] + 1);
            this.graphics.setColor(755585);
            this.graphics.drawRect(this.drawX2, this.rowOffsets[10], this.layoutOffsets[11], this.rowOffsets[11]);
            showText(this.graphics, Integer.toString(this.game.slots[this.loopIndex3]), this.drawX2 + 4, this.rowOffsets[6], 1, true);
            this.drawX2 += this.layoutOffsets[10];
            this.loopIndex3++;
        }
        if (this.message != this.labels[29]) {
            showText(this.graphics, this.message, this.layoutOffsets[5], this.rowOffsets[5], 1, false);
        }
        // Soft-key labels are drawn last, on top of the panels.
        drawActionLabels(code);
        this.game.prevMode = this.game.mode;
        this.sidebarDirty = false;
        // Both flags are one-shot: the sidebar stays as drawn until a handler sets sidebarDirty again.
        this.warningHighlight = false;
    }

    final void drawGrid() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.game.screenWidth, this.rowOffsets[4]);
        this.loopIndex3 = 0;
        while (this.loopIndex3 <= 2) {
            this.drawX2 = this.panelX[this.loopIndex3];
            this.drawY = this.panelY[this.loopIndex3];
            this.drawW = this.panelWidths[this.loopIndex3];
            this.drawH = this.panelHeights[this.loopIndex3];
            // Panel 2 is left out on the info box screen.
            if (this.loopIndex3 != 2 || this.screen != 6) {
                // The panel named by layoutOffsets[8] is only outlined, stretched to frameWidth +
                // 1. The one named by layoutOffsets[9] is pinned to the right edge.
                if (this.loopIndex3 == this.layoutOffsets[8]) {
                    this.drawW = this.frameWidth + 1;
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
        // Code -1 chooses the game-screen labels from selectedTab and mode; code 6 chooses those
        // of popups and the info box.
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
            if (this.screen == 6) {
                this.currentLabel = this.labels[29];
            } else {
                this.currentLabel = this.labels[6];
            }
        }
        // Right soft-key label, centred layoutOffsets[7] from the right edge.
        showText(this.graphics, this.currentLabel, this.frameWidth - this.layoutOffsets[7], this.rowOffsets[6], 1, true);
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
        // Left soft-key label.
        showText(this.graphics, this.currentLabel, this.layoutOffsets[6], this.rowOffsets[6], 1, true);
    }

    final void drawText(Graphics graphics, String text, int x, int y, int align) {
        drawShadowedString(graphics, text, x, y, align);
    }

    final void updateState() {
        this.lastAction = 0;
        block: {
            try {
                Thread.yield();
                // Every way out adds 1 to game.busy, including this early exit when it equals 1.
                if (this.game.busy == 1) {
                    break block;
                }
                this.game.repeatDelayA = 10;
                this.game.repeatDelayB = 10;
                if (this.game.keyUp) {
                    if (this.subMode > this.minSub) {
                        this.subMode--;
                    }
                } else if (this.game.keyDown) {
                    if (this.subMode < this.maxSub) {
                        this.subMode++;
                    }
                } else if (this.game.keyRight) {
                    raiseValue();
                } else if (this.game.keyLeft) {
                    lowerValue();
                }
                // A selected structure whose hp has dropped to 0 or below closes the panel before
                // input is handled.
                if (this.game.buildingHp[this.game.current] <= 0) {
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
            // unit values are capped by type2Limit for type 2 or type3Limit for type 3. Other unit types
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
                if (this.game.unitValue[this.game.current] < this.game.type2Limit && this.game.buildingType[this.game.current] == 2 || this.game.unitValue[this.game.current] < this.game.type3Limit && this.game.buildingType[this.game.current] == 3) {
                    this.game.unitValue[this.game.current]++;
                }
            }
        }
    }

    final void lowerValue() {
        if (this.game.mode == 2) {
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
        // Rows 0 and 1 pick the action. An action that adds no unit always goes through; otherwise
        // stocks[4] plus reserve must be under 50, or a warning shows instead.
        if (this.subMode <= 1) {
            if (this.game.addsUnit[this.game.actionIds[this.game.unitValue[this.game.current]]] == 0) {
                this.game.mode = 4;
                this.game.current = this.game.actionIds[this.game.unitValue[this.game.current]];
                return;
            } else if (this.game.stocks[4] + this.game.reserve < 50) {
                this.game.mode = 4;
                this.game.current = this.game.actionIds[this.game.unitValue[this.game.current]];
                return;
            } else {
                this.message = this.labels[70];
                this.sidebarDirty = true;
                this.warningHighlight = true;
                return;
            }
        }
        if (this.subMode == 2) {
            this.game.mode = 0;
            this.game.current = 0;
            if (this.game.activeEntry != 0) {
                this.game.mode = 3;
                return;
            }
            return;
        }
        if (this.subMode == 3) {
            // Map the chosen action to its help text index
            this.lastAction = this.game.actionIds[this.game.unitValue[this.game.current]];
            if (this.lastAction == 1) {
                this.pageId = 21;
            } else if (this.lastAction == 2) {
                this.pageId = 24;
            } else if (this.lastAction == 3) {
                this.pageId = 25;
            } else if (this.lastAction == 5) {
                this.pageId = 22;
            } else if (this.lastAction == 6) {
                this.pageId = 23;
            } else if (this.lastAction == 7) {
                this.pageId = 27;
            } else if (this.lastAction == 4) {
                this.pageId = 26;
            }
            // -2 shows one help page that closes on confirm.
            runLoop((byte) 2, (byte) -2);
        }
    }

    final void handleUnitAction() {
        // Stores the chosen option for structure types 2 and 3 from their choice lists.
        if (this.game.buildingType[this.game.current] == 2) {
            this.game.unitChoice[this.game.current] = this.game.type2Choices[this.game.unitValue[this.game.current]];
        } else if (this.game.buildingType[this.game.current] == 3) {
            this.game.unitChoice[this.game.current] = this.game.type3Choices[this.game.unitValue[this.game.current]];
        }
        if (this.subMode <= 2) {
            // A rank above 1 adds one to the bonus before it is stored, and the raised bonus
            // stays.
            if (this.game.unitRank[this.game.current] > 1) {
                this.game.bonus++;
            }
            this.game.unitScore[this.game.current] = this.game.bonus;
            this.game.mode = 0;
            this.game.current = 0;
            // Closing returns to mode 3 while an active entry or a pending item remains.
            if (this.game.activeEntry != 0 || this.game.pending != 0) {
                this.game.mode = 3;
                return;
            }
            return;
        }
        if (this.subMode == 3) {
            this.game.mode = 0;
            this.game.unitScore[this.game.current] = 0;
            this.game.current = 0;
            if (this.game.activeEntry != 0 || this.game.pending != 0) {
                this.game.mode = 3;
                return;
            }
            return;
        }
        if (this.subMode == 4) {
            this.lastAction = this.game.unitChoice[this.game.current];
            if (this.lastAction == 0) {
                this.pageId = 28;
            } else if (this.lastAction == 1) {
                this.pageId = 29;
            } else if (this.lastAction == 2) {
                this.pageId = 30;
            } else if (this.lastAction == 3) {
                this.pageId = 31;
            } else if (this.lastAction == 4) {
                this.pageId = 32;
            }
            runLoop((byte) 2, (byte) -2);
        }
    }

    final void dispatchInput() {
        // Back closes the action list (mode 2) or the unit panel (mode 1); select or fire runs the
        // chosen row.
        if (!this.game.keySelect && !this.game.keyFire) {
            if (this.game.keyBack) {
                this.game.keyBack = false;
                if (this.game.mode == 2) {
                    this.game.mode = 0;
                    this.game.current = 0;
                    if (this.game.activeEntry != 0) {
                        this.game.mode = 3;
                        return;
                    }
                    return;
                }
                if (this.game.mode == 1) {
                    this.game.mode = 0;
                    this.game.current = 0;
                    if (this.game.activeEntry != 0 || this.game.pending != 0) {
                        this.game.mode = 3;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        this.game.keySelect = false;
        this.game.keyFire = false;
        if (this.game.mode == 2) {
            onSlotSelected();
        } else if (this.game.mode == 1) {
            handleUnitAction();
        }
    }

    /**
     * Reserves a free slot for side searchMode, then places it on the nearest free map cell around
     * (fromX, fromY). Returns the slot number, or -1 when nothing could be placed.
     */
    final byte placeUnit(byte searchMode, byte kind, byte startX, byte startY, byte range, byte limit) {
        this.bestResult = -1;
        this.findCellX = 0;
        this.findCellY = 0;
        this.radius = 0;
        this.dx = 0;
        this.dy = 0;
        this.found = false;
        this.gridX = 0;
        this.gridY = 0;
        this.searchMode = searchMode;
        this.kind = kind;
        this.fromX = startX;
        this.fromY = startY;
        this.range = range;
        block: {
            try {
                try {
                    if (prepareSearch()) {
                        // Widen the square around the start until a free cell is taken
                        this.radius = 1;
                        // Each larger radius repeats the inner cells already tried, and taken
                        // cells are simply passed over. The loop ends only when visitCell returns
                        // false, after a placement or on a cell off the map.
                        while (true) {
                            this.dy = 0;
                            while (this.dy < this.radius) {
                                this.dx = 0;
                                while (this.dx < this.radius) {
                                    if (this.searchMode == 0) {
                                        this.findCellX = this.fromX + this.dx;
                                        this.findCellY = this.fromY + this.dy;
                                    } else if (this.searchMode == 1) {
                                        this.findCellX = this.fromX - this.dx;
                                        this.findCellY = this.fromY - this.dy;
                                    }
                                    // A cell off the map in the search direction is mirrored to
                                    // the other side of the start.
                                    if (this.findCellX < 0) {
                                        this.findCellX = this.fromX + this.dx;
                                    }
                                    if (this.findCellY < 0) {
                                        this.findCellY = this.fromY + this.dy;
                                    }
                                    if (this.findCellX >= this.game.mapWidth) {
                                        this.findCellX = this.fromX - this.dx;
                                    }
                                    if (this.findCellY >= this.game.mapHeight) {
                                        this.findCellY = this.fromY - this.dy;
                                    }
                                    if (!visitCell()) {
                                        break block;
                                    }
                                    this.dx++;
                                }
                                this.dy++;
                            }
                            this.radius++;
                        }
                    }
                } catch (Exception ex) {
                    this.bestResult = -1;
                }
            } catch (Throwable err) {
            }
        }
        // Placements outside freeMode are counted in the side's tallies.
        if (this.bestResult > 0 && !this.game.freeMode) {
            this.game.tallies[this.searchMode][0]++;
        }
        return this.bestResult;
    }

    final boolean prepareSearch() {
        if (this.searchMode == 0) {
            this.bestResult = 1;
        } else if (this.searchMode == 1) {
            // Side 1 stops at 50 units and, outside freeMode, pays woodCost and stoneCost for the
            // kind. The cost is taken before a slot is known and refunded if none is found.
            if (this.game.altStocks[4] >= 50) {
                this.bestResult = -1;
                return false;
            }
            if (!this.game.freeMode) {
                if (this.game.altStocks[0] < this.game.woodCost[this.kind]) {
                    this.bestResult = -1;
                    return false;
                }
                if (this.game.altStocks[1] < this.game.stoneCost[this.kind]) {
                    this.bestResult = -1;
                    return false;
                }
                this.game.altStocks[0] -= this.game.woodCost[this.kind];
                this.game.altStocks[1] -= this.game.stoneCost[this.kind];
            }
            this.bestResult = 51;
        }
        // Find the first unused slot in this side's range of 51 entries
        this.found = false;
        // radius is borrowed here as the slot index. placeUnit sets it back to 1 before the square
        // search starts.
        this.radius = this.bestResult;
        while (this.radius <= this.bestResult + 50) {
            if (this.game.unitHp[this.radius] == 0) {
                this.found = true;
                this.bestResult = this.radius;
                break;
            }
            this.radius++;
        }
        if (!this.found) {
            refundSearchCost();
            this.bestResult = -1;
            return false;
        }
        return true;
    }

    /** Gives side 1 back the wood and stone that prepareSearch took, when nothing is placed. */
    final void refundSearchCost() {
        if (this.searchMode == 1 && !this.game.freeMode) {
            this.game.altStocks[0] += this.game.woodCost[this.kind];
            this.game.altStocks[1] += this.game.stoneCost[this.kind];
        }
    }

    final boolean visitCell() {
        if (this.findCellX < 0 || this.findCellX >= this.game.mapWidth || this.findCellY < 0 || this.findCellY >= this.game.mapHeight) {
            refundSearchCost();
            this.bestResult = -1;
            return false;
        }
        if (this.game.occupancy[this.findCellY][this.findCellX] != 0) {
            return true;
        }
        // The serial comes from the game's running counter and later reveals whether the slot has
        // been reused.
        this.game.unitSerial[this.bestResult] = this.game.nextId++;
        this.game.unitKind[this.bestResult] = this.kind;
        this.game.unitX[this.bestResult] = (byte) this.findCellX;
        this.game.unitY[this.bestResult] = (byte) this.findCellY;
        this.game.cellRange[this.bestResult] = this.range;
        this.game.occupancy[this.findCellY][this.findCellX] = this.bestResult;
        this.game.unitHp[this.bestResult] = this.game.startStatus[this.kind];
        this.game.cellDisplay[this.bestResult] = this.game.unitHp[this.bestResult];
        this.game.cellProgress[this.bestResult] = 0;
        this.game.cellLevel[this.bestResult] = 1;
        this.game.cellBonus[this.bestResult] = 0;
        this.game.cellTimer[this.bestResult] = -3;
        // cellSeed = seedBase + random % seedRange[kind], so seedRange must be nonzero.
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
        // New units belong to no squad.
        this.game.unitSquadSlot[this.bestResult] = -1;
        this.game.cellPhase[this.bestResult] = 0;
        // Block of the unit's cell, at 20 cells per block.
        this.gridX = (byte) (this.game.unitX[this.bestResult] / 20);
        this.gridY = (byte) (this.game.unitY[this.bestResult] / 20);
        this.game.placeCell(this.bestResult, this.gridX, this.gridY);
        this.game.cellGridX[this.bestResult] = this.gridX;
        this.game.cellGridY[this.bestResult] = this.gridY;
        // Every path returns false, so the search in placeUnit stops after this one placement.
        if (this.searchMode == 0) {
            // stocks[4] is the side 0 count shown in the top bar and checked against 50 in
            // onSlotSelected. altStocks[4] is the side 1 count capped at 50 in prepareSearch.
            this.game.stocks[4]++;
            if (this.game.announceKind[this.game.unitKind[this.bestResult]] != 0) {
                this.message = this.labels[this.game.unitKind[this.bestResult] + 40];
                this.sidebarDirty = true;
                this.messageType = 0;
                return false;
            }
            return false;
        } else if (this.searchMode != 1) {
            return false;
        } else {
            this.game.altStocks[4]++;
            return false;
        }
    }

    final boolean removeUnit(byte slot) {
        boolean removed = false;
		try {
			if (slot != 0) {
			    // Removing the pending unit while mode 3 shows it ends that mode.
			    if (this.game.pending == slot && this.game.mode == 3) {
			        this.game.pending = 0;
			        this.game.activeEntry = 0;
			        this.game.mode = 0;
			    }
			    // hp -1 marks the slot dead. prepareSearch takes only slots whose hp is 0, so this
			    // slot is not reused until something sets it back to 0.
			    this.game.unitHp[slot] = -1;
			    this.game.cellProgress[slot] = 0;
			    // Takes the unit out of every queue, including the extra pass over queue 4.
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
		return false;
    }

    final byte placeBuilding(byte newSide, byte newType, int originX, int originY) {
        resultIndex = 0;
        cellIndex = 0;
        spanLength = 0;
        occupant = 0;
        tileX = 0;
        tileY = 0;
        footprintRow = 0;
        colIndex = 0;
        targetX = 0;
        targetY = 0;
        this.newSide = newSide;
        this.newType = newType;
        this.originX = originX;
        this.originY = originY;
        try {
            try {
                // placeResult codes: 1 placed, 2 short of resources, 3 no free slot or cap
                // reached, 4 cell off the map or taken, 5 exception.
                game.placeResult = 1;
                if (this.originX >= 0 && this.originY >= 0 && this.originX < game.mapWidth && this.originY < game.mapHeight) {
                    if (!reserveCell()) {
                    } else if (game.placeResult == 1) {
                        game.slotCell[resultIndex] = 0;
                        if (!registerUnit()) {
                            refundCost();
                            // resultIndex is -1 at this point.
                            return resultIndex;
                        }
                        game.tiles[this.originY][this.originX] = this.newType;
                        game.refresher.getClass();
                        game.refresher.getClass();
                        // Types 19 and above skip payment and records: they only mark footprint
                        // cells -101, and resultIndex stays 0.
                        markFootprint();
                        addUnitRecord();
                    }
                } else {
                    game.placeResult = 4;
                    resultIndex = -1;
                }
            } catch (Exception e) {
                game.placeResult = 5;
                resultIndex = -1;
            }
        } catch (Throwable t) {
        }
        return resultIndex;
    }

    final boolean reserveCell() {
        if (newType < 19) {
            // A taken cell is refused unless types 5 or 15 are going onto a tile of 19, or the
            // tile holds 35 or 36.
            if (game.occupancy[originY][originX] != 0 && (newType != 5 || game.tiles[originY][originX] != 19) && (newType != 15 || game.tiles[originY][originX] != 19) && game.tiles[originY][originX] != 35 && game.tiles[originY][originX] != 36) {
                game.placeResult = 4;
                resultIndex = -1;
                return false;
            }

            if (!payCost()) {
                return false;
            }

            spanLength = 0;

            // Slots in use have a nonzero buildingHp entry. The scan takes the first free slot at
            // or after the side's base, and more than 50 steps means that side's range is full
            // (status 3).
            while (game.buildingHp[resultIndex + spanLength] != 0) {
                ++spanLength;
                if (spanLength >= 50) {
                    refundCost();
                    game.placeResult = 3;
                    resultIndex = -1;
                    return false;
                }
            }

            resultIndex += spanLength;
            // Types 5 and 15 placed on tile 19 skip claimTile.
            if ((newType != 5 && newType != 15) || game.tiles[originY][originX] != 19) {
                // claimTile is first asked without committing, then called again to commit.
                if (!game.claimTile(newType, (short) originX, (short) originY, false)) {
                    refundCost();
                    game.placeResult = 4;
                    resultIndex = -1;
                    return false;
                }

                game.claimTile(newType, (short) originX, (short) originY, true);
                return true;
            }
        }
        return true;
    }

    final boolean payCost() {
        if (newSide == 0) {
            // Side 0 stops at 50 structures.
            if (game.stocks[5] >= 50) {
                game.placeResult = 3;
                resultIndex = -1;
                return false;
            }

            if (game.stocks[0] < game.costPrimary[newType] || game.stocks[1] < game.costSecondary[newType]) {
                // In freeMode the check is waived but the cost is still taken, so stocks can go
                // below zero. During startLevel, resetLevel overwrites them afterwards.
                if (!game.freeMode) {
                    game.placeResult = 2;
                    resultIndex = -1;
                    return false;
                }
            }

            game.stocks[0] -= game.costPrimary[newType];
            game.stocks[1] -= game.costSecondary[newType];
            // Side 0 uses slots 1..50 and side 1 uses 51..100. removeBuilding reverses this
            // with the test slot <= 50. Other sides leave resultIndex at 0.
            resultIndex = 1;
        } else if (newSide == 1) {
            if (game.altStocks[5] >= 50) {
                game.placeResult = 3;
                resultIndex = -1;
                return false;
            }
            if (game.altStocks[0] < game.costPrimary[newType] || game.altStocks[1] < game.costSecondary[newType]) {
                if (!game.freeMode) {
                    game.placeResult = 2;
                    resultIndex = -1;
                    return false;
                }
            }

            game.altStocks[0] -= game.costPrimary[newType];
            game.altStocks[1] -= game.costSecondary[newType];
            resultIndex = 51;
        }
        return true;
    }

    /** Gives back what payCost took, when the structure is not placed after all. */
    final void refundCost() {
        if (newSide == 0) {
            game.stocks[0] += game.costPrimary[newType];
            game.stocks[1] += game.costSecondary[newType];
        } else if (newSide == 1) {
            game.altStocks[0] += game.costPrimary[newType];
            game.altStocks[1] += game.costSecondary[newType];
        }
    }

    final boolean registerUnit() {
        if (newType < 19) {
            // Structures with an attached kind bring a unit placed next to the origin within range
            // 1. If that fails, the structure is refused with status 3.
            if (game.attachKind[newType] != 0) {
                game.buildingQueuedKind[resultIndex] = 0;
                cellIndex = placeUnit(newSide, game.attachKind[newType], (byte) originX, (byte) originY, (byte) 1, resultIndex);
                if (cellIndex == -1) {
                    game.placeResult = 3;
                    resultIndex = -1;
                    return false;
                }

                game.slotCell[resultIndex] = cellIndex;
                // Link markers of an attached unit.
                game.linkNext[cellIndex] = -2;
                game.linkPrev[cellIndex] = -1;
            }
        } else if (newType == 19) {
            spanLength = 0;
            // Type 19 adds its cell at the first free station entry.
            while (game.stationX[spanLength] != 0) {
                ++spanLength;
            }
            game.stationX[spanLength] = (byte) originX;
            game.stationY[spanLength] = (byte) originY;
        }
        return true;
    }

    final void markFootprint() {
        footprintRow = 0;
        while (footprintRow < game.footprintRows[newType]) {
            colIndex = 0;
            while (colIndex < game.footprintCols[newType]) {
                targetX = originX - game.footprintDx[newType] + colIndex;
                targetY = originY - game.footprintDy[newType] + footprintRow;
                // Footprint cells past the right or bottom edge are skipped.
                if (targetX < game.mapWidth && targetY < game.mapHeight && game.footprints[newType][footprintRow][colIndex] == 1) {
                    if (newType < 19) {
                        game.occupancy[targetY][targetX] = (byte) -resultIndex;
                        // Other structure tiles under the footprint are cleared, so only the
                        // origin keeps the type.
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
            ++footprintRow;
        }
    }

    final void addUnitRecord() {
        if (newType < 19) {
            game.buildingSerial[resultIndex] = game.nextSlotId++;
            game.buildingX[resultIndex] = (byte) originX;
            game.buildingY[resultIndex] = (byte) originY;
            game.buildingType[resultIndex] = newType;
            game.slotSide[resultIndex] = newSide;
            game.buildingHp[resultIndex] = game.buildingStartHp[newType];
            game.slotTarget[resultIndex] = -1;
            game.buildingActive[resultIndex] = 1;
            game.buildingQueuedType[resultIndex] = 0;
            // Block lists hold side 0 from entry 0 and side 1 from entry 50.
            if (newSide == 0) {
                colIndex = 0;
            } else {
                colIndex = 50;
            }

            // Block of the origin cell.
            tileX = originX / 20;
            tileY = originY / 20;

            while (game.cellBuildings[tileY][tileX][colIndex] != 0) {
                ++colIndex;
            }

            game.cellBuildings[tileY][tileX][colIndex] = resultIndex;
            game.slotColumn[resultIndex] = (byte) tileX;
            game.slotRow[resultIndex] = (byte) tileY;
        }
    }

    final void removeBuilding(byte removedSlot) {
        removedSide = 0;
        typeIndex = 0;
        loopRow = 0;
        loopCol = 0;
        scanIndex = 0;
        scanX = 0;
        scanY = 0;
        this.removedSlot = removedSlot;
        try {
            // Slots up to 50 belong to side 0.
            if (this.removedSlot <= 50) {
                removedSide = 0;
            } else {
                removedSide = 1;
            }

            typeIndex = game.buildingType[this.removedSlot];
            game.tiles[game.buildingY[this.removedSlot]][game.buildingX[this.removedSlot]] = 0;
            loopRow = 0;

            while (loopRow < game.footprintRows[typeIndex]) {
                loopCol = 0;

                while (loopCol < game.footprintCols[typeIndex]) {
                    if (game.footprints[typeIndex][loopRow][loopCol] == 1) {
                        // Frees every footprint cell.
                        game.occupancy[game.buildingY[this.removedSlot] - game.footprintDy[typeIndex] + loopRow][game.buildingX[this.removedSlot] - game.footprintDx[typeIndex] + loopCol] = 0;
                    }
                    ++loopCol;
                }
                ++loopRow;
            }

            scanX = game.slotColumn[this.removedSlot];
            scanY = game.slotRow[this.removedSlot];
            // Order matters: updateCounts sets scanIndex for removeFromCell, and restoreTerrain
            // clears the record last.
            updateCounts();
            removeFromCell();
            restoreTerrain();
        } catch (Exception e) {
        }
    }

    final void updateCounts() {
        // Counts drop only for structures whose slotTarget is 0 or more. scanCells sets 0 and
        // addUnitRecord sets -1.
        if (game.slotTarget[removedSlot] >= 0) {
            if (removedSlot <= 50) {
                --game.stocks[5];
                if (game.buildingType[removedSlot] == 5) {
                    --game.stocks[2];
                } else if (game.buildingType[removedSlot] == 6) {
                    --game.stocks[3];
                }
                scanIndex = 0;
                textBuffer.delete(0, 300);
                // The message is the type's label (60 + type), then labels[33] and labels[68].
                message = textBuffer.append(labels[60 + game.buildingType[removedSlot]]).append(labels[33]).append(labels[68]).toString();
                sidebarDirty = true;
                messageType = 0;
                ++game.tallies[1][3];
            } else {
                --game.altStocks[5];
                if (game.buildingType[removedSlot] == 15) {
                    --game.altStocks[2];
                } else if (game.buildingType[removedSlot] == 16) {
                    --game.altStocks[3];
                }
                // This start index for the block-list search is set only when slotTarget >= 0.
                // Otherwise it stays 0 from the reset in removeBuilding.
                scanIndex = 50;
                ++game.tallies[0][3];
            }
        }
    }

    final void removeFromCell() {
        // Finds the slot in the block list from scanIndex onward, then shifts the following
        // entries down one place until the end marker 0 has moved into place.
        while (game.cellBuildings[scanY][scanX][scanIndex] != removedSlot) {
            ++scanIndex;
        }

        do {
            game.cellBuildings[scanY][scanX][scanIndex] = game.cellBuildings[scanY][scanX][scanIndex + 1];
            ++scanIndex;
            if (scanIndex > 102) {
                return;
            }
        } while (game.cellBuildings[scanY][scanX][scanIndex] != 0);
    }

    final void restoreTerrain() {
        game.slotCell[removedSlot] = 0;
        game.buildingHp[removedSlot] = 0;
        game.buildingType[removedSlot] = 0;
        game.slotTarget[removedSlot] = -1;
        // All replacement types are 19 or above, so they cost nothing and get no record.
        if (typeIndex != 5 && typeIndex != 15) {
            if (game.footprintCols[typeIndex] >= 2) {
                // Calls to placeBuilding overwrite the shared spawn fields but leave removedSlot and
                // typeIndex alone. That is why buildingX and buildingY can still be read after the first
                // spawn.
                placeBuilding(removedSide, (byte) 35, game.buildingX[removedSlot], game.buildingY[removedSlot]);
            }

            if (game.footprintRows[typeIndex] >= 3) {
                // Example: 4 footprint rows, anchor 3 and origin row 20 give row 20 - 3 + 2 = 19.
                placeBuilding(removedSide, (byte) 36, game.buildingX[removedSlot], game.buildingY[removedSlot] - game.footprintDy[typeIndex] + (game.footprintRows[typeIndex] - 2));
            }
        } else {
            placeBuilding(removedSide, (byte) 19, game.buildingX[removedSlot], game.buildingY[removedSlot]);
            // Types 5 and 15 leave type 19 at the origin and type 20 footprintCols[20] cells to
            // its left.
            placeBuilding(removedSide, (byte) 20, game.buildingX[removedSlot] - game.footprintCols[20], game.buildingY[removedSlot]);
        }
    }

    final boolean removeEntry(int id, int extra, int skip) {
        boolean found = false;

        try {
            // Each of the first extra passes beyond slots looks at side 4. The side equal to
            // skip is never searched.
            for(int sideIndex = 0; sideIndex < game.slots.length + extra; ++sideIndex) {
                byte side;
                if (sideIndex < game.slots.length) {
                    side = game.slots[sideIndex];
                } else {
                    side = 4;
                }

                if (side != skip) {
                    int slot = 0;

                    while (slot < 20) {
                        if (game.queue[side][slot] == id) {
                            found = true;

                            // Shifts the rest of the 20-entry queue down and puts 0 at the end.
                            while (slot < 20) {
                                if (slot < 19) {
                                    game.queue[side][slot] = game.queue[side][slot + 1];
                                } else {
                                    game.queue[side][slot] = 0;
                                }

                                ++slot;
                            }

                            // When the queue becomes empty and the active entry was this id's, the
                            // active entry is cleared.
                            if (game.queue[side][0] == 0 && game.activeEntry == game.entryIds[id]) {
                                if (game.mode == 3) {
                                    game.mode = 0;
                                }

                                game.activeEntry = 0;
                            }

                            game.entryIds[id] = 0;
                            // Stops at the first match.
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
        unitIndex = 0;
        cellColumn = 0;
        cellRow = 0;
        rowEntryCount = 0;
        entryColumn = 0;
        entryCode = 0;
        entryIndex = 0;
        entryRow = 0;
        decodedSide = 0;
        decodedType = 0;
        unitColumn = 0;
        unitRow = 0;
        placedSlot = 0;
        cellCode = 0;
        cellBand = 0;
        try {
            // Order matters: the stage is set before the resets, tiles are cleared before loadMap
            // fills them, and tilesWide and tilesHigh are set before scanCells places structures
            // into blocks.
            game.stage = level;
             resetGameState();
             clearTables();
             resetTables();
             loadGround();
             loadMap();
            game.tilesWide = (byte)(game.mapWidth / 20);
            game.tilesHigh = (byte)(game.mapHeight / 20);
            // freeMode makes placements skip the tallies and go ahead without enough stocks.
            game.freeMode = true;
            scanCells();
            // In the editor, which restoreSave uses, difficulty, returnPage and the start groups
            // are left as they are.
            if (!game.inEditor) {
                difficulty = game.difficulty;
                returnPage = 0;
            }

             // resetLevel runs after scanCells, so it replaces whatever scanCells spent from
             // stocks[0..1] and altStocks[0..1].
             resetLevel();
            if (!game.inEditor) {
                 placeGroups();
            }

            game.freeMode = false;

            // This walks the view up until its centre line is above the map bottom. Example:
            // height 100, offY 10, viewSize 40, panY 0: 0 + 10 + 20 < 100, so panY
            // is not moved.
            while(game.panY + game.offY + game.viewSize / 2 >= game.mapHeight) {
                --game.panY;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    final void resetGameState() {
        // Starting a level unlocks it in the level list.
        if (game.maxLevel < game.stage) {
            game.maxLevel = game.stage;
        }

        game.selectedItem = 0;
        game.panY = 0;
        game.selected = -1;
        game.clickCount = 0;
        game.clock = 0;
        game.pointsA = 0;
        game.pointsB = 0;
        game.pointsC = 0;
        game.shakeX = 0;
        game.activeEntry = 0;
        topBarDirty = true;
        message = labels[35];
        game.mode = 0;
        game.timer = 0;
        cellRow = 0;

        // Clears occupancy and tiles over the whole map, and layerMap only when it was allocated.
        while(cellRow < game.occupancy.length) {
            cellColumn = 0;

            while(cellColumn < game.occupancy[0].length) {
                game.occupancy[cellRow][cellColumn] = 0;
                game.tiles[cellRow][cellColumn] = 0;
                // layerMap is written only when image66Loaded or image26Loaded is set.
                if (game.image66Loaded || game.image26Loaded) {
                    game.layerMap[cellRow][cellColumn] = 0;
                }

                ++cellColumn;
            }

            ++cellRow;
        }

        game.keySelect = false;
        game.keyAux = false;
        game.keyAux2 = false;
        game.screenState = 5;
    }

    final void clearTables() {
        unitIndex = 0;

        // Covers all 102 unit slots, clearing the unit lists of all 36 blocks as well.
        while(unitIndex < 102) {
            game.cellBytes[unitIndex] = 0;
            game.counterU[unitIndex] = 0;
            game.counterE[unitIndex] = 0;
            game.counterG[unitIndex] = 0;
            game.unitStats[unitIndex] = 0;
            game.counterH[unitIndex] = 0;
            game.counterI[unitIndex] = 0;
            game.counterJ[unitIndex] = 0;
            game.counterK[unitIndex] = 0;
            game.counterL[unitIndex] = 0;
            game.counterM[unitIndex] = 0;
            game.counterD8[unitIndex] = 0;
            game.counterE6[unitIndex] = 0;
            game.counterN[unitIndex] = 0;
            game.counterO[unitIndex] = 0;
            game.counterF7[unitIndex] = 0;
            game.counterG6[unitIndex] = 0;
            game.counterP[unitIndex] = 0;
            game.counterQ[unitIndex] = 0;
            game.counterR[unitIndex] = 0;
            game.counterS[unitIndex] = 0;
            game.counterT[unitIndex] = 0;
            game.counterU[unitIndex] = 0;
            game.counterV[unitIndex] = 0;
            game.linkPrev[unitIndex] = 0;
            game.linkNext[unitIndex] = 0;
            game.palette[unitIndex] = 0;
            cellRow = 0;

            while(cellRow < 6) {
                cellColumn = 0;

                while(cellColumn < 6) {
                    game.cellUnits[cellRow][cellColumn][unitIndex] = 0;
                    ++cellColumn;
                }

                ++cellRow;
            }

            ++unitIndex;
        }

    }

    // Clears the per-structure tables, glyph ranges, labels, costs and statistics.
    final void resetTables() {
        for(unitIndex = 0; unitIndex < 101; ++unitIndex) {
            game.buildingHp[unitIndex] = 0;
            game.buildingType[unitIndex] = 0;
            game.buildingSerial[unitIndex] = 0;
            game.buildingX[unitIndex] = 0;
            game.buildingY[unitIndex] = 0;
            game.buildingType[unitIndex] = 0;
            game.slotSide[unitIndex] = 0;
            // slotTarget resets to -1 and buildingActive to 1, not to 0.
            game.slotTarget[unitIndex] = -1;
            game.buildingActive[unitIndex] = 1;
            game.buildingQueuedType[unitIndex] = 0;
            game.buildingQueuedKind[unitIndex] = 0;

            for(cellRow = 0; cellRow < 6; ++cellRow) {
                for(cellColumn = 0; cellColumn < 6; ++cellColumn) {
                    game.cellUnits[cellRow][cellColumn][unitIndex] = 0;
                }
            }
        }

        // The statistics shown on the results screen restart at 0.
        for(cellRow = 0; cellRow < game.tallies.length; ++cellRow) {
            for(cellColumn = 0; cellColumn < game.tallies[cellRow].length; ++cellColumn) {
                game.tallies[cellRow][cellColumn] = 0;
            }
        }

        // 10 queues of 20 entries each.
        for(unitIndex = 0; unitIndex < 10; ++unitIndex) {
            for(cellColumn = 0; cellColumn < 20; ++cellColumn) {
                game.queue[unitIndex][cellColumn] = 0;
            }
        }

        game.tilesReady = false;
        game.mapReady = false;

        for(unitIndex = 0; unitIndex < game.stocks.length; ++unitIndex) {
            game.stocks[unitIndex] = 0;
            game.altStocks[unitIndex] = 0;
        }

        // Empties the station list, whose first 0 marks its end.
        for(unitIndex = 0; unitIndex < game.stationX.length; ++unitIndex) {
            game.stationX[unitIndex] = 0;
            game.stationY[unitIndex] = 0;
        }

    }

    // Load the terrain ground data from a bundled data file without verification.
    final void loadGround() throws Exception {
        System.gc();
        // Runs only when image 66 is present. The file holds width and height as shorts, then for
        // each row a count byte followed by that many (column, code) byte pairs.
        if(game.image66Loaded) {
            DataInputStream datafile = new DataInputStream(this.getClass().getResourceAsStream("ground" + game.stage + ".dat"));
            game.mapWidth = (short)(datafile.readShort() & '\uffff');
            game.mapHeight = (short)(datafile.readShort() & '\uffff');

            for(entryRow = 0; entryRow < game.mapHeight; ++entryRow) {
                rowEntryCount = (byte)(datafile.readByte() & 255);

                for(entryIndex = 0; entryIndex < rowEntryCount; ++entryIndex) {
                    entryColumn = (byte)(datafile.readByte() & 255);
                    entryCode = (short)(datafile.readByte() & 255);
                    if(game.image66Loaded || game.image26Loaded) {
                        // Cells not listed keep their cleared value 0.
                        game.layerMap[entryRow][entryColumn] = (byte)entryCode;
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

        // This uses the same sparse layout as loadGround. Listed cells overwrite game.tiles, and
        // all others are left as they were.
        for(entryRow = 0; entryRow < game.mapHeight; ++entryRow) {
            rowEntryCount = (byte)(datafile.readByte() & 255);

            for(entryIndex = 0; entryIndex < rowEntryCount; ++entryIndex) {
                entryColumn = (byte)(datafile.readByte() & 255);
                entryCode = (short)(datafile.readByte() & 255);
                game.tiles[entryRow][entryColumn] = (byte)entryCode;
            }
        }

        datafile.close();
    }

    // Walk the cell grid and spawn a unit for every cell containing a non-zero code.
    final void scanCells() {
        for(cellRow = 0; cellRow < game.mapHeight; ++cellRow) {
            for(cellColumn = 0; cellColumn < game.mapWidth; ++cellColumn) {
                if (game.tiles[cellRow][cellColumn] != 0) {
                    cellCode = game.tiles[cellRow][cellColumn];
                    decodeCell();
                    // In the editor only codes 19 and above are placed, and lower codes are
                    // cleared, because restoreSave fills those structures from the save.
                    if(game.inEditor) {
                        if(this.decodedType >= 19) {
                            // Code 19 spawns only where occupancy still holds 0. Every other code
                            // of 19 or more always spawns.
                            if(this.decodedType != 19 || game.occupancy[cellRow][cellColumn] == 0) {
                                placedSlot = placeBuilding(this.decodedSide, this.decodedType, unitColumn, unitRow);
                            }
                        } else {
                            game.tiles[cellRow][cellColumn] = 0;
                        }
                    } else {
                        placedSlot = placeBuilding(this.decodedSide, this.decodedType, unitColumn, unitRow);
                        // A failed placement is skipped.
                        if(placedSlot == -1) {
                            placedSlot = 0;
                        } else {
                            game.buildingOwner[placedSlot] = cellBand;
                            // Bands 0, 1 and 2 give buildingOwnerSlot -1, -2 and -3.
                            game.buildingOwnerSlot[placedSlot] = (byte)(cellBand * -1 - 1);
                            game.slotTarget[placedSlot] = 0;
                            // countTile reads the decodedSide and decodedType left by decodeCell, so it must
                            // follow decodeCell for the same cell.
                            countTile();
                            placedSlot = 0;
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
                // becomes 14 with decodedSide 1.
                this.cellCode = (byte)((this.cellCode & 255) - 189);
            } else {
                this.cellBand = 2;
                // Band 2 maps 207 and above by subtracting 196, so 210 gives 14.
                this.cellCode = (byte)((this.cellCode & 255) - 196);
            }
        } else {
            this.cellBand = 0;
        }

        // Codes below 11 are side 0; 11 and above are side 1.
        if(this.cellCode < 11) {
            this.decodedSide = 0;
        } else {
            this.decodedSide = 1;
        }

        this.decodedType = this.cellCode;
        this.unitColumn = cellColumn;
        this.unitRow = cellRow;
    }

    // Counts a newly placed structure toward the statistics of its side.
    final void countTile() {
        // Counted only in team mode 1.
        if(this.decodedType < 19 && game.teamMode == 1) {
            if(this.decodedSide == 0) {
                game.stocks[5]++;
                if(this.decodedType == 5) {
                    game.stocks[2]++;
                } else if(this.decodedType == 6) {
                    game.stocks[3]++;
                }
            } else if(this.decodedSide == 1) {
                game.altStocks[5]++;
                if(this.decodedType == 15) {
                    game.altStocks[2]++;
                } else if(this.decodedType == 16) {
                    game.altStocks[3]++;
                }
            }
        }

    }

    // Restores the saved options and, when continueGame is set, the saved level state.
    final boolean restoreSave(boolean continueGame) {
        System.gc();
        boolean loaded = false;

        try {
            // With no record stores at all there is nothing to load.
            if(RecordStore.listRecordStores() == null) {
                System.gc();
                return false;
            }

            RecordStore recordStore;
            try {
                recordStore = RecordStore.openRecordStore("aow0", true);
            } catch(Exception e) {
                System.gc();
                return false;
            }

            // Options record: sound level, option flag, highest level, difficulty and game
            // difficulty, in the order saveState writes them.
            DataInputStream optionsInput = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            game.soundLevel = optionsInput.readByte();
            game.optionFlag = optionsInput.readBoolean();
            byte oldMaxLevel = game.maxLevel;
            game.maxLevel = optionsInput.readByte();
            // The saved value can only raise maxLevel, never lower it.
            if(game.maxLevel < oldMaxLevel) {
                game.maxLevel = oldMaxLevel;
            }

            difficulty = optionsInput.readByte();
            game.difficulty = optionsInput.readByte();
            recordStore.closeRecordStore();
            optionsInput.close();
            game.saveLoaded = true;
            if(continueGame) {
                loaded = false;
                // The full save needs all three stores.
                if(RecordStore.listRecordStores().length < 3) {
                    System.gc();
                    return false;
                }

                try {
                    recordStore = RecordStore.openRecordStore("aow1", true);
                } catch(Exception e) {
                    System.gc();
                    return false;
                }

                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                game.stage = dataInputStream.readByte();
                this.busy = dataInputStream.readBoolean();
                dataInputStream.close();
                // A save taken while busy restarts the level instead.
                if(this.busy) {
                    startLevel(game.stage);
                    this.busy = false;
                    recordStore.closeRecordStore();
                } else {
                    // Loads the map in editor mode to place stations and other type 19+
                    // structures, then overwrites the rest from the record.
                    game.inEditor = true;
                    startLevel(game.stage);
                    game.inEditor = false;
                    // The record is read again from the start, and its first two fields are read
                    // past.
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                    game.stage = dataInputStream.readByte();
                    this.busy = dataInputStream.readBoolean();
                    this.busy = false;
                    game.progressByte2 = dataInputStream.readByte();
                    game.progressByte3 = dataInputStream.readByte();
                    game.clock = dataInputStream.readInt();
                    game.progressInt2 = dataInputStream.readInt();

                    for(int i = 0; i < game.stocks.length; ++i) {
                        game.stocks[i] = (short)(dataInputStream.readShort() & '\uffff');
                        game.altStocks[i] = (short)(dataInputStream.readShort() & '\uffff');
                    }

                    for(int i = 0; i < game.tallies[0].length; ++i) {
                        game.tallies[0][i] = dataInputStream.readInt();
                        game.tallies[1][i] = dataInputStream.readInt();
                    }

                    game.panX = (short)(dataInputStream.readShort() & '\uffff');
                    game.panY = (short)(dataInputStream.readShort() & '\uffff');
                    game.offX = (short)(dataInputStream.readShort() & '\uffff');
                    game.offY = (short)(dataInputStream.readShort() & '\uffff');
                    // read fills each array up to its length, so the arrays must have the same
                    // sizes as when they were saved.
                    dataInputStream.read(game.progressData1);
                    dataInputStream.read(game.unitKind);
                    dataInputStream.read(game.progressData3);
                    dataInputStream.read(game.unitX);
                    dataInputStream.read(game.unitY);
                    dataInputStream.read(game.progressData6);
                    dataInputStream.read(game.progressData7);
                    dataInputStream.read(game.progressData8);
                    dataInputStream.read(game.progressData9);
                    dataInputStream.read(game.progressData10);
                    dataInputStream.read(game.progressData11);
                    dataInputStream.read(game.progressData12);
                    dataInputStream.read(game.progressData13);
                    dataInputStream.read(game.progressData14);
                    dataInputStream.read(game.progressData15);
                    dataInputStream.read(game.unitHp);
                    dataInputStream.read(game.progressData17);
                    dataInputStream.read(game.cellGridX);
                    dataInputStream.read(game.cellGridY);
                    dataInputStream.read(game.progressData20);
                    dataInputStream.read(game.progressData21);
                    dataInputStream.read(game.progressData22);
                    dataInputStream.read(game.progressData23);
                    dataInputStream.read(game.progressData24);
                    dataInputStream.read(game.progressData25);
                    dataInputStream.read(game.progressData26);
                    dataInputStream.read(game.progressData27);
                    dataInputStream.read(game.progressData28);
                    dataInputStream.read(game.targetX);
                    dataInputStream.read(game.progressData30);
                    dataInputStream.read(game.unitSide);
                    dataInputStream.read(game.progressData32);
                    dataInputStream.read(game.progressData33);
                    dataInputStream.read(game.progressData34);
                    dataInputStream.read(game.progressData35);
                    dataInputStream.read(game.progressData36);
                    dataInputStream.read(game.progressData37);
                    dataInputStream.read(game.progressData38);
                    dataInputStream.read(game.progressData39);
                    dataInputStream.read(game.progressData40);
                    dataInputStream.read(game.progressData41);
                    dataInputStream.read(game.progressData42);
                    dataInputStream.read(game.progressData43);
                    dataInputStream.read(game.progressData44);
                    dataInputStream.read(game.progressData45);
                    dataInputStream.read(game.progressData46);
                    recordStore.closeRecordStore();
                    dataInputStream.close();

                    try {
                        recordStore = RecordStore.openRecordStore("aow2", true);
                    } catch(Exception e) {
                        System.gc();
                        return false;
                    }

                    dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));

                    // Ten bytes per unit slot, matching saveState.
                    for(int i = 0; i < slotCount; ++i) {
                        game.unitStats[i] = (short)(dataInputStream.readShort() & '\uffff');
                        game.unitLevels[i] = (short)(dataInputStream.readShort() & '\uffff');
                        game.unitFlags[i] = (short)(dataInputStream.readShort() & '\uffff');
                        game.palette[i] = dataInputStream.readInt();
                    }

                    dataInputStream.read(game.buildingSerial);
                    dataInputStream.read(game.slotSide);
                    dataInputStream.read(game.buildingType);
                    dataInputStream.read(game.buildingX);
                    dataInputStream.read(game.buildingY);
                    dataInputStream.read(game.buildingHp);
                    dataInputStream.read(game.slotCell);
                    dataInputStream.read(game.slotTarget);
                    dataInputStream.read(game.buildingActive);
                    dataInputStream.read(game.buildingQueuedType);
                    dataInputStream.read(game.buildingOwner);
                    dataInputStream.read(game.buildingOwnerSlot);
                    dataInputStream.read(game.slotColumn);
                    dataInputStream.read(game.slotRow);
                    dataInputStream.read(game.buildingQueuedKind);
                    // Script and track state follows in the same order saveState writes it.
                    this.sequenceIndex = dataInputStream.readByte();
                    this.sequenceStep = dataInputStream.readByte();
                    this.nextSequenceTime = dataInputStream.readInt();
                    dataInputStream.read(this.repeatValues);
                    dataInputStream.read(this.trackPatterns);
                    dataInputStream.read(this.trackModes);
                    dataInputStream.read(this.trackColumns);
                    dataInputStream.read(this.trackRows);
                    dataInputStream.read(this.trackSteps);
                    dataInputStream.read(this.repeatLimits);
                    dataInputStream.read(this.spawnerKinds);
                    dataInputStream.read(this.spawnerCounts);
                    dataInputStream.read(this.objectStates);
                    dataInputStream.read(this.squadSides);
                    dataInputStream.read(this.objectLives);
                    dataInputStream.read(this.bestX);
                    dataInputStream.read(this.bestY);
                    dataInputStream.read(this.approachX);
                    dataInputStream.read(this.approachY);
                    dataInputStream.read(this.slotX);
                    dataInputStream.read(this.slotY);
                    dataInputStream.read(this.slotTargets);
                    dataInputStream.read(this.slotTargetSerials);
                    dataInputStream.read(this.slotUnitCounts);
                    dataInputStream.read(this.slotTargetChanged);
                    game.savedPhase = dataInputStream.readByte();
                    this.basePattern = dataInputStream.readByte();
                    this.spawnKindBase = dataInputStream.readByte();
                    this.spawnKindRange = dataInputStream.readByte();
                    dataInputStream.read(this.repeatCounts);
                    this.loopStart = dataInputStream.readByte();

                    for(int i = 0; i < this.moveDeadline.length; ++i) {
                        this.moveDeadline[i] = dataInputStream.readInt();
                        this.fireDeadline[i] = dataInputStream.readInt();
                    }

                    for(int i = 0; i < this.trackNextTimes.length; ++i) {
                        this.trackNextTimes[i] = dataInputStream.readInt();
                        this.spawnerNextTimes[i] = dataInputStream.readInt();
                        this.timerIntervals[i] = dataInputStream.readInt();
                        this.timerNextTimes[i] = dataInputStream.readInt();
                    }

                    for(int i = 0; i < game.queue.length; ++i) {
                        dataInputStream.read(game.queue[i]);
                    }

                    this.nextSlot = dataInputStream.readByte();
                    this.beatCounter = dataInputStream.readByte();
                    this.pendingPrimaryEffect = dataInputStream.readBoolean();
                    this.pendingSecondaryEffect = dataInputStream.readBoolean();
                    this.primaryEffectId = dataInputStream.readByte();
                    this.secondaryEffectId = dataInputStream.readByte();
                    loaded = true;
                    // the record must end with this marker to be accepted
                    int marker = dataInputStream.readByte();
                    if(marker != 123) {
                        loaded = false;
                        recordStore.closeRecordStore();
                        dataInputStream.close();
                        System.gc();
                        return false;
                    } else {
                        recordStore.closeRecordStore();
                        dataInputStream.close();

                        int slot;
                        // Unit slots are written into occupancy first, so the type 19 check in
                        // the next loop already sees those cells as taken.
                        for(slot = 0; slot < slotCount; ++slot) {
                            if(game.unitHp[slot] != 0) {
                                if(game.occupiesCell[game.unitKind[slot]] != 0) {
                                    game.occupancy[game.unitY[slot]][game.unitX[slot]] = (byte)slot;
                                }

                                // Re-registers each live unit in its block.
                                game.placeCell((byte)slot, game.cellGridX[slot], game.cellGridY[slot]);
                            }
                        }

                        for(slot = 0; slot < buildingSlotCount; ++slot) {
                            // This is the same rule as in scanCells: type 19 is placed only on a
                            // cell where occupancy is 0.
                            if(game.buildingHp[slot] != 0 && (game.buildingType[slot] != 19 || game.occupancy[game.buildingY[slot]][game.buildingX[slot]] == 0)) {
                                // The structure's type goes back into tiles at its origin.
                                game.tiles[game.buildingY[slot]][game.buildingX[slot]] = game.buildingType[slot];
                                int gridSlot;
                                if(slot <= 50) {
                                    gridSlot = 0;
                                } else {
                                    gridSlot = 50;
                                }

                                // find the first free entry of this block
                                for(; game.cellBuildings[game.slotRow[slot]][game.slotColumn[slot]][gridSlot] != 0; ++gridSlot) {
                                }

                                game.cellBuildings[game.slotRow[slot]][game.slotColumn[slot]][gridSlot] = (byte)slot;
                                byte structType = game.buildingType[slot];
                                byte column = game.buildingX[slot];
                                byte row = game.buildingY[slot];
                                byte index = (byte)slot;

                                // mark every cell covered by the structure's shape as occupied by it
                                for(int dy = 0; dy < game.footprintRows[structType]; ++dy) {
                                    for(int dx = 0; dx < game.footprintCols[structType]; ++dx) {
                                        if(game.footprints[structType][dy][dx] == 1) {
                                            // The shape's top-left corner is row minus footprintDy and
                                            // column minus footprintDx. A 2 by 2 shape at row 10,
                                            // column 5 with both anchors 1 covers rows 9 to 10 and
                                            // columns 4 to 5.
                                            if(game.tiles[row - game.footprintDy[structType] + dy][column - game.footprintDx[structType] + dx] == 20) {
                                                // Tile 20 under a footprint is cleared.
                                                game.tiles[row - game.footprintDy[structType] + dy][column - game.footprintDx[structType] + dx] = 0;
                                            }

                                            game.occupancy[row - game.footprintDy[structType] + dy][column - game.footprintDx[structType] + dx] = (byte)(-index);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            System.gc();
            // When continueGame is false, true is returned after the options alone.
            return true;
        } catch(Exception e) {
            System.gc();
            return loaded;
        } catch(Throwable t) {
            System.gc();
            return loaded;
        }
    }
    /**
     * Matches the 70-character rows of charIndices and tableIndices.
     */
    protected static final int MAX_LINE_CHARS = 70;
    /**
     * Glyph table of digits and punctuation.
     */
    protected static final int CLASS_DIGIT = 1;
    /**
     * Glyph table of letters.
     */
    protected static final int CLASS_LETTER = 0;
    /**
     * Value 20, which is Graphics.TOP | Graphics.LEFT. classifyChar also uses it as the glyph
     * number of '/'.
     */
    protected static final int END_AND_LEFT_BASELINE = 20;
    /**
     * Row state: drawn, but a scrolling row is held still.
     */
    protected static final int SEQ_TOUCH = 2;
    /**
     * First code point of the letter range mapped to table 0, U+0410.
     */
    protected static final int LETTER_START = 0x410;
    /**
     * Code of '0', the first digit glyph.
     */
    protected static final int DIGIT_START = 0x30;
    /**
     * State of a non-wrapping scroll row that has left the screen; drawRows skips it.
     */
    protected static final int SEQ_DONE = 3;
    /**
     * Row mode that scrolls the row to the left.
     */
    protected static final int END_AND_JUSTIFY_CENTER = 2;
    /**
     * Row mode value 0: the row is not drawn.
     */
    protected static final int SEQ_HIDDEN = 0;
    /**
     * Row state: drawn.
     */
    protected static final int SEQ_MOVING = 1;
    /**
     * Row mode: drawn in place.
     */
    protected static final int SEQ_VISIBLE = 1;

    // Record "aow0" is always written; "aow1" and "aow2" only on a full save
    final boolean saveState(boolean full) {
        boolean retVal = false;
        System.gc();

        save: {
        try {
            try {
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
                break save;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.game.soundLevel);
            dataOutputStream.writeBoolean(this.game.optionFlag);
            dataOutputStream.writeByte(this.game.maxLevel);
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeByte(this.game.difficulty);
            
            recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            recordStore.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            retVal = true;
            if(full) {
                retVal = false;
                try {
                    recordStore = RecordStore.openRecordStore("aow1", true);
                }
                catch(Exception e) { 
                    break save;
                }
                
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeByte(this.game.stage);
                dataOutputStream.writeBoolean(busy);
                dataOutputStream.writeByte(this.game.progressByte2);
                dataOutputStream.writeByte(this.game.progressByte3);
                dataOutputStream.writeInt(this.game.clock);
                dataOutputStream.writeInt(this.game.progressInt2);
                
                // Each index writes four bytes. altStocks must be at least as long as
                // stocks, and below, tallies[1] at least as long as tallies[0]
                // (eight bytes per index).
                for(int i = 0; i < this.game.stocks.length; ++i) {
                    dataOutputStream.writeShort(this.game.stocks[i]);
                    dataOutputStream.writeShort(this.game.altStocks[i]);
                }
                
                for(int i = 0; i < this.game.tallies[0].length; ++i) {
                    dataOutputStream.writeInt(this.game.tallies[0][i]);
                    dataOutputStream.writeInt(this.game.tallies[1][i]);
                }
                
                dataOutputStream.writeShort(this.game.panX);
                dataOutputStream.writeShort(this.game.panY);
                dataOutputStream.writeShort(this.game.offX);
                dataOutputStream.writeShort(this.game.offY);
                dataOutputStream.write(this.game.progressData1);
                dataOutputStream.write(this.game.unitKind);
                dataOutputStream.write(this.game.progressData3);
                dataOutputStream.write(this.game.unitX);
                dataOutputStream.write(this.game.unitY);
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
                dataOutputStream.write(this.game.unitHp);
                dataOutputStream.write(this.game.progressData17);
                dataOutputStream.write(this.game.cellGridX);
                dataOutputStream.write(this.game.cellGridY);
                dataOutputStream.write(this.game.progressData20);
                dataOutputStream.write(this.game.progressData21);
                dataOutputStream.write(this.game.progressData22);
                dataOutputStream.write(this.game.progressData23);
                dataOutputStream.write(this.game.progressData24);
                dataOutputStream.write(this.game.progressData25);
                dataOutputStream.write(this.game.progressData26);
                dataOutputStream.write(this.game.progressData27);
                dataOutputStream.write(this.game.progressData28);
                dataOutputStream.write(this.game.targetX);
                dataOutputStream.write(this.game.progressData30);
                dataOutputStream.write(this.game.unitSide);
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
                // Each of unitStats, unitLevels, unitFlags and palette needs at least slotCount entries.
                for(int k = 0; k < this.slotCount; ++k) {
                    dataOutputStream.writeShort(this.game.unitStats[k]);
                    dataOutputStream.writeShort(this.game.unitLevels[k]);
                    dataOutputStream.writeShort(this.game.unitFlags[k]);
                    dataOutputStream.writeInt(this.game.palette[k]);
                }
            
                dataOutputStream.write(this.game.buildingSerial);
                dataOutputStream.write(this.game.slotSide);
                dataOutputStream.write(this.game.buildingType);
                dataOutputStream.write(this.game.buildingX);
                dataOutputStream.write(this.game.buildingY);
                dataOutputStream.write(this.game.buildingHp);
                dataOutputStream.write(this.game.slotCell);
                dataOutputStream.write(this.game.slotTarget);
                dataOutputStream.write(this.game.buildingActive);
                dataOutputStream.write(this.game.buildingQueuedType);
                dataOutputStream.write(this.game.buildingOwner);
                dataOutputStream.write(this.game.buildingOwnerSlot);
                dataOutputStream.write(this.game.slotColumn);
                dataOutputStream.write(this.game.slotRow);
                dataOutputStream.write(this.game.buildingQueuedKind);
                dataOutputStream.writeByte(this.sequenceIndex);
                dataOutputStream.writeByte(this.sequenceStep);
                dataOutputStream.writeInt(this.nextSequenceTime);
                dataOutputStream.write(this.repeatValues);
                dataOutputStream.write(this.trackPatterns);
                dataOutputStream.write(this.trackModes);
                dataOutputStream.write(this.trackColumns);
                dataOutputStream.write(this.trackRows);
                dataOutputStream.write(this.trackSteps);
                dataOutputStream.write(this.repeatLimits);
                dataOutputStream.write(this.spawnerKinds);
                dataOutputStream.write(this.spawnerCounts);
                // The squadSides..slotTargetChanged arrays and moveDeadline/fireDeadline start out null. A full save
                // before they are assigned throws, and the method returns false.
                dataOutputStream.write(this.objectStates);
                dataOutputStream.write(this.squadSides);
                dataOutputStream.write(this.objectLives);
                dataOutputStream.write(this.bestX);
                dataOutputStream.write(this.bestY);
                dataOutputStream.write(this.approachX);
                dataOutputStream.write(this.approachY);
                dataOutputStream.write(this.slotX);
                dataOutputStream.write(this.slotY);
                dataOutputStream.write(this.slotTargets);
                dataOutputStream.write(this.slotTargetSerials);
                dataOutputStream.write(this.slotUnitCounts);
                dataOutputStream.write(this.slotTargetChanged);
                dataOutputStream.writeByte(this.game.savedPhase);
                dataOutputStream.writeByte(this.basePattern);
                dataOutputStream.writeByte(this.spawnKindBase);
                dataOutputStream.writeByte(this.spawnKindRange);
                dataOutputStream.write(this.repeatCounts);
                dataOutputStream.writeByte(this.loopStart);
            
                // fireDeadline must be at least as long as moveDeadline, and each index writes eight
                // bytes.
                for(int k = 0; k < this.moveDeadline.length; ++k){
                    dataOutputStream.writeInt(this.moveDeadline[k]);
                    dataOutputStream.writeInt(this.fireDeadline[k]);
                }
            
                // Each index writes sixteen bytes, or 48 with the initial three-element arrays.
                // The other three arrays must be as long as trackNextTimes.
                for(int k = 0; k < this.trackNextTimes.length; ++k){
                    dataOutputStream.writeInt(this.trackNextTimes[k]);
                    dataOutputStream.writeInt(this.spawnerNextTimes[k]);
                    dataOutputStream.writeInt(this.timerIntervals[k]);
                    dataOutputStream.writeInt(this.timerNextTimes[k]);
                }
            
                for(int k = 0; k < this.game.queue.length; ++k){
                    dataOutputStream.write(this.game.queue[k]);
                }
            
                dataOutputStream.writeByte(this.nextSlot);
                dataOutputStream.writeByte(this.beatCounter);
                dataOutputStream.writeBoolean(this.pendingPrimaryEffect);
                dataOutputStream.writeBoolean(this.pendingSecondaryEffect);
                dataOutputStream.writeByte(this.primaryEffectId);
                dataOutputStream.writeByte(this.secondaryEffectId);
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

        // This runs whether or not the save succeeded. aow0 holds the value maxLevel had
        // before this assignment.
        if(this.game.optionFlag) {
            this.game.maxLevel = 5;
        }

        System.gc();
        return retVal;
    }
    private static final int MAX_LINES = 1;
    
    final void layoutRows() {
        try {
            this.rowY[this.currentRow] = this.textY;
            this.rowX[this.currentRow] = this.textX;
            this.rowRightEdge[this.currentRow] = this.rightEdge;
            
            // -1 selects the default right edge
            if(this.rowRightEdge[this.currentRow] == -1) {
                this.rowRightEdge[this.currentRow] = this.frameX + this.frameWidth;
            }
            
            this.rowAlign[this.currentRow] = this.direction;
            this.rowState[this.currentRow] = this.startState;
            this.charCounts[this.currentRow] = this.lineLength;
            this.rowWidths[this.currentRow] = 0;
            this.rowScroll[this.currentRow] = 0;
            this.rowStyle[this.currentRow] = this.textStyle;
            this.rowWrapped[this.currentRow] = this.wrapped;
            this.rowCentered[this.currentRow] = this.centered;
            
            if(this.painting) {
                if(this.lineStart + this.lineLength >= this.bitmapData.length) {
                    this.charCounts[this.currentRow] = this.bitmapData.length - this.lineStart;
                }
            }
            else if(this.lineStart + this.lineLength >= this.currentLabel.length()) {
                this.charCounts[this.currentRow] = this.currentLabel.length() - this.lineStart;
            }
            
            for(int j = 0; j < this.charCounts[this.currentRow]; ++j) {
                if(this.painting) {
                    this.currentChar = (char)(this.bitmapData[this.lineStart + j] & 255);
                }
                else {
                    this.currentChar = this.currentLabel.charAt(this.lineStart + j);
                }
                
                classifyChar();
                
                tableIndices[currentRow][j] = charTable;
                charIndices[currentRow][j] = glyphIndex;
                rowWidths[currentRow] += glyphRanges[tableIndices[currentRow][j]][1 + charIndices[currentRow][j]] - glyphRanges[tableIndices[currentRow][j]][charIndices[currentRow][j]] + 1;
            }
            
            if(this.rowCentered[this.currentRow]) {
                this.rowX[this.currentRow] -= (this.rowWidths[this.currentRow] >> 1) - 1;
            }
            
            if(this.rowAlign[this.currentRow] == END_AND_JUSTIFY_CENTER) {
                // A scrolling row starts with its left edge at rowRightEdge: rowX 10 and rowRightEdge
                // 176 give a scroll of 166.
                this.rowScroll[this.currentRow] = this.rowRightEdge[this.currentRow] - this.rowX[this.currentRow];
            }
        }
        catch(Exception e) { }
    }
    
    final void drawRows(Graphics graphics) {
        try {
            // row 100 means every row
            if(this.currentRow == 100) {
                this.firstRow = 0;
                // MAX_LINES is 1, so "every row" covers only row 0.
                this.endRow = MAX_LINES;
            }
            else {
                this.firstRow = this.currentRow;
                this.endRow = this.currentRow + 1;
            }
            
            for(this.rowNumber = this.firstRow; this.rowNumber < this.endRow; ++this.rowNumber) {
                if(this.rowAlign[this.rowNumber] != SEQ_HIDDEN) {
                    this.penX = 0;
                    // Each table spans lineStep image rows, and two tables make a band. Each textStyle
                    // step therefore moves the source down 2 * lineStep: with lineStep 8, textStyle 1
                    // reads from y 16.
                    this.rowOffsetY = this.rowStyle[this.rowNumber] * this.lineStep * 2;
                    
                    if(this.rowState[this.rowNumber] == SEQ_MOVING || this.rowState[this.rowNumber] == SEQ_TOUCH) {
                        
                        if(this.rowAlign[this.rowNumber] == END_AND_JUSTIFY_CENTER && this.rowState[this.rowNumber] != SEQ_TOUCH) {
                            this.rowScroll[this.rowNumber] -= 3;
                            
                            // Once the right end passes rowX, a wrapped row restarts from
                            // rowRightEdge. Otherwise it becomes SEQ_DONE and is not drawn from the
                            // next call on.
                            if(this.rowScroll[this.rowNumber] + this.rowWidths[this.rowNumber] <= 0) {
                                if(this.rowWrapped[this.rowNumber]) {
                                    this.rowScroll[this.rowNumber] = this.rowRightEdge[this.rowNumber] - this.rowX[this.rowNumber];
                                }
                                else {
                                    this.rowState[this.rowNumber] = SEQ_DONE;
                                }
                            }
                        }
                        
                        for(this.charIndex = 0; this.charIndex < this.charCounts[this.rowNumber]; ++this.charIndex) {
                            this.glyphAdvance = (short)(this.glyphRanges[tableIndices[this.rowNumber][this.charIndex]][1 + charIndices[this.rowNumber][this.charIndex]] - this.glyphRanges[tableIndices[this.rowNumber][this.charIndex]][charIndices[this.rowNumber][this.charIndex]]);
                            this.game.drawRegion(graphics, this.game.images[64], this.glyphRanges[tableIndices[this.rowNumber][this.charIndex]][charIndices[this.rowNumber][this.charIndex]], this.lineStep * tableIndices[this.rowNumber][this.charIndex] + this.rowOffsetY, this.glyphAdvance, this.lineStep, 0, this.rowScroll[this.rowNumber] + this.rowX[this.rowNumber] + this.penX, this.rowY[this.rowNumber], 20);
                            this.penX += this.glyphAdvance + 1;
                        }
                    }
                }
            }
        }
        catch(Exception e) { }
    }

    final void showText(Graphics graphics, String string, int x, int y, int style, boolean justifyCenter) {
        this.currentRow = 0;
        this.rightEdge = this.frameX + this.frameWidth;
        this.direction = SEQ_VISIBLE;
        // rowState SEQ_MOVING makes drawRows draw the row. direction 1 is not
        // END_AND_JUSTIFY_CENTER, so the text stays still.
        this.startState = SEQ_MOVING;
        this.currentLabel = string;
        this.textX = x;
        this.textY = y;
        this.textStyle = (byte)style;
        this.centered = justifyCenter;

        if(!this.painting) {
            this.lineStart = 0;
            this.lineLength = this.currentLabel.length();

        }

        this.currentRow = 0;
        // -1 makes layoutRows use frameX + frameWidth as the right edge.
        this.rightEdge = -1;
        this.direction = SEQ_VISIBLE;
        layoutRows();
        drawRows(graphics);
        this.rowAlign[0] = SEQ_HIDDEN;
    }

    // Maps currentChar to a glyph table (charTable) and an index in it (glyphIndex)
    final void classifyChar() {

        if(this.currentChar >= LETTER_START && this.currentChar <= 1071) {
            this.charTable = CLASS_LETTER;
            this.glyphIndex = (byte)(this.currentChar - LETTER_START);
            return;
        }
        else if(this.currentChar >= '\u0430' && this.currentChar <= '\u044F') {
            this.charTable = CLASS_LETTER;
            this.glyphIndex = (byte)(this.currentChar - '\u0430');
            return;
        }
        else if(this.currentChar >= DIGIT_START && this.currentChar <= 57) {
            this.charTable = CLASS_DIGIT;
            this.glyphIndex = (byte)(this.currentChar - DIGIT_START);
            return;
        }
        else if(this.currentChar >= 65 && this.currentChar <= 90) {
            this.charTable = CLASS_LETTER;
            this.glyphIndex = 0;
            return;
        }
        else if(this.currentChar >= 97 && this.currentChar <= 122) {
            this.charTable = CLASS_LETTER;
            this.glyphIndex = 0;
            return;
        }
        else if(this.currentChar >= 192 && this.currentChar <= 223) {
            this.charTable = CLASS_LETTER;
            this.glyphIndex = (byte)(this.currentChar - 192);
            return;
        }
        else if(this.currentChar >= 224 && this.currentChar <= 255) {
            this.charTable = CLASS_LETTER;
            this.glyphIndex = (byte)(this.currentChar - 224);
            return;
        }
        else {
            this.charTable = CLASS_DIGIT;
            this.glyphIndex = 10;
            if(this.currentChar == 32) {
                this.glyphIndex = 10;
                return;
            }
            else if(this.currentChar == 46) {
                this.glyphIndex = 11;
                return;
            }
            else if(this.currentChar == 44) {
                this.glyphIndex = 12;
                return;
            }
            else if(this.currentChar == 58) {
                this.glyphIndex = 13;
                return;
            }
            else if(this.currentChar == 59) {
                this.glyphIndex = 14;
                return;
            }
            else if(this.currentChar == 33) {
                this.glyphIndex = 15;
                return;
            }
            else if(this.currentChar == 63) {
                this.glyphIndex = 16;
                return;
            }
            else if(this.currentChar == 37) {
                this.glyphIndex = 17;
                return;
            }
            else if(this.currentChar == 45 || this.currentChar == 150 || this.currentChar == 151 || this.currentChar == 173) {
                this.glyphIndex = 18;
                return;
            }
            else if(this.currentChar == 43) {
                this.glyphIndex = 19;
                return;
            }
            else if(this.currentChar == 47) {
                this.glyphIndex = END_AND_LEFT_BASELINE;
                return;
            }
            else if(this.currentChar == 91) {
                this.glyphIndex = 21;
                return;
            }
            else if(this.currentChar == 93) {
                this.glyphIndex = 22;
                return;
            }
            else if(this.currentChar == 40) {
                this.glyphIndex = 23;
                return;
            }
            else if(this.currentChar == 41) {
                this.glyphIndex = 24;
                return;
            }
            else if(this.currentChar == 39 || this.currentChar == 96 || this.currentChar == 145 || this.currentChar == 146) {
                this.glyphIndex = 25;
                return;
            }
            else if(this.currentChar == 34) {
                this.glyphIndex = 26;
                return;
            }
            else if(this.currentChar == 164) {
                this.glyphIndex = 31;
                return;
            }
            else if(this.currentChar == 166) {
                this.glyphIndex = 27;
                return;
            }
            else if(this.currentChar == 167) {
                this.glyphIndex = 28;
                return;
            }
            else if(this.currentChar == 176) {
                this.glyphIndex = 29;
                return;
            }
            else if(this.currentChar == 177) {
                this.glyphIndex = 30;
                return;
            }
            else if(this.currentChar == 42) {
                this.glyphIndex = 32;
                return;
            }
            else if(this.currentChar == 35) {
                this.glyphIndex = 33;
                return;
            }
            else if(this.currentChar == 64) {
                this.glyphIndex = 34;
            }
            return;
        }
    }

    // Reads the section table of bigBuffer and wraps the section selected by pageId
    final void parseHeader() {
        try {
            this.headerSize = (short)(3 + ((this.bigBuffer[2] & 255) << 2));
            this.sectionStart = (short)(this.headerSize + ((this.bigBuffer[3 + (this.pageId << 2)] & 255) << 8 ^ this.bigBuffer[3 + (this.pageId << 2) + 1] & 255));
            // pageId is not checked against n. An entry past the buffer end throws, and the
            // catch below keeps whatever fields were already set.
            this.sectionLength = (short)((this.bigBuffer[3 + (this.pageId << 2) + 2] & 255) << 8 ^ this.bigBuffer[3 + (this.pageId << 2) + 3] & 255);
            this.lineCount = 0;
            wrapText(0, this.areaWidth, this.sectionStart, this.sectionLength);
            this.lineOffsets[this.lineCount] = (short)(this.sectionStart + this.sectionLength);
            ++this.lineCount;
            this.linesPerPage = (byte)(this.areaHeight / (this.lineStep + this.lineGap));
            this.pageCount = (short)((byte)(this.lineCount / this.linesPerPage));
            
            if(this.lineCount % this.linesPerPage > 0) {
                this.pageCount = (short)(this.pageCount + 1);
            }
            
            this.canMoveUp = false;
            
            if(this.pageCount > 1) {
                this.canMoveDown = true;
            } else {
                this.canMoveDown = false;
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
        this.textEnd = textStart + textLen;
        this.breakPending = false;
        while(this.scanPos < this.textEnd) {
            this.byteValue = this.bigBuffer[this.scanPos] & 0xFF;
            this.charWidth = measureChar(mapLatinChar((char)this.byteValue));
            
            if(this.byteValue != 32 && this.byteValue != 13 && this.byteValue != 10) {
                this.lineWidth += this.charWidth;
            }
            
            if(this.lineWidth <= areaWidth && (this.byteValue == 32 || this.byteValue == 10 || this.byteValue == 13 || this.byteValue == 33 || this.byteValue == 44 || this.byteValue == 45 || this.byteValue == 58 || this.byteValue == 59 || this.byteValue == 63 || this.scanPos == this.textEnd - 1)) {
                this.breakPos = this.scanPos + 1;
                this.breakPending = false;
                
                if(this.byteValue == 10 || this.byteValue == 13) {
                    this.breakPending = true;
                }
            }
            
            if(this.lineWidth > areaWidth || this.scanPos == this.textEnd - 1 || this.breakPending) {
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

  final void paintLines(Graphics g) {
    try {
      painting = true;
      bitmapData = bigBuffer;
      g.setFont(textFont);
      if (startLine != -1) {
        firstLine = startLine * linesPerPage;
      } else {
        linesPerPage = (byte) (areaHeight / (lineStep + lineGap));
        firstLine = moveDelta;
        if (moveDelta != 0)
          canMoveUp = true;
        else
          canMoveUp = false;
        if (moveDelta + linesPerPage < lineCount - 1)
          canMoveDown = true;
        else
          canMoveDown = false;
      }
      lineIndex = 0;
      while (lineIndex < linesPerPage && lineIndex + firstLine < lineCount - 1) {
        textY = areaY + lineIndex * (lineStep + lineGap);
        lineStart = lineOffsets[firstLine + lineIndex];
        lineLength = lineOffsets[firstLine + lineIndex + 1] - lineStart;
        if (centerText) {
          textX = areaX + (areaWidth >> 1);
          centered = true;
        } else {
          textX = areaX;
          centered = false;
        }
        startState = SEQ_MOVING;
        if (useBitmapFont) {
          showText(g, currentLabel, textX, textY, textStyle, centered);
        } else {
          textBuffer.delete(0, textBuffer.length());
          charPos = lineStart;
          while (charPos < lineStart + lineLength) {
            char ch;
            if ((ch = mapLatinChar((char) (bigBuffer[charPos] & 0xFF))) == '\n' || ch == '\r') {
              ch = ' ';
            }
            textBuffer.append(ch);
            charPos++;
          }
          g.setFont(textFont);
          lineText = textBuffer.toString();
          if (centerText) {
            drawX = areaX + (areaWidth >> 1) - (textFont.stringWidth(lineText) >> 1);
          } else {
            drawX = textX;
          }
          drawShadowedString(g, lineText, drawX, textY, 20);
        }
        lineIndex++;
      }
    } catch (Exception ex) {
    }
    painting = false;
  }

  final void drawShadowedString(Graphics g, String text, int x, int y, int anchor) {
    g.setColor(shadowColor);
    g.drawString(text, x + 1, y + 1, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(textColor);
    g.drawString(text, x, y, anchor);
  }

  final void loadText() {
    try {
      InputStream inputStream = null;
      int readByte = 0;
      textLength = 0;
      try {
        inputStream = getClass().getResourceAsStream("/text.dat");
        if (inputStream != null) {
          while ((readByte = inputStream.read()) != -1 && textLength < bigBuffer.length) {
            bigBuffer[textLength] = (byte)readByte;
            textLength++;
          }
          inputStream.close();
          inputStream = null;
        }
      } catch (IOException ex) {
      }
    } catch (Exception ex) {
    }
  }

  final void updateFontMetrics() {
    if (useBitmapFont) {
      lineStep = 7;
      return;
    }
    lineStep = (byte)textFont.getHeight();
    textFont.charWidth('g');
  }

  final int measureChar(char c) {
    if (useBitmapFont) {
      currentChar = c;
      classifyChar();
      return glyphRanges[charTable][glyphIndex + 1] - glyphRanges[charTable][glyphIndex] + 1;
    } else {
      return textFont.charWidth(c);
    }
  }

  // 将 0xC0-0xFF 的单字节编码映射到 Unicode 西里尔字母区（U+0410 起）。
  final char mapLatinChar(char c) {
    if (c >= '\u00C0' && c < '\u0100') {
      return (char)(c + 848);
    }
    return c;
  }

  final void loadMapData() {
    DataInputStream inputStream = null;
    try {
      mapPoints = new byte[0x13C];
      mapLayers = new byte[15][];
      System.gc();
      for (int i = 0; i < 15; i++) {
        mapLayers[i] = new byte[layerSizes[i]];
      }
      inputStream = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
      inputStream.readByte();
      for (int i = 0; i < 316; i++) {
        mapPoints[i] = (byte)(inputStream.readByte() & 0xFF);
      }
      for (int layer = 0; layer < 15; layer++) {
        for (int i = 0; i < layerSizes[layer]; i++) {
          mapLayers[layer][i] = (byte)(inputStream.readByte() & 0xFF);
        }
      }
      for (int i = 0; i < 18; i++) {
        stagePositions[i] = (byte)(inputStream.readByte() & 0xFF);
      }
      inputStream.close();
      inputStream = null;
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void paintPanel(Graphics g) {
    int offsetY = 0;
    int mapHeight = 0;
    // stage 不超过 5 时前 5 层用第一种颜色，否则前 9 层用第一种颜色。
    if (game.stage <= 5) {
      layoutMode = 5;
    } else {
      layoutMode = 9;
    }
    short panelLeft = frameX;
    g.setColor(0x614);
    g.fillRect(frameX, frameY, frameWidth, frameHeight);
    if (!"mot220".equals("n208_m1")) {
      int mapWidth, offsetX;
      if (frameWidth < 176) {
        mapHeight = 70;
        mapWidth = 126;
        offsetX = frameX + (frameWidth - mapWidth >> 1);
      } else if (frameWidth > 230) {
        mapHeight = 118;
        mapWidth = 220;
        offsetX = frameX + (frameWidth - mapWidth >> 1);
      } else {
        mapHeight = 89;
        mapWidth = 166;
        offsetX = frameX + (frameWidth - mapWidth >> 1);
      }
      offsetY = frameY + (frameHeight / 3) - (mapHeight >> 1);
      short width = frameWidth;
      g.setClip(panelLeft, offsetY, width, mapHeight);
      g.setColor(0xA24);
      g.fillRect(panelLeft, offsetY, width, mapHeight);
      g.setColor(0xF37);
      int colCount = width / 30;
      int rowCount = mapHeight / 30;
      int x, y;
      for (int col = 0; col <= colCount; col++) {
        x = panelLeft + 15 + col * 30;
        g.drawRect(x, offsetY - 1, 15, mapHeight + 2);
      }
      for (int row = 0; row <= rowCount; row++) {
        y = offsetY + 15 + row * 30;
        g.drawRect(panelLeft - 1, y, width + 2, 15);
      }
      for (int layer = 0; layer < mapLayers.length; layer++) {
        if (layer < layoutMode) {
          g.setColor(0x29A7FF);
        } else {
          g.setColor(0xB07436);
        }
        // Consecutive point indices form a triangle strip, so a layer of n bytes draws n-2
        // triangles (layer 0 with 36 bytes gives 34). Each byte names point p, whose x is
        // mapPoints[2p] and y is mapPoints[2p+1], both read unsigned.
        for (int point = 0; point < mapLayers[layer].length - 2; point++) {
          g.fillTriangle(offsetX + (mapPoints[(mapLayers[layer][point] & 0xFF) << 1] & 0xFF),
                         offsetY + (mapPoints[((mapLayers[layer][point] & 0xFF) << 1) + 1] & 0xFF),
                         offsetX + (mapPoints[(mapLayers[layer][point + 1] & 0xFF) << 1] & 0xFF),
                         offsetY + (mapPoints[((mapLayers[layer][point + 1] & 0xFF) << 1) + 1] & 0xFF),
                         offsetX + (mapPoints[(mapLayers[layer][point + 2] & 0xFF) << 1] & 0xFF),
                         offsetY + (mapPoints[((mapLayers[layer][point + 2] & 0xFF) << 1) + 1] & 0xFF));
        }
      }
      // 绘制地图标签。
      g.setColor(0);
      if (layoutMode == 5) {
        g.drawString(labels[86], offsetX + (stagePositions[12] & 0xFF), offsetY + (stagePositions[13] & 0xFF), 17);
      } else {
        g.drawString(labels[86], offsetX + (stagePositions[16] & 0xFF), offsetY + (stagePositions[17] & 0xFF), 17);
      }
      g.drawString(labels[87], offsetX + (stagePositions[14] & 0xFF) - 2, offsetY + (stagePositions[15] & 0xFF), 17);
      if (layoutMode == 5) {
        // 绘制当前关卡所在位置。
        g.setColor(0xFF0000);
        x = offsetX + (stagePositions[game.stage << 1] & 0xFF) - 2;
        y = offsetY + (stagePositions[(game.stage << 1) + 1] & 0xFF) - 2;
        g.fillRect(x, y, 0x4, 0x4);
        g.setColor(0xCD0000);
        g.drawRect(x, y, 0x4, 0x4);
      }
      // 恢复裁剪区并绘制边框。
      g.setClip(frameX, frameY, frameWidth, frameHeight);
      g.setColor(0x6FC7FF);
      g.drawLine(panelLeft, offsetY, panelLeft + width, offsetY);
      g.drawLine(panelLeft, offsetY + mapHeight, panelLeft + width, offsetY + mapHeight);
    }
    // Setting useBitmapFont makes updateFontMetrics use the fixed 7-pixel step for the label below.
    useBitmapFont = true;
    updateFontMetrics();
    if (layoutMode == 9) {
      currentLabel = labels[84];
    } else {
      currentLabel = labels[game.stage + 23];
    }
    showText(g, currentLabel, frameX + (frameWidth / 2),
             offsetY + mapHeight + (frameY + frameHeight - offsetY - mapHeight) / 3,
             0, true);
  }
}
