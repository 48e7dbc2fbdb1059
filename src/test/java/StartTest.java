/*
 * Plays from boot through the splash, loading, music question and title to the main menu. -6
 * answers the music question and sets the volume to 2. 40 frames bring the title hero to x 120,
 * half the 240 width.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLoadingMusicQuestionAndTitleLeadToTheMainMenu() throws Exception {
		Game.boot();
		Game.frames(100);
		assertNotSame(MainMenuScreen.getInstance(), Game.scene());
		Game.press(-6);
		assertEquals(2, MusicPlayer.volume);
		Game.frames(40);
		assertEquals(120, TitleScreen.hero.x);
		Game.press(53);
		Game.frame();
		assertSame(MainMenuScreen.getInstance(), Game.scene());
	}
}
