import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RaceCanvas extends FullCanvas implements Runnable {
    byte animPhase;

    int[][] colorTable;
    int[][] colorPairs;

    Image[] backgroundImages;
    Image[] arrowImages1;
    Image[] digitFrames;

    Image[][] sprites = new Image[0][];

    Image[][] trackImages;
    Image[][][] carImageSets;

    short centerX = 88;
    short centerY = 104;

    final byte keyLeft;
    final byte keyRight;
    final byte keyFire;
    final byte keyBack;
    final byte keyUp;

    byte activeSide;

    // Two bits per track: bit 2*i marks the track as available, bit 2*i+1 unlocks its competition mode.
    long unlockBits;
    byte crashFlag;
    byte eventEnabled;

    byte autoMode;
    byte gearLevel;

    int cash;

    String[][] menuItems2;

    final byte keyDown;
    final byte keyStart;
    final byte keyPause;
    final byte keyTune;
    final byte keyConfirm;

    short[][] laneSegments;

    int[][][] heightTable;
    byte[] indices;
    byte[] rawBytes;
    Graphics graphics;

    RacerState settings;

    byte cameraMode;
    short[] animTimers;
    byte boostTimer;
    int countdown = 0;
    int frameCount = 0;
    int bestTime;
    long[] recordTimes;

    short[][] boundsA;
    byte[] byteBuffer;
    Vector menuItems;
    short[][] barriers;
    short[][] obstacleData;

    // Bit set of the keys pressed since the last input check.
    int pressedKeys;
    byte[][][] bonusData;
    short[] bodyY;
    byte frameIndex;
    short[][] dust;
    byte nextState = -1;
    final short[] baseIndices;

    void loadImages2() {
        releaseArrays();
        trackImages = sprites;
        frameCount = 0;
        countdown = 0;
        backgroundImages = null;
        backgroundImages = new Image[27];
        int imageIndex = baseIndices[6];
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = loadFrameImage(imageIndex);
            imageIndex++;
        }
        animPhase = 0;
        byteBuffer = new byte[5];
        nextState = 7;
    }


    void resetViews() {
        handleInput(0);
        drawMenu(0);
    }

    void resetMenu() {
        frameCount = 0;
        countdown = 0;
        activeSide = 0;
        pressedKeys = 0;
        trackImages = sprites;
        loadTrackImages();
        nextState = 9;
    }

    void updateCarMenu() {
        handleMenuInput();
        tickCarMenu();
        drawCarStats();
        drawArrows(3);
    }

    void handleMenuInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if ((k & 0x2800a) != 0) {
            if (eventEnabled == 0) {
                activeSide = --activeSide < 0 ? (byte) 5 : activeSide;
            } else {
                activeSide = (byte) (activeSide + 1 & 1);
            }
        } else if ((k & 0x280014) != 0) {
            if (eventEnabled == 0) {
                activeSide = ++activeSide > 5 ? (byte) 0 : activeSide;
            } else {
                activeSide = (byte) (activeSide + 1 & 1);
            }
        } else if ((k & 0x40460) != 0) {
            nextState = 10;
            cameraMode = activeSide;
        } else if ((k & 0x80) != 0) {
            nextState = 6;
        }
    }

    void tickCarMenu() {
        frameCount++;
        countdown++;
    }

    void drawCarStats() {
        String[] statNames = {
                "top speed",
                "handling",
                "speedup",
                "acceleration"
        };

        String[] speedLabels = {
                "1", "2", "3", "1", "2", "3"
        };

        graphics.setColor(0xFFFFFF);

        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[26 + eventEnabled], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (eventEnabled == 1) {
            if (activeSide == 0) {
                graphics.drawImage(digitFrames[2], 30, 71, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(digitFrames[3], 55, 86, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(backgroundImages[3], 0, 63, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[6 + activeSide], 53, 66, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[1 - activeSide], 11, 44, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(digitFrames[activeSide], 6, 51, Graphics.TOP | Graphics.LEFT);

            String[][] descriptions = {
                    {"with nice handling,you could",
                            "easily wheel it around."},
                    {"having greet horsepower,but",
                            "not easy to handle."},
            };

            for (int i = 0; i < descriptions[activeSide].length; i++) {
                drawText(descriptions[activeSide][i], 1, 148 + 13 * i, Graphics.TOP | Graphics.LEFT, 0, i == 0);
            }
        } else {
            if (activeSide / 3 == 0) {
                graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(backgroundImages[3], 0, 63, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[4 + activeSide / 3], 53, 66, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[1 - activeSide / 3], 11, 44, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(digitFrames[activeSide / 3], 6, 51, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(backgroundImages[3], 0, 119, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[11], 63, 122, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[25], 72, 96, Graphics.TOP | Graphics.LEFT);

            drawText("level " + speedLabels[activeSide - 1 < 0 ? speedLabels.length + activeSide - 1 : activeSide - 1], 70, 86, Graphics.TOP | Graphics.LEFT, 1, false);
            drawText("level " + speedLabels[activeSide], 78, 96, Graphics.TOP | Graphics.LEFT, 0, false);
            drawText("level " + speedLabels[activeSide + 1 >= speedLabels.length ? activeSide + 1 - speedLabels.length : activeSide + 1], 86, 106, Graphics.TOP | Graphics.LEFT, 1, false);

            byte[][] statLevels = {
                    {3, 5, 3, 2},
                    {4, 8, 5, 3},
                    {5, 10, 6, 4},
                    {5, 3, 2, 3},
                    {8, 4, 3, 4},
                    {10, 5, 4, 5}
            };

            for (int i = 0; i < statNames.length; i++) {
                graphics.setColor(0xFFFFFF);
                drawText(statNames[i], 7 + i % 2 * 92, 142 + i / 2 * 25, Graphics.TOP | Graphics.LEFT, 0, false);
                drawMeter(statLevels[activeSide][i], 10, 19 + i % 2 * 92, 150 + i / 2 * 25, 3);
            }
        }
    }

    void loadRecords() {
        activeSide = cameraMode;
        activeSide = eventEnabled == 1 ? activeSide : (byte) (activeSide / 3);

        trackImages = sprites;

        this.indices = new byte[4];
        rawBytes = new byte[4];

        menuItems2 = null;
        crashFlag = 0;
        frameCount = 0;
        countdown = 0;
        pressedKeys = 0;

        recordTimes = new long[2];

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("RaceInf", true);

            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                DataOutputStream dos1 = new DataOutputStream(baos1);
                dos1.writeLong(1L);
                store.addRecord(baos1.toByteArray(), 0, baos1.toByteArray().length);
                dos1.close();

                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(baos2);
                dos2.writeLong(1L);
                store.addRecord(baos2.toByteArray(), 0, baos2.toByteArray().length);
                dos2.close();
            }

            if (eventEnabled == 1) {
                ByteArrayInputStream bais1 = new ByteArrayInputStream(store.getRecord(activeSide + 1));
                DataInputStream dis = new DataInputStream(bais1);
                unlockBits = dis.readLong();
                dis.close();
            }

            for (int i = 0; i < 2; i++) {
                ByteArrayInputStream bais2 = new ByteArrayInputStream(store.getRecord(i + 1));
                DataInputStream dis = new DataInputStream(bais2);
                recordTimes[i] = dis.readLong();
                dis.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (eventEnabled == 1) {
            try {
                store = RecordStore.openRecordStore("myInf", true);

                if (store.getNumRecords() == 0) {
                    ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                    DataOutputStream dos1 = new DataOutputStream(baos1);
                    dos1.writeInt(0);
                    dos1.writeByte(0);
                    dos1.writeByte(0);
                    dos1.writeByte(0);
                    dos1.writeByte(0);
                    store.addRecord(baos1.toByteArray(), 0, baos1.toByteArray().length);
                    dos1.close();

                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    DataOutputStream dos2 = new DataOutputStream(baos2);
                    dos2.writeInt(0);
                    dos2.writeByte(0);
                    dos2.writeByte(0);
                    dos2.writeByte(0);
                    dos2.writeByte(0);
                    store.addRecord(baos2.toByteArray(), 0, baos2.toByteArray().length);
                    dos2.close();
                }

                ByteArrayInputStream bais1 = new ByteArrayInputStream(store.getRecord(activeSide + 1));
                DataInputStream dis = new DataInputStream(bais1);
                cash = dis.readInt();

                rawBytes[0] = indices[0] = dis.readByte();
                rawBytes[1] = indices[1] = dis.readByte();
                rawBytes[2] = indices[2] = dis.readByte();
                rawBytes[3] = indices[3] = dis.readByte();

                dis.close();
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long unlocks = unlockBits;
        for (int i = 0; i < 18; i++) {
            if ((unlocks >> (i << 1)) == 0b01) {
                crashFlag = (byte) i;
                break;
            }
        }

        if (eventEnabled == 0) {
            boolean completedAny = (recordTimes[0] == 0x0000001FFFFFFFFFL) | (recordTimes[1] == 0x0000001FFFFFFFFFL);
            unlockBits = completedAny ? 0x0000001FFFFFFFFCL : 0x000000001FFFFFFCL;
            crashFlag = 1;
            cash = 0;
            byte mask = (byte) (((cameraMode >= 3 ? cameraMode - 3 : cameraMode) << 2) + 1);
            indices[3] = (indices[2] = (indices[1] = (indices[0] = mask)));
        }

        nextState = 11;
    }

    void updateTrackMenu() {
        handleTrackInput();
        tickTrackMenu();
        drawTrackMenu();
        drawArrows(3);
    }

    void handleTrackInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if ((k & 0x40460) != 0) {
            if ((unlockBits & (1L << (crashFlag * 2))) != 0) {
                if (eventEnabled == 1 && crashFlag != 0) {
                    nextState = 14;
                } else {
                    autoMode = 1;
                    nextState = 16;
                }
            } else {
                countdown = 1;
            }
        } else if ((k & 0x80) != 0) {
            nextState = 8;
        } else if ((k & 0x10000) != 0 && eventEnabled == 1) {
            nextState = 12;
        } else if ((k & 0x20008) != 0) {
            crashFlag = --crashFlag < 0 ? (byte) (crashFlag + 18) : crashFlag;
        } else if ((k & 0x80010) != 0) {
            crashFlag = ++crashFlag > 17 ? (byte) (crashFlag - 18) : crashFlag;
        } else if ((k & 0x8002) != 0) {
            crashFlag = (crashFlag -= 2) < 0 ? (byte) (crashFlag + 18) : crashFlag;
        } else if ((k & 0x200004) != 0) {
            crashFlag = (crashFlag += 2) > 17 ? (byte) (crashFlag - 18) : crashFlag;
        }
    }

    void tickTrackMenu() {
        if (countdown > 0) {
            countdown++;
            if (countdown > 15) {
                countdown = 0;
            }
        }

        frameCount++;
    }

    void drawTrackMenu() {
        String[] levelLabels = {
                "tutorial",
                "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17"
        };

        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[28], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (activeSide == 0) {
            graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(digitFrames[9], 7, 46, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < levelLabels.length; i++) {
            if (crashFlag == i && frameCount % 2 == 0 || crashFlag != i) {
                drawText(
                        (i != 0 ? (eventEnabled == 0 ? "track" : "mission") : "") + levelLabels[i],
                        23 + 75 * (i % 2),
                        70 + i / 2 * 10,
                        Graphics.TOP | Graphics.LEFT,
                        ((unlockBits & (1L << (i * 2))) != 0 ? 0 : 1),
                        false);
            }
        }

        graphics.drawImage(digitFrames[25], 15 + 75 * (crashFlag % 2), 70 + crashFlag / 2 * 10, Graphics.TOP | Graphics.LEFT);

        if (eventEnabled == 1) {
            drawText("key 3 to improve your turck.", 1, 176, Graphics.TOP | Graphics.LEFT, 0, true);
        }

        if (countdown > 0) {
            if (countdown >= 5) {
                graphics.setColor(colorTable[0][1]);
                graphics.fillRect(centerX - 50, centerY - 20, 100, 40);

                String[] messageLines = {"this track ", "isn't available"};
                for (int i = 0; i < messageLines.length; i++) {
                    drawText(messageLines[i], centerX - 42, centerY - 6 + i * 9, Graphics.TOP | Graphics.LEFT, 0, i == 0);
                }
            } else {
                graphics.setColor(colorTable[0][1]);
                graphics.fillRect(centerX - 8 * countdown, centerY - 4 * countdown, 16 * countdown, 8 * countdown);
            }
        }
    }

    void loadTimes() {
        frameCount = 0;
        countdown = 0;
        autoMode = 0;
        pressedKeys = 0;

        try {
            RecordStore store = null;

            store = RecordStore.openRecordStore("TimeInf", true);

            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 17; i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(300000);
                    store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                    dos.close();
                }
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(crashFlag));
            DataInputStream dis = new DataInputStream(bais);
            bestTime = dis.readInt();
            dis.close();

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        menuItems2 = loadStringSegment(2, menuItems2);

        nextState = 15;
    }

    void updateModeMenu() {
        handleModeInput();
        tickModeMenu();
        drawModeMenu();
        drawArrows(3);
    }

    void handleModeInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if ((k & 0x40460) != 0) {
            if (autoMode == 0 | (autoMode == 1 && (unlockBits & 1L << (crashFlag * 2 + 1)) != 0)) {
                nextState = 16;
            } else {
                countdown = 10;
            }
        } else if ((k & 0x80) != 0) {
            nextState = 10;
        } else if ((k & 0x2a801e) != 0) {
            autoMode = (byte) (autoMode + 1 & 1);

            if (autoMode == 0) {
                frameCount = 0;
            } else {
                countdown = 0;
            }
        }
    }

    void tickModeMenu() {
        frameCount++;
        if (87 + menuItems2[crashFlag - 1].length * 14 - frameCount < 30) {
            frameCount = 0;
        }

        if (countdown > 0) {
            countdown--;
        }
    }

    void drawModeMenu() {
        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[28], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (activeSide == 0) {
            graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(digitFrames[8], 15, 46, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[25], 37, 71 + 10 * autoMode, Graphics.TOP | Graphics.LEFT);

        String[] modeLabels = {"mission mode", "competition mode"};
        drawText(modeLabels[0], 43, 71, Graphics.TOP | Graphics.LEFT, autoMode == 0 ? 0 : 1, false);
        drawText(modeLabels[1], 43, 81, Graphics.TOP | Graphics.LEFT, autoMode == 1 ? 0 : 1, false);

        if (autoMode == 0) {
            for (int i = 0; i < menuItems2[crashFlag - 1].length; i++) {
                drawText(menuItems2[crashFlag - 1][i], 25, 103 + i * 9, Graphics.TOP | Graphics.LEFT, 0, i == 0);
            }
        } else {
            drawText("best time：" + formatTime(bestTime), 33, 140, Graphics.TOP | Graphics.LEFT, 0, true);

            if (countdown > 0 && (countdown & 1) == 0) {
                drawText("not available!", 33, 154, Graphics.TOP | Graphics.LEFT, 0, true);
            }
        }
    }

    void enterRace() {
        countdown = frameCount = 0;
        pressedKeys = 0;
        nextState = 13;
    }


    void updateTuneMenu() {
        handleTuneInput();
        onIdle2();
        drawTuneMenu();
        drawArrows(3);
    }

    void handleTuneInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if (countdown == 0) {
            if ((k & 0x80) != 0) {
                nextState = 10;
            } else if ((k & 0x8002) != 0 && frameCount > 0) {
                frameCount--;
            } else if ((k & 0x200004) != 0 && frameCount < 3) {
                frameCount++;
            } else if ((k & 0x80010) != 0) {
                if (cash >= laneSegments[frameCount][indices[frameCount]] && indices[frameCount] < 9) {
                    cash -= laneSegments[0][indices[frameCount]];
                    indices[frameCount]++;
                }
            } else if ((k & 0x20008) != 0) {
                if (indices[frameCount] > rawBytes[frameCount]) {
                    indices[frameCount]--;

                    cash += laneSegments[0][indices[frameCount]];
                }
            } else if ((k & 0x40460) != 0) {
                int i = 0;

                while (i < indices.length && indices[i] == rawBytes[i]) {
                    i++;
                }

                if (i == indices.length) {
                    nextState = 10;
                } else {
                    countdown = 1;
                }
            }
        } else if ((k & 0x40460) != 0) {
            RecordStore store;

            try {
                store = RecordStore.openRecordStore("myInf", false);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeInt(cash);
                dos.writeByte(indices[0]);
                dos.writeByte(indices[1]);
                dos.writeByte(indices[2]);
                dos.writeByte(indices[3]);

                store.setRecord(activeSide + 1, baos.toByteArray(), 0, baos.toByteArray().length);
                dos.close();
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }

            nextState = 10;
        } else if ((k & 0x80) != 0) {
            countdown = 0;
        }
    }

    void onIdle2() {
    }

    void drawTuneMenu() {
        String[] statLabels = {
                "top speed",
                "handling",
                "speedup",
                "acceleration"
        };

        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[29], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (activeSide == 0) {
            graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(backgroundImages[3], 0, 63, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[10], 53, 66, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(digitFrames[activeSide], 6, 51, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[16], 15, 94, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < statLabels.length; i++) {
            drawText(statLabels[i], 14, 97 + i * 18, Graphics.TOP | Graphics.LEFT, 0, false);
            drawMeter(indices[i] + 1, 10, 94, 97 + i * 18, 5);
        }

        graphics.drawImage(digitFrames[25], 7, 97 + frameCount * 18, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[19], 72, 84, Graphics.TOP | Graphics.LEFT);

        drawText(cash + "", 85, 84, Graphics.TOP | Graphics.LEFT, 0, false);

        graphics.setColor(0xFFFFFF);

        if (countdown == 0) {
            drawText("improve " + statLabels[frameCount] + ": " + laneSegments[frameCount][indices[frameCount]], 4, 177, Graphics.TOP | Graphics.LEFT, 0, true);
        } else {
            drawText("are you sure?", 41, 177, Graphics.TOP | Graphics.LEFT, 0, true);
        }
    }

    void resetTuneMenu() {
        menuItems2 = null;
        releaseArrays();
        frameCount = 0;
        countdown = 0;
        pressedKeys = 0;
        trackImages = sprites;
        trackImages = new Image[10][3];
        nextState = 17;
    }
}
