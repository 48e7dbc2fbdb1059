/*
 * Plays the first map's story from a new game by keys, checking the scene state, the script, the
 * squad and the credits after each step. hold and walk keep a key pressed across frames, where
 * Game.press releases it after one frame. talkTo, talkAndPick, toTheArea and toTheGate walk fixed
 * routes from the spawn point, and the tests reuse them to branch off. Tests that set
 * SmsGame.sendCounts to -100 (owned) or 0 (not owned) restore the old value in finally.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * The story of the first map, played from a new game by keys: the character's option menu and
 * its branches, the chest, the trigger area, the roaming enemy, the exit with the licence gate,
 * and the second map.
 */
public class StoryTest {
	/**
	 * Keeps the key down for a fixed number of frames, unlike walk, which stops on a condition.
	 */
	static void hold(int key, int frames) throws Exception {
		Game.canvas.keyPressed(key);
		Game.frames(frames);
		Game.canvas.keyReleased(key);
	}

	/**
	 * Holds a key until the condition holds.
	 */
	static void walk(int key, Game.Condition condition) throws Exception {
		Game.canvas.keyPressed(key);
		// Each walk may take at most 60 frames before until fails.
		Game.until(condition, 60);
		Game.canvas.keyReleased(key);
	}

	static MovingActor leader() {
		return Squad.units[Squad.selectedIndex];
	}

	/**
	 * Picks an entry of the option menu on screen, counting from 1.
	 */
	static void pick(int option) throws Exception {
		// Waits for the dialog, then lets 40 frames pass so that the option menu is taking keys.
		// After that it moves down option - 1 times; for example, option 3 takes two presses of
		// 56.
		Game.until(() -> MessageDialog.active, 100);
		Game.frames(40);
		for (int i = 1; i < option; i++) {
			Game.press(56);
		}
		Game.press(53);
	}

	/**
	 * From a new game, walks up to the character and talks to it: its first dialog page opens.
	 */
	static void talkTo() throws Exception {
		MapTest.newGame();
		// Walks right until the leader has a partner, the thing it now faces.
		walk(54, () -> leader().partner != null);
		Game.press(53);
		// FIRE must show the unit panel within 5 frames.
		Game.until(() -> GameScene.showUnitPanel, 5);
	}

	/**
	 * Talks to the character, through its two pages, and picks an option.
	 */
	static void talkAndPick(int option) throws Exception {
		talkTo();
		Game.confirmUntil(() -> MessageDialog.active);
		pick(option);
	}

	@Test
	public void talkingShowsTheDialogAndTheOptionMenuWhoseChoiceRunsItsBranch() throws Exception {
		talkTo();
		// The dialog is aimed at the sprite the script knows as id 1.
		assertEquals(ScriptRunner.getInstance().findSpriteIndex(1), MessageDialog.targetIndex);
		Game.confirmUntil(() -> MessageDialog.portrait != null);
		Game.confirmUntil(() -> MessageDialog.active);
		// The last option closes the dialog and returns to the map.
		pick(7);
		Game.frame();
		assertFalse(MessageDialog.active);
		assertEquals(1, Game.sceneState());
	}

	@Test
	public void theShopSellsForMoneyAndTheDiscountCardCutsThePrice() throws Exception {
		talkAndPick(1);
		// Option 1 opens the shop, scene state 5; one purchase costs column 7 of item 0's data.
		Game.until(() -> Game.sceneState() == 5, 20);
		int credits = Squad.credits;
		Game.confirmUntil(() -> Squad.credits < credits);
		assertEquals(credits - Assets.itemData[0][7], Squad.credits);
		assertTrue(Squad.getItemCount(0) > 0);
		byte card = SmsGame.sendCounts[3];
		SmsGame.sendCounts[3] = -100;
		try {
			int full = Squad.credits;
			Game.confirmUntil(() -> Squad.credits < full);
			// With the card the price is cut to 70% by integer division; for example, a price of
			// 50 costs 35.
			assertEquals(full - Assets.itemData[0][7] * 70 / 100, Squad.credits);
		} finally {
			SmsGame.sendCounts[3] = card;
		}
	}

	@Test
	public void theSolvedPuzzleContinuesTheScript() throws Exception {
		talkAndPick(2);
		// Option 2 opens the puzzle, state 8, which needs 30 frames before it takes keys.
		Game.until(() -> Game.sceneState() == 8, 20);
		Game.frames(30);
		// from 1,3 to the goal 8,8: cell 0, cell 1, then cell 2 four times
		int[] keys = { 53, 54, 53, 52, 56, 53, 53, 53, 53 };
		for (int key : keys) {
			Game.press(key);
		}
		Game.confirmUntil(() -> Game.sceneState() == 1);
		// After the puzzle the script stands on an instruction with opcode 4.
		assertEquals(4, ScriptRunner.getInstance().script[ScriptRunner.getInstance().pc][0]);
	}

	@Test
	public void theScriptedBattleIsWonAndTheStoryGoesOn() throws Exception {
		// Option 3 starts a battle, state 3. Winning it pays credits and moves on to the script,
		// state 6.
		talkAndPick(3);
		Game.until(() -> Game.sceneState() == 3, 20);
		int credits = Squad.credits;
		Game.confirmUntil(() -> Game.sceneState() == 6);
		assertTrue(Squad.credits > credits);
		Game.confirmUntil(() -> Game.sceneState() == 1);
	}

	@Test
	public void theCutscenesAndEffectsEachHandTheScriptOn() throws Exception {
		// Option 4 runs the cutscene and the typing effect; up to 1000 frames are allowed for
		// every effect to finish.
		talkAndPick(4);
		Game.frame();
		assertTrue(GameScene.getInstance().showCutscene);
		assertTrue(GameScene.getInstance().showTyping);
		Game.until(() -> Game.sceneState() == 1, 1000);
		assertFalse(GameScene.getInstance().showCutscene);
		assertFalse(GameScene.getInstance().showTyping);
		assertEquals(false, Game.field(GameScene.class, "showEffects"));
		assertFalse(GameScene.getInstance().showFade);
	}

	@Test
	public void opcode41CentresTheCameraOnTheSprite() throws Exception {
		MapTest.newGame();
		ScriptRunner runner = ScriptRunner.getInstance();
		AnimatedSprite character = Assets.getInstance().sprites[runner.findSpriteIndex(1)];
		character.x = 180;
		character.y = 200;
		// A two-line script: opcode 41 with sprite id 1, then instruction 2. Only one instruction
		// is run, through the private executeInstruction.
		runner.script = new byte[][] { { 41, 1, 0 }, { 2 } };
		runner.pc = 0;
		java.lang.reflect.Method run = ScriptRunner.class.getDeclaredMethod("executeInstruction");
		run.setAccessible(true);
		run.invoke(runner);
		// The camera is the sprite minus half the screen: 180 - 120 = 60 and 200 - 160 = 40.
		assertEquals(60, GameScene.cameraX);
		assertEquals(40, GameScene.cameraY);
	}

	@Test
	public void theTimerRunsOutIntoItsTimeoutBranch() throws Exception {
		// Option 5 starts the timer, which is still active after the script.
		talkAndPick(5);
		Game.confirmUntil(() -> Game.sceneState() == 1);
		assertTrue(GameScene.timerActive);
		Field start = GameScene.class.getDeclaredField("startTime");
		start.setAccessible(true);
		// a frame that lands past zero
		start.setLong(null, System.currentTimeMillis() - 60000);
		Game.until(() -> !GameScene.timerActive, 5);
		Game.frame();
		assertTrue(GameScene.showUnitPanel);
		// The timeout branch shows a panel, and the current instruction's third byte is 16.
		assertEquals(16, ScriptRunner.getInstance().script[ScriptRunner.getInstance().pc][2]);
		Game.confirmUntil(() -> Game.sceneState() == 1);
	}

	@Test
	public void theAutosaveWritesSlotOneAndTheGainsAreShown() throws Exception {
		Emulator.start();
		try {
			// The store is deleted first so that the listing below proves the autosave created it;
			// a missing store is fine.
			RecordStore.deleteRecordStore("zhuangjia_l1");
		} catch (RecordStoreNotFoundException ex) {
		}
		talkAndPick(6);
		int credits = Squad.credits;
		Game.confirmUntil(() -> Game.sceneState() == 1);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("zhuangjia_l1"));
		// The branch pays 100 and takes 50.
		assertEquals(credits + 100 - 50, Squad.credits);
	}

	@Test
	public void theChestOpensOnce() throws Exception {
		MapTest.newGame();
		// Walking down reaches the chest; the first FIRE pays 100 and the second pays nothing.
		walk(56, () -> leader().partner != null);
		int credits = Squad.credits;
		Game.press(53);
		assertEquals(credits + 100, Squad.credits);
		Game.confirmUntil(() -> !GameScene.showUnitPanel);
		Game.press(53);
		assertEquals(credits + 100, Squad.credits);
	}

	/**
	 * Walks round the character and the chest into the trigger area.
	 */
	static void toTheArea() throws Exception {
		MapTest.newGame();
		// Right to x 100, down to y 200, then right until the trigger area starts its script,
		// state 6.
		walk(54, () -> leader().x >= 100);
		walk(56, () -> leader().y >= 200);
		walk(54, () -> Game.sceneState() == 6);
	}

	@Test
	public void theTriggerAreaRunsItsScriptOnce() throws Exception {
		toTheArea();
		assertEquals(6, Game.sceneState());
		Game.confirmUntil(() -> Game.sceneState() == 1);
		// Moving on inside the area for two frames does not start the script again.
		hold(54, 2);
		assertEquals(1, Game.sceneState());
	}

	@Test
	public void touchingTheRoamingEnemyStartsABattle() throws Exception {
		toTheArea();
		Game.confirmUntil(() -> Game.sceneState() == 1);
		// From the area, the route down to y 296 and right to x 212 meets the roaming enemy.
		walk(56, () -> leader().y >= 296);
		walk(54, () -> leader().x >= 212);
		Game.until(() -> Game.sceneState() == 3, 40);
	}

	@Test
	public void inTheHeavyTankTheEnemyPaysMoneyInstead() throws Exception {
		toTheArea();
		Game.confirmUntil(() -> Game.sceneState() == 1);
		// With the heavy tank owned, key 57 switches to it. The move must finish before walking.
		SmsGame.sendCounts[6] = -100;
		Game.press(57);
		Game.until(() -> !Squad.moving, 100);
		int credits = Squad.credits;
		walk(56, () -> leader().y >= 296);
		walk(54, () -> leader().x >= 212);
		// Touching the enemy pays credits while the scene stays on the map.
		Game.until(() -> Squad.credits > credits, 60);
		assertEquals(1, Game.sceneState());
	}

	@Test
	public void theHeavyTankNeedsItsPurchase() throws Exception {
		MapTest.newGame();
		// Unowned, key 57 shows help instead of switching, and -7 closes it.
		SmsGame.sendCounts[6] = 0;
		Game.press(57);
		assertFalse(Squad.heavyTank);
		assertTrue(GameScene.showHelp);
		Game.press(-7);
		SmsGame.sendCounts[6] = -100;
		Game.press(57);
		Game.until(() -> !Squad.moving, 100);
		assertTrue(Squad.heavyTank);
	}

	@Test
	public void keySevenLeavesAndBoardsTheTanks() throws Exception {
		MapTest.newGame();
		boolean aboard = Squad.formationMode;
		// Key 7 (55) toggles boarding; the next toggle has to wait for the move to end.
		Game.press(55);
		assertEquals(!aboard, Squad.formationMode);
		Game.until(() -> !Squad.moving, 100);
		Game.press(55);
		assertEquals(aboard, Squad.formationMode);
	}

	@Test
	public void aTankThatJoinsAfterKeySevenFollowsToo() throws Exception {
		MapTest.newGame();
		Squad.getInstance().setSquad(new byte[] { 0, 1 });
		Game.press(55);
		Game.until(() -> !Squad.moving, 100);
		// addUnit(-4) adds tank 2 to the squad. Ten frames of walking right put it behind the
		// leader, to its left.
		Squad.getInstance().addUnit(-4);
		hold(54, 10);
		assertArrayEquals(new byte[] { 0, 1, 2 }, Squad.squadIds);
		assertTrue(Squad.units[2].x < leader().x);
	}

	@Test
	public void keyZeroShowsTheMissionAndBackClosesIt() throws Exception {
		MapTest.newGame();
		// Key 0 (48) opens the mission view; menuPhase 2 is reached before back closes it.
		Game.press(48);
		assertTrue(GameScene.showMissionMenu);
		Game.until(() -> GameScene.getInstance().menuPhase == 2, 60);
		Game.press(-7);
		Game.until(() -> !GameScene.showMissionMenu, 60);
	}

	/**
	 * Steps onto the exit tile above the spawn point: the licence gate's menu opens.
	 */
	static void toTheGate() throws Exception {
		MapTest.newGame();
		// Up from the spawn point steps onto the exit tile, which opens the gate's dialog.
		Game.canvas.keyPressed(50);
		Game.until(() -> MessageDialog.active, 60);
		Game.canvas.keyReleased(50);
	}

	/**
	 * Held against the wall beside the exit tile, the leader does not set the exit off.
	 */
	@Test
	public void theWallBesideTheExitDoesNotSetItOff() throws Exception {
		MapTest.newGame();
		// At x 82 the leader stands beside the exit; 40 frames of pushing up do not set it off.
		walk(54, () -> leader().x >= 82);
		hold(50, 40);
		assertFalse(MessageDialog.active);
		assertEquals(1, Game.sceneState());
	}

	@Test
	public void unpaidTheLicenceScreenStopsTheStoryAndCancelReturnsToTheMenu() throws Exception {
		byte paid = SmsGame.sendCounts[0];
		// Not owned: the first option opens the purchase on its price screen. Cancel returns to
		// the gate's dialog, and the second option goes back to the map, still map 0.
		SmsGame.sendCounts[0] = 0;
		try {
			toTheGate();
			pick(1);
			Game.frame();
			assertEquals(7, Game.sceneState());
			assertEquals(1, SmsGame.getInstance().state);
			Game.press(-7);
			assertTrue(MessageDialog.active);
			assertEquals(0, TileMap.getInstance().mapId);
			pick(2);
			Game.frame();
			assertEquals(1, Game.sceneState());
			assertEquals(0, TileMap.getInstance().mapId);
		} finally {
			SmsGame.sendCounts[0] = paid;
		}
	}

	@Test
	public void paidTheExitLoadsTheSecondMapWhoseStoryEndsAtTheMainMenu() throws Exception {
		byte paid = SmsGame.sendCounts[0];
		// Owned: the first option loads map 1 at 40,72 and starts its script with a cutscene.
		SmsGame.sendCounts[0] = -100;
		try {
			toTheGate();
			pick(1);
			Game.until(() -> TileMap.getInstance().mapId == 1 && Game.sceneState() == 6, 40);
			assertEquals(40, leader().x);
			assertEquals(72, leader().y);
			assertTrue(GameScene.getInstance().showCutscene);
			// FIRE is pressed whenever a panel is shown until the story ends at the main menu,
			// within 300 frames.
			Game.until(() -> {
				if (GameScene.showUnitPanel) {
					Game.press(53);
				}
				return Game.scene() == MainMenuScreen.getInstance();
			}, 300);
		} finally {
			SmsGame.sendCounts[0] = paid;
		}
	}
}
