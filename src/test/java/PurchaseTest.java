/*
 * Checks that a failed purchase grants nothing and that bought counts survive a reload of the
 * assets.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseTest {
	@Test
	public void aSendThatFailsGrantsNothingAndOffersARetry() throws Exception {
		MapTest.newGame();
		int credits = Squad.credits;
		SmsGame sms = SmsGame.getInstance();
		// Opens SmsGame directly on a one-item list holding item 1, then switches the scene to the
		// purchase state.
		sms.start(new byte[] { 1 }, 1);
		GameScene.getInstance().setState(7);
		Game.press(-6);
		Game.frame();
		assertEquals(4, sms.state);
		assertEquals(0, SmsGame.sendCounts[1]);
		assertEquals(credits, Squad.credits);
	}

	@Test
	public void boughtItemsAreKeptAcrossARestart() throws Exception {
		Emulator.start();
		SmsGame.sendCounts[6] = -100;
		Assets.load();
		Assets.release();
		// The array is replaced and list cleared, so the second load has to read -100 back from
		// storage.
		SmsGame.sendCounts = new byte[9];
		Assets.list = null;
		Assets.load();
		Assets.init();
		Assets.update();
		assertEquals(-100, SmsGame.sendCounts[6]);
	}
}
