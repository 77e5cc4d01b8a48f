package art.soft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JFileChooser;

/**
 * The program started as its users start it (Emul.main, the stand-in ROM on the classpath), with
 * its private state read by reflection and its window driven with AWT events.
 */
final class Machine {

	/**
	 * The screen rows are 64 bytes apart (see screen()).
	 */
	static final int SCREEN = 0x3FA700;	// Main screen buffer

	final Emul emul;

	private Machine(Emul emul) {
		this.emul = emul;
	}

	static Machine start(String... args) throws Exception {
		// MouseEvent's class initialization takes the AWT lock: done before the window shows, or
		// this thread and the toolkit's (making a mouse-entered event) can wait on each other
		Class.forName(MouseEvent.class.getName());
		Emul.main(args);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Emul) {
				return new Machine((Emul)f);
			}
		}
		throw new AssertionError("no Emul window");
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		// Only fields declared in Emul itself are found, not inherited ones.
		Field f = Emul.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(emul);
	}

	byte[] ram() throws Exception {
		// This is the live array, so a test's writes reach the guest (DeviceTest relies on this).
		return field("ram");
	}

	int word(int address) throws Exception {
		byte[] ram = ram();
		// Big-endian, as the 68000 stores words.
		return (ram[address] & 0xFF) << 8 | ram[address + 1] & 0xFF;
	}

	int longAt(int address) throws Exception {
		// The result is an int, so longs with bit 31 set read negative; callers mask them or
		// compare them to int literals.
		return word(address) << 16 | word(address + 2);
	}

	int screen(int row, int column) throws Exception {
		return ram()[SCREEN + row * 64 + column] & 0xFF;
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 seconds for the check to hold. */
	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	/** Sends the events on the event thread, one after another, and waits for them. */
	void send(java.awt.AWTEvent... events) throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (java.awt.AWTEvent e : events) {
				emul.dispatchEvent(e);
			}
		});
	}

	KeyEvent key(int id, int code, int modifiers) {
		return new KeyEvent(emul, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED);
	}

	/** A mouse event at a guest screen position (the window is 536x388: 1:1 at 12,36). */
	MouseEvent mouse(int id, int x, int y, int modifiers) {
		// The guest screen sits at 12,36 in the window, 1:1.
		return new MouseEvent(emul, id, System.currentTimeMillis(), modifiers, x + 12, y + 36, 1, false,
				MouseEvent.BUTTON1);
	}

	/** Ctrl+O, then the chooser picks the file. */
	void open(File f) throws Exception {
		int ctrl = InputEvent.CTRL_DOWN_MASK;
		// Queued for the same reason as in KeyboardTest: the chooser is driven from this thread.
		EventQueue.invokeLater(() -> emul.dispatchEvent(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_O, ctrl)));
		JFileChooser chooser = field("fileChooser");
		waitFor("the chooser", chooser::isShowing);
		// The title marks the right dialog, not some other one showing.
		assertEquals("Открыть DMG образ", chooser.getDialogTitle());
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		waitFor("the chooser to close", () -> !chooser.isShowing());
	}

	/** A disk image that the stand-in boots: "LK", then the code, loaded at 0x10002. */
	static File bootImage(String hex) throws Exception {
		return image(boot(hex, 1024));
	}

	static byte[] boot(String hex, int length) {
		byte[] image = new byte[length];
		image[0] = 'L';
		image[1] = 'K';
		// Spaces are stripped and each pair of digits becomes one byte from offset 2. Code longer
		// than length - 2 bytes throws ArrayIndexOutOfBoundsException.
		hex = hex.replace(" ", "");
		for (int i = 0; i < hex.length(); i += 2) {
			image[2 + i / 2] = (byte)Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return image;
	}

	static File image(byte[] bytes) throws Exception {
		File f = File.createTempFile("disk", ".img");
		// The file is removed when the JVM exits, so it outlives the test that made it.
		f.deleteOnExit();
		Files.write(f.toPath(), bytes);
		return f;
	}
}
