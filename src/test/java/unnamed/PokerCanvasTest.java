/*
 * Drives APoker's PokerCanvas in MicroEmulator by calling its keyPressed and paint directly.
 * Before each test the APoker store is deleted and the statics that outlive a canvas are reset, so
 * every test begins as a first run on the menu. nextCards replaces the canvas's Random so that the
 * deck deals chosen cards. dealAndHold starts a game, deals, and holds all five cards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import emulator.Phone;

public class PokerCanvasTest {
	/**
	 * Every test shares this MIDlet, and the exit test starts a new one after ending it.
	 */
	static APoker midlet;

	PokerCanvas canvas;

	int up, down, left, right, fire;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = (APoker) Phone.start("unnamed.APoker");
	}

	@Before
	public void firstTime() throws Exception {
		try {
			// Without a store, the new canvas acts as on a first run. A store that is already
			// missing is fine.
			RecordStore.deleteRecordStore("APoker");
		} catch (RecordStoreNotFoundException e) {
		}
		PokerCanvas.menuItems[2] = "Sound: on";
		newCanvas();
	}

	void newCanvas() throws Exception {
		// These fields are static and would otherwise carry over from the previous test.
		PokerCanvas.menuIndex = 0;
		PokerCanvas.bet = 1;
		PokerCanvas.dealDelayMs = 0;
		canvas = new PokerCanvas(midlet, new Gauge(null, false, 11, 0));
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
		left = canvas.getKeyCode(Canvas.LEFT);
		right = canvas.getKeyCode(Canvas.RIGHT);
		fire = canvas.getKeyCode(Canvas.FIRE);
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			canvas.keyPressed(key);
			Thread.sleep(11); // the table takes no key within 10 ms of a deal or a draw
		}
	}

	List<Object> screen() {
		Phone.Screen screen = new Phone.Screen();
		canvas.paint(screen);
		return screen.drawn;
	}

	boolean flag(String name) throws Exception {
		return Phone.<Boolean> get(canvas, name);
	}

	byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("APoker", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	// the cards that the deck gives next: spades 1-13 (1 the ace), clubs 14-26, diamonds 27-39, hearts 40-52
	void nextCards(final int... cards) {
		// nextInt returns the card minus one, so card c comes from the value c - 1, in the order
		// the canvas asks for cards.
		canvas.random = new Random() {
			int next;

			public int nextInt() {
				return cards[next++] - 1;
			}
		};
	}

	// a new game at the table with this bet, the hand dealt and all five cards held
	void dealAndHold(int bet, int... cards) throws Exception {
		// Down and fire pick the menu's second item, a new game. At the table, up holds the chosen
		// card and right moves to the next.
		press(down, fire);
		PokerCanvas.bet = bet;
		nextCards(cards);
		press(fire, up, right, up, right, up, right, up, right, up);
	}

	@Test
	public void startsOnTheMenuWithTheSavedCredits() throws Exception {
		while (Display.getDisplay(midlet).getCurrent() == null)
			Thread.sleep(10);
		PokerCanvas shown = (PokerCanvas) Display.getDisplay(midlet).getCurrent();
		assertTrue(Phone.<Boolean> get(shown, "inMenu"));
		// Without a store, credits start at 100.
		assertEquals(100, PokerCanvas.credits);
		assertTrue(screen().contains("Continue"));
	}

	@Test
	public void menuMovesAndASoftKeyActsAsFire() throws Exception {
		// 8 and 2 move like down and up, so the index goes 1, then 2, then back to 1.
		press(down, Canvas.KEY_NUM8, Canvas.KEY_NUM2);
		assertEquals(1, PokerCanvas.menuIndex);
		press(up, up);
		assertEquals(0, PokerCanvas.menuIndex);
		// The right soft key acts as fire on item 1 and starts a new game.
		press(down, PokerCanvas.rightSoftKey);
		assertFalse(flag("inMenu"));
	}

	@Test
	public void newGameGivesAHundredCreditsAndSavesThem() throws Exception {
		PokerCanvas.credits = 7;
		press(down, fire);
		assertFalse(flag("inMenu"));
		assertEquals(100, PokerCanvas.credits);
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, record());
		assertTrue(screen().contains("$100"));
	}

	@Test
	public void continueReturnsToTheTableOrStartsANewGame() throws Exception {
		PokerCanvas.credits = 42;
		// Continue keeps the credits that are left, but with 0 credits it starts a new game at
		// 100.
		press(fire);
		assertFalse(flag("inMenu"));
		assertEquals(42, PokerCanvas.credits);
		newCanvas();
		PokerCanvas.credits = 0;
		press(fire);
		assertFalse(flag("inMenu"));
		assertEquals(100, PokerCanvas.credits);
	}

	@Test
	public void soundTogglesAndIsSavedWithTheCredits() throws Exception {
		press(down, down, fire);
		assertEquals("Sound: off", PokerCanvas.menuItems[2]);
		assertTrue(screen().contains("Sound: off"));
		// Starting a game saves the record, whose fourth byte is 1 while sound is off.
		press(up, fire);
		assertEquals(1, record()[3]);
		// The left soft key returns to the menu, where the sound item is selected again and turned
		// back on.
		press(PokerCanvas.leftSoftKey, up, down, down, fire);
		assertEquals("Sound: on", PokerCanvas.menuItems[2]);
	}

	@Test
	public void helpHasTwoPagesAndTheLeftSoftKeyLeavesIt() throws Exception {
		PokerCanvas.helpPage = 0;
		PokerCanvas.menuIndex = 3;
		press(fire);
		assertTrue(flag("inHelp"));
		assertTrue(screen().contains("Next"));
		// Down and fire inside help change neither menuIndex nor the screen.
		press(down, fire);
		assertEquals(3, PokerCanvas.menuIndex);
		assertFalse(flag("inAbout"));
		// The right soft key turns to page 2, and the left soft key leaves help for the menu.
		press(PokerCanvas.rightSoftKey);
		assertEquals(1, PokerCanvas.helpPage);
		assertTrue(screen().contains("Prev"));
		press(PokerCanvas.leftSoftKey);
		assertFalse(flag("inHelp"));
		assertTrue(screen().contains("Continue"));
	}

	@Test
	public void aboutGoesBackOnAnyKey() throws Exception {
		PokerCanvas.menuIndex = 4;
		press(fire);
		assertTrue(screen().contains("American "));
		press(Canvas.KEY_NUM0);
		assertFalse(flag("inAbout"));
		assertTrue(screen().contains("Continue"));
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		PokerCanvas.credits = 55;
		PokerCanvas.menuIndex = 5;
		press(fire);
		// Exit saves first, so the record's third byte holds 55. The MIDlet's context is then
		// gone, so a new APoker starts for later tests.
		assertEquals(55, record()[2]);
		assertNull(MIDletBridge.getMIDletContext(midlet));
		midlet = (APoker) Phone.start("unnamed.APoker");
	}

	@Test
	public void betStaysFromOneToFiveAndWithinTheCredits() throws Exception {
		// Six ups stop the bet at 5 and five downs stop it at 1. With 3 credits, the bet cannot
		// pass 3.
		press(down, fire, up, up, up, up, up, up);
		assertEquals(5, PokerCanvas.bet);
		press(down, down, down, down, down);
		assertEquals(1, PokerCanvas.bet);
		PokerCanvas.credits = 3;
		press(up, up, up, up);
		assertEquals(3, PokerCanvas.bet);
	}

	@Test
	public void fireDealsFiveDifferentCardsAndTakesTheBet() throws Exception {
		press(down, fire, up, up, fire);
		int[] hand = Phone.get(canvas, "hand");
		Set<Integer> cards = new HashSet<Integer>();
		for (int card : hand)
			assertTrue(cards.add(card) && card >= 1 && card <= 52);
		// Two ups raised the bet to 3, so 100 - 3 = 97.
		assertEquals(97, PokerCanvas.credits);
		assertTrue(flag("holdPhase"));
	}

	@Test
	public void leftRightChooseACardAndUpDownHoldIt() throws Exception {
		// Right, right, up, left and 8 hold the third card and then the second.
		press(down, fire, fire, right, right, up, left, Canvas.KEY_NUM8);
		assertArrayEquals(new boolean[] { false, true, true, false, false }, Phone.get(canvas, "held"));
		List<Object> drawn = screen();
		assertTrue(drawn.contains(PokerCanvas.lightRedImage) && drawn.contains(PokerCanvas.redCardImage));
		assertFalse(drawn.contains(PokerCanvas.lightGreenImage));
		// 6 and 4 move like right and left, and 2 and down release the holds, so nothing stays
		// held.
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM4, down);
		assertArrayEquals(new boolean[5], Phone.get(canvas, "held"));
		assertTrue(screen().contains(PokerCanvas.lightGreenImage));
	}

	@Test
	public void theDrawReplacesTheCardsNotHeldAndPaysByTheTable() throws Exception {
		press(down, fire);
		// Once one card is held and fire draws, the hand is spades 10, 11, 12, 13 and 1. That is
		// the first row, which pays 250 on a bet of 1, so 100 - 1 + 250 = 349.
		nextCards(2, 18, 35, 50, 13, 10, 11, 12, 1);
		press(fire, up, fire);
		assertEquals(new HashSet<Object>(Arrays.asList(1, 10, 11, 12, 13)), cardsOf(Phone.get(canvas, "hand")));
		assertEquals(1, PokerCanvas.highlightRow);
		assertEquals(250, PokerCanvas.lastWin);
		assertEquals(349, PokerCanvas.credits);
		assertTrue(screen().contains("PAID:250"));
	}

	static Set<Object> cardsOf(int[] hand) {
		Set<Object> cards = new HashSet<Object>();
		for (int card : hand)
			cards.add(card);
		return cards;
	}

	@Test
	public void eachRowOfThePayTableAndALosingHand() throws Exception {
		// There is one hand per pay-table row, in row order, and a last hand that pays nothing.
		int[][] hands = { { 10, 11, 12, 13, 1 }, { 5, 6, 7, 8, 9 }, { 13, 26, 39, 52, 2 }, { 12, 25, 38, 2, 15 },
				{ 2, 4, 6, 8, 10 }, { 5, 19, 33, 47, 9 }, { 7, 20, 33, 2, 16 }, { 9, 22, 4, 17, 13 },
				{ 11, 24, 2, 18, 35 }, { 2, 18, 35, 50, 13 } };
		for (int row = 1; row <= hands.length; row++) {
			newCanvas();
			dealAndHold(2, hands[row - 1]);
			press(fire);
			int won = row <= PokerCanvas.payTable.length ? row : 0;
			assertEquals(won, PokerCanvas.highlightRow);
			assertEquals(won == 0 ? 0 : 2 * PokerCanvas.payTable[row - 1], PokerCanvas.lastWin);
			// Each game starts on a fresh canvas at 100 and bets 2, so credits end at 98 plus
			// twice the row's pay.
			assertEquals(98 + PokerCanvas.lastWin, PokerCanvas.credits);
		}
	}

	@Test
	public void theAceCountsLowInAStraight() throws Exception {
		// 1, 15, 29, 43 and 5 are ace to 5 in mixed suits, which is row 6. The same ranks all in
		// spades, 1 to 5, are row 2.
		dealAndHold(1, 1, 15, 29, 43, 5);
		press(fire);
		assertEquals(6, PokerCanvas.highlightRow);
		newCanvas();
		dealAndHold(1, 1, 2, 3, 4, 5);
		press(fire);
		assertEquals(2, PokerCanvas.highlightRow);
	}

	@Test
	public void aSoftKeyAtTheTableSavesAndTheCreditsSurviveARestart() throws Exception {
		// The left soft key saves the credits on its way back to the menu, and a new canvas reads
		// them back along with the sound setting.
		press(down, down, fire, up, fire);
		PokerCanvas.credits = 12345;
		press(PokerCanvas.leftSoftKey);
		assertTrue(flag("inMenu"));
		PokerCanvas.credits = 0;
		newCanvas();
		assertEquals(12345, PokerCanvas.credits);
		assertEquals("Sound: off", PokerCanvas.menuItems[2]);
		assertFalse(flag("soundOn"));
		press(down, down, fire);
	}

	@Test
	public void withNoCreditsLeftTheTableShowsGameOver() throws Exception {
		press(down, fire);
		PokerCanvas.credits = 1;
		// The deal takes the last credit. With nothing held, all five cards are replaced and the
		// hand wins nothing, leaving 0.
		nextCards(2, 18, 35, 50, 13, 3, 20, 37, 46, 6);
		press(fire, fire);
		assertEquals(0, PokerCanvas.credits);
		press(Canvas.KEY_NUM0);
		assertTrue(screen().contains("GAME OVER"));
		// With no credits, fire no longer deals.
		press(fire);
		assertFalse(flag("holdPhase"));
	}
}
