package art.soft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Images from the command line and from Ctrl+O go into the free drives; the stand-in shows them. */
class MountTest {

	/**
	 * Byte i is i*step+3 cut to a byte, so step 7 gives 3, 10, 17 and so on; each step gives a
	 * different picture.
	 */
	static byte[] pattern(int length, int step) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte)(i * step + 3);
		}
		return b;
	}

	/** The main screen shows the picture (from row 8: rows 0-7 hold the key strip). */
	static boolean shows(Machine m, byte[] picture) throws Exception {
		// 21888 bytes are 342 rows of 64; starting at 512 skips the 8 rows (8*64) of the key
		// strip.
		return Arrays.equals(picture, 512, 21888, m.ram(), Machine.SCREEN + 512, Machine.SCREEN + 21888);
	}

	@Test
	void imagesGoIntoTheFreeDrivesAndShow() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Mount failures are reported on stderr, so it is captured here to count the messages and
		// restored in finally.
		System.setErr(new PrintStream(err, true));
		try {
			byte[] plain = pattern(30000, 7);
			// DiskCopy 4.2: name length, name, ..., 0x0100 at 0x52; then the data
			byte[] diskCopy = new byte[0x54 + 8192];
			diskCopy[0] = 4;
			System.arraycopy("Test".getBytes(), 0, diskCopy, 1, 4);
			diskCopy[0x52] = 1;
			byte[] data = pattern(8192, 13);
			System.arraycopy(data, 0, diskCopy, 0x54, data.length);

			Machine m = Machine.start(Machine.image(plain).getPath(), Machine.image(diskCopy).getPath(),
					"/nonexistent/disk.img");
			// The DiskCopy data covers the first 8192 bytes of the plain picture
			byte[] expected = Arrays.copyOf(plain, 21888);
			System.arraycopy(data, 0, expected, 0, data.length);
			Machine.waitFor("both pictures", () -> shows(m, expected));
			// Only the nonexistent path fails to mount. The -1 limit keeps trailing empty parts,
			// so the part count minus one is the number of messages.
			assertEquals(1, err.toString().split("Cannot mount disk image!", -1).length - 1);

			byte[] third = pattern(21888, 5);
			m.open(Machine.image(third));
			Machine.waitFor("the third picture", () -> shows(m, third));
			DiskDriver[] drives = m.field("drives");
			assertTrue(drives[2].isInsert());

			// All three drives are busy now
			m.open(Machine.image(plain));
			// Three parts mean a second message, for the image that found no free drive.
			Machine.waitFor("the message", () -> err.toString().split("Cannot mount disk image!", -1).length == 3);
			// Give a rejected image time to reach the screen; the third picture must still be
			// shown.
			Thread.sleep(500);
			assertTrue(shows(m, third));
		}
		finally {
			System.setErr(stderr);
		}
	}
}
