import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable {

    byte[] rawBytes;
    short screenHeight = 208;
    short centerX = 88;

    Image[] carImages;
    final byte laneTotal, pitchStep, edgeWidth, driftStep;
    final int maskRight;
    short[][] laneEdges;
    byte[][] segmentSize;
    short speed;
    short distance;
    short carX;
    short baseY;
    byte activeSide;
    byte cameraMode, frameIndex;
    byte gameMode;
    byte boostTimer;
    byte pauseTimer;
    byte crashState;
    byte gearLevel;
    short[] bodyY;
    byte[][][] carSprites;
    byte crashTimer;
    final byte tileCount;
    int[] bonusValues;
    short[][] laneSegments;
    short[][] boundsA;
    short[][] checkpoints;
    short[][] bridges, effectData;
    int[][][] playerStats;
    int cursorX, cursorY;
    boolean[] activeFlags;
    int[][] gearRatios;
    boolean[] carOnScreen;
    int[][][][] edgeCoords;
    short[][] obstacles;
    short highlightIndex;
    int[][][] collisionBox;
    short[][] carSlots;
    int lastSegment;
    Vector menuItems;
    RacerDriver[][] cellObjects;
    Image[][] trackImages;
    Image[] explosionImages;
    Image[] arrowImages2;
    byte[][][] bonusData;
    RacerState settings;
    boolean first;
    int[] limits;

    void computeRoadEdges() {
        //determine where road edges are perspective scaled relative to the drivers centerofroad position
        int seg = distance / segmentSize[0][0];
        int offset = distance % segmentSize[0][0];
        highlightIndex = -1;

        for (int i = 0; i < 15; i++) {
            carOnScreen[i] = false;
            if (lookupSpan(seg + i, obstacles, 0) != 0) {
                carOnScreen[i] = true;
                int extL = laneEdges[offset][i] >> 3;
                int extR = laneEdges[offset][i + 1] >> 3;
                int leftRoadExt = extL;
                int rightRoadExt = extR;
                edgeCoords[0][0][i][0] = playerStats[0][i][0];       //x0
                edgeCoords[0][0][i][1] = playerStats[0][i][0] + leftRoadExt; //x1
                edgeCoords[0][0][i][2] = playerStats[0][i][3] + rightRoadExt;
                edgeCoords[0][0][i][3] = playerStats[0][i][3];
                edgeCoords[0][1][i][0] = playerStats[1][i][0] - extL;
                edgeCoords[0][1][i][1] = playerStats[1][i][0] - extL;
                edgeCoords[0][1][i][2] = playerStats[1][i][3] - extR;
                edgeCoords[0][1][i][3] = playerStats[1][i][3] - extR;
                edgeCoords[1][0][i][0] = edgeCoords[0][0][i][1];

                edgeCoords[1][0][i][1] = edgeCoords[0][0][i][2];
                edgeCoords[1][0][i][2] = edgeCoords[0][0][i][2];
                edgeCoords[1][0][i][3] = edgeCoords[0][0][i][1];

                edgeCoords[1][1][i][0] = playerStats[1][i][0];
                edgeCoords[1][1][i][1] = playerStats[1][i][3];
                edgeCoords[1][1][i][2] = playerStats[1][i][3] - extR;
                edgeCoords[1][1][i][3] = playerStats[1][i][0] - extL;
                edgeCoords[2][0][i][0] = playerStats[0][i][1];
                edgeCoords[2][0][i][1] = playerStats[0][i][1] - extL;
                edgeCoords[2][0][i][2] = playerStats[0][i][2] - extR;
                edgeCoords[2][0][i][3] = playerStats[0][i][2];
                edgeCoords[2][1][i][0] = playerStats[1][i][1] - extL;
                edgeCoords[2][1][i][1] = playerStats[1][i][1] - extL;
                edgeCoords[2][1][i][2] = playerStats[1][i][2] - extR;
                edgeCoords[2][1][i][3] = playerStats[1][i][2] - extR;
                edgeCoords[3][0][i][0] = edgeCoords[2][0][i][1];
                edgeCoords[3][0][i][1] = edgeCoords[2][0][i][2];
                edgeCoords[3][0][i][2] = edgeCoords[2][0][i][2];
                edgeCoords[3][0][i][3] = edgeCoords[2][0][i][1];
                edgeCoords[3][1][i][0] = playerStats[1][i][1];
                edgeCoords[3][1][i][1] = playerStats[1][i][2];
                edgeCoords[3][1][i][2] = playerStats[1][i][2] - extR;
                edgeCoords[3][1][i][3] = playerStats[1][i][1] - extL;

                if (highlightIndex == -1) {
                    highlightIndex = (short) i;
                    collisionBox[0][0][0] = playerStats[0][i][0];
                    collisionBox[0][0][1] = edgeCoords[1][0][i][0];
                    collisionBox[0][0][2] = edgeCoords[0][0][i][1];
                    collisionBox[0][0][3] = edgeCoords[0][0][i][0];
                    collisionBox[0][1][0] = playerStats[1][i][0];
                    collisionBox[0][1][1] = edgeCoords[1][1][i][0];
                    collisionBox[0][1][2] = edgeCoords[0][1][i][1];
                    collisionBox[0][1][3] = edgeCoords[0][1][i][0];
                    collisionBox[1][0][0] = playerStats[0][i][1];
                    collisionBox[1][0][1] = edgeCoords[3][0][i][0];
                    collisionBox[1][0][2] = edgeCoords[2][0][i][1];
                    collisionBox[1][0][3] = edgeCoords[2][0][i][0];
                    collisionBox[1][1][0] = playerStats[1][i][1];
                    collisionBox[1][1][1] = edgeCoords[3][1][i][0];
                    collisionBox[1][1][2] = edgeCoords[2][1][i][1];
                    collisionBox[1][1][3] = edgeCoords[2][1][i][0];

                }

            }
        }

    }

    void updateTraffic() {
        int seg = (distance / segmentSize[0][0]);
        for (int s1 = 0; s1 < cellObjects.length; s1++) {
            for (int s2 = 0; s2 < cellObjects[s1].length; s2++) {
                cellObjects[s1][s2] = null;
            }
        }

        if (speed != 0) {
            if (seg % carSlots[1][0] == 0 && seg > lastSegment) {
                spawnTraffic((short) (seg + 15 + 1));
                lastSegment = seg;
            }

        } else {
            if (distance > 100 && seg > lastSegment) {
                spawnTraffic((short) (seg + 15 - 6));
                lastSegment = seg;
            }
        }
        Enumeration en = menuItems.elements();
        while (en.hasMoreElements()) {
            RacerDriver driver = (RacerDriver) en.nextElement();
            if (driver.getPosition() < seg - 15) {

                menuItems.removeElement(driver);
            }
        }
        en = menuItems.elements();
        while (en.hasMoreElements()) {
            RacerDriver driver = (RacerDriver) en.nextElement();
            if (driver.getPosition() < seg + 15) {
                driver.updateSpeed();
                driver.updateOffTrack(seg, carX, speed);
                if (driver.getPosition() >= seg - 3) {
                    driver.steerToTrack(seg, playerStats, carX, gameMode);
                    if (driver.getPosition() - seg < cellObjects[0].length - 3 && driver.getPosition() - seg >= -3) {
                        if (cellObjects[driver.getDirection()][driver.getPosition() - seg >= 0 ? driver.getPosition() - seg : 14 - (driver.getPosition() - seg)] == null) {
                            cellObjects[driver.getDirection()][driver.getPosition() - seg >= 0 ? driver.getPosition() - seg : 14 - (driver.getPosition() - seg)] = driver;
                        }
                    }
                }
            }
        }

    }

    void spawnTraffic(short c) {
        // the clock picks which lanes get a new car
        long time = System.currentTimeMillis();
        byte val = (byte) (time % 7);
        byte[][] cval = {{0, 3, 4, 6}, {1, 3, 5, 6}, {2, 4, 5, 6}};
        for (int i = 0; i < cval.length; i++) {
            for (int j = 0; j < cval[i].length; j++) {
                if (val == cval[i][j]) {

                    menuItems.addElement(new RacerDriver(c, (byte) i, (byte) 0));
                    break;
                }
            }
        }
    }

    void updateRival() {
        if (settings != null) {
            int seg = (distance / segmentSize[0][0]);
            settings.updateState();
            settings.updateBlocked(seg, carX);
            settings.decideSteer(seg, carX, playerStats);
            settings.updateSteerState(seg, gameMode, carX, playerStats);
            resolveRivalTraffic();
            settings.advance();
            settings.steerToTrack(seg, playerStats, carX);
        }
    }

    void checkCrash() {
        if (crashTimer == 0) {
            crashState = 0;
            int seg = (distance / segmentSize[0][0]);
            int fseg = distance % segmentSize[0][0];
            int segComplete = (distance + screenHeight - baseY) / segmentSize[0][0] - seg;
            int segFinal = (distance + screenHeight - baseY) % segmentSize[0][0];
            int seg2 = findSegment(segmentSize[fseg], screenHeight - baseY + carSprites[activeSide][frameIndex][1] - carSprites[activeSide][frameIndex][7], 0);
            int segOffset = findSegmentOffset(segmentSize[fseg], screenHeight - baseY + carSprites[activeSide][frameIndex][1] - carSprites[activeSide][frameIndex][7], 0);
            int fx = playerStats[0][segComplete][0] - (playerStats[0][segComplete][0] - playerStats[0][segComplete][3]) * segFinal / segmentSize[fseg][segComplete];
            int fx2 = playerStats[0][segComplete][1] - (playerStats[0][segComplete][1] - playerStats[0][segComplete][2]) * segFinal / segmentSize[fseg][segComplete];
            int fx3 = playerStats[0][seg2][0] - (playerStats[0][seg2][0] - playerStats[0][seg2][3]) * segOffset / segmentSize[fseg][seg2];
            int fx4 = playerStats[0][seg2][1] - (playerStats[0][seg2][1] - playerStats[0][seg2][2]) * segOffset / segmentSize[fseg][seg2];
            bodyY[0] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][2]);
            bodyY[1] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][3]);
            bodyY[2] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][4]);
            bodyY[3] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][5]);
            int oY1 = 0;
            int oY2 = 0;
            if (carOnScreen[seg2]) {
                oY1 = 5;
                oY2 = -5;
            } else if (activeFlags[seg2]) {
                oY1 = 0;
                oY2 = 0;
            } else {
                oY1 = -10;
                oY2 = 10;
            }
            if (bodyY[3] < fx3 + oY1 | bodyY[2] > fx4 + oY2) {
                if (carOnScreen[seg2]) {
                    crashState = 1;
                    speed -= 40;
                    adjustSteeringRight(0);
                } else if (activeFlags[seg2]) {
                    crashState = 2;
                    speed -= 40;
                    adjustSteeringRight(0);
                } else {

                    crashState = 0;
                    speed -= 80;
                    adjustSteeringRight(0);

                }
                if (isBelowLimit()) {
                    crashTimer = 10;
                }
            }
        }
    }

    void collideWithTraffic() {
        Enumeration en = menuItems.elements();
        while (en.hasMoreElements()) {
            RacerDriver tm = (RacerDriver) en.nextElement();
            int bY = baseY;
            if (gameMode == 1) {
                bY += screenHeight - baseY;
            }

            if (tm.getSteerLevel() == 0 && overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1), bY, carSprites[activeSide][frameIndex][0], carSprites[activeSide][frameIndex][1], tm.getLateralPos() - (bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0] >> 1), tm.getScreenY(), bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0], bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1])) {
               short[] carSKey = buildSpanTable(carSprites[activeSide][frameIndex]);
               short[] carCKey = buildSpanTable(bonusData[tm.getLaneIndex()][tm.getSteerPhase()]);
                for (int i = carSKey.length / 4 - 1; i >= 0; i--) {
                    for (int j = carCKey.length / 4 - 1; j >= 0; j--) {
                        if (overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSKey[0 + 4 * i], bY - carSprites[activeSide][frameIndex][1] + carSKey[1 + 4 * i], carSKey[2 + 4 * i], carSKey[3 + 4 * i], tm.getLateralPos() - (bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0] >> 1) + carCKey[0 + 4 * j], tm.getScreenY() - bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1] + carCKey[1 + 4 * j], carCKey[2 + 4 * j], carCKey[3 + 4 * j])) {
                            resolveTrafficHit(i, tm, j, bY - carSprites[activeSide][frameIndex][1], tm.getScreenY() - bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1]);
                            i = -1;
                            j = -1;
                        }
                    }
                }

            } else if (tm.isActive()) {
                tm.setActive(false);

            }
        }
    }

    void resolveTrafficHit(int cline, RacerDriver cc2, int cline2, int oY1, int oY2) {
        playSound(2);
        int p1a = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][5];
        int p1b = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][4];
        int p2 = cc2.getLateralPos() - (bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][0] >> 1) + (bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][2] + bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][3] >> 1);
        int[][] carMult = {
            {2, 1},
            {0, 0},
            {2, 2}
        };
        switch (cc2.getLaneIndex()) {
            case 0:
            case 2:

                if (cline == carSprites[activeSide][frameIndex][8] - 1) {
                    if (cline2 == 0 | (cline2 != 0 & oY1 >= oY2)) {
                        if (speed <= limits[0] >> 1) {
                            if (p2 >= p1a && p2 <= p1b) {
                                cc2.queueShift(0, speed >> carMult[cc2.getLaneIndex()][1]);
                            } else if (p2 < p1a) {
                                cc2.queueShift(-(speed >> carMult[cc2.getLaneIndex()][0]), (speed >> carMult[cc2.getLaneIndex()][1]));
                            } else if (p2 > p1b) {
                                cc2.queueShift(speed >> carMult[cc2.getLaneIndex()][0], speed >> carMult[cc2.getLaneIndex()][1]);
                            }
                            adjustSteeringRight(1);
                        } else {
                            menuItems.removeElement(cc2);
                            spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                            bonusValues[cc2.getLaneIndex()]++;
                        }
                        int poss = speed >> 3;
                        speed -= poss;

                    } else {
                        menuItems.removeElement(cc2);
                        spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                        bonusValues[cc2.getLaneIndex()]++;

                    }
                } else if (cline == 0) {
                    menuItems.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    adjustSteeringLeft();
                } else if (cline2 == bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][8] - 1) {
                    cc2.setActive(true);
                } else {

                    menuItems.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    bonusValues[cc2.getLaneIndex()]++;
                }
                break;
            case 1:
                if (cline == carSprites[activeSide][frameIndex][8] - 1) {
                    if (p2 >= p1a && p2 <= p1b) {
                        spawnDust(cc2.getLateralPos(), cc2.getScreenY(), 0);
                    } else if (p2 < p1a) {
                        spawnDust(cc2.getLateralPos(), cc2.getScreenY(), 1);
                    } else if (p2 > p1b) {
                        spawnDust(cc2.getLateralPos(), cc2.getScreenY(), 2);
                    }
                    menuItems.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    bonusValues[cc2.getLaneIndex()]++;
                    bonusValues[cc2.getLaneIndex() + 1]++;


                } else if (cline == 0) {
                    menuItems.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                } else {

                    menuItems.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    bonusValues[cc2.getLaneIndex()]++;
                }
                break;

        }
    }

    void collideWithRival() {
        if (settings != null) {
            int bY = baseY;
            if (gameMode == 1) {
                bY += screenHeight - baseY;
            }
            if (settings.getLaneIndex() < 2 && overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1), bY, carSprites[activeSide][frameIndex][0], carSprites[activeSide][frameIndex][1], settings.getLateralPos() - (carSprites[1 - activeSide + settings.getLaneIndex() * 2][settings.getSteerState()][0] >> 1), settings.getScreenY(), carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][0], carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][1])) {
               short[] carSKey = buildSpanTable(carSprites[activeSide][frameIndex]);
               short[] carCKey = buildSpanTable(carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()]);
                for (int i = carSKey.length / 4 - 1; i >= 0; i--) {
                    for (int j = carCKey.length / 4 - 1; j >= 0; j--) {
                        if (overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSKey[0 + 4 * i], bY - carSprites[activeSide][frameIndex][1] + carSKey[1 + 4 * i], carSKey[2 + 4 * i], carSKey[3 + 4 * i], settings.getLateralPos() - (carSprites[1 - activeSide + settings.getLaneIndex() * 2][settings.getSteerState()][0] >> 1) + carCKey[0 + 4 * j], settings.getScreenY() - carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][1] + carCKey[1 + 4 * j], carCKey[2 + 4 * j], carCKey[3 + 4 * j])) {
                            resolveRivalHit(i, j, bY, settings.getScreenY());
                            i = -1;
                            j = -1;
                        }
                    }
                }


            }
        }
    }

    void resolveRivalTraffic() {
        Enumeration en = menuItems.elements();
        while (en.hasMoreElements()) {
            RacerDriver tm = (RacerDriver) en.nextElement();
            int bY = settings.getScreenY();
            if (tm.getSteerLevel() < 2 && settings.getLaneIndex() < 2 && overlapsRect(settings.getLateralPos() - (carSprites[1 - activeSide + settings.getLaneIndex() * 2][settings.getSteerState()][0] >> 1), bY, carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][0], carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][1], tm.getLateralPos() - (bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0] >> 1), tm.getScreenY(), bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0], bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1])) {
                switch (tm.getLaneIndex()) {
                    case 2:
                    case 0:
                        menuItems.removeElement(tm);
                        spawnPopup(tm.getLateralPos(), tm.getScreenY());
                        break;
                    case 1:
                        spawnDust(tm.getLateralPos(), tm.getScreenY(), 0);
                        menuItems.removeElement(tm);
                        spawnPopup(tm.getLateralPos(), tm.getScreenY());
                        break;
                }
            }
        }
    }

    void resolveRivalHit(int i, int j, int bY, int s1) {
        if (settings != null) {
            playSound(2);
            int p1a = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][5];
            int p1b = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][4];
            int p2 = settings.getLateralPos() - (carSprites[1 - activeSide + settings.getLaneIndex() * 2][settings.getSteerState()][0] >> 1) + (carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][2] + carSprites[1 - activeSide + (settings.getLaneIndex()) * 2][settings.getSteerState()][3] >> 1);
            if (i == carSprites[activeSide][frameIndex][8] - 1) {
                if (p2 >= p1a && p2 <= p1b) {
                    settings.queueShift(0, speed >> 4);
                } else if (p2 < p1a) {
                    settings.queueShift(-(speed >> 5), speed >> 4);
                } else if (p2 > p1b) {
                    settings.queueShift(speed >> 5, (speed >> 4));
                }
                adjustSteeringRight(1);
                speed >>= 3;
            } else if (i == 0) {
                if (p2 >= p1a && p2 <= p1b) {
                    settings.queueShift(0, -(speed >> 2));
                } else if (p2 < p1a) {
                    settings.queueShift(-(speed >> 3), -(speed >> 2));
                } else if (p2 > p1b) {
                    settings.queueShift(speed >> 3, -(speed >> 2));
                }
                adjustSteeringLeft();

            } else if (bY <= s1) {
                adjustSteeringLeft();
                if (p2 >= p1a && p2 <= p1b) {
                    carX += 20;
                    settings.queueShift(-20, -30);
                } else if (p2 < p1a) {
                    settings.queueShift(-10, -30);
                    carX += 20;
                } else if (p2 > p1b) {
                    settings.queueShift(10, -30);
                    carX -= 20;
                }
            } else {
                adjustSteeringRight(1);
                if (p2 >= p1a && p2 <= p1b) {
                    settings.queueShift(-20, 30);
                    carX += 20;
                } else if (p2 < p1a) {
                    settings.queueShift(-10, 30);
                    carX += 20;
                } else if (p2 > p1b) {
                    settings.queueShift(10, 30);
                    carX -= 20;
                }
            }
        }

    }

    void updateCrashTimer() {
        if (crashTimer > 0) {
            crashTimer--;
            if (crashTimer == 0) {
                int seg = (distance / segmentSize[0][0]);
                int val3 = 0;
                for (int j = 1; j <= 3; j++) {
                    val3 += lookupSpan(seg + j, checkpoints, 0);
                }
                if (val3 != 0) {
                    carX = (short) (val3 << 1);
                } else {
                    carX = 0;
                }

                frameIndex = 0;
            }
        }
    }

    void updatePlayerSteer() {

        if (gameMode == 0) {
            if (baseY < screenHeight - 10) {
                baseY++;
            } else if (baseY > screenHeight - 10) {
                baseY--;
            }
        } else {
            if (boostTimer > 0) {
                boostTimer--;
            }
            if (pauseTimer > 0) {
                pauseTimer--;
            }
            if (gearLevel > 0) {
                gearLevel--;
            } else if (gearLevel < 0) {
                gearLevel++;
            }
        }

    }

    void buildRoadRow(int offset, int b4, int type) {
        if (offset == 0) {
            int width1 = lookupSpanWidth(b4, bridges, 0);
            int width2 = lookupSpanWidth(b4, effectData, 0);
            if (width1 != 0) {
                playerStats[0][offset][0] = cursorX - laneEdges[type][0] - laneEdges[type][0] / width1;
            } else {
                playerStats[0][offset][0] = cursorX - laneEdges[type][0];
            }
            if (width2 != 0) {
                playerStats[0][offset][1] = cursorX + laneEdges[type][0] + laneEdges[type][0] / width2;
            } else {
                playerStats[0][offset][1] = cursorX + laneEdges[type][0];
            }
            playerStats[1][offset][0] = playerStats[1][offset][1] = cursorY;
        } else {
            playerStats[0][offset][0] = playerStats[0][offset - 1][3];
            playerStats[0][offset][1] = playerStats[0][offset - 1][2];
            playerStats[1][offset][0] = playerStats[1][offset][1] = playerStats[1][offset - 1][3];
        }
    }
}
