import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	static void encounter() throws Exception {
		MapTest.newGame();
		// drops a battle that an earlier test left open
		Hud.getInstance().setPhase((byte) 0);
		Hud.getInstance().encounterId = 0;
		// Opening the HUD on the map starts an encounter, and one frame later GameScene is in
		// state 3, a battle.
		GameScene.getInstance().openHud();
		Game.frame();
		assertEquals(3, Game.sceneState());
	}

	@Test
	public void aWonEncounterPaysAndReturnsToTheMap() throws Exception {
		encounter();
		int credits = Squad.credits;
		// FIRE (53, the 5 key) is held down round after round until state 1, the map, comes back.
		// The 200-frame limit bounds the whole battle.
		Game.until(() -> {
			Game.press(53);
			return Game.sceneState() == 1;
		}, 200);
		assertTrue(Squad.credits > credits);
	}

	/**
	 * Loses an encounter, the leader at 1 health and the other tanks destroyed, in the battle's
	 * last round: the revive purchase is offered.
	 */
	static void toTheReviveOffer() throws Exception {
		encounter();
		// With one round left, the loss set up below falls in the battle's last round.
		Hud.battleTurns = 1;
		for (int i = 0; i < Squad.squadIds.length; i++) {
			Squad.health[Squad.squadIds[i]] = (short) (i == 0 ? 1 : 0);
		}
		Game.until(() -> {
			Game.press(53);
			return Game.sceneState() == 7;
		}, 50);
	}

	@Test
	public void aLostBattleOffersTheReviveAndDecliningEndsTheGame() throws Exception {
		toTheReviveOffer();
		// -7, the right soft key, declines the revive.
		Game.press(-7);
		// The scene change happens in the next frame's switch from nextScreen to currentScreen.
		Game.frame();
		assertSame(MainMenuScreen.getInstance(), Game.scene());
	}

	static Object hudState() throws Exception {
		return Game.field(Hud.getInstance(), "state");
	}

	/**
	 * The item command opens the item page; the item used is the tank's command, and the battle
	 * goes on.
	 */
	@Test
	public void anItemUsedThroughTheItemPageIsTheTanksCommand() throws Exception {
		encounter();
		int u = Squad.squadIds[0];
		Squad.health[u] = 10;
		short count = Squad.getItemCount(0);
		// 50 (the 2 key) is the item command.
		Game.press(50);
		Game.confirmUntil(() -> Squad.health[u] > 10);
		assertEquals(10 + Assets.itemData[0][6], Squad.health[u]);
		assertEquals(count - 1, Squad.getItemCount(0));
		// The battle must go on: either a round resolves, or the cursor has moved past the first
		// slot with the HUD idle again.
		Game.until(() -> Game.field(Hud.getInstance(), "rounds").equals(1)
				|| Hud.getInstance().selectedSlot > 0 && hudState().equals((byte) 0), 100);
		assertEquals(3, Game.sceneState());
	}

	@Test
	public void aRoundResolvesWithEveryPartRunDown() throws Exception {
		encounter();
		// Every part of every tank is set to 3. The round must still resolve.
		for (byte[] states : Squad.states) {
			java.util.Arrays.fill(states, (byte) 3);
		}
		Game.until(() -> {
			Game.press(53);
			return Game.field(Hud.getInstance(), "rounds").equals(1);
		}, 50);
	}

	@Test
	public void aBrokenGunCannotBeChosen() throws Exception {
		encounter();
		// With no experience in part 1 the gun is broken, so FIRE leaves the cursor on slot 0.
		Squad.experience[Squad.squadIds[0]][1] = 0;
		Game.press(53);
		assertEquals(0, Hud.getInstance().selectedSlot);
		// Squad state is static and shared with later tests, so it is put back.
		Squad.experience[Squad.squadIds[0]][1] = 100;
	}
}
