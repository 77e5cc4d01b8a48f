package art.soft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A boot image drives the disk port at 0xF40000, leaves the results in RAM from 0x1300 and returns
 * (the next insert loads over it at 0x10000).
 */
class DiskPortTest {

	/**
	 * Port layout: command at 0, result at 2, drive at 4, offset at 8, count at 12 (the size after
	 * command 5), and address at 16. The image loads at 0x10000, so RAM 0x10200 holds image bytes
	 * 0x200-0x3FF. The read back keeps offset 0x400, since only count and address are set again.
	 * The closing movem and addq pop what the insert pushed (registers, then the drive number in
	 * d0), so the rte resumes the idle loop.
	 */
	static final String CODE = ""
		+ "43F9 00F4 0000 "                       // 010002 lea $F40000,a1 ; disk driver port
		+ "3340 0004 "                            // 010008 move.w d0,4(a1) ; drive
		+ "32BC 0005 "                            // 01000C move.w #5,(a1) ; size
		+ "21E9 000C 1300 "                       // 010010 move.l 12(a1),$1300.w
		+ "31E9 0002 1304 "                       // 010016 move.w 2(a1),$1304.w
		+ "237C 0000 0400 0008 "                  // 01001C move.l #$400,8(a1) ; offset
		+ "237C 0000 0200 000C "                  // 010024 move.l #$200,12(a1) ; count
		+ "237C 0001 0200 0010 "                  // 01002C move.l #$10200,16(a1) ; the image's bytes $200-$3FF
		+ "32BC 0001 "                            // 010034 move.w #1,(a1) ; write
		+ "31E9 0002 1306 "                       // 010038 move.w 2(a1),$1306.w
		+ "21E9 000C 1308 "                       // 01003E move.l 12(a1),$1308.w
		+ "237C 0000 0200 000C "                  // 010044 move.l #$200,12(a1)
		+ "237C 0001 2000 0010 "                  // 01004C move.l #$12000,16(a1)
		+ "4251 "                                 // 010054 clr.w (a1) ; read it back
		+ "31E9 0002 130C "                       // 010056 move.w 2(a1),$130C.w
		+ "21E9 000C 130E "                       // 01005C move.l 12(a1),$130E.w
		+ "32BC 0004 "                            // 010062 move.w #4,(a1) ; verify
		+ "31E9 0002 1312 "                       // 010066 move.w 2(a1),$1312.w
		+ "32BC 0003 "                            // 01006C move.w #3,(a1) ; status
		+ "31E9 0002 1314 "                       // 010070 move.w 2(a1),$1314.w
		+ "32BC 0002 "                            // 010076 move.w #2,(a1) ; eject
		+ "31E9 0002 1316 "                       // 01007A move.w 2(a1),$1316.w
		+ "32BC 0003 "                            // 010080 move.w #3,(a1) ; status
		+ "31E9 0002 1318 "                       // 010084 move.w 2(a1),$1318.w
		+ "4251 "                                 // 01008A clr.w (a1) ; read
		+ "31E9 0002 131A "                       // 01008C move.w 2(a1),$131A.w
		+ "337C 0003 0004 "                       // 010092 move.w #3,4(a1) ; drive 3
		+ "32BC 0003 "                            // 010098 move.w #3,(a1) ; status
		+ "31E9 0002 131C "                       // 01009C move.w 2(a1),$131C.w
		+ "4251 "                                 // 0100A2 clr.w (a1) ; read
		+ "31E9 0002 131E "                       // 0100A4 move.w 2(a1),$131E.w
		+ "31FC 444F 1320 "                       // 0100AA move.w #'DO',$1320.w ; done
		// back out of the insert as the stand-in does: its idle loop goes on
		+ "4CDF 0307 "                            // 0100B0 movem.l (sp)+,d0-d2/a0-a1
		+ "588F "                                 // 0100B4 addq.l #4,sp ; the drive number
		+ "4E73";                                 // 0100B6 rte

	@Test
	void commandsReachTheImageFile() throws Exception {
		// 4096 bytes gives room past offset 0x600 and is the size that command 5 must report.
		byte[] image = Machine.boot(CODE, 4096);
		byte[] block = MountTest.pattern(0x200, 11);
		// The block goes where the write takes its bytes from, through the load at 0x10000.
		System.arraycopy(block, 0, image, 0x200, 0x200);
		File file = Machine.image(image);

		Machine m = Machine.start(file.getPath());
		Machine.waitFor("the boot code", () -> m.word(0x1320) == 0x444F);

		assertEquals(4096, m.longAt(0x1300), "size");
		assertEquals(0, m.word(0x1304));
		assertEquals(0, m.word(0x1306), "write");
		assertEquals(0x200, m.longAt(0x1308), "bytes written");
		// The write must land at file offset 0x400, not at the 0x200 the bytes came from.
		assertArrayEquals(block, Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 0x400, 0x600));
		assertEquals(0, m.word(0x130C), "read");
		assertEquals(0x200, m.longAt(0x130E), "bytes read");
		assertArrayEquals(block, Arrays.copyOfRange(m.ram(), 0x12000, 0x12200));
		// Results are signed 16-bit words read unsigned here, for example 0xFFBF is -65.
		assertEquals(0xFFD4, m.word(0x1312), "verify");
		assertEquals(0, m.word(0x1314), "status");
		assertEquals(0, m.word(0x1316), "eject");
		// After the eject, drive 0 is empty, so status and read give the same result.
		assertEquals(0xFFBF, m.word(0x1318), "status of the empty drive");
		assertEquals(0xFFBF, m.word(0x131A), "read of the empty drive");
		// Drive 3 gives a different result from the empty drive 0.
		assertEquals(0xFFB8, m.word(0x131C), "status of drive 3");
		assertEquals(0xFFB8, m.word(0x131E), "read of drive 3");

		// The ejected drive takes the next image
		DiskDriver[] drives = m.field("drives");
		assertFalse(drives[0].isInsert());
		// 21888 bytes is 342 rows of 64, one full screen as screen() lays it out.
		byte[] picture = MountTest.pattern(21888, 5);
		m.open(Machine.image(picture));
		Machine.waitFor("the picture", () -> MountTest.shows(m, picture));
	}
}
