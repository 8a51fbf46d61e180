import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable{
	Image[][][] frameImages;
	Image[][] sprites = new Image[0][];
	byte animPhase;
	byte[] byteBuffer;
	boolean[] enabledFlags;
	int pressedKeys;
	int heldKeys;
	byte[] flagBytes = new byte[23];
	short screenWidth = 176;
	short screenHeight = 208;
	short centerX = 88;
	short centerY = 104;
	Display display;
	Graphics graphics;
	byte nextState = -1;
	int frameCount = 0;
	int countdown = 0;
	final byte cellHeight;
	final byte lapCount;
	final byte maxSpeedStep;
	final byte pitchStep;
	final byte maxLaps;
	final byte edgeWidth;
	final byte driftStep;
	final byte brakeStep;
	final byte mode;
	final int maskRight;
	final int laneCount2;
	short[][] laneEdges;
	byte[][] segmentSize;
	long unlockBits;
	byte crashFlag;
	short speed;
	short distance;
	short carX;
	short baseY;
	byte activeSide;
	byte frameIndex;
	byte gameState;
	byte gameMode;
	byte penaltyTimer;
	byte boostTimer2;
	byte skidFrames;
	byte boostTimer;
	byte pauseTimer;
	byte crashState;
	byte gearLevel;
	short[] bodyY;
	byte[][][] carSprites;
	byte crashTimer;
	final byte bonusStep;
	final byte tileCount;
	final byte trackStep;
	int roundScore;
	int[] bonusValues;
	short[][] boundsA;
	int[][][] distanceTable;
	short[][] boundsB;
	int[][] indexTable;
	short[][] colorMap;
	short[][] checkpoints;
	short[][] bridges;
	int[][][] playerStats;
	int cursorX;
	int cursorY;
	int[][][] lineQuads;
	boolean[] activeFlags;
	int[][][][] laneTimes;
	short[][] cornerSegments;
	short firstSegment;
	int[][] gearRatios;
	boolean[] carOnScreen;
	short highlightIndex;
	short[][] carSlots;
	int lastSegment;
	int frameParity;
	TrackCell[][] cellObjects;
	Image[][] trackImages;
	short[][][] anchorOffsets;
	Image[][] digitImages;
	Image[] digitFrames;
	Image[] iconImages;
	short[][] dialogData;
	Image[] countdownFrames;
	RaceSettings settings;
	boolean finished2;
	boolean paused;
	boolean crashed;
	int counterA;
	byte effectPhase;
	short effectTimer;
	final short limitB;
	final short limitC;
	byte hudState;
	String[][] labels;
	byte[][] cacheBytes;
	final short[] baseIndices;
	int[] limits;

	void prepareTiles(){
		switch(frameCount){
			case 0:
				if(frameImages==null){
					frameImages = new Image[2][10][3];
					for(int bufferIdx=0; bufferIdx<frameImages.length; bufferIdx++){//frameImages.length==2
						int imageIndex = baseIndices[2]; 
						for(int row=0; row<trackImages.length-8; row++){
							for(int col=0; col<trackImages[row].length; col++){
								frameImages[bufferIdx][row][col] = loadFrameImage(imageIndex++); 
							}
						}
						imageIndex = baseIndices[2]+6*(2-bufferIdx);
						for(int col=0; col<trackImages[2].length; col++){
							frameImages[bufferIdx][2][col] = loadFrameImage(imageIndex++);
						}
						for(int row=trackImages.length-7; row<trackImages.length-4; row++){
							frameImages[bufferIdx][row][2] = frameImages[bufferIdx][row][1] = frameImages[bufferIdx][row][0] = loadFrameImage(imageIndex++);
						}
						imageIndex = baseIndices[2]+18;
						for(int row=trackImages.length-4; row<trackImages.length-2; row++){
							for(int col=0; col<trackImages[row].length; col++){
								frameImages[bufferIdx][row][col] = loadFrameImage(imageIndex++); 
							}
						}
						imageIndex = baseIndices[2]+20+4*(2-bufferIdx);
						for(int col=0; col<trackImages[8].length; col++){
							frameImages[bufferIdx][8][col] = loadFrameImage(imageIndex++);
						}
						for(int row=trackImages.length-1; row<trackImages.length; row++){
							frameImages[bufferIdx][row][2] = frameImages[bufferIdx][row][1] = frameImages[bufferIdx][row][0] = loadFrameImage(imageIndex++);
						}
					}
					cacheBytes[2] = null;
				}
			break;
			case 1:
				trackImages = frameImages[activeSide];
				nextState = 18;
			break;
		}
		frameCount = drawLoadingBar(7,frameCount,1,(byte)(-1));
	}

	void resetRound(){
		pressedKeys = 0;
		countdown = 0;
		nextState = 19;
	}

	void advanceLoading(){
		switch(frameCount){
			case 2: loadLevelData(); break;
        	case 3: initArrays(); break; 
       		case 4:  resetPlayer(); break;
		    case 5:
		    	if(iconImages==null){
				    iconImages = new Image[8];
				    int imageIndex = baseIndices[4];
				    for(int i=0; i<iconImages.length; i++){
				    	iconImages[i] = loadFrameImage(imageIndex++);
				    }
				    countdownFrames = new Image[2];
				    for(int i=0; i<countdownFrames.length; i++){
				    	countdownFrames[i] = loadFrameImage(imageIndex++);
				    }
				    cacheBytes[4]=null;
				}
			break;
			case 6:
				frameParity = (int)(System.currentTimeMillis()%2);
				pressedKeys = 0;
			break;
			case 7:
				frameCount = 30;
				countdown = 20;
				nextState = 20;
			break;
    	}
		frameCount = drawLoadingBar(7,frameCount,1,(byte)(-1));
	}

	void resetPlayer(){
		highlightIndex = -1;
		cursorX = 0;
		cursorY = 0;
		firstSegment = -1;
		lastSegment = -1;
		settings = null;
		finished2 = false;
		counterA = 0;
		crashed = false;
		paused = false;
		effectPhase = 0;
		effectTimer = 0;
		hudState = 0;
		speed = 0;
		distance = 0;
		carX = 0;
		baseY = (short)(screenHeight-10);
		frameIndex = 0;
		gameState = 0;
		gameMode = 0;
		penaltyTimer = 0;
		boostTimer2 = 0;
		skidFrames = 0;
		boostTimer = 0;
		pauseTimer = 0;
		crashState = 0;
		gearLevel = 0;
		crashTimer = 0;
		roundScore = 0;
		bonusValues = new int[4];
		limits=null;
		limits = new int[12];
		fillTableValues(limits);
	}

	void initHighScores(){
		animPhase = 0;
		byteBuffer = new byte[4];
		pressedKeys = 0;
		nextState = 29;
	}

	void tickAnimation(){
		handleInput(1);
		drawMenu(1);
	}

	void runFrame(){
		if(!readInput())
			return;
		updatePhysics();
		updateStates();
		drawArrows(4);
	}

	boolean readInput(){
		int pressed = pressedKeys;
		int held = pressedKeys | heldKeys;
		pressedKeys = 0;
		if((pressed & 0x40)!=0){
			nextState = 28; 
			return false;
		}
		if(crashTimer == 0){
	    	if((!((finished2) || (crashed)))){
	            if(!paused){
	                if((gameState != 0)){
	                    toggleSide(pressed,held);
	                    updateStateMachine(pressed,held);
	                    if(((crashFlag != 0) || (hudState <= 5)))
	                        updateDrift(pressed,held);
	                }
	            }
	        }
	    }
	    checkBrakeKeys(pressed,held);
	    return true;
	}

	void toggleSide(int pressed,int held){
		if((pressed & 0x4000)!=0){
			gameMode = (byte)((gameMode+1)&1);
	        if(gameMode == 0){
	            advanceTutorial(5);
	            distance -= carSprites[(activeSide<<1)][0][1];
	        }else{
	            advanceTutorial(4);
	            distance += carSprites[(activeSide<<1)][0][1];
	        }
	        boostTimer = 0;
	        pauseTimer = 0;
	    }
	}

	void updateStateMachine(int pressed,int held){
        if(((pressed & 0x200004)!=0) && ((gameState == 9) && (effectPhase != 2))){
            advanceTutorial(3);
            resetAnimTimer(0);
            gameState = 4;
        }else if(((held & 0x200004)!=0) && ((anyExceeds(0x200004,limits[10])) && (gameState == 8))){
            gameState = 5;
            resetAnimTimer(0);
            if((pauseTimer == 0) && (gameMode == 1)){
                pauseTimer = (byte) 100;
                boostTimer = 0;
            }
        }else if(((held & 0x200004)==0) && (gameState == 5)){
            gameState = 8;
        }else if(((held & 0x8002)!=0) && ((anyExceeds(0x8002,limits[4])) && (gameState == 1))){
            advanceTutorial(0);
            resetAnimTimer(0);
            playSound(1);
            gameState = 2;
            if((boostTimer == 0) && (gameMode == 1)){
                boostTimer = (byte) 100;
                pauseTimer = 0;
            }
        }else if(((held & 0x8002)==0) && (gameState == 2)){
            gameState = 9;
        }else if(((pressed & 0x8002)!=0) && (gameState == 8)){
            gameState = 9;
        }else if(((held & 0x8002)!=0) && (gameState == 9)){
            gameState = 2;
        }
	}


	void updateDrift(int pressed,final int held){
        if((distance != 0)&&(speed > 0)){
            if((frameIndex == 0)){
                if(((pressed & 0x20008)!=0) || ((held & 0x20008)!=0)) {
                    advanceTutorial(1);
                    frameIndex = 1;
                    skidFrames = (byte)limits[1];
                    gearLevel = 2;
                }else if(((pressed & 0x80010)!=0) || ((held & 0x80010)!=0)) {
                    advanceTutorial(2);
                    frameIndex = 3;
                    skidFrames = (byte)limits[1];
                    gearLevel = -2;
                }
            }else if((frameIndex == 1)){
                if(((held & 0x20008)!=0)&&(anyExceeds(0x20008,limits[3]))||((pressed & 0x20008)!=0)){
                    frameIndex = 2;
                    gearLevel = 5;
                }
	        }else if((frameIndex == 2)){
                if(((held & 0x20008)==0)){
                    gearLevel = -5;
                    frameIndex = 1;
                    skidFrames = (byte)limits[2];
                }
            }else if((frameIndex == 3)){
                if(((held & 0x80010)!=0)&&(anyExceeds(0x80010,limits[3]))||((pressed & 0x80010)!=0)){
                    frameIndex = 4;
                    gearLevel = -5;
                }
	        }else if((frameIndex == 4)){
                if(((held & 0x80010)==0)){
                    gearLevel = 5;
                    frameIndex = 3;
                    skidFrames = (byte)limits[2];
                }
            }
	    }
	}

	void checkBrakeKeys(int pressed,int held){
        if(crashFlag == 0){
            final byte[] FRAME_INDICES = {7,9,11,13,15,17,18,19,20};
            if((pressed & 0x40000)!=0){
                for(int index=0; index < FRAME_INDICES.length; index++ ){
                    if(hudState == FRAME_INDICES[index]){
                        advanceTutorial(hudState);
                        break;
                    }
                }
            }
	    }
	}

	void updatePhysics(){
        advanceAnimTimers(); 
	    updateCrashTimer();
	    updateOpponent();
	    tickStartDelay();
	    advanceTimers();
	    updateSpeed();
	    applyForces();
	    drawRoad();
	    updateBackground();
	    buildRoadSegments();
	    computeRoadEdges();
	    updateTraffic();
	    updateRival();
	    updateHazards();
	    collectPickups();
	    checkCrash();
	    collideWithTraffic();
	    collideWithRival();
	    updatePlayerSteer();
	    updateGame();
	}

	void updateStates(){
		fillBackground(0xffffff);
	    drawRaceScene();
	    drawSkyGradient();
	    drawRoadEdges();
	    drawRowTiles();
	    drawMarkers();
	    drawYellowQuads();
	    drawHazards();
	    drawFruits();
	    drawPickups();
	    drawStateQuads();
	    drawMoveQuads();
	    drawCells();
	    drawFocusedActor();
	    drawDust();
	    drawPopups();
	    drawPlayerAnimation();
	    drawPopups();
	    drawHud();
	    drawHelpText();
	    drawCountdown();
	    drawPlayerIcon();
	}

	void tickStartDelay(){
		if(gameState==0){
			 frameCount--;
			 if(frameCount==0){
			 	gameState = 1;
			 	for(int index=0; index<flagBytes.length; index++){
					flagBytes[index] = 0;
				}
			 }else{
			 	return;
			 }
		}
	}

	void drawCountdown(){
		if (gameState == 0) {
		    final byte[][] FRAME_PATTERN = {{0,0,0},{0,0,1},{0,1,1}};
		    for(int index=0; index < 3; index++){
		        graphics.drawImage(countdownFrames[FRAME_PATTERN[(30-frameCount)/10][index]],
		            centerX-22+index*(15),centerY - 10,0x10|0x4);
		    }
		}else if(frameCount < 10){
			for(int index=0; index < 3; index++){
		        graphics.drawImage(countdownFrames[1],
		            centerX-22+index*(15),centerY - 10,0x10|0x4);
		    }
		}
	}

	void drawPlayerIcon(){
		int iconY = screenHeight-14;
		if(gameMode==1) iconY = screenHeight-4;
		if(effectPhase==1)
			graphics.drawImage(digitImages[0][frameCount%digitImages[0].length], 20, iconY, 0x20|0x4);
	}

	void advanceTimers(){
        if(gameState != 0){
            frameCount++;
            if (countdown > 0){
                countdown --;
            }
        }
	}

	void updateSpeed(){
	    if(gameState == 2){
	        if(effectPhase != 2){
	            speed += computeSpeedValue(speed);
	        }else{
	            speed = (short)(limits[0]); 
	        }
	        final short SPEED_LIMIT = (effectPhase == 1)?(short)(limits[0]*3/2):(short)(limits[0]);
	        if(speed > SPEED_LIMIT){
	            speed = SPEED_LIMIT;
	        }
	    }else if(gameState == 4){
	        speed += computeSkidOffset(speed);
	        if(!clampSpeed()){
	            gameState = 8;
	            penaltyTimer = 15;
	        }
	    }else if(gameState == 5){
	        // offset scaled by 3/2
	        speed += computeSkidOffset(speed)*196608>>17;
	        if(clampSpeed()) return;
	    }else if(gameState == 8){
	        penaltyTimer --;
	        speed--;
	        if((!clampSpeed()) && (penaltyTimer == 0)){
	            gameState = 9;
	        }
	    }
	}

	boolean clampSpeed(){
	    if(speed <= 0){
	        speed = 0;
	        gameState = 1;
	        boostTimer = 0;
	        pauseTimer = 0;
	        return true;
	    }
	    return false;
	}

	void applyForces(){
		int force = 0;
		int newSpeed = this.speed;
	    final int maxSpeed = (effectPhase == 1)?(limits[0]*3/2):(limits[0]);
	    if(gameState>=0){
		    if(frameIndex == 1){
		        skidFrames--;
		        force = -this.speed*(4*maxSpeed-(this.speed<=120?(short)(0):this.speed))/(8*maxSpeed);
		        newSpeed = this.speed*4/5;
		        if(skidFrames == 0){
		            frameIndex = 0;
		        }
		    }else if(frameIndex == 3){
		        skidFrames--;
		        force = this.speed*(4*maxSpeed-(this.speed<=120?(short)(0):this.speed))/(8*maxSpeed);
		        newSpeed = this.speed*4/5;
		        if(skidFrames == 0){
		            frameIndex = 0;
		        }
		    }else if(frameIndex == 4){
		        force = this.speed*(32*maxSpeed-5*(this.speed<=120?(short)(0):this.speed))/(40*maxSpeed);
		        newSpeed = this.speed>>1;
		    }else if(frameIndex == 2){
		        force = -this.speed*(32*maxSpeed-5*(this.speed<=120?(short)(0):this.speed))/(40*maxSpeed);
		        newSpeed = this.speed>>1;
		    }
		}
		if(crashState != 0){
		    force = 0;
		}
		final short oldDistance = this.distance;
		this.distance += newSpeed>>4;
	    carX += force>>4;
	    movePopups(-force,newSpeed);
	    updateDust();
	    if(this.distance < 0){
	        this.distance = 0;
	    }
	    if((this.distance/segmentSize[0][0]-oldDistance/segmentSize[0][0]!=0)&&this.speed!=0){
	            carX -= sumSpanBefore(this.distance/segmentSize[0][0],checkpoints,0)*4;
	    }
	}

	void drawRoad(){
		cursorX = centerX-carX;
		cursorY = screenHeight;
		final int segment = distance/segmentSize[0][0];
		final int offset = distance%segmentSize[0][0];
		for(int row=0; row<15; row++){
	        buildRoadRow(row,segment,offset);
	        updateScrollState(row,segment,offset,gameMode);
	        computeSpriteBounds(row,segment+1,offset); 
		}
	}

	void updateBackground(){
		final int offset = distance%segmentSize[0][0];
		for(int index=0; index<15; index++){
			lineQuads[0][index][0] = ((playerStats[0][index][0]+playerStats[0][index][1])>>1)-(laneEdges[offset][index]>>5);
			lineQuads[0][index][1] = ((playerStats[0][index][0]+playerStats[0][index][1])>>1)+(laneEdges[offset][index]>>5);
			lineQuads[0][index][2] = ((playerStats[0][index][2]+playerStats[0][index][3])>>1)+(laneEdges[offset][index+1]>>5);
			lineQuads[0][index][3] = ((playerStats[0][index][2]+playerStats[0][index][3])>>1)-(laneEdges[offset][index+1]>>5);
			lineQuads[1][index][0] = lineQuads[1][index][1] = playerStats[1][index][0];
			lineQuads[1][index][2] = lineQuads[1][index][3] = playerStats[1][index][2]+((playerStats[1][index][0]-playerStats[1][index][2])>>2);
		}
	}

	void buildRoadSegments(){
		final int segment = distance/segmentSize[0][0];
		final int offset = distance%segmentSize[0][0];
		firstSegment = -1;
		for(int row=0; row < 15; row++){
		    activeFlags[row] = false;
		    if (sumSpanBefore(segment+row,cornerSegments,0) != 0){
		        activeFlags[row] = true;
		        final int edgeA = (laneEdges[offset][row] * 3/2);
		        final int edgeB = (laneEdges[offset][row + 1] * 3/2);
		        laneTimes[0][0][row][0] = playerStats[0][row][0]; 
		        laneTimes[0][0][row][1] = playerStats[0][row][3];
		        laneTimes[0][0][row][2] = playerStats[0][row][3];
		        laneTimes[0][0][row][3] = playerStats[0][row][0];
		        laneTimes[0][1][row][0] = playerStats[1][row][0];
		        laneTimes[0][1][row][1] = playerStats[1][row][3];
		        laneTimes[0][1][row][2] = playerStats[1][row][3]-edgeB;
		        laneTimes[0][1][row][3] = playerStats[1][row][0]-edgeA;
		        laneTimes[1][0][row][0] = playerStats[0][row][1];
		        laneTimes[1][0][row][1] = playerStats[0][row][2];
		        laneTimes[1][0][row][2] = playerStats[0][row][2];
		        laneTimes[1][0][row][3] = playerStats[0][row][1];
		        laneTimes[1][1][row][0] = playerStats[1][row][1];
		        laneTimes[1][1][row][1] = playerStats[1][row][2];
		        laneTimes[1][1][row][2] = playerStats[1][row][2]-edgeB;
		        laneTimes[1][1][row][3] = playerStats[1][row][1]-edgeA;
		        laneTimes[2][0][row][0] = laneTimes[0][0][row][3];
		        laneTimes[2][0][row][1] = laneTimes[1][0][row][3];
		        laneTimes[2][0][row][2] = laneTimes[1][0][row][2];
		        laneTimes[2][0][row][3] = laneTimes[0][0][row][2];
		        laneTimes[2][1][row][0] = laneTimes[0][1][row][3];
		        laneTimes[2][1][row][1] = laneTimes[1][1][row][3];
		        laneTimes[2][1][row][2] = laneTimes[1][1][row][2];
		        laneTimes[2][1][row][3] = laneTimes[0][1][row][2];
		        if(firstSegment == -1){
		            firstSegment = (short)row;
		            final int edgeHalf = laneEdges[offset][row]>>1;
		            gearRatios[0][0] = laneTimes[0][0][row][0];
		            gearRatios[0][1] = laneTimes[0][0][row][0]-edgeHalf;
		            gearRatios[0][2] = laneTimes[0][0][row][0]-edgeHalf;
		            gearRatios[0][3] = laneTimes[1][0][row][0]+edgeHalf;
		            gearRatios[0][4] = laneTimes[1][0][row][0]+edgeHalf;
		            gearRatios[0][5] = laneTimes[1][0][row][0];
		            gearRatios[0][6] = laneTimes[1][0][row][3];
		            gearRatios[0][7] = laneTimes[0][0][row][3];
		            gearRatios[1][0] = laneTimes[0][1][row][0];
		            gearRatios[1][1] = laneTimes[0][1][row][0];
		            gearRatios[1][2] = laneTimes[0][1][row][3]-edgeHalf;
		            gearRatios[1][3] = laneTimes[1][1][row][3]-edgeHalf;
		            gearRatios[1][4] = laneTimes[1][1][row][0];
		            gearRatios[1][5] = laneTimes[1][1][row][0];
		            gearRatios[1][6] = laneTimes[1][1][row][3];
		            gearRatios[1][7] = laneTimes[0][1][row][3];
		            final byte[] indexA = {0,1,2,7};
		            final byte[] indexB = {3,4,5,6};
		            final byte[] indexC = {2,3,6,7};
		            final byte[] indexD = {0,1,5,4};
		            // clamp the outline to the screen
		            for(int k=0; k<4; k ++){
		                if (gearRatios[0][indexA[k]] <= 0){
		                    gearRatios[0][indexA[k]] = 0;
		                }
		                if (gearRatios[0][indexB[k]] >= screenWidth){
		                    gearRatios[0][indexB[k]] = screenWidth;
		                }
		                if (gearRatios[1][indexC[k]] <= 0){
		                    gearRatios[1][indexC[k]] = 0;
		                }
		                if (gearRatios[1][indexD[k]] >= screenHeight){
		                    gearRatios[1][indexD[k]] = screenHeight;
		                }
		            }
		        }
		    }
		}
	}
}
