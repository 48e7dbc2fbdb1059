/*
 * Drives the main menu through Game's frame loop. Each test starts from toMainMenu, picks an
 * action by its value in menu.actions, and waits on menu.state for the page to open.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	private final MainMenuScreen menu = MainMenuScreen.getInstance();

	@Test
	public void creditsScrollAndBackReturnsToTheMenu() throws Exception {
		Game.toMainMenu();
		Game.choose(2);
		Game.until(() -> menu.state == 2, 60);
		Game.press(56);
		// One press of 56 (down) moves the text by one line from the top.
		assertEquals(1, menu.scrollPos);
		Game.press(-7);
		Game.until(() -> menu.state == 0, 60);
	}

	@Test
	public void helpShowsTheIntroFollowedByTheKeyHelp() throws Exception {
		Game.toMainMenu();
		Game.choose(3);
		Game.until(() -> menu.state == 3, 60);
		assertTrue(menu.lineCount > 13);
		Game.press(56);
		assertEquals(1, menu.scrollPos);
	}

	@Test
	public void volumeStepsUpAndDownToSilence() throws Exception {
		Game.toMainMenu();
		Game.choose(4);
		Game.until(() -> menu.state == 4, 60);
		// Volume is static; starting from 0 makes the +1 and -1 steps exact.
		MusicPlayer.volume = 0;
		Game.press(54);
		assertEquals(1, MusicPlayer.volume);
		Game.press(52);
		assertEquals(0, MusicPlayer.volume);
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		Game.toMainMenu();
		Game.choose(5);
		// The exit question opens at once, without extra frames.
		assertEquals(5, menu.state);
		Game.press(-7);
		assertEquals(0, menu.state);
		Game.choose(5);
		Game.press(-6);
		assertTrue(GameCanvas.exitRequested);
		// exitRequested is static, so it is reset to keep later tests from inheriting it.
		GameCanvas.exitRequested = false;
	}

	@Test
	public void linkEntriesAskThePlatformToOpenTheirCodes() throws Exception {
		Game.toMainMenu();
		// openedUrls is shared across tests, so its indices 0 and 1 only match these two entries
		// once it is cleared.
		Emulator.openedUrls.clear();
		Game.choose(11);
		Game.frame();
		Game.choose(12);
		Game.frame();
		assertEquals(SmsGame.firstCode, Emulator.openedUrls.get(0));
		assertEquals(SmsGame.secondCode, Emulator.openedUrls.get(1));
	}
}
