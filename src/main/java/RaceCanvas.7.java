import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable {

    Sound sounds[];
    short screenWidth = 176, screenHeight = 208;
    short centerX = (short)(screenWidth / 2), centerY = (short)(screenHeight / 2);
    Graphics graphics;
    Image images[];
    int frameCount1 = 0;
    int countdown = 0;
    final byte mode;
    final int maskDown;
    final int laneCount2;
    short lines[][];
    byte segmentSize[][];
    byte crashFlag;
    byte autoMode;
    byte eventEnabled;
    short speed;
    short distance;
    byte activeSide;
    byte frameIndex;
    byte gameState;
    byte gameMode;
    byte gearLevel;
    short bodyY[];
    byte carSprites[][][];
    final byte colorCount;
    final byte maxStages;
    int cash;
    int bonusValues[];
    byte indices[];
    short boundsA[][];
    byte curveTable[][][];
    final byte carCount;
    short boundsB[][];
    short colorMap[][];
    short barriers[][];
    short checkpoints[][];
    short bridges[][];
    short effectData[][];
    int playerStats[][][];
    int posX;
    short cornerSegments[][];
    int edgeCoords[][][][];
    short obstacles[][];
    short carSlots[][];
    Image trackImages[][];
    Image bonusIcons[];
    Image bigImages[][][];
    Image carImageSets[][][];
    short levelTable[][][];
    Image effectFrames[];
    Image flagImages[];
    Image digitImages[][];
    Image carImages2[];
    Image arrowImages[][];
    Image iconImages[];
    Image explosionImages[];
    short hudPositions[][];
    Image fontImages[];
    Image arrowImages2[];
    byte bonusData[][][];
    int colorTable[][];
    int bandColors[][];
    RacerState opponent;
    boolean paused;
    boolean crashed;
    byte effectPhase;
    final short limitA;
    short obstacleData[][];
    byte hudState;
    String labels[][];
    short bonusEvents[][];
    short lapEvents[][];
    byte cacheBytes[][];
    byte cacheRows[][];
    final short baseIndices[];
    int limits[];

    boolean isTimerExpired() {
        if(obstacleData[hudState * 3].length != 0)
            if(obstacleData[hudState * 3][2] <= 0)
                return true;
            else
                return false;
        else
            return false;
    }

    boolean hasTimeLeft() {
        if(obstacleData[hudState * 3].length == 0)
            return true;
        if(obstacleData[hudState * 3][2] > 0)
            return true;
        else
            return false;
    }

    boolean isBelowLimit() {
        int units = distance / segmentSize[0][0];
        if(obstacleData[hudState * 3].length != 0 && obstacleData[hudState * 3 + 2].length != 0)
            return true;
        if(obstacleData[hudState * 3].length == 0)
            return true;
        if(units >= obstacleData[hudState * 3][0])
            return true;
        else
            return false;
    }

    boolean isAboveLimit() {
        int units = distance / segmentSize[0][0];
        if(obstacleData[hudState * 3].length != 0 && obstacleData[hudState * 3 + 2].length != 0)
            return true;
        if(obstacleData[hudState * 3].length == 0)
            return false;
        if(units < obstacleData[hudState * 3][0])
            return true;
        else
            return false;
    }

    boolean tryStartEvent() {
        if(opponent != null) {
            if(obstacleData[hudState * 3 + 1].length == 0)
                return false;
            if(opponent.getPosition() >= obstacleData[hudState * 3 + 1][1]) {
                opponent.activate();
                resetAnimTimer(1);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    boolean clearOpponentIfPassed() {
        int units = distance / segmentSize[0][0];
        if(obstacleData[hudState * 3 + 1].length == 0) {
            opponent = null;
            return true;
        }
        if(units >= obstacleData[hudState * 3 + 1][1]) {
            opponent = null;
            return true;
        } else {
            return false;
        }
    }

    boolean isCountReached() {
        if(obstacleData[hudState * 3 + 2].length == 0)
            return false;
        if(obstacleData[hudState * 3 + 2][0] >= obstacleData[hudState * 3 + 2][1])
            return true;
        else
            return false;
    }

    boolean isSecondCountReached() {
        if(obstacleData[hudState * 3 + 2].length == 0)
            return true;
        if(obstacleData[hudState * 3 + 2][2] >= obstacleData[hudState * 3 + 2][3])
            return true;
        else
            return false;
    }

    RacerState createOpponent() {
        if(eventEnabled == 0)
            return null;
        if(autoMode == 0) {
            if(obstacleData[hudState * 3 + 1].length != 0 && opponent == null)
                return new RacerState(obstacleData[hudState * 3 + 1][0], limits[11]);
            else
                return null;
        }
        return crashFlag == 0 ? null : new RacerState((short)0, limits[11]);
    }

    void decrementCount() {
        if(obstacleData[hudState * 3].length != 0)
            obstacleData[hudState * 3][2]--;
    }

    void checkGameOver() {
        // non-short-circuit on purpose: tryStartEvent() must always run
        if((isTimerExpired() && isAboveLimit()) | tryStartEvent() | isCountReached()) {
            paused = true;
            playSound(7);
            gameState = 5;
            resetAnimTimer(0);
            effectPhase = 0;
        }
    }

    void advanceStage() {
        if(hasTimeLeft() && isBelowLimit() && clearOpponentIfPassed() && isSecondCountReached()) {
            hudState++;
            countdown = 20;
            if(hudState == obstacleData.length / 3) {
                crashed = true;
                playSound(6);
                gameState = 5;
                resetAnimTimer(0);
                effectPhase = 0;
            }
        }
    }

    void updateOpponent() {
        if(!crashed)
            if(opponent == null)
                opponent = createOpponent();
            else if(autoMode == 0) {
                int units = distance / segmentSize[0][0];
                if(opponent.getSpeed() && ((hudState == 0 && gameState != 0) | (hudState > 0 && opponent.getPosition() - units <= 5))) {
                    opponent.advance();
                    resetAnimTimer(1);
                }
            } else if(opponent.getSpeed() && gameState != 0) {
                opponent.advance();
                resetAnimTimer(1);
            }
    }

    boolean hitTestSpriteRight(short sprite[]) {
        int units = distance / segmentSize[0][0];
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        short spr[] = buildSpanTable(carSprites[activeSide][frameIndex]);
        int row = sprite[0] - units;
        if(sprite[1] == -1) {
            w = digitImages[sprite[3]][0].getWidth();
            h = digitImages[sprite[3]][0].getHeight();
            x = playerStats[0][row][2] - playerStats[0][row][3] >> 2;
            x = (playerStats[0][row][3] + x) - (w >> 1);
            y = playerStats[1][row][3];
        } else {
            w = digitImages[sprite[3]][0].getWidth();
            h = digitImages[sprite[3]][0].getHeight();
            x = playerStats[0][row][2] - playerStats[0][row][3] >> 2;
            x = (playerStats[0][row][2] - x) - (w >> 1);
            y = playerStats[1][row][3];
        }
        boolean flag = false;
        int i = spr.length / 4 - 1;
        do {
            if(i <= -1)
                break;
            if(overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + spr[i * 4], (y - carSprites[activeSide][frameIndex][1]) + spr[i * 4 + 1], spr[i * 4 + 2], spr[i * 4 + 3], x, y, w, h)) {
                i = -1;
                flag = true;
            }
            i--;
        } while(true);
        return flag;
    }

    boolean hitTestSpriteLeft(short sprite[]) {
        int units = distance / segmentSize[0][0];
        int x = 0;
        int y = 0;
        int h = 0;
        int w = 0;
        short spr[] = buildSpanTable(carSprites[activeSide][frameIndex]);
        int span = 15 - (sprite[0] - units);
        int row = sprite[0] - units;
        if(sprite[1] == -1) {
            x = (playerStats[0][row][2] - playerStats[0][row][3] >> 2) - span;
            x = playerStats[0][row][3] + x;
            y = playerStats[1][row][3];
            span <<= 1;
            h = playerStats[1][row][0] - playerStats[1][row][3];
        } else {
            x = (playerStats[0][row][2] - playerStats[0][row][3] >> 2) + span;
            x = playerStats[0][row][2] - x;
            y = playerStats[1][row][3];
            span <<= 1;
            h = playerStats[1][row][0] - playerStats[1][row][3];
        }
        boolean flag = false;
        int idx = spr.length / 4 - 1;
        do {
            if(idx <= -1)
                break;
            if(overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + spr[idx * 4], (y - carSprites[activeSide][frameIndex][1]) + spr[idx * 4 + 1], spr[idx * 4 + 2], spr[idx * 4 + 3], x, y, span, h)) {
                idx = -1;
                flag = true;
            }
            idx--;
        } while(true);
        return flag;
    }

    void drawHud() {
        if(gameState != 0) {
            int textY = 5;
            int speedY = screenHeight - 10;
            if(gameMode == 1) {
                textY = 20;
                speedY = screenHeight - 10;
            }
            drawText((new StringBuffer()).append(speed >> 1).append("kph").toString(), screenWidth - 48, speedY - 7, 16 | 4, 0, false);
            int bars = (speed * explosionImages.length) / limits[0] >= explosionImages.length ? explosionImages.length : (speed * explosionImages.length) / limits[0];
            for(int bar = 0; bar < bars; bar++)
                graphics.drawImage(explosionImages[bar], hudPositions[bar][0] - 8, hudPositions[bar][1], 16 | 4);

            if(autoMode == 0) {
                if(!crashed) {
                    if(obstacleData[hudState * 3 + 2].length != 0)
                        drawText((new StringBuffer()).append(obstacleData[hudState * 3 + 2][2]).append("/").append(obstacleData[hudState * 3 + 2][4]).toString(), centerX - 55, textY, 16 | 4, 0, false);
                    if(obstacleData[hudState * 3].length != 0)
                        drawText(formatTime(obstacleData[hudState * 3][2] * 100), screenWidth - 56, textY, 16 | 4, 0, false);
                    if(countdown > 0) {
                        graphics.setColor(0xffffff);
                        for(int line = 0; line < labels[hudState].length; line++)
                            drawText(labels[hudState][line], 25, 60 + line * 10, 16 | 4, 0, line == 0);

                    }
                }
            } else {
                drawText(formatTime(frameCount1 * 100), screenWidth - 56, textY, 16 | 4, 0, false);
            }
        }
    }

    void drawFramedBox(int x, int y, int w, int h, int lines, int edge) {
        int colors[] = colorTable[activeSide];
        graphics.setColor(colors[1]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colors[0]);
        for(int k = 0; k <= lines; k++) {
            graphics.drawLine(x, (y + k * h) - k, (x + edge) - 1, (y + k * h) - k);
            graphics.drawLine((x + w) - edge, (y + k * h) - k, (x + w) - 1, (y + k * h) - k);
            if(lines == 0) {
                graphics.drawLine(x, ((y + k * h) - k) + 1, x, ((y + k * h) - k) + 1);
                graphics.drawLine((x + w) - 1, ((y + k * h) - k) + 1, (x + w) - 1, ((y + k * h) - k) + 1);
                graphics.setColor(colors[2]);
                graphics.drawLine(x + 1, ((y + k * h) - k) + 1, (x + w) - 2, ((y + k * h) - k) + 1);
                graphics.drawLine(x + 1, ((y + k * h) - k) + 2, (x + w) - 2, ((y + k * h) - k) + 2);
            }
        }

    }

    int computeSpeedValue(int level) {
        if(level == 0)
            return limits[7];
        int value = ((limits[5] / (limits[6] * level)) >> 6);
        return (value <= 20 ? value : 20);
    }

    int computeSkidOffset(int level) {
        return -(limits[8] / limits[9] >> 15);
    }

    void loadImages() {
        switch(frameCount1) {
        case 0:
            bigImages = new Image[3][5][2];
            carImageSets = new Image[2][3][2];
            effectFrames = new Image[4];
            flagImages = new Image[8];
            arrowImages = new Image[5][5];
            break;

        case 1:
            digitImages = new Image[5][4];
            fontImages = new Image[116];
            arrowImages2 = new Image[3];
            carImages2 = new Image[8];
            explosionImages = new Image[7];
            break;

        case 2:
            int index = baseIndices[0];
            for(int i = 0; i < bigImages.length; i++) {
                for(int j = 0; j < bigImages[i].length - 3; j++) {
                    for(int k = 0; k < bigImages[i][j].length; k++) {
                        bigImages[i][j][k] = loadFrameImage(index);
                        index++;
                    }

                }

                for(int j = bigImages[i].length - 3; j < bigImages[i].length; j++) {
                    bigImages[i][j][0] = loadFrameImage(index);
                    bigImages[i][j][1] = bigImages[i][j][0];
                    index++;
                }

            }

            for(int i = 0; i < effectFrames.length; i++) {
                effectFrames[i] = loadFrameImage(index);
                index++;
            }

            for(int i = 0; i < flagImages.length; i++) {
                flagImages[i] = loadFrameImage(index);
                index++;
            }

            for(int i = 0; i < arrowImages.length - 1; i++) {
                for(int j = 0; j < arrowImages[i].length; j++) {
                    arrowImages[i][j] = loadFrameImage(index);
                    index++;
                }

            }

            for(int i = 0; i < digitImages.length; i++) {
                for(int j = 0; j < digitImages[i].length; j++) {
                    digitImages[i][j] = loadFrameImage(index);
                    index++;
                }

            }

            for(int i = 0; i < fontImages.length; i++) {
                fontImages[i] = loadFrameImage(index);
                index++;
            }

            for(int i = 0; i < arrowImages2.length; i++) {
                arrowImages2[i] = loadFrameImage(index);
                index++;
            }

            for(int i = 0; i < carImageSets.length; i++) {
                for(int j = 0; j < carImageSets[i].length - 1; j++) {
                    for(int k = 0; k < carImageSets[i][j].length; k++) {
                        carImageSets[i][j][k] = loadFrameImage(index);
                        index++;
                    }

                }

                for(int j = carImageSets[i].length - 1; j < carImageSets[i].length; j++) {
                    carImageSets[i][j][0] = loadFrameImage(index);
                    carImageSets[i][j][1] = carImageSets[i][j][0];
                    index++;
                }

            }

            for(int i = 0; i < carImages2.length; i++) {
                carImages2[i] = loadFrameImage(index);
                index++;
            }

            for(int i = 0; i < explosionImages.length; i++) {
                explosionImages[i] = loadFrameImage(index);
                index++;
            }

            cacheBytes[0] = null;
            break;

        case 3:
            bonusIcons = new Image[5];
            int iconIndex = baseIndices[3];
            for(int i = 0; i < bonusIcons.length; i++) {
                bonusIcons[i] = loadFrameImage(iconIndex);
                iconIndex++;
            }

            cacheBytes[3] = null;
            break;
        }
    }

    void loadSounds() {
        sounds = new Sound[8];
        for(int i = 0; i < sounds.length; i++)
            try {
                InputStream in = getClass().getResourceAsStream("data5");
                DataInputStream stream = new DataInputStream(in);
                int offsets[] = {
                    0, 714, 8796, 15286, 19138, 21956, 29408, 34076, 43736
                };
                byte data[] = new byte[offsets[i + 1] - offsets[i]];
                stream.skip(offsets[i] + 1);
                for(int j = 0; j < data.length; j++)
                    data[j] = stream.readByte();

                sounds[i] = new Sound(data, 5);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }

    }

    void loadLevelData() {
        try {
            int offsets[] = {
                0, 1295, 1615, 1948, 2358, 2615, 3059, 3464, 3850, 4148, 
                4782, 5193, 5520, 6010, 6332, 7043, 7524, 7920, 8558
            };
            if(cacheRows[0] == null) {
                InputStream in = getClass().getResourceAsStream("data1");
                DataInputStream stream = new DataInputStream(in);
                cacheRows[0] = new byte[offsets[offsets.length - 1] + 1];
                for(int i = 0; i < cacheRows[0].length; i++)
                    cacheRows[0][i] = stream.readByte();

                stream.close();
            }
            int offset = offsets[crashFlag];
            byte data[] = new byte[offsets[crashFlag + 1] - offsets[crashFlag]];
            System.arraycopy(cacheRows[0], offset + 1, data, 0, data.length);
            int start = 0;
            int cursor[] = {
                start
            };
            releaseArrays();
            boundsB = readShortTable(data, boundsB, cursor);
            colorMap = readShortTable(data, colorMap, cursor);
            barriers = readShortTable(data, barriers, cursor);
            checkpoints = readShortTable(data, checkpoints, cursor);
            bridges = readShortTable(data, bridges, cursor);
            effectData = readShortTable(data, effectData, cursor);
            cornerSegments = readShortTable(data, cornerSegments, cursor);
            obstacles = readShortTable(data, obstacles, cursor);
            carSlots = readShortTable(data, carSlots, cursor);
            lapEvents = readShortTable(data, lapEvents, cursor);
            bonusEvents = readShortTable(data, bonusEvents, cursor);
            obstacleData = readShortTable(data, obstacleData, cursor);
            labels = parseStrings(data, labels, cursor);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    short[][] readShortTable(byte indexBuffer[], short table[][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new short[size][];
        for(int i = 0; i < size; i++) {
            byte len = indexBuffer[cursor[0]];
            cursor[0]++;
            short sub[] = new short[len];
            for(int j = 0; j < len; j++) {
                int low = indexBuffer[cursor[0]];
                cursor[0]++;
                int high = indexBuffer[cursor[0]];
                cursor[0]++;
                high <<= 8;
                short value = (short)(low & 255 | high);
                sub[j] = value;
            }

            table[i] = sub;
        }

        return table;
    }

    int[][] readIntTable(byte indexBuffer[], int table[][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new int[size][];
        for(int i = 0; i < size; i++) {
            byte len = indexBuffer[cursor[0]];
            cursor[0]++;
            int sub[] = new int[len];
            for(int j = 0; j < len; j++) {
                byte first = indexBuffer[cursor[0]];
                cursor[0]++;
                byte second = indexBuffer[cursor[0]];
                cursor[0]++;
                byte third = indexBuffer[cursor[0]];
                cursor[0]++;
                byte fourth = indexBuffer[cursor[0]];
                cursor[0]++;
                // little-endian
                sub[j] = (fourth & 0xff) << 24 | (third & 0xff) << 16 | (second & 0xff) << 8 | first & 0xff;
            }

            table[i] = sub;
        }

        return table;
    }

    byte[][] readByteTable(byte indexBuffer[], byte table[][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new byte[size][];
        for(int i = 0; i < size; i++) {
            byte len = indexBuffer[cursor[0]];
            cursor[0]++;
            byte sub[] = new byte[len];
            for(int j = 0; j < len; j++) {
                byte value = indexBuffer[cursor[0]];
                cursor[0]++;
                sub[j] = value;
            }

            table[i] = sub;
        }

        return table;
    }

    byte[][][] readByte3Table(byte indexBuffer[], byte table[][][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new byte[size][][];
        for(int i = 0; i < size; i++) {
            byte count = indexBuffer[cursor[0]];
            cursor[0]++;
            byte sub[][] = new byte[count][];
            for(int j = 0; j < count; j++) {
                byte len = indexBuffer[cursor[0]];
                cursor[0]++;
                byte sub2[] = new byte[len];
                for(int l = 0; l < len; l++) {
                    byte value = indexBuffer[cursor[0]];
                    cursor[0]++;
                    sub2[l] = value;
                }

                sub[j] = sub2;
            }

            table[i] = sub;
        }

        return table;
    }

    int[][][] readInt3Table(byte indexBuffer[], int table[][][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new int[size][][];
        for(int i = 0; i < size; i++) {
            byte count = indexBuffer[cursor[0]];
            cursor[0]++;
            int sub[][] = new int[count][];
            for(int j = 0; j < count; j++) {
                byte len = indexBuffer[cursor[0]];
                cursor[0]++;
                int sub2[] = new int[len];
                for(int l = 0; l < len; l++) {
                    byte first = indexBuffer[cursor[0]];
                    cursor[0]++;
                    byte second = indexBuffer[cursor[0]];
                    cursor[0]++;
                    byte third = indexBuffer[cursor[0]];
                    cursor[0]++;
                    byte fourth = indexBuffer[cursor[0]];
                    cursor[0]++;
                    // little-endian
                    sub2[l] = (fourth & 0xff) << 24 | (third & 0xff) << 16 | (second & 0xff) << 8 | first & 0xff;
                }

                sub[j] = sub2;
            }

            table[i] = sub;
        }

        return table;
    }

}
