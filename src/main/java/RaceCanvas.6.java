import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RaceCanvas extends FullCanvas implements Runnable {
   Image[][][] imageBanks;
   Image[][] noImages = new Image[0][];
   Sound[] sounds;
   final byte rowCount;
   final byte colCount2;
   final byte nWayPoints;
   final byte maxLaps;
   final byte edgeWidth;
   final byte nSegments;
   final byte steerRange;
   final byte BONUS_TIME;
   final byte LAP_TIMING;
   byte[][] segmentSize;
   byte[] flagBytes = new byte[23];
   long unlockBits;
   int bestTime;
   long[] recordTimes;
   byte activeSide;
   byte nextState = -1;
   byte gameState;
   byte gameMode;
   byte cameraMode;
   int keyBits;
   int heldKeys;
   int frameCount = 0;
   int countdown = 0;
   short speed;
   short distance;
   short carX;
   short baseY;
   byte boostTimer;
   byte pauseTimer;
   byte skidFrames;
   byte gearLevel;
   short screenWidth = 176;
   short screenHeight = 208;
   byte rivalBoost;
   int cash;
   int roundScore;
   int[] bonusValues;
   int gameTimer;
   Graphics graphics;
   short[][] carSlots;
   int[][][] playerStats;
   int[][] palette;
   boolean finished2;
   boolean paused;
   RacerState settings;
   int counterA;
   byte[] indices;
   byte crashFlag;
   byte eventEnabled;
   short[][] laneData;
   short[][] colorMap;
   byte[][] laneTable;
   short[][] checkpoints;
   short[][] lapEvents;
   short[][] obstacleData;
   byte crashTimer;
   byte effectPhase;
   short effectTimer;
   short[][] bonusEvents;
   byte hudState;
   
   int[] limits;
   byte autoMode;

   int[][][][] edgeCoords;
   boolean crashed;
   int[][][] collisionBox;
   Image[] carImages;
   Image[] backgroundImages;
   short[][] obstacleGfx;
   
   Image[][] trackImages;
   Image[][] digitImages;
   Image[] digitFrames;
   byte[][][] bonusData;
   int[][] colorPairs;
   int frameParity;
   boolean[] activeFlags;

   void drawSkyGradient() {
      int segmentIndex = this.distance / this.segmentSize[0][0];

      for (int row = 14; row >= 0; --row) {
         if (this.carSlots[0][0] == 0 && this.frameParity == 1) {
            this.graphics.setColor(this.palette[5][row / 3]);
         } else {
            this.graphics.setColor(this.palette[lookupSpan(segmentIndex + row, this.colorMap, 0)][row / 3]);
         }

         this.graphics.fillRect(0, this.playerStats[1][row][3], this.screenWidth, this.playerStats[1][row][0] - this.playerStats[1][row][3]);
      }

   }
   void drawRoadEdges() {
       int segmentIndex = this.distance / this.segmentSize[0][0];
       for (int x = 14; x >= 0; --x) {
           int[] lx = { playerStats[0][x][0] - (5 - x/3), playerStats[0][x][0], playerStats[0][x][3], playerStats[0][x][3] - (5 - x/3) };
           int[] rx = { playerStats[0][x][1], playerStats[0][x][1] + (5 - x/3), playerStats[0][x][2] + (5 - x/3), playerStats[0][x][2] };
           int[] ey = { playerStats[1][x][0], playerStats[1][x][1], playerStats[1][x][2], playerStats[1][x][3] };
           fillTrianglePair(lx, ey, palette[lookupSpan(segmentIndex + x, colorMap, 0)][5]);
           fillTrianglePair(rx, ey, palette[lookupSpan(segmentIndex + x, colorMap, 0)][5]);
       }
   }
   void drawPickups() {
      if (this.lapEvents.length != 0) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.lapEvents.length; ++i) {
            int row = this.lapEvents[i][0] - segmentIndex;
            if (row >= 0 && row < 12) {
               if (this.lapEvents[i][2] != 0) {
                  if (this.lapEvents[i][1] == -1) {
                    graphics.drawImage(this.digitImages[this.lapEvents[i][3]][row / 3], this.playerStats[0][row][3] + (this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2), this.playerStats[1][row][3], 17);
                  } else {
                    graphics.drawImage(this.digitImages[this.lapEvents[i][3]][row / 3], this.playerStats[0][row][2] - (this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2), this.playerStats[1][row][3], 17);
                  }
               }
            } else if (row >= 12 && row < 15) {
               // far away pickups are drawn as small dots
               this.graphics.setColor(this.colorPairs[0][0]);
               if (this.lapEvents[i][1] == -1) {
                  this.graphics.fillRect(this.playerStats[0][row][3] + ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) - 2), this.playerStats[1][row][3], 4, 4);
               } else {
                  this.graphics.fillRect(this.playerStats[0][row][2] - ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) + 2), this.playerStats[1][row][3], 4, 4);
               }
            }
         }

      }
   }

   void collectPickups() {
      if (this.lapEvents.length != 0 && !this.finished2 && !this.crashed && !this.paused && this.crashTimer == 0) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.lapEvents.length; ++i) {
            if (this.lapEvents[i][0] >= segmentIndex && this.lapEvents[i][0] < segmentIndex + 3 && this.lapEvents[i][2] != 0 && this.hitTestSpriteRight(this.lapEvents[i])) {
               if (this.lapEvents[i][3] != 2) {
                  this.lapEvents[i][2] = 0;
               }

               this.applyPickup(this.lapEvents[i]);
            }
         }
      }

      this.tickEffects();
   }

   // the effect depends on the pickup type stored in pickup[3]
   void applyPickup(short[] pickup) {
      switch(pickup[3]) {
      case 0:
         this.effectPhase = 1;
         this.effectTimer = 80;
         break;
      case 1:
         this.effectPhase = 2;
         this.effectTimer = 30;
         if (this.speed <= this.limits[0] >> 1 && this.boostTimer == 0 && this.gameMode == 1) {
            this.boostTimer = 100;
            this.pauseTimer = 0;
         }

         this.speed = (short)this.limits[0];
         this.gameState = 9;
         break;
      case 2:
         if (this.effectPhase != 2 && this.speed > 50) {
            this.speed -= 10;
            if (this.clampSpeed()) {
               this.crashTimer = 10;
            }
         }
         break;
      case 3:
         if (this.effectPhase != 2) {
            this.speed = (short)(this.speed >> 1);
         }

         this.adjustSteeringRight(0);
         break;
      case 4:
         if (this.autoMode == 0 && this.obstacleData[this.hudState * 3].length != 0 && !this.crashed) {
            this.obstacleData[this.hudState * 3][2] += 60;
         }
         break;
      default:
         break;
      }

      this.advanceTutorial(6 + 2 * pickup[3]);
   }

   void adjustSteeringRight(int mode) {
      if (this.pauseTimer == 0 && this.gameMode == 1) {
         this.boostTimer = 0;
         this.pauseTimer = 50;
      } else if (this.gameMode == 0 && this.baseY == this.screenHeight - 10 && mode == 1) {
         this.baseY = (short)(this.baseY + 5);
      }

   }

   void adjustSteeringLeft() {
      if (this.boostTimer == 0 && this.gameMode == 1) {
         this.boostTimer = 50;
         this.pauseTimer = 0;
      } else if (this.gameMode == 0 && this.baseY == this.screenHeight - 10) {
         this.baseY = (short)(this.baseY - 5);
      }

   }

   void drawHazards() {
      if (this.bonusEvents.length != 0) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.bonusEvents.length; ++i) {
            if (this.bonusEvents[i][0] >= segmentIndex && this.bonusEvents[i][0] < segmentIndex + 15) {
               int halfWidth = 15 - (this.bonusEvents[i][0] - segmentIndex);
               int row = this.bonusEvents[i][0] - segmentIndex;
               this.graphics.setColor(this.colorPairs[1][0]);
               if (this.bonusEvents[i][2] != 0) {
                  if (this.bonusEvents[i][1] == -1) {
                     this.graphics.fillRect(this.playerStats[0][row][3] + ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) - halfWidth), this.playerStats[1][row][3], halfWidth << 1, this.playerStats[1][row][0] - this.playerStats[1][row][3]);
                  } else {
                     this.graphics.fillRect(this.playerStats[0][row][2] - ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) + halfWidth), this.playerStats[1][row][3], halfWidth << 1, this.playerStats[1][row][0] - this.playerStats[1][row][3]);
                  }
               }
            }
         }

      }
   }

   void updateHazards() {
      if (this.bonusEvents.length != 0 && !this.crashed) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.bonusEvents.length; ++i) {
            if (this.bonusEvents[i][0] >= segmentIndex && this.bonusEvents[i][0] < segmentIndex + 3 && this.bonusEvents[i][2] != 0 && this.hitTestSpriteLeft(this.bonusEvents[i])) {
               this.bonusEvents[i][2] = 0;
               this.advanceTutorial(16);
            }
         }

         if (this.crashFlag != 0 && this.obstacleData[this.hudState * 3 + 2].length != 0) {
            int passed = 0;
            int cleared = 0;
            short start = 0;
            if (this.hudState != 0) {
               for (int stage = this.hudState - 1; stage >= 0; --stage) {
                  if (this.obstacleData[stage * 3 + 2].length != 0) {
                     start = this.obstacleData[stage * 3 + 2][4];
                     break;
                  }
               }
            } else {
               start = 0;
            }

            // count the events already passed and how many of them were hit
            for (int j = start; j < this.bonusEvents.length && this.bonusEvents[j][0] < segmentIndex; ++j) {
               ++passed;
               if (this.bonusEvents[j][2] == 0) {
                  ++cleared;
               }
            }

            this.obstacleData[this.hudState * 3 + 2][0] = (short)(passed - cleared);
            this.obstacleData[this.hudState * 3 + 2][2] = (short)cleared;
         }

      }
   }

   void drawMeter(int value, int max, int x, int y, int scale) {
      this.graphics.drawImage(this.digitFrames[23], x, y, 16 | 4);

      int step;
      for (step = 0; step < max * scale / 2; ++step) {
         this.graphics.drawImage(this.digitFrames[20], x + 8 + step * 2, y, 16 | 4);
      }

      for (step = 0; step < max * scale; ++step) {
         if (step < value * scale) {
            this.graphics.drawImage(this.digitFrames[22], x + 8 + step, y + 3, 16 | 4);
         } else {
            this.graphics.drawImage(this.digitFrames[21], x + 8 + step, y + 3, 16 | 4);
         }
      }

      this.graphics.drawImage(this.digitFrames[24], x + scale * max + 8, y, 16 | 4);
   }

   // formats milliseconds as "00:mm:ss"
   String formatTime(int millis) {
      if (millis >= 3600000) {
         millis = -4481;
      }

      int minutes = millis / '\uea60';
      int seconds = millis % '\uea60' / 1000;
      String prefix = minutes < 10 ? "00:0" + minutes + ":" : "00:" + minutes + ":";
      String text = seconds < 10 ? prefix + "0" + seconds : prefix + "" + seconds;

      return text;
   }

   void updateGame() {
      if (this.gameState != 0) {
         if (this.autoMode == 1) {
            this.checkFinish();
         } else if (!this.paused && !this.crashed) {
            this.decrementCount();
            this.checkGameOver();
            this.advanceStage();
         } else if (this.gameState == 1) {
            if (this.paused) {
               this.nextState = 21;
            }

            if (this.crashed) {
               this.nextState = 25;
            }
         }

      }
   }

   void startRaceMenu() {
      this.keyBits = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.paused = false;
      this.releaseArrays();
      this.trackImages = this.noImages;
      this.nextState = 22;
   }

   void handleInput() {
      int keys = this.keyBits;
      int curkeys = this.keyBits | this.heldKeys;
      this.keyBits = 0;
      this.handleMenuKeys(keys, curkeys);
      this.onIdle();
      this.drawRetryMenu();
      this.drawArrows(1);
   }

   void handleMenuKeys(int pressed, int held) {
      if ((pressed & 0x40460) != 0) {
         if (this.frameCount == 0) {
            this.nextState = 16;
         } else {
            this.nextState = 10;
         }
      } else if ((pressed & 0x208006) != 0) {
         // toggle between the two menu entries
         this.frameCount = (short)(this.frameCount + 1 & 1);
      }

   }

   void onIdle() {
   }

   void drawRetryMenu() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      this.graphics.drawImage(this.digitFrames[31], 30, 16, 16 | 1);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      this.graphics.drawImage(this.backgroundImages[3], 0, 63, 16 | 4);
      this.graphics.drawImage(this.digitFrames[13], 53, 66, 16 | 4);
      this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
      this.graphics.drawImage(this.digitFrames[25], 18, 110 + 10 * this.frameCount, 16 | 4);
      String[] entries = new String[]{"try again?", "back to tracks selection!"};
      this.drawText(entries[0], 24, 110, 16 | 4, this.frameCount == 0 ? 0 : 1, false);
      this.drawText(entries[1], 24, 120, 16 | 4, this.frameCount == 1 ? 0 : 1, false);
   }

   void startSaveScreen() {
      this.keyBits = 0;
      this.frameCount = 0;
      this.countdown = 1;
      this.crashed = false;
      this.releaseArrays();
      this.trackImages = this.noImages;
      this.nextState = 26;
   }

   void updateSaveScreen() {
      int keys = this.keyBits;
      int curkeys = this.keyBits | this.heldKeys;
      this.keyBits = 0;
      this.handleSaveKeys(keys, curkeys);
      this.saveRecords();
      this.drawTotalsScreen();
   }

   void handleSaveKeys(int pressed, int held) {
      if (this.countdown == 0 && (pressed & 0x40460) != 0) {
         if (this.crashFlag == 17) {
            if (this.recordTimes[this.activeSide] == 137438953471L) {
               this.nextState = 10;
            } else {
               this.nextState = 30;
            }
         } else {
            this.nextState = 10;
         }
      }

   }

   // one step per frame: compute the awards, save the profile, save the progress, then move the points into the cash
   void saveRecords() {
      if (this.countdown == 1) {
         if (this.frameCount == 0) {
            this.roundScore = this.laneData[(int)(this.unlockBits >> this.crashFlag * 2 + 1 & 1L)][this.crashFlag - 1];
            short[] weights = new short[]{100, 100, 50, 100};
            int total = 0;

            for (int i = 0; i < weights.length; ++i) {
               total += weights[i] * this.bonusValues[i];
            }

            this.bonusValues[0] = total;
            this.unlockBits |= (1L << this.crashFlag * 2 + 1) + (1L << this.crashFlag * 2 + 2);
         } else if (this.frameCount == 1) {
            try {
               RecordStore store = RecordStore.openRecordStore("myInf", false);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(stream);
               out.writeInt(this.cash + this.roundScore + this.bonusValues[0]);
               out.writeByte(this.indices[0]);
               out.writeByte(this.indices[1]);
               out.writeByte(this.indices[2]);
               out.writeByte(this.indices[3]);
               store.setRecord(this.activeSide + 1, stream.toByteArray(), 0, stream.toByteArray().length);
               out.close();
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if (this.frameCount == 2) {
            DataOutputStream out = null;

            try {
               RecordStore store = RecordStore.openRecordStore("RaceInf", false);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               out = new DataOutputStream(stream);
               out.writeLong(this.unlockBits);
               store.setRecord(this.activeSide + 1, stream.toByteArray(), 0, stream.toByteArray().length);
               out.close();
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if (this.frameCount >= 20) {
            if (this.roundScore >= 50) {
               this.roundScore -= 50;
               this.cash += 50;
            } else if (this.bonusValues[0] >= 50) {
               this.bonusValues[0] -= 50;
               this.cash += 50;
            } else {
               this.countdown = 0;
            }
         }

         ++this.frameCount;
      }

   }

   void drawTotalsScreen() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      this.graphics.drawImage(this.digitFrames[30], 30, 16, 16 | 1);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      this.graphics.drawImage(this.backgroundImages[3], 0, 63, 16 | 4);
      this.graphics.drawImage(this.digitFrames[14], 53, 66, 16 | 4);
      this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
      this.graphics.drawImage(this.digitFrames[17], 18, 94, 16 | 4);
      String[] labels = new String[]{"total", "awards", "bonus"};
      this.graphics.setColor(16777215);

      int i;
      for (i = 0; i < labels.length; ++i) {
         this.drawText(labels[i], 17, 97 + i * 19, 16 | 4, 0, false);
         this.graphics.drawImage(this.digitFrames[19], 72, 98 + i * 18, 16 | 4);
      }

      this.drawText("" + this.cash, 85, 98, 16 | 4, 0, false);
      this.drawText("" + this.roundScore, 85, 116, 16 | 4, 0, false);
      this.drawText("" + this.bonusValues[0], 85, 134, 16 | 4, 0, false);
      if (this.countdown == 0) {
         this.drawArrows(1);
      }

   }

   void resetSession() {
      this.keyBits = 0;
      this.heldKeys = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.nextState = 31;
   }

   void updateEndScreen() {
      int keys = this.keyBits;
      int curkeys = this.keyBits | this.heldKeys;
      this.keyBits = 0;
      this.handleEndKeys(keys, curkeys);
      this.onEndScreen();
      this.drawEndScreen();
   }

   void handleEndKeys(int pressed, int held) {
      if ((pressed & 0x40460) != 0) {
         this.nextState = 6;
      }

   }

   void onEndScreen() {
   }

   void drawEndScreen() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      String[] lines = new String[]{"congratulations!", "", "thanks for your playing", "", "presented by:orbit"};

      for (int i = 0; i < lines.length; ++i) {
         this.drawText(lines[i], 20, 56 + 16 * i, 16 | 4, 0, true);
      }

      this.drawArrows(1);
   }

   void checkFinish() {
      if (this.settings != null && !this.settings.isFinished() && this.settings.getSegment() >= this.checkpoints[this.checkpoints.length - 1][0]) {
         this.settings.finish();
         this.resetAnimTimer(1);
      }

      if (!this.finished2 && this.distance > this.checkpoints[this.checkpoints.length - 1][0] * 20 + 30 * this.gameMode && this.crashFlag != 0) {
         this.finished2 = true;
         this.playSound(6);
         this.counterA = this.frameCount * 100;
         this.gameState = 5;
         this.resetAnimTimer(0);
         this.effectPhase = 0;
      } else if (this.finished2 && this.gameState == 1) {
         this.nextState = 23;
      }

   }

   void startRaceSession() {
      this.keyBits = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.finished2 = false;
      this.releaseArrays();
      this.trackImages = this.noImages;
      if (this.crashFlag != 0) {
         this.nextState = 24;
      } else {
         this.unlockBits |= (1L << this.crashFlag * 2 + 1) + (1L << this.crashFlag * 2 + 2);
         DataOutputStream out = null;

         try {
            RecordStore store = RecordStore.openRecordStore("RaceInf", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            out = new DataOutputStream(stream);
            out.writeLong(this.unlockBits);
            store.setRecord(this.activeSide + 1, stream.toByteArray(), 0, stream.toByteArray().length);
            out.close();
            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.nextState = 10;
      }

   }

   void updateTimeScreen() {
      int keys = this.keyBits;
      int curkeys = this.keyBits | this.heldKeys;
      this.keyBits = 0;
      this.handleTimeKeys(keys, curkeys);
      this.saveLapTime();
      this.drawTimeScreen();
      this.drawArrows(1);
   }

   void handleTimeKeys(int pressed, int held) {
      if ((pressed & 0x40460) != 0) {
         this.nextState = 10;
      }

   }

   void saveLapTime() {
      if (this.frameCount == 0) {
         if (this.counterA < this.bestTime && this.eventEnabled == 1 && this.crashFlag != 0) {
            DataOutputStream out = null;

            try {
               RecordStore store = RecordStore.openRecordStore("TimeInf", false);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               out = new DataOutputStream(stream);
               out.writeInt(this.counterA);
               store.setRecord(this.crashFlag, stream.toByteArray(), 0, stream.toByteArray().length);
               out.close();
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         ++this.frameCount;
      }

   }

   void drawTimeScreen() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      this.graphics.drawImage(this.digitFrames[32], 30, 16, 16 | 1);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      this.graphics.drawImage(this.backgroundImages[3], 0, 63, 16 | 4);
      this.graphics.drawImage(this.digitFrames[15], 53, 66, 16 | 4);
      if (this.eventEnabled == 1) {
         this.graphics.drawImage(this.backgroundImages[3], 0, 121, 16 | 4);
         this.graphics.drawImage(this.digitFrames[12], 32, 124, 16 | 4);
         if (this.counterA < this.bestTime) {
            this.graphics.drawImage(this.digitFrames[18], 11, 46, 16 | 4);
         } else {
            this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
         }

         this.graphics.drawImage(this.digitFrames[18], 11, 144, 16 | 4);
         this.drawText("time: " + this.formatTime(this.bestTime), 61, 156, 16 | 4, 0, false);
         this.drawText("time: " + this.formatTime(this.counterA), 61, 95, 16 | 4, 0, false);
      } else {
         this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
         this.drawText("time: " + this.formatTime(this.counterA), 61, 95, 16 | 4, 0, false);
      }

   }

   void tickEffects() {
      if (this.effectPhase == 1) {
         --this.effectTimer;
         if (this.effectTimer == 0) {
            if (this.speed > this.limits[0]) {
               this.speed = (short)this.limits[0];
            }

            this.effectPhase = 0;
         }
      }

      if (this.effectPhase == 2) {
         --this.effectTimer;
         if (this.effectTimer == 0) {
            this.effectPhase = 0;
         }
      }

   }

}
