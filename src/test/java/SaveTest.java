/*
 * Saves and restores through the main menu's continue page, and checks that an empty slot does
 * nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
	@Test
	public void aSavedGameIsListedAndLoadsBack() throws Exception {
		MapTest.newGame();
		Squad.credits = 4321;
		Assets.variables[5] = 7;
		assertTrue(Assets.getInstance().save("zhuangjia_l2"));
		Squad.credits = 0;
		Assets.variables[5] = 0;

		Game.canvas.setScreen(MainMenuScreen.getInstance());
		Game.frame();
		assertTrue(Assets.saveInfo[1][2] != 0);
		// Slot 2 stays empty, so only slot 1 holds a save.
		assertEquals(0, Assets.saveInfo[2][2]);
		Game.choose(1);
		Game.until(() -> MainMenuScreen.getInstance().state == 1, 60);
		// Down and FIRE pick the saved slot; the values cleared above must come back from it.
		Game.press(56);
		Game.press(53);
		Game.until(() -> Game.scene() == GameScene.getInstance() && Game.sceneState() == 1, 40);
		assertEquals(4321, Squad.credits);
		assertEquals(7, Assets.variables[5]);
	}

	@Test
	public void anEmptySlotLoadsNothing() throws Exception {
		Game.toMainMenu();
		Game.choose(1);
		Game.until(() -> MainMenuScreen.getInstance().state == 1, 60);
		// Up and FIRE pick an empty slot, and the main menu stays the current scene.
		Game.press(50);
		Game.press(53);
		Game.frame();
		assertSame(MainMenuScreen.getInstance(), Game.scene());
	}
}
