import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	static void encounter() throws Exception {
		MapTest.newGame();
		Hud.getInstance().pendingSequence = 0;
		GameScene.getInstance().openHud();
		Game.frame();
		assertEquals(3, Game.sceneState());
	}

	@Test
	public void aWonEncounterPaysAndReturnsToTheMap() throws Exception {
		encounter();
		int credits = Squad.credits;
		Game.until(() -> {
			Game.press(53);
			return Game.sceneState() == 1;
		}, 200);
		assertTrue(Squad.credits > credits);
	}

	/**
	 * Loses an encounter with the leader at 1 health: the revive purchase is offered.
	 */
	static void toTheReviveOffer() throws Exception {
		encounter();
		Squad.health[Squad.squadIds[0]] = 1;
		Game.until(() -> {
			Game.press(53);
			return Game.sceneState() == 7;
		}, 50);
	}

	@Test
	public void aLostBattleOffersTheReviveAndDecliningEndsTheGame() throws Exception {
		toTheReviveOffer();
		Game.press(-7);
		Game.frame();
		assertSame(MainMenuScreen.getInstance(), Game.scene());
	}

	@Test
	public void aBrokenGunCannotBeChosen() throws Exception {
		encounter();
		Squad.experience[Squad.squadIds[0]][1] = 0;
		Game.press(53);
		assertEquals(0, Hud.getInstance().selectedSlot);
		Squad.experience[Squad.squadIds[0]][1] = 100;
	}
}
