import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
  GameState     game;
  byte          defaultCode     = 102;
  final byte[]	cellFlags = DataTables.cellFlags;
  String        message         = "";
  Font          font2           = Font.getFont(64, 1, 8);
  final StringBuffer	textBuffer = new StringBuffer(300);
  String        lineText;
  String[]      labels          = new String[98];
  final byte[]	charClasses =
	{  0, 0, 2, 2, 19,  0,  0, 20,
       20, 1, 1, 18, 17,  3, 17, 17 };
  final byte[]	sheetF = DataTables.sheetF;
  final byte[]	heightTable = DataTables.heightTable;
  final short[][] glyphRanges = DataTables.glyphRanges;
  byte          lineStep;
  String        currentLabel;
  byte[]        bitmapData;
  int           textX;
  int           textY;
  int           lineStart;
  int           lineLength      = 0;
  int           lineCount2      = 0;
  byte          align;
  boolean       centered;
  boolean       painting       = false;
  byte[]        bigBuffer;
  short         textLength;
  short[]       lineOffsets;
  short         lineCount;
  short         areaX;
  short         areaY;
  short         areaWidth;
  short         areaHeight;
  byte          linesPerPage;
  byte          lineGap;
  boolean       dirty          = false;
  boolean       centerText;
  boolean       canMoveDown    = false;
  boolean       canMoveUp      = false;
  int           startLine;
  int           lineIndex;
  int           charIndex3;
  int           firstLine;
  int           drawX;
  byte[]        extras;
  // 地图数据的层缓冲区数组。
  byte[][]      mapLayers;
  byte[]        layerSizes      =
	{ 36, 54, 8, 6, 16, 14, 12, 12, 12, 31, 4, 3, 6, 7, 3 };
  // 关卡坐标表。每个 stage 存 2 个 byte 的坐标值。
  byte[]      	levelCounters   = new byte[18];
  // 前若干层与其余层使用不同颜色的分界索引。
  byte          layoutMode     = 5;
  byte          countThird, colStart, countSixth, colEnd;
  short         barWidth, clipY, areaWidth2, areaHeight2;
  char          currentChar;
  byte          charIndex2;
  byte          charTable;
  int           textColor       = 0x000000;
  int           shadowColor     = 0x666666;
  int           moveDelta;

  final void paintLines(Graphics g) {
    try {
      painting = true;
      bitmapData = bigBuffer;
      g.setFont(font2);
      if (startLine != -1) {
        firstLine = startLine * linesPerPage;
      } else {
        // For example, areaHeight 100 with lineStep 12 and lineGap 2 gives 7 lines per page.
        linesPerPage = (byte) (areaHeight / (lineStep + lineGap));
        firstLine = moveDelta;
        if (moveDelta != 0)
          canMoveUp = true;
        else
          canMoveUp = false;
        // Down stays enabled only while lines remain past the visible window.
        if (moveDelta + linesPerPage < lineCount - 1)
          canMoveDown = true;
        else
          canMoveDown = false;
      }
      lineIndex = 0;
      // Line i spans lineOffsets[i] to lineOffsets[i+1], so only lineCount-1 lines exist and the
      // last offset is an end marker.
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
        lineCount2 = 1;
        if (dirty) {
          showText(g, currentLabel, textX, textY, align, centered);
        } else {
          textBuffer.delete(0, textBuffer.length());
          charIndex3 = lineStart;
          while (charIndex3 < lineStart + lineLength) {
            char ch;
            // Line breaks are drawn as spaces so they leave no glyph gap.
            if ((ch = mapLatinChar((char) (bigBuffer[charIndex3] & 0xFF))) == '\n' || ch == '\r') {
              ch = ' ';
            }
            textBuffer.append(ch);
            charIndex3++;
          }
          g.setFont(font2);
          lineText = textBuffer.toString();
          if (centerText) {
            drawX = areaX + (areaWidth >> 1) - (font2.stringWidth(lineText) >> 1);
          } else {
            drawX = textX;
          }
          drawShadowedString(g, lineText, drawX, textY, 20);
        }
        lineIndex++;
      }
    } catch (Exception ex) {
    }
    // Exceptions are swallowed above, so painting is always cleared here.
    painting = false;
  }

  /**
   * Three copies offset one pixel right, down and diagonally form the shadow before the text is
   * drawn on top.
   */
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
      byte[] buffer = null;
      int readByte = 0;
      textLength = 0;
      try {
        inputStream = getClass().getResourceAsStream("/text.dat");
        if (inputStream != null) {
          // Text past bigBuffer's length is dropped. A missing resource leaves textLength at 0.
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
    if (dirty) {
      lineStep = 7;
      return;
    }
    lineStep = (byte)font2.getHeight();
    font2.charWidth('g');
  }

  final int measureChar(char c) {
    if (dirty) {
      currentChar = c;
      classifyChar();
      // Glyph width is the inclusive range length, e.g. columns 10 to 14 give 5 pixels.
      return glyphRanges[charTable][charIndex2 + 1] - glyphRanges[charTable][charIndex2] + 1;
    } else {
      return font2.charWidth(c);
    }
  }

  // 将 0xC0-0xFF 的单字节编码映射到 Unicode 西里尔字母区（U+0410 起）。
  final char mapLatinChar(char c) {
    if (c >= '\u00C0' && c < '\u0100') {
      // Adding 848 gives the Cyrillic code point, e.g. 0xC0 becomes U+0410 and 0xFF becomes
      // U+044F.
      return (char)(c + 848);
    }
    return (char)c;
  }

  final void loadMapData() {
    DataInputStream inputStream = null;
    try {
      extras = new byte[0x13C];
      mapLayers = new byte[15][];
      System.gc();
      for (int i = 0; i < 15; i++) {
        mapLayers[i] = new byte[layerSizes[i]];
      }
      inputStream = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
      // The map.dat layout must match this read order: one skipped byte, 316 point bytes, each
      // layer's bytes in layerSizes order (224 in all), then 18 stage bytes.
      inputStream.readByte();
      for (int i = 0; i < 316; i++) {
        extras[i] = (byte)(inputStream.readByte() & 0xFF);
      }
      for (int layer = 0; layer < 15; layer++) {
        for (int i = 0; i < layerSizes[layer]; i++) {
          mapLayers[layer][i] = (byte)(inputStream.readByte() & 0xFF);
        }
      }
      for (int i = 0; i < 18; i++) {
        levelCounters[i] = (byte)(inputStream.readByte() & 0xFF);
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
      layoutMode = (byte)9;
    }
    short panelLeft = barWidth;
    g.setColor(0x614);
    g.fillRect(barWidth, clipY, areaWidth2, areaHeight2);
    if (!"mot220".equals("n208_m1")) {
      int mapWidth, offsetX;
      if (areaWidth2 < 176) {
        mapHeight = 70;
        mapWidth = 126;
        // Subtraction binds before the shift, so this centers the map: width 200 uses the 166 map
        // and offsets by 17.
        offsetX = barWidth + (areaWidth2 - mapWidth >> 1);
      } else if (areaWidth2 > 230) {
        mapHeight = 118;
        mapWidth = 220;
        offsetX = barWidth + (areaWidth2 - mapWidth >> 1);
      } else {
        mapHeight = 89;
        mapWidth = 166;
        offsetX = barWidth + (areaWidth2 - mapWidth >> 1);
      }
      // The map is centered on the first third of the panel height.
      offsetY = clipY + (areaHeight2 / 3) - (mapHeight >> 1);
      short width = areaWidth2;
      g.setClip(panelLeft, offsetY, width, mapHeight);
      g.setColor(0xA24);
      g.fillRect(panelLeft, offsetY, width, mapHeight);
      g.setColor(0xF37);
      int colCount = width / 30;
      int rowCount = mapHeight / 30;
      int x, y;
      // The bound is inclusive so a partial last band still covers the panel edge.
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
        // extras[2p] and y is extras[2p+1], both read unsigned.
        for (int point = 0; point < mapLayers[layer].length - 2; point++) {
          g.fillTriangle(offsetX + (extras[(mapLayers[layer][point] & 0xFF) << 1] & 0xFF),
                         offsetY + (extras[((mapLayers[layer][point] & 0xFF) << 1) + 1] & 0xFF),
                         offsetX + (extras[(mapLayers[layer][point + 1] & 0xFF) << 1] & 0xFF),
                         offsetY + (extras[((mapLayers[layer][point + 1] & 0xFF) << 1) + 1] & 0xFF),
                         offsetX + (extras[(mapLayers[layer][point + 2] & 0xFF) << 1] & 0xFF),
                         offsetY + (extras[((mapLayers[layer][point + 2] & 0xFF) << 1) + 1] & 0xFF));
        }
      }
      // 绘制地图标签。
      g.setColor(0);
      if (layoutMode == 5) {
        g.drawString(labels[86], offsetX + (levelCounters[12] & 0xFF), offsetY + (levelCounters[13] & 0xFF), 17);
      } else {
        g.drawString(labels[86], offsetX + (levelCounters[16] & 0xFF), offsetY + (levelCounters[17] & 0xFF), 17);
      }
      g.drawString(labels[87], offsetX + (levelCounters[14] & 0xFF) - 2, offsetY + (levelCounters[15] & 0xFF), 17);
      if (layoutMode == 5) {
        // 绘制当前关卡所在位置。
        g.setColor(0xFF0000);
        // Stage positions are byte pairs at 2*stage. This runs only for stage 5 or less, so it
        // never reaches entries 12 to 17, which hold the label positions.
        x = offsetX + (levelCounters[game.stage << 1] & 0xFF) - 2;
        y = offsetY + (levelCounters[(game.stage << 1) + 1] & 0xFF) - 2;
        g.fillRect(x, y, 0x4, 0x4);
        g.setColor(0xCD0000);
        g.drawRect(x, y, 0x4, 0x4);
      }
      // 恢复裁剪区并绘制边框。
      g.setClip(barWidth, clipY, areaWidth2, areaHeight2);
      g.setColor(0x6FC7FF);
      g.drawLine(panelLeft, offsetY, panelLeft + width, offsetY);
      g.drawLine(panelLeft, offsetY + mapHeight, panelLeft + width, offsetY + mapHeight);
    }
    // Setting dirty makes updateFontMetrics use the fixed 7-pixel step for the label below.
    dirty = true;
    updateFontMetrics();
    if (layoutMode == 9) {
      currentLabel = labels[84];
    } else {
      currentLabel = labels[game.stage + 23];
    }
    // The label sits a third of the way into the space left below the map.
    showText(g, currentLabel, barWidth + (areaWidth2 / 2),
             offsetY + mapHeight + (areaHeight2 - offsetY - mapHeight) / 3,
             0, true);
  }
}
