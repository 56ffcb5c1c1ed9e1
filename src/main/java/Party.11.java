import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen
{
	private int[] noteTable;
	private int selectedIndex2 = -1;
	private boolean busy = false;
	private static int[] sinTable;
	private static int[] rowOffsets;
	private int[] dropSpeeds;
	private int[] bonusScores;
	private int[] gridCells;
	private int originX;
	private int originY;
	private int lives2 = 3;
	private int currentStep;
	private int hudTop;
	private int[] pieceX2;
	private int[] pieceY2;
	private int[] jitterTimer;
	private int[] frameIndexes;
	private int[] particleX;
	private int[] particleY;
	private int[] angleTable;
	private int sceneZ;
	private int comboCount;
	private int frameCounter;
	private int cursorY;
	private int glyphHeight;
	private int marginX;
	private int baseTopMargin;
	private int[] frameTimers;
	private int[] beatPattern;
	private int[] bassPattern;
	private boolean[] frameVisible;
	private int[] coinX;
	private int[] coinY;

	private AnimatedSprite[] bodyParts;
	private AnimatedSprite[] armSprites;
	private AnimatedSprite[] leftButtons;
	private AnimatedSprite[] alternatePlayerSprites;
	private AnimatedSprite burstSprite;
	private AnimatedSprite burstOverlay;
	private AnimatedSprite[] coinTiles;
	private AnimatedSprite cursor;
	private AnimatedSprite chainSprite;
	private AnimatedSprite digitSprites;
	private AnimatedSprite[] doorFrames;
	private AnimatedSprite defaultSprite;
	private AnimatedSprite[] badgeSprites;
	private AnimatedSprite[] altTrapFrames;
	private AnimatedSprite[] activeTypeSprites;
	private AnimatedSprite[] actorList;
	private AnimatedSprite bodySprite;
	private AnimatedSprite cursorTile;
	private AnimatedSprite boxTile;
	private AnimatedSprite[] bagSprites;
	private AnimatedSprite bannerTile;
	private AnimatedSprite coinSprite;
	private AnimatedSprite cloudSprite;
	private AnimatedSprite[] bubbleTiles;
	private AnimatedSprite bossSprite;
	private AnimatedSprite effectSprite;
	private AnimatedSprite[] arrowTiles;
	private AnimatedSprite[] frameTiles;
	private AnimatedSprite[] barrelSprites;
	private AnimatedSprite[] beltSprites;
	private AnimatedSprite[] arrowSprites;
	private AnimatedSprite[] cannonSprites;
	private AnimatedSprite doorwayTile;
	private AnimatedSprite keySprite;
	private AnimatedSprite doorSprite;
	private AnimatedSprite buttonTile;
	private AnimatedSprite ammoSprite;
	private AnimatedSprite backSprite;
	private AnimatedSprite[] chainTiles;
	private AnimatedSprite anchorTile;
	private AnimatedSprite hookTile;
	private AnimatedSprite[] faceSprites;
	private AnimatedSprite backdropSprite;
	private AnimatedSprite[] pennantTiles;
	private int[] bossFrameTimes;
	private int[] bossFrameStates;
	private int[] cellX;
	private int[] cellY;
	private int[] barHeights;
	private AnimatedSprite bossTile;
	private AnimatedSprite bonusItem;
	private Image[] arrowImages;
	private Image[] iconImages;
	private Image[] iconImages2 = new Image[4];
	private Image[] digitImages;
	private Image backgroundImage;
	private Image[] arrowImages2;
	private Image cursorImage;
	private Image cursorImage2;
	private Image[] stageFrames;
	private Image[] leftPoses;
	private Image[] rightPoses;
	private Image[] cornerImages;
	private Image[] stageTiles;
	private Image[] buttonImages;
	private Image[] panelImages;
	private Image fontImage;
	private Image iconImage;
	private Image narrowLeftImage;
	private Image narrowRightImage;
	private Image bannerImage;
	private Image altTileImage;
	private Image backBuffer;
	private Image[] crowdImages;
	private Image[] haloImages;
	private Image[] glowImages;
	private Image floorTile;
	private int topMargin = 13;
	private boolean layoutReady;
	private int difficulty;
	private boolean narrowScreen;
	private boolean shortScreen;
	private int[] bonusX;
	private int[] bonusY;
	private boolean patternsReady;
	private int loadProgress;
	private boolean loadCancelled = false;
	private static final int[] frameDelays;
	private static final int[][] hudLayout;

	/**
	 * Loads every sprite and image for the current difficulty in fixed stages. Returns false as
	 * soon as a progress checkpoint reports cancellation, leaving later fields unassigned; returns
	 * true only after the 100% checkpoint.
	 */
	private boolean loadAssets()
	{
		leftButtons = new AnimatedSprite[6];
		leftButtons[0] = new AnimatedSprite(0, 124);
		leftButtons[1] = new AnimatedSprite(0, 129);
		leftButtons[3] = new AnimatedSprite(0, 135);
		leftButtons[2] = new AnimatedSprite(0, 117);
		leftButtons[4] = new AnimatedSprite(0, 141);
		leftButtons[5] = new AnimatedSprite(0, 111);
		if (setProgress(5))
		{
			return false;
		}
		alternatePlayerSprites = new AnimatedSprite[6];
		alternatePlayerSprites[0] = new AnimatedSprite(0, 126);
		alternatePlayerSprites[1] = new AnimatedSprite(0, 132);
		alternatePlayerSprites[3] = new AnimatedSprite(0, 138);
		alternatePlayerSprites[2] = new AnimatedSprite(0, 121);
		alternatePlayerSprites[4] = new AnimatedSprite(0, 144);
		alternatePlayerSprites[5] = new AnimatedSprite(0, 114);
		new AnimatedSprite(0, 153);
		cursorTile = new AnimatedSprite(0, 154);
		bodySprite = new AnimatedSprite(0, 146);
		if (setProgress(10))
		{
			return false;
		}
		backdropSprite = new AnimatedSprite(0, 256);
		bodyParts = new AnimatedSprite[8];
		bodyParts[0] = new AnimatedSprite(0, 45);
		bodyParts[1] = new AnimatedSprite(0, 40);
		bodyParts[2] = new AnimatedSprite(0, 79);
		bodyParts[3] = new AnimatedSprite(0, 84);
		bodyParts[4] = new AnimatedSprite(0, 67);
		bodyParts[5] = new AnimatedSprite(0, 73);
		bodyParts[6] = new AnimatedSprite(0, 90);
		bodyParts[7] = new AnimatedSprite(0, 51);
		if (setProgress(15))
		{
			return false;
		}
		altTrapFrames = new AnimatedSprite[4];
		altTrapFrames[0] = new AnimatedSprite(0, 101);
		altTrapFrames[1] = new AnimatedSprite(0, 95);
		altTrapFrames[2] = new AnimatedSprite(0, 157);
		altTrapFrames[3] = new AnimatedSprite(0, 57);
		doorFrames = new AnimatedSprite[2];
		actorList = new AnimatedSprite[3];
		actorList[0] = new AnimatedSprite(0, 26);
		actorList[1] = new AnimatedSprite(0, 28);
		doorFrames[0] = new AnimatedSprite(0, 60);
		if (setProgress(20))
		{
			return false;
		}
		activeTypeSprites = new AnimatedSprite[2];
		activeTypeSprites[0] = new AnimatedSprite(0, 105);
		activeTypeSprites[1] = new AnimatedSprite(0, 98);
		doorFrames[1] = new AnimatedSprite(0, 64);
		actorList[2] = new AnimatedSprite(0, 30);
		armSprites = new AnimatedSprite[8];
		armSprites[0] = new AnimatedSprite(0, 47);
		armSprites[1] = new AnimatedSprite(0, 42);
		armSprites[2] = new AnimatedSprite(0, 81);
		armSprites[3] = new AnimatedSprite(0, 87);
		armSprites[4] = new AnimatedSprite(0, 70);
		armSprites[5] = new AnimatedSprite(0, 76);
		armSprites[6] = new AnimatedSprite(0, 92);
		armSprites[7] = new AnimatedSprite(0, 54);
		frameTiles = new AnimatedSprite[3];
		frameTiles[0] = new AnimatedSprite(0, 239);
		frameTiles[1] = new AnimatedSprite(0, 244);
		frameTiles[2] = new AnimatedSprite(0, 250);
		if (setProgress(25))
		{
			return false;
		}
		barrelSprites = new AnimatedSprite[2];
		barrelSprites[0] = new AnimatedSprite(0, 245);
		barrelSprites[1] = new AnimatedSprite(0, 251);
		beltSprites = new AnimatedSprite[1];
		beltSprites[0] = new AnimatedSprite(0, 253);
		coinTiles = new AnimatedSprite[5];
		coinX = new int[5];
		coinY = new int[5];
		for (int i = 0; i < 5; i++)
		{
			coinTiles[i] = new AnimatedSprite(0, 227);
		}
		// With the extra sprite enabled faceSprites has a third slot; slots 0 and 1 are filled
		// after the next checkpoint in both cases.
		if (Settings.extraSprite)
		{
			faceSprites = new AnimatedSprite[3];
			faceSprites[2] = new AnimatedSprite(0, 19);
		}
		else
		{
			faceSprites = new AnimatedSprite[2];
		}
		if (setProgress(30))
		{
			return false;
		}
		faceSprites[0] = new AnimatedSprite(1, 516);
		faceSprites[1] = new AnimatedSprite(0, 23);
		defaultSprite = new AnimatedSprite(0, 265);
		badgeSprites = new AnimatedSprite[3];
		badgeSprites[0] = new AnimatedSprite(0, 267);
		badgeSprites[1] = new AnimatedSprite(0, 267);
		badgeSprites[2] = new AnimatedSprite(0, 267);
		badgeSprites[0].setAnimation(0, false, false);
		badgeSprites[1].setAnimation(0, false, false);
		badgeSprites[2].setAnimation(0, false, false);
		// One pennant per hudLayout row, using the resource id in column 1 of that row.
		pennantTiles = new AnimatedSprite[hudLayout.length];
		for (int i = 0; i < pennantTiles.length; i++)
		{
			pennantTiles[i] = new AnimatedSprite(0, hudLayout[i][1]);
		}
		if (setProgress(35))
		{
			return false;
		}
		chainSprite = new AnimatedSprite(0, 189);
		cursor = new AnimatedSprite(0, 187);
		burstSprite = new AnimatedSprite(0, 108);
		burstOverlay = new AnimatedSprite(0, 227);
		digitSprites = new AnimatedSprite(0, 226);
		bagSprites = new AnimatedSprite[3];
		bagSprites[0] = new AnimatedSprite(0, 194);
		bagSprites[1] = new AnimatedSprite(1, 570);
		bagSprites[2] = new AnimatedSprite(1, 574);
		if (setProgress(40))
		{
			return false;
		}
		if (difficulty == 1)
		{
			bannerTile = new AnimatedSprite(1, 557);
			bossSprite = new AnimatedSprite(1, 589);
			effectSprite = new AnimatedSprite(1, 594);
			cloudSprite = new AnimatedSprite(1, 519);
			arrowSprites = new AnimatedSprite[3];
			arrowSprites[0] = new AnimatedSprite(1, 531);
			arrowSprites[1] = new AnimatedSprite(1, 533);
			arrowSprites[2] = new AnimatedSprite(1, 535);
		}
		else if (difficulty == 2)
		{
			bannerTile = new AnimatedSprite(1, 560);
			bossSprite = new AnimatedSprite(1, 591);
			effectSprite = new AnimatedSprite(1, 595);
			cloudSprite = new AnimatedSprite(1, 522);
			cannonSprites = new AnimatedSprite[2];
			cannonSprites[0] = new AnimatedSprite(1, 537);
			cannonSprites[1] = new AnimatedSprite(1, 539);
			doorwayTile = new AnimatedSprite(1, 541);
			keySprite = new AnimatedSprite(1, 543);
			doorSprite = new AnimatedSprite(1, 544);
		}
		else if (difficulty == 0)
		{
			bannerTile = new AnimatedSprite(1, 563);
			bossSprite = new AnimatedSprite(1, 593);
			effectSprite = new AnimatedSprite(1, 596);
			cloudSprite = new AnimatedSprite(1, 525);
			buttonTile = new AnimatedSprite(1, 547);
			ammoSprite = new AnimatedSprite(1, 551);
			backSprite = new AnimatedSprite(1, 553);
		}
		if (setProgress(45))
		{
			return false;
		}
		// difficulty must be 0, 1 or 2 by here, because bannerTile is only created in those
		// branches and its first frame's fourth column sizes frameIndexes.
		frameIndexes = new int[bannerTile.getFrames()[0][3]];
		coinSprite = new AnimatedSprite(1, 529);
		bossTile = new AnimatedSprite(1, 585);
		bubbleTiles = new AnimatedSprite[3];
		bubbleTiles[0] = new AnimatedSprite(1, 579);
		bubbleTiles[1] = new AnimatedSprite(1, 581);
		bubbleTiles[2] = new AnimatedSprite(1, 583);
		arrowTiles = new AnimatedSprite[4];
		arrowTiles[0] = new AnimatedSprite(0, 234);
		arrowTiles[1] = new AnimatedSprite(0, 238);
		arrowTiles[2] = new AnimatedSprite(0, 243);
		arrowTiles[3] = new AnimatedSprite(0, 249);
		if (setProgress(50))
		{
			return false;
		}
		anchorTile = new AnimatedSprite(1, 587);
		// Both per-frame arrays get exactly one slot per bossTile frame.
		bossFrameTimes = new int[bossTile.getFrames().length];
		bossFrameStates = new int[bossTile.getFrames().length];
		boxTile = new AnimatedSprite(0, 162);
		chainTiles[0] = new AnimatedSprite(1, 565);
		chainTiles[1] = new AnimatedSprite(1, 566);
		if (setProgress(55))
		{
			return false;
		}
		arrowImages = new Image[2];
		arrowImages[0] = AnimatedSprite.loadImage(453);
		arrowImages[1] = AnimatedSprite.loadImage(451);
		iconImages[0] = AnimatedSprite.loadImage(494);
		iconImages[1] = AnimatedSprite.loadImage(504);
		baseTopMargin = topMargin;
		backgroundImage = AnimatedSprite.loadImage(506);
		digitImages = new Image[4];
		digitImages[0] = AnimatedSprite.loadImage(508);
		digitImages[1] = AnimatedSprite.loadImage(510);
		digitImages[2] = AnimatedSprite.loadImage(512);
		digitImages[3] = AnimatedSprite.loadImage(514);
		iconImages2[0] = AnimatedSprite.loadImage(490);
		iconImages2[1] = AnimatedSprite.loadImage(484);
		if (setProgress(60))
		{
			return false;
		}
		iconImages2[3] = AnimatedSprite.loadImage(486);
		fontImage = AnimatedSprite.loadImage(502);
		iconImage = AnimatedSprite.loadImage(496);
		if (GameMIDlet.screenWidth < 176)
		{
			narrowLeftImage = AnimatedSprite.loadImage(498);
			narrowRightImage = AnimatedSprite.loadImage(500);
		}
		// fontImage must be loaded before its height is taken as the glyph height.
		glyphHeight = fontImage.getHeight();
		hookTile = new AnimatedSprite(1, 576);
		floorTile = AnimatedSprite.loadImage(470);
		// Durations are captured only on the first load; later reloads keep the existing patterns.
		if (!patternsReady)
		{
			patternsReady = true;
			beatPattern = new int[bodyParts.length];
			// The bound 8 matches the eight bodyParts created above.
			for (int i = 0; i < 8; i++)
			{
				beatPattern[i] = bodyParts[i].getDuration();
			}
			bassPattern = new int[altTrapFrames.length];
			for (int i = 0; i < bassPattern.length; i++)
			{
				bassPattern[i] = altTrapFrames[i].getDuration();
			}
		}
		if (setProgress(65))
		{
			return false;
		}
		bannerImage = AnimatedSprite.loadImage(480);
		altTileImage = AnimatedSprite.loadImage(482);
		arrowImages2 = new Image[2];
		arrowImages2[0] = AnimatedSprite.loadImage(476);
		arrowImages2[1] = AnimatedSprite.loadImage(478);
		// State is reset before the theme images load, and the glow images are built only after
		// they succeed.
		resetState();
		if (!loadThemeImages())
		{
			return false;
		}
		if (setProgress(95))
		{
			return false;
		}
		createGlowImages();
		if (setProgress(100))
		{
			return false;
		}
		return true;
	}

	// Records the loading progress, refreshes the screen and reports whether loading was cancelled
	private boolean setProgress(int loadProgress)
	{
		this.loadProgress = loadProgress;
		repaintProgress();
		return loadCancelled;
	}

	private void initTables()
	{
		pieceX2 = new int[8];
		pieceY2 = new int[8];
		jitterTimer = new int[8];
		particleX = new int[30];
		particleY = new int[30];
		angleTable = new int[30];
		// frameDelays is read in groups of three, so each per-cell array gets one slot per group.
		cellX = new int[frameDelays.length / 3];
		cellY = new int[frameDelays.length / 3];
		barHeights = new int[frameDelays.length / 3];
		dropSpeeds = new int[4];
		bonusScores = new int[4];
		bonusX = new int[5];
		bonusY = new int[5];
		noteTable = new int[] { 101, 118, 119, 136, 122, 123, 108, 116, 134, 151, 168, 154, 139, 124, 131, 164, 198, 216, 203,
				172, 142, 146, 195, 4, 72, 12, 206, 159, 160, 208, 64, 128, 64, 208, 160, 158, 205, 12, 72, 4, 194, 145,
				41, 172, 202, 216, 197, 164, 130, 124, 138, 153, 168, 150, 133, 116, 107, 122, 121, 136, 118, 117, 100 };
		int counter = 0;
		int sine = 0;
		int cosine = 32768;
		// Sine table built by small incremental rotations; the second half mirrors the first
		sinTable = new int[256];
		for (int angle = 0; angle < 128; angle++)
		{
			// Stored values are doubled, so a peak near 32768 is kept as about 65536.
			sinTable[angle] = sine << 1;
			// Cosine is updated before sine reads it; this order keeps the pair on a near-constant
			// radius, so the table does not drift over 128 steps.
			cosine -= sine * 804 >> 15;
			sine += cosine * 804 >> 15;
		}
		// Entry a+128 is always the negation of entry a, so only the first 128 entries are
		// rotated.
		for (int angle = 128; angle < 256; angle++)
		{
			sinTable[angle] = -sinTable[angle - 128];
		}
	}

	/**
	 * Loads the stage art for the current difficulty, then sets up layout, back buffer and bonus
	 * item. Returns false on cancellation; any difficulty other than 0, 1 or 2 leaves the stage
	 * arrays unfilled.
	 */
	private boolean loadThemeImages()
	{
		stageTiles = new Image[5];
		if (setProgress(70))
		{
			return false;
		}
		if (difficulty == 1)
		{
			stageTiles[0] = AnimatedSprite.loadImage(279);
			stageTiles[1] = AnimatedSprite.loadImage(281);
			stageTiles[2] = AnimatedSprite.loadImage(283);
			stageTiles[3] = AnimatedSprite.loadImage(285);
			stageTiles[4] = AnimatedSprite.loadImage(287);
			stageFrames = new Image[] { AnimatedSprite.loadImage(289), AnimatedSprite.loadImage(291), AnimatedSprite.loadImage(293), AnimatedSprite.loadImage(295), AnimatedSprite.loadImage(297), AnimatedSprite.loadImage(299), AnimatedSprite.loadImage(301),
					AnimatedSprite.loadImage(303), AnimatedSprite.loadImage(305), AnimatedSprite.loadImage(315) };
			leftPoses = new Image[] { AnimatedSprite.loadImage(317), AnimatedSprite.loadImage(319), AnimatedSprite.loadImage(321), AnimatedSprite.loadImage(323), AnimatedSprite.loadImage(325) };
			rightPoses = new Image[] { AnimatedSprite.loadImage(327), AnimatedSprite.loadImage(329), AnimatedSprite.loadImage(331), AnimatedSprite.loadImage(333), AnimatedSprite.loadImage(335) };
			cornerImages = new Image[4];
			cornerImages[0] = AnimatedSprite.loadImage(307);
			cornerImages[1] = AnimatedSprite.loadImage(311);
			cornerImages[2] = AnimatedSprite.loadImage(309);
			cornerImages[3] = AnimatedSprite.loadImage(313);
		}
		else if (difficulty == 2)
		{
			stageTiles[0] = AnimatedSprite.loadImage(336);
			stageTiles[1] = AnimatedSprite.loadImage(337);
			stageTiles[2] = AnimatedSprite.loadImage(338);
			stageTiles[3] = AnimatedSprite.loadImage(339);
			stageTiles[4] = AnimatedSprite.loadImage(340);
			stageFrames = new Image[] { AnimatedSprite.loadImage(342), AnimatedSprite.loadImage(344), AnimatedSprite.loadImage(346), AnimatedSprite.loadImage(348), AnimatedSprite.loadImage(350), AnimatedSprite.loadImage(352), AnimatedSprite.loadImage(354),
					AnimatedSprite.loadImage(356), AnimatedSprite.loadImage(358), AnimatedSprite.loadImage(315) };
			leftPoses = new Image[] { AnimatedSprite.loadImage(368), AnimatedSprite.loadImage(370), AnimatedSprite.loadImage(372), AnimatedSprite.loadImage(374), AnimatedSprite.loadImage(376) };
			rightPoses = new Image[] { AnimatedSprite.loadImage(378), AnimatedSprite.loadImage(380), AnimatedSprite.loadImage(382), AnimatedSprite.loadImage(384), AnimatedSprite.loadImage(386) };
			cornerImages = new Image[4];
			cornerImages[0] = AnimatedSprite.loadImage(360);
			cornerImages[1] = AnimatedSprite.loadImage(364);
			cornerImages[2] = AnimatedSprite.loadImage(362);
			cornerImages[3] = AnimatedSprite.loadImage(366);
		}
		else if (difficulty == 0)
		{
			stageTiles[0] = AnimatedSprite.loadImage(387);
			stageTiles[1] = AnimatedSprite.loadImage(388);
			stageTiles[2] = AnimatedSprite.loadImage(389);
			stageTiles[3] = AnimatedSprite.loadImage(390);
			stageTiles[4] = AnimatedSprite.loadImage(391);
			stageFrames = new Image[] { AnimatedSprite.loadImage(393), AnimatedSprite.loadImage(405), AnimatedSprite.loadImage(407), AnimatedSprite.loadImage(409), AnimatedSprite.loadImage(411), AnimatedSprite.loadImage(413), AnimatedSprite.loadImage(415),
					AnimatedSprite.loadImage(417), AnimatedSprite.loadImage(419), AnimatedSprite.loadImage(395), AnimatedSprite.loadImage(397), AnimatedSprite.loadImage(399), AnimatedSprite.loadImage(401), AnimatedSprite.loadImage(403), AnimatedSprite.loadImage(315) };
			leftPoses = new Image[] { AnimatedSprite.loadImage(429), AnimatedSprite.loadImage(431), AnimatedSprite.loadImage(433), AnimatedSprite.loadImage(435), AnimatedSprite.loadImage(437) };
			rightPoses = new Image[] { AnimatedSprite.loadImage(439), AnimatedSprite.loadImage(441), AnimatedSprite.loadImage(443), AnimatedSprite.loadImage(445), AnimatedSprite.loadImage(447) };
			cornerImages = new Image[4];
			cornerImages[0] = AnimatedSprite.loadImage(421);
			cornerImages[1] = AnimatedSprite.loadImage(425);
			cornerImages[2] = AnimatedSprite.loadImage(423);
			cornerImages[3] = AnimatedSprite.loadImage(427);
		}
		if (setProgress(75))
		{
			return false;
		}
		gridCells = new int[81];
		panelImages = new Image[3];
		panelImages[0] = AnimatedSprite.loadImage(269);
		panelImages[1] = AnimatedSprite.loadImage(271);
		panelImages[2] = AnimatedSprite.loadImage(273);
		cursorImage = AnimatedSprite.loadImage(275);
		cursorImage2 = AnimatedSprite.loadImage(277);
		buttonImages = new Image[2];
		buttonImages[0] = AnimatedSprite.loadImage(466);
		buttonImages[1] = AnimatedSprite.loadImage(468);
		if (setProgress(80))
		{
			return false;
		}
		// initLayout creates backBuffer, so it must run before the background is drawn into it.
		initLayout();
		if (setProgress(85))
		{
			return false;
		}
		drawBackground(backBuffer.getGraphics());
		if (setProgress(90))
		{
			return false;
		}
		bonusItem = new AnimatedSprite(1, 526);
		int[][] frames = bonusItem.getFrames();
		// The origin is the first frame's position with the sprite's own offset subtracted.
		originX = -bonusItem.getOffsetX() + frames[0][1];
		originY = -bonusItem.getOffsetY() + frames[0][2];
		// One timer and one visibility flag per bonusItem frame.
		frameTimers = new int[frames.length];
		frameVisible = new boolean[frames.length];
		return true;
	}

	// Builds the generated glow, halo and light sprites as PNG images
	private void createGlowImages()
	{
		crowdImages = new Image[6];
		for (int level = 0; level < 6; level++)
		{
			// Sizes step by 4 from 8 to 28; the *16 >> 4 leaves them unchanged. Every size is
			// even, so the loops cover exactly size by size pixels.
			int size = (8 + level * 4) * 16 >> 4;
			int height = size;
			int width = size;
			byte[] pixels = new byte[size * height * 4];
			int offset = 0;
			for (int y = -(height >> 1); y < height >> 1; y++)
			{
				for (int x = -width >> 1; x < width >> 1; x++)
				{
					// Larger levels scale coordinates less, giving wider rays: level 0 multiplies
					// by 6/2, level 5 by 1/2.
					int scaledX = (crowdImages.length - level) * x / 2;
					int scaledY = (crowdImages.length - level) * y / 2;
					int spread = Math.abs(scaledX * scaledX - scaledY * scaledY) / (level * 3 + 1);
					spread++;
					int ray;
					// Alpha is a ray term plus a falloff from the centre. At the centre of level 0
					// the ray term is 0 and the falloff is 64/1, giving 64.
					int alpha = (ray = level * 256 / (spread * (level + 1))) + (64 + level * 384) / (x * x + y * y + 1);
					int red = 0;
					int green = 0;
					int blue = 0;
					if (alpha > 255)
					{
						alpha = 255;
					}
					// Values below 50 become fully transparent, cutting off the faint outer
					// fringe.
					if (alpha < 50)
					{
						alpha = 0;
					}
					// Each pixel is four bytes: three bytes of -1 followed by the computed alpha.
					pixels[offset++] = -1;
					pixels[offset++] = -1;
					pixels[offset++] = -1;
					pixels[offset++] = (byte) alpha;
				}
			}
			byte[] png = AnimatedSprite.createPng(null, pixels, width, height, 255, 0);
			crowdImages[level] = Image.createImage(png, 0, png.length);
		}
		haloImages = new Image[4];
		for (int level = 0; level < haloImages.length; level++)
		{
			// Halo sizes are 8, 10, 12 and 14; all even, so (-width) >> 1 and -(width >> 1) give
			// the same start.
			int width = 8 + level * 2;
			int height = 8 + level * 2;
			byte[] pixels = new byte[width * height * 4];
			for (int y = -height >> 1; y < height >> 1; y++)
			{
				for (int x = -width >> 1; x < width >> 1; x++)
				{
					int intensity;
					// Brightness falls off with squared distance; for level 0 the centre gives
					// 256, clamped to 255.
					if ((intensity = (256 + level * 128) / (x * x + y * y + 1)) > 255)
					{
						intensity = 255;
					}
					if (intensity < 64)
					{
						intensity = 0;
					}
					int band;
					int colorIndex;
					// Intensity 192 and above maps to palette index 2, 128 to 191 to index 1, and
					// anything lower to index 0.
					if ((band = intensity >> 5) > 5)
					{
						colorIndex = 2;
					}
					else if (band > 3)
					{
						colorIndex = 1;
					}
					else
					{
						colorIndex = 0;
					}
					pixels[(y + (height >> 1)) * width + (x + (width >> 1))] = (byte) colorIndex;
				}
			}
			// The halo uses a three-entry palette indexed by colorIndex, unlike the other two
			// images, which pass no palette.
			byte[] png = AnimatedSprite.createPng(new int[] { 0, -33024, -256 }, pixels, width, height, -1, 0);
			haloImages[level] = Image.createImage(png, 0, png.length);
		}
		glowImages = new Image[4];
		for (int level = 0; level < 4; level++)
		{
			// Glow sizes are 12, 18, 24 and 30.
			int width = 12 + level * 6;
			int height = 12 + level * 6;
			byte[] pixels = new byte[width * height * 4];
			for (int y = -height >> 1; y < height >> 1; y++)
			{
				for (int x = -width >> 1; x < width >> 1; x++)
				{
					int distance = x * x + y * y;
					int alpha = 0;
					// Only pixels with squared distance below width*width/8 are lit. For width 12
					// that limit is 18; everything else stays at alpha 0.
					if (distance < width * width >> 3)
					{
						int radius;
						int brightness;
						// For width 12: radius 6 gives 288/(distance+1), so the centre clamps to
						// 255 and distance 17 gives 16.
						if ((brightness = (radius = width >> 1) * radius * 8 / (distance + 1)) > 255)
						{
							brightness = 255;
						}
						int doubled;
						// Alpha is two thirds of brightness, so the centre peaks at 170 and the
						// distance-17 edge gives 10.
						alpha = (doubled = brightness * 2) / 3;
					}
					int offset = ((y + (height >> 1)) * width + (x + (width >> 1))) * 4;
					pixels[offset + 0] = -1;
					pixels[offset + 1] = -1;
					pixels[offset + 2] = -1;
					pixels[offset + 3] = (byte) alpha;
				}
			}
			byte[] png = AnimatedSprite.createPng(null, pixels, width, height, 255, 0);
			glowImages[level] = Image.createImage(png, 0, png.length);
		}
	}

	// Computes the screen-size dependent layout once and creates the back buffer
	private void initLayout()
	{
		// Runs only once per instance, so the back buffer and margins are not rebuilt on reload.
		if (layoutReady)
		{
			return;
		}
		layoutReady = true;
		int max;
		// The buffer is at least 240 rows plus the top margin. A 220-pixel-high screen with a
		// margin of 13 gets 253 rows.
		int bufferHeight = (max = Math.max(240, GameMIDlet.screenHeight)) + topMargin;
		hudTop = 55;
		// This is signed here: width 128 gives 24, width 240 gives -32. Only afterwards is it made
		// positive.
		marginX = 176 - GameMIDlet.screenWidth >> 1;
		int rowBase = 48;
		if (GameMIDlet.screenWidth < 176)
		{
			narrowScreen = true;
		}
		else if (176 < GameMIDlet.screenWidth)
		{
			// On wide screens the negative margin pushes rows right: width 240 gives 48 + 32 = 80.
			rowBase = 48 - marginX;
		}
		else
		{
			// This branch runs only at exactly width 176, where marginX is 0 and rowBase stays 48.
			rowBase = 48 + marginX;
		}
		// The screen counts as short when the height left below the top margin is under 240.
		if (GameMIDlet.screenHeight - topMargin < 240)
		{
			shortScreen = true;
		}
		else
		{
			shortScreen = false;
		}
		marginX = Math.abs(marginX);
		// rowOffsets is static and shared by all instances; entry 0 stays 0.
		rowOffsets = new int[6];
		rowOffsets[1] = rowBase + 8;
		rowOffsets[2] = rowBase + 8 + 24;
		rowOffsets[3] = rowBase + 8 + 32;
		rowOffsets[4] = rowBase + 8 + 40;
		rowOffsets[5] = rowBase + 8 + 88;
		// The buffer is never narrower than 176, so the 176-wide layout always fits even on narrow
		// screens.
		backBuffer = Image.createImage(Math.max(176, GameMIDlet.screenWidth), bufferHeight);
	}
}
