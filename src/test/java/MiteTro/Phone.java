/*
 * Builds a phone-less MicroEmulator device and a MainPRG on it for the tests to drive. device()
 * must run before setUp, since it registers this class as the emulator context, whose fields give
 * a windowless display, J2SE input, display and fonts, and whose resource lookup reads the test
 * classpath. game() does both steps for a plain game, while setUp alone also accepts a subclass,
 * as MatchTest passes one that records messages.
 */
package MiteTro;

import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default device without a window, with an in-memory record store,
 * and a MainPRG set up as constructorMainApp sets it up, on a canvas that is never shown.
 */
class Phone implements EmulatorContext {

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	static MainPRG game() {
		device();
		return setUp(new MainPRG());
	}

	/** The phone, before a MIDlet is made on it. */
	static void device() {
		// With the memory record store, saved progress stays in memory, so a save followed by a
		// load in one test reads it back.
		ArrayList params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		new Common(new Phone()).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	static MainPRG setUp(MainPRG game) {
		// The canvas and the shared text resources are in place before constructorMainApp runs,
		// and the screen is initialised last on a canvas that is never shown.
		game.gameCanvas = new GameCanvas(game);
		MainPRG.textResources = new TextResources();
		game.constructorMainApp();
		game.runtime = Runtime.getRuntime();
		game.gameCanvas.initScreen();
		return game;
	}

	public DisplayComponent getDisplayComponent() { return displayComponent; }
	public InputMethod getDeviceInputMethod() { return inputMethod; }
	public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
	public FontManager getDeviceFontManager() { return fontManager; }
	public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
	public boolean platformRequest(String url) { return false; }
}
