/*
 * Boots MicroEmulator's MIDP runtime once per JVM so the game classes can run without a window.
 * The check on common and the synchronized start turn every call after the first into a no-op, so
 * any test may call it first. The anonymous EmulatorContext supplies a display component with no
 * UI, J2SE input, display and fonts, and loads resources through the test classpath. It also
 * records each platformRequest URL into openedUrls for tests to inspect. initParams then applies
 * the memory record store and the resizable 240x320 device.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator's MIDP implementation once inside the test JVM, headless, with a 240x320
 * device and record stores in memory.
 */
public final class Emulator {
	/**
	 * Null until the first start; it doubles as the started flag.
	 */
	private static Common common;
	/**
	 * Static and shared by every test; nothing here clears it, so a test that reads it must clear
	 * it first.
	 */
	static final List<String> openedUrls = new ArrayList<String>();

	public static synchronized void start() {
		if (common != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			// The display is built with this context, so it is created inside the anonymous class
			// rather than before it.
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// A plain name resolves against Emulator's package, which is the default package,
				// so it is read from the classpath root.
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				openedUrls.add(url);
				// Under MIDP's contract, false tells the MIDlet it need not exit for the request
				// to be served.
				return false;
			}
		};
		common = new Common(context);
		List<String> args = new ArrayList<String>();
		args.add("--rms");
		args.add("memory");
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		// J2SEDevice.class is the device class passed to initParams together with the arguments
		// above.
		common.initParams(args, null, J2SEDevice.class);
	}
}
