import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable {
    Image[][] sprites = new Image[0][];
    byte phase;
    int ticks;
    short screenHeight = 208;
    short centerX = 88;
    Graphics graphics;
    byte nextState = -1;
    final byte cellWidth;
    final byte cellHeight;
    final byte boundsHalf;
    final byte boundsMid;
    final int gearStep;
    short[][] laneEdges;
    byte[][] segmentSize;
    long gameTime;
    short distance;
    short speed;
    short carX;
    short baseY;
    byte cameraMode;
    byte frameIndex;
    byte gameMode;
    byte boostTimer;
    byte pauseTimer;
    byte offsetX;
    short[] countdownPos;
    byte[][][] frameTable;
    byte gearLevel;
    final byte colCount;
    final byte tileCount;
    final byte maxSpeed;
    short[][] cellBounds;
    short[][] gridBounds;
    int[][] indexTable;
    short[][] sceneryFlags;
    short[][] checkpoints;
    short[][] bridges;
    short[][] barriers;
    int[][][] playerStats;
    int roadY;
    int cursorY;
    int[][][] lineQuads;
    boolean[] activeFlags;
    int[][][][] laneTimes;
    short rowOffset;
    int[][] highlightBars;
    boolean[] carOnScreen;
    int[][][][] edgeCoords;
    short highlightIndex;
    int[][][] collisionBox;
    RacerDriver[][] cellObjects;
    Image[][] playerImages;
    Image[] cockpitImages;
    short[][][] playerOffsets;
    Image[][][] bigImages;
    Image[][][] carSprites;
    short[][][] centerYDiffs;
    Image[] effectFrames;
    Image[] flagImages;
    Image[] carImages2;
    short[][] popups;
    short[][] dust;
    short[] animTimers;
    Image[][] arrowImages;
    Image[] explosionImages;
    int[][] bandColors;
    RacerState settings;
    boolean finished;
    int counter;
    short effectTimer;
    String[][] labels;

    void updateScrollState(int index, int offset, int segment, int mode) {
        int segSum = sumSpanBefore(offset + index, checkpoints, 0);
        roadY += segSum * 2;
        if (mode == 1) {
            if (frameIndex <= 2) roadY += frameIndex;
            else roadY -= (frameIndex - 2);
        }
        roadY += segmentSize[segment][index] * carX / laneEdges[0][0];
        cursorY -= segmentSize[segment][index];
        if (boostTimer > 0) {
            if (index < boostTimer) cursorY += 1;
            boostTimer--;
        }
        if (pauseTimer > 0) {
            if (index < pauseTimer) cursorY -= 1;
            pauseTimer--;
        }
    }

    void computeSpriteBounds(int index, int offset, int lane) {
        int lowSpan = lookupSpan(offset + index, bridges, 0);
        int highSpan = lookupSpan(offset + index, barriers, 0);
        if (lowSpan != 0)
            playerStats[0][index][3] = roadY - laneEdges[lane][index + 1] - laneEdges[lane][index + 1] / lowSpan;
        else
            playerStats[0][index][3] = roadY - laneEdges[lane][index + 1];
        if (highSpan != 0)
            playerStats[0][index][2] = roadY + laneEdges[lane][index + 1] + laneEdges[lane][index + 1] / highSpan;
        else
            playerStats[0][index][2] = roadY + laneEdges[lane][index + 1];
        playerStats[1][index][2] = playerStats[1][index][3] = cursorY;
    }

    // Sums the values of every span up to and including the one that holds the given position.
    int sumSpanBefore(int value, short[][] spans, int fallback) {
        if (spans == null) return fallback;
        int total = 0;
        if (value < spans[0][0]) return fallback;
        if (value >= spans[spans.length - 1][0]) {
            for (int k = 0; k < spans.length; k++) total += spans[k][1];
            return total;
        }
        int spare = 0;
        int start;
        for (start = 0; start < spans.length; start++)
            if (value >= spans[start][0] && value < spans[start + 1][0]) break;
        for (int idx = 0; idx <= start; idx++) total += spans[idx][1];
        return total;
    }

    // Returns the value of the span that holds the given position.
    int lookupSpan(int value, short[][] spans, int fallback) {
        if (spans == null) return fallback;
        int total = 0;
        if (value < spans[0][0]) return fallback;
        if (value >= spans[spans.length - 1][0]) return spans[spans.length - 1][1];
        int start = 0;
        int idx;
        for (idx = 0; idx < spans.length; idx++)
            if (value >= spans[idx][0] && value < spans[idx + 1][0]) break;
        return spans[idx][1];
    }

    int findSegment(byte[] sizes, int pos, int fallback) {
        int start = 0;
        for (int seg = 0; seg < sizes.length; seg++) {
            if (pos >= start && pos < start + sizes[seg]) return seg;
            start += sizes[seg];
        }
        return fallback;
    }

    int findSegmentOffset(byte[] sizes, int pos, int fallback) {
        int start = 0;
        for (int seg = 0; seg < sizes.length; seg++) {
            if (pos >= start && pos < start + sizes[seg]) return pos - start;
            start += sizes[seg];
        }
        return fallback;
    }

    int findIndexInRange(short[] bounds, int value) {
        int result = 0;
        if (value < bounds[bounds.length - 1]) {
            for (int k = 0; k < bounds.length - 1; k++) {
                if (value >= bounds[k] && value < bounds[k + 1]) {
                    result = k;
                    k = bounds.length;
                }
            }
        } else result = bounds.length - 1;
        return result;
    }

    void drawRowTiles() {
        int tile = speed / segmentSize[0][0];
        for (int lane = 14; lane >= 0; lane--) {
            fillTrianglePair(playerStats[0][lane], playerStats[1][lane], indexTable[lookupSpan(tile + lane, gridBounds, 0)][(tile + lane) & 1]);
        }
    }

    void drawMarkers() {
        int tile = speed / segmentSize[0][0];
        for (int lane = 14; lane >= 0; lane--) {
            if (tile + lane >= checkpoints[checkpoints.length - 1][0]
                    && tile + lane <= checkpoints[checkpoints.length - 1][0] + 2) {
                fillTrianglePair(playerStats[0][lane], playerStats[1][lane],
                        (((tile + lane - checkpoints[checkpoints.length - 1][0]) % 2) == 1) ? 16777215 : 0);
            }
        }
    }

    void drawYellowQuads() {
        for (int lane = 14; lane >= 0; lane--) {
            if (lane <= 5)
                fillTrianglePair(lineQuads[0][lane], lineQuads[1][lane], 16776960);
            else {
                graphics.setColor(16776960);
                graphics.drawLine(
                        (lineQuads[0][lane][0] + lineQuads[0][lane][1]) >> 1,
                        (lineQuads[1][lane][0] + lineQuads[1][lane][1]) >> 1,
                        (lineQuads[0][lane][2] + lineQuads[0][lane][3]) >> 1,
                        (lineQuads[1][lane][2] + lineQuads[1][lane][3]) >> 1
                );
            }
        }
    }

    void drawStateQuads() {
        for (int lane = 14; lane >= 0; lane--) {
            if (activeFlags[lane] == true) {
                fillTrianglePair(laneTimes[0][0][lane], laneTimes[0][1][lane], bandColors[0][0]);
                fillTrianglePair(laneTimes[1][0][lane], laneTimes[1][1][lane], bandColors[0][0]);
                fillTrianglePair(laneTimes[2][0][lane], laneTimes[2][1][lane], bandColors[0][1]);
                if (lane == rowOffset) {
                    fillBars(highlightBars[0], highlightBars[1], 0xff000000 | bandColors[0][2]);
                }
            }
        }
    }

    void drawMoveQuads() {
        for (int lane = 14; lane >= 0; lane--) {
            if (carOnScreen[lane]) {
                fillTrianglePair(edgeCoords[0][0][lane], edgeCoords[0][1][lane], bandColors[1][0]);
                fillTrianglePair(edgeCoords[1][0][lane], edgeCoords[1][1][lane], bandColors[1][1]);

                fillTrianglePair(edgeCoords[2][0][lane], edgeCoords[2][1][lane], bandColors[1][0]);
                fillTrianglePair(edgeCoords[3][0][lane], edgeCoords[3][1][lane], bandColors[1][1]);
                if (lane == highlightIndex) {
                    fillTrianglePair(collisionBox[0][0], collisionBox[0][1], bandColors[1][2]);
                    fillTrianglePair(collisionBox[1][0], collisionBox[1][1], bandColors[1][2]);
                }
            }
        }
    }

    void drawCells() {
        for (int col = 0; col < cellObjects.length; col++) {
            for (int row = cellObjects[col].length - 1; row >= 0; row--) {
                if (cellObjects[col][row] == null) continue;
                if (cellObjects[col][row].getFrame() <= 1) {
                    if (cellObjects[col][row].getPose() <= 2 && cellObjects[col][row].getType() != 1) {
                        int level = cellObjects[col][row].getPose();
                        int dir = cellObjects[col][row].getType() == 2 ? cellObjects[col][row].getType() - 1 : cellObjects[col][row].getType();
                        int frame = cellObjects[col][row].getFrame();
                        graphics.drawImage(carSprites[dir][level][frame],
                                cellObjects[col][row].getX() - (bigImages[cellObjects[col][row].getType()][level][frame].getWidth() >> 1) + centerYDiffs[dir * 3 + level][frame][0],
                                cellObjects[col][row].getY() - bigImages[cellObjects[col][row].getType()][level][frame].getHeight() + centerYDiffs[dir * 3 + level][frame][1],
                                Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawImage(bigImages[cellObjects[col][row].getType()][cellObjects[col][row].getPose()][cellObjects[col][row].getFrame()],
                            cellObjects[col][row].getX(), cellObjects[col][row].getY(),
                            Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    // Frames above 1 are drawn mirrored from the previous frame's images
                    if (cellObjects[col][row].getPose() <= 2 && cellObjects[col][row].getType() != 1) {
                        int level = cellObjects[col][row].getPose();
                        int dir = cellObjects[col][row].getType() == 2 ? cellObjects[col][row].getType() - 1 : cellObjects[col][row].getType();
                        int prevFrame = cellObjects[col][row].getFrame() - 1;
                        drawImageClipped(carSprites[dir][level][prevFrame],
                                cellObjects[col][row].getX() + (bigImages[cellObjects[col][row].getType()][level][prevFrame].getWidth() >> 1) - centerYDiffs[dir * 3 + level][prevFrame][0],
                                cellObjects[col][row].getY() - bigImages[cellObjects[col][row].getType()][level][prevFrame].getHeight() + centerYDiffs[dir * 3 + level][prevFrame][1],
                                Graphics.TOP | Graphics.RIGHT);
                    }
                    drawImageClipped(bigImages[cellObjects[col][row].getType()][cellObjects[col][row].getPose()][cellObjects[col][row].getFrame() - 1], cellObjects[col][row].getX(), cellObjects[col][row].getY(),
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    void drawFocusedActor() {
        if (settings == null) return;
        int tile = speed / segmentSize[0][0];
        if (settings.getRow() - tile >= -3 && settings.getRow() - tile < 15) {
            int type = settings.getType();
            int dir = type == 0 ? 1 - cameraMode : 1 + type;
            if (settings.getPose() <= 2) {
                if (settings.getType() <= 2) {
                    graphics.drawImage(playerImages[6 + dir][settings.getPose()], settings.getX() - (playerImages[dir][settings.getPose()].getWidth() >> 1),
                            settings.getY() - playerImages[dir][settings.getPose()].getHeight() + playerOffsets[3 * (1 - cameraMode) + settings.getType()][settings.getPose()][1],
                            Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(playerImages[dir][settings.getPose()],
                        settings.getX(), settings.getY(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                if (settings.getType() <= 2) {
                    drawImageClipped(playerImages[6 + dir][settings.getPose() - 2], settings.getX() + (playerImages[dir][settings.getPose() - 2].getWidth() >> 1),
                            settings.getY() - playerImages[dir][settings.getPose() - 2].getHeight() + playerOffsets[3 * (1 - cameraMode) + settings.getType()][settings.getPose() - 2][1],
                            Graphics.TOP | Graphics.RIGHT);
                }
                drawImageClipped(playerImages[dir][settings.getPose() - 2], settings.getX(), settings.getY(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (animTimers[1] < carImages2.length) {
                graphics.drawImage(carImages2[animTimers[1]], settings.getX(), settings.getY() + 5, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(carImages2[animTimers[1]], settings.getX() - 10, settings.getY(), Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(carImages2[animTimers[1]], settings.getX() + 10, settings.getY(), Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    void drawPlayerAnimation() {
        if (gearLevel % 2 == 0) {
            if (gameMode == 0)
                drawPlayerLeft();
            else
                drawPlayerRight();
        }
    }

    void drawPlayerRight() {
        graphics.drawImage(cockpitImages[1], centerX + offsetX, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(cockpitImages[0], centerX + offsetX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        if (nextState == 20) {
            if (frameIndex <= 2)
                graphics.drawImage(cockpitImages[frameIndex + 2], offsetX + 11, 141, Graphics.TOP | Graphics.LEFT);
            else
                drawImageClipped(cockpitImages[frameIndex - 2 + 2], offsetX + 11, 141, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawPlayerLeft() {
        if (frameIndex <= 2) {
            graphics.drawImage(playerImages[6 + cameraMode][frameIndex], centerX - (playerImages[cameraMode][frameIndex].getWidth() >> 1),
                    baseY - playerImages[cameraMode][frameIndex].getHeight() + playerOffsets[3 * cameraMode][frameIndex][1],
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(playerImages[cameraMode][frameIndex], centerX,
                    baseY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            drawImageClipped(playerImages[6 + cameraMode][frameIndex - 2], centerX + (playerImages[cameraMode][frameIndex - 2].getWidth() >> 1),
                    baseY - playerImages[cameraMode][frameIndex - 2].getHeight() + playerOffsets[3 * cameraMode][frameIndex - 2][1],
                    Graphics.TOP | Graphics.RIGHT);
            drawImageClipped(playerImages[cameraMode][frameIndex - 2], centerX,
                    baseY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (animTimers[0] < carImages2.length) {
            graphics.drawImage(carImages2[animTimers[0]], centerX - 10, baseY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(carImages2[animTimers[0]], centerX, baseY + 5, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(carImages2[animTimers[0]], centerX + 10, baseY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    boolean overlapsRect(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        if (((x + w >= x2 && x <= x2) || (x <= x2 + w2 && x >= x2))
                && (((y >= y2 - h2 && y - h <= y2 - h2) || (y - h <= y2 && y - h >= y2 - h2))))
            return true;
        return false;
    }

    short[] buildSpanTable(byte[] bs) {
        byte count = bs[bs.length - 1];
        short[] spans = new short[count * 4];
        if (bs[5] < bs[2] && bs[4] < bs[3]) {
            for (int i = 0; i < count; i++) {
                int span = bs[6] - bs[7];
                if (i == 0)
                    spans[i * 4] = (short) bs[2];
                else
                    spans[i * 4] = interpolate(bs[2], bs[5], bs[6], bs[7], i * (span / count));
                spans[i * 4 + 1] = (short) (bs[6] - i * (span / count));
                if (i == count - 1)
                    spans[i * 4 + 2] = (short) (bs[4] - spans[i * 4]);
                else
                    spans[i * 4 + 2] = (short) (interpolate(bs[3], bs[4], bs[6], bs[7], (i + 1) * (span / count)) - spans[i * 4]);
                if (i == count - 1) spans[i * 4 + 3] = (short) (span % count);
                else
                    spans[i * 4 + 3] = (short) (span / count);
            }
        } else if (bs[5] > bs[2] && bs[4] < bs[3]) {
            for (int i = 0; i < count; i++) {
                int span = bs[6] - bs[7];
                if (i == count - 1)
                    spans[i * 4] = (short) bs[5];
                else
                    spans[i * 4] = interpolate(bs[2], bs[5], bs[6], bs[7], (i + 1) * (span / count));
                spans[i * 4 + 1] = (short) (bs[6] - (i * (span / count)));
                if (i == count - 1)
                    spans[i * 4 + 2] = (short) (bs[4] - spans[i * 4]);
                else
                    spans[i * 4 + 2] = (short) (interpolate(bs[3], bs[4], bs[6], bs[7], (i + 1) * (span / count)) - spans[i * 4]);
                if (i == count - 1) spans[i * 4 + 3] = (short) (span % count);
                else
                    spans[i * 4 + 3] = (short) (span / count);
            }
        } else if (bs[5] > bs[2] && bs[4] > bs[3]) {
            for (int i = 0; i < count; i++) {
                int span = bs[6] - bs[7];
                if (i == count - 1)
                    spans[i * 4] = (short) bs[5];
                else
                    spans[i * 4] = interpolate(bs[2], bs[5], bs[6], bs[7], (i + 1) * (span / count));
                spans[i * 4 + 1] = (short) (bs[6] - i * (span / count));
                if (i == 0)
                    spans[i * 4 + 2] = (short) (bs[4] - spans[i * 4]);
                else
                    spans[i * 4 + 2] = (short) (interpolate(bs[3], bs[4], bs[6], bs[7], i * (span / count)) - spans[i * 4]);
                if (i == count - 1) spans[i * 4 + 3] = (short) (span % count);
                else
                    spans[i * 4 + 3] = (short) (span / count);
            }
        }
        return spans;
    }

    // Fixed-point (4 fractional bits) linear interpolation
    short interpolate(byte startA, byte endA, byte startB, byte endB, int step) {
        return (short) (((startA << 4) - ((((endA << 4) - (startA << 4)) * (step << 4)) / ((endB << 4) - (startB << 4)))) >> 4);
    }

    void spawnPopup(int x, int y) {
        playSound(3);
        for (int k = 0; k < popups.length; k++) {
            if (popups[k][3] == 0) {
                popups[k][3] = 1;
                popups[k][0] = (short) x;
                popups[k][1] = (short) y;
                popups[k][2] = 0;
                k = popups.length;
            }
        }
    }

    void movePopups(int dx, int dy) {
        for (int k = 0; k < popups.length; k++) {
            if (popups[k][3] == 1) {
                popups[k][0] += (dx >> 4);
                popups[k][1] += (dy >> 4);
                popups[k][2]++;
                if (popups[k][2] > effectFrames.length - 1)
                    popups[k][3] = 0;
            }
        }
    }

    void drawPopups() {
        for (int k = 0; k < popups.length; k++) {
            if (popups[k][3] == 1) {
                graphics.drawImage(effectFrames[popups[k][2]], popups[k][0], popups[k][1],
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    void spawnDust(int x, int y, int kind) {
        playSound(4);
        for (int k = 0; k < dust.length; k++) {
            if (dust[k][3] == 0) {
                dust[k][3] = 1;
                dust[k][0] = (short) x;
                dust[k][1] = (short) y;
                dust[k][2] = 0;
                dust[k][4] = (short) kind;
                k = dust.length;
            }
        }
    }

    void updateDust() {
        for (int k = 0; k < dust.length; k++) {
            if (dust[k][3] == 1) {
                switch (dust[k][4]) {
                    case 0:
                        dust[k][1] -= 5;
                        break;
                    case 1:
                        dust[k][0] -= 4;
                        dust[k][1] -= 5;
                        break;
                    case 2:
                        dust[k][0] += 4;
                        dust[k][1] -= 5;
                        break;
                }
                dust[k][2]++;
                if (dust[k][2] > 4 * (flagImages.length - 1))
                    dust[k][3] = 0;
            }
        }
    }

    void drawDust() {
        for (int k = 0; k < dust.length; k++) {
            if (dust[k][3] == 1) {
                graphics.drawImage(flagImages[dust[k][2] / 4], dust[k][0], dust[k][1],
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    void resetAnimTimer(int index) {
        animTimers[index] = 0;
    }

    void advanceAnimTimers() {
        for (int k = 0; k < animTimers.length; k++)
            if (animTimers[k] < carImages2.length) animTimers[k]++;
    }

    void drawFruits() {
        int tile = speed / segmentSize[0][0];
        int offset = speed % segmentSize[0][0];
        for (int lane = 14; lane >= 0; lane--) {
            if ((tile + lane) % 3 == 0) {
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 4) != 0)
                    drawImageClipped(arrowImages[2][lane / 3], playerStats[0][lane][0] - 40, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 8) != 0)
                    graphics.drawImage(arrowImages[2][lane / 3], playerStats[0][lane][1] + 40, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 1) != 0)
                    drawImageClipped(arrowImages[1][lane / 3], playerStats[0][lane][0] - 20, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 2) != 0)
                    graphics.drawImage(arrowImages[1][lane / 3], playerStats[0][lane][1] + 20, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 16) != 0)
                    graphics.drawImage(arrowImages[0][lane / 3], playerStats[0][lane][0] - 10, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 32) != 0)
                    graphics.drawImage(arrowImages[0][lane / 3], playerStats[0][lane][1] + 10, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 64) != 0)
                    graphics.drawImage(arrowImages[3][lane / 3], playerStats[0][lane][0] - 10, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, sceneryFlags, 0) & 128) != 0)
                    drawImageClipped(arrowImages[3][lane / 3], playerStats[0][lane][1] + 10, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }


}
