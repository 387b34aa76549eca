/**
 * Static layout tables shared by the engine: the top and bottom bar layout, the menu parts, the
 * icon-sheet regions and the font glyph ranges, laid out for a 176x204 screen.
 */
final class DataTables {
    // Bar layout: x offsets, y offsets and the three bottom-bar panels (x, y, width, height).
    static final byte[] layoutOffsets = {0, 40, -40, 0, 0, 3, 20, 20, 0, 2, 20, 14};
    static final byte[] rowOffsets = {12, 0, 3, 0, 32, 3, 17, 0, 0, 0, 14, 13};
    static final short[] panelX = {-1, 0, 0};
    static final byte[] panelY = {0, 12, 12};
    static final byte[] panelWidths = {0, 40, 40};
    static final byte[] panelHeights = {12, 19, 19};

    // Menu parts 0..7: image (+80), x, y, width, height, source x, source y, repeat count and
    // row step.
    static final short[] partImages = {0, 1, 5, 8, -17, -17, -17, -17};
    static final short[] colOffsetX = {0, 0, 20, 0, 0, 0, 10, 20};
    static final short[] colOffsetY = {0, 0, 0, 46, 46, 0, 0, 0};
    static final short[] widths = {176, 176, 136, 35, 35, 10, 10, 10};
    static final short[] heights = {60, 30, 10, 20, 20, 8, 8, 8};
    static final short[] sourceX = {0, 0, 0, 0, 0, 40, 50, 60};
    static final short[] sourceY = {0, 0, 0, 0, 0, 16, 16, 16};
    static final byte[] partRepeats = {1, 1, 1, 4, 4, 0, 0, 0};
    static final byte[] rowSteps = {0, 0, 0, 22, 22, 0, 0, 0};

    // Icon-sheet regions of image 63: width, height, source x and source y.
    static final byte[] sheetWidths = {0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7};
    static final byte[] sheetHeights = {0, 0, 0, 0, 0, 0, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 4, 4};
    static final byte[] sheetX = {0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 23, 30, 30};
    static final byte[] sheetY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4};

    // Font glyph source x in image 64: row 0 letters, row 1 digits and punctuation.
    static final short[][] glyphRanges = {{0,5,10,15,20,25,30,35,40,45,50,55,60,65,70,75,80,85,90,95,100,105,110,115,120,125,130,135,140,145,150,155,160}, {0,5,10,15,20,25,30,35,40,45,50,55,60,65,70,75,80,85,90,95,100,105,110,115,120,125,130,135,140,145,150,155,160,165,170,175}};

    // Tables the engine only keeps a reference to.
    static final short[] slotOffsets = {};
    static final byte[] enemySpeeds = {};
    static final byte[] enemyPoints = {};
    static final byte[] enemyAttacks = {};
    static final short[] enemyRanges = {};
    static final byte[] enemySprites = {};
    static final short[] enemyDelays = {};
    static final byte[] enemyFlags = {};
    static final short[] enemyOffsets = {};
    static final byte[] enemyLayers = {};
    static final short[] pathX = {};
    static final short[] pathY = {};
    static final short[] pathSpeeds = {};
    static final short[] pathLengths = {};
    static final byte[] itemTypes = {};
    static final byte[] itemFrames = {};
    static final byte[] itemWidths = {};
    static final byte[] itemHeights = {};
    static final short[] itemValues = {};
    static final byte[] itemSprites = {};
}
