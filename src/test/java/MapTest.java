import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
	/**
	 * New game: the loading screen, then the first map with its script run, the leader at the
	 * spawn point.
	 */
	static void newGame() throws Exception {
		Game.toMainMenu();
		Game.choose(0);
		// 40 frames cover the loading screen and the opening script.
		Game.until(() -> Game.scene() == GameScene.getInstance() && Game.sceneState() == 1, 40);
	}

	@Test
	public void newGameLoadsTheFirstMapAndItsScript() throws Exception {
		newGame();
		assertEquals(0, TileMap.getInstance().mapId);
		assertEquals(20, TileMap.getInstance().mapWidth);
		assertEquals(72, Squad.units[Squad.selectedIndex].x);
		assertNotNull(ScriptRunner.getInstance().script);
	}

	@Test
	public void aNewGameStartsFromTheStartValues() throws Exception {
		newGame();
		// Values changed here must not survive into a second new game.
		Squad.credits = 300;
		Squad.upgraded[1] = true;
		Squad.armorBonus = 5;
		newGame();
		assertEquals(1000, Squad.credits);
		assertFalse(Squad.upgraded[1]);
		assertEquals(0, Squad.armorBonus);
	}

	/**
	 * The opening script adds the other two tanks; they trail the leader.
	 */
	@Test
	public void theLeaderWalksUntilTheWallStopsItAndTheSquadTrails() throws Exception {
		newGame();
		assertArrayEquals(new byte[] { 0, 1, 2 }, Squad.squadIds);
		MovingActor leader = Squad.units[Squad.selectedIndex];
		// 52 (the 4 key) is held, and the leader moves left from x 72.
		Game.canvas.keyPressed(52);
		Game.frames(5);
		assertTrue(leader.x < 72);
		Game.frames(30);
		Game.canvas.keyReleased(52);
		// After 35 frames the wall has stopped the leader between x 16 and 30.
		assertTrue(leader.x >= 16);
		assertTrue(leader.x < 30);
		assertFalse(Squad.units[1].hidden);
		assertFalse(Squad.units[2].hidden);
		// The followers trail to the right of the leader, in squad order.
		assertTrue(Squad.units[1].x < 72);
		assertTrue(Squad.units[1].x > leader.x);
		assertTrue(Squad.units[2].x >= Squad.units[1].x);
	}
}
