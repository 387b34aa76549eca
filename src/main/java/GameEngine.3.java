import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

final public class GameEngine {

	GameState game;

	//默认的代码
	byte defaultCode = 102;

	final byte[] cellTops = GameTables.cellTops;
	final byte[] cellFlags = GameTables.cellFlags;

	Graphics graphics;
	/**
	 * The capacity of 300 is more than the longest string, which is 127 characters.
	 */
	final StringBuffer textBuffer = new StringBuffer(300);

	/**
	 * The size must match the 98 strings that loadStrings reads.
	 */
	String labels[] = new String[98];
	
	byte stage;
	
	final byte[] charClasses = { 0, 0, 2, 2, 19, 0, 0, 20, 20, 1, 1,18, 17, 3, 17, 17 };
	final byte tableT[] = GameTables.sharedTable;
	
	byte[] bitmapData;
	final byte[] scratch = new byte[1];
	byte[] bigBuffer;

	short actionCode;

	byte pieceType;
	
	byte[] extras;

	byte[] layerSizes = { 36,54,8,6,16,14,12,12,12,31,4,3,6,7,3};
	byte[] levelCounters = new byte[18];
	byte[] codes = { 10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0 };
	byte currentLevel = 0;
	
	final byte[] tierA = { 14, 12, 10 };
	final byte[] costPerStep = { 18, 14, 10 };
	byte bonusA = 0;
	byte bonusB = 0;
	
	/**
	 * This sentinel for an unset cost is also restored by resetLevel.
	 */
	int bestCost = 2147000000;

	byte[] countsP ={ 0, 0, 0 };
	byte[] countsQ ={ 0, 0, 0 };

	byte flagA=0;
	byte flagB=0;

	// -1 表示该槽位空闲
	byte slotState[]={ -1, -1, -1 };   
	byte paramS[] ={ 0, 0, 0 };
	byte lastDirX[]={ -1, -1, -1 };
	byte lastDirY[]={ -1, -1, -1 };
	byte paramV[]={ 0, 0, 0 };
	int costs[]={ 2147000000, 2147000000, 2147000000 };
	byte paramW[]={ -1, -1, -1 };

	byte paramX[]={ 0, 0, 0 };
	byte paramY[]={ 0, 0, 0 };
	int costM[]={ 2147000000, 2147000000, 2147000000 };
	int costN[]={ 2147000000, 2147000000, 2147000000 };
	int costO[]={ 2147000000, 2147000000, 2147000000 };

	byte paramZ[];
	byte auxFlags[];
	byte blockB[];
	byte bestX[];
	byte bestY[];
	byte blockE[];
	byte blockF[];
	int moveDeadline[];
	int fireDeadline[];

	byte blockG[];
	byte blockH[];
	byte blockI[];
	byte blockJ[];
	byte blockK[];
	byte blockL[];

	byte basePattern =0;
	/**
	 * Consecutive entries mark each stage's range in patternsG, so there must be one more entry
	 * than there are stages.
	 */
	byte patternIndex[]={0, 1, 3, 4, 5, 6, 7};//图案索引,每个关卡对应一个区间
	byte[][] patternsG={
			{1}, 
			{2, 0, 14, 1, 8, 7}, 
			{2, 14, 8, 0, 1, 7}, 
			{1}, 
			{15, 11, 5, 17, 10}, 
			{27, 20, 19, 14, 8}, 
			{5, 0, 13, 6, 7, 4}
	};
	byte[][] spawnPoints={
			{9, 23}, 
			{9, 52}, 
			{5, 65}, 
			{10, 7}, 
			{10, 24}, 
			{63, 111}
		};

	byte[][] layoutJ ={
			{1, 5, 6, 2, 4}, 
			{1, 5, 6, 2, 3, 4}, 
			{1, 5, 6, 2, 3, 4, 7}
	};
	byte layoutK[][]={
			new byte[0], 
			{2, 3}, 
			{2, 3,5}
	};

	boolean  flagC2=false;
	boolean flagD=false;
	byte extraD ;
	byte extraE ;
	boolean resultO=false;
	boolean resultP=false;
	byte tileCounts[][]=new byte[18][4];
	final byte groupsM[][]=new byte[18][];
	final byte groupsN[][]=new byte[18][];
	final byte groupsO[][]=new byte[2][];
	byte extraF;
	byte extraG;
	
	final byte groupsP[][]=new byte[9][];
	final byte groupsV[][]=new byte[6][];
	
	int loopIndex;
	
	int patternSpan; 
	byte lastDir=-1;

	//要显示的总体形状    
	final byte shapes[][]={
			{ 0, 2, 1, 2 }, 
			{ 0, 1, 1, 2, 2, 1 }, 
			{ 1, 4 },

			{ 3, 2, 4, 2 }, 
			{ 3, 3, 4, 1 }, 
			{ 2, 3, 3, 1, 4, 1 },

			{ 1, 1, 2, 1, 3, 2 }, 
			{ 0, 1, 3, 1, 4, 2 }, 
			{ 0, 3, 3, 2 }
	};

	byte sizeN; 
	byte   dirO;
	byte   weightP;
	byte   hintQ;
	byte   modeR;
	byte   indexS;
	byte   counterT;
	byte  shapeU;
	byte shapeLen;
	byte reps;
	byte variant;

	boolean flagQ =false;
	boolean firstRun=true;
	byte sliceE;
	byte sliceF;
	byte bestCostG;
	byte bestDirH;
	byte bestDirI;
	int rawFlags;
	int offsetAc;
	int lenAd;
	boolean flagV;
	 byte bestCol;
	 byte bestRow;
	byte countB;
	byte countA;
	byte costSum;
	byte scanIndex3;

	byte index;
	byte col;
	byte cursorRow;

	byte cursorCol;
	int moveCost;
	int scoreSpan;
	
	byte flagAt;
	byte countFirst;
	byte countSecond;
	byte countThird;
	byte buttonCount;
	byte colStart;
	byte countSixth;
	byte colEnd;
	byte countRest;
	byte scanC;
	byte rangeStart;
	byte rangeEnd;
	byte kindTable[];
	byte auxByte;

	// 为第一个空闲槽位挑选周围占用最少的格子
	final void planSlots() {
		try {
			// Only the first free slot (-1) is filled on each call, because of the break at the
			// end. Its candidate search starts at the slot's own index in the pattern.
			for (sliceE = 0; sliceE < 3; sliceE++) {
				if (slotState[sliceE] == -1) {
					// The start value is 120 because each neighbour list is capped at 50, so any
					// real sum (100 at most) beats it; a sum of 0 ends the search early.
					bestCostG = (byte) 120;
					for (sliceF = sliceE; sliceF < patternsG[basePattern].length; sliceF++) {

						index = patternsG[basePattern][sliceF];
						splitIndex();
						bestCol = col;
						bestRow = cursorRow;
						countNeighbors();
						if (costSum < bestCostG) {
							bestCostG = costSum;
							bestDirH = col;
							bestDirI = cursorRow;
							if(costSum==0)
								break;
						}
					}

					if (firstRun) {
						slotState[sliceE] = (byte) (((game.contentHeight.nextInt()) & 0xf) % 1);
					} else {
						slotState[sliceE] = (byte) (1 + ((game.contentHeight.nextInt()) & 0xf) % 1);

					}

					lastDirX[sliceE] = bestDirH;
					lastDirY[sliceE] = bestDirI;

					paramV[sliceE] = 0;
					costs[sliceE] = 0;
					paramW[sliceE] = 0;
					countsP[sliceE] = 0;
					paramS[sliceE] = 1;

					// prevSubState ends at its first 0. Each value divided by 20 gives a cell, and
					// matches with the chosen cell are counted into paramW.
					for (sliceF = 0; game.prevSubState[sliceF] != 0; sliceF++) {
						bestDirH = (byte)(game.prevSubState[sliceF]/20);
						bestDirI = (byte)(game.lastCode[sliceF] /20);

						if (bestDirH == lastDirX[sliceE]
								&& bestDirI == lastDirY[sliceE]) {
							paramW[sliceE]++;
						}
					}
					countsP[sliceE] = sliceF;
					break;
				}
			}
		} catch (Exception e) {
		}
	}


	//载入关卡文件 array_gai.dat
	final void loadTables() {
		try {

			byte sizesM[] = { 0, 12, 52, 12, 0, 12, 0, 12, 52, 12, 0, 12, 0, 12,
					52, 12, 0, 12 };
			byte sizesN[] = { 57, 48, 9, 90, 63, 81, 57, 45, 9, 84, 63, 75, 63,
					30, 9, 93, 63, 72 };

			byte sizesV[] = { 4, 9, 9, 18, 20, 36 };
			byte sizesO[] = { 45, 27 };
			byte sizesP[] = { 9, 6, 6, 9, 6, 6, 15, 12, 15 };

			for (int i = 0; i < sizesM.length; i++) {
				groupsM[i] = new byte[sizesM[i]];
			}

			for (int i = 0; i < sizesN.length; i++) {
				groupsN[i] = new byte[sizesN[i]];
			}

			for (int i = 0; i < sizesV.length; i++) {
				groupsV[i] = new byte[sizesV[i]];
			}

			for (int i = 0; i < sizesO.length; i++) {
				groupsO[i] = new byte[sizesO[i]];
			}

			for (int i = 0; i < sizesP.length; i++) {
				groupsP[i] = new byte[sizesP[i]];
			}

		} catch (Exception e) {

		}

		System.gc();
		try {

			// Any read error is swallowed, so the groups not yet filled stay zero.
			DataInputStream in = new DataInputStream(
					getClass().getResourceAsStream("/array_gai.dat"));

			// The read order must match the file layout: M, N, V, O, P, then tileCounts as 18 by
			// 4, for 264 + 1011 + 96 + 72 + 84 + 72 = 1599 bytes in all.
			for (int i = 0; i < groupsM.length; i++) {
				for (int j = 0; j < groupsM[i].length; j++) {
					groupsM[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < groupsN.length; i++) {
				for (int j = 0; j < groupsN[i].length; j++) {
					groupsN[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < groupsV.length; i++) {
				for (int j = 0; j < groupsV[i].length; j++) {
					groupsV[i][j] = in.readByte();

				}

			}

			for (int i = 0; i < groupsO.length; i++) {
				for (int j = 0; j < groupsO[i].length; j++) {
					groupsO[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < groupsP.length; i++) {
				for (int j = 0; j < groupsP[i].length; j++) {
					groupsP[i][j] = in.readByte();
				}
			}

			for (int i = 0; i < tileCounts.length; i++) {
				for (int j = 0; j < tileCounts[i].length; j++) {
					tileCounts[i][j] = in.readByte();
				}
			}

			in.close();
			System.gc();
		} catch (Exception e) {

		}

		// These are allocated even when loading fails, and resetLevel indexes them up to 10 and
		// 30, so loadTables must run before resetLevel.
		paramZ = new byte[10];
		auxFlags = new byte[10];
		blockB = new byte[10];
		bestX = new byte[10];
		bestY = new byte[10];
		blockE = new byte[10];
		blockF = new byte[10];
		moveDeadline = new int[10];
		fireDeadline = new int[10];

		blockG = new byte[30];
		blockH = new byte[30];
		blockI = new byte[30];
		blockJ = new byte[30];
		blockK = new byte[30];
		blockL = new byte[30];

		
	}

	final void loadStrings() {
		try {
			DataInputStream strIn0 = new DataInputStream(getClass().getResourceAsStream("/strings.dat"));
			byte length; 
			char ch;
			
			for (int index=0; index<98; index++) {
				// The length is a signed byte, so each string holds 0 to 127 bytes; a length byte
				// above 0x7F reads as negative and yields an empty label.
				length =strIn0.readByte();
				textBuffer.delete(0, 300);
				
				for (int i=0; i<length; i++) {
					// The 0xff mask stops sign extension, so a byte such as 0xC0 becomes char
					// 0x00C0 rather than 0xFFC0 and can reach the range test below.
					ch =(char)(strIn0.readByte() & 0xff);
					// 单字节 0xC0-0xFF 映射到西里尔字母区
					if (ch >= 0xc0 && ch < 0x100) {
						ch += 0x350;
					}
					textBuffer.append(ch);
				}
				labels[index] = textBuffer.toString();
			}

			strIn0.close();
			System.gc();
		} catch (Exception e) {
			
		}
	}

	/**
	 * 重置关卡
	 */
	final void resetLevel() {
		try {

			bestCost = 0;

			// bonusA selects one of 18 rows in groupsM and tileCounts, so stage must stay within
			// 0..5 and currentLevel within 0..2; for example, stage 2 at level 1 gives row 8.
			bonusA = (byte) (game.stage + currentLevel * 6);
			bonusB = (byte) 0;
			
			flagA = 0;
			flagB = 0;

			flagC2 = false;
			flagD = false;
			resultO = false;
			resultP = false;

			
			for (loopIndex = 0; loopIndex < 3; loopIndex++) {
				slotState[loopIndex] = -1;

				lastDirX[loopIndex] = -1;
				lastDirY[loopIndex] = -1;
				paramV[loopIndex] = 0;
				costs[loopIndex] = 2147000000;


				paramW[loopIndex] = -1;
				countsP[loopIndex] = 0;
				countsQ[loopIndex] = 0;

				paramX[loopIndex] = (byte) 0;
				paramY[loopIndex] = (byte) 0;
				costM[loopIndex] = 2147000000;
				costN[loopIndex] = 2147000000;
				costO[loopIndex] = 2147000000;
			}

			for (loopIndex = 0; loopIndex < 10; loopIndex++) {
				paramZ[loopIndex] = (byte) 0;
				auxFlags[loopIndex] = (byte) 0;
				blockB[loopIndex] = (byte) 0;

				bestX[loopIndex] = (byte) 0;
				bestY[loopIndex] = (byte) 0;
				blockE[loopIndex] = (byte) 0;
				blockF[loopIndex] = (byte) 0;
				moveDeadline[loopIndex] = 0;
				fireDeadline[loopIndex] = 0;
			}

			for (loopIndex = 0; loopIndex < 30; loopIndex++) {
				blockG[loopIndex] = (byte) -1;
				blockH[loopIndex] = (byte) -1;
				blockI[loopIndex] = (byte) 0;
				blockJ[loopIndex] = (byte) 0;
				blockK[loopIndex] = (byte) 0;
				blockL[loopIndex] = (byte) 0;
			}

			game.targetX = game.stageTargets[game.stage];
			

			// The span runs from this stage's entry in patternIndex to the next one; stage 1 gives
			// 3 - 1 = 2, so basePattern is 1 or 2. Masking with 0xf keeps the dividend
			// non-negative.
			patternSpan = patternIndex[game.stage + 1]
			                        - patternIndex[game.stage];
			basePattern = (byte) (patternIndex[game.stage] + ((game.contentHeight
					.nextInt()) & 0xf) % (patternSpan));
			
			extraF = 0;
			extraG = 0;
			lastDir = -1;

			//设置地图窗口位移
			game.resourceIndex = (short) (spawnPoints[game.stage][0] - game.columns / 2);
			game.textX = (short) (spawnPoints[game.stage][1] - game.rows / 2);
			if (game.resourceIndex < 0) {
				game.resourceIndex = 0;
			}
			if (game.textX < 0) {
				game.textX = 0;
			}

			game.textBuffer[0] = (short) (tileCounts[bonusA][0] * 10);
			game.textBuffer[1] = (short) (tileCounts[bonusA][1] * 10);
			game.graphics[0] = (short) (tileCounts[bonusA][2] * 10);
			game.graphics[1] = (short) (tileCounts[bonusA][3] * 10);

			if (game.stage == 0) {
				game.rangeEnd = layoutJ[0];
				game.blockH = layoutK[0];
			} else if (game.stage == 1) {
				game.rangeEnd = layoutJ[1];
				game.blockH = layoutK[1];
			} else {
				game.rangeEnd = layoutJ[2];
				game.blockH = layoutK[2];
			}

			// These hold the last valid index; the empty layoutK[0] gives -1.
			game.randomIndex = (byte) (game.rangeEnd.length - 1);
			game.tempC = (byte) (game.blockH.length - 1);
			
		} catch (Exception e) {

		}

	}
	

	// 按当前关卡的分组数据放置精灵
	final void drawGroups() {
		try{  
		// Each entry is 4 bytes: flags, hint, mode and weight. Rows of length 0 place nothing.
		for (loopIndex = 0; loopIndex < groupsM[bonusA].length / 4;  loopIndex++) {
			rawFlags = groupsM[bonusA][loopIndex * 4];
			decodeFlags();

			if (flagV) {
				sizeN = (byte) lenAd;
				dirO = (byte) offsetAc;
				hintQ = groupsM[bonusA][loopIndex * 4 + 1];
				modeR = groupsM[bonusA][loopIndex * 4 + 2];
				weightP = groupsM[bonusA][loopIndex * 4 + 3];
				
				placeSprites();
			}
		}
	}catch(Exception e) { 
		}}

	final void decodeFlags() {
		flagV = false;
		// Bits 5-6 choose the first of three shapes (0, 3 or 6), and a value of 0 in them drops
		// the entry. Bits 0-1 give a size from 1 to 4. For example, 65 gives offset 3 and size 2.
		if ((rawFlags & 96) == 32) {
			offsetAc = 0;
			flagV = true;
		}

		if ((rawFlags & 96) == 64) {
			offsetAc = 3;
			flagV = true;
		}
		if ((rawFlags & 96) == 96) {
			offsetAc = 6;
			flagV = true;
		}

		if ((rawFlags & 3) == 0) {
			lenAd = 1;
		}
		if ((rawFlags & 3) == 1) {
			lenAd = 2;
		}
		if ((rawFlags & 3) == 2) {
			lenAd = 3;
		}
		if ((rawFlags & 3) == 3) {
			lenAd = 4;
		}
	}

	final void placeSprites() {

		
		// This picks one of the three shapes that start at dirO. Each shape is a list of pairs of
		// (kind index, count).
		shapeU = (byte) (dirO + ((((game.contentHeight.nextInt()) & 0xf) % (3 - 0))));

		shapeLen = (byte) (shapes[shapeU].length / 2);
		if (hintQ == -1) {
			variant = (byte) (((((game.contentHeight.nextInt()) & 0xf) % (startPoints[game.stage].length / 2))));
		} else {
			variant = (byte) hintQ;
		}

		for (indexS = 0; indexS < shapeLen; indexS++) {
			// With mode 0, the repeat count is scaled by 4/(6 + 2*level) using integer division;
			// for example, count 2 and size 3 at level 0 gives 6*4/6 = 4.
			reps = (byte) (shapes[shapeU][indexS * 2 + 1] * sizeN);

			if (sizeN == 4 && modeR == 1) {
				reps = (byte) (reps / 4 / 2);
			}

			if (modeR == 0) {
				reps = (byte) (reps * 4 / (6 + currentLevel * 2));
			}

			if (modeR == 0) {
				dirO = GameState.areaWidth[shapes[shapeU][indexS * 2]];
			} else {
				dirO = GameState.areaHeight[shapes[shapeU][indexS * 2]];
			}

			for (counterT = 0; counterT < reps; counterT++) {

				game.heightTable = true;
				byte mode = modeR;
				byte dir = dirO;
				byte fromX = startPoints[game.stage][variant * 2];
				byte fromY =startPoints[game.stage][ variant * 2 + 1];
				
				
				// heightTable is true only for the duration of this call. A result of -1 means
				// there is no free slot, and the remaining shapes of this group are skipped.
				byte slot = findPath( mode, dir, fromX, fromY, (byte)7, (byte) 0 );
				game.heightTable =false;
				//分配好空位
				if ( slot == -1) {
					return;
				}

				game.paramW[ slot] = weightP;
			}
		}

	}

	final void countNeighbors() {
		try {
			// This counts non-zero entries in each list, with at most 50 per list.
			for (countA = 0, countB = 0, scanIndex3 = 0; scanIndex3 < 50
					&& game.rangeStart[bestRow][bestCol][scanIndex3] != 0; countA++, scanIndex3++) {
	
				
			}
			for (scanIndex3 = 0; scanIndex3 < 50
					&& game.secondaryCells[bestRow][bestCol][scanIndex3] != 0; countB++, scanIndex3++)
				;
			costSum = (byte) (countB + countA);
		} catch (Exception e) {

		}
	}

	final void splitIndex() {
		// The index is row-major on a grid 6 cells wide; for example, 14 gives column 2, row 2.
		col = (byte) (index % 6);
		cursorRow = (byte) (index / 6);
	}

	//随机扰动移动成本
	final void mutateScore() {
		// The cost is perturbed by up to ±cursorCol percent; for example, 200 with 10 gives span
		// 20 and an offset in [-20, 19]. The guard prevents a modulo by zero.
		scoreSpan = (moveCost * cursorCol) / 100;


		if (scoreSpan > 0) {
			moveCost += (((game.contentHeight.nextInt()) & 0xfff) % (scoreSpan << 1))
					- scoreSpan;
		}
	}

	final void handleEvent(byte event, byte pieceType) {
		// Only the listed types are stored, but the event is always dispatched with the value that
		// was passed in.
		if ((pieceType == (byte) 1) || (pieceType == (byte) 2)
				|| (pieceType == (byte) 4) || (pieceType == (byte) 6)
				|| (pieceType == (byte) 9) || (pieceType == (byte) 9)
				|| (pieceType == (byte) 9) || (pieceType == (byte) 11)
				|| (pieceType == (byte) 13) || (pieceType == (byte) 15)
				|| (pieceType == (byte) 17))
			this.pieceType = pieceType;
		if (flagQ) {
			return;
		}
		// Events 20 and 21 take the same path.
		if (event == (byte) 20) {
			actionCode = (short) pieceType;
			runLoop((byte) 6, (byte) -1);
		} else if (event == (byte) 21) {
			actionCode = (short) pieceType;
			runLoop((byte) 6, (byte) -1);
		}
	}

	final void tallyCounts() {
		countFirst = 0;
		countSecond = 0;
		countThird = 0;
		buttonCount = 0;
		colStart = 0;
		countSixth = 0;
		colEnd = 0;
		countRest = 0;

		if (flagAt == 0) {
			rangeStart = 1;
			rangeEnd = 50;
			kindTable = GameState.kindsLow;
		} else {
			rangeStart = 51;
			rangeEnd = 100;
			kindTable = GameState.kindsHigh;
		}

		// flagAt selects cells 1..50 or 51..100. With else-if, only the first kind that matches is
		// counted, in the order 1, 2, 3, 4, 0, 5, 6.
		for (scanC = rangeStart; scanC <= rangeEnd; scanC++) {
			if (game.cellIndex[scanC] != 0) {
				if (game.startY[scanC] == kindTable[1]) {
					countFirst++;
				} else if (game.startY[scanC] == kindTable[2]) {
					countSecond++;
				} else if (game.startY[scanC] == kindTable[3]) {
					countThird++;
				} else if (game.startY[scanC] == kindTable[4]) {
					buttonCount++;
				} else if (game.startY[scanC] == kindTable[0]) {
					colStart++;
				} else if (game.startY[scanC] == kindTable[5]) {
					colEnd++;
				} else if (game.startY[scanC] == kindTable[6]) {
					countSixth++;
				}
			}
		}
		if (flagAt == 0) {
			rangeStart = 1;
			rangeEnd = 50;
			kindTable = GameState.areaWidth;
		} else {
			rangeStart = 51;
			rangeEnd = 100;
			kindTable = GameState.areaHeight;
		}
		for (scanC = rangeStart; scanC <= rangeEnd; scanC++) {
			if (game.extraF[scanC] != 0) {
				// countRest counts occupied cells whose kind is neither entry 6 nor entry 5.
				if (game.defaultHeight[scanC] != kindTable[6]
				                      && game.defaultHeight[scanC] != kindTable[5]) {
					countRest++;
				}
			}
		}
	}

	final void checkRuleE() {
		

		resultO = false;
		flagAt = 0;

		tallyCounts();

		// Rule codes other than 0..3 leave resultO false.
		if (extraE == (byte) 0) {
			if (countRest == 0 && colStart == 0 && countSecond == 0
					&& countFirst == 0) {
				resultO = true;

			}
		} else if (extraE == (byte) 1) {
			if (colStart == 0) {
				resultO = true;
			}
		} else if (extraE == (byte) 2) {
			if (countRest == 0) {
				resultO = true;
			}
		} else if (extraE == (byte) 3) {
			if (countFirst == 0 && countSecond == 0) {
				resultO = true;
			}
		}

	}

	final void checkStageClear() {
	

		resultP = false;
		flagAt = 1;
		tallyCounts();
		if (extraD == (byte) 0) {
			if (countRest == 0 && colStart == 0 && countSecond == 0
					&& countFirst == 0 && countThird == 0 && buttonCount == 0
					&& colEnd == 0 && countSixth == 0) {
				resultP = true;
			}
		} else if (extraD == (byte) 1) {
			if (colStart == 0) {
				resultP = true;
			}
		} else if (extraD == (byte) 2) {
			if (countRest == 0) {
				resultP = true;
			}
		} else if (extraD == (byte) 3) {
			if (countFirst == 0 && countSecond == 0) {
				resultP = true;
			}
		}

		// Stages beyond 4 raise no event when cleared.
		if (resultP) {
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
	
	public GameEngine(GameState game){ 
		this.game = game;
		
	}

}
