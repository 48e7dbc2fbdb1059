import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the game in the test thread: each frame does what GameCanvas.run does (music, paint,
 * screen change, tick), painting into a 240x320 image.
 */
final class Game {
	static GameCanvas canvas;
	static Image screen;
	private static Field current;
	private static Field next;
	private static Method renderFrame;

	static void boot() throws Exception {
		Emulator.start();
		// The game's singletons are built only once. Later boots reuse the canvas, the screen
		// image and the reflection handles.
		if (canvas == null) {
			screen = Image.createImage(240, 320);
			// The midlet is only constructed here. Frames are driven from the test thread, not by
			// a running canvas thread.
			new Midlet();
			canvas = GameCanvas.getInstance();
			current = GameCanvas.class.getDeclaredField("currentScreen");
			next = GameCanvas.class.getDeclaredField("nextScreen");
			renderFrame = GameCanvas.class.getDeclaredMethod("renderFrame", Graphics.class);
			current.setAccessible(true);
			next.setAccessible(true);
			renderFrame.setAccessible(true);
		}
	}

	static Scene scene() throws Exception {
		return (Scene) current.get(canvas);
	}

	static void frame() throws Exception {
		MusicPlayer.applyPending();
		renderFrame.invoke(canvas, screen.getGraphics());
		Scene incoming = (Scene) next.get(canvas);
		if (incoming != null) {
			// activate is called on the outgoing scene before the swap, and reset on the incoming
			// one after it.
			scene().activate();
			current.set(canvas, incoming);
			next.set(canvas, null);
			incoming.reset();
		}
		// tick runs on the new scene in the same frame it became current.
		scene().tick();
	}

	static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/**
	 * Presses a key for one frame.
	 */
	static void press(int keyCode) throws Exception {
		// The key is released after the frame, so the game sees it down for exactly one frame.
		// Holding a key needs keyPressed followed by frames.
		canvas.keyPressed(keyCode);
		frame();
		canvas.keyReleased(keyCode);
	}

	/**
	 * Runs frames until the condition holds, failing after a limit.
	 */
	static void until(Condition condition, int limit) throws Exception {
		for (int i = 0; i < limit; i++) {
			// The condition is checked before each frame, so a condition that already holds costs
			// no frame. The limit counts frames, not checks.
			if (condition.holds()) {
				return;
			}
			frame();
		}
		throw new AssertionError("not reached in " + limit + " frames");
	}

	/**
	 * GameScene's state: 0 loading, 1 the map, 2 the in-game menu, 3 a battle, 6 the script, 7 a
	 * purchase.
	 */
	static byte sceneState() throws Exception {
		// state is a byte field, so reflection hands it back boxed as a Byte.
		return (Byte) field(GameScene.getInstance(), "state");
	}

	/**
	 * Presses FIRE until the condition holds.
	 */
	static void confirmUntil(Condition condition) throws Exception {
		until(() -> {
			if (condition.holds()) {
				return true;
			}
			// 53 is the 5 key, used as FIRE.
			press(53);
			return false;
		}, 300);
	}

	/**
	 * Reads a field the game keeps private.
	 */
	static Object field(Object owner, String name) throws Exception {
		// A Class owner reads a static field of that class. Any other owner reads a field declared
		// in its own class only, not an inherited one.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/**
	 * Boots and plays to the main menu, music off.
	 */
	static void toMainMenu() throws Exception {
		boot();
		if (scene() == TitleScreen.getInstance()) {
			// The title is passed only on the first boot. After title state 2, -7 declines the
			// music, 40 frames let the title settle, and FIRE goes on to the main menu.
			until(() -> field(TitleScreen.getInstance(), "state").equals(2), 200);
			press(-7);
			frames(40);
			press(53);
			frame();
		} else if (scene() != MainMenuScreen.getInstance()) {
			// Any other scene, such as a game left by an earlier test, is replaced at once.
			canvas.setScreen(MainMenuScreen.getInstance());
			frame();
		}
		MainMenuScreen.getInstance().setState(0);
		// Stops a countdown that an earlier test left running.
		GameScene.timerActive = false;
	}

	/**
	 * Moves the main menu cursor onto an action and confirms it.
	 */
	static void choose(int action) throws Exception {
		MainMenuScreen menu = MainMenuScreen.getInstance();
		// Actions are matched by value, not position. 54 (the 6 key) moves the cursor on, and more
		// presses than there are actions means the action is not listed.
		for (int i = 0; menu.actions[(Byte) field(menu, "selectedIndex")] != action; i++) {
			press(54);
			if (i > menu.actions.length) {
				throw new AssertionError("no action " + action);
			}
		}
		press(53);
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
