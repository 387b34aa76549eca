public final class GameEngine {

	GameState game;

	final byte[] cellFlags = DataTables.cellFlags;
	final byte[] charClasses = {0,0,2,2,19,0,0,20,20,1,1,18,17,3,17,17};
	final byte[] lineColor = {1,1,1,1,1,1,4,4,4,4,4,4,2,2,3,3};
	final byte[] speedTable = {0,1,0,0,126,2,125};
	final byte[] stepY2 = {0,1,0,0,0,0,0};
	final byte[] rangeTable = {2,1,1,1,1,0,0};
	final byte[] damageTable = {2,1,1,127,127,127,127};
	final byte[] cooldownTable = {2,10,1,10,10,1,11};
	final byte[] sheetH = DataTables.sheetH;
	final byte[] glyphTable = DataTables.glyphTable;
	final byte[] sheetF = DataTables.sheetF;
	final byte[] heightTable = DataTables.heightTable;
	final byte[] sheetJ = DataTables.sheetJ;
	final byte[] sheetK = DataTables.sheetK;
	final byte[] sheetL = DataTables.sheetL;
	final byte[] sheetM = DataTables.sheetM;
	final byte[] sheetN = DataTables.sheetN;
	final byte[] sheetO = DataTables.sheetO;
	final byte[] sheetP = DataTables.sheetP;
	final byte[] sheetQ = DataTables.sheetQ;
	final byte[] sheetR = DataTables.sheetR;
	final byte[] sheetS = DataTables.sheetS;

	byte[] codes = {10, 11, 12, 0, 0, 0, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0};
	byte currentLevel = 0;
	final byte[] costPerStep = {18, 14, 10};
	byte[] targetX = {-1, -1, -1};
	byte[] paramS = {0, 0, 0};
	byte[] lastDirX = {-1, -1, -1};
	byte[] lastDirY = {-1, -1, -1};
	byte[] paramV = {0, 0, 0};
	byte[] paramX = {0, 0, 0};
	byte[] paramY = {0, 0, 0};
	/**
	 * 2147000000 marks a timer as not armed; no tick count reaches it, yet it stays below the int
	 * limit.
	 */
	int[] costM = {2147000000, 2147000000, 2147000000};
	int[] costN = {2147000000, 2147000000, 2147000000};
	int[] costO = {2147000000, 2147000000, 2147000000};
	boolean[] pendingFlags = {false, false, false};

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
	byte extraF;
	byte extraG;
	final byte[][] groupsP = new byte[9][];
	byte[][] xOffsets = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
	byte[][] yOffsets = {{0, 1, 2, 3, 4, 5}, {5, 4, 3, 2, 1, 0}};
	final byte[][] dxTable = {{0, 1, 1, 1, 0, -1, -1, -1}, {0, -1, -1, -1, 0, 1, 1, 1}};
	final byte[][] dyTable = {{-1, -1, 0, 1, 1, 1, 0, -1}, {-1, -1, 0, 1, 1, 1, 0, 1}};
	final byte[][] bitMasks = {{1, 2, 4, 8, 16, 32, 64, -128}, {1, -128, 64, 32, 16, 8, 4, 2}};
	final byte[][] groupsV = new byte[6][];
	int loopIndex;
	int loopIndex2;
	int innerIndex;
	int patternBase;
	int patternCount;
	int patternSpan;
	int tempA;
	int tempB;
	int tempC;
	int randomIndex;
	byte patternType;
	byte unitType;
	byte patternLength;
	byte nextSlot;
	int distance;
	int bestDistance;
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
	byte[] slotDestX = {0, 0, 0};
	byte[] slotDestY = {0, 0, 0};
	byte slotIndex;
	int slotBase;
	boolean slotsReady;
	byte unitIndex;
	int unitSlot;
	boolean foundTarget;
	byte ownerIndex;
	byte newOwner;
	byte ownerBest;
	byte wantedType;
	int scanIndex2;
	boolean preferOwned;
	byte bestCol;
	byte bestRow;
	byte countB;
	byte countA;
	byte cursorCol;
	int moveCost;
	byte flagC = 0;
	byte bsSpare;

	// Tries candidate positions until one placement succeeds or placement reports a stop.
	final void spawnUnit() {
		loopIndex2 = 0;
		while (loopIndex2 < patternSpan) {
			attempt: {
				int x;
				int y;
				if (unitType == GameState.typeCodes[1]) {
					// For this type, only listed spawn points whose 20-unit cell equals the side's
					// recorded lastDirX/lastDirY are tried.
					if (game.spawnX[loopIndex2] / 20 != lastDirX[loopIndex]) {
						break attempt;
					}
					if (game.spawnY[loopIndex2] / 20 != lastDirY[loopIndex]) {
						break attempt;
					}
					x = game.spawnX[loopIndex2];
					y = game.spawnY[loopIndex2];
				} else {
					// The masked value is 0..127, and patternSpan must be nonzero here or the
					// modulo throws. Types 5 and 6 read their offsets from entry 35 onward.
					randomIndex = (game.random.nextInt() & 0x7f) % patternSpan;
					if (unitType == GameState.typeCodes[5] || unitType == GameState.typeCodes[6]) {
						randomIndex += 35;
					}
					x = tempA + spawnOffsetX[randomIndex];
					y = tempB + spawnOffsetY[randomIndex];
				}
				byte placed = placeBuilding((byte) 1, unitType, x, y);
				// Result 1 records which side owns the building and gives it that side's next slot
				// number. Results 2 and 3 stop all further attempts, and any other result moves on
				// to the next candidate.
				if (game.placeResult == 1) {
					paramS[loopIndex] = 0;
					game.buildingOwner[placed] = (byte) loopIndex;
					game.buildingOwnerSlot[placed] = paramV[loopIndex];
					paramV[loopIndex]++;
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
		// Each groupsP entry is a flat run of (kind, type, length) triples, and paramY counts
		// triples, not bytes.
		patternCount = groupsP[paramX[loopIndex]].length / 3;
		patternBase = paramY[loopIndex] * 3;
		patternType = groupsP[paramX[loopIndex]][patternBase];
		unitType = groupsP[paramX[loopIndex]][patternBase + 1];
		patternLength = groupsP[paramX[loopIndex]][patternBase + 2];
		assignBuildingOrder();
		cursorCol = 20;
		// At level 0 a length of 3 gives 3 * 18 = 54 ticks, passed through jitterDelay with
		// cursorCol 20 before it becomes the deadline.
		moveCost = patternLength * costPerStep[currentLevel];
		jitterDelay();
		costM[loopIndex] = game.tick + moveCost;
		paramY[loopIndex]++;
		if (paramY[loopIndex] >= patternCount) {
			paramY[loopIndex] = 0;
			// When a pattern wraps, the next one is chosen from extraF up to extraF + extraG - 1,
			// so extraG must be nonzero.
			paramX[loopIndex] = (byte) (extraF + (game.random.nextInt() & 0xf) % extraG);
		}
	}

	final void assignBuildingOrder() {
		// patternSpan is reused here as a building type: kinds 0 and 1 go to typeCodes[3], others
		// to typeCodes[4]. If no free building matches, the order is dropped.
		if (patternType != GameState.kindCodes[0] && patternType != GameState.kindCodes[1]) {
			patternSpan = GameState.typeCodes[4];
		} else {
			patternSpan = GameState.typeCodes[3];
		}
		loopIndex2 = 51;
		while (loopIndex2 < 101) {
			if (game.buildingType[loopIndex2] == patternSpan && game.buildingHp[loopIndex2] != 0 && game.buildingActive[loopIndex2] == 1 && game.buildingOwner[loopIndex2] == loopIndex && game.buildingQueuedType[loopIndex2] == 0) {
				game.buildingQueuedType[loopIndex2] = unitType;
				game.buildingQueuedKind[loopIndex2] = patternType;
				return;
			}
			loopIndex2++;
		}
	}

	final void scheduleSquads() {
		loopIndex = 0;
		while (loopIndex < 3) {
			if ((targetX[loopIndex] != -1 || pendingFlags[loopIndex]) && costO[loopIndex] < game.tick) {
				loopIndex2 = 0;
				while (loopIndex2 < 10) {
					// A side claims the first free squad record of the 10, recording itself in
					// blockA. If all are busy, nothing is claimed but the timer is still rearmed.
					if (paramZ[loopIndex2] == 0) {
						paramZ[loopIndex2] = 1;
						blockA[loopIndex2] = (byte) loopIndex;
						break;
					}
					loopIndex2++;
				}
				// A pending flag triggers once and parks the timer; otherwise the side repeats
				// after costN steps.
				if (pendingFlags[loopIndex]) {
					pendingFlags[loopIndex] = false;
					costO[loopIndex] = 2147000000;
				} else {
					cursorCol = 20;
					moveCost = costN[loopIndex] * costPerStep[currentLevel];
					jitterDelay();
					costO[loopIndex] = game.tick + moveCost;
				}
			}
			loopIndex++;
		}
	}

	final void formSquad() {
		nextSlot = 0;
		patternSpan = 0;
		tempA = loopIndex * 3;
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			blockG[loopIndex2] = -1;
			blockH[loopIndex2] = -1;
			blockI[loopIndex2] = 0;
			blockJ[loopIndex2] = 0;
			loopIndex2++;
		}
		blockB[loopIndex] = 0;
		collectSquadUnits();
		if (blockB[loopIndex] > 0) {
			paramZ[loopIndex] = 2;
			return;
		}
		paramZ[loopIndex] = 0;
	}

	// Assigns idle units of the squad's side to its slots, three units per slot.
	final void collectSquadUnits() {
		loopIndex2 = 51;
		while (loopIndex2 <= 100) {
			if (game.unitHp[loopIndex2] > 0 && game.unitSide[loopIndex2] == blockA[loopIndex] && game.unitSquadSlot[loopIndex2] == -1) {
				// Only units with no order are taken, and kinds 5 and 6 are never put in squads.
				if (game.unitOrder[loopIndex2] == 0 && game.unitKind[loopIndex2] != GameState.kindCodes[5] && game.unitKind[loopIndex2] != GameState.kindCodes[6]) {
					blockB[loopIndex]++;
					tempB = tempA + nextSlot;
					game.unitSquadSlot[loopIndex2] = (byte) tempB;
					blockG[tempB] = game.unitX[loopIndex2];
					blockH[tempB] = game.unitY[loopIndex2];
					patternSpan++;
					// Every third unit advances to the next of the squad's three slots, wrapping
					// after the third, so slots fill round-robin in groups of three.
					if (patternSpan >= 3) {
						patternSpan = 0;
						nextSlot++;
						if (nextSlot >= 3) {
							nextSlot = 0;
						}
					}
				}
			}
			loopIndex2++;
		}
	}

	final void planSquadTarget() {
		homeX = -1;
		homeY = -1;
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			if (blockG[loopIndex * 3 + loopIndex2] == -1) {
				loopIndex2++;
				continue;
			}
			// The squad's home cell comes from the first slot that has a live unit position.
			homeX = blockG[loopIndex * 3 + loopIndex2] / 20;
			homeY = blockH[loopIndex * 3 + loopIndex2] / 20;
			break;
		}
		if (homeX != -1 && homeY != -1) {
			// Each random 0 or 1 picks forward or reversed offset order, so equal-distance ties
			// resolve to different cells.
			patternSpan = (game.random.nextInt() & 0xf) % 2;
			tempA = (game.random.nextInt() & 0xf) % 2;
			findTargetCell();
			findApproachCell();
			sendSquad();
			paramZ[loopIndex] = 3;
			return;
		}
		paramZ[loopIndex] = 0;
	}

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
				bestCol = xOffsets[patternSpan][loopIndex2];
				bestRow = yOffsets[tempA][innerIndex];
				checkTargetCell();
				innerIndex++;
			}
			loopIndex2++;
		}
		// The nearest cell with countB wins. The countA fallback is used when there is none, or
		// when the low nibble % 3 is 0, which happens for 6 of its 16 values.
		if (bestX[loopIndex] == -1 || (game.random.nextInt() & 0xf) % 3 == 0 && foundX != -1) {
			bestX[loopIndex] = (byte) foundX;
			bestY[loopIndex] = (byte) foundY;
		}
	}

	final void checkTargetCell() {
		if (bestCol < game.mapCols && bestRow < game.mapRows) {
			countCellTargets();
			if (countA > 0 && distance < bestTargetDistance) {
				bestTargetDistance = distance;
				foundX = bestCol;
				foundY = bestRow;
			}
			if (countB > 0) {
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
		// When the target is the home cell, the squad stays where it is instead of moving to a
		// neighbour.
		if (bestX[loopIndex] == homeX && bestY[loopIndex] == homeY) {
			blockE[loopIndex] = (byte) homeX;
			blockF[loopIndex] = (byte) homeY;
		} else {
			blockE[loopIndex] = -1;
			blockF[loopIndex] = -1;
			loopIndex2 = 0;
			while (loopIndex2 < 8) {
				probeX = bestX[loopIndex] + dxTable[patternSpan][loopIndex2];
				probeY = bestY[loopIndex] + dyTable[patternSpan][loopIndex2];
				checkApproachCell();
				loopIndex2++;
			}
		}
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			// Each slot gets a point 6 to 13 units into the 20-unit cell, because the nibble
			// shifted right is 0..7. The byte cast holds only for cells up to 5 (5*20 + 13 = 113),
			// which matches the 6x6 search in findTargetCell.
			slotDestX[loopIndex2] = (byte) (blockE[loopIndex] * 20 + 6 + ((game.random.nextInt() & 0xf) >> 1));
			slotDestY[loopIndex2] = (byte) (blockF[loopIndex] * 20 + 6 + ((game.random.nextInt() & 0xf) >> 1));
			loopIndex2++;
		}
	}

	final void checkApproachCell() {
		if (probeX >= 0 && probeX < game.mapCols && probeY >= 0 && probeY < game.mapRows
				&& (groupsV[game.mapIndex][probeY * game.mapCols + probeX] & bitMasks[patternSpan][loopIndex2]) != 0) {
			distance = (probeX - homeX) * (probeX - homeX) + (probeY - homeY) * (probeY - homeY);
			if (distance < bestDistance) {
				bestDistance = distance;
				blockE[loopIndex] = (byte) probeX;
				blockF[loopIndex] = (byte) probeY;
			}
		}
	}

	final void sendSquad() {
		tempB = 0;
		loopIndex2 = 51;
		while (loopIndex2 <= 100) {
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
		probeX = (homeX - blockE[loopIndex]) * 17;
		probeY = (homeY - blockF[loopIndex]) * 17;
		// Leaving here when the squad is already in its approach cell avoids dividing by a zero
		// patternSpan below, and tick - 1 makes the deadline count as already passed.
		if (probeX == 0 && probeY == 0) {
			moveDeadline[loopIndex] = game.tick - 1;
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
		// Shift binds looser than addition, so the whole sum is halved: roughly (max + (x*x +
		// y*y)/max + x + y) / 2. For cell deltas 2 and 1 (34 and 17): (1445/34 = 42) + 51 = 93,
		// then >> 1 gives 46, which is then scaled by the slowest move delay plus one.
		tempA = (probeX * probeX + probeY * probeY) / patternSpan + (probeX + probeY) >> 1;
		moveDeadline[loopIndex] = game.tick + tempA * (tempB + 1);
	}

	final void updateSquad() {
		if (moveDeadline[loopIndex] < game.tick) {
			patternSpan = loopIndex * 3;
			// Every 200 ticks (after jitter) the slot targets are cleared, which forces
			// retargetSquad to choose anew.
			if (fireDeadline[loopIndex] < game.tick) {
				cursorCol = 40;
				moveCost = 200;
				jitterDelay();
				fireDeadline[loopIndex] = game.tick + moveCost;
				blockI[patternSpan] = 0;
				blockI[patternSpan + 1] = 0;
				blockI[patternSpan + 2] = 0;
			}
			bestCol = bestX[loopIndex];
			bestRow = bestY[loopIndex];
			countCellTargets();
			if (countB > 0 || countA > 0) {
				retargetSquad();
				return;
			}
			// An empty target cell sends the squad back to state 2 so it plans a new target.
			paramZ[loopIndex] = 2;
		}
	}

	// Positive targets are units, negative ones buildings.
	final void retargetSquad() {
		loopIndex2 = 0;
		while (loopIndex2 < 3) {
			unitLost[loopIndex2] = false;
			bestDistance = 1000000;
			if (blockI[patternSpan + loopIndex2] > 0) {
				tempA = blockI[patternSpan + loopIndex2];
				tempB = game.unitHp[tempA];
				tempC = game.unitSerial[tempA];
			} else {
				tempA = -blockI[patternSpan + loopIndex2];
				tempB = game.buildingHp[tempA];
				tempC = game.buildingSerial[tempA];
			}
			// This reads as (blockK > 0 and hp <= 0) or id 0 or serial mismatch. The serial check
			// drops a target whose index has since been reused by another unit or building.
			if (blockK[patternSpan + loopIndex2] > 0 && tempB <= 0 || tempA == 0 || tempC != blockJ[patternSpan + loopIndex2]) {
				unitLost[loopIndex2] = true;
				blockI[loopIndex2] = 0;
				blockJ[loopIndex2] = 0;
				pickNearestBuilding();
				pickNearestUnit();
			}
			loopIndex2++;
		}
		if (foundTarget) {
			applySquadTargets();
		}
	}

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
				deltaX = probeX - blockG[patternSpan + loopIndex2];
				deltaY = probeY - blockH[patternSpan + loopIndex2];
				distance = deltaX * deltaX + deltaY * deltaY;
				if (distance < bestDistance) {
					bestDistance = distance;
					blockI[patternSpan + loopIndex2] = (byte) -tempA;
					blockJ[patternSpan + loopIndex2] = game.buildingSerial[tempA];
					blockL[patternSpan + loopIndex2] = 1;
					foundTarget = true;
				}
			}
			innerIndex++;
		}
	}

	final void pickNearestUnit() {
		// Units are compared against the nearest building's distance plus 140, so a unit replaces
		// a building target even when it is slightly farther away. With no building found, the
		// bound becomes 1000140.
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
				deltaX = probeX - blockG[patternSpan + loopIndex2];
				deltaY = probeY - blockH[patternSpan + loopIndex2];
				distance = deltaX * deltaX + deltaY * deltaY;
				if (distance < bestDistance) {
					bestDistance = distance;
					blockI[patternSpan + loopIndex2] = (byte) tempA;
					blockJ[patternSpan + loopIndex2] = game.unitSerial[tempA];
					blockL[patternSpan + loopIndex2] = 1;
					foundTarget = true;
				}
			}
			innerIndex++;
		}
	}

	// Orders idle or waiting units of a side near (x, y) to attack the given target.
	final void alertUnitsNear(int x, int y, byte range, byte side, byte targetId) {
		try {
			int end = game.sideUnitBase[side] + 50 + 1;
			for (int unit = game.sideUnitBase[side] + 1; unit < end; unit++) {
				if (game.unitHp[unit] > 0) {
					if (game.unitOrder[unit] != 0) {
						if (game.unitOrder[unit] != 5) {
							continue;
						}
					}
					// The range bounds are exclusive on both sides. Only units with order 0 or 5
					// in this side's block of 50 are redirected.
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

	final void refreshSquadStats() {
		try {
			slotsReady = true;
			slotIndex = 0;
			while (slotIndex < 10) {
				blockB[slotIndex] = 0;
				slotBase = slotIndex * 3;
				blockK[slotBase] = 0;
				blockK[slotBase + 1] = 0;
				blockK[slotBase + 2] = 0;
				blockG[slotBase] = -1;
				blockG[slotBase + 1] = -1;
				blockG[slotBase + 2] = -1;
				blockH[slotBase] = -1;
				blockH[slotBase + 1] = -1;
				blockH[slotBase + 2] = -1;
				blockL[slotBase] = 0;
				blockL[slotBase + 1] = 0;
				blockL[slotBase + 2] = 0;
				slotIndex++;
			}
			slotIndex = 51;
			while (slotIndex <= 100) {
				// Slot number / 3 is the squad, and slot number % 3 is the subgroup within it.
				// Counts and positions are rebuilt from live units every call.
				slotBase = game.unitSquadSlot[slotIndex];
				if (game.unitHp[slotIndex] > 0 && slotBase > -1) {
					blockK[slotBase]++;
					blockB[slotBase / 3]++;
					blockG[slotBase] = game.unitX[slotIndex];
					blockH[slotBase] = game.unitY[slotIndex];
				}
				slotIndex++;
			}
		} catch (Exception ignored) {
		}
	}

	final void applySquadTargets() {
		try {
			unitIndex = 51;
			while (unitIndex <= 100) {
				unitSlot = game.unitSquadSlot[unitIndex];
				// Only slots whose target was just picked (blockL 1) are pushed to their units.
				// Unit targets get order 2, and building targets get order 4 with the index made
				// positive.
				if (game.unitHp[unitIndex] > 0 && unitSlot > -1 && blockL[unitSlot] == 1) {
					if (blockI[unitSlot] > 0) {
						game.unitTargetId[unitIndex] = blockI[unitSlot];
						game.unitOrder[unitIndex] = 2;
						game.unitOrderChanged[unitIndex] = 1;
					} else if (blockI[unitSlot] < 0) {
						game.unitTargetId[unitIndex] = (byte) -blockI[unitSlot];
						game.unitOrder[unitIndex] = 4;
						game.unitOrderChanged[unitIndex] = 1;
					}
				}
				unitIndex++;
			}
		} catch (Exception ignored) {
		}
	}

	final void findOwnedBuilding() {
		try {
			ownerBest = -1;
			scanIndex2 = 51;
			while (scanIndex2 <= 100) {
				if (preferOwned) {
					if (game.buildingActive[scanIndex2] == 1 && game.buildingOwner[scanIndex2] == ownerIndex && game.buildingHp[scanIndex2] != 0 && wantedType == game.buildingType[scanIndex2]) {
						ownerBest = (byte) scanIndex2;
						return;
					}
				} else if (game.buildingActive[scanIndex2] == 1 && game.buildingOwner[scanIndex2] == ownerIndex && game.buildingHp[scanIndex2] != 0 && wantedType == game.buildingType[scanIndex2]) {
					if (game.buildingOwnerSlot[scanIndex2] == newOwner) {
						ownerBest = (byte) scanIndex2;
						return;
					}
					// A building marked with ownerIndex * -1 - 1 is unclaimed for that side
					// (ownerIndex 2 gives -3). The first such building found is claimed by writing
					// newOwner.
					if (game.buildingOwnerSlot[scanIndex2] == ownerIndex * -1 - 1) {
						game.buildingOwnerSlot[scanIndex2] = newOwner;
						ownerBest = (byte) scanIndex2;
						return;
					}
				}
				scanIndex2++;
			}
		} catch (Exception ignored) {
		}
	}
}
