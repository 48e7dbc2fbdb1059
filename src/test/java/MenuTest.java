/*
 * Tests the in-game menu and the purchase flow by playing frames and checking the game's static
 * state. openMenu and toTheMoneyPrice start each case from a fresh new game, and open and back
 * move between pages by waiting on GameScreen.state. Purchases go through SmsGame. buy registers
 * Network as the GCF handler for sms only while it sends, and the test without it expects the send
 * to end in state 4, the retry offer. Tests that change SmsGame.sendCounts restore the old value
 * in finally, because the array is static and later tests see it.
 */
import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The in-game menu (left soft key on the map) and the purchase menu (right soft key).
 */
public class MenuTest {
	/**
	 * The singleton is fetched on each call, so lambdas always read the live instance.
	 */
	static GameScreen menu() {
		return GameScreen.getInstance();
	}

	/**
	 * From a new game, opens the in-game menu.
	 */
	static void openMenu() throws Exception {
		MapTest.newGame();
		// -6, the left soft key, switches GameScene to state 2 within the same frame. The page
		// then needs frames before it reaches state 0, the state that back also returns to.
		Game.press(-6);
		assertEquals(2, Game.sceneState());
		Game.until(() -> menu().state == 0, 40);
	}

	/**
	 * Moves the menu cursor down onto an entry and opens its page.
	 */
	static void open(int entry) throws Exception {
		// menuIndex is static; each press of 56 (down) runs one frame.
		while (GameScreen.menuIndex != entry) {
			Game.press(56);
		}
		Game.press(53);
		Game.until(() -> menu().state == 1, 60);
		// phase holds the number of the page that opened, so a wrong cursor position fails here.
		assertEquals(entry, (byte) Game.field(menu(), "phase"));
	}

	static void back(int state) throws Exception {
		// -7 is the right soft key; state says which menu state this back must reach.
		Game.press(-7);
		Game.until(() -> menu().state == state, 60);
	}

	@Test
	public void eachEntryOpensItsPageAndBackReturnsToTheMap() throws Exception {
		openMenu();
		// Entry 0 is skipped here because confirming it leaves the menu for the map, as the next
		// test shows.
		for (int entry = 1; entry <= 7; entry++) {
			open(entry);
			back(0);
		}
		// From state 0 a further back closes the menu to the map, scene state 1.
		Game.press(-7);
		Game.until(() -> Game.sceneState() == 1, 40);
	}

	@Test
	public void theFirstEntryBoardsOrLeavesTheTanks() throws Exception {
		openMenu();
		boolean aboard = Squad.formationMode;
		// openMenu leaves the cursor on entry 0, so one FIRE toggles boarding.
		Game.press(53);
		Game.until(() -> Game.sceneState() == 1, 60);
		assertEquals(!aboard, Squad.formationMode);
	}

	@Test
	public void anItemUsedOnATankHealsIt() throws Exception {
		openMenu();
		// The health is set low so the heal shows. The count is read first to check that exactly
		// one item is used.
		Squad.health[0] = 10;
		short count = Squad.getItemCount(0);
		open(2);
		Game.confirmUntil(() -> Squad.health[0] > 10);
		// The gain equals column 6 of item 0's data, for example 10 + 25 = 35 if that column held
		// 25.
		assertEquals(10 + Assets.itemData[0][6], Squad.health[0]);
		assertEquals(count - 1, Squad.getItemCount(0));
	}

	@Test
	public void theArmourBonusRaisesTheHealthOfTheSquadsOwnTanks() throws Exception {
		MapTest.newGame();
		// A one-tank squad of tank 2 is set so that the bonus is checked on that tank's health.
		Squad.getInstance().setSquad(new byte[] { 2 });
		short health = Squad.health[2];
		// The first argument is added to each squad tank's health: 300 here.
		Squad.setBonuses(300, 100, 40);
		assertEquals(health + 300, Squad.health[2]);
	}

	/**
	 * Plans one more level of the first part and confirms it.
	 */
	static void upgradeOnce() throws Exception {
		open(3);
		Game.press(53);
		Game.press(54);
		Game.press(53);
		// The pause lets the page settle before the last FIRE confirms.
		Game.frames(5);
		Game.press(53);
	}

	@Test
	public void aLevelIsBoughtWithMoneyAndTooLittleMoneyOffersTheMoneyPurchase() throws Exception {
		openMenu();
		// Credits equal to the price make the purchase leave exactly 0 and raise level 1 to 2.
		int price = Squad.getStatAt(0, 0, 12, 2);
		Squad.credits = price;
		upgradeOnce();
		assertEquals(2, Squad.levels[0][0]);
		assertEquals(0, Squad.credits);
		// The unit panel must close before openMenu starts a new game.
		Game.until(() -> !GameScene.showUnitPanel, 60);

		openMenu();
		// One credit short, the same steps lead to the purchase scene, state 7. It is opened on
		// price state 1 with item 1 selected, and the level stays 1.
		Squad.credits = price - 1;
		upgradeOnce();
		Game.until(() -> Game.sceneState() == 7, 60);
		assertEquals(1, SmsGame.getInstance().state);
		// menuItems and selectedIndex are static, so they are read through the class.
		byte[] items = (byte[]) Game.field(SmsGame.class, "menuItems");
		assertEquals(1, items[(Byte) Game.field(SmsGame.class, "selectedIndex")]);
		assertEquals(1, Squad.levels[0][0]);
	}

	@Test
	public void aSavedSlotIsListedByTheMainMenusContinue() throws Exception {
		openMenu();
		// Cleared first so that the check below proves the save wrote this slot.
		Assets.saveInfo[1][2] = 0;
		Squad.credits = 2468;
		open(7);
		Game.press(53);
		Game.press(56);
		Game.press(53);
		assertTrue(GameScene.showUnitPanel);
		Game.press(53);
		assertFalse(GameScene.showUnitPanel);
		// Switching to the main menu and running one frame refills saveInfo from storage.
		Game.canvas.setScreen(MainMenuScreen.getInstance());
		Game.frame();
		assertTrue(Assets.saveInfo[1][2] != 0);
		// Loading the slot's store brings back the credits written by the save.
		Assets.getInstance().load("zhuangjia_l2");
		assertEquals(2468, Squad.credits);
	}

	@Test
	public void theMusicVolumeStepsInTheMenu() throws Exception {
		openMenu();
		// The baseline is 0, so two presses of 54 give 2 and one press of 52 gives 1. The final
		// reset leaves the music off for the tests that follow.
		MusicPlayer.volume = 0;
		open(7);
		Game.press(56);
		Game.press(53);
		Game.frames(5);
		Game.press(54);
		Game.press(54);
		assertEquals(2, MusicPlayer.volume);
		Game.press(52);
		assertEquals(1, MusicPlayer.volume);
		MusicPlayer.volume = 0;
	}

	@Test
	public void quittingAsksAndYesReturnsToTheMainMenu() throws Exception {
		openMenu();
		// From the first entry, one press of 50 (up) and FIRE open the quit question.
		Game.press(50);
		Game.press(53);
		Game.frame();
		assertTrue(GameScene.showUnitPanel);
		// Back on the question returns GameScreen to state 0 without quitting; the next FIRE
		// presses ask again and answer yes.
		Game.press(-7);
		assertEquals(0, menu().state);
		Game.press(53);
		Game.frame();
		Game.press(53);
		// At most 10 frames are allowed for the main menu to come up.
		Game.until(() -> Game.scene() == MainMenuScreen.getInstance(), 10);
	}

	/**
	 * From a new game, opens the purchase menu and picks its first item, the money.
	 */
	static void toTheMoneyPrice() throws Exception {
		MapTest.newGame();
		// On the map, -7 opens the purchase scene (state 7) in the same frame.
		Game.press(-7);
		assertEquals(7, Game.sceneState());
		// SmsGame state 0 is the item list; FIRE on the first item moves to the price screen,
		// state 1.
		Game.until(() -> SmsGame.getInstance().state == 0, 60);
		Game.press(53);
		assertEquals(1, SmsGame.getInstance().state);
	}

	@Test
	public void aFailedSendOffersARetryAndGrantsNothing() throws Exception {
		toTheMoneyPrice();
		int credits = Squad.credits;
		// With no handler registered the send lands in state 4. A second send stays there, and -7
		// goes back to the list with no money granted and no send counted.
		Game.press(-6);
		Game.frame();
		assertEquals(4, SmsGame.getInstance().state);
		Game.press(-6);
		Game.frame();
		assertEquals(4, SmsGame.getInstance().state);
		Game.press(-7);
		assertEquals(0, SmsGame.getInstance().state);
		assertEquals(credits, Squad.credits);
		assertEquals(0, SmsGame.sendCounts[1]);
	}

	/**
	 * A message network for the test alone: every text message it is handed counts as sent.
	 */
	static final class Network extends ConnectorAdapter {
		/**
		 * Collects the payload text of every message sent through any connection this Network
		 * opened.
		 */
		final StringBuffer sent = new StringBuffer();

		/**
		 * The address given to open becomes each message's address; mode and timeouts are not
		 * used.
		 */
		public Connection open(String name, int mode, boolean timeouts) {
			return new org.microemu.cldc.sms.Connection() {
				public Message newMessage(String type) {
					return new TextMessage() {
						String text;

						public String getPayloadText() {
							return text;
						}

						public void setPayloadText(String payload) {
							text = payload;
						}

						public String getAddress() {
							return name;
						}

						// Ignored, so getAddress always reports the connection's address.
						public void setAddress(String address) {
						}

						public Date getTimestamp() {
							return null;
						}
					};
				}

				public void send(Message message) {
					sent.append(((TextMessage) message).getPayloadText());
				}
			};
		}
	}

	/**
	 * Confirms the purchase on the price screen through the test's network until it is granted,
	 * then closes the granted screen.
	 */
	static Network buy() throws Exception {
		Network network = new Network();
		// The handler is unregistered in finally, so it is removed even when 10 tries pass without
		// a grant and until throws.
		ImplFactory.registerGCF("sms", network);
		try {
			Game.until(() -> {
				// Each try sends with -6 and then runs one more frame before checking for state 3,
				// granted.
				Game.press(-6);
				Game.frame();
				return SmsGame.getInstance().state == 3;
			}, 10);
		} finally {
			ImplFactory.unregistedGCF("sms", network);
		}
		// FIRE closes the granted screen.
		Game.press(53);
		return network;
	}

	@Test
	public void aSentPurchaseGrantsTheMoney() throws Exception {
		toTheMoneyPrice();
		int credits = Squad.credits;
		assertTrue(buy().sent.length() > 0);
		// The money item grants 12000 credits.
		assertEquals(credits + 12000, Squad.credits);
	}

	@Test
	public void aBoughtPhotonCannonDestroysEveryEnemy() throws Exception {
		BattleTest.encounter();
		// The count for item 4 is saved and set to 0 so the cannon counts as unowned; finally
		// restores it.
		byte ship = SmsGame.sendCounts[4];
		SmsGame.sendCounts[4] = 0;
		try {
			// Key 51 in battle, with the item unowned, opens the purchase. After buying, the
			// battle resumes at Hud stage 3, and a second 51 moves it to stage 2. Confirming
			// through to the map then shows credits won.
			Game.press(51);
			assertEquals(7, Game.sceneState());
			buy();
			assertEquals(3, Game.sceneState());
			assertEquals(3, Hud.getInstance().stage);
			int credits = Squad.credits;
			Game.press(51);
			assertEquals(2, Hud.getInstance().stage);
			Game.confirmUntil(() -> Game.sceneState() == 1);
			assertTrue(Squad.credits > credits);
		} finally {
			SmsGame.sendCounts[4] = ship;
		}
	}

	@Test
	public void aBoughtReviveRestoresTheSquadAndTheBattleGoesOn() throws Exception {
		BattleTest.toTheReviveOffer();
		buy();
		assertEquals(3, Game.sceneState());
		// The revive restores the leading tank's health to getMaxStat for that tank.
		assertEquals(Squad.getMaxStat(Squad.squadIds[0], 0, 9), Squad.health[Squad.squadIds[0]]);
		Game.confirmUntil(() -> Game.sceneState() == 1);
	}

	@Test
	public void theCombinedShipJoinsTheBattleOnlyOnceBought() throws Exception {
		BattleTest.encounter();
		byte bought = SmsGame.sendCounts[4];
		Hud.getInstance().stage = 0;
		try {
			// -100 counts as bought, as elsewhere in these tests, so 51 turns specialMode on.
			// After 0 is written back, a later 51 leaves it off and opens the purchase instead.
			SmsGame.sendCounts[4] = -100;
			Game.press(51);
			assertTrue(Hud.getInstance().specialMode);
			Game.press(51);
			SmsGame.sendCounts[4] = 0;
			Game.press(51);
			assertFalse(Hud.getInstance().specialMode);
			assertEquals(7, Game.sceneState());
		} finally {
			SmsGame.sendCounts[4] = bought;
		}
	}
}
