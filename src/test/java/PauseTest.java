/*
 * Checks that hiding the canvas suspends the game and that showing it restarts the countdown from
 * the seconds left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	@Test
	public void hidingPausesAndShowingRestartsTheCountdownWithTheSecondsLeft() throws Exception {
		MapTest.newGame();
		GameScene scene = GameScene.getInstance();
		scene.startTimer((short) 90);
		// Set after startTimer(90), so a countdown of 40 proves the seconds left are kept.
		GameScene.remainingSeconds = 40;
		Game.canvas.hideNotify();
		assertTrue((Boolean) Game.field(GameCanvas.class, "suspended"));
		assertEquals(40, scene.countdown);
		// Cleared so the assertion after showNotify proves showNotify restarted the timer.
		GameScene.timerRunning = false;
		Game.canvas.showNotify();
		assertFalse((Boolean) Game.field(Game.canvas, "paused"));
		assertTrue(GameScene.timerRunning);
		assertEquals(40, scene.countdown);
		// timerActive and the static suspended flag are reset so later tests start unpaused.
		GameScene.timerActive = false;
		java.lang.reflect.Field suspended = GameCanvas.class.getDeclaredField("suspended");
		suspended.setAccessible(true);
		suspended.set(null, false);
	}
}
