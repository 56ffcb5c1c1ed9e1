import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen
{
	private int					pendingChoice		= -1;
	private int					lastChoice			= -1;
	private boolean				choiceLocked		= false;
	private Command				selectCommand;
	private Command				backCommand;
	private int					menuState;
	private int					infoPanelX;
	private int					infoPanelY;
	private int					infoPanelWidth;
	private int					infoPanelHeight;
	private int					listPanelX;
	private int					listPanelY;
	private int					listPanelWidth;
	private int					listPanelHeight;
	private int					listMarginX;
	private int					listMarginY;
	private String[]			titleLines;
	private String[][]			itemLines;
	private String[]			itemValues;
	private int					itemLineHeight;
	private int					titleLineHeight;
	private int					valueColumnWidth;
	private Font				itemFont;
	private Font				titleFont;
	private int					itemCount;
	private int					itemScrollTimer;
	private int					titleScrollTimer;
	private int					visibleRows;
	private int					selectedItem;
	private int					arrowHeight;
	private boolean				showValues;
	private int					screenState;
	private int					listMode;
	private int					animTime			= 0;
	private Animation			equippedMarker;
	private Animation			cursorSprite;
	private Image[]				valueIcons;
	private Image[]				itemIcons			= new Image[4];
	private Image[]				levelPips;
	private Image				arrowUpImage;
	private Image				arrowDownImage;
	private Image				panelTile;
	private Image				panelTop;
	private Image				minigameImage;
	GameState					game;
	private int[][]				itemData;
	private int[][][]			sparkleFrames;
	private int					shopIndex;
	private int					specialUnlockStage;
	private int[]				digitWidths;
	private int					comparedItem;
	private int					launchCount;
	private int[]				sparkleX;
	private int[]				sparkleY;
	private int					specialLevel;
	private int					phaseTimer;
	private int					phase;
	private int					rotation;
	private int					rotationSpeed;
	private int					centerX;
	private int					centerY;
	private boolean				shaking;
	private boolean				lightShake;
	private int					shakeTimer;
	private int					hitCount;
	private int					missCount;
	private int					score;
	private int[]				shuffledOrder;
	private Animation[][]		activeSprites;
	private Animation[][]		spritePool;
	private int[]				activeCounts;
	private int[]				poolCounts;
	private int[][]				spriteX;
	private int[][]				spriteY;
	private int[][]				spriteVelX;
	private int[][]				spriteVelY;
	private int[][]				spriteSlot;
	private int					dropY;
	private int					dropTargetY;
	private int					dropVelocity;
	private String[]			countdownTexts;
	private String[]			resultTexts;
	private int					spinDistance;
	private int[]				slotScores;
	private int[]				slotTimes;
	private static final int[][][]	shopTables;

	private void paintItemList (Graphics graphics, int progress)
	{
		int panelX = listPanelX;
		int panelY = listPanelY;

		paintPanel(graphics, progress, titleLines, listPanelX, listPanelY, listPanelWidth, listPanelHeight);

		if (progress >= 500)
		{
			// A row is one line plus 4 px padding above and below.
			int rowHeight = 1 * itemLineHeight + 8;

			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			graphics.setFont(itemFont);

			int arrowY = panelY + (titleLineHeight + 12);
			int firstRow = 0;
			int moreBelow = 0;

			//	Scroll the list so that the selected item stays centred.
			if (itemCount > visibleRows)
			{
				// The selected row is placed at visibleRows / 2, then clamped at both ends. With
				// 10 items, 4 visible and row 9 selected, the list starts at row 6 with no down
				// arrow.
				if ((firstRow = selectedItem - (visibleRows >> 1)) < 0)
				{
					firstRow = 0;
				}
				// With >=, the down arrow is hidden once the last item is visible.
				if (firstRow + visibleRows >= itemCount)
				{
					firstRow = itemCount - visibleRows;
					moreBelow = 0;
				}
				else
				{
					moreBelow = 1;
				}
				if (firstRow > 0)
				{
					graphics.drawImage(arrowUpImage, panelX + listPanelWidth / 2, arrowY, 17);
				}
			}

			int rowY = arrowY + (4 + arrowHeight);
			int row = firstRow;

			for (int line = 0; line < visibleRows && line < itemCount; line++)
			{
				int specialItem = 0;

				if (row < itemCount)
				{
					int textY = (rowHeight >> 1) - itemLineHeight * itemLines[row].length / 2;
					graphics.setColor(0);

					int textX = panelX + 4;

					if (row == selectedItem)
					{
						graphics.setColor(-1);
						graphics.fillRect(textX - 0, rowY, listPanelWidth - 8, rowHeight);
					}

					if (itemIcons[3] != null && listMode != 6)
					{
						textX = panelX + itemIcons[3].getWidth() + 8;
					}

					// Spacing between scrolled lines, and the pip offset below the text, is two
					// pixels more than the font line.
					int lineHeight = itemLineHeight;
					lineHeight++;
					lineHeight++;

					//	Upgrade level pips.
					if (listMode == 2)
					{
						graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

						int maxLevel = 3;
						int level = 0;

						// Item ids 1000 and 1001 are not looked up in the game. Their level comes
						// from specialLevel.
						if (itemData[row][0] != 1000 && itemData[row][0] != 1001)
						{
							int category;

							if ((category = game.getItemProperty(itemData[row][0], 1)) == 6)
							{
								int equipped = game.getEquipped(6, 0);
								maxLevel = 4;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									// level counts from the first equipment id of the category. An
									// equipped id of 14 here gives level 3 of 4. With nothing
									// equipped (-1), the level is 0.
									level = 1 + (equipped - 12);
								}
							}
							if (category == 3)
							{
								int equipped = game.getEquipped(3, 0);
								maxLevel = 3;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 9);
								}
							}
							if (category == 2)
							{
								int equipped = game.getEquipped(2, 0);
								maxLevel = 3;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 6);
								}
							}
							if (category == 0)
							{
								int equipped = game.getEquipped(0, 0);
								maxLevel = 3;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 0);
								}
							}
							if (category == 7)
							{
								int equipped = game.getEquipped(7, 0);
								maxLevel = 4;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 16);
								}
							}
							if (category == 1)
							{
								int equipped = game.getEquipped(1, 0);
								// This category only shows level 0 or 1.
								maxLevel = 1;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1;
								}
							}
						}
						else
						{
							specialItem = 1;
							maxLevel = 3;
							level = specialLevel + 1;
						}

						int pipX = textX + 4;

						for (int pip = 0; pip < level; pip++)
						{
							graphics.drawImage(levelPips[1], pipX, rowY + lineHeight, 20);
							// Filled and empty pips both advance by the empty pip's width minus 1,
							// so neighbouring pips overlap by one pixel.
							pipX += levelPips[0].getWidth() - 1;
						}
						for (int pip = level; pip < maxLevel; pip++)
						{
							graphics.drawImage(levelPips[0], pipX, rowY + lineHeight, 20);
							pipX += levelPips[0].getWidth() - 1;
						}
					}

					//	Item text that does not fit scrolls within the row.
					if (itemLines[row].length > 1)
					{
						textY = 4;
						graphics.setClip(0, rowY + 4 - 1, GameMIDlet.screenWidth, 1 * lineHeight);
						if (selectedItem == row)
						{
							textY = 4 + scrollOffset(itemLines[row].length, 1, 1500, 500, itemScrollTimer, lineHeight);
						}
					}

					for (int textLine = 0; textLine < itemLines[row].length; textLine++)
					{
						drawOutlinedText(graphics, itemLines[row][textLine], textX + 4, rowY + textY + textLine * lineHeight, 20, 16777215, 0);
					}

					graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

					int owned = 0;

					if (listMode != 6)
					{
						int iconX = panelX;
						int iconY = rowY + rowHeight / 2;

						if (itemIcons[3] != null)
						{
							// Anchor 6 is LEFT | VCENTER, so the icon is centred in the row's
							// height.
							graphics.drawImage(itemIcons[3], panelX + 4, rowY + rowHeight / 2, 6);
							iconX = panelX + itemIcons[3].getWidth() / 2 + 4;
						}

						if (listMode == 12)
						{
							if (game.getMoney() >= shopTables[shopIndex][row][2])
							{
								graphics.drawImage(itemIcons[1], iconX, iconY, 3);
							}
						}
						else
						{
							if (specialItem != 0)
							{
								if (specialLevel == 2)
								{
									owned = 1;
									graphics.drawImage(itemIcons[1], iconX, iconY, 3);
								}
							}
							else if (game.isOwned(itemData[row][0]))
							{
								int category;

								if ((category = game.getItemProperty(itemData[row][0], 1)) != 6 && category != 3 && category != 2 && category != 1 && category != 7
										&& category != 0)
								{
									owned = 1;
									graphics.drawImage(itemIcons[1], iconX, iconY, 3);
								}
								else
								{
									int itemId;

									// In these categories, ownership marks only the listed ids.
									// Other owned ids still show a price.
									if ((itemId = itemData[row][0]) == 15 || itemId == 11 || itemId == 2 || itemId == 19 || itemId == 8
											|| itemId == 3 || itemId == 4 || itemId == 5)
									{
										owned = 1;
										graphics.drawImage(itemIcons[1], iconX, iconY, 3);
									}
								}
							}

							//	Mark items of the same group as the compared one.
							if (comparedItem >= 0)
							{
								int itemId = itemData[row][0];
								// comparedItem indexes the shop table, not itemData. Ids 6 to 8
								// and 9 to 11 each count as one group.
								int comparedId = shopTables[shopIndex][comparedItem][0];

								if (itemId >= 6 && itemId <= 8 && comparedId >= 6 && comparedId <= 8
										|| itemId >= 9 && itemId <= 11 && comparedId >= 9 && comparedId <= 11 || itemId == comparedId)
								{
									equippedMarker.paint(graphics, iconX, iconY);
								}
							}

							if (specialItem != 0)
							{
								if (specialUnlockStage == 0 || specialUnlockStage == 1 && itemData[row][0] == 1001)
								{
									graphics.drawImage(itemIcons[2], iconX, iconY, 3);
								}
							}
							else if (!game.isUnlocked(itemData[row][0]))
							{
								graphics.drawImage(itemIcons[2], iconX, iconY, 3);
							}
						}

						if (selectedItem == row)
						{
							// The cursor bobs 0 to 6 px upward on a 500 ms cycle.
							cursorSprite.paint(graphics, iconX, iconY - animTime % 500 * 7 / 500);
						}
					}

					if (showValues)
					{
						// Owned items show neither a price nor the cannot-afford icon.
						if (owned == 0)
						{
							drawOutlinedText(graphics, itemValues[row], listPanelX + listPanelWidth - 4 - 4, rowY + (rowHeight >> 1) - (itemLineHeight >> 1), 24, 16777215, 0);
						}

						if (listMode == 12)
						{
							// The icon sits left of the right-aligned price. This assumes every
							// character is as wide as digitWidths[0].
							graphics.drawImage(valueIcons[1], listPanelX + listPanelWidth - 4 - 4 - digitWidths[0] * itemValues[row].length(),
									rowY + (rowHeight >> 1) - (valueIcons[1].getHeight() >> 1), 24);
						}
						else if (!game.canAfford(itemData[row][0]) && owned == 0)
						{
							graphics.drawImage(itemIcons[0], listPanelX + listPanelWidth - (valueColumnWidth >> 1), rowY + rowHeight / 2, 33);
						}
					}
				}

				rowY += rowHeight;
				row++;
			}

			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

			if (moreBelow != 0)
			{
				graphics.drawImage(arrowDownImage, panelX - 0 + listPanelWidth / 2, rowY + 4, 17);
			}
		}
	}

	private void paintPanel (Graphics graphics, int progress, String[] lines, int x, int y, int width, int height)
	{
		int clamped;

		//	The panel opens vertically from its centre during the first 500 ms.
		int eased = (clamped = Math.min(500, progress)) * clamped / 500;
		int top = y + (500 - eased) * (height >> 1) / 500;
		int visibleHeight = height - (500 - eased) * height / 500;

		graphics.setClip(x, top, width, visibleHeight);

		int textX = x;
		int textY = top;
		int topWidth = panelTop.getWidth();

		for (int tileX = 0; tileX < width; tileX += topWidth)
		{
			graphics.drawImage(panelTop, tileX + x, top, 20);
		}

		int bodyHeight;

		if ((bodyHeight = visibleHeight - panelTop.getHeight()) > 0)
		{
			int bodyY = top + panelTop.getHeight();

			graphics.setColor(6978635);
			// This fill spans the full screen width, but the clip set above keeps it inside the
			// panel.
			graphics.fillRect(x, bodyY, GameMIDlet.screenWidth, bodyHeight);

			int tileHeight = panelTile.getHeight();
			int tileWidth = panelTile.getWidth();

			for (int tileY = 0; tileY < bodyHeight; tileY += tileHeight)
			{
				for (int tileX = 0; tileX < width; tileX += tileWidth)
				{
					graphics.drawImage(panelTile, tileX + x, bodyY + tileY, 20);
				}
			}
		}

		//	Sparkle positions are 16.16 fractions of the screen size.
		for (int sparkle = 0; sparkle < sparkleY.length; sparkle++)
		{
			// Each sparkle's animation clock runs (5 + n) / 5 times faster. Pairs of sparkles
			// share a frame set, so sparkleFrames needs (count + 1) / 2 entries.
			paintAnimation(graphics, sparkleX[sparkle] * GameMIDlet.screenWidth >> 16, sparkleY[sparkle] * GameMIDlet.screenHeight >> 16, progress * (5 + sparkle) / 5,
					sparkleFrames[sparkle >> 1], null);
		}

		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics.setColor(0);
		graphics.drawRect(x - 1, top - 1, width + 1, visibleHeight + 1);
		graphics.setColor(-1);

		// A black 1 px outline is drawn first, then four white rings, each 1 px further out.
		for (int border = 1; border < 5; border++)
		{
			graphics.drawRect(x - 1 - border, top - 1 - border, width + 1 + (border << 1), visibleHeight + 1 + (border << 1));
		}

		if (lines != null && progress >= 500)
		{
			graphics.setFont(titleFont);
			// The clip is one title line tall. scrollOffset moves multi-line titles through it.
			graphics.setClip(0, textY + 4 - 1, GameMIDlet.screenWidth, titleLineHeight + 2);

			int offset = scrollOffset(lines.length, 1, 1500, 500, titleScrollTimer, titleLineHeight);

			for (int line = 0; line < lines.length; line++)
			{
				drawOutlinedText(graphics, lines[line], textX + width / 2, textY + 4 + line * titleLineHeight + offset, 17, 16777215, 0);
			}

			// The panel clip is restored for callers that draw inside the panel.
			graphics.setClip(x, top, width, visibleHeight);
		}
	}

	private void paintInfoPanel (Graphics graphics, int progress)
	{
		if (progress > 0)
		{
			paintPanel(graphics, progress, null, infoPanelX, infoPanelY, infoPanelWidth, infoPanelHeight);
			// Soft keys appear only once the panel is fully open.
			if (progress >= 500)
			{
				SoftKeys.setMode(0);
				SoftKeys.paint(graphics);
			}
		}
	}

	private void loadMinigame ()
	{
		minigameImage = Animation.loadImage(492);

		countdownTexts = new String[4];
		countdownTexts[0] = Texts.get(133);
		countdownTexts[1] = Texts.get(134);
		countdownTexts[2] = Texts.get(135);
		countdownTexts[3] = Texts.get(136);

		resultTexts = new String[4];
		resultTexts[0] = Texts.get(137);
		resultTexts[1] = Texts.get(138);
		resultTexts[2] = Texts.get(139);
		resultTexts[3] = Texts.get(140);
	}

	private void startMinigame ()
	{
		phase = 0;
		phaseTimer = 0;
		rotation = 0;
		// 4194304 = 64 << 16, a rotation rate of 64 units per second in 16.16.
		rotationSpeed = 4194304;
		// This is (screenWidth - imageWidth) / 2 + 84. paintCountdown uses the same offsets, so
		// its text centres on centerX and centerY.
		centerX = (GameMIDlet.screenWidth - minigameImage.getWidth() >> 1) + 84;
		centerY = (GameMIDlet.screenHeight - minigameImage.getHeight() >> 1) + 74;
		shaking = false;
		hitCount = 0;
		missCount = 0;
		score = 0;

		activeSprites = new Animation[3][8];
		spritePool = new Animation[3][8];
		activeCounts = new int[3];
		poolCounts = new int[3];
		spriteX = new int[3][8];
		spriteY = new int[3][8];
		spriteVelX = new int[3][8];
		spriteVelY = new int[3][8];
		spriteSlot = new int[3][8];

		for (int i = 0; i < 8; i++)
		{
			spritePool[0][i] = new Animation(0, 203);
			spritePool[1][i] = new Animation(0, 209);
			spritePool[2][i] = new Animation(0, 215);
			spritePool[0][i].setAnimation(0, false, true);
			spritePool[1][i].setAnimation(0, false, true);
			spritePool[2][i].setAnimation(0, false, true);
			// Each of the three groups gets a pool of 8 preloaded sprites. The counts record how
			// many are still free.
			poolCounts[0]++;
			poolCounts[1]++;
			poolCounts[2]++;
		}

		shuffledOrder = new int[12];

		for (int i = 0; i < 12; i++)
		{
			shuffledOrder[i] = i;
		}

		//	Shuffle by random swaps.
		for (int i = 0; i < 100; i++)
		{
			int first = game.random(12);
			int second = game.random(12);

			if (first != second)
			{
				int swap = shuffledOrder[first];
				shuffledOrder[first] = shuffledOrder[second];
				shuffledOrder[second] = swap;
			}
		}

		//	Positions and speeds are 16.16 fixed point.
		dropY = 30 - minigameImage.getHeight() << 16;
		// The target is (screenHeight - imageHeight) / 2 in 16.16, the top edge of a vertically
		// centred image. Phase 0 compares dropY against this exact value.
		dropTargetY = GameMIDlet.screenHeight - minigameImage.getHeight() >> 1 << 16;
		dropVelocity = -1638400;
		spinDistance = 0;
		slotScores = new int[4];
		slotTimes = new int[4];
	}

	private void endMinigame ()
	{
		activeSprites = null;
		spritePool = null;
		activeCounts = null;
		poolCounts = null;
		spriteX = null;
		spriteY = null;
		spriteVelX = null;
		spriteVelY = null;
		spriteSlot = null;
		shuffledOrder = null;
		slotScores = null;
		slotTimes = null;
	}

	private void updateMinigame (int elapsed)
	{
		switch (phase)
		{
			case 0:
				//	The machine drops in and shakes once it lands.
				if (!shaking)
				{
					// The velocity is shifted down 8 bits before multiplying by elapsed so the
					// product stays inside an int, then shifted back. At 400 px/s (26214400 in
					// 16.16), 50 ms would otherwise reach 1.3e9.
					dropY += elapsed * (dropVelocity >> 8) / 1000 << 8;
					// Gravity is 102400 << 8 = 400 << 16 per second, so 400 px/s². The fall starts
					// at -1638400 = -25 px/s, a small upward hop.
					dropVelocity += elapsed * 102400 / 1000 << 8;
				}
				// An overshoot is snapped to the target and the frame ends. From then on dropY
				// equals the target, so only the shake timer advances.
				if (dropY > dropTargetY)
				{
					dropY = dropTargetY;
					shaking = true;
					shakeTimer = 0;
					return;
				}
				if (dropY == dropTargetY)
				{
					shakeTimer += elapsed;
					if (shakeTimer > 500)
					{
						shaking = false;
						phaseTimer = 0;
						phase = 1;
						return;
					}
				}
				break;

			case 1:
				phaseTimer += elapsed;
				if (phaseTimer > 2400)
				{
					for (int i = 0; i < 3; i++)
					{
						spawnWave(0);
					}
					for (int i = 0; i < 5; i++)
					{
						spawnSprite();
					}
					launchCount = 0;
					phaseTimer = 0;
					phase = 2;
					return;
				}
				break;

			case 2:
				phaseTimer += elapsed;
				if (phaseTimer > 18000)
				{
					for (int group = 0; group < 3; group++)
					{
						for (int index = 0; index < activeCounts[group]; index++)
						{
							// Slots 0 to 11 map to (slot * 256) / 12 + 32. For example, slot 6
							// gives 128 + 32 = 160.
							launchSprite(group, index, (spriteSlot[group][index] << 8) / 12 + 32);
						}
					}
					phaseTimer = 0;
					phase = 3;
					return;
				}

				// spinDistance grows by the absolute rotation in either direction. rotation itself
				// can go back.
				rotation += rotationSpeed * elapsed / 1000;

				if (rotationSpeed > 0)
				{
					spinDistance += rotationSpeed * elapsed / 1000;
				}
				else
				{
					spinDistance -= rotationSpeed * elapsed / 1000;
				}

				updateSprites(elapsed);

				for (int group = 0; group < 3; group++)
				{
					for (int index = 0; index < activeCounts[group]; index++)
					{
						if (spriteVelX[group][index] != 0 || spriteVelY[group][index] != 0)
						{
							int oldDx = (spriteX[group][index] >> 16) - centerX;
							int oldDy = (spriteY[group][index] >> 16) - centerY;

							spriteX[group][index] += spriteVelX[group][index] * elapsed / 1000;
							spriteY[group][index] += spriteVelY[group][index] * elapsed / 1000;

							int newDx = (spriteX[group][index] >> 16) - centerX;
							int newDy = (spriteY[group][index] >> 16) - centerY;
							int oldDistance = oldDx * oldDx + oldDy * oldDy;
							int newDistance;

							//	Moving inwards and within 53 pixels of the centre: snap into its slot.
							if ((newDistance = newDx * newDx + newDy * newDy) < oldDistance && newDistance < 2809)
							{
								spriteX[group][index] = slotX(spriteSlot[group][index]);
								spriteY[group][index] = slotY(spriteSlot[group][index]);
								spriteVelX[group][index] = 0;
								spriteVelY[group][index] = 0;
							}

							//	Moving outwards beyond 106 pixels: remove it.
							if (newDistance > oldDistance && newDistance > 11236)
							{
								removeSprite(group, index);
								// The same index is checked again after removal, so the loop bound
								// must be reread each pass.
								index--;
							}
						}
					}
				}

				if (shaking)
				{
					shakeTimer += elapsed;
					// A light shake lasts 250 ms and a heavy one 750 ms.
					if (lightShake && shakeTimer > 250 || !lightShake && shakeTimer > 750)
					{
						shaking = false;
						return;
					}
				}
				break;

			case 3:
				phaseTimer += elapsed;
				if (phaseTimer > 1750)
				{
					finishMinigame();
					// phase becomes -1 before the sprite arrays are released. Later updates and
					// paints then fall to the default branch instead of touching null arrays.
					game.addReward(score);
					phase = -1;
					screenState = 1;
					endMinigame();
					return;
				}

				updateSprites(elapsed);

				for (int group = 0; group < 3; group++)
				{
					for (int index = 0; index < activeCounts[group]; index++)
					{
						spriteX[group][index] += spriteVelX[group][index] * elapsed / 1000;
						spriteY[group][index] += spriteVelY[group][index] * elapsed / 1000;
					}
				}

				if (shaking)
				{
					shakeTimer += elapsed;
					if (lightShake && shakeTimer > 250 || !lightShake && shakeTimer > 750)
					{
						shaking = false;
					}
				}
				break;

			default:
				break;
		}
	}

	private void updateSprites (int elapsed)
	{
		for (int group = 0; group < 3; group++)
		{
			for (int index = 0; index < activeCounts[group]; index++)
			{
				if (activeSprites[group][index].frameCount > 0)
				{
					// Only group 0 sprites are removed when their animation ends. Sprites in the
					// other groups keep updating.
					if (group == 0 && activeSprites[group][index].isFinished())
					{
						removeSprite(group, index);
						index--;
					}
					else
					{
						activeSprites[group][index].update(elapsed);
					}
				}
			}
		}
	}

	private void paintMinigame (Graphics graphics)
	{
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		switch (phase)
		{
			case 0:
				paintDrop(graphics);
				return;
			case 1:
				paintCountdown(graphics);
				return;
			case 2:
				paintPlaying(graphics);
				return;
			case 3:
				paintResult(graphics);
				break;
			default:
				break;
		}
	}

	private void paintDrop (Graphics graphics)
	{
		int shake = 0;

		if (shaking)
		{
			// random(7) - 3 gives an offset from -3 to 3. paintPlaying uses -1 to 1 for a light
			// shake.
			shake = game.random(7) - 3;
		}

		graphics.drawImage(minigameImage, GameMIDlet.screenWidth >> 1, (dropY >> 16) + shake, 17);
		// The overlay follows the drop, offset by the remaining fall distance in pixels.
		paintOverlay(graphics, 0, (dropY - dropTargetY >> 16) + shake, 1, 1);
	}

	private void paintCountdown (Graphics graphics)
	{
		graphics.drawImage(minigameImage, GameMIDlet.screenWidth >> 1, dropTargetY >> 16, 17);
		// The overlay and the timer bar both run on the remaining countdown time, 2400 ms at most.
		paintOverlay(graphics, 0, 0, 2400 - phaseTimer, 2400);
		graphics.setFont(titleFont);

		// Each text lasts 600 ms. 2400 / 600 would give index 4, so the index is clamped to the
		// last text.
		String text = countdownTexts[Math.min(phaseTimer / 600, countdownTexts.length - 1)];
		int stringWidth = graphics.getFont().stringWidth(text);
		int height = graphics.getFont().getHeight();

		drawOutlinedText(graphics, text, (GameMIDlet.screenWidth - minigameImage.getWidth() - stringWidth >> 1) + 84,
				(GameMIDlet.screenHeight - minigameImage.getHeight() - height >> 1) + 74, 20, 16777215, 0);
		paintTimerBar(graphics, 2400 - phaseTimer, 2400);
	}

	private void paintPlaying (Graphics graphics)
	{
		int shakeX = 0;
		int shakeY = 0;

		if (shaking)
		{
			if (lightShake)
			{
				shakeX = game.random(3) - 1;
				shakeY = game.random(3) - 1;
			}
			else
			{
				shakeX = game.random(7) - 3;
				shakeY = game.random(7) - 3;
			}
		}

		graphics.drawImage(minigameImage, (GameMIDlet.screenWidth >> 1) + shakeX, (GameMIDlet.screenHeight >> 1) + shakeY, 3);
		// Paint order sets the layering. Sprites go behind the slots and overlay, front sprites
		// and the score go on top.
		paintSpritesBehind(graphics, shakeX, shakeY);
		paintSlots(graphics, shakeX, shakeY);
		paintOverlay(graphics, shakeX, shakeY, phaseTimer, 18000);
		paintSpritesFront(graphics, shakeX, shakeY);
		paintScore(graphics, shakeX, shakeY);
		paintTimerBar(graphics, phaseTimer, 18000);
	}
}
