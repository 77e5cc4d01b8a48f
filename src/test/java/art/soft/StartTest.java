package art.soft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The window shows the guest's screen: the main buffer, or the alternate one as the VIA selects. */
class StartTest {

	/**
	 * The boot image waits for the test, fills the alternate screen black and selects it; then it
	 * writes and checks that page over and over while the window draws it, until the test stops it.
	 */
	static final String ALTERNATE = ""
		// wait:
		+ "4A78 1200 "                            // 010002 tst.w $1200.w ; set by the test
		+ "67FA "                                 // 010006 beq.s wait
		+ "41F9 003F 2700 "                       // 010008 lea $3F2700,a0 ; alternate screen
		+ "303C 155F "                            // 01000E move.w #5471,d0 ; 21888 bytes
		// fill:
		+ "20FC FFFF FFFF "                       // 010012 move.l #-1,(a0)+
		+ "51C8 FFF8 "                            // 010018 dbra d0,fill
		+ "13FC 0000 00EF FFFE "                  // 01001C move.b #0,$EFFFFE ; VIA port bit 6 clear: alternate screen
		// wait2:
		+ "4A78 1202 "                            // 010024 tst.w $1202.w ; set by the test
		+ "67FA "                                 // 010028 beq.s wait2
		+ "7600 "                                 // 01002A moveq #0,d3 ; bytes not as written
		+ "7000 "                                 // 01002C moveq #0,d0
		// again:
		+ "0680 0101 0101 "                       // 01002E addi.l #$01010101,d0 ; the next pattern
		+ "41F9 003F 2700 "                       // 010034 lea $3F2700,a0
		+ "323C 155F "                            // 01003A move.w #5471,d1
		// write:
		+ "20C0 "                                 // 01003E move.l d0,(a0)+
		+ "51C9 FFFC "                            // 010040 dbra d1,write
		+ "41F9 003F 2700 "                       // 010044 lea $3F2700,a0
		+ "323C 155F "                            // 01004A move.w #5471,d1
		// check:
		+ "B098 "                                 // 01004E cmp.l (a0)+,d0
		+ "6702 "                                 // 010050 beq.s same
		+ "5243 "                                 // 010052 addq.w #1,d3
		// same:
		+ "51C9 FFF8 "                            // 010054 dbra d1,check
		+ "4A78 1204 "                            // 010058 tst.w $1204.w ; set by the test to stop
		+ "67D0 "                                 // 01005C beq.s again
		+ "31C3 1206 "                            // 01005E move.w d3,$1206.w
		+ "31FC 444F 1208 "                       // 010062 move.w #'DO',$1208.w
		// idle:
		+ "4E72 2000 "                            // 010068 stop #$2000
		+ "60FA";                                 // 01006C bra.s idle

	/** Counts the window pixels (rows 8 and below of the guest screen) that are not as expected. */
	static int wrongPixels(Machine m, boolean gray) throws Exception {
		Point at = m.emul.getLocationOnScreen();
		// The guest screen starts 12 pixels in from the left edge of the window and 36 down. It is
		// 512 by 342 pixels.
		BufferedImage shot = new Robot().createScreenCapture(new Rectangle(at.x + 12, at.y + 36, 512, 342));
		int wrong = 0;
		for (int y = 8; y < 342; y++) {
			for (int x = 0; x < 512; x++) {
				// Only the RGB bits count; alpha is masked off.
				boolean black = (shot.getRGB(x, y) & 0xFFFFFF) == 0;
				// Gray means black where x+y is even: row 8 starts with 0xAA, whose top bit is
				// pixel 0. The alternate page is all black.
				if (black != (!gray || (x + y) % 2 == 0)) {
					wrong++;
				}
			}
		}
		return wrong;
	}

	@Test
	void showsTheGrayMainScreenThenTheAlternateOne() throws Exception {
		Machine m = Machine.start(Machine.bootImage(ALTERNATE).getPath());
		assertEquals("Эмулятор Macintosh Plus", m.emul.getTitle());
		// 536 by 388 fits the 512 by 342 screen plus the 12 and 36 pixel offsets used in
		// wrongPixels.
		assertEquals(536, m.emul.getWidth());
		assertEquals(388, m.emul.getHeight());

		Machine.waitFor("the gray main screen", () -> m.screen(341, 63) == 0x55);
		for (int row = 8; row < 342; row++) {
			for (int column = 0; column < 64; column++) {
				// Even rows 0xAA and odd rows 0x55 make a one-pixel checkerboard.
				assertEquals(row % 2 == 0 ? 0xAA : 0x55, m.screen(row, column));
			}
		}
		Machine.waitFor("the window to show it", () -> wrongPixels(m, true) == 0);

		// 0x1201 is the low byte of the big-endian word at 0x1200 that the boot code polls. It
		// then fills the alternate page and selects it.
		m.ram()[0x1201] = 1;
		Machine.waitFor("the alternate screen in the window", () -> wrongPixels(m, false) == 0);

		// Drawing the page leaves the guest's RAM as the guest wrote it
		m.ram()[0x1203] = 1;
		// Two seconds of rewriting while the window keeps drawing the page.
		Thread.sleep(2000);
		// The word at 0x1204 stops the loop. The code then stores its mismatch count at 0x1206 and
		// writes 'DO' (0x444F) at 0x1208.
		m.ram()[0x1205] = 1;
		Machine.waitFor("the checks", () -> m.word(0x1208) == 0x444F);
		assertEquals(0, m.word(0x1206), "bytes not as the guest wrote them");
	}
}
