import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable {
	Image frameImages[][][];
	Image[] sprites[]=new Image[0][];
	byte animPhase;
        byte[] byteBuffer;
        boolean[] enabledFlags;
        String[][] labels;
        Sound[] sounds;
        int pressedKeys,heldKeys;
	byte flagBytes[] = new byte[23];
        short screenWidth = 176, screenHeight = 208;
	short centerX = 88, centerY = 104;
	Race18 game;
	Thread gameThread;
	Display display;
	boolean finished;
        Graphics graphics;
	DirectGraphics directGraphics;
        Image[] logoImages;
        Image[] introImages;
        byte nextState=-1;
	int frameCount = 0;
        int introReady=0;

        // state numbers handled by dispatchState
        final byte STATE_LOGO_LOAD, STATE_LOGO, STATE_LOGO_END, STATE_LOADING, STATE_INTRO_LOAD, STATE_INTRO,
                STATE_LOAD_IMAGES2, STATE_RESET_VIEWS, STATE_RESET_MENU, STATE_CAR_MENU, STATE_LOAD_RECORDS,
                STATE_TRACK_MENU, STATE_ENTER_RACE, STATE_TUNE_MENU, STATE_LOAD_TIMES, STATE_MODE_MENU,
                STATE_RESET_TUNE_MENU, STATE_PREPARE_TILES, STATE_RESET_ROUND, STATE_ADVANCE_LOADING,
                RACE_RACE, RACE_START_MENU, RACE_HANDLE_INPUT, RACE_START_SESSION, RACE_TIME,
                RACE_START_SAVE_SCREEN, RACE_UPDATE_SAVE_SCREEN, RACE_RELEASE_RESOURCES,
                STATE_HIGH_SCORES, STATE_TICK_ANIMATION, STATE_RESET_SESSION, STATE_END_SCREEN;

        // key masks over the bits set in keyPressed
	final int MASK_UP, MASK_LEFT, MASK_RIGHT, MASK_DOWN, MASK_FIRE,
                KEY_NUM1, KEY_SOFT_RIGHT, KEY_NUM3, KEY_SOFT_LEFT, KEY_NUM5;
        final byte MAX_ENTRIES;

        short[][] segmentData;
        byte[][] mapData;
        long startTime;
        int elapsedTime;
        long[] lapTimes;
        byte byteRoardOffset,byteRoardOffsetX,byteRoardOffsetY;
	short laneOffset,roadCurve,y,x;
	byte direction,gear,lap,rank,lane,turn,damage,nitro,menuIndex,menuOffset,counter,phase;
        short[] counters;
        byte[][][] levelData;
        final byte SLOT_COUNT;
        byte selection;
        final byte ITEM_FIRST, ITEM_SECOND, ITEM_THIRD, ITEM_FOURTH, ITEM_FIFTH;
        final byte SLOT_FIRST, SLOT_SECOND, SLOT_THIRD, SLOT_FOURTH, SLOT_FIFTH,
                SLOT_SIXTH, SLOT_SEVENTH, SLOT_EIGHTH, SLOT_NINTH, SLOT_TENTH;

    int cash;
    int roundScore;
    
    int[] bonusValues;

    short[][] laneSegments,laneData;

    byte[] indices, rawBytes;

    short[][] boundsA;
    byte[][][] curveTable;
    byte[][] offsetTable;
    int[][][] distanceTable;
    final byte LAYER_COUNT;

    int[][][] heightTable;
    byte[][] laneTable;

    short[][] boundsB;
    int[][] indexTable;

    short[][] colorMap;

    int[][] palette;

    short[][] barriers;
    short[][] checkpoints;
    short[][] bridges;
    short[][] effectData;
    int[][][] lineQuads;
    final byte SIDE_LEFT, SIDE_RIGHT;
    int scrollX, scrollY;
    int[][][] laneSpeeds;
    
    boolean[] activeFlags;
    int[][][][] laneTimes;
    
    short[][] cornerSegments;
    short cornerCount;
    
    int[][] bandColors;

    boolean[] carOnScreen;
    
    int[][][][] edgeCoords;
    
    short[][] obstacles;
    short obstacleCount;
    int[][][] trafficPaths;

    short[][] carSlots;

    int frameParity;
    int tickCount;
    Vector objects;

        RacerDriver[][] cellObjects;

        Image[][] trackImages;

    Image[] bonusIcons;

    short[][][] imageSizes;
    Image[][][] bigImages;
    Image[][][] carImageSets;

    short[][][] entryTable;
    Image[] effectFrames;
    Image[] digitFrames;

    Image[][] arrowImages;
    Image[] digitFrames2;
        short[][] dust;
        short[][] pitData;
    short[] animTimers;
        Image[][] digitImages;
        Image[] explosionImages;
	Image[] flagImages,carImages2;
        short[][] gaugePoints;
    Image[] carImages;
    final byte GAUGE_SIZE;
    Image[] backgroundImages;
    Image[] iconImages;
    byte[][][] bonusData;
        short[][] dialogData;
    int[][] colorTable;
        int[][] bandColors2;
    int[][] colorPairs;

    RacerState settings;
    boolean paused;
    boolean crashed;
    boolean settingsLoaded;
    int keyTimer;
    byte hudState;
    short counterB;

    final short limitA=80,limitB=30,limitC=60;
    short[][] obstacleData;
    byte roundState;
    String[][] texts;
    short[][] menuItems;
    short[][] menuPositions;
        
    byte[][] cacheBytes=new byte[8][];
    byte[][] cacheRows=new byte[3][];
    // first image number stored in each packed resource file
    final short[] baseIndices={0, 153+64, 233+17, 249+33, 255+32,287+10,297+6,303+27};
    int[] limits=new int[12];
    static final int STEP_DELAY=100;

	RaceCanvas(Race18 game, Display display) {
		STATE_LOGO_LOAD = 0;
		STATE_LOGO = 1;
		STATE_LOGO_END = 2;
		STATE_LOADING = 3;
		STATE_INTRO_LOAD = 4;
		STATE_INTRO = 5;
		STATE_LOAD_IMAGES2 = 6;
		STATE_RESET_VIEWS = 7;
		STATE_RESET_MENU = 8;
		STATE_CAR_MENU = 9;
		STATE_LOAD_RECORDS = 10;
		STATE_TRACK_MENU = 11;
		STATE_ENTER_RACE = 12;
		STATE_TUNE_MENU = 13;
		STATE_LOAD_TIMES = 14;
		STATE_MODE_MENU = 15;
		STATE_RESET_TUNE_MENU = 16;
		STATE_PREPARE_TILES = 17;
		STATE_RESET_ROUND = 18;
		STATE_ADVANCE_LOADING = 19;
		RACE_RACE = 20;
		RACE_START_MENU = 21;
		RACE_HANDLE_INPUT = 22;
		RACE_START_SESSION = 23;
		RACE_TIME = 24;
		RACE_START_SAVE_SCREEN = 25;
		RACE_UPDATE_SAVE_SCREEN = 26;
		RACE_RELEASE_RESOURCES = 27;
		STATE_HIGH_SCORES = 28;
		STATE_TICK_ANIMATION = 29;
		STATE_RESET_SESSION = 30;
		STATE_END_SCREEN = 31;
		MASK_UP = 0x8002;
		MASK_LEFT = 0x20008;
		MASK_RIGHT = 0x80010;
		MASK_DOWN = 0x200004;
		MASK_FIRE = 0x40460;
		KEY_NUM1 = 0x4000;
		KEY_SOFT_RIGHT = 0x80;
		KEY_NUM3 = 0x10000;
		KEY_SOFT_LEFT = 0x40;
		KEY_NUM5 = 0x40000;
		MAX_ENTRIES = 15;
		SLOT_COUNT = 10;
		ITEM_FIRST = 0;
		ITEM_SECOND = 1;
		ITEM_THIRD = 2;
		ITEM_FOURTH = 3;
		ITEM_FIFTH = 4;
		SLOT_FIRST = 0;
		SLOT_SECOND = 1;
		SLOT_THIRD = 2;
		SLOT_FOURTH = 3;
		SLOT_FIFTH = 4;
		SLOT_SIXTH = 5;
		SLOT_SEVENTH = 6;
		SLOT_EIGHTH = 7;
		SLOT_NINTH = 8;
		SLOT_TENTH = 9;
		LAYER_COUNT = 15;
		indexTable = new int[][]{{6316128, 9079434}, {3618615, 5197647}, {8947848, 10132122}, {4802889, 6974058},
				{10260354, 11247765}, {8615012, 9734267}};
		palette = new int[][]{{9293115, 8701486, 8110369, 7780641, 7515175, 6249549},
				{13613651, 13284166, 12824134, 12429382, 12035142, 6249549},
				{11834989, 11373922, 11045473, 10716767, 10388318, 6249549},
				{11251635, 10856621, 10725035, 10527656, 10396070, 6249549},
				{3909581, 3055558, 2201793, 2200249, 2591404, 6249549},
				{4350067, 3822950, 3229783, 2570823, 1977912, 6249549}};
		SIDE_LEFT = 0;
		SIDE_RIGHT = 1;
		imageSizes = new short[][][]{{{0, 47}, {0, 15}, {0, 17}}, {{0, 33}, {0, 12}, {0, 11}}, {{0, 23}, {0, 23}, {0, 23}},
				{{0, 41}, {0, 13}, {0, 15}}, {{0, 29}, {0, 9}, {0, 11}}, {{0, 20}, {0, 20}, {0, 20}}};
		entryTable = new short[][][]{{{3, 21}, {2, 7}}, {{0, 17}, {0, 6}}, {{1, 12}, {1, 12}}, {{0, 30}, {1, 16}},
				{{0, 26}, {1, 14}}, {{0, 22}, {0, 22}}};
		gaugePoints = new short[][]{{127, 191}, {127, 185}, {132, 180}, {138, 177}, {146, 176}, {153, 176}, {161, 176}};
		GAUGE_SIZE = 8;
		colorTable = new int[][]{{3615941, 9274623, 12960255, 721779, 12648232},
				{15597568, 16748004, 16770553, 8388629, 12648232}};
		bandColors2 = new int[][]{{4670764, 592137, 8420978}, {592137, 4670764, 8420978}};
		colorPairs = new int[][]{{16765440}, {2817792}};
		this.game = game;
		this.display = display;
                enabledFlags=new boolean[2];
                for(int i=0;i<enabledFlags.length;i++)
                    enabledFlags[i]=true;
        }
	
	void startThread() {
		display.setCurrent( this );
		gameThread = new Thread( this );
		gameThread.start();
	}
	
	public void run() {
            long timestamp=0;
            long sleep=0;
            try{
		while( finished == false ) {
                    timestamp= System.currentTimeMillis();
                    for(int i=0;i<flagBytes.length;i++)
                    {
                        if(flagBytes[i]>0)
                            flagBytes[i]++;
                    }
                    repaint();
                    serviceRepaints();
                    timestamp= System.currentTimeMillis()-timestamp;
                    sleep= STEP_DELAY-timestamp;
                    if(sleep>0)
                        Thread.sleep(sleep);
                        
		}
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }           
	}

        void dispatchState()
        {
                if(nextState==RACE_RACE)
                {
                    runFrame();
                    return;
                }
                switch(nextState)
                {
                    case -1:
                        if(graphics!=null && directGraphics!=null)
                            nextState=0;
			break;
                    case 0:
                        initLogo();
                        break;
                    case 1:
                        animateLogo();
                        break;
                    case 2:
                        finishLogo();
                        break;
                    case 3:
                        stepIntro();
                        break;
                    case 4:
                        loadIntroImages();
                        break;
                    case 5:
                        updateIntro();
                        break;
                    case 6:
                        loadImages2();
                        break;
                    case 7:
                        resetViews();
                        break;
                    case 8:
                        resetMenu();
                        break;
                    case 9:
                        updateCarMenu();
                        break;
                    case 10:
                        loadRecords();
                        break;
                    case 11:
                        updateTrackMenu();
                        break;
                    case 12:
                        enterRace();
                        break;
                    case 13:
                        updateTuneMenu();
                        break;
                    case 14:
                        loadTimes();
                        break;
                    case 15:
                        updateModeMenu();
                        break;
                    case 16:
                        resetTuneMenu();
                        break;
                    case 17:
                        prepareTiles();
                        break;
                    case 18:
                        resetRound();
                        break;
                    case 19:
                        advanceLoading();
                        break;
                    case 21:
                        startRaceMenu();
			break;
                    case 22:
                        handleInput();
			break;
                    case 23:
                        startRaceSession();
			break;
                    case 24:
			updateTimeScreen();
			break;
                    case 25:
			startSaveScreen();
			break;
                    case 26:
			updateSaveScreen();
			break;
                    case 27:
                        finished = true;
                        game.exitGame();
			break;
                    case 28:
                        initHighScores();
                        break;
                    case 29:
                        tickAnimation();
                        break;
                    case 30:
                        resetSession();
                        break;
                    case 31:
                        updateEndScreen();
                        break;
                    default:
                        break;
                }
        }

	public void paint( Graphics g ) {
                graphics=g;
                directGraphics=DirectUtils.getDirectGraphics(graphics);
                g.setFont(Font.getFont(0,0,8));                
                dispatchState();
        }

        Image loadImage(String name)
        {
                try {
                    return Image.createImage("/"+name);
                } catch(Exception e) {
                    return null;
                }
        }

        // images are packed in resource files "image<n>"; the table holds each image's end offset per file
        Image loadPackedImage(int number)
        {
                int pack=findRange(baseIndices,number);
                int index=number-baseIndices[pack];
                int[][] offsets={{0, 446, 903, 1266, 1656, 1944, 2195, 2355, 2628, 2908, 3148, 3394, 3599, 3804, 3924, 4210, 4601,
                        4871, 5210, 5444, 5648, 5813, 6131, 6846, 7788, 8660, 8923, 9148, 9318, 9437, 9544, 9665, 9788, 9926,
                        10277, 10567, 10791, 10988, 11129, 11618, 12007, 12301, 12505, 12645, 13270, 13654, 13909, 14063, 14190,
                        14867, 15274, 15578, 15785, 15950, 16295, 16578, 16818, 17037, 17260, 17460, 17655, 17781, 17963, 18119,
                        18266, 18392, 18599, 18779, 18938, 19064, 19266, 19450, 19620, 19765, 19887, 20011, 20132, 20255, 20351,
                        20471, 20573, 20698, 20826, 20955, 21080, 21201, 21327, 21452, 21572, 21695, 21795, 21898, 21999, 22121,
                        22243, 22373, 22490, 22617, 22749, 22870, 22993, 23123, 23223, 23320, 23451, 23552, 23651, 23779, 23877,
                        23978, 24098, 24215, 24334, 24452, 24570, 24688, 24816, 24940, 25060, 25183, 25311, 25434, 25563, 25661,
                        25783, 25887, 26013, 26143, 26275, 26403, 26526, 26652, 26777, 26900, 27024, 27128, 27233, 27335, 27460,
                        27584, 27715, 27830, 27957, 28088, 28216, 28345, 28475, 28578, 28679, 28811, 28913, 29014, 29143, 29243,
                        29346, 29466, 29583, 29702, 29822, 29940, 30060, 30191, 30320, 30441, 30570, 30705, 30830, 30968, 31070,
                        31196, 31307, 31443, 31580, 31729, 31881, 32005, 32154, 32303, 32431, 32562, 32693, 32828, 32934, 33063,
                        33192, 33340, 33472, 33631, 33788, 33935, 34069, 34217, 34385, 34524, 34691, 34827, 34985, 35117, 35246,
                        35410, 35539, 35699, 35826, 36010, 36208, 36427, 36639, 36866, 37104, 37338, 37560, 37715, 37892, 38081,
                        38268, 38439, 38610, 38701},
                        {0, 584, 1170, 6719, 11548, 11740, 11968, 12236, 12484, 12724, 13009, 13301, 13554, 13827, 14071, 14314,
                        14556, 14736, 14915, 15831, 15968, 16088, 16184, 16280, 16453, 16626, 16744, 16948, 17160, 17328, 17506,
                        17663, 17871, 18048},
                        {0, 518, 1203, 1880, 2352, 2928, 3522, 3900, 4364, 4855, 5155, 5365, 5526, 5899, 6327, 6763, 7015, 7209,
                        7371, 7514, 7730, 7981, 8118, 8338, 8580, 8722, 8904, 9120, 9242, 9382, 9547, 9744, 9842},
                        {0, 2857, 3758, 5584, 7395, 9182}, {0, 1571, 2249, 3468, 3468, 5139, 6041, 7388, 8183, 8344, 8505},
                        {0, 8042, 14786, 18564, 21957, 22257, 22611},
                        {0, 4891, 10088, 15111, 15836, 16002, 16169, 16325, 16478, 16733, 16988, 17242, 17496, 17685, 17874,
                        18056, 18238, 18437, 18636, 18806, 18976, 19143, 19354, 19565, 19797, 20029, 20220, 20411},
                        {0, 1006, 1366, 1760}};
                try {
                    if(cacheBytes[pack]==null)
                    {
                        InputStream in=getClass().getResourceAsStream("image"+pack);
                        DataInputStream stream=new DataInputStream(in);
                        cacheBytes[pack]=new byte[offsets[pack][offsets[pack].length-1]+1];
                        for(int i=0;i<cacheBytes[pack].length;i++)
                            cacheBytes[pack][i]=stream.readByte();
                        stream.close();
                    }
                    return Image.createImage(cacheBytes[pack],offsets[pack][index]+1,offsets[pack][index+1]-offsets[pack][index]);
                } catch(Exception e) {
                    return null;
                }
        }

        void fillScreen(int color)
        {
                graphics.setColor(color);
                graphics.fillRect(0,0,screenWidth,screenHeight);
        }

        // digit keys set bits 13..22, negative key codes -1..-10 set bits 1..10
        public final void keyPressed(int key)
        {
                if(key>=48 && key<=57)
                {
                    pressedKeys|=1<<(key-35);
                    heldKeys|=1<<(key-35);
                    flagBytes[key-35]=1;
                }
                else if(key<0 && key>=-10)
                {
                    pressedKeys|=1<<-key;
                    heldKeys|=1<<-key;
                    flagBytes[-key]=1;
                }
        }

        public final void keyReleased(int key)
        {
                if(key>=48 && key<=57)
                {
                    heldKeys&=~(1<<(key-35));
                    flagBytes[key-35]=0;
                }
                else if(key<0 && key>=-10)
                {
                    heldKeys&=~(1<<-key);
                    flagBytes[-key]=0;
                }
        }

        void initLogo()
        {
                if(logoImages==null)
                {
                    logoImages=new Image[1];
                    logoImages[0]=loadImage("logo.png");
                }
                nextState=1;
        }

        void animateLogo()
        {
                if(frameCount<70)
                {
                    // each part: source x, source y, width, height, offset x, offset y
                    int[][] parts={{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0},
                            {0, 28, 118, 10, 0, 70}};
                    int left=(screenWidth-118)/2;
                    int top=(screenHeight-35)/2-6;
                    fillScreen(0);
                    for(int p=0;p<parts.length;p++)
                    {
                        if(p==1)
                        {
                            if(frameCount>18 && frameCount<33)
                                parts[p][4]+=(frameCount-18)*5;
                            else
                                parts[p][4]=-500;
                        }
                        else if(p==3)
                        {
                            if(frameCount>=47)
                                parts[p][5]=25;
                            else if(frameCount>40 && frameCount<47)
                                parts[p][5]=25+(7-(frameCount-40))*(7-(frameCount-40))*3;
                            else
                                parts[p][5]=-500;
                        }
                        graphics.setClip(left+parts[p][4],top+parts[p][5],parts[p][2],parts[p][3]);
                        graphics.drawImage(logoImages[0],left-parts[p][0]+parts[p][4],top-parts[p][1]+parts[p][5],Graphics.LEFT|Graphics.TOP);
                        if(p==0)
                        {
                            if(frameCount<5)
                                graphics.fillRect(left+parts[p][4],top+parts[p][5],parts[p][2],parts[p][3]);
                            else if(frameCount>=5 && frameCount<13)
                                graphics.fillRect(left+parts[p][4],top+parts[p][5]+(frameCount-5),parts[p][2],parts[p][3]-(frameCount-5)*2);
                        }
                        else if(p==3)
                        {
                            graphics.setClip(0,0,screenWidth,screenHeight);
                            if(frameCount>60 && frameCount<69)
                            {
                                graphics.fillRect(0,0,screenWidth*(frameCount-60)/6,screenHeight);
                                graphics.fillRect(screenWidth-screenWidth*(frameCount-60)/6,0,screenWidth*(frameCount-60)/6,screenHeight);
                            }
                        }
                    }
                }
                frameCount++;
                if(frameCount==70)
                    nextState=2;
        }

        void finishLogo()
        {
                pressedKeys=0;
                frameCount=0;
                introReady=0;
                logoImages=null;
                nextState=3;
        }

        void stepIntro()
        {
                if(frameCount<=3)
                    loadNextResource();
                else if(frameCount==4)
                    prepareResources();
                else if(frameCount==5)
                    finishResources();
                frameCount=advanceCounter(5,frameCount,2,(byte)4);
        }

        void loadIntroImages()
        {
                introImages=null;
                introImages=new Image[6];
                int number=baseIndices[5];
                for(int i=0;i<introImages.length;i++)
                {
                    introImages[i]=loadPackedImage(number);
                    number++;
                }
                frameCount=0;
                introReady=0;
                nextState=5;
        }

        void updateIntro()
        {
                handleIntroKeys();
                drawIntro();
                if(introReady==1)
                    drawPrompt(1);
        }

        void handleIntroKeys()
        {
                int keys=pressedKeys;
                pressedKeys=0;
                if((keys&0x40460)!=0 && introReady==1)
                    nextState=6;
        }

        void drawIntro()
        {
                // frame numbers at which each intro step begins
                short[] steps={0, 5, 9, 19, 29, 31, 33};
                int step=findRange(steps,frameCount);
                int tick=frameCount-steps[step];
                if(step>=0)
                {
                    graphics.setColor(664921);
                    graphics.fillRect(0,0,screenWidth,screenHeight);
                }
                if(step==1 && tick%2==0 || step>1)
                    graphics.drawImage(introImages[0],0,0,Graphics.TOP|Graphics.LEFT);
                if(step>=2)
                    graphics.drawImage(introImages[1],0,17,Graphics.TOP|Graphics.LEFT);
                if(step==3 && tick<=5 || step==6 && tick%2==0 || step==4 || step==5)
                    graphics.drawImage(introImages[2],4,118,Graphics.TOP|Graphics.LEFT);
                if(step==4)
                    graphics.drawImage(introImages[4],-introImages[4].getWidth()+tick*64,104,Graphics.TOP|Graphics.LEFT);
                else if(step>4)
                    graphics.drawImage(introImages[4],8,104,Graphics.TOP|Graphics.LEFT);
                if(step==5)
                    graphics.drawImage(introImages[5],screenWidth-tick*64,184,Graphics.TOP|Graphics.LEFT);
                else if(step>5)
                    graphics.drawImage(introImages[5],33,184,Graphics.TOP|Graphics.LEFT);
                if(step==6 && tick%2==1)
                    graphics.drawImage(introImages[3],4,118,Graphics.TOP|Graphics.LEFT);
                frameCount++;
                if(frameCount==steps[6] && introReady==0)
                    introReady=1;
        }
}
