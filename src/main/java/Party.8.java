import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen {

	private int focusIndex = -1;
	private int lastFocusIndex = -1;
	private boolean started = false;
	private Command m_helpCommand;
	private static int[] layoutWidths;
	private int clipTop;
	private int clipHeight;
	private int globeFrame;
	private int stepLimit = 3;
	private int tickCount;
	private int layoutX;
	private int layoutY;
	private int layoutDepth;
	private int[] levelData;
	private Font hebFont;
	private int frameTick;
	private int postHeight;
	private int[] pointBuffer = new int[2];
	private Sprite orbitCursor;
	private Sprite globeSprite;
	private int[] projX;
	private int[] projY;
	private int[] projZ;
	private Image toastSkin;
	BindingDispatcher bindingDispatcher;
	private int activeSession;
	/** Wheel angle, 16.16 fixed point. */
	private int ball_process_y;
	private int spinSpeed;
	private int audioStamp;
	private int centerY;
	private boolean ball_process_x;
	private boolean paramFlag;
	private int rounds_left;
	private String currentStatusText;
	private int wheelStops;
	private int outfitSlot;
	private int comboReward;
	private int[] noteOrder;
	private Sprite[][] pieces;
	private Sprite[][] piecePool;
	private int[] pieceCounts;
	private int[] poolCounts;
	private int[][] pieceX;
	private int[][] pieceY;
	private int[][] pieceVelX;
	private int[][] pieceVelY;
	private int[][] pieceNotes;
	private String[] marketAdvice;
	private int noteWidth;
	private int[] polyXs;
	private int[] polyYs;
	private static final int[] globePoints;
	private static final int[] globeConnections;

	private void paintAll(Graphics g) {
		g.drawImage(toastSkin, screenWidth >> 1, screenHeight >> 1, 3);
		drawPieces(g, 0, 0);
		drawBall(g, 0, 0, 1, 1);
		drawScore(g, 0, 0);
	}

	/**
	 * Draws the pointer with a four-step fading trail behind it; angles run 0 to 255 for a full
	 * turn and wrap with & 0xff.
	 */
	private void drawWheel(Graphics g, int x, int y) {
		int angle = ball_process_y;
		int sweep;
		// The trail grows with wheelStops, from 8 at no stops to 20 at three, but is never longer
		// than the integer part of noteWidth.
		if ((sweep = 4 * (wheelStops + 2)) > noteWidth >> 16) {
			sweep = noteWidth >> 16;
		}
		// The trail points opposite to the spin, so it always lies behind the pointer.
		int direction = spinSpeed <= 0 ? 1 : -1;
		DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
		for (int step = 0; step < 4; step++) {
			int from = (angle >> 16) + step * sweep * direction / 4 & 0xff;
			int to = (angle >> 16) + (step + 1) * sweep * direction / 4 & 0xff;
			if (from != to) {
				// the trail behind the pointer gets more transparent step by step
				int color = 204 + step * -153 / 4 << 24 | 0xff0000;
				polyXs[0] = polyX(from);
				polyXs[1] = lineX(from);
				polyXs[2] = lineX(to);
				polyXs[3] = polyX(to);
				polyYs[0] = polyY(from);
				polyYs[1] = lineY(from);
				polyYs[2] = lineY(to);
				polyYs[3] = polyY(to);
				// Each quad spans radius 30 to radius 65, between the lineX/lineY and polyX/polyY
				// rings.
				directgraphics.fillPolygon(polyXs, 0, polyYs, 0, 4, color);
			}
		}

		int current = angle >> 16 & 0xff;
		g.setColor(0xff0000);
		g.drawLine(polyX(current), polyY(current), lineX(current), lineY(current));
	}

	private void drawPieces(Graphics g, int x, int y) {
		for (int kind = 0; kind < 3; kind++) {
			for (int i = 0; i < pieceCounts[kind]; i++) {
				pieces[kind][i].paintFrame(g, (pieceX[kind][i] >> 16) + x, (pieceY[kind][i] >> 16) + y);
			}
		}
	}

	private void drawBall(Graphics g, int x, int y, int n, int d) {
		int angle = 26 * n / d + 125;
		int dx = cos(angle) * 67 >> 16;
		int dy = -(sin(angle) * 67) >> 16;
		int baseX = audioStamp + 59 + x;
		int baseY = centerY - 54 + y;
		int midX = baseX + (dx >> 1);
		int midY = baseY + (dy >> 1);
		int tipX = baseX + dx;
		int tipY = baseY + dy;
		g.setColor(0);
		g.drawLine(baseX, baseY, tipX, tipY);
		g.setColor(0xffffff);
		g.drawLine(baseX + 1, baseY, tipX + 1, tipY);
		g.drawLine(baseX + 2, baseY, tipX + 2, tipY);
		g.setColor(0x99cccc);
		g.drawLine(baseX + 3, baseY, tipX + 3, tipY);
		g.drawLine(baseX + 4, baseY, tipX + 4, tipY);
		g.setColor(0);
		g.drawLine(midX + 5, midY, tipX + 5, tipY);
		g.setColor(0xffffff);
		g.drawLine(baseX + 5, baseY, midX + 5, midY);
		g.setColor(0x99cccc);
		g.drawLine(baseX + 6, baseY, midX + 6, midY);
		g.drawLine(baseX + 7, baseY, midX + 7, midY);
		g.setColor(0);
		g.drawLine(baseX + 8, baseY, midX + 8, midY);
		g.drawLine(baseX, baseY, baseX + 3, baseY - 2);
		g.drawLine(baseX + 3, baseY - 2, baseX + 8, baseY);
		g.drawLine(tipX, tipY, tipX + 5, tipY + 1);
	}

	private void drawScore(Graphics g, int x, int y) {
		String s = Integer.toString(comboReward);
		g.setFont(hebFont);
		int textWidth = g.getFont().stringWidth(s);
		int textHeight = g.getFont().getHeight();
		drawOutlinedText(g, s, (screenWidth - toastSkin.getWidth() - textWidth >> 1) + 84
						+ (x << 1),
				(screenHeight - toastSkin.getHeight() - textHeight >> 1) + 74
						+ (y << 1), 20,
				comboReward > 0 ? 0x1111ff : 0xff1111, 0xeeeeee);
	}

	private void drawStatus(Graphics g, int x, int y) {
		int color = 0xfbf000;
		if (outfitSlot == 3) {
			color = 0xff1111;
		}
		g.setFont(hebFont);
		int left = (screenWidth - toastSkin.getWidth() >> 1)
				+ 6 + (x << 1);
		int top = (screenHeight - toastSkin.getHeight() >> 1)
				+ 11 + (y << 1);
		drawOutlinedText(g, marketAdvice[outfitSlot], left, top, 20, color, 0x0d0d0d);
	}

	private void drawProgressBar(Graphics g, int n, int d) {
		int width = (screenWidth << 1) / 3;
		int i = 0;
		int left = screenWidth - width >> 1;
		int top = (screenHeight + toastSkin.getHeight() >> 1) + 2;
		int fill = (width - 6) * (d - n) / d;
		g.setColor(0x0d0d0d);
		g.drawRect(left, top, width - 1, 9);
		g.drawRect(left + 2, top + 2, width - 5, 5);
		g.setColor(0xfff2f2);
		g.drawRect(left + 1, top + 1, width - 3, 7);
		if (fill < width >> 2) {
			g.setColor(0xff0000);
			g.fillRect(left + 3, top + 3, fill, 1);
			g.setColor(0xc80000);
			g.fillRect(left + 3, top + 4, fill, 2);
			g.setColor(0x960000);
			g.fillRect(left + 3, top + 10 - 4, fill, 1);
		} else {
			g.setColor(0x84bf2a);
			g.fillRect(left + 3, top + 3, fill, 1);
			g.setColor(0x608c1f);
			g.fillRect(left + 3, top + 4, fill, 2);
			g.setColor(0x3d5914);
			g.fillRect(left + 3, top + 10 - 4, fill, 1);
		}
	}

	/**
	 * Keys are only acted on while activeSession is 2.
	 */
	private void onKey(int key) {
		switch (activeSession) {
			case 2:
				handleSelect(key);
				break;
			default:
				break;
		}
	}

	private void handleSelect(int key) {
		switch (key) {
		case 4:
			// The spin is reversed before the retry offset below, so the second try looks 8 steps
			// along the new direction.
			spinSpeed *= -1;
			noteWidth = 0;
			int hit = -1;
			int tries = 0;
			int angle = ball_process_y;
			// try the slot under the pointer, then the one 8 steps further on
			do {
				// At most two angles are tried.
				if (tries++ >= 2) {
					break;
				}
				int note = noteIndex(angle);
				if (note >= 0
						&& (hit = findIdlePiece(note)) != -1) {
					break;
				}
				angle += (spinSpeed > 0 ? 8 : -8) << 16;
			} while (true);
			if (hit != -1) {
				// findIdlePiece packs the result as kind << 16 | index.
				int kind = hit >> 16;
				int index = hit & 0xffff;
				switch (kind) {
					case 0:
						// Kind 0 costs 500, floored at zero, and resets the multiplier and the
						// stop count.
						comboReward -= 500;
						if (comboReward < 0) {
							comboReward = 0;
						}
						outfitSlot = 0;
						wheelStops = 0;
						if (spinSpeed > 0) {
							// 0x400000 is 64.0 in 16.16, the base spin with its sign kept.
							spinSpeed = 0x400000;
						} else {
							spinSpeed = -0x400000;
						}
						ball_process_x = true;
						paramFlag = false;
						rounds_left = 0;
						pieces[0][index].setFrame(1);
						spawnPiece(0);
						return;
					case 1:
						ball_process_x = true;
						paramFlag = true;
						rounds_left = 0;
						// At most three stops, each adding 30.0 (0x1e0000) to the spin magnitude.
						if (wheelStops < 3) {
							wheelStops++;
							if (spinSpeed > 0) {
								spinSpeed += 0x1e0000;
							} else {
								spinSpeed -= 0x1e0000;
							}
						}
						if (outfitSlot < 3) {
							outfitSlot++;
						}
						// The hit piece is sent off 24 steps from the pointer, against the spin
						// direction.
						int k = ball_process_y >> 16;
						if (spinSpeed > 0) {
							k -= 24;
						} else if (spinSpeed < 0) {
							k += 24;
						}
						setPieceVelocity(1, index, k);
						pieces[1][index].setFrame(1);
						chooseMove();
						// More kind 0 pieces are allowed as the stop count climbs: up to 4 after
						// two stops and up to 5 after three.
						if (wheelStops > 1 && pieceCounts[0] < 4
								|| wheelStops > 2 && pieceCounts[0] < 5) {
							spawnPiece(0);
							return;
						}
						break;
					case 2:
						ball_process_x = true;
						paramFlag = true;
						rounds_left = 0;
						// The reward doubles with outfitSlot: 50, 100, 200, 400 for slots 0 to 3.
						comboReward += 50 << outfitSlot;
						int l1 = ball_process_y >> 16;
						if (spinSpeed > 0) {
							l1 -= 24;
						} else if (spinSpeed < 0) {
							l1 += 24;
						}
						setPieceVelocity(2, index, l1);
						pieces[2][index].setFrame(1);
						chooseMove();
						break;
					default:
						break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With no kind 1 piece out, kind 1 comes 80% of the time; with one out, 30%; with two or more,
	 * only kind 2.
	 */
	private void chooseMove() {
		switch (pieceCounts[1]) {
		case 0:
			spawnPiece(bindingDispatcher.nextRandom(100) < 80 ? 1 : 2);
			return;
		case 1:
			spawnPiece(bindingDispatcher.nextRandom(100) < 30 ? 1 : 2);
			return;
		default:
			spawnPiece(2);
			return;
		}
	}

	private void spawnPiece(int n) {
		// Does nothing when the pool for this kind is empty or when all 12 notes are taken.
		if (poolCounts[n] == 0) {
			return;
		}
		int note;
		if ((note = pickAvailableNote()) >= 0) {
			int i = pieceCounts[n];
			// Pops the last pooled sprite; retirePiece pushes onto the same end.
			pieces[n][i] = piecePool[n][--poolCounts[n]];
			pieceCounts[n]++;
			pieceNotes[n][i] = note;
			pieceX[n][i] = noteX(note);
			pieceY[n][i] = noteY(note);
			// Note 3 gives 768 / 12 = 64, a quarter turn.
			int angle = (note << 8) / 12;
			// The start velocity is the negated outward direction, so a new piece moves toward the
			// centre.
			pieceVelX[n][i] = -cos(angle) * 150;
			pieceVelY[n][i] = sin(angle) * 150;
			pieces[n][i].setFrame(0);
		}
	}

	/**
	 * Starts at a random point in noteOrder and returns the first note that no live piece holds,
	 * or -1 if all 12 are held.
	 */
	private int pickAvailableNote() {
		int retry = bindingDispatcher.nextRandom(12);
		for (int i = 0; i < 12; i++) {
			int note = noteOrder[(i + retry) % 12];
			boolean free = true;
			for (int kind = 0; kind < 3; kind++) {
				for (int j = 0; j < pieceCounts[kind]; j++) {
					if (pieceNotes[kind][j] == note) {
						free = false;
						break;
					}
				}
				if (!free) {
					break;
				}
			}
			if (free) {
				return note;
			}
		}
		return -1;
	}

	private void setPieceVelocity(int n, int i, int j) {
		pieceVelX[n][i] = cos(j) * 200;
		pieceVelY[n][i] = -sin(j) * 200;
	}

	private void retirePiece(int n, int i) {
		// The sprite must go back to the pool before the shift below overwrites its slot.
		piecePool[n][poolCounts[n]] = pieces[n][i];
		poolCounts[n]++;
		// Shifting keeps the remaining pieces in order and all parallel arrays aligned.
		for (int j = i + 1; j < pieceCounts[n]; j++) {
			pieces[n][j - 1] = pieces[n][j];
			pieceX[n][j - 1] = pieceX[n][j];
			pieceY[n][j - 1] = pieceY[n][j];
			pieceVelX[n][j - 1] = pieceVelX[n][j];
			pieceVelY[n][j - 1] = pieceVelY[n][j];
			pieceNotes[n][j - 1] = pieceNotes[n][j];
		}

		pieceCounts[n]--;
	}

	private void updateStatusText() {
		if (comboReward == 0) {
			currentStatusText = ResourceLoader.getString(141);
		} else if (comboReward < 200) {
			currentStatusText = ResourceLoader.getFormattedString(142, new String[]{
				Integer.toString(comboReward)
			});
		} else if (comboReward < 5000) {
			currentStatusText = ResourceLoader.getFormattedString(143, new String[]{
				Integer.toString(comboReward)
			});
		} else {
			currentStatusText = ResourceLoader.getFormattedString(144, new String[]{
				Integer.toString(comboReward)
			});
		}
	}

	/**
	 * noteX and noteY return 16.16 positions on a ring of radius 106; dotX and dotY use radius 53;
	 * polyX, polyY, lineX and lineY return whole pixels.
	 */
	private int noteX(int i) {
		return (cos((i << 8) / 12)
						* 106 >> 16) + audioStamp << 16;
	}

	private int noteY(int i) {
		return (-sin((i << 8) / 12)
						* 106 >> 16) + centerY << 16;
	}

	private int dotX(int i) {
		return (cos((i << 8) / 12)
						* 53 >> 16) + audioStamp << 16;
	}

	private int dotY(int i) {
		return (-sin((i << 8) / 12)
						* 53 >> 16) + centerY << 16;
	}

	private int polyX(int i) {
		return (cos(i)
						* 65 >> 16) + audioStamp;
	}

	private int polyY(int i) {
		return (-sin(i)
						* 65 >> 16) + centerY;
	}

	private int lineX(int i) {
		return (cos(i)
						* 30 >> 16) + audioStamp;
	}

	private int lineY(int i) {
		return (-sin(i)
						* 30 >> 16) + centerY;
	}

	private int noteIndex(int i) {
		int seed = (i >> 16) & 0xff;
		// Angles within 10 of zero on either side, meaning 0 to 10 or 247 to 255, count as note 0.
		if (seed <= 0xf6 && seed > 10) {
			for (int i2 = 1; i2 < 12; i2++) {
				int center = (i2 << 8) / 12;
				// Note 1 is centred on 21 and accepts 12 to 31; angles between windows, such as
				// 32, give -1.
				if (seed > center - 10 && seed <= center + 10) {
					return i2;
				}
			}
			return -1;
		} else {
			return 0;
		}
	}

	private int findIdlePiece(int j) {
		for (int kind = 0; kind < 3; kind++) {
			for (int i = 0; i < pieceCounts[kind]; i++) {
				// Only pieces at rest, with both velocities zero, can be hit.
				if (pieceNotes[kind][i] == j
						&& pieceVelX[kind][i] == 0
						&& pieceVelY[kind][i] == 0) {
					return kind << 16 | i & 0xffff;
				}
			}

		}

		return -1;
	}

	private void drawGlobe(Graphics g) {
		// The globe is drawn only once at(3, 0) reaches 11.
		if (bindingDispatcher.at(3, 0) < 11) {
			return;
		}
		int x = 160 + frameTick;
		int y = layoutY + postHeight + (screenWidth - layoutWidths[1] >> 1) + 7;
		// The clip is opened to the whole screen here and set back to clipHeight at the end.
		g.setClip(0, 0, screenWidth, screenHeight);
		int bob = cos(globeFrame / 26) * 16 >> 16;
		int[][] boxes = globeSprite.getFrameBoxes();
		int beamX = x + boxes[1][1] - globeSprite.getOriginX();
		int beamY = y + boxes[1][2] - globeSprite.getOriginY();
		int ox = beamX + (cos(globeFrame >> 4) * 16 >> 18);
		int oy = y + boxes[0][2] - globeSprite.getOriginY() + bob;
		globeSprite.paintFrame(g, x, y);
		orbitCursor.paintFrame(g, ox, oy);
		for (int ray = -3; ray <= 3; ray += 2) {
			int shade = 255 - (globeFrame + ray * 64 & 0xff);
			if (ray == -1 || ray == 1) {
				// The two inner rays are drawn at a quarter of the brightness.
				shade >>= 2;
			}
			g.setColor(shade >> 1, shade, 0);
			g.drawLine(beamX + (ray * 16 >> 2) + 0, 0, beamX, beamY);
		}

		// rotation matrix for the wireframe globe
		int turn = globeFrame >> 4;
		int[] matrix = new int[9];
		int c = cos(turn);
		int s = sin(turn);
		// Cos and sin are shifted down by 8 before multiplying so each product stays within int
		// and remains scaled by 65536.
		int cc = (c >> 8) * (c >> 8);
		int ss = (s >> 8) * (s >> 8);
		int sc = (s >> 8) * (c >> 8);
		matrix[0] = ss;
		matrix[1] = sc;
		matrix[2] = -c;
		matrix[3] = (cc * (s >> 8) >> 8) - sc;
		matrix[4] = (cc * (c >> 8) >> 8) + ss;
		matrix[5] = (c >> 8) * (s >> 8);
		matrix[6] = (ss * (c >> 8) >> 8) + cc;
		matrix[7] = ((s >> 8) * cc >> 8) - sc;
		matrix[8] = ss;
		for (int p = 0; p < projX.length; p++) {
			projX[p] = matrix[0] * globePoints[p * 3 + 0] + matrix[3]
					* globePoints[p * 3 + 1] + matrix[6] * globePoints[p * 3 + 2];
			projY[p] = matrix[1] * globePoints[p * 3 + 0]
					+ matrix[4] * globePoints[p * 3 + 1] + matrix[7] * globePoints[p * 3 + 2];
			projZ[p] = matrix[2] * globePoints[p * 3 + 0]
					+ matrix[5] * globePoints[p * 3 + 1] + matrix[8] * globePoints[p * 3 + 2];
			projZ[p] >>= 16;
			projX[p] *= 16;
			projY[p] *= 16;
			// Multiplying by 16 and shifting by 12 leaves x and y 256 times the point units, so
			// the divide below acts as a focal length of 256.
			projX[p] >>= 12;
			projY[p] >>= 12;
			// perspective divide
			projZ[p] += 240;
			projX[p] /= projZ[p];
			projX[p] += ox;
			projY[p] /= projZ[p];
			projY[p] += oy;
		}

		for (int edge = 0; edge < globeConnections.length >> 1; edge++) {
			int from = globeConnections[edge * 2];
			int to = globeConnections[edge * 2 + 1];
			// nearer edges are drawn brighter
			int v = 128 + (projZ[from] + projZ[to] - 480) * 5;
			if (v < 0) {
				v = 0;
			}
			if (v > 255) {
				v = 255;
			}
			g.setColor(v >> 1, v, 0);
			g.drawLine(projX[from], projY[from], projX[to], projY[to]);
		}

		g.setClip(0, 0, screenWidth, clipHeight);
	}

	private void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int fg, int bg) {
		// The four offset copies in bg draw the outline first; the fg copy goes last so it sits on
		// top.
		g.setColor(bg);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.setColor(fg);
		g.drawString(s, x, y, anchor);
	}

}
