/*
 * Common contract for screens: render, per-frame tick, reset, activate.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void render(Graphics graphics);

    void tick();

    void reset();

    void activate();
}
