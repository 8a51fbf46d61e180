import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable
{
	final byte keyRight;
	short[][] laneEdges;
	byte[][] segmentSize;
	byte[][][] carSprites;
	short[][] laneSegments;
	short[][] laneData;
	byte[][][] bonusData;
	short[][] startPositions;
	Image[] backgroundImages;
	Image[] flagImages;
	Image[] carImages;
	Image[] carImages2;
	Image[] arrowImages2;
	Image[] iconImages;
	Image[] fontImages;
	Image[] digitFrames;
	short[][] obstacleData;
	int frameParity;
	Graphics graphics;
	DirectGraphics directGraphics;
	int[][] gearRatios;
	int[][] colorTable;
	byte[][][] curveTable;
	short[][] boundsA;
	byte[][] offsetTable;
	int[][][] distanceTable;
	int[][][] heightTable;
	byte[] extraData;
	byte[][] laneTable;
	short[][] boundsB;
	byte[] flagBytes = new byte[23];
	boolean[] enabledFlags;
	byte[] byteBuffer;
	Sound[] sounds;
	final byte carCount;
	short[] animTimers;
	short screenWidth = 176;
	short screenHeight = 208;
	short centerX = 88;
	short[] bodyY;
	short[][] colorMap;
	RacerState settings;
	byte animPhase;
	short[][] barriers;
	short[][] checkpoints;
	short[][] pitData;
	int[][][] playerStats;
	int[][][] lineQuads;
	short[][] carSlots;
	boolean[] activeFlags;
	short[][] cornerSegments;
	int[][][][] laneTimes;
	short[][] dust;
	short[][] lapEvents;
	byte[][] cacheRows;
	final short[] baseIndices;
	int[][][] collisionBox;
	short[][] obstacles;
	byte cameraMode;
	int heldKeys;
	byte drawState;
	short distance;
	short carX;
	int countdown = 0;
	String[][] menuItems2;
	byte activeSide;
	short[][] bridges;
	Vector menuItems;
	RacerDriver[][] cellObjects;
	byte hudState;
	byte nextState = -1;
	int frameCount = 0;
	String[][] labels;
	short[][] effectData;
	byte[][] cacheBytes;
	int pressedKeys;
	byte gameState;
	short[][] bonusEvents;
	byte crashFlag;
	byte gearLevel;
	short[][] dialogData;
	byte[] indices;
	final byte colorCount;
	boolean[] carOnScreen;
	int[][][][] edgeCoords;

	/**
	 * Reads a table of strings from raw byte data. Each char is stored as two bytes, high byte first.
	 * pos[0] is the read position and is advanced past the data read.
	 */
	String[][] parseStrings(byte[] data, String[][] table, int[] pos)
	{
		String[][] result = new String[data[pos[0]++]][];
		for(int g = 0;g < result.length;g++)
		{
			result[g] = new String[data[pos[0]++]];
			for(int r = 0;r < result[g].length;r++)
			{
				StringBuffer buffer = new StringBuffer();
				int len = data[pos[0]++];
				for(int c = 0;c < len;c++)
				{
					int hi = data[pos[0]++];
					int lo = data[pos[0]++];
					buffer.append((char)((hi << 8) | (lo & 0xFF)));
				}
				result[g][r] = new String(buffer);
			}
		}
		return result;
	}

	void loadTrackImages()
	{
		if(digitFrames == null)
		{
			digitFrames = new Image[33];
			for(int k = 0,index = baseIndices[1];k < digitFrames.length;k++)
				digitFrames[k] = loadFrameImage(index++);
			cacheBytes[1] = null;
		}
	}

	void releaseArrays()
	{
		boundsB = null;
		colorMap = null;
		barriers = null;
		checkpoints = null;
		bridges = null;
		effectData = null;
		cornerSegments = null;
		obstacles = null;
		carSlots = null;
		lapEvents = null;
		bonusEvents = null;
		obstacleData = null;
		labels = null;
		bodyY = null;
		playerStats = null;
		lineQuads = null;
		activeFlags = null;
		laneTimes = null;
		gearRatios = null;
		carOnScreen = null;
		edgeCoords = null;
		collisionBox = null;
		menuItems = null;
		cellObjects = null;
		pitData = null;
		dust = null;
		animTimers = null;
		settings = null;
	}

	void initArrays()
	{
		bodyY = new short[4];
		playerStats = new int[2][15][4];
		lineQuads = new int[2][15][4];
		activeFlags = new boolean[15];
		laneTimes = new int[3][2][15][4];
		gearRatios = new int[2][8];
		carOnScreen = new boolean[15];
		edgeCoords = new int[4][2][15][4];
		collisionBox = new int[2][2][4];
		menuItems = new Vector<>(10);
		cellObjects = new RacerDriver[1][18];
		pitData = new short[3][4];
		dust = new short[3][5];
		animTimers = new short[2];
		for(int t_ = 0;t_ < animTimers.length;t_++)
			animTimers[t_] = (short)carImages2.length;
	}

	void drawRaceScene()
	{
		int leftX = (screenWidth - (playerStats[0][14][3] + playerStats[0][14][2] >> 1));
		int rightX = ((screenWidth*3>>2) - (playerStats[0][14][3] + playerStats[0][14][2] >> 2));
		if(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1] != null)
		{
			graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1], rightX, playerStats[1][14][3], 32 | 1);
			if(rightX > centerX)
				graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1], rightX - centerX, playerStats[1][14][3], 32 | 8);
			else
				graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1], rightX + centerX, playerStats[1][14][3], 32 | 4);
		}
		graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1)], leftX, playerStats[1][14][3], 32 | 1);
		if(leftX > centerX)
			graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1)], leftX - centerX, playerStats[1][14][3], 32 | 8);
		else
			graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1)], leftX + centerX, playerStats[1][14][3], 32 | 4);
		if(playerStats[1][14][3] - iconImages[(carSlots[0][0] << 2) + (frameParity<<1)].getHeight() > 0)
		{
			// fill the sky above the background image
			int[][] scale = {{0x56B5FF,0x04067F},{0x54B5FD,0x35BCFF}};
			graphics.setColor(scale[carSlots[0][0]][frameParity]);
			graphics.fillRect(0, 0, screenWidth, playerStats[1][14][3] - iconImages[(carSlots[0][0] << 2) + (frameParity<<1)].getHeight() + 1);
		}
		if(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1] == null)
		{
			if(frameCount%4 == 0)
			{
				int col = (int)(System.currentTimeMillis()%screenWidth);
				int row = (int)(System.currentTimeMillis()%(playerStats[1][14][3] - iconImages[(carSlots[0][0] << 2) + (frameParity<<1)].getHeight()));
				int flag = (int)(System.currentTimeMillis()%3);
				graphics.drawImage(flagImages[5+flag], col, row, 2 | 1);
			}
		}
	}

	/**
	 * Converts a character into its digit sprite index; unknown characters give 0.
	 */
	int charToDigit(char ch)
	{
		int value = 0;
		if(ch >= '0' && ch <= '9')
			value = ch - '0';
		else if(ch == 'k')
			value = 10;
		else if(ch == 'p')
			value = 11;
		else if(ch == 'h')
			value = 12;
		else if(ch == '\uff1a')
			value = 13;
		else if(ch == '/')
			value = 14;
		return value;
	}

	void handleInput(int page)
	{
		final int keys = pressedKeys;
		pressedKeys = 0;
		// state to switch to for each menu entry
		byte[][][] lNA = {{{8,8,7,7,7,27},{7},{7},{7}},
				{{20,16,29,29,29,6},{29},{29},{29}}};
		// menu page to open for each menu entry
		byte[][][] nextMenus = {{{0,0,1,2,3,0},{0},{0},{0}},
				{{0,0,1,2,3,0},{0},{0},{0}}};
		byte[][] maxValues = {{5,2,0,0},{5,2,0,0}};
		if((keys&0x8002) != 0)
		{
			byteBuffer[animPhase]--;
			if(byteBuffer[animPhase] < 0)
				byteBuffer[animPhase] = maxValues[page][animPhase];
			playSound(0);
		}
		else if((keys&0x200004) != 0)
		{
			byteBuffer[animPhase]++;
			if(byteBuffer[animPhase] > maxValues[page][animPhase])
				byteBuffer[animPhase] = 0;
			playSound(0);
		}
		if((animPhase == 3)&(keys&0x40460) != 0)
		{
			enabledFlags[byteBuffer[animPhase]] = !enabledFlags[byteBuffer[animPhase]];
			if(byteBuffer[animPhase] != 1)
				playSound(0);
		}
		switch(animPhase)
		{
			case 0:
				if((keys&0x40460) != 0)
				{
					nextState = lNA[page][animPhase][byteBuffer[animPhase]];
					if(page == 0 && byteBuffer[animPhase] <= 1)
						gameState = byteBuffer[animPhase];
					animPhase = nextMenus[page][animPhase][byteBuffer[animPhase]];
					if(animPhase == 1 | animPhase == 2)
						menuItems2 = loadStringSegment(animPhase - 1, menuItems2);
					playSound(0);
					pressedKeys = 0;
					heldKeys = 0;
				}
				else if((keys&(0x80)) != 0)
				{
					if(page == 1)
					{
						nextState = lNA[page][animPhase][0];
					}
					else
						nextState = 4;
					playSound(0);
				}
				break;
			case 1:
			case 2:
			case 3:
				if((keys&(0x80)) != 0)
				{
					nextState = lNA[page][animPhase][0];
					animPhase = nextMenus[page][animPhase][0];
					menuItems2 = null;
					playSound(0);
				}
				break;
			default:
				break;
		}
	}

	void drawMenu(int page)
	{
		graphics.drawImage(backgroundImages[0], 0, 0, 16 | 4);
		graphics.drawImage(backgroundImages[1], 30, 71, 16 | 4);
		switch(animPhase)
		{
			case 0:
			{
				int[][] iconPlusTabSelectID = {{8,10,12,14,16,18},{21,23,12,14,16,25}};
				graphics.drawImage(backgroundImages[4+page*16], 31, 16, 16 | 1);
				for(int row = 0;row < iconPlusTabSelectID[page].length;row++)
				{
					if(row == byteBuffer[animPhase])
					{
						graphics.drawImage(backgroundImages[iconPlusTabSelectID[page][row]], 20, 66 + row * 20, 16 | 4);
						graphics.drawImage(backgroundImages[3], 0, 63 + row * 20, 16 | 4);
					}
					else
						graphics.drawImage(backgroundImages[iconPlusTabSelectID[page][row] + 1], 20, 66 + row * 20, 16 | 4);
				}
				drawArrows(3);
			}
			break;
			case 1:
				graphics.drawImage(backgroundImages[5], 31, 16, 16 | 1);
				graphics.drawImage(backgroundImages[12], 16, 46, 16 | 4);
				for(int row2 = 0;row2 < menuItems2[byteBuffer[animPhase]].length;row2++)
					drawText(menuItems2[byteBuffer[animPhase]][row2], 30, 71+row2*9, 16 | 4, 0, row2 == 0);
				drawArrows(2);
				break;
			case 2:
				graphics.drawImage(backgroundImages[6], 31, 16, 16 | 1);
				graphics.drawImage(backgroundImages[14], 16, 46, 16 | 4);
				for(int row2 = 0;row2 < menuItems2[byteBuffer[animPhase]].length;row2++)
					drawText(menuItems2[byteBuffer[animPhase]][row2], 30, 71 + row2*9, 16 | 4, 0, row2 == 0);
				drawArrows(2);
				break;
			case 3:
			{
				graphics.drawImage(backgroundImages[7], 31, 16, 16 | 1);
				graphics.drawImage(backgroundImages[16], 16, 46, 16 | 4);
				String[] texts = {"sound         "};
				for(int row2 = 0;row2 < texts.length;row2++)
					drawText(texts[row2] + (enabledFlags[row2] ? "on" : "off"), 40, 80 + row2 * 30, 16 | 4, byteBuffer[animPhase] == row2 ? 0 : 1, true);
				drawArrows(3);
			}
			break;
		}
	}

	/**
	 * Parses text block index from the data2 resource; the raw bytes are cached in cacheRows[1].
	 */
	String[][] loadStringSegment(int index, String[][] table)
	{
		try
		{
			final int[] SEGMENT_BOUNDS = {0,896,1043,2411};
			if(cacheRows[1] == null)
			{
				InputStream is = getClass().getResourceAsStream("data2");
				DataInputStream dis = new DataInputStream(is);
				cacheRows[1] = new byte[SEGMENT_BOUNDS[SEGMENT_BOUNDS.length-1]+1];
				for(int k = 0;k < cacheRows[1].length;k++)
					cacheRows[1][k] = dis.readByte();
				dis.close();
			}
			int base = SEGMENT_BOUNDS[index];
			byte[] slice = new byte[SEGMENT_BOUNDS[index+1]-SEGMENT_BOUNDS[index]];
			System.arraycopy(cacheRows[1], base+1, slice, 0, slice.length);
			table = parseStrings(slice, table, new int[]{0});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Fills out with 12 values from the data3 tables for the current side and indices,
	 * then releases the tables.
	 */
	void fillTableValues(int[] out)
	{
		loadTableData();
		out[0] = boundsA[activeSide][indices[0]];
		out[1] = curveTable[activeSide][indices[1]][0];
		out[2] = curveTable[activeSide][indices[1]][1];
		out[3] = curveTable[activeSide][indices[1]][2];
		out[4] = offsetTable[activeSide][indices[2]];
		out[5] = distanceTable[activeSide][indices[2]][0];
		out[6] = distanceTable[activeSide][indices[2]][1];
		out[7] = distanceTable[activeSide][indices[2]][2];
		out[8] = heightTable[activeSide][indices[3]][0];
		out[9] = heightTable[activeSide][indices[3]][1];
		out[10] = laneTable[activeSide][indices[3]];
		out[11] = boundsA[1-activeSide][(crashFlag == 0 ? crashFlag : crashFlag-1)/6<<2]-100;
		boundsA = null;
		curveTable = null;
		offsetTable = null;
		distanceTable = null;
		heightTable = null;
		laneTable = null;
	}

	void loadTableData()
	{
		try
		{
			if(cacheRows[2] == null)
			{
				InputStream is = getClass().getResourceAsStream("data3");
				DataInputStream dis2 = new DataInputStream(is);
				cacheRows[2] = new byte[613+2+3];
				for(int k = 0;k < cacheRows[2].length;k++)
					cacheRows[2][k] = dis2.readByte();
				dis2.close();
			}
			int[] parseInt = {0};
			boundsA = (readShortTable(cacheRows[2], boundsA, parseInt));
			curveTable = (readByte3Table(cacheRows[2], curveTable, parseInt));
			offsetTable = (readByteTable(cacheRows[2], offsetTable, parseInt));
			distanceTable = (readInt3Table(cacheRows[2], distanceTable, parseInt));
			heightTable = (readInt3Table(cacheRows[2], heightTable, parseInt));
			laneTable = (readByteTable(cacheRows[2], laneTable, parseInt));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void loadLevelData2()
	{
		try
		{
			InputStream is2 = getClass().getResourceAsStream("data4");
			DataInputStream dis3 = new DataInputStream(is2);
			byte[] data = new byte[1525];
			for(int i = 0;i < data.length;i++)
				data[i] = dis3.readByte();
		
			int[] parseInt = {0};
			laneEdges = (readShortTable(data, laneEdges, parseInt));
			segmentSize = (readByteTable(data, segmentSize, parseInt));
			carSprites = (readByte3Table(data, carSprites, parseInt));
			laneSegments = (readShortTable(data, laneSegments, parseInt));
			laneData = (readShortTable(data, laneData, parseInt));
			bonusData = (readByte3Table(data, bonusData, parseInt));
			startPositions = (readShortTable(data, startPositions, parseInt));
			dis3.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	void drawArrows(int mask)
	{
		if((mask&1) != 0)
			graphics.drawImage(arrowImages2[0], 5, screenHeight-4, 4|32);
		if((mask&2) != 0)
			graphics.drawImage(arrowImages2[1], screenWidth-5, screenHeight-4, 8|32);
		if((mask&4) != 0)
			graphics.drawImage(arrowImages2[2], 5, screenHeight-4, 4|32);
	}

	void playSound(int rM)
	{
		try
		{
			stopSounds();
			if(enabledFlags[0])
				sounds[rM].play(1);
		}
		catch(Exception e)
		{
		}
	}

	void stopSounds()
	{
		try
		{
			for(int i = 0;i < sounds.length;i++)
				if(sounds[i] != null)
					sounds[i].stop();
		}
		catch(Exception e)
		{
		}
	}

	void advanceTutorial(int idx)
	{
		if(gameState == 1 && crashFlag == 0 && hudState==idx && cameraMode !=0)
		{
			hudState++;
			countdown = 20;
			switch(hudState)
			{
				case 6:
					carX = 40;
					addEvent(0);
					break;
				case 8:
				case 10:
				case 12:
				case 14:
				case 16:
					addEvent(hudState-6>>1);
					break;
			}
		}
	}

	void drawHelpText()
	{
		if(gameState == 1 && crashFlag == 0 && cameraMode !=0)
			if(hudState < labels.length)
			{
				graphics.setColor(0xFFFFFF);
				for(int rii = 0;rii < labels[hudState].length;rii++)
					drawText(labels[hudState][rii], 8, 40+rii*10, 16 | 4, 0, rii == 0);
			}
			else
				nextState = 23;
	}

	void addEvent(int ej)
	{
		int np = distance / segmentSize[0][0];
		if(ej <= 4)
		{
			lapEvents = new short[1][4];
			lapEvents[0][0] = (short)(16+np);
			lapEvents[0][1] = (short)1;
			lapEvents[0][2] = 1;
			lapEvents[0][3] = (short)ej;
		}
		else
		{
			bonusEvents = new short[1][3];
			bonusEvents[0][0] = (short)(16+np);
			bonusEvents[0][1] = (short)1;
			bonusEvents[0][2] = 1;
		}
	}

	public void hideNotify()
	{
		if(nextState == 20)
			nextState = 28;
	}

	public void showNotify()
	{
	}

	void fillTrianglePair(int[] xy, int[] xZ, int clr)
	{
		directGraphics.fillTriangle(xy[0], xZ[0], xy[1], xZ[1], xy[2], xZ[2], 0xFF000000 | clr);
		directGraphics.fillTriangle(xy[0], xZ[0], xy[2], xZ[2], xy[3], xZ[3], 0xFF000000 | clr);
	}

	void fillBars(int[] xy, int[] xZ, int clr)
	{
		graphics.setColor(clr);
		graphics.fillRect(xy[2], xZ[2], xy[0] - xy[1], xZ[1] - xZ[2]);
		graphics.fillRect(xy[5], xZ[2], xy[4] - xy[5], xZ[4] - xZ[3]);
		graphics.fillRect(xy[7], xZ[2], xy[6] - xy[7], xZ[7] - xZ[2]);
	}

	void drawImageClipped(Image img, int r, int t, int anchor)
	{
		directGraphics.drawImage(img, r, t, anchor, DirectGraphics.FLIP_HORIZONTAL);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws text with the bitmap font; characters without a glyph leave a gap.
	 * With shdw set, a leading letter is drawn with the large glyph set.
	 */
	void drawText(String text, int x, int y, int align, int surfaceDu, boolean shdw)
	{
		String symbols = "\'-,!.:?/\"";
		int _r = 0;
		for(int stx = 0;stx < text.length();stx++)
		{
			int glPosition = -1;
			if(text.charAt(stx) >= 'a' && text.charAt(stx) <= 'z')
				glPosition = (int)text.charAt(stx) - (int)'a';
			else if(text.charAt(stx) >= '0' && text.charAt(stx) <= '9')
				glPosition = 26 + (int)text.charAt(stx) - (int)'0';
			else if(symbols.indexOf(text.charAt(stx)) != -1)
				glPosition = 36 + symbols.indexOf(text.charAt(stx));
			if(glPosition == -1)
				_r++;
			else if(shdw && glPosition < 26 && stx == 0)
			{
				graphics.drawImage(fontImages[glPosition + 90], x + (_r * 6), y-6, 16 | 4);
				_r += 2;
			}
			else
			{
				graphics.drawImage(fontImages[glPosition + surfaceDu * 45], x + _r * 6, y, 16 | 4);
				_r++;
			}
		}
	}

	/**
	 * Returns true if any flag byte selected by the bits of lS is greater than n.
	 */
	boolean anyExceeds(int lS, int n)
	{
		for(int i = 0;i < 32;i++)
			if((lS & (1 << i)) != 0)
				if(flagBytes[i] > n)
					return true;
		return false;
	}

	/**
	 * Draws the loading screen while counter is at most arG; when counter reaches arG
	 * and pendingState is not -1, switches to that state. Returns counter + 1.
	 */
	int drawLoadingBar(int arG, int counter, int mRd, byte pendingState)
	{
		if(counter <= arG)
		{
			if(null == carImages)
			{
				carImages = new Image[3];
				for(int k = 0,index = baseIndices[7];k < carImages.length;k++)
					carImages[k] = loadFrameImage(index++);
				cacheBytes[7] = null;
			}
			int fS_ = carImages[0].getWidth();
			int h_ = carImages[0].getHeight();
			int boxX = (screenWidth - fS_) >> 1;
			int boxY = (screenHeight - h_) >> 1;
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			graphics.setClip(boxX, boxY, fS_, h_);
			graphics.setColor(mRd == 0 ? 0xFC0C11 : 0x990000);
			graphics.fillRect(boxX, boxY, fS_, h_);
			
			if(mRd == 0)
			{
				graphics.setColor(0x000000);
				graphics.fillRect(boxX, boxY + ((counter * h_) / arG), fS_, 32 + h_ - ((boxY + ((counter * h_) / arG))));
				graphics.drawImage(carImages[1], boxX, boxY + ((counter * h_) / arG), 4 | 16);
			}
			else if(mRd == 1)
			{
				graphics.setColor(0xFF0000);
				graphics.fillRect(boxX, boxY + h_-1 - (counter * (h_ / arG))-1-16, fS_, (counter * (h_ / arG)));
			}
			else if(mRd == 2)
			{
				graphics.setColor(0xFF0000);
				graphics.fillRect(boxX, boxY + h_-1 - (counter * (h_ / arG))-1-16, fS_, (counter * (h_ / arG)));
				graphics.drawImage(carImages[2], boxX, boxY + h_-1 - (counter * (h_ / arG))-1-16, (4 | 32));
			}
			graphics.drawImage(carImages[0], boxX, boxY, 4 | 16);
			if(mRd != 0)
			{
				int lx = boxY + h_ - 17;
				graphics.setColor(0x000000);
				graphics.fillRect(boxX, lx, fS_, 16 + 1);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFF0000);
				graphics.drawString("LOADING: " + (counter * 100 / arG) + "%", screenWidth >> 1, lx + 1, 1 | 16);
			}
		}
		if(counter == arG && pendingState != -1)
		{
			nextState = pendingState;
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		counter++;
		return counter;
	}
}
