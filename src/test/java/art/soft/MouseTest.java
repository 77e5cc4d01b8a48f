package art.soft;

import static java.awt.event.MouseEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.MouseEvent.MOUSE_CLICKED;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stand-in ROM paints the screen byte under the mouse black (0xFF) when a move is reported
 * (0x8CE) while VIA register 0 bit 3 says the button is down.
 */
class MouseTest {

	static Machine m;

	@BeforeAll
	static void start() throws Exception {
		m = Machine.start();
		// Byte (341, 63) is the last one on the screen and is painted last; 0x55 is the gray of an
		// odd row.
		Machine.waitFor("the gray screen", () -> m.screen(341, 63) == 0x55);
	}

	/** Sends the event, then waits until the guest has taken the reported position. */
	static void moveTo(int id, int x, int y, int modifiers, int guestX, int guestY) throws Exception {
		m.send(m.mouse(id, x, y, modifiers));
		// The guest keeps y before x in both pairs of words. 0x8CE back at 0 means the guest has
		// handled the reported move.
		Machine.waitFor("the position in low memory", () -> m.word(0x828) == guestY && m.word(0x82A) == guestX
				&& m.word(0x830) == guestY && m.word(0x832) == guestX && m.ram()[0x8CE] == 0);
	}

	@Test
	void dragPaintsAndMovingDoesNot() throws Exception {
		moveTo(MOUSE_MOVED, 100, 100, 0, 100, 100);
		// Byte 100/8 = 12 of row 100 holds pixel x 100. The even-row gray 0xAA means nothing was
		// painted there.
		assertEquals(0xAA, m.screen(100, 100 / 8), "moved with the button up");

		m.send(m.mouse(MOUSE_PRESSED, 100, 100, BUTTON1_DOWN_MASK));
		moveTo(MOUSE_DRAGGED, 200, 151, BUTTON1_DOWN_MASK, 200, 151);
		Machine.waitFor("the paint", () -> m.screen(151, 200 / 8) == 0xFF);	// Painted after 0x8CE is cleared
		// Outside the screen: clipped to its last row and first column
		moveTo(MOUSE_DRAGGED, -40, 900, BUTTON1_DOWN_MASK, 0, 341);
		Machine.waitFor("the paint", () -> m.screen(341, 0) == 0xFF);
		m.send(m.mouse(MOUSE_RELEASED, -40, 900, 0));
		moveTo(MOUSE_MOVED, 300, 300, 0, 300, 300);
		assertEquals(0xAA, m.screen(300, 300 / 8), "moved after the release");
		// VIA register 0 as the guest read it with the button up: bit 3 set, the rest kept
		Machine.waitFor("register 0 read as 0x8F", () -> (int)m.field("portB") == 0x8F);
	}

	@Test
	void clickLeavesTheButtonUp() throws Exception {
		moveTo(MOUSE_MOVED, 40, 60, 0, 40, 60);
		// Press, release and click arrive together. The click after the release must not put the
		// button back down.
		m.send(m.mouse(MOUSE_PRESSED, 40, 60, BUTTON1_DOWN_MASK), m.mouse(MOUSE_RELEASED, 40, 60, 0),
				m.mouse(MOUSE_CLICKED, 40, 60, 0));
		moveTo(MOUSE_MOVED, 48, 80, 0, 48, 80);
		// Row 80, byte 48/8 = 6: still gray if the button stayed up.
		assertEquals(0xAA, m.screen(80, 48 / 8), "moved after a click");
	}
}
