package art.soft;

import static java.awt.event.KeyEvent.KEY_PRESSED;
import static java.awt.event.KeyEvent.KEY_RELEASED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Keys reach the guest as the keyboard protocol. The stand-in ROM draws every answer but the null
 * one (0x7B) as a byte in the next column of screen rows 0-7; RAM word 0x1002 counts the columns.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyboardTest {

	static Machine m;
	/**
	 * Static and shared by the ordered tests: each expect continues where the last one stopped.
	 */
	static int next;	// Strip column the next answer goes to

	@BeforeAll
	static void start() throws Exception {
		m = Machine.start();
	}

	/** The next answers in the strip are these, and no others come after them. */
	static void expect(int... codes) throws Exception {
		Machine.waitFor(codes.length + " answers", () -> m.word(0x1002) >= next + codes.length);
		// The pause lets any stray extra answer raise the count before it is checked.
		Thread.sleep(100);
		assertEquals(next + codes.length, m.word(0x1002), "answers after the expected ones");
		for (int code : codes) {
			assertEquals(code, m.screen(0, next), "strip column " + next);
			// Each answer is drawn down rows 0-7, so the first and last rows are checked.
			assertEquals(code, m.screen(7, next));
			next++;
		}
	}

	/** A press and a release some frames apart, as a person types. */
	void type(int code) throws Exception {
		m.send(m.key(KEY_PRESSED, code, 0));
		// The pauses put the press and the release in different polls.
		Thread.sleep(100);
		m.send(m.key(KEY_RELEASED, code, 0));
		Thread.sleep(100);
	}

	@Test
	@Order(1)
	void modelThenAKeyPressAndRelease() throws Exception {
		expect(0x0B);		// Model
		type(KeyEvent.VK_S);	// Macintosh key 1
		// The release is the press code with bit 7 set: 0x02 | 0x80 = 0x82.
		expect(0x02, 0x82);
	}

	@Test
	@Order(2)
	void keypadKeyComesAfterThePrefixThroughInstant() throws Exception {
		type(KeyEvent.VK_NUMPAD1);	// Macintosh key 0x53
		// Each keypad answer comes after its own 0x79, and the release is 0x26 | 0x80.
		expect(0x79, 0x26, 0x79, 0xA6);
	}

	@Test
	@Order(3)
	void keyWithNoEntryReachesTheGuestNotAtAll() throws Exception {
		type(KeyEvent.VK_HOME);
		// Neither key may answer: expect fails on any answer beyond the two for S.
		type(KeyEvent.VK_WINDOWS);	// Past the end of keyMap
		type(KeyEvent.VK_S);
		expect(0x02, 0x82);
	}

	@Test
	@Order(4)
	void keysChangedWithinOnePollAllReachTheGuest() throws Exception {
		// Both events go in one invokeAndWait, so they fall within one poll.
		m.send(m.key(KEY_PRESSED, KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK),
				m.key(KEY_PRESSED, KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK));
		expect(0x70, 0x02);
		m.send(m.key(KEY_RELEASED, KeyEvent.VK_SHIFT, 0), m.key(KEY_RELEASED, KeyEvent.VK_S, 0));
		expect(0xF0, 0x82);
	}

	@Test
	@Order(5)
	void ctrlOReleasesOAndControlInTheGuestAndOpensTheChooser() throws Exception {
		int ctrl = InputEvent.CTRL_DOWN_MASK;
		m.send(m.key(KEY_PRESSED, KeyEvent.VK_CONTROL, ctrl), m.key(KEY_PRESSED, KeyEvent.VK_O, ctrl));
		Thread.sleep(100);
		// Queued, not waited on, so this thread is free to close the chooser even if handling the
		// release blocks while the chooser is open.
		EventQueue.invokeLater(() -> m.emul.dispatchEvent(m.key(KEY_RELEASED, KeyEvent.VK_O, ctrl)));
		JFileChooser chooser = m.field("fileChooser");
		Machine.waitFor("the chooser", chooser::isShowing);
		EventQueue.invokeAndWait(chooser::cancelSelection);	// Control is released on the chooser
		expect(0x6E, 0x3E, 0xBE, 0xEE);
	}
}
