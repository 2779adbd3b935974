/*
 * Runs a five-card draw poker game on a MIDP canvas, painting and handling keys for four screens:
 * menu, help pages, about text and the table. keyPressed switches screens through the inMenu,
 * inHelp and inAbout flags. On the table it runs a round: dealHand takes the bet and deals five
 * cards, the player toggles hold marks, then replaceUnheld redraws the rest and evaluateHand pays
 * from the ranked result. Cards are numbers 1 to 52, looked up in static rank, suit and
 * sprite-position tables that the constructor builds, and nextCard keeps a list of the round's
 * dealt cards to reject repeats. Credits and the sound setting persist as a four-byte record store
 * entry, read at construction and written on new game, on leaving the table and on exit.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Most game, layout and image state is static and public, so it is shared by every instance; each
 * constructor call reloads the images and rewrites the card tables.
 */
public final class PokerCanvas extends Canvas {

	public static int leftSoftKey = -21;
	public static int rightSoftKey = -22;
	public static int alternateLeftSoftKey = 21;
	public static int alternateRightSoftKey = 22;
	public static int helpTextStyle = Font.STYLE_ITALIC;
	public static int aboutTextStyle = Font.STYLE_ITALIC;
	public static int menuTop = 20;
	public static int boardMarginX = 10;
	public static int boardMarginY = 10;
	public static int memoryThreshold = 50000;
	public static int dealDelayMs = 200;
	public static int screenWidth = 128;
	public static int screenHeight = 116;
	public static int boardX = 1;
	public static int boardY = 1;

	/**
	 * Dealing stages
	 */
	private boolean holdPhase;

	/**
	 * States
	 */
	private boolean inMenu = true;
	/**
	 * paint and keyPressed test inAbout, then inHelp, then inMenu, so the first true flag picks
	 * the screen; the table shows only when all three are false.
	 */
	private boolean inHelp = false;
	private boolean inAbout = false;
	/**
	 * When set, the next menu paint draws a Loading box once and then clears this flag.
	 */
	private boolean showLoading = false;
	/**
	 * Read only by showNotify, which reloads spadesImage while this is true; nothing in this class
	 * changes it.
	 */
	private boolean splashEnabled = true;
	/**
	 * Saved as byte 3 of the record, with 0 meaning on, and mirrored in the menu label
	 * menuItems[2].
	 */
	private boolean soundOn = true;

	/**
	 * Current playing state
	 */
	private int[] hand = { 0, 0, 0, 0, 0 };
	/**
	 * Hold marks for the five slots, toggled during the hold phase and all cleared by
	 * evaluateHand, so each deal starts with none held.
	 */
	private boolean[] held = { false, false, false, false, false };
	/**
	 * Left x of each card slot, 24 pixels apart: cardWidth 22 plus a 2-pixel gap.
	 */
	private int[] cardX = { 5, 29, 53, 77, 101 };
	public static int credits;
	public static int menuSpacing;
	/**
	 * Shared cursor: the selected menu row on the menu screen and the selected card slot (0 to 4)
	 * on the table; startGame and evaluateHand reset it to 0.
	 */
	public static int menuIndex;
	/**
	 * Amount paid by the last evaluation, shown as PAID; dealHand zeroes it.
	 */
	public static int lastWin;
	/**
	 * 0 means no highlighted pay row, otherwise the 1-based winRow from evaluateHand, so paint
	 * highlights handNames[highlightRow - 1].
	 */
	public static int highlightRow;
	/**
	 * Index into helpPages, switched between 0 and 1 by the right soft key.
	 */
	public static int helpPage;

	/**
	 * Game settings
	 */
	
	public static int bet = 1;

	/**
	 * Layout constants
	 */
	public static int cardWidth = 22;
	/**
	 * Card size also steps the sprite sheets in drawCard: column offsets are multiples of
	 * cardWidth and row offsets multiples of cardHeight.
	 */
	public static int cardHeight = 31;
	/**
	 * These layout fields stay 0 until computeLayout runs from showNotify.
	 */
	public static int infoPanelHeight;
	public static int cardsPanelHeight;
	public static int topPanelHeight;
	public static int panelGap;
	public static int tableY;
	public static int rowSpacing;
	public static int cardsY;
	public static int cardImageY;
	public static int statusY;

	/**
	 * Card evaluation tables
	 */
	private static int[] cardRank = new int[53];
	/**
	 * Sprite cell in the suit's sheet: 0 for the ace and rank minus 1 for ranks 2 to 13; drawCard
	 * reads it as 5 cells per row.
	 */
	private static int[] cardPosition = new int[53];
	/**
	 * 1 for cards 1-13, 2 for 14-26, 3 for 27-39 and 4 for 40-52, the same blocks drawCard uses to
	 * choose the spade, club, diamond and heart sheets.
	 */
	private static int[] cardSuit = new int[53];
	/**
	 * Cards dealt in the current round, stored from index 1 and ended by the first 0; nextCard
	 * never stores at index 0. Only dealHand clears it, so discarded cards stay listed during the
	 * draw.
	 */
	private static int[] drawnCards = new int[53];

	/**
	 * Time tracking
	 */
	public long lastActionTime;

	/**
	 * Cached images
	 */
	public static Image backImage;
	public static Image darkImage;
	public static Image spadesImage;
	public static Image clubsImage;
	public static Image diamondsImage;
	public static Image heartsImage;
	/**
	 * Markers drawn under the cards: red for held, green for unheld, with the light variants under
	 * the cursor slot.
	 */
	public static Image redCardImage;
	public static Image lightRedImage;
	public static Image greenCardImage;
	public static Image lightGreenImage;

	/**
	 * Content
	 */
	public static final String[] aboutLines = { "American ", "Poker, ", "\n", "version ", "1.1.0 ", "\n",
			"Copyright ", "2005 ", "Example ", "Games, ", "Co. ", "\n", "All ", "rights ", "reserved. ",
			"Developed ", "by ", "Devhouse ", "www.devhouse.example ", "\n", "Software ", "is ", "provided ", "'AS IS' ",
			"without ", "warranty ", "of ", "any ", "kind. ", "In ", "no ", "event, ", "shall ", "we ", "be ",
			"liable ", "for ", "any ", "claim, ", "damages ", "or ", "other ", "liability." };
	/**
	 * Each page is a word list for TextDrawer.drawParagraph; keyPressed only ever switches between
	 * pages 0 and 1.
	 */
	public static final String[][] helpPages = {
			{ "American ", "Poker ", "is ", "played ", "with ", "52 ", "cards. ", "The ", "jokers ", "and ", "the ",
					"wild ", "cards ", "don't ", "participate. ", "Press ", "up/down ", "navigation ", "keys ",
					"to ", "increase/decrease ", "your ", "bet. ", "Maximal ", "bet ", "allowed ", "is ", "$5. ",
					"Press ", "the ", "Fire ", "key ", "to ", "deal. ", "Use ", "the ", "left/right ",
					"navigation ", "keys ", "to ", "choose ", "a ", "card ", "you ", "want ", "to ", "change ",
					"or ", "to ", "hold. " },
			{ "Use ", "your ", "up/down ", "navigation ", "keys ", "to ", "mark ", "that ", "card. ",
					"For ", "a ", "detailed ", "tutorial ", "please ", "visit ", "at ",
					"http://www.devhouse.example/tu ", "torials/americanpoker.html. ", "For ", "further ",
					"assistance, ", "please ", "send ", "us ", "an ", "email ", "at ", "APoker@devhouse.example." } };

	/**
	 * Order matters: the switch in keyPressed maps menuIndex 0 to 5 onto these rows, and entry 2
	 * is rewritten to show the sound state.
	 */
	public static String[] menuItems = { "Continue", "New game", "Sound: on", "Help", "About", "Exit" };
	/**
	 * Ordered best to worst; row i corresponds to winRow i + 1 in evaluateHand.
	 */
	public static String[] handNames = { "Royal Straight Flush", "Straight Flush", "Four of a Kind",
			"Full House", "Flush", "Straight", "Three of a Kind", "Two Pairs", "Jacks or Better" };
	/**
	 * Used only for display; evaluateHand writes its own multipliers, so both must be changed
	 * together for the shown table to match what is paid.
	 */
	public static int[] payTable = { 250, 90, 35, 8, 8, 8, 3, 1, 1 };

	/**
	 * Sound
	 */
	public SoundPlayer soundPlayer;
	private APoker midlet;
	public Random random;

	/**
	 * Loads the saved record first, so credits and the sound label are set before anything is
	 * drawn, then loads ten images, advancing the gauge one step per stage for eleven steps in
	 * all. An exception skips every remaining image and gauge step without any report.
	 */
	public PokerCanvas(APoker pokerMidlet, Gauge progressGauge) {
		soundPlayer = new SoundPlayer(2);
		random = new Random();
		midlet = pokerMidlet;

		try {
			loadRecord();
			progressGauge.setValue(progressGauge.getValue() + 1);
			backImage = Image.createImage("/back.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			darkImage = Image.createImage("/dark.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			spadesImage = Image.createImage("/Splash.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			clubsImage = Image.createImage("/clubs.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			diamondsImage = Image.createImage("/diamonds.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			heartsImage = Image.createImage("/hearts.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			redCardImage = Image.createImage("/red.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			greenCardImage = Image.createImage("/green.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			lightRedImage = Image.createImage("/lightRed.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
			lightGreenImage = Image.createImage("/lightGreen.png");
			progressGauge.setValue(progressGauge.getValue() + 1);
		} catch (Exception e) {
		}

		// Card 0 is the empty slot; rank 0 sorts it below every real card.
		cardRank[0] = 0;
		// Aces start at rank 14 so they sort highest; dealHand restores this each round, because
		// an ace-low straight lowers it to 1.
		cardRank[1] = cardRank[14] = cardRank[27] = cardRank[40] = 14;
		cardPosition[1] = cardPosition[14] = cardPosition[27] = cardPosition[40] = 0;
		cardSuit[1] = 1;
		cardSuit[14] = 2;
		cardSuit[27] = 3;
		cardSuit[40] = 4;
		// Fills ranks 2 to 13 in every suit block: for example i = 12 gives cards 12, 25, 38 and
		// 51 rank 12 and sprite cell 11.
		for (int i = 2; i < 14; i++) {
			cardRank[i] = cardRank[i + 13] = cardRank[i + 26] = cardRank[i + 39] = i;
			cardPosition[i] = cardPosition[i + 13] = cardPosition[i + 26] = cardPosition[i + 39] = i - 1;
			cardSuit[i] = 1;
			cardSuit[i + 13] = 2;
			cardSuit[i + 26] = 3;
			cardSuit[i + 39] = 4;
		}
	}

	/**
	 * Derives every panel and row position from screenHeight and the font height. For a font
	 * height of 5: menuSpacing = (116 - 40 - 5) / 5 = 14, infoPanelHeight 7, cardsPanelHeight 46,
	 * topPanelHeight = 116 - 2 - 3 - 46 - 7 + 1 = 59, rowSpacing = (59 - 4 - 45) / 8 + 5 = 6,
	 * table height 8 * 6 + 5 = 53, tableY = 3, cardsY = 63, cardImageY = 95 and statusY = 109.
	 */
	private static void computeLayout() {
		menuSpacing = (screenHeight - 2 * menuTop - TextDrawer.fontHeight()) / (menuItems.length - 1);
		infoPanelHeight = TextDrawer.fontHeight() + 2;
		cardsPanelHeight = cardHeight + 15;
		panelGap = 1;
		boardY = 1;
		boardX = 1;
		topPanelHeight = screenHeight - 2 * boardY - 3 * panelGap - cardsPanelHeight - infoPanelHeight + 1;

		int handTotal = handNames.length * TextDrawer.fontHeight();
		tableY = 2;
		// Spreads the spare height over the 8 gaps between 9 rows; integer division rounds it
		// down.
		rowSpacing = (topPanelHeight - 2 * tableY - handTotal) / (handNames.length - 1) + TextDrawer.fontHeight();

		int paytableHeight = (handNames.length - 1) * rowSpacing + TextDrawer.fontHeight();
		// The earlier tableY of 2 only reserves a margin for the spacing sum; here the table is
		// recentred in the top panel using the rounded spacing.
		tableY = (topPanelHeight - paytableHeight) / 2;
		cardsY = boardY + topPanelHeight + panelGap + 2;
		cardImageY = cardsY + cardHeight + 1;
		statusY = boardY + topPanelHeight + panelGap + cardsPanelHeight + panelGap + 1;
	}

	/**
	 * Resets one game to the given credits and empties the hand; bet and hold marks are left
	 * unchanged.
	 */
	private void startGame(int initialCredits) {
		credits = initialCredits;
		lastWin = 0;
		menuIndex = 0;
		holdPhase = false;
		hand[0] = hand[1] = hand[2] = hand[3] = hand[4] = highlightRow = 0;
	}

	/**
	 * Draws one screen only, chosen in the order about, help, menu, table; each earlier screen
	 * returns before the later ones are drawn.
	 */
	public final void paint(Graphics graphics) {
		// Requests a garbage collection before drawing when free memory falls below
		// memoryThreshold bytes.
		if (Runtime.getRuntime().freeMemory() < memoryThreshold) {
			System.gc();
		}

		if (inAbout) {
			graphics.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			TextDrawer.drawParagraph(aboutLines, 4, 4, graphics, 1, aboutTextStyle, 2, screenHeight - 4, screenWidth - 4);
			return;
		}

		if (inHelp) {
			graphics.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, screenHeight - TextDrawer.fontHeight(), screenWidth, TextDrawer.fontHeight());
			TextDrawer.drawString("Menu", 2, screenHeight - TextDrawer.fontHeight(), graphics, 1, Graphics.LEFT);
			// The right label names the page the right soft key will switch to.
			TextDrawer.drawString(helpPage == 0 ? "Next" : "Prev", screenWidth - 3, screenHeight - TextDrawer.fontHeight(), graphics, 1, Graphics.RIGHT);
			TextDrawer.drawParagraph(helpPages[helpPage], 2, 2, graphics, 1, helpTextStyle, 1, screenHeight - 4, screenWidth - 4);
			return;
		}

		if (inMenu) {
			graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0, 0, 0);
			// This black rectangle is offset 2 pixels right and down, so its right and bottom
			// edges stay visible outside the clip set next.
			graphics.fillRect(boardMarginX + 2, boardMarginY + 2, screenWidth - 2 * boardMarginX, screenHeight - 2 * boardMarginY);
			// Clipping to the board makes the full-screen darkImage fill only the board.
			graphics.setClip(boardMarginX, boardMarginY, screenWidth - 2 * boardMarginX, screenHeight - 2 * boardMarginY);
			graphics.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(220, 170, 140);
			graphics.drawRect(boardMarginX, boardMarginY, screenWidth - 2 * boardMarginX - 1, screenHeight - 2 * boardMarginY - 1);

			for (int i = 0; i < menuItems.length; i++) {
				// Passes 0 to TextDrawer for the selected row and 1 for the others.
				if (i == menuIndex) {
					TextDrawer.drawString(menuItems[i], screenWidth / 2, menuTop + menuSpacing * i, graphics, 0, Graphics.HCENTER);
				} else {
					TextDrawer.drawString(menuItems[i], screenWidth / 2, menuTop + menuSpacing * i, graphics, 1, Graphics.HCENTER);
				}
			}

			if (showLoading) {
				graphics.setClip(boardMarginX, boardMarginY, screenWidth - 2 * boardMarginX, screenHeight - 2 * boardMarginY);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 12, 60, 24);
				graphics.setColor(220, 170, 140);
				graphics.drawRect(screenWidth / 2 - 30, screenHeight / 2 - 12, 59, 23);
				TextDrawer.drawString("Loading...", screenWidth / 2, screenHeight / 2 - TextDrawer.fontHeight() / 2, graphics, 0, Graphics.HCENTER);
				// Cleared after one paint, so the box lasts only until the next repaint.
				showLoading = false;
			}

			return;
		}

		graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(68, 80, 145);
		// Each of the three panels is drawn the same way: clip to its rectangle, fill it with
		// darkImage, then outline it in the current colour.
		graphics.setClip(boardX, boardY, screenWidth - 2 * boardX, topPanelHeight);
		graphics.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawRect(boardX, boardY, screenWidth - 2 * boardX - 1, topPanelHeight - 1);
		graphics.setClip(boardX, boardY + topPanelHeight + panelGap, screenWidth - 2 * boardX, cardsPanelHeight);
		graphics.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawRect(boardX, boardY + topPanelHeight + panelGap, screenWidth - 2 * boardX - 1, cardsPanelHeight - 1);
		graphics.setClip(boardX, boardY + topPanelHeight + panelGap + cardsPanelHeight + panelGap, screenWidth - 2 * boardX, infoPanelHeight);
		graphics.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawRect(boardX, boardY + topPanelHeight + panelGap + cardsPanelHeight + panelGap, screenWidth - 2 * boardX - 1, infoPanelHeight - 1);

		// GAME OVER replaces the status line only when credits are gone and the hand has been
		// cleared outside the hold phase; a last hand still on the table keeps the normal status
		// until a key clears it.
		if (credits <= 0 && !holdPhase && hand[0] == 0 && hand[4] == 0) {
			TextDrawer.drawString("GAME OVER", screenWidth / 2, statusY, graphics, 0, Graphics.HCENTER);
		} else {
			TextDrawer.drawString("PAID:" + lastWin, screenWidth - boardX - 3, statusY, graphics, 1, Graphics.RIGHT);
			TextDrawer.drawString("$" + credits, boardX + 2, statusY, graphics, 1, Graphics.LEFT);
			// BET is right-aligned 20 pixels left of where the PAID text starts.
			TextDrawer.drawString("BET:" + bet, screenWidth - boardX - 3 - TextDrawer.stringWidth("PAID:" + lastWin) - 20,
					statusY, graphics, 1, Graphics.RIGHT);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Slots holding 0 draw the empty cell and -1 the replacement cell, both handled by
		// drawCard.
		for (int i = 0; i < 5; i++) {
			drawCard(hand[i], cardX[i], cardsY, graphics);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// In the hold phase each dealt card gets red if held and green if not, light under the
		// cursor; otherwise every slot shows plain green.
		for (int i = 0; i < 5; i++) {
			if (holdPhase && hand[i] > 0) {
				if (held[i]) {
					if (menuIndex == i) {
						graphics.drawImage(lightRedImage, cardX[i] + (cardWidth - lightRedImage.getWidth()) / 2, cardImageY, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(redCardImage, cardX[i] + (cardWidth - redCardImage.getWidth()) / 2, cardImageY, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					if (menuIndex == i) {
						graphics.drawImage(lightGreenImage, cardX[i] + (cardWidth - lightGreenImage.getWidth()) / 2, cardImageY, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(greenCardImage, cardX[i] + (cardWidth - greenCardImage.getWidth()) / 2, cardImageY, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				graphics.drawImage(greenCardImage, cardX[i] + (cardWidth - greenCardImage.getWidth()) / 2, cardImageY, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int i = 0; i < handNames.length; i++) {
			// highlightRow is 1-based, so row i matches when highlightRow - 1 equals i.
			if (highlightRow > 0 && highlightRow - 1 == i) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(68, 80, 145);
				// The highlight starts 1 pixel above the text and is 2 pixels taller than the
				// font.
				graphics.fillRect(boardX + 2, boardY + tableY + i * rowSpacing - 1,
						screenWidth - 2 * (boardX + 2), TextDrawer.fontHeight() + 2);
				TextDrawer.drawString(handNames[i], boardX + 2, boardY + tableY + i * rowSpacing, graphics, 0, Graphics.LEFT);
				TextDrawer.drawString("" + payTable[i], screenWidth - boardX - 3, boardY + tableY + i * rowSpacing,
						graphics, 0, Graphics.RIGHT);
			} else {
				if (i == 0) {
					System.out.println("moveDown=" + boardY + "tableY=" + tableY);
				}
				TextDrawer.drawString(handNames[i], boardX + 2, boardY + tableY + i * rowSpacing, graphics, 1, Graphics.LEFT);
				TextDrawer.drawString("" + payTable[i], screenWidth - boardX - 3, boardY + tableY + i * rowSpacing,
						graphics, 1, Graphics.RIGHT);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws one sprite cell by clipping to the card rectangle and shifting the whole sheet so the
	 * wanted cell lands there. Cells are cardWidth by cardHeight, 5 per row: card 25 has position
	 * 11, i.e. column 1, row 2, so the club sheet is drawn at x - 22, y - 62. Card 0 uses column
	 * 3, row 2 and negative cards column 4, row 2 of spadesImage, the two cells after position 12.
	 */
	private static void drawCard(int cardIndex, int x, int y, Graphics graphics) {
		graphics.setClip(x, y, cardWidth, cardHeight);

		if (cardIndex == 0) {
			graphics.drawImage(spadesImage, x - 3 * cardWidth, y - 2 * cardHeight, Graphics.TOP | Graphics.LEFT);
		} else if (cardIndex < 0) {
			graphics.drawImage(spadesImage, x - 4 * cardWidth, y - 2 * cardHeight, Graphics.TOP | Graphics.LEFT);
		} else if (cardIndex < 14) {
			graphics.drawImage(spadesImage, x - cardPosition[cardIndex] % 5 * cardWidth,
					y - cardPosition[cardIndex] / 5 * cardHeight, Graphics.TOP | Graphics.LEFT);
		} else if (cardIndex < 27) {
			graphics.drawImage(clubsImage, x - cardPosition[cardIndex] % 5 * cardWidth,
					y - cardPosition[cardIndex] / 5 * cardHeight, Graphics.TOP | Graphics.LEFT);
		} else if (cardIndex < 40) {
			graphics.drawImage(diamondsImage, x - cardPosition[cardIndex] % 5 * cardWidth,
					y - cardPosition[cardIndex] / 5 * cardHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(heartsImage, x - cardPosition[cardIndex] % 5 * cardWidth,
					y - cardPosition[cardIndex] / 5 * cardHeight, Graphics.TOP | Graphics.LEFT);
		}

		// Restores the full-screen clip for the caller.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Routes each key by screen in the same flag order as paint; on the table it handles betting,
	 * dealing, holding and drawing.
	 */
	public final void keyPressed(int keyCode) {
		// Any key leaves the About screen.
		if (inAbout) {
			inAbout = false;
			inMenu = true;
			refresh();
			return;
		}

		if (inHelp) {
			if (keyCode == leftSoftKey || keyCode == alternateLeftSoftKey) {
				inHelp = false;
				inMenu = true;
				refresh();
				return;
			}

			if (keyCode == rightSoftKey || keyCode == alternateRightSoftKey) {
				helpPage = helpPage == 0 ? 1 : 0;
				refresh();
				return;
			}
			// Other keys do nothing on the help pages.
			return;
		}

		if (inMenu) {
			if (keyCode == leftSoftKey || keyCode == alternateLeftSoftKey || keyCode == rightSoftKey ||
					keyCode == alternateRightSoftKey) {
				// Soft keys act as select: the recursive call comes back here with inMenu still
				// true and is handled as KEY_NUM5.
				keyPressed(KEY_NUM5);
				return;
			}

			int gameAction = getGameAction(keyCode);

			// The cursor stops at the first and last rows rather than wrapping.
			if ((gameAction == Canvas.DOWN || keyCode == KEY_NUM8) && menuIndex < menuItems.length - 1) {
				++menuIndex;
			} else if ((gameAction == Canvas.UP || keyCode == KEY_NUM2) && menuIndex > 0) {
				--menuIndex;
			} else if (gameAction == Canvas.FIRE || keyCode == KEY_NUM5) {
				switch (menuIndex) {
					case 0: // Continue
						if (credits > 0) {
							inMenu = false;
							repaint();
							serviceRepaints();
							break;
						}
						// no credits left: start a new game instead
					case 1: // New game
						inMenu = false;
						startGame(100);
						saveRecord();
						repaint();
						serviceRepaints();
						break;
					case 2: // Sound
						soundOn = !soundOn;
						if (soundOn) {
							menuItems[menuIndex] = "Sound: on";
						} else {
							menuItems[menuIndex] = "Sound: off";
						}
						break;
					case 3: // Help
						inHelp = true;
						break;
					case 4: // About
						inAbout = true;
						break;
					case 5: // Exit
						saveRecord();
						midlet.exitApp();
						break;
				}
			}

			// Every key on the menu repaints, including ones that changed nothing.
			refresh();
			return;
		}

		if (keyCode == leftSoftKey || keyCode == alternateLeftSoftKey || keyCode == rightSoftKey ||
				keyCode == alternateRightSoftKey) {
			// Leaving the table with a soft key saves credits but keeps the hand and hold phase,
			// so Continue returns to the same position.
			saveRecord();
			inMenu = true;
			refresh();
			return;
		}

		// Ignores keys within 10 ms of the last deal, draw or evaluation, each of which sets
		// lastActionTime when it finishes.
		if (System.currentTimeMillis() < lastActionTime + 10L) {
			return;
		}

		int gameAction = getGameAction(keyCode);

		if (gameAction == Canvas.FIRE || keyCode == KEY_NUM5) {
			if (holdPhase) {
				replaceUnheld();
				evaluateHand(hand);
			} else if (credits > 0) {
				// Lowers the bet to the remaining credits so they cannot go negative: with 3
				// credits and bet 5 the bet becomes 3.
				if (bet > credits) {
					bet = credits;
				}
				dealHand();
			}
		} else if (!holdPhase && (gameAction == Canvas.UP || keyCode == KEY_NUM2)) {
			// Changing the bet also clears the last hand and its pay highlight.
			hand[0] = hand[1] = hand[2] = hand[3] = hand[4] = highlightRow = 0;
			// Raises only while bet is under 5 and under credits: with 3 credits the bet stops at
			// 3.
			if (bet < 5 && credits > bet) {
				++bet;
			}
			repaint();
			serviceRepaints();
		} else if (!holdPhase && (gameAction == Canvas.DOWN || keyCode == KEY_NUM8)) {
			hand[0] = hand[1] = hand[2] = hand[3] = hand[4] = highlightRow = 0;
			if (bet > 1) {
				--bet;
			}
			repaint();
			serviceRepaints();
		} else if (!holdPhase) {
			// Any other key outside the hold phase just clears the table.
			hand[0] = hand[1] = hand[2] = hand[3] = hand[4] = highlightRow = 0;
			repaint();
			serviceRepaints();
		} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
			// In the hold phase, up and down toggle the hold mark of the card under the cursor.
			held[menuIndex] = !held[menuIndex];
			repaint();
			serviceRepaints();
		} else if (gameAction == Canvas.RIGHT || keyCode == KEY_NUM6) {
			// The card cursor stays within slots 0 to 4.
			if (menuIndex < 4) {
				++menuIndex;
			}
			repaint();
			serviceRepaints();
		} else if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4) {
			if (menuIndex > 0) {
				--menuIndex;
			}
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Takes the bet, clears the round's dealt list and reveals five cards one at a time with
	 * dealDelayMs pauses, then sorts them by rank, highest first. It runs inside the key handler,
	 * so each serviceRepaints forces the frame out before the sleep, showing the deal card by
	 * card.
	 */
	private void dealHand() {
		credits -= bet;
		// Restores ace rank 14, undoing any ace-low change from the previous round.
		cardRank[1] = cardRank[14] = cardRank[27] = cardRank[40] = 14;
		holdPhase = true;
		lastWin = 0;
		highlightRow = 0;

		for (int i = 0; i < 53; i++) {
			drawnCards[i] = 0;
		}

		// Empty slots are painted first, so the old cards disappear before the new ones arrive.
		hand[0] = hand[1] = hand[2] = hand[3] = hand[4] = highlightRow = 0;
		repaint();
		serviceRepaints();

		for (int i = 0; i < 5; i++) {
			hand[i] = nextCard();
			try {
				Thread.sleep(dealDelayMs);
			} catch (InterruptedException e) {
			}
			repaint();
			serviceRepaints();
		}

		sortHand();

		// Ace-low straight: a sorted A,5,4,3,2 gets its ace's rank set to 1 and is resorted to
		// 5,4,3,2,A, which the consecutive-rank tests in evaluateHand accept. The change sits in
		// the shared cardRank table, so it lasts until the next dealHand.
		if (cardRank[hand[0]] == 14 && cardRank[hand[1]] == 5 && cardRank[hand[2]] == 4 && cardRank[hand[3]] == 3
				&& cardRank[hand[4]] == 2) {
			cardRank[hand[0]] = 1;
			sortHand();
		}

		try {
			Thread.sleep(dealDelayMs);
		} catch (InterruptedException e) {
		}

		repaint();
		serviceRepaints();
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Exchange sort of hand by descending cardRank: after pass i, slot i holds the highest
	 * remaining rank, so equal ranks end up adjacent, as the pair and set tests in evaluateHand
	 * require. Repaints after each pass so the reordering is visible.
	 */
	private void sortHand() {
		int temp = 0;

		for (int i = 0; i < 5; i++) {
			for (int j = i + 1; j < 5; j++) {
				if (cardRank[hand[i]] < cardRank[hand[j]]) {
					temp = hand[i];
					hand[i] = hand[j];
					hand[j] = temp;
				}
			}
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Ends the hold phase and replaces each unheld slot: shows the -1 cell, pauses, takes a card
	 * from nextCard and pauses again. drawnCards is not cleared, so replacements differ from every
	 * card dealt this round, discarded ones included. Sorts and applies the same ace-low rule as
	 * dealHand before evaluateHand scores the hand.
	 */
	private void replaceUnheld() {
		holdPhase = false;

		for (int i = 0; i < 5; i++) {
			if (!held[i]) {
				hand[i] = -1;
				try {
					Thread.sleep(dealDelayMs);
				} catch (InterruptedException e) {
				}
				repaint();
				serviceRepaints();
				hand[i] = nextCard();
				try {
					Thread.sleep(dealDelayMs);
				} catch (InterruptedException e) {
				}
				repaint();
				serviceRepaints();
			}
		}

		sortHand();

		if (cardRank[hand[0]] == 14 && cardRank[hand[1]] == 5 && cardRank[hand[2]] == 4 && cardRank[hand[3]] == 3
				&& cardRank[hand[4]] == 2) {
			cardRank[hand[0]] = 1;
			sortHand();
		}

		try {
			Thread.sleep(dealDelayMs);
		} catch (InterruptedException e) {
		}

		repaint();
		serviceRepaints();
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Scores the sorted hand, testing from the best category down so the first match wins, and
	 * stores it as a 1-based winRow. Every test assumes the descending order from sortHand, which
	 * puts equal ranks in adjacent slots.
	 */
	private void evaluateHand(int[] hand) {
		int winRow = 0;

		// Royal Flush
		if (cardRank[hand[0]] == 14 && cardRank[hand[1]] == 13 && cardRank[hand[2]] == 12
				&& cardRank[hand[3]] == 11 && cardRank[hand[4]] == 10 && cardSuit[hand[0]] == cardSuit[hand[1]]
				&& cardSuit[hand[1]] == cardSuit[hand[2]] && cardSuit[hand[2]] == cardSuit[hand[3]]
				&& cardSuit[hand[3]] == cardSuit[hand[4]]) {
			winRow = 1;
		}
		// Straight Flush
		else if (cardSuit[hand[0]] == cardSuit[hand[1]] && cardSuit[hand[1]] == cardSuit[hand[2]]
				&& cardSuit[hand[2]] == cardSuit[hand[3]] && cardSuit[hand[3]] == cardSuit[hand[4]]
				&& cardRank[hand[0]] == cardRank[hand[1]] + 1 && cardRank[hand[1]] == cardRank[hand[2]] + 1
				&& cardRank[hand[2]] == cardRank[hand[3]] + 1 && cardRank[hand[3]] == cardRank[hand[4]] + 1) {
			winRow = 2;
		}
		// Four of a Kind
		else if (cardRank[hand[1]] == cardRank[hand[2]] && cardRank[hand[2]] == cardRank[hand[3]]
				&& (cardRank[hand[0]] == cardRank[hand[1]] || cardRank[hand[3]] == cardRank[hand[4]])) {
			winRow = 3;
		}
		// Full House
		else if (cardRank[hand[0]] == cardRank[hand[1]] && cardRank[hand[3]] == cardRank[hand[4]]
				&& (cardRank[hand[1]] == cardRank[hand[2]] || cardRank[hand[2]] == cardRank[hand[3]])) {
			winRow = 4;
		}
		// Flush
		else if (cardSuit[hand[0]] == cardSuit[hand[1]] && cardSuit[hand[1]] == cardSuit[hand[2]]
				&& cardSuit[hand[2]] == cardSuit[hand[3]] && cardSuit[hand[3]] == cardSuit[hand[4]]) {
			winRow = 5;
		}
		// Straight
		else if (cardRank[hand[0]] == cardRank[hand[1]] + 1 && cardRank[hand[1]] == cardRank[hand[2]] + 1
				&& cardRank[hand[2]] == cardRank[hand[3]] + 1 && cardRank[hand[3]] == cardRank[hand[4]] + 1) {
			winRow = 6;
		}
		// Three of a Kind
		else if (cardRank[hand[0]] == cardRank[hand[1]] && cardRank[hand[1]] == cardRank[hand[2]]
				|| cardRank[hand[1]] == cardRank[hand[2]] && cardRank[hand[2]] == cardRank[hand[3]]
				|| cardRank[hand[2]] == cardRank[hand[3]] && cardRank[hand[3]] == cardRank[hand[4]]) {
			winRow = 7;
		}
		// Two Pairs
		else if (cardRank[hand[0]] == cardRank[hand[1]] && cardRank[hand[2]] == cardRank[hand[3]]
				|| cardRank[hand[0]] == cardRank[hand[1]] && cardRank[hand[3]] == cardRank[hand[4]]
				|| cardRank[hand[1]] == cardRank[hand[2]] && cardRank[hand[3]] == cardRank[hand[4]]) {
			winRow = 8;
		}
		// Jacks or Better
		else if (cardRank[hand[0]] == cardRank[hand[1]] && cardRank[hand[0]] > 10
				|| cardRank[hand[1]] == cardRank[hand[2]] && cardRank[hand[1]] > 10
				|| cardRank[hand[2]] == cardRank[hand[3]] && cardRank[hand[2]] > 10
				|| cardRank[hand[3]] == cardRank[hand[4]] && cardRank[hand[3]] > 10) {
			winRow = 9;
		}

		// With sound off a win also takes the else branch, where the soundOn check in
		// playLoseSound keeps it silent.
		if (soundOn && winRow > 0) {
			playWinSound();
		} else {
			playLoseSound();
		}

		// Payout is multiplier times bet, added to credits; dealHand already took the bet. With
		// bet 3 a full house pays 24, a net gain of 21 for the round.
		switch (winRow) {
			case 0: // No win
				lastWin = 0;
				break;
			case 1: // Royal Flush
				lastWin = 250 * bet;
				credits += lastWin;
				break;
			case 2: // Straight Flush
				lastWin = 90 * bet;
				credits += lastWin;
				break;
			case 3: // Four of a Kind
				lastWin = 35 * bet;
				credits += lastWin;
				break;
			case 4: // Full House
				lastWin = 8 * bet;
				credits += lastWin;
				break;
			case 5: // Flush
				lastWin = 8 * bet;
				credits += lastWin;
				break;
			case 6: // Straight
				lastWin = 8 * bet;
				credits += lastWin;
				break;
			case 7: // Three of a Kind
				lastWin = 3 * bet;
				credits += lastWin;
				break;
			case 8: // Two Pairs
				lastWin = 1 * bet;
				credits += lastWin;
				break;
			case 9: // Jacks or Better
				lastWin = 1 * bet;
				credits += lastWin;
				break;
		}

		// Keeps the winning row highlighted and resets cursor and hold marks for the next round.
		highlightRow = winRow;
		menuIndex = 0;
		held[0] = held[1] = held[2] = held[3] = held[4] = false;
		repaint();
		serviceRepaints();
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Picks a random card 1 to 52 and scans drawnCards from index 1 up to the first 0. A match
	 * restarts the scan with a new card: cardIndex is set to 0 and the ++ brings it back to 1.
	 * Example: with 17 and 5 listed and 5 drawn, slot 2 matches, a new card such as 30 is checked
	 * against 17 and 5 again and stored in slot 3. A round records at most ten cards, so a free
	 * slot always remains.
	 */
	private int nextCard() {
		int cardIndex = 1;
		int card = Math.abs(random.nextInt()) % 52 + 1;

		while (drawnCards[cardIndex] != 0) {
			if (drawnCards[cardIndex] == card) {
				cardIndex = 0;
				card = Math.abs(random.nextInt()) % 52 + 1;
			}
			++cardIndex;
		}

		drawnCards[cardIndex] = card;
		return card;
	}

	private void refresh() {
		repaint();
		serviceRepaints();
	}

	private void playWinSound() {
		if (soundOn) {
			soundPlayer.play(0);
		}
	}

	private void playLoseSound() {
		if (soundOn) {
			soundPlayer.play(1);
		}
	}

	/**
	 * Packs credits as three base-100 digits plus the sound flag (0 on, 1 off): 12345 becomes 1,
	 * 23, 45. The top digit fits a signed byte only while credits stay below 1,280,000. loadRecord
	 * reverses this as b0 * 10000 + b1 * 100 + b2.
	 */
	private byte[] encodeRecord(int credits) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (credits / 10000);
		bytes[1] = (byte) (credits % 10000 / 100);
		bytes[2] = (byte) (credits % 100);
		bytes[3] = soundOn ? (byte) 0 : (byte) 1;
		return bytes;
	}

	/**
	 * Reads credits and sound state from record 1 of the APoker store, creating the store if it is
	 * missing. A new store has no record 1, so getRecord throws; the catch path then deletes the
	 * store, reopens it and adds a first record with 100 credits and the current sound flag. The
	 * first record added to an empty store gets ID 1, the ID that saveRecord overwrites.
	 */
	private void loadRecord() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("APoker", true);
			byte[] record = store.getRecord(1);
			credits = record[0] * 10000 + record[1] * 100 + record[2];

			if (record[3] == 0) {
				soundOn = true;
				menuItems[2] = "Sound: on";
			} else {
				soundOn = false;
				menuItems[2] = "Sound: off";
			}
		} catch (Exception e) {
			deleteRecord();

			try {
				store = RecordStore.openRecordStore("APoker", true);
				byte[] initialRecord = encodeRecord(100);
				store.addRecord(initialRecord, 0, initialRecord.length);
				credits = 100;
			} catch (RecordStoreFullException e2) {
			} catch (RecordStoreNotFoundException e2) {
			} catch (RecordStoreNotOpenException e2) {
			} catch (RecordStoreException e2) {
			}

			e.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Removes the whole APoker store; failures are printed and otherwise ignored.
	 */
	private static void deleteRecord() {
		try {
			RecordStore.deleteRecordStore("APoker");
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites record 1 with the current credits and sound flag. The store is opened without
	 * creating it, so this depends on loadRecord having made it at startup.
	 */
	private void saveRecord() {
		RecordStore store = null;
		byte[] record = encodeRecord(credits);

		try {
			store = RecordStore.openRecordStore("APoker", false);
			store.setRecord(1, record, 0, record.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Runs each time the canvas becomes visible. Layout is computed here, so the layout fields are
	 * zero until the first showing. While splashEnabled is set, it also replaces the spadesImage
	 * the constructor loaded with a second resource.
	 */
	public final void showNotify() {
		computeLayout();
		midlet.onCanvasShown();

		if (splashEnabled) {
			try {
				spadesImage = Image.createImage("/spides.png");
			} catch (Exception e) {
			}
		}

		refresh();
	}
}
