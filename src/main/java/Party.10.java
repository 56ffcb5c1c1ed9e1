import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen
{
	private int[] particleX;
	private int[] particleY;
	private int[] angleTable;
	private boolean finished;
	private int selectedIndex2 = -1;
	private int activeCount;
	private int panelX;
	private int panelY;
	private int cursorX;
	private Font bodyFont;
	private int animTick;
	private Command exitCommand;
	private boolean soundOn = true;

	private boolean effectsOn = true;
	private int difficulty;
	TycoonSim gameState;
	private int loadState;

	private int fuelLevel;
	private int sceneZ;
	private int pauseDelay;
	private int saveOffset;


	private int[][] actionTable;

	private int cursorY;
	private int obstacleCount;
	private int energy;
	private static final int[][] cellLayout;
	private static final int[][][] comboTable;
	private static final int[][] itemMap;
	private static final int[][] defaultTable;
	private int bonusType;
	private int[][] activeLevelMap;
	private static int[][] keyMap;
	private Image[] iconImages2 = new Image[4];
	private Image[] iconImages;
	private Image bannerImage;
	private Image iconImage;
	private int topMargin=13;
	private Image backBuffer;
	private int[][][] animationData;
	private int[][] grassSprites;
	private int[][] obstacleMap;
	private Image floorTile;

	private Image capTile;
	private Image arrowImage;
	private AnimatedSprite digitSprites;
	private int[] cellY;
	private int[] cellX;
	static final int[][] keyCodePairs;
	private String[][] instructionLines;
	private boolean cheatUnlocked=false;
	private AnimatedSprite[] buttonSprites;
	private int activeObjective;
	private AnimatedSprite[] chainTiles;
	private boolean gameOver;
	private int menuKind;


	private void showMenu(int whichMenu)
	{
		actionTable=null;
		int titleId=0;
		if(whichMenu==3)
		{
			titleId=51;
			actionTable=itemMap;
		}
		else if(whichMenu==2)
		{
			titleId=49;
			// Menu 2 rewrites the id column of its rows below, so it works on a deep copy and the
			// static defaultTable stays unchanged between calls.
			actionTable=new int[defaultTable.length][];
			for(int i=0;i<actionTable.length;i++)
			{
				actionTable[i]=new int[defaultTable[i].length];
				for(int j=0;j<actionTable[i].length;j++)
					actionTable[i][j]=defaultTable[i][j];
			}
		}
		else if(whichMenu==5)
		{
			titleId=52;
			actionTable=activeLevelMap;
		}
		else if(whichMenu==4)
		{
			titleId=50;
			actionTable=keyMap;
		}
		else if(whichMenu==6)
		{
			titleId=41;
			actionTable=cellLayout;
		}
		else if(whichMenu==12)
		{
			titleId=43;
			actionTable=comboTable[difficulty];
		}

		// whichMenu must be 2, 3, 4, 5, 6 or 12; any other value leaves actionTable null here.
		String[] labels=new String[actionTable.length];
		String[] values=new String[actionTable.length];
		for(int i=0;i<actionTable.length;i++)
		{
			boolean isBonusRow=false;
			if(whichMenu==12)
				labels[i]=ResourceLoader.getString(comboTable[difficulty][i][1]);
			else if(whichMenu==2)
			{
				int labelId=actionTable[i][1];
				int extra=0;
				if(actionTable[i][0]==1000)
				{
					isBonusRow=true;
					if(bonusType==0)
						labelId=127;
					else
					{
						labelId=128;
						// With a nonzero bonusType the bonus row's id becomes 1001, so the chosen
						// action differs from the bonusType 0 case.
						actionTable[i][0]=1001;
					}
				}
				else
				{
					// cur is the unit's current upgrade level; the matching row is rewritten to
					// the next id in its chain (0→1→2, 6→7→8, 9→10→11, 12→13→14→15, 16→17→18→19)
					// and stays on the last id once the top is reached.
					int cur=gameState.getSlot(gameState.getUnitStat(actionTable[i][0],1),0);
					if(actionTable[i][0]==3)
					{
						if(difficulty==1)
							labelId=59;
						else if(difficulty==2)
						{
							labelId=60;
							actionTable[i][0]=4;
						}
						else if(difficulty==0)
						{
							labelId=61;
							actionTable[i][0]=5;
						}
					}
					else if(actionTable[i][0]==6)
					{
						if(cur==6)
						{
							labelId=63;
							actionTable[i][0]=7;
						}
						else if(cur==7||cur==8)
						{
							labelId=64;
							actionTable[i][0]=8;
						}
					}
					else if(actionTable[i][0]==16)
					{
						if(cur==16)
						{
							labelId=73;
							actionTable[i][0]=17;
						}
						else if(cur==17)
						{
							labelId=74;
							actionTable[i][0]=18;
						}
						else if(cur==18||cur==19)
						{
							labelId=75;
							actionTable[i][0]=19;
						}
					}
					else if(actionTable[i][0]==12)
					{
						if(cur==12)
						{
							labelId=69;
							actionTable[i][0]=13;
						}
						else if(cur==13)
						{
							labelId=70;
							actionTable[i][0]=14;
						}
						else if(cur==14||cur==15)
						{
							labelId=71;
							actionTable[i][0]=15;
						}
					}
					else if(actionTable[i][0]==9)
					{
						if(cur==9)
						{
							labelId=66;
							actionTable[i][0]=10;
						}
						else if(cur==10||cur==11)
						{
							labelId=67;
							actionTable[i][0]=11;
						}
					}
					else
						if(actionTable[i][0]==0)
						{
							if(cur==0)
							{
								labelId=57;
								actionTable[i][0]=1;
							}
							else if(cur==1||cur==2)
							{
								labelId=58;
								actionTable[i][0]=2;
							}
						}
				}
				labels[i]=ResourceLoader.getString(labelId);
			}
			else
				labels[i]=ResourceLoader.getString(actionTable[i][1]);
			if(whichMenu==6)
				if(actionTable[i][0]==4)
				{
					String s2=effectsOn?ResourceLoader.getString(13):ResourceLoader.getString(14);
					labels[i]=ResourceLoader.getString(actionTable[i][1])+" ["+s2+"]";
				}
			if(whichMenu==6)
				if(actionTable[i][0]==3)
				{
					String s2=soundOn?ResourceLoader.getString(13):ResourceLoader.getString(14);
					labels[i]=ResourceLoader.getString(actionTable[i][1])+" ["+s2+"]";
				}
			// The options menu has no value column, so values is passed as null.
			if(whichMenu==6)
				values=null;
			else if(whichMenu==12)
				values[i]=""+comboTable[difficulty][i][2];
			else if(isBonusRow)
			{
				if(bonusType==0)
					values[i]="20000";
				else
					values[i]="30000";
			}
			else
				values[i]=""+gameState.getUnitStat(actionTable[i][0],0);
		}
		menuKind=whichMenu;
		setupOptions(ResourceLoader.getString(titleId),
				labels,
				values);
		this.gameOver=true;
		refreshCommands();
		// The millisecond clock is truncated to int to reseed the game's random generator.
		gameState.seed=(int)System.currentTimeMillis();
	}

	private void updateScroll()
	{
		// On difficulty 2 the last objective row resets the selection to -1.
		if(difficulty==2&&activeObjective==comboTable[difficulty].length-1)
			activeObjective=-1;
		// With cheatUnlocked the cost check and purchase are skipped; otherwise applyDamage runs
		// only if canAfford passes.
		if(cheatUnlocked||(gameState.canAfford(38)&&gameState.applyDamage(8)))
		{
			if(!cheatUnlocked)
				gameState.purchaseUnit(38);
			pauseDelay=1000;
			// A new burst restarts the count; each further call adds 6 particles, up to 30.
			if(!finished)
				activeCount=0;
			finished=true;
			activeCount+=6;
			if(activeCount>30)
				activeCount=30;
			for(int i=0;i<activeCount;i++)
			{
				// Particles that have fallen past 65536 restart at that line with a random x and
				// no spin.
				if(particleY[i]>65536)
				{
					particleY[i]=65536;
					particleX[i]=gameState.nextRandom(65536);
					angleTable[i]=0;
				}
				angleTable[i]+=gameState.nextRandom(1500);
			}
		}
	}

	private void loadGame()
	{
		try
		{
			saveScore(false);
			DataInputStream in=ResourceLoader.openResourceStream(597);
			in.skip(saveOffset);
			gameState.restoreState(difficulty,in);
			if(difficulty==0)
			{
				gameState.setUnitEnabled(12,true);
				gameState.setUnitEnabled(16,true);
			}
			saveState();
		}
		catch(IOException ioe)
		{
		}
	}

	public final int[][] getSequenceTable() {
		return keyCodePairs;
	}

	public final String formatValue(int row, int col, int value) {
		return ""+value;
	}

	private int mapCodeIndex(int code,int action)
	{
		int idx=-1;
		if(code==Canvas.KEY_NUM2)
			idx=0;
		else if(code==Canvas.KEY_NUM8)
			idx=1;
		else if(code==Canvas.KEY_NUM4)
			idx=2;
		else if(code==Canvas.KEY_NUM6)
			idx=3;
		else if(code==Canvas.KEY_NUM5)
			idx=4;
		else if(action==Canvas.UP)
			idx=0;
		else if(action==Canvas.DOWN)
			idx=1;
		else if(action==Canvas.LEFT)
			idx=2;
		else if(action==Canvas.RIGHT)
			idx=3;
		else if(action==Canvas.FIRE)
			idx=4;
		return idx;
	}


	private void advanceStars(int speed)
	{
		// Cell i moves up by (5+2i)*speed*2; at speed 1 that is 10 for cell 0 and 26 for cell 4.
		// Past -32768 it respawns below, between 65536 and 98303.
		for(int i=0;i<5;i++)
		{
			cellY[i]-=(5+i*2)*speed*2;
			if(cellY[i]<=-32768)
			{
				cellX[i]=gameState.nextRandom(65536);
				cellY[i]=65536+gameState.nextRandom(32768);
			}
		}
	}

	protected final void addScroll(int deltaZ, int deltaX)
	{
		sceneZ+=deltaZ;
		if(RecordStorage.getLevel()==4)
		{
			// On level 4 fuel drains. It is clamped to 500 before subtracting and to 0 after. On
			// other levels it only grows.
			if(fuelLevel>500)
				fuelLevel=500;
			fuelLevel-=deltaZ;
			if(fuelLevel<0)
				fuelLevel=0;
		}
		else
			fuelLevel+=deltaZ;

		RecordStorage.enabled=true;
	}

	protected final void paintBackground(Graphics g)
	{
		int cx=GameMIDlet.screenWidth-88;
		int cy=GameMIDlet.screenHeight-88;
		g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
		g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
		int base=sceneZ/12;
		// each shape bobs with its own phase of the cosine wave
		int pr=16-Math.abs(cosScaled(base)*16>>16);
		drawSprite(g,cx+pr-65,cy+pr+35,sceneZ,obstacleMap,grassSprites);
		pr=16-Math.abs(cosScaled(base+51)*16>>16);
		drawSprite(g,cx+pr,cy+pr,sceneZ,obstacleMap,grassSprites);
		pr=16-Math.abs(cosScaled(base+102)*16>>16);
		drawSprite(g,cx+pr+40,cy+pr-10,sceneZ,obstacleMap,grassSprites);
		// The arrow is drawn between the third and fourth shapes, so the last two shapes overlap
		// it.
		if(fuelLevel<500)
		{
			// The offset grows with the square of fuelLevel and pushes the arrow past the
			// bottom-right corner. With screenHeight 320 and fuel 250: 250*250*160/250000 = 40,
			// plus 8 and the wobble.
			int rr=8+(cosScaled(sceneZ>>4)*8>>16)+fuelLevel*fuelLevel*(GameMIDlet.screenHeight>>1)/250000;
			g.drawImage(arrowImage,GameMIDlet.screenWidth+rr,GameMIDlet.screenHeight+rr,Graphics.BOTTOM|Graphics.RIGHT);
		}
		pr=16-Math.abs(cosScaled(base+153)*16>>16);
		drawSprite(g,cx+pr+30,cy+pr+40,sceneZ,obstacleMap,grassSprites);
		pr=16-Math.abs(cosScaled(base+204)*16>>16);
		drawSprite(g,cx+pr-25,cy+pr+45,sceneZ,obstacleMap,grassSprites);
	}

	// Shapes are stored as runs of four ints: x, y, colour, width.
	public final void drawSprite(Graphics g,int x, int y,
			int scroll,int[][] shapes,int[][] shades)
	{
		int idx=0;
		// The shape changes every 128 scroll units. A negative scroll would give a negative index.
		int shapeIdx=(scroll>>7)%shapes.length;
		int cr=123;
		int cg=123;
		int cb=123;
		if(shades!=null)
		{
			int[] shadeShape=shades[shapeIdx];
			int shadeCount=shadeShape.length/4;
			for(int i=0;i<shadeCount;i++)
			{
				int ox=shadeShape[idx++];
				int oy=shadeShape[idx++];
				// The shade pass stops at the first run whose row offset is at or below
				// screenHeight.
				if(oy>=GameMIDlet.screenHeight)
					break;
				if(selectedIndex2!=2)
					g.setColor(shadeShape[idx++]);
				else
				{
					g.setColor(cr,cg,cb);
					idx++;
					cr++;
					cg++;
					cb++;
					if(cr>255)
						cr=255;
					if(cg>255)
						cg=255;
					if(cb>255)
						cb=255;
				}
				g.fillRect(x+ox,y+oy,shadeShape[idx++],1);
			}
		}
		int[] shape=shapes[shapeIdx];
		idx=0;
		int count=shape.length/4;
		if(selectedIndex2!=2)
			for(int i=0;i<count;i++)
			{
				int ox=shape[idx++];
				int oy=shape[idx++];
				if(selectedIndex2==2)
					idx++;
				else
					g.setColor(shape[idx++]);
				g.fillRect(x+ox,y+oy,shape[idx++],1);
			}
		else
			g.setColor(123,123,123);
	}

	private void loadImages()
	{
		iconImage=AnimatedSprite.getImage(480);
		bannerImage=AnimatedSprite.getImage(482);
		iconImages2[2]=AnimatedSprite.getImage(488);
		buttonSprites=new AnimatedSprite[3];
		buttonSprites[0]=new AnimatedSprite(0,32);
		buttonSprites[1]=new AnimatedSprite(0,34);
		buttonSprites[2]=new AnimatedSprite(0,36);
		floorTile=AnimatedSprite.getImage(470);
		arrowImage=AnimatedSprite.getImage(474);
		capTile=AnimatedSprite.getImage(472);
		iconImages=new Image[3];
		iconImages[2]=AnimatedSprite.getImage(449);
		topMargin=iconImages[2].getHeight();
		chainTiles=new AnimatedSprite[2];
		chainTiles[0]=new AnimatedSprite(1,565);
		chainTiles[1]=new AnimatedSprite(1,566);
		iconImages[0]=AnimatedSprite.getImage(494);
		digitSprites=new AnimatedSprite(0,226);
		layoutScreen();

		// outline points of the four shape variants, as x,y pairs
		int[] oct1=new int[]
    		                  {0, 16, 9, 12, 10, 2, 17, 9, 27, 6, 21, 15, 27, 23, 17, 21, 10, 30, 10, 20};
		int[] oct2=new int[]
    		                  {0, 11, 10, 11, 14, 0, 18, 11, 28, 11, 20, 17, 23, 28, 14, 22, 5, 29, 9, 18};
		int[] oct3=new int[]
    		                  {1, 8, 10, 10, 17, 1, 19, 12, 28, 15, 19, 19, 17, 29, 11, 22, 1, 25, 7, 16};
		int[] oct4=new int[]
    		                  {6, 4, 14, 9, 22, 3, 20, 13, 28, 19, 19, 20, 14, 30, 11, 21, 0, 21, 8, 14};
		// triangles as index triples into the point lists
		int[] octs=new int[]
    		                 {
			0, 1, 9,
			1, 2, 3,
			3, 4, 5,
			5, 6, 7,
			7, 8, 9,
			1, 3, 9,
			3, 7, 9,
			3, 5, 7};
		obstacleMap=new int[4][];
		animationData=new int[3][4][];
		grassSprites=new int[4][];
		for(int type=0;type<obstacleMap.length;type++)
		{
			int[] oct=oct1;
			if(type==1)
				oct=oct2;
			if(type==2)
				oct=oct3;
			if(type==3)
				oct=oct4;
			int[] buffer=new int[88*88];
			for(int t=0;t<octs.length/3;t++)
			{
				int p1=octs[t*3+0];
				int p2=octs[t*3+1];
				int p3=octs[t*3+2];
				int dil=0;
				// *176/176 leaves coordinates unchanged, so outlines keep their native 0..30 range
				// inside the 88x88 buffer.
				fillTriangle2(buffer,88,88,
						(dil+oct[p1*2+0]*176/176),
						(dil+oct[p1*2+1]*176/176),
						(dil+oct[p2*2+0]*176/176),
						(dil+oct[p2*2+1]*176/176),
						(dil+oct[p3*2+0]*176/176),
						(dil+oct[p3*2+1]*176/176));
			}
			// The plain runs are taken before smoothEdges changes the buffer; swapping these lines
			// would smooth the obstacle shapes too.
			obstacleMap[type]=buildRuns(buffer,88,88,0);
			smoothEdges(buffer,88,88);
			grassSprites[type]=buildRuns(buffer,88,88,1);
			buildBackground();
		}
		int lod=1;
		for(int ld=0;ld<animationData.length;ld++)
		{
			// lod takes the values 2, 4 and 8, giving scales of 0.5, 1 and 2. Point 27 at lod 2
			// gives 13 after truncation, and at lod 8 gives 54, which still fits in 88.
			lod*=2;
			for(int type=0;type<animationData[ld].length;type++)
			{
				int[] oct=oct1;
				if(type==1)
					oct=oct2;
				if(type==2)
					oct=oct3;
				if(type==3)
					oct=oct4;
				int[] buffer=new int[88*88];
				for(int t=0;t<octs.length/3;t++)
				{
					int p1=octs[t*3+0];
					int p2=octs[t*3+1];
					int p3=octs[t*3+2];
					int dil=0;
					fillTriangle2(buffer,88,88,
							(dil+oct[p1*2+0]*176*lod/4/176),
							(dil+oct[p1*2+1]*176*lod/4/176),
							(dil+oct[p2*2+0]*176*lod/4/176),
							(dil+oct[p2*2+1]*176*lod/4/176),
							(dil+oct[p3*2+0]*176*lod/4/176),
							(dil+oct[p3*2+1]*176*lod/4/176));
				}
				animationData[ld][type]=buildRuns(buffer,88,88,2);
			}
		}
		// The text is wrapped only once, to the screen width less 16 pixels.
		if(instructionLines==null)
		{
			int x=0;
			int w=GameMIDlet.screenWidth-16;
			instructionLines=new String[3][];
			instructionLines[1]=MenuScreen.wrapText(ResourceLoader.getString(127),w,bodyFont);
			instructionLines[2]=MenuScreen.wrapText(ResourceLoader.getString(128),w,bodyFont);
			instructionLines[0]=MenuScreen.wrapText(ResourceLoader.getString(129),w,bodyFont);
		}
	}
}
