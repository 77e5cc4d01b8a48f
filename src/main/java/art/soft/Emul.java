package art.soft;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.TimeZone;

import javax.swing.JFileChooser;

/**
 * The frame is at once the window, its own key and mouse listener, and the Runnable that the CPU
 * thread runs.
 */
public class Emul extends Frame
                  implements KeyListener,
                             MouseListener,
                             MouseMotionListener,
                             Runnable {

    private Thread cpuThread;

    /**
     * ROM image read whole from the /res/bios.rom resource; mapMemory makes it readable at bank 0
     * and at 0x400000 while the overlay is on.
     */
    private byte[] bios;
	/**
	 * Guest RAM, allocated by main before reset runs; the two video pages sit at its end and paint
	 * copies them from there.
	 */
	private byte[] ram;

	public Emul() {
		super("Эмулятор Macintosh Plus");
		setSize(536, 388);
		// Focus lets key events reach the frame, which is its own KeyListener.
		setFocusable(true);

		// The array is sized from the stream's available() count and filled by a single read call.
		InputStream in = getClass().getResourceAsStream("/res/bios.rom");

		try {
			bios = new byte[in.available()];
			in.read(bios, 0, bios.length);
			in.close();
		}
		catch (IOException e) {}

		// Custom hidden cursor
		Toolkit tk = Toolkit.getDefaultToolkit();

		// new int[256] is all zero, which in MemoryImageSource's default ARGB model is a fully
		// transparent 16x16 image, so the host pointer is invisible over the window.
		Image cursor = tk.createImage(
			new MemoryImageSource(16, 16, new int[256], 0, 16));
		setCursor(tk.createCustomCursor(cursor, new Point(), null));
	}

	/**
	 * Returns the devices to their power-up state: IWM lines, SCC, SCSI registers, VIA ports and
	 * timers, the VIA interrupt line, the disk parameter block, and the memory overlay, which is
	 * turned back on. CPU registers are not touched; main loads pc and SP after calling this, and
	 * the RESET instruction calls it while execution simply goes on.
	 */
	private void reset() {
		// IWM
		iwmLines = 0;
		iwmMode = 0;
		iwmStatus = 0;

		// SCC
		resetSCC();

		// SCSI
		for (int i = 15; i >= 0; i--) {
			// All sixteen SCSI registers start at zero.
			scsiRegs[i] = 0;
		}

		// VIA
		portA = 121;
		// ddrA 127 leaves bit 7 an input, so a port A read reports bit 7 set. ddrB 135 makes bits
		// 0, 1, 2 and 7 outputs: with bit 0 an output, the clock chip's data bit is not merged
		// into port B reads, while bit 3 being an input lets the mouse button show there.
		ddrA = 127;
		portB = 135;
		ddrB = 135;

		t1l_h = t1l_l = t1c_h = t1c_l = 0;
		acr = shiftReg = t2c_h = t2c_l = 0;
		ier = ifr = pcr = 0;

		shiftActive = 0;
		t2Active = 0;
		t1Active = 0;

		// Set directly rather than through updateIrq, since ifr and ier are both zero and that is
		// what updateIrq would compute.
		irqPending = false;

		// Memory mapping
		mapMemory(1);

		// ROM disk driver variables
		for (int i = 23; i >= 0; i--) {
			disk_var[i] = 0;
		}
		// A zero delay lets run() look at mountedMask on its very next tick.
		disk_delay = 0;
	}

	/**
	 * Used from keyReleased for Ctrl+O; main sets its title, start directory and mode.
	 */
	private final JFileChooser fileChooser = new JFileChooser();

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Video refresh
	private boolean painting = false;

    /**
     * Chosen by port A bit 6 writes: 1 shows the page 22784 bytes before the end of RAM, 0 the
     * page 55552 bytes before it, which is 32768 bytes lower.
     */
    private int videoPage = 1;
    /**
     * 1-bit 512x342 images, one per video page; paint refills the chosen one from RAM before
     * drawing it.
     */
    private BufferedImage buf0, buf1;

    /**
     * Calls paint directly, skipping the background clear that the default update does first.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Runs on the AWT thread; the painting flag set here lets run() skip asking for another
     * repaint while this one is still drawing.
     */
    @Override
    public void paint(Graphics g) {
        painting = true;

        // BufferedImage for single-bit packed data can be drawn directly without any color conversion.
        // Drawing can write an image's bytes back while the CPU changes them, so each image holds
        // a copy of its page, taken here, and guest RAM is never drawn from.
        boolean main = videoPage == 1;
        // buf1 belongs to page 1 and buf0 to page 0, so each image only ever holds a copy of its
        // own page.
        BufferedImage page = main ? buf1 : buf0;
        System.arraycopy(ram, ram.length - (main ? 22784 : 55552),
                ((DataBufferByte)page.getRaster().getDataBuffer()).getData(), 0, 22784);
        // The image is scaled into the window inside a border of 12 pixels left and right, 36 at
        // the top and 10 at the bottom; updateMouse undoes the same offsets and scale.
        g.drawImage(page, 12, 36, getWidth() - 24, getHeight() - 46, this);

        painting = false;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Keyboard and Mouse
    private int mouseX = 256;
    /**
     * Guest pixel coordinates, kept in 0..511 and 0..341 by updateMouse; written on the AWT
     * thread, read by run() every tick.
     */
    private int mouseY = 171;
    /**
     * Read by the VIA port B handler, which shows it in bit 3 (0 while held) when ddrB bit 3 is an
     * input.
     */
    private boolean mouseDown;

    /**
     * Set by a shift-out on VIA register 10; the next shift-in answers according to it.
     */
    private int kbdCommand = 0;						// Last command byte received from the Macintosh
    private final byte[] kbdMatrix = new byte[0x10];	// Keyboard matrix state - 16 * 8 = 128 bits
    private final byte[] kbdShadow = new byte[0x10];	// Copy to compare changes
    /**
     * Reply held for the next 0x14 command; pollKeyboard loads it with the second byte of a key
     * numbered 0x40 or more. It starts at 0x7B, the same value run() sends when a wait times out.
     */
    private int kbdCmdArg = 0x7B;

    /**
     * Each call reports at most one changed key, the one with the highest number. The shadow copy
     * is updated only for that key, so calling again picks up keys still waiting.
     */
    private boolean pollKeyboard() {
        // arg is the key number, row byte i times 8 plus bit k; down is 1 for press and 0 for
        // release.
        int arg = 0;
        int down = 0;
        boolean send = false;

        // Looking for changed keys, the last changed one is reported
        for (int i = 0; i < 0x10; i++) {
            byte state = kbdMatrix[i];
            byte shadow = kbdShadow[i];
            if (state != shadow) {
                int mask = 1;
                for (int k = 0; k < 8; k++) {
                    int bit = state & mask;
                    if ((shadow & mask) != bit) {
                        // Later matches overwrite arg, so the highest-numbered change wins: if bit
                        // 3 of byte 0 and bit 1 of byte 2 both changed, arg ends as (2 << 3) + 1 =
                        // 17 and key 3 is reported on a later call.
                        arg = (i << 3) + k;
                        down = bit != 0 ? 1 : 0;
                        send = true;
                    }
                    mask <<= 1;
                }
            }
        }

        if (send) {
            // The shadow bit differed from the matrix bit, so flipping it makes the two agree for
            // this key only.
            kbdShadow[arg >>> 3] ^= 1 << (arg & 7);
            int code;
            if (arg < 0x40) {
                // Keys below 0x40 are sent as key << 1, plus 0x80 on release: key 0x0C gives 0x18
                // when pressed and 0x98 when released.
                code = arg << 1;
                if (down == 0) {
                    code += 0x80;	// Up
                }
            }
            else {
                // Keypad keys are sent with a prefix, the key itself is returned by the next command
                code = 0x79;
                // Subtraction binds tighter than the shift, so this is (arg - 0x40) << 1: key 0x52
                // gives 0x24 when pressed and 0xA4 when released, sent after 0x79 has gone out.
                kbdCmdArg = arg - 0x40 << 1;
                if (down == 0) {
                    kbdCmdArg += 0x80;
                }
            }

            // The code goes into the VIA shift register and raises flag bit 2, which the guest
            // sees as a finished transfer.
            sendReply(code);
            return true;
        }
        return false;
    }

    /**
     * Ticks left to wait for a key after an 0x10 command found none; run() polls once per tick and
     * sends 0x7B when this reaches zero, and a new shift-in clears it.
     */
    private int kbdWaitCounter = 0;

	/**
	 * Sets or clears bit code & 7 of byte code >> 3: code 0x38 is byte 7, mask 0x01. Codes outside
	 * 0..127, such as the -1 of an unmapped key, change nothing.
	 */
	private void setKey(int code, boolean state) {
        if (code >= 0 && code < 128) {
            int m = 1 << (code & 7);

            if (state) {
                kbdMatrix[code >>> 3] |= m;
                return;
            }
            kbdMatrix[code >>> 3] &= ~m;
        }
	}

	/**
	 * Auto-repeat presses only set a bit that is already set, so pollKeyboard sees no further
	 * change until release.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// Java key codes of 256 and up are past the end of keyMap and are dropped here.
		// Keys with no entry hold -1 and are dropped by setKey.
		if (e.getKeyCode() < keyMap.length) {
			setKey(keyMap[e.getKeyCode()], true);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Ctrl+O is handled on release: the key goes to the guest, then the disk chooser opens.
		// The chooser takes the keyboard, so Control is released there: once it is closed,
		// Control is up for the guest too.
		if (e.getKeyCode() < keyMap.length) {
			setKey(keyMap[e.getKeyCode()], false);
		}
		if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_O) {
			// showOpenDialog does not return until the dialog closes; the CPU thread keeps running
			// meanwhile.
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				if (!mountDisk(fileChooser.getSelectedFile())) {
					System.err.println("Cannot mount disk image!");
				}
			}
			setKey(keyMap[KeyEvent.VK_CONTROL], false);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e) {
        mouseDown = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        mouseDown = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    /**
     * x and y arrive already shifted by the 12, 36 border; compound assignment multiplies in float
     * and truncates back to int. Example: a window 1048 wide has a 1024 pixel client area, so the
     * factor is 0.5 and x = 300 becomes 150.
     */
    private void updateMouse(int x, int y) {
        // Scaling window
        x *= 512.0f / (getWidth() - 24);
        y *= 342.0f / (getHeight() - 46);

        // Clipping
        if (x < 0) x = 0;
        else if (x >= 512) x = 511;

        if (y < 0) y = 0;
        else if (y >= 342) y = 341;

        // Apply
        mouseX = x;
        mouseY = y;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // The same offsets that paint uses for the image origin.
        updateMouse(e.getX() - 12, e.getY() - 36);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        updateMouse(e.getX() - 12, e.getY() - 36);
    }

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Disk support
	private int mountedMask = 0;

	/**
	 * Second result of the last readBlocks, writeBlocks or driveSize call: the number the driver
	 * returned (bytes moved or image size). The disk port copies it into the parameter block; the
	 * error paths leave it unchanged.
	 */
	private int diskResult;

	/**
	 * Three slots numbered 0-2; each DiskDriver holds one image file or is empty.
	 */
	private final DiskDriver[] drives = new DiskDriver[3];

	/**
	 * Must run before mountDisk or any disk port access, which index these slots without a null
	 * check.
	 */
	private void createDrives() {
	    for (int i = 0; i < 3; i++) {
	        drives[i] = new DiskDriver();
	    }
	}

	/**
	 * Returns 0 on success, -1 when the driver throws, 0xFFBF for an empty slot and 0xFFB8 for a
	 * drive number of 3 or more. Drive numbers from the callers are never negative, since they
	 * come from an unsigned 16-bit field or a loop over 0-2. offset is a byte position in the
	 * image file.
	 */
	private int readBlocks(byte[] dst, int dstOffset, int drive, int offset, int count) {
		if (drive < 3) {
	        if (drives[drive].isInsert()) {
	            try {
	                diskResult = drives[drive].read(dst, dstOffset, offset, count);
	            }
	            catch (IOException exc) {
	                return -1;
	            }
			}
			else {
				return 0xFFBF;		// Driver offline
			}
		}
		else {
			return 0xFFB8;		// Disk offline
		}

		return 0;
	}

    /**
     * Writes the bytes to the image file, with the same results as readBlocks. diskResult is the
     * count written.
     */
    private int writeBlocks(byte[] dst, int dstOffset, int drive, int offset, int count) {
        if (drive < 3) {
            if (drives[drive].isInsert()) {
                try {
                    diskResult = drives[drive].write(dst, dstOffset, offset, count);
                }
                catch (IOException exc) {
                    return -1;
                }
            }
            else {
                return 0xFFBF;		// Driver offline
            }
        }
        else {
            return 0xFFB8;		// Disk offline
        }

        return 0;
    }

	/**
	 * Stores the image file length in diskResult; the disk port subtracts the header length before
	 * handing it to the guest.
	 */
	private int driveSize(int drive) {
	    if (drive < 3) {
	        if (drives[drive].isInsert()) {
	            try {
                    diskResult = drives[drive].getSize();
                }
                catch (IOException exc) {
                    return -1;
                }
	        }
	        else {
	            return 0xFFBF;		// Driver offline
	        }
	    }
	    else {
	        return 0xFFB8;		// Disk offline
	    }

	    return 0;
	}

	/**
	 * Closes the image in the slot; an empty slot also returns 0, and an IOException from close is
	 * ignored.
	 */
	private int ejectDrive(int drive) {
        if (drive < 3) {
            if (drives[drive].isInsert()) {
                try {
                    drives[drive].close();
                }
                catch (IOException exc) {
                }
            }
        }
        else {
            return 0xFFB8;		// Disk offline
        }

        return 0;
    }

	/**
	 * Places the file in the lowest empty slot and sets its bit in mountedMask, so run() can read
	 * its header and notify the guest on a later tick. Returns false when all three slots are full
	 * or insert throws, in which case no bit is set.
	 */
	private boolean mountDisk(File f) {
		int drive = -1;
	    for (int i = 0; i < 3; i++) {
		    if (!drives[i].isInsert()) {
		    	drive = i;
		    	break;
		    }
		}

		if (drive < 0) {
			return false;
		}

		try {
			drives[drive].insert(f);
			synchronized (drives) {		// The CPU thread clears the bits it has handled
				mountedMask |= 1 << drive;
			}
		}
		catch (IOException ex) {
			return false;
		}

		return true;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// ROM disk driver support code and memory
	private final byte[] disk_var = new byte[24];		// Driver parameter block
	/**
	 * Set by run() when it first reads a newly mounted image: 0x54 when the first 0x54 bytes pass
	 * its header test, else 0.
	 */
	private final int[] headerLength = new int[3];			// Offset of the image data inside each file
	private final byte[] diskBuf = new byte[0x54];	// Buffer for the image header
	/**
	 * Set to 20 after each notification, so mounts are reported at least 20 ticks apart.
	 */
	private int disk_delay;						// Timer after which the polling of mounted images will be resumed

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// VIA 6522
	private int portB, ddrB, ddrA;

	/**
	 * Timer 1 counter and latch, kept as separate low and high bytes in the form the guest reads
	 * and writes them; run() rebuilds the 16-bit count each tick.
	 */
	private int t1c_l, t1c_h;
	private int t1l_l, t1l_h;

	/**
	 * Timer 2 counter, started by a write of its high byte and counted down by run().
	 */
	private int t2c_l, t2c_h;

	/**
	 * ifr holds flag bits 0-6 and ier the enable mask; a flag reaches the CPU only while its ier
	 * bit is also set.
	 */
	private int shiftReg, acr, pcr, ifr, ier;

	/**
	 * Last byte written to port A, replaced on reads by the combined value.
	 */
	private int portA;

	/**
	 * t1Active and t2Active are 1 while a counter runs; shiftActive is 1 after an acr write with a
	 * nonzero shift mode and goes back to 0 at the next access of register 10.
	 */
	private int t1Active, t2Active, shiftActive;
	/**
	 * Last value of (ifr & ier) != 0 seen by updateIrq, so that only changes trigger a request;
	 * run() reads it as interrupt level 1 or 0.
	 */
	private boolean irqPending;

	/**
	 * Recomputes the VIA interrupt line. On a rising edge it requests an interrupt only while the
	 * CPU mask is 0; a falling edge just clears the flag, and run() then finds level 0. A request
	 * held back by the mask gets another chance when setStatusRegister changes the mask.
	 */
	private void updateIrq() {
		boolean pending = (ifr & ier) != 0;

		if (pending != irqPending) {
			irqPending = pending;

			if (irqPending) {
				// VIA interrupt has level 1
				if ((irqPending ? 1 : 0) > intLevel) {
					requestInterrupt();
				}
			}
		}
	}

	/**
	 * run() uses bit 0 for each clock second, bit 1 for every tick, bit 5 and bit 6 for timers 2
	 * and 1; sendReply uses bit 2.
	 */
	private void raiseInterrupt(int bit) {
		ifr |= 1 << bit;
		updateIrq();
	}

	/**
	 * Loads the shift register and flags it as done, the path by which every keyboard reply
	 * reaches the guest.
	 */
	private void sendReply(int value) {
		shiftReg = value;
		raiseInterrupt(2);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// RTC
	// clk[0..3] are the clock bytes, clk_Copy keeps a second copy
	private final int[] clk = new int[4], clk_Copy = new int[4];

	/**
	 * Twenty parameter bytes, reached through clock addresses 8-11 (prm[0..3]) and 16-31
	 * (prm[4..19]).
	 */
	private final int[] prm = new int[20];

	// Serial transfer on VIA register 0: bit 0 data, bit 1 clock, bit 2 enable (low while it runs)
	private int rtcCount;		// Rising clock edges in this transfer
	private int rtcCommand;		// The command byte
	private int rtcByte;		// Data byte written, or to be read
	private int rtcBit;			// Bit the chip puts on the data line

	/**
	 * The clock is Macintosh time, seconds since 1 January 1904 in local time, cut to 32 bits and
	 * stored little-endian. The copy starts equal and both are advanced together.
	 */
	private void initClock() {
		long now = System.currentTimeMillis();
		// getOffset(now) adds the zone offset in force at that moment, including daylight saving.
		// Current times exceed 2^31 and turn negative in the int cast, but the masks below still
		// take the right low 32 bits.
		int secs = (int)((now + TimeZone.getDefault().getOffset(now)) / 1000 + 2082844800L);
		clk[0] = secs & 0xFF;	// little-endian
		clk[1] = secs >> 8 & 0xFF;
		clk[2] = secs >> 16 & 0xFF;
		// The unsigned shift keeps the top byte in 0..255 even when secs is negative.
		clk[3] = secs >>> 24;

		clk_Copy[0] = clk[0];
		clk_Copy[1] = clk[1];
		clk_Copy[2] = clk[2];
		clk_Copy[3] = clk[3];

		// Fill PRAM
		for (int i = 0; i < 20; i++) {
			prm[i] = 0;
		}

		// Nonzero defaults for the parameter bytes; all the others stay 0.
		prm[0] = 0xA8;
		prm[3] = 0x22;
		prm[4] = 0xCC;
		prm[5] = 0x0A;
		prm[6] = 0xCC;
		prm[7] = 0x0A;
		prm[13] = 0x02;
		prm[14] = 0x63;
		prm[17] = 0x53;
		prm[18] = 0x04;
		prm[19] = 0x4C;
	}

	/**
	 * Each rising clock edge moves one bit, most significant first: the command byte, then the
	 * data byte of a write, or the chip's bits of a read. Command bit 7 is set for a read, bits 6-2
	 * are the address: 0-3 clk, 4-7 clk_Copy, 8-11 prm[0..3], 16-31 prm[4..19].
	 */
	private void clockLines(int old, int lines) {
		if ((lines & 4) != 0) {
			rtcCount = 0;		// Enable high ends the transfer
			return;
		}
		// Only a rising edge of the clock line (bit 1 going from 0 to 1 between old and lines)
		// moves a bit. After 16 edges the transfer is full and further edges are ignored until
		// enable goes high.
		if ((old & 2) != 0 || (lines & 2) == 0 || rtcCount == 16) {
			return;
		}
		rtcCount++;
		if (rtcCount <= 8) {
			// Command bits come in most significant first. After 8 edges a write command returns
			// to wait for its data byte, while a read command falls through and fetches its byte
			// at once.
			rtcCommand = rtcCommand << 1 & 0xFF | lines & 1;
			if (rtcCount < 8 || (rtcCommand & 0x80) == 0) {
				return;
			}
		}
		else if ((rtcCommand & 0x80) != 0) {
			// Edge 9 puts bit 7 on the line and edge 16 bit 0, since the shift is 16 - rtcCount.
			rtcBit = rtcByte >> 16 - rtcCount & 1;		// Read: the chip's next bit
			return;
		}
		else {
			rtcByte = rtcByte << 1 & 0xFF | lines & 1;	// Write: the guest's next bit
			if (rtcCount < 16) {
				return;
			}
		}
		// The command of a read, or the data byte of a write, is complete
		int adr = rtcCommand >> 2 & 0x1F;
		// Example: command 0x81 is a read of address 0, clk[0]; 0x50 is a write to address 20,
		// prm[8]; 0x35 is a write to address 13, which has no register.
		int[] regs = adr < 4 ? clk : adr < 8 ? clk_Copy : adr < 12 || adr >= 16 ? prm : null;
		int i = adr < 8 ? adr & 3 : adr < 12 ? adr - 8 : adr - 12;
		if (regs == null) {
			rtcByte = 0;		// Test and write-protect registers change nothing
		}
		else if (rtcCount == 8) {
			// A read latches the byte now, so the next eight edges can shift it out.
			rtcByte = regs[i];
		}
		else {
			// A write stores the byte only once all 16 edges are in.
			regs[i] = rtcByte;
		}
	}

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // SCC Zilog 8530
    private final int[] rrChA = new int[16];
    /**
     * wrChA[9] bit 3 gates the mouse update in run(); apart from that the register files are only
     * stored and read back.
     */
    private final int[] wrChA = new int[16];
    private final int[] rrChB = new int[16];
    private final int[] wrChB = new int[16];
    private int sccPhase;		// 1 when a register number was written and the next access goes to that register
    /**
     * Register for the second-phase access; a first-phase read also sets it to 0.
     */
    private int sccReg;

    /**
     * Also called on any byte read at an odd SCC address.
     */
    private void resetSCC() {
        sccReg = 0;
        sccPhase = 0;

        for (int i = 0; i < 0x10; i++) {
            rrChA[i] = 0;
            rrChB[i] = 0;
            wrChA[i] = 0;
            wrChB[i] = 0;
        }

        rrChA[0] = 4;
        rrChB[0] = 4;
    }

    /**
     * Writes go to the register picked by the last pointer write. In the pointer phase, the high
     * nibble of the pointer byte is also stored in the register it points to.
     */
    private void writeRegA(int value) {
        wrChA[sccReg] = value;
    }

    private int readRegB() {
        return rrChB[sccReg];
    }

    private void writeRegB(int value) {
        wrChB[sccReg] = value;
    }

    /**
     * Handles byte accesses only, with address 0-7 from the caller. Even addresses 0 and 2 are
     * channel B and channel A control, both using the two-phase pointer scheme; 4 and 6 do
     * nothing. A read at any odd address resets the whole SCC, and odd writes are ignored.
     */
    private void accessSCC(int address) {
        if (byteAccess) {
            if ((address & 1) == 0) {
                switch (address >> 1) {
                case 0:		// Channel B control
                    if (sccPhase == 0) {
                        if (writeCycle) {
                            sccPhase = 1;
                            // The pointer byte's low nibble picks the register for the next
                            // access.
                            sccReg = busData & 0xF;
                            writeRegB(busData & 0xF0);
                            return;
                        }
                        // A first-phase read always reads register 0.
                        sccReg = 0;
                        busData = readRegB();
                        return;
                    }
                    sccPhase = 0;
                    if (writeCycle) {
                        writeRegB(busData);
                        return;
                    }
                    busData = readRegB();
                    return;

                case 1:		// Channel A control
                    if (sccPhase == 0) {
                        if (writeCycle) {
                            sccPhase = 1;
                            sccReg = busData & 0xF;
                            writeRegA(busData & 0xF0);
                            return;
                        }
                        sccReg = 0;
                    }
                    else {
                        sccPhase = 0;
                        if (writeCycle) {
                            writeRegA(busData);
                            return;
                        }
                    }
                    busData = rrChA[sccReg];
                    break;

                default:
                    break;
                }
                return;
            }
            // Odd address: only a read has an effect.
            if (!writeCycle) {
                resetSCC();
            }
        }
    }

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// SCSI and IWM
	private final int[] scsiRegs = new int[16];
	private int iwmStatus;
	private int iwmMode;
	/**
	 * Eight state lines: bit n is cleared by an access to slot 2n of the IWM window and set by
	 * slot 2n + 1. Bit 0x10 also gates mode writes and is mirrored in status bit 0x20, and bit
	 * 0x40 selects the status register on reads.
	 */
	private int iwmLines;

	/**
	 * 255 - mask equals ~mask within the low 8 bits: mask 16 leaves iwmLines & 239.
	 */
	private void setIwmLine(int mask, int value) {
		if (value == 0) {
			iwmLines &= 255 - mask;
			return;
		}
		iwmLines |= mask;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// m68k address and data bus emulation
	private int va;
	/**
	 * Carries the value of the current device cycle: the data being written, or the value accessIo
	 * leaves for a read. Callers preset it to 0 for reads and mask the result to 8 or 16 bits.
	 */
	private int busData;
	/**
	 * True for busRead and busWrite, false for the word and long forms. The SCSI, SCC, IWM and VIA
	 * handlers only answer byte cycles, and the disk port only word cycles.
	 */
	private boolean byteAccess;
	/**
	 * True for the write forms; several handlers clear flags or change state on reads as well as
	 * writes.
	 */
	private boolean writeCycle;

	// Memory mapped devices
	private void accessIo() {
		// I/O is decoded by address ranges: SCSI at 0x580000, SCC reads from 0x800000 and writes
		// from 0xA00000, IWM below 0xE00000, VIA below 0xF00000, the disk driver port at 0xF40000,
		// and an interrupt acknowledge at 0xFFFFF0 and above.
		if (va < 0xC00000) {
			if (va < 0x800000) {
				if (va >= 0x580000 && va < 0x600000) {
					// SCSI
					int offset = va - 0x580000;
					int reg;
					// Registers sit at offsets 16 apart with bit 0 as an extra select: offsets
					// 0x10 and 0x11 are registers 2 and 3, 0x70 and 0x71 registers 14 and 15.
					// Other offsets, and any that would give an index of 16 or more, read 0 and
					// ignore writes.
					if ((offset & 0xE) == 0 && (reg = offset >> 3 | offset & 1) < 16 && byteAccess) {
						if (writeCycle) {
							scsiRegs[reg] = busData;
							// After each write, some registers are recomputed from the others in
							// this order; a write to register 3 with bit 7 set rewrites most of
							// the set.
							if (scsiRegs[1] >> 7 == 1 && (scsiRegs[5] & 1) == 1) {
								scsiRegs[2] |= 0x40;
								scsiRegs[2] &= ~0x20;
								scsiRegs[0] = 0;
							}
							if (scsiRegs[3] >> 7 == 1) {
								scsiRegs[0] = 0;
								scsiRegs[1] = 0;
								scsiRegs[2] = 128;
								scsiRegs[3] &= 0x80;
								scsiRegs[4] &= 0x40;
								scsiRegs[5] &= 0x40;
								scsiRegs[6] = 0;
								scsiRegs[7] = 0;
								scsiRegs[8] = 128;
								scsiRegs[9] = 0;
								scsiRegs[10] = 16;
								scsiRegs[11] = 0;
								scsiRegs[12] = 0;
								scsiRegs[13] = 0;
								scsiRegs[14] = 0;
								scsiRegs[15] = 0;
								// Sets bit 15 of the guest word at address 2850 through the normal
								// bus path.
								busWriteWord(2850, busReadWord(2850) | 0x8000);
							}
							else {
								scsiRegs[2] &= ~0x80;
								scsiRegs[8] &= ~0x80;
							}
							// scsiRegs[3] >> 2 == 1 holds only for values 4 to 7.
							if (scsiRegs[3] >> 2 == 1) {
								scsiRegs[8] |= 2;
								scsiRegs[10] = 16;
								return;
							}
							scsiRegs[8] &= ~2;
							return;
						}
						busData = scsiRegs[reg];
					}
					return;
				}
			}
			else if (va >= 0xA00000) {
				// SCC write
				if (writeCycle) {
					// Write addresses map onto accessSCC's 0-7 range: va 0xBFFFF9 gives 0 (channel
					// B control) and 0xBFFFFB gives 2 (channel A control). Reads below use base
					// 0x9FFFF8, so 0x9FFFF8 gives 0 and 0x9FFFFA gives 2.
					accessSCC(va - 0xBFFFF9 & 7);
					return;
				}
			}
			else if (!writeCycle) {
				// SCC read
				accessSCC(va - 0x9FFFF8 & 7);
				return;
			}
		}
		else if (va < 0xE80000) {
			if (va < 0xE00000) {
				// IWM
				int reg = va - 0xDFE1FF & 0x1FFF;
				if (byteAccess && (reg & 1) == 0) {
					switch (reg >> 9) {
					case 0:
						setIwmLine(1, 0);
						return;
					case 1:
						setIwmLine(1, 1);
						return;
					case 2:
						setIwmLine(2, 0);
						return;
					case 3:
						setIwmLine(2, 1);
						return;
					case 4:
						setIwmLine(4, 0);
						return;
					case 5:
						setIwmLine(4, 1);
						return;
					case 6:
						setIwmLine(8, 0);
						return;
					case 7:
						setIwmLine(8, 1);
						return;
					case 8:
						iwmStatus &= 0xDF;
						setIwmLine(16, 0);
						return;
					case 9:
						iwmStatus |= 0x20;
						setIwmLine(16, 1);
						return;
					case 10:
						setIwmLine(32, 0);
						return;
					case 11:
						setIwmLine(32, 1);
						return;
					case 12:
						setIwmLine(64, 0);
						return;
					case 13:
						setIwmLine(64, 1);
						return;
					case 14:
						if (!writeCycle) {
							int value;
							// (iwmLines & 0x60) >> 6 can only be 0 or 1, so only values 0 and 1
							// are produced. The status register is returned when line 0x40 is set.
							switch ((iwmLines & 0x60) >> 6) {
							case 0:
								value = 0;
								break;
							case 1:
								value = iwmStatus;
								break;
							case 2:
								value = 0;
								break;
							default:
								value = 0;
								break;
							}
							busData = value;
						}
						setIwmLine(128, 0);
						return;
					case 15:
						if (writeCycle) {
							int value = busData;
							if ((iwmLines & 0x10) >> 4 == 0) {
								iwmMode = value;
								iwmStatus = (iwmStatus & 0xE0) + (iwmMode & 0x1F);
							}
						}
						setIwmLine(128, 1);
						break;
					default:
						break;
					}
				}
				return;
			}
		}
		else {
			if (va < 0xF00000) {
				// VIA
				int reg = (va - 0xEFE1FE) % 8192;
				if (byteAccess && (reg & 1) == 0) {
					switch (reg >> 9) {
					case 0: {
						// With pcr bits 5-7 zero, any port B access clears flag bit 3.
						if ((pcr & 0xE0) == 0) {
							ifr &= 0xF7;
							updateIrq();
						}
						if (writeCycle) {
							// The clock chip sees the old and new port B values so it can find
							// clock edges; that is why portB is replaced only afterwards. A write
							// stores all eight bits whatever ddrB says.
							clockLines(portB, busData);
							portB = busData;
							return;
						}
						// A port B read gives back portB & ddrB. When bit 3 of ddrB is clear, bit 3
						// is set while the mouse button is up, and clear while it is down. The
						// result is stored in portB itself.
						int value = portB & ddrB;
						if ((ddrB & 1) == 0) {
							value |= rtcBit;		// Clock chip data line
						}
						int button = 0;
						if ((ddrB & 8) == 0) {
							button = (mouseDown ? 0 : 1) << 3;		// Mouse button
						}
						portB = value + button;
						busData = portB;
						return;
					}

					case 1:
					case 15: {
						// With pcr bits 1-3 zero, any port A access (register 1 or 15) clears flag
						// bit 0, the one raised each clock second.
						if ((pcr & 0xE) == 0) {
							ifr &= 0xFE;
							updateIrq();
						}
						// On a port A write, a set bit in ddrA acts as an output enable for that
						// bit. Bit 6 selects the video page and bit 4 changes the memory overlay.
						if (writeCycle) {
							// Writing has effect on output bits only
							if ((ddrA & 0x40) != 0) {
								// The page changes only while ddrA bit 6 is an output: busData
								// 0x40 selects page 1, 0x00 page 0.
								videoPage = (busData & 0x40) >> 6;
							}
							if ((ddrA & 0x10) != 0) {
								// Likewise for bit 4: writing 0 there turns the overlay off and
								// maps RAM at bank 0.
								mapMemory((busData & 0x10) >> 4);
							}
							portA = busData;
							return;
						}
						// On a port A read, bit 7 reads as set when ddrA bit 7 is clear. The
						// combined value also replaces portA.
						int value = portA & ddrA;
						int extra = 0;
						if ((ddrA & 0x80) == 0) {
							extra = 128;
						}
						portA = value + extra;
						busData = portA;
						break;
					}

					case 2:
						if (writeCycle) {
							ddrB = busData;
							return;
						}
						busData = ddrB;
						return;

					case 3:
						if (writeCycle) {
							ddrA = busData;
							return;
						}
						busData = ddrA;
						return;

					case 4:
						ifr &= 0xBF;		// Clear T1
						updateIrq();
						if (writeCycle) {
							t1c_l = busData;
							return;
						}
						busData = t1c_l;
						return;

					case 5:
						if (writeCycle) {
							t1c_h = busData;
							return;
						}
						busData = t1c_h;
						return;

					case 6:
						if (writeCycle) {
							t1l_l = busData;
							return;
						}
						busData = t1l_l;
						return;

					case 7:
						if (writeCycle) {
							t1l_h = busData;
							ifr &= 0xBF;		// Clear T1
							updateIrq();
							t1c_h = t1l_h;
							t1c_l = t1l_l;
							// Writing the high latch byte starts timer 1 from both latch bytes, so
							// the guest writes the low latch (register 6) first.
							t1Active = 1;
							return;
						}
						busData = t1l_h;
						return;

					case 8:
						if (writeCycle) {
							t2c_l = busData;
							return;
						}
						ifr &= 0xDF;		// Clear T2
						updateIrq();
						busData = t2c_l;
						return;

					case 9:
						if (writeCycle) {
							t2c_h = busData;
							ifr &= 0xDF;		// Clear T2
							updateIrq();
							// Writing the high byte starts timer 2 from t2c_h and t2c_l, so the
							// low byte (register 8) goes first.
							t2Active = 1;
							return;
						}
						busData = t2c_h;
						return;

					case 10:
						// Shift register, connected to the keyboard
						if (shiftActive == 1) {
							// acr bits 2-4 give the shift mode: 1-3 shift in, which answers the
							// stored command, and 4-7 shift out, which takes a new command. Mode 0
							// never sets shiftActive, so it never gets here.
							switch ((acr & 0x1C) >> 2) {
							case 1:
							case 2:
							case 3:
								// Shift in: answer to the last command
								if (kbdWaitCounter != 0) {
									kbdWaitCounter = 0;
								}
								// Per command: 0x10 reports one changed key or starts the 16-tick
								// wait, 0x14 returns the held keypad byte, 0x16 answers 0x0B, 0x36
								// answers 0x7D, and anything else answers 0.
								switch (kbdCommand) {
								case 0:
									sendReply(0);
									break;

								case 0x10:
									if (!pollKeyboard()) {
										kbdWaitCounter = 16;
									}
									break;

								case 0x14:
									sendReply(kbdCmdArg);
									break;

								case 0x16: {
									// Clearing shadow bytes 0-3 makes any of keys 0-31 still held
									// be reported again as changes by later 0x10 commands.
									int i = 4;
									while (--i >= 0) {
										kbdShadow[i] = 0;
									}
									sendReply(0x0B);
									break;
								}

								case 0x36:
									sendReply(0x7D);
									break;

								default:
									sendReply(0);
									break;
								}
								break;

							case 4:
							case 5:
							case 6:
							case 7:
								// Shift out: command to the keyboard
								if (writeCycle) {
									// A write loads the command into shiftReg first; a read sends
									// whatever it already held.
									shiftReg = busData;
								}
								kbdCommand = shiftReg;
								raiseInterrupt(2);
								break;

							default:
								break;
							}
							// One transfer per acr setup: the next shift needs another acr write.
							shiftActive = 0;
						}
						if (!writeCycle) {
							busData = shiftReg;
							return;
						}
						break;

					case 11:
						if (writeCycle) {
							acr = busData;
							switch ((acr & 0x1C) >> 2) {
							case 0:
								shiftActive = 0;
								return;
							default:
								// Any nonzero mode arms the shift register for a single access of
								// register 10.
								shiftActive = 1;
								return;
							}
						}
						busData = acr;
						return;

					case 12:
						if (writeCycle) {
							pcr = busData;
							return;
						}
						busData = pcr;
						return;

					case 13:
						if (writeCycle) {
							// With bit 7 clear, the named flags are cleared: busData 0x40 leaves
							// ifr & 0x3F. With bit 7 set, they are set. 127 - busData equals the
							// complement of busData within bits 0-6 here, since busData is below
							// 0x80.
							if ((busData & 0x80) == 0) {
								ifr &= 127 - busData;		// Clear
							}
							else {
								ifr |= busData & 0x7F;		// Set
							}
							updateIrq();
							return;
						}
						busData = ifr;
						// Bit 7 of a read reports whether any flag is set, whatever ier holds.
						if (ifr != 0) {
							busData |= 0x80;
							return;
						}
						break;

					case 14:
						if (writeCycle) {
							if ((busData & 0x80) == 0) {
								ier &= 127 - busData;
							}
							else {
								ier |= busData & 0x7F;
							}
							updateIrq();
							return;
						}
						busData = ier;
						return;

					default:
						break;
					}
				}
				return;
			}
			if (va >= 0xF40000 && va < 0xF40020) {
				// ROM disk driver interface
				int index = va - 0xF40000;
				// Only word cycles at even offsets below 24 reach the parameter block. Its
				// big-endian fields are: 0 command, 2 result, 4 drive, 8 byte offset, 12 count
				// (replaced by the returned count or size), 16 guest RAM address, and 20 the guest
				// handler address that run() reads.
				if (!byteAccess && (index & 1) == 0 && index < 24) {
					if (writeCycle) {
						System.err.println("Disk set var[" + index + "] = " + Integer.toHexString(busData));
						arrayWriteWord(disk_var, index, busData);
						// Writing offset 0 runs the command at once with whatever the other fields
						// hold, so the guest fills them first.
						if (index == 0) {
							int drive = arrayReadWord(disk_var, 4);
							int header = drive < 3 ? headerLength[drive] : 0;		// No header past the drives
							int result;
							switch (busData) {
							case 0: {
								int offset = arrayReadLong(disk_var, 8);
								int count = arrayReadLong(disk_var, 12);
								int address = arrayReadLong(disk_var, 16);
								// headerLength holds the image header length found at mount time. It
								// is added so that block offsets start at the image data.
								result = readBlocks(ram, address, drive, header + offset, count);
								// The count field is overwritten with the driver's returned count;
								// on the error codes diskResult keeps the value of an earlier
								// call.
								arrayWriteLong(disk_var, 12, diskResult);
								break;
							}

							case 1: {
								int offset = arrayReadLong(disk_var, 8);
								int count = arrayReadLong(disk_var, 12);
								int address = arrayReadLong(disk_var, 16);
								result = writeBlocks(ram, address, drive, header + offset, count);
								arrayWriteLong(disk_var, 12, diskResult);
								break;
							}

							case 2:
								result = ejectDrive(drive);
								break;

							// Commands 3 and 4 only look at the slot: 3 returns 0 for a filled
							// slot and 4 returns 0xFFD4; both return 0xFFBF for an empty slot and
							// 0xFFB8 past the last drive.
							case 3:
								if (drive < 3) {
									if (drives[drive].isInsert()) {
										result = 0;
										break;
									}
									result = 0xFFBF;
									break;
								}
								result = 0xFFB8;
								break;

							case 4:
								if (drive < 3) {
									if (drives[drive].isInsert()) {
										result = 0xFFD4;
										break;
									}
									result = 0xFFBF;
									break;
								}
								result = 0xFFB8;
								break;

							case 5:
								result = driveSize(drive);
								// The size excludes the header: an image file of 409684 bytes with
								// a 0x54 header reports 409600.
								arrayWriteLong(disk_var, 12, diskResult - header);
								break;

							default:
								result = -1;
								break;
							}
							// Every command, unknown ones included, stores its result at offset 2;
							// only the low 16 bits are kept, so -1 reads back as 0xFFFF.
							arrayWriteWord(disk_var, 2, result);
							return;
						}
					}
					else {
						busData = arrayReadWord(disk_var, index);
						System.out.println("Disk get var[" + index + "] = " + Integer.toHexString(busData));
					}
				}
				return;
			}
			if (va >= 0xFFFFF0) {
				// The interrupt acknowledge is only acted on at the end of the current slice.
				// stopCycles cuts the slice short so that happens soon.
				intAck = true;
				stopCycles();
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// m68k memory mapping, overlay = 1 in the beginning

	private void mapMemory(int overlay) {
		// Overlay on: banks 0 and 2 read bios (bank 2 from 0x400000, so address 4 and 0x400004
		// give the same byte), and bank 3 reads and writes ram from 0x600000. Overlay off: bank 0,
		// and bank 1 when ram is at least 2 MB, read and write ram from address 0, so 4 MB covers
		// 0x000000-0x3FFFFF. Entries that one mode sets stay in place after a switch to the other.
		if (overlay != 0) {		// Boot up
			memRead[3] = memWrite[3] = ram;
			offsets[3] = 0x600000;

			memRead[0] = memRead[2] = bios;
			offsets[2] = 0x400000;
			return;
		}
		memRead[0] = memWrite[0] = ram;
		if (ram.length >= 0x200000) {
			memRead[1] = memWrite[1] = ram;
		}
	}

	/**
	 * Big-endian, the order the guest stores values in: bytes 0x12 0x34 at index read as 0x1234.
	 */
	private static int arrayReadWord(byte[] a, int index) {
		return (a[index + 1] & 0xFF) | ((a[index] & 0xFF) << 8);
	}

	private static int arrayReadLong(byte[] a, int index) {
		return (a[index + 3] & 0xFF) | ((a[index + 2] & 0xFF) << 8) | ((a[index + 1] & 0xFF) << 16) | ((a[index] & 0xFF) << 24);
	}

    private static void arrayWriteWord(byte[] a, int index, int value) {
        a[index + 1] = (byte)value;
        a[index] = (byte)(value >> 8);
    }

	private static void arrayWriteLong(byte[] a, int index, int value) {
		a[index + 3] = (byte)value;
		a[index + 2] = (byte)(value >> 8);
		a[index + 1] = (byte)(value >> 16);
		a[index] = (byte)(value >> 24);
	}

	/**
	 * One array per 2 MB bank (address >> 21, banks 0-3 below 0x700000); null sends the access to
	 * accessIo. Reads and writes have separate tables, so a bank can be readable and not writable.
	 */
	private final byte[][] memRead = new byte[4][];
	private final byte[][] memWrite = new byte[4][];

	/**
	 * Guest address that maps to index 0 of each bank's array.
	 */
	private final int[] offsets = new int[4];

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// m68k bus access
	private int busRead(int address) {
		// Addresses are cut to 24 bits. An array serves the byte only when address - offset falls
		// inside it; everything else, including addresses past the array's end, becomes a byte
		// read cycle in accessIo with the unchanged 24-bit address in va.
		int addr = address & 0xFFFFFF;
		byte[] page = null;

		if (addr < 0x700000) {
			int bank = addr >> 21;
			if ((page = memRead[bank]) != null) {
				int offset;
				if ((offset = addr - offsets[bank]) >= page.length) {
					page = null;
				}
				else {
					addr = offset;
				}
			}
		}

		if (page == null) {
			va = addr;
			// Presetting 0 makes addresses no device decodes read as 0.
			busData = 0;
			byteAccess = true;
			writeCycle = false;
			accessIo();
			return busData & 0xFF;
		}
		return page[addr] & 0xFF;
	}

	private int busReadWord(int address) {
		int addr = address & 0xFFFFFF;
		byte[] page = null;

		if (addr < 0x700000) {
			int bank = addr >> 21;
			if ((page = memRead[bank]) != null) {
				int offset;
				if ((offset = addr - offsets[bank]) >= page.length) {
					page = null;
				}
				else {
					addr = offset;
				}
			}
		}

		if (page == null) {
			va = addr;
			busData = 0;
			writeCycle = false;
			byteAccess = false;
			accessIo();
			return busData & 0xFFFF;
		}
		// Two bytes, high byte first; the bounds test above covers only the first byte.
		return (page[addr + 1] & 0xFF) | ((page[addr] & 0xFF) << 8);
	}

	private int busReadLong(int address) {
		int addr = address & 0xFFFFFF;
		byte[] page = null;

		if (addr < 0x700000) {
			int bank = addr >> 21;
			if ((page = memRead[bank]) != null) {
				int offset;
				if ((offset = addr - offsets[bank]) >= page.length) {
					page = null;
				}
				else {
					addr = offset;
				}
			}
		}

		if (page == null) {
			va = addr;
			busData = 0;
			writeCycle = false;
			byteAccess = false;
			accessIo();
			// Outside the arrays a long read is two word cycles, at addr and then addr + 2, joined
			// with the first as the high half.
			int high = busData;
			va = addr + 2;
			busData = 0;
			writeCycle = false;
			byteAccess = false;
			accessIo();
			return high << 16 | busData & 0xFFFF;
		}
		return (page[addr + 3] & 0xFF) | ((page[addr + 2] & 0xFF) << 8) | ((page[addr + 1] & 0xFF) << 16) | ((page[addr] & 0xFF) << 24);
	}

	/**
	 * Writes consult memWrite, so a bank with a read array but no write array sends its writes to
	 * accessIo, which ignores addresses below 0x580000. That is the case for bios at bank 0 when
	 * the overlay is first set.
	 */
	private void busWrite(int address, int value) {
		int addr = address & 0xFFFFFF;
		byte[] page = null;

		if (addr < 0x700000) {
			int bank = addr >> 21;
			if ((page = memWrite[bank]) != null) {
				int offset;
				if ((offset = addr - offsets[bank]) >= page.length) {
					page = null;
				}
				else {
					addr = offset;
				}
			}
		}

		if (page != null) {
			page[addr] = (byte)value;
			return;
		}
		va = addr;
		busData = value & 0xFF;
		writeCycle = true;
		byteAccess = true;
		accessIo();
	}

	private void busWriteWord(int address, int value) {
		int addr = address & 0xFFFFFF;
		byte[] page = null;

		if (addr < 0x700000) {
			int bank = addr >> 21;
			if ((page = memWrite[bank]) != null) {
				int offset;
				if ((offset = addr - offsets[bank]) >= page.length) {
					page = null;
				}
				else {
					addr = offset;
				}
			}
		}

		if (page != null) {
			page[addr + 1] = (byte)value;
			page[addr] = (byte)(value >> 8);
			return;
		}
		va = addr;
		busData = value & 0xFFFF;
		byteAccess = false;
		writeCycle = true;
		accessIo();
	}

	private void busWriteLong(int address, int value) {
		int addr = address & 0xFFFFFF;
		byte[] page = null;

		if (addr < 0x700000) {
			int bank = addr >> 21;
			if ((page = memWrite[bank]) != null) {
				int offset;
				if ((offset = addr - offsets[bank]) >= page.length) {
					page = null;
				}
				else {
					addr = offset;
				}
			}
		}

		if (page != null) {
			page[addr + 3] = (byte)value;
			page[addr + 2] = (byte)(value >> 8);
			page[addr + 1] = (byte)(value >> 16);
			page[addr] = (byte)(value >> 24);
			return;
		}
		va = addr;
		// The high word goes first, at addr, then the low word at addr + 2.
		busData = value >>> 16;
		byteAccess = false;
		writeCycle = true;
		accessIo();
		va = addr + 2;
		busData = value & 0xFFFF;
		byteAccess = false;
		writeCycle = true;
		accessIo();
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// m68k registers
	private final int[] r = new int[16];
	/**
	 * r[0..7] are the data registers and r[8..15] the address registers, with r[15] always the
	 * active stack pointer. altSP holds the user SP while in supervisor mode and intSP the
	 * supervisor SP while in user mode.
	 */
	private int altSP, intSP, pc;		// user and supervisor stack pointers
	/**
	 * Interrupt mask from SR bits 8-10; run() also raises it to the level it takes.
	 */
	private int intLevel;

	private boolean trace, supervisor, master;
	private boolean intAck;			// Interrupt acknowledge cycle requested
	private boolean tracePending;		// Trace exception pending
	/**
	 * Set by requestInterrupt, then checked and cleared at the end of the slice.
	 */
	private boolean intPending;
	private boolean zero, negative, carry, overflow, extend;

	/**
	 * opSize is the operand size in bytes (1, 2 or 4). opMode tells where resolveEa put the
	 * operand: 0 memory at opVal, 1 address register opVal, 2 data register opVal, 3 immediate
	 * value opVal, 4 CCR, 5 SR.
	 */
	private int opSize, opMode, opVal;
	private int opcode;

	/**
	 * Counts instructions, not timed cycles: one per pass of run()'s inner loop.
	 * lastRemainingCycles holds what stopCycles cut off, so that the slice can go on after pending
	 * exceptions are taken.
	 */
	private int currentCycles;
	private int lastRemainingCycles;

	/**
	 * The 4-bit condition field of Bcc, Scc and DBcc; Bcc never reaches case 1 here, since it
	 * treats that value as BSR.
	 */
	private boolean testCondition(int cond) {
		switch (cond) {
		case 0:
			return true;				// (T)  True

		case 1:
			return false;				// (F)  False

		case 2:
			return (!carry && !zero);	// (HI) Higher

		case 3:
			return (carry || zero);		// (LS) Lower or Same

		case 4:
			return !carry;				// (CC) Carry Clear

		case 5:
			return carry;				// (CS) Carry Set

		case 6:
			return !zero;				// (NE) Not Equal

		case 7:
			return zero;				// (EQ) Equal

		case 8:
			return !overflow;			// (VC) oVerflow Clear

		case 9:
			return overflow;			// (VS) oVerflow Set

		case 10:
			return !negative;			// (PL) Plus

		case 11:
			return negative;			// (MI) Minus

		case 12:
			return negative == overflow;	// (GE) Greater or Equal

		case 13:
			return negative != overflow;	// (LT) Less Than

		case 14:
			return (!zero && negative == overflow);		// (GT) Greater Than

		case 15:
			return (zero || negative != overflow);		// (LE) Less or Equal

		default:
			return false;
		}
	}

	/**
	 * Example: supervisor, mask 7 and Z set pack to 0x2000 | 0x0700 | 0x0004 = 0x2704.
	 */
	private int getStatusRegister() {
		return (trace ? 0x8000 : 0) | (supervisor ? 0x2000 : 0) | (master ? 0x1000 : 0) | intLevel << 8 | (extend ? 0x0010 : 0)
				| (negative ? 0x0008 : 0) | (zero ? 0x0004 : 0) | (overflow ? 0x0002 : 0) | (carry ? 0x0001 : 0);
	}

	private void setCcrFlags(int ccr) {
		extend = (ccr & 0x10) != 0;
		negative = (ccr & 0x08) != 0;
		zero = (ccr & 0x04) != 0;
		overflow = (ccr & 0x02) != 0;
		carry = (ccr & 0x01) != 0;
	}

	/**
	 * Updates SR from a 16-bit value and, when the supervisor bit changes, swaps r[15] with the
	 * stored stack pointer of the other mode.
	 */
	private void setStatusRegister(int sr) {
		boolean wasSuper = supervisor;
		int oldLevel = intLevel;

		setCcrFlags(sr);

		trace = (sr & 0x8000) != 0;
		supervisor = (sr & 0x2000) != 0;
		master = (sr & 0x1000) != 0;
		intLevel = (sr >> 8) & 7;

		// Switch SP
		if (wasSuper != supervisor) {
			if (wasSuper) {
				intSP = r[15];
				r[15] = altSP;
			}
			else {
				altSP = r[15];
				r[15] = intSP;
			}
		}

		// A new mask requests another look at the interrupt line after the slice, which is how a
		// VIA request held back by the old mask is taken.
		if (intLevel != oldLevel) {
			requestInterrupt();
		}

		// With trace set, the slice is cut to one more instruction; run() then marks the trace
		// before the next sub-slice. Clearing trace drops any trace already pending.
		if (trace) {
			stopCycles();
			return;
		}
		tracePending = false;
	}

	/**
	 * pc advances without the 24-bit mask that setPc applies; busReadWord masks the address
	 * anyway.
	 */
	private int fetchWord() {
		int result = busReadWord(pc);
		pc += 2;
		return result;
	}

	private int fetchLong() {
		int result = busReadLong(pc);
		pc += 4;
		return result;
	}

	private void setPc(int value) {
		pc = value & 0xFFFFFF;
	}

	/**
	 * Builds a short frame on the supervisor stack: pc as a long, then the old SR as a word, so
	 * the SR sits at the lower address where RTE reads it first. Example: r[15] 0x1000 leaves pc
	 * at 0xFFC, SR at 0xFFA and r[15] at 0xFFA. Supervisor mode is forced without
	 * setStatusRegister, so intLevel and the interrupt request are left as they are.
	 */
	private void enterException(int dst) {
		int oldSr = getStatusRegister();
		if (!supervisor) {
			// Switch SP
			altSP = r[15];
			r[15] = intSP;
			supervisor = true;
		}

		r[15] -= 4;
		busWriteLong(r[15], pc);

		r[15] -= 2;
		busWriteWord(r[15], oldSr);

		setPc(dst);
		tracePending = false;
		master = false;
		trace = false;
	}

	/**
	 * Vector nr's handler address is the long at nr * 4: vector 4 is read from address 0x10, which
	 * comes from bios while the overlay is on.
	 */
	private void takeVector(int nr) {
		enterException(busReadLong(nr << 2));
	}

	// (d8,An,Xn) brief extension word
	private int calcIndexEa(int base) {
		// ext bits 12-15 pick any of the 16 registers as the index (0-7 data, 8-15 address); bit
		// 11 clear uses only its low word, sign-extended; the low byte is a signed displacement.
		// Example: ext 0x9004 is A1 as a word, displacement 4.
		int ext = fetchWord();
		int idx = r[ext >> 12 & 0xF];
		if ((ext & 0x800) == 0) {
			idx = (short)idx;
		}

		return base + (byte)ext + idx;
	}

	// Resolves the operand, 'p' is the mode, 'x' is the register or value.
	private void resolveEa(int p, int x) {
		// Resolving may fetch extension words and steps address registers for (An)+ and -(An), so
		// it has to run exactly once per operand, in instruction order.
		switch (p) {
		case 0:							// Dn
			opMode = 2;
			opVal = x;
			return;

		case 1:							// An
			opMode = 1;
			opVal = x;
			return;

		case 2:							// (An)
			opMode = 0;
			opVal = r[x + 8];
			return;

		case 3:							// (An)+
			opMode = 0;
			opVal = r[x + 8];
			if (x == 7 && opSize == 1) {
				r[x + 8] += 2;			// Stack stays word aligned
				return;
			}
			r[x + 8] += opSize;
			return;

		case 4:							// -(An)
			opMode = 0;
			if (x == 7 && opSize == 1) {
				r[x + 8] -= 2;			// Stack stays word aligned
			}
			else {
				r[x + 8] -= opSize;
			}
			opVal = r[x + 8];
			return;

		case 5:		// (d16,An)
			opMode = 0;
			opVal = r[x + 8] + (short)fetchWord();
			return;

		case 6:		// (d8,An,Xn)
			opMode = 0;
			opVal = calcIndexEa(r[x + 8]);
			return;

		case 7:
			switch (x) {
			case 0:							// (xxx).W
				opMode = 0;
				opVal = (short)fetchWord();
				return;

			case 1:							// (xxx).L
				opMode = 0;
				opVal = fetchLong();
				return;

			case 2:							// (d16,PC)
				opMode = 0;
				opVal = pc;
				opVal += (short)fetchWord();
				return;

			case 3:		// (d8,PC,Xn)
				opMode = 0;
				opVal = calcIndexEa(pc);
				return;

			case 4:		// Immediate
				opMode = 3;
				switch (opSize) {
				case 1: {
					// A byte immediate still fills a whole extension word; its value is the low
					// byte at pc + 1.
					int value = busRead(pc + 1);
					pc += 2;
					opVal = (byte)value;
					return;
				}

				case 2:
					opVal = (short)fetchWord();
					return;

				case 4:
					opVal = fetchLong();
					return;

				default:
					return;
				}

			default:
				return;
			}

		case 8:		// Value given by the instruction
			opMode = 3;
			opVal = x;
			return;

		case 10:	// CCR
			opMode = 4;
			return;

		case 11:	// SR
			opMode = 5;
			break;

		default:
			break;
		}
	}

	/**
	 * Byte and word values come back sign-extended to int, so callers test the sign with < 0.
	 * Address registers are returned whole whatever opSize says.
	 */
	private int readOperand() {
		int value;
		switch (opMode) {
		case 0:		// Memory
			switch (opSize) {
			case 1:
				value = (byte)busRead(opVal);
				break;

			case 2:
				value = (short)busReadWord(opVal);
				break;

			default:
				value = busReadLong(opVal);
				break;
			}
			break;

		case 1:		// An
			value = r[opVal + 8];
			break;

		case 2:		// Dn
			value = r[opVal];
			switch (opSize) {
			case 1:
				value = (byte)value;
				break;

			case 2:
				value = (short)value;
				break;

			default:
				break;
			}
			break;

		case 3:		// Immediate
			value = opVal;
			break;

		case 4:		// CCR
			value = getStatusRegister() & 0xFF;
			break;

		default:
			value = getStatusRegister();
			break;
		}
		return value;
	}

	/**
	 * Byte and word stores to a data register keep its upper bits: D0 = 0x12345678 with a byte
	 * write of 0xAB becomes 0x123456AB. Address registers always take the whole value. An
	 * immediate destination backs pc up by 2 and takes vector 4.
	 */
	private void writeOperand(int value) {
		switch (opMode) {
		case 0:
			switch (opSize) {
			case 1:
				busWrite(opVal, value);
				return;

			case 2:
				busWriteWord(opVal, value);
				return;

			case 4:
				busWriteLong(opVal, value);
				break;

			default:
				break;
			}
			return;

		case 1:
			r[opVal + 8] = value;
			return;

		case 2:
			switch (opSize) {
			case 1:
				r[opVal] = (r[opVal] & ~0xFF) | (value & 0xFF);
				return;

			case 2:
				r[opVal] = (r[opVal] & ~0xFFFF) | (value & 0xFFFF);
				return;

			case 4:
				r[opVal] = value;
				break;

			default:
				break;
			}
			return;

		case 4:
			setCcrFlags(value);
			return;

		case 5:
			setStatusRegister(value);
			return;

		default:
			pc -= 2;
			takeVector(4);
			return;
		}
	}

	// MOVE SRC, DST with flags (not for address registers)
	private void executeMove(int srm, int srr, int dsm, int dsr) {
		// Source first, then destination, so the source's extension words are fetched before the
		// destination's.
		resolveEa(srm, srr);
		int src = readOperand();

		resolveEa(dsm, dsr);
		// A write to an address register leaves the flags unchanged; CLR reaches here with the
		// constant 0 as source.
		if (opMode != 1) {
			carry = false;
			overflow = false;
			zero = src == 0;
			negative = src < 0;
		}
		writeOperand(src);
	}

	/**
	 * Moves a value without touching any flag; mode 10 or 11 as destination writes through
	 * setCcrFlags or setStatusRegister.
	 */
	private void copyOperand(int srm, int srr, int dsm, int dsr) {
		resolveEa(srm, srr);
		int val = readOperand();
		resolveEa(dsm, dsr);
		writeOperand(val);
	}

	// ADD		op=0
	// SUB		op=1
	// ADDX		op=2
	// SUBX		op=3
	// ABCD		op=4
	// SBCD		op=5
	// OR		op=6
	// AND		op=7
	// EOR		op=8
	// ASL		op=9
	// ASR		op=10
	// LSL		op=11
	// LSR		op=12
	// ROXL		op=13
	// ROXR		op=14
	// ROL		op=15
	// ROR		op=16
	private void executeArith(int srm, int srr, int dsm, int dsr, int op) {
		// Source and destination are both read before anything is written, so in the -(Ay),-(Ax)
		// forms both predecrements happen first. The result goes to the destination, the last
		// operand resolved.
		resolveEa(srm, srr);
		int src = readOperand();
		resolveEa(dsm, dsr);
		int result = readOperand();

		// An address-register destination supports only ADD and SUB, on all 32 bits and without
		// flags; every other op takes vector 4.
		if (dsm == 1) {
			// Address registers: no flags are affected
			if (op == 0) {
				result += src;
			}
			else {
				if (op != 1) {
					pc -= 2;
					takeVector(4);
					return;
				}
				result -= src;
			}
		}
		else switch (op) {
		case 0: {	// ADD
			boolean sm = src < 0;
			boolean dm = result < 0;
			result += src;
			if (opSize == 1) {
				result = (byte)result;
			}
			else if (opSize == 2) {
				result = (short)result;
			}
			zero = result == 0;
			negative = result < 0;
			// Signs of the sign-extended inputs decide V: byte 0x7F + 0x01 gives 0x80 (-128), so V
			// is set and C is clear.
			overflow = sm && dm && !negative || !sm && !dm && negative;
			// Carry follows from the signs: both inputs negative, or either one negative with a
			// non-negative result.
			extend = carry = sm && dm || !negative && (dm || sm);
			break;
		}

		case 1: {	// SUB
			boolean sm = src < 0;
			boolean dm = result < 0;
			result -= src;
			if (opSize == 1) {
				result = (byte)result;
			}
			else if (opSize == 2) {
				result = (short)result;
			}
			zero = result == 0;
			negative = result < 0;
			// result = dst - src: byte 0x00 - 0x01 gives 0xFF, setting N and C and leaving V
			// clear.
			overflow = sm != dm && negative != dm;
			extend = carry = sm && !dm || negative && (!dm || sm);
			break;
		}

		case 2: {	// ADDX
			boolean sm = src < 0;
			boolean dm = result < 0;
			result += src + (extend ? 1 : 0);
			if (opSize == 1) {
				result = (byte)result;
			}
			else if (opSize == 2) {
				result = (short)result;
			}
			// Z is only ever cleared here, so across a chain of ADDX it stays clear once any part
			// was nonzero.
			if (result != 0) {
				zero = false;
			}
			negative = result < 0;
			extend = carry = sm && dm || !negative && (dm || sm);
			overflow = sm && dm && !negative || !sm && !dm && negative;
			break;
		}

		case 3: {	// SUBX
			boolean sm = src < 0;
			boolean dm = result < 0;
			result = result - src - (extend ? 1 : 0);
			if (opSize == 1) {
				result = (byte)result;
			}
			else if (opSize == 2) {
				result = (short)result;
			}
			if (result != 0) {
				zero = false;
			}
			negative = result < 0;
			overflow = !sm && dm && !negative || sm && !dm && negative;
			extend = carry = sm && !dm || negative && (!dm || sm);
			break;
		}

		case 4: {	// ABCD
			boolean sm = src < 0;
			boolean dm = result < 0;
			// Adds packed decimal digits: the low nibbles with X, plus 6 past 9, then 0x60 more
			// when the high part exceeds 0x90. Example 0x19 + 0x28: lo = 9 + 8 = 17, adjusted to
			// 0x17; hi = 0x30; the sum is 0x47 with no carry.
			int lo = (src & 0x0F) + (result & 0x0F) + (extend ? 1 : 0);
			int hi = (src & 0xF0) + (result & 0xF0);
			if (lo > 9) {
				lo += 6;
			}
			int sum = hi + lo;
			// Carry and X are set when the sum's high part passes 0x90, as with 0xA0 or more.
			carry = extend = (sum & 0x01F0) > 0x90;
			if (carry) {
				sum += 0x60;
			}
			if ((result = (byte)sum) != 0) {
				zero = false;
			}
			negative = result < 0;
			overflow = sm != dm && negative != dm;
			break;
		}

		case 5: {	// SBCD
			boolean sm = src < 0;
			boolean dm = result < 0;
			// Subtracts digit by digit with X, using the same rules as ABCD for Z and V.
			int lo = (result & 0x0F) - (src & 0x0F) - (extend ? 1 : 0);
			int hi = (result & 0xF0) - (src & 0xF0);
			if (lo > 9) {
				lo -= 6;
				hi -= 0x10;
			}
			int diff = hi + (lo & 0x0F);
			carry = extend = (hi & 0x01F0) > 0x90;
			if (carry) {
				diff -= 0x60;
			}
			if ((result = (byte)diff) != 0) {
				zero = false;
			}
			negative = result < 0;
			overflow = sm != dm && negative != dm;
			break;
		}

		case 6:		// OR
			// Both inputs are already sign-extended, so the logical result is too, and N and Z can
			// be read straight from the int.
			result |= src;
			carry = false;
			overflow = false;
			zero = result == 0;
			negative = result < 0;
			break;

		case 7:		// AND
			result &= src;
			carry = false;
			overflow = false;
			zero = result == 0;
			negative = result < 0;
			break;

		case 8:		// EOR
			result ^= src;
			carry = false;
			overflow = false;
			zero = result == 0;
			negative = result < 0;
			break;

		case 9: {	// ASL
			// The count is taken mod 64. Counts over 32 give 0 directly, since a Java int shift
			// uses only the low five bits of its count.
			int count = src & 0x3F;
			int dst = result;

			if (count == 0) {
				carry = false;
				overflow = false;
			}
			else {
				int shifted;
				if (count > 32) {
					shifted = 0;
				}
				else {
					// Shifting one bit less first lets the last bit shifted out be read as the
					// sign of shifted. That bit becomes C and X.
					shifted = result << count - 1;
				}
				if (opSize == 1) {
					shifted = (byte)shifted;
				}
				else if (opSize == 2) {
					shifted = (short)shifted;
				}
				// Example: byte 0x40 shifted by 1 keeps shifted at 0x40, so C is clear, and result
				// becomes 0x80 (-128).
				carry = extend = shifted < 0;
				result = shifted << 1;
				if (opSize == 1) {
					result = (byte)result;
				}
				else if (opSize == 2) {
					result = (short)result;
				}
			}

			// Overflow if shifting back doesn't give the original value
			int back;
			if (result < 0) {
				back = -(-result >>> count);
			}
			else {
				back = result >>> count;
			}
			// In the example above, shifting -128 back gives -64, not 64, so V is set because the
			// sign changed.
			overflow = back != dst;
			zero = result == 0;
			negative = result < 0;
			break;
		}

		case 10: {	// ASR
			int count = src & 0x3F;
			// Negative values are complemented, shifted logically and complemented back, which
			// shifts in copies of the sign; C is flipped back the same way. Example byte -4 (0xFC)
			// by 1: ~ gives 3, C from bit 0 is 1 and flips to 0, and 1 complemented gives -2.
			negative = result < 0;
			overflow = false;
			if (count == 0) {
				carry = false;
			}
			else {
				if (negative) {
					result = ~result;
				}
				if (opSize == 1) {
					result &= 0xFF;
				}
				else if (opSize == 2) {
					result &= 0xFFFF;
				}
				int shifted;
				if (count > 32) {
					shifted = 0;
				}
				else {
					shifted = result >>> (count - 1);
				}
				carry = (shifted & 1) != 0;
				result = shifted >>> 1;
				if (negative) {
					carry = !carry;
					result = ~result;
				}
				extend = carry;
			}

			zero = result == 0;
			break;
		}

		case 11: {	// LSL
			int count = src & 0x3F;
			if (count == 0) {
				carry = false;
			}
			else {
				int shifted;
				if (count > 32) {
					shifted = 0;
				}
				else {
					shifted = result << count - 1;
				}
				if (opSize == 1) {
					shifted = (byte)shifted;
				}
				else if (opSize == 2) {
					shifted = (short)shifted;
				}
				carry = extend = shifted < 0;
				result = shifted << 1;
				if (opSize == 1) {
					result = (byte)result;
				}
				else if (opSize == 2) {
					result = (short)result;
				}
			}

			zero = (result == 0);
			negative = result < 0;
			overflow = false;
			break;
		}

		case 12: {	// LSR
			int count = src & 0x3F;
			if (count == 0) {
				carry = false;
			}
			else {
				// Masking to the operand size first keeps the sign-extended high bits from
				// shifting in.
				if (opSize == 1) {
					result &= 0xFF;
				}
				else if (opSize == 2) {
					result &= 0xFFFF;
				}
				int shifted;
				if (count > 32) {
					shifted = 0;
				}
				else {
					shifted = result >>> (count - 1);
				}
				carry = extend = (shifted & 1) != 0;
				result = shifted >>> 1;
			}

			zero = (result == 0);
			negative = result < 0;
			overflow = false;
			break;
		}

		case 13: {	// ROXL
			int count = src & 0x3F;
			if (count == 0) {
				// Count 0 copies X to C and leaves the value as it was.
				carry = extend;
			}
			else {
				for (; count != 0; count--) {
					// One bit per pass: the top bit, read as the sign of the sign-extended value,
					// goes to C and then X, and the old X comes in at bit 0.
					carry = result < 0;
					result <<= 1;
					if (extend) {
						result |= 1;
					}
					if (opSize == 1) {
						result = (byte)result;
					}
					else if (opSize == 2) {
						result = (short)result;
					}
					extend = carry;
				}
			}
			zero = result == 0;
			negative = result < 0;
			overflow = false;
			break;
		}

		case 14: {	// ROXR
			int count = src & 0x3F;
			// topBit is the top bit of the operand size, for example 0x80 for a byte. It receives
			// the bit rotated in.
			int topBit = 1 << (opSize << 3) - 1;
			if (count == 0) {
				carry = extend;
			}
			else {
				if (opSize == 1) {
					result &= 0xFF;
				}
				else if (opSize == 2) {
					result &= 0xFFFF;
				}

				for (; count != 0; count--) {
					carry = (result & 1) != 0;
					result >>>= 1;
					if (extend) {
						result |= topBit;
					}
					extend = carry;
				}

				if (opSize == 1) {
					result = (byte)result;
				}
				else if (opSize == 2) {
					result = (short)result;
				}
			}

			zero = (result == 0);
			negative = result < 0;
			overflow = false;
			break;
		}

		case 15: {	// ROL
			int count = src & 0x3F;
			if (count == 0) {
				carry = false;
			}
			else {
				for (; count != 0; count--) {
					// Like ROXL, but the bit leaving the top comes back in at bit 0, and X is left
					// alone.
					carry = result < 0;
					result <<= 1;
					if (carry) {
						result |= 1;
					}
					if (opSize == 1) {
						result = (byte)result;
					}
					else if (opSize == 2) {
						result = (short)result;
					}
				}
			}

			zero = (result == 0);
			negative = result < 0;
			overflow = false;
			break;
		}

		case 16: {	// ROR
			int count = src & 0x3F;
			int topBit = 1 << (opSize << 3) - 1;
			if (count == 0) {
				carry = false;
			}
			else {
				if (opSize == 1) {
					result &= 0xFF;
				}
				else if (opSize == 2) {
					result &= 0xFFFF;
				}
				for (; count != 0; count--) {
					carry = (result & 1) != 0;
					result >>>= 1;
					if (carry) {
						result |= topBit;
					}
				}
				if (opSize == 1) {
					result = (byte)result;
				}
				else if (opSize == 2) {
					result = (short)result;
				}
			}

			zero = (result == 0);
			negative = result < 0;
			overflow = false;
			break;
		}

		default:
			pc -= 2;
			takeVector(4);
			return;
		}
		// Only cases that produced a result get here; rejected ops returned after taking vector 4.
		writeOperand(result);
	}

	// CMP SRC, DST
	private void executeCompare(int srm, int srr, int dsm, int dsr) {
		// Same flag rules as SUB, except that X is left alone and the difference only sets flags.
		resolveEa(srm, srr);
		int src = readOperand();
		resolveEa(dsm, dsr);
		int dst = readOperand();

		boolean sm = src < 0;
		boolean dm = dst < 0;

		int result = dst - src;
		// With an address-register destination the full 32-bit difference is kept.
		if (dsm != 1) {
			if (opSize == 1) {
				result = (byte)result;
			}
			else if (opSize == 2) {
				result = (short)result;
			}
		}
		zero = (result == 0);
		negative = result < 0;
		overflow = sm != dm && negative != dm;
		carry = sm && !dm || (negative && (!dm || sm));
	}

	// BTST op=17, BCHG op=18, BCLR op=19, BSET op=20
	private void executeBitOp(int srm, int srr, int dsm, int dsr, int op) {
		// The bit number is read as a byte, from Dn or from the immediate word.
		opSize = 1;
		resolveEa(srm, srr);
		int bit = readOperand();
		if (dsm == 0) {
			opSize = 4;		// Data register is always long
		}
		resolveEa(dsm, dsr);
		int dst = readOperand();

		if (dsm != 1) {
			int bitIndex;
			if (dsm != 0) {
				bitIndex = bit & 7;
			}
			else {
				bitIndex = bit & 0x1F;
			}
			// Data registers hold 32 bits, so the number is taken mod 32, while memory operands
			// are single bytes, so mod 8: bit 9 is bit 9 of D0 but bit 1 of (A0). Z is the inverse
			// of the tested bit before any change.
			zero = (dst & 1 << bitIndex) == 0;
			if (op != 17) {
				int result;
				switch (op) {
				case 18:
					result = dst ^ 1 << bitIndex;
					break;
				case 19:
					result = dst & ~(1 << bitIndex);
					break;
				case 20:
					result = dst | 1 << bitIndex;
					break;
				default:
					pc -= 2;
					takeVector(4);
					return;
				}
				writeOperand(result);
			}
		}
	}

	// NOT op=0, NEG op=1, NEGX op=2, NBCD op=3, TAS op=4
	private void executeUnary(int mode, int r1, int op) {
		// Address-register operands take vector 4. Each op reads, computes and writes back to the
		// same resolved operand.
		if (mode == 1) {
			pc -= 2;
			takeVector(4);
			return;
		}

		resolveEa(mode, r1);
		int val = readOperand();

		switch (op) {
		case 0:			// NOT
			val = ~val;
			if (opSize == 1) {
				val = (byte)val;
			}
			else if (opSize == 2) {
				val = (short)val;
			}
			zero = val == 0;
			negative = val < 0;
			carry = false;
			overflow = false;
			break;

		case 1: {		// NEG
			boolean sm = val < 0;
			// Example: byte 0x80 negates to 0x80 again, so N, V, C and X are all set.
			val = 0 - val;
			if (opSize == 1) {
				val = (byte)val;
			}
			else if (opSize == 2) {
				val = (short)val;
			}
			zero = val == 0;
			negative = val < 0;
			overflow = sm && negative;
			extend = carry = sm || negative;
			break;
		}

		case 2: {		// NEGX
			boolean sm = val < 0;
			val = 0 - val - (extend ? 1 : 0);
			if (opSize == 1) {
				val = (byte)val;
			}
			else if (opSize == 2) {
				val = (short)val;
			}
			if (val != 0) {
				zero = false;
			}
			negative = val < 0;
			overflow = sm && negative;
			extend = carry = sm || negative;
			break;
		}

		case 3: {		// NBCD
			int lo = -(val & 0x0F) - (extend ? 1 : 0);
			int hi = -(val & 0xF0);
			if (lo > 9) {
				lo -= 6;
				hi -= 0x10;
			}
			int result = hi + (lo & 0x0F);
			carry = extend = (hi & 0x01F0) > 0x90;
			if (carry) {
				result -= 0x60;
			}
			val = result;
			if (opSize == 1) {
				val = (byte)val;
			}
			else if (opSize == 2) {
				val = (short)val;
			}
			negative = val < 0;
			if (val != 0) {
				zero = false;
			}
			break;
		}

		case 4:			// TAS
			// The flags describe the value before bit 7 is set.
			zero = val == 0;
			negative = val < 0;
			carry = false;
			overflow = false;
			val |= 0x80;
			break;

		default:
			break;
		}

		writeOperand(val);
	}

	/**
	 * Opcode bits 6-7: 0 byte, 1 word, 2 long; 3 leaves opSize as it was.
	 */
	private void setOperandSize() {
		switch (opcode >> 6 & 3) {
		case 0:
			opSize = 1;
			return;
		case 1:
			opSize = 2;
			return;
		case 2:
			opSize = 4;
			break;
		default:
			break;
		}
	}

	// MOVEM, direction = 0 registers to memory, direction = 1 memory to registers
	private void executeMovem(int direction, int srm, int srr) {
		// regs is the mask word after the opcode: bit i selects r[i] (D0-D7 then A0-A7), except
		// for -(An). Word loads into registers are sign-extended to 32 bits. (An)+ only loads
		// registers and -(An) only stores them; the other direction of those modes does nothing.
		int regs = fetchWord();

		switch (srm) {
		case 3:	// (An)+
			if (direction == 1) {
				int addr = r[srr + 8];
				if (opSize == 2) {
					for (int i = 0; i < 16; ++i) {
						if ((regs & (1 << i)) != 0) {
							r[i] = (short)busReadWord(addr);
							addr += 2;
						}
					}
					r[srr + 8] = addr;
				}
				else {
					for (int i = 0; i < 16; ++i) {
						if ((regs & (1 << i)) != 0) {
							r[i] = busReadLong(addr);
							addr += 4;
						}
					}
				}
				r[srr + 8] = addr;
				return;
			}
			break;

		case 4:	// -(An), register mask is reversed
			if (direction == 0) {
				int addr = r[srr + 8];
				if (opSize == 2) {
					for (int i = 15; i >= 0; --i) {
						// Reversed mask: bit 0 stands for r[15] (A7) and bit 15 for r[0], and
						// registers are stored from A7 down, each below the one before.
						if ((regs & (1 << (15 - i))) != 0) {
							addr -= 2;
							busWriteWord(addr, r[i]);
						}
					}
				}
				else {
					for (int i = 15; i >= 0; --i) {
						if ((regs & (1 << (15 - i))) != 0) {
							addr -= 4;
							busWriteLong(addr, r[i]);
						}
					}
				}
				r[srr + 8] = addr;
				return;
			}
			break;

		default:
			// Control modes: resolveEa gives the start address, and registers go in mask order at
			// rising addresses.
			resolveEa(srm, srr);
			if (opMode == 0) {
				int a = opVal;
				if (direction == 0) {
					if (opSize == 2) {
						for (int i = 0; i < 16; ++i) {
							if ((regs & (1 << i)) != 0) {
								busWriteWord(a, r[i]);
								a += 2;
							}
						}
						break;
					}
					for (int i = 0; i < 16; ++i) {
						if ((regs & (1 << i)) != 0) {
							busWriteLong(a, r[i]);
							a += 4;
						}
					}
					break;
				}
				if (opSize == 2) {
					for (int i = 0; i < 16; ++i) {
						if ((regs & (1 << i)) != 0) {
							r[i] = (short)busReadWord(a);
							a += 2;
						}
					}
					break;
				}
				for (int i = 0; i < 16; ++i) {
					if ((regs & (1 << i)) != 0) {
						r[i] = busReadLong(a);
						a += 4;
					}
				}
			}
			break;
		}
	}

	// Maps the shift type to the executeArith operation, direction bit 0x100 set means left
	private int shiftOperation(int type) {
		// Type 0 is ASx, 1 LSx, 2 ROXx, 3 ROx. Left shifts use the even op and right shifts the
		// next one: type 1 with bit 8 clear gives 12 (LSR).
		int op;

		switch (type) {
		case 0:
			op = 9;
			break;

		case 1:
			op = 11;
			break;

		case 2:
			op = 13;
			break;

		default:
			op = 15;
			break;
		}
		// Bit 8 sits in the same place for the register and memory forms, so one test serves both.
		if ((opcode & 0x100) == 0) {
			++op;
		}

		return op;
	}

	/**
	 * Cuts the running slice to one more instruction and keeps the cycles left over. After the
	 * slice, pending interrupts, interrupt acknowledges and traces are handled, and then the
	 * remaining cycles run.
	 */
	private void stopCycles() {
		if (currentCycles != 0) {
			// Example: with 700 left, the slice ends after this instruction and 699 are kept for
			// afterwards. Between slices currentCycles is 0 and nothing changes; the request is
			// seen when the next slice ends.
			lastRemainingCycles += currentCycles - 1;
			currentCycles = 1;
		}
	}

	/**
	 * Every caller wants the interrupt line looked at soon, so the slice is cut as well.
	 */
	private void requestInterrupt() {
		intPending = true;
		stopCycles();
	}

	/**
	 * Ticks until the next clock second; run() counts it down once per tick and advances the clock
	 * at zero.
	 */
	private int intTime = 60;
	/**
	 * Java key code to guest key number, -1 where unmapped; filled by main.
	 */
	private byte[] keyMap;

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Main CPU loop and initialization

	@Override
	public void run() {
		// Endless loop: each pass runs a slice of 1024 instructions, then does the timed device
		// work once more than 16 ms have passed since the last tick. The inner do-loop repeats
		// while stopCycles kept cycles back, so a slice always totals 1024 instructions however
		// often it is cut.
		long time = System.currentTimeMillis();
		while (true) {
			currentCycles = 1024;
			do {
				lastRemainingCycles = 0;

				// With trace set, every sub-slice is cut to one instruction, after which vector 9
				// is taken.
				if (trace) {
					tracePending = true;
					stopCycles();
				}

				do {
					// pc is left after the opcode, so handlers that take an exception for the
					// opcode itself subtract 2 first.
					opcode = fetchWord();
					// Dispatch on the top four bits. Both continue and break go on to the do-while
					// test, so each path counts as one instruction.
					switch (opcode >> 12) {
					case 0: {
						int mode = opcode >> 3 & 7;
						if ((opcode & 0x100) != 0) {
							if (mode == 1) {
								// MOVEP
								switch (opcode >> 6 & 3) {
								case 0: {
									int srr = opcode & 7;
									int dsr = opcode >> 9 & 7;
									int adr = r[srr + 8] + (short)fetchWord();
									// MOVEP moves bytes at every other address: a word read
									// combines adr and adr + 2.
									int val = busRead(adr) << 8 | busRead(adr + 2);
									r[dsr] = r[dsr] & ~0xFFFF | val;
									continue;
								}
								case 1: {
									int srr = opcode & 7;
									int dsr = opcode >> 9 & 7;
									int adr = r[srr + 8] + (short)fetchWord();
									r[dsr] = busRead(adr) << 24 | busRead(adr + 2) << 16 | busRead(adr + 4) << 8 | busRead(adr + 6);
									continue;
								}
								case 2: {
									int srr = opcode >> 9 & 7;
									int dsr = opcode & 7;
									int val = r[srr];
									int adr = r[dsr + 8] + (short)fetchWord();
									busWrite(adr, val >> 8);
									busWrite(adr + 2, val);
									continue;
								}
								case 3: {
									int srr = opcode >> 9 & 7;
									int dsr = opcode & 7;
									int val = r[srr];
									int adr = r[dsr + 8] + (short)fetchWord();
									busWrite(adr, val >> 24);
									busWrite(adr + 2, val >> 16);
									busWrite(adr + 4, val >> 8);
									busWrite(adr + 6, val);
									continue;
								}
								default:
									continue;
								}
							}
							// BTST, BCHG, BCLR, BSET Dn,<ea>
							executeBitOp(0, opcode >> 9 & 7, mode, opcode & 7, 17 + (opcode >> 6 & 3));
							break;
						}
						if ((opcode >> 9 & 7) == 4) {
							// BTST, BCHG, BCLR, BSET #data,<ea>
							executeBitOp(7, 4, mode, opcode & 7, 17 + (opcode >> 6 & 3));
							break;
						}
						if ((opcode >> 9 & 7) == 6) {	// CMPI
							setOperandSize();
							executeCompare(7, 4, mode, opcode & 7);
							break;
						}
						if ((opcode >> 9 & 7) == 7) {	// MOVES
							if (!supervisor) {
								pc -= 2;
								takeVector(8);
								break;
							}
							int srr = opcode & 7;
							int ext = fetchWord();
							// Byte-only transfer at (An) using the register in bits 12-15 of the
							// extension word; bit 11 set stores that register's low byte.
							if ((ext & 0x800) != 0) {
								int value = r[ext >> 12 & 0xF];
								busWrite(r[srr + 8], value);
								break;
							}
							int value = busRead(r[srr + 8]);
							if ((ext & 0x8000) != 0) {
								// A byte loaded into an address register is sign-extended to 32
								// bits; a data register keeps its upper 24 bits.
								r[(ext >> 12 & 7) + 8] = (byte)value;
								break;
							}
							int dn = ext >> 12 & 7;
							r[dn] = r[dn] & ~0xFF | value;
							break;
						}

						// ORI, ANDI, SUBI, ADDI, EORI
						setOperandSize();
						int op;
						// Bits 9-11 map to executeArith ops: 0 OR, 1 AND, 2 SUB, 3 ADD. Values 4,
						// 6 and 7 were handled above, so only 5 reaches EOR.
						switch (opcode >> 9 & 7) {
						case 0:
							op = 6;
							break;
						case 1:
							op = 7;
							break;
						case 2:
							op = 1;
							break;
						case 3:
							op = 0;
							break;
						default:
							op = 8;
							break;
						}

						// Bit 10 is clear only for ORI, ANDI and EORI. With mode 7 register 4 as
						// destination, the byte size works on CCR and the other sizes on SR, which
						// needs supervisor mode.
						if ((opcode & 0x400) == 0 && mode == 7 && (opcode & 7) == 4) {
							if ((opcode >> 6 & 3) == 0) {
								executeArith(7, 4, 10, opcode & 7, op);		// to CCR
								break;
							}
							if (!supervisor) {
								pc -= 2;
								takeVector(8);
								break;
							}
							executeArith(7, 4, 11, opcode & 7, op);		// to SR
							break;
						}
						executeArith(7, 4, mode, opcode & 7, op);
						break;
					}

					case 1:		// MOVE.B
						opSize = 1;
						// MOVE gives the destination as register in bits 9-11 and mode in bits
						// 6-8, the reverse order of the source fields.
						executeMove(opcode >> 3 & 7, opcode & 7, opcode >> 6 & 7, opcode >> 9 & 7);
						break;

					case 2:		// MOVE.L
						opSize = 4;
						executeMove(opcode >> 3 & 7, opcode & 7, opcode >> 6 & 7, opcode >> 9 & 7);
						break;

					case 3:		// MOVE.W
						opSize = 2;
						executeMove(opcode >> 3 & 7, opcode & 7, opcode >> 6 & 7, opcode >> 9 & 7);
						break;

					case 4: {		// Miscellaneous
						int size = opcode >> 6 & 3;
						int opm = opcode >> 3 & 7;
						if ((opcode & 0x100) != 0) {
							switch (size) {
							case 0:
							case 2: {	// CHK
								// opSize = 4 - size: size field 2 gives a word and 0 a long.
								opSize = 4 - size;
								int srr = opcode & 7;
								int dsr = opcode >> 9 & 7;
								resolveEa(opm, srr);
								int bound = readOperand();
								resolveEa(0, dsr);
								int value;
								// Vector 6 is taken with N set when Dn is negative and with N
								// clear when Dn is above the bound; otherwise nothing changes.
								if ((value = readOperand()) < 0) {
									negative = true;
									takeVector(6);
									continue;
								}
								if (value > bound) {
									negative = false;
									takeVector(6);
								}
								continue;
							}
							case 1:
								pc -= 2;
								takeVector(4);
								continue;
							case 3: {	// LEA
								opSize = 4;
								int srr = opcode & 7;
								int dsr = opcode >> 9 & 7;
								resolveEa(opm, srr);
								// Only memory modes yield an address; any other mode leaves An
								// unchanged.
								if (opMode == 0) {
									r[dsr + 8] = opVal;
								}
								continue;
							}
							default:
								continue;
							}
						}
						switch (opcode >> 9 & 7) {
						case 0:
							if (size != 3) {	// NEGX
								setOperandSize();
								executeUnary(opm, opcode & 7, 2);
								continue;
							}
							opSize = 2;		// MOVE SR,<ea>
							copyOperand(11, 0, opm, opcode & 7);
							continue;
						case 1:
							if (size != 3) {	// CLR
								setOperandSize();
								// CLR is a MOVE of the constant 0 (mode 8), so it sets Z and
								// clears N, V and C.
								executeMove(8, 0, opm, opcode & 7);
								continue;
							}
							opSize = 2;		// MOVE CCR,<ea>
							copyOperand(10, 0, opm, opcode & 7);
							continue;
						case 2:
							if (size != 3) {	// NEG
								setOperandSize();
								executeUnary(opm, opcode & 7, 1);
								continue;
							}
							opSize = 2;		// MOVE <ea>,CCR
							copyOperand(opm, opcode & 7, 10, 0);
							continue;
						case 3:
							if (size != 3) {	// NOT
								setOperandSize();
								executeUnary(opm, opcode & 7, 0);
								continue;
							}
							if (!supervisor) {		// MOVE <ea>,SR is privileged
								pc -= 2;
								takeVector(8);
								continue;
							}
							opSize = 2;		// MOVE <ea>,SR
							copyOperand(opm, opcode & 7, 11, 0);
							continue;
						case 4:
							switch (size) {
							case 0:		// NBCD
								opSize = 1;
								executeUnary(opm, opcode & 7, 3);
								continue;
							case 1:
								if (opm == 0) {		// SWAP
									int srr = opcode & 7;
									int tmp = r[srr];
									int swapped = tmp >> 16 & 0xFFFF | (tmp & 0xFFFF) << 16;
									carry = false;
									overflow = false;
									zero = swapped == 0;
									negative = swapped < 0;
									r[srr] = swapped;
									continue;
								}
								// PEA
								opSize = 4;
								resolveEa(opm, opcode & 7);
								if (opMode == 0) {
									r[15] -= 4;
									busWriteLong(r[15], opVal);
								}
								continue;
							case 2:
							case 3:
								if (opm == 0) {
									if (size == 2) {	// EXT.W
										int srr = opcode & 7;
										byte tmp = (byte)r[srr];
										carry = false;
										overflow = false;
										zero = tmp == 0;
										negative = tmp < 0;
										// Sign-extends the low byte into the low word and keeps
										// the upper word.
										r[srr] = r[srr] & ~0xFFFF | tmp & 0xFFFF;
										continue;
									}
									// EXT.L
									int srr = opcode & 7;
									short tmp = (short)r[srr];
									carry = false;
									overflow = false;
									zero = tmp == 0;
									negative = tmp < 0;
									r[srr] = tmp;
									continue;
								}
								// MOVEM registers to memory
								opSize = 2 * size - 2;
								executeMovem(0, opm, opcode & 7);
								continue;
							default:
								continue;
							}
						case 5:
							if (size != 3) {	// TST
								setOperandSize();
								resolveEa(opm, opcode & 7);
								int tmp = readOperand();
								carry = false;
								overflow = false;
								zero = tmp == 0;
								negative = tmp < 0;
								continue;
							}
							// With mode 7, TAS accepts only register 0 (absolute word); others
							// take vector 4.
							if (opm == 7 && (opcode & 7) != 0) {
								pc -= 2;
								takeVector(4);
								continue;
							}
							// TAS
							opSize = 1;
							executeUnary(opm, opcode & 7, 4);
							continue;
						case 6:
							if ((opcode >> 7 & 1) == 1) {	// MOVEM memory to registers
								opSize = (size << 1) - 2;
								executeMovem(1, opm, opcode & 7);
								continue;
							}
							pc -= 2;
							takeVector(4);
							continue;
						case 7:
							switch (size) {
							case 0:
								pc -= 2;
								takeVector(4);
								continue;
							case 1:
								switch (opm) {
								case 0:
								case 1:		// TRAP
									// TRAP #n uses vector 32 + n; opm 0 and 1 both arrive here
									// because bit 3 of the trap number lies in the mode field.
									takeVector((opcode & 0xF) + 32);
									continue;

								case 2: {	// LINK
									int srr = opcode & 7;
									// Pushes An, points An at the saved copy, then adds the signed
									// displacement to SP.
									int tmp = r[15];
									tmp -= 4;
									r[15] = tmp;
									busWriteLong(tmp, r[srr + 8]);
									r[srr + 8] = tmp;
									r[15] += (short)fetchWord();
									continue;
								}

								case 3: {	// UNLK
									int srr;
									if ((srr = opcode & 7) != 7) {
										// SP is set to An plus 4 past the saved value, and An is
										// reloaded from that value.
										int a = r[srr + 8];
										r[srr + 8] = busReadLong(a);
										r[15] = a + 4;
										continue;
									}
									r[15] = busReadLong(r[15]) + 4;
									continue;
								}

								case 4:		// MOVE An,USP
									if (!supervisor) {
										pc -= 2;
										takeVector(8);
										continue;
									}
									// In supervisor mode altSP holds the user SP, so this writes
									// the user stack pointer.
									altSP = r[(opcode & 7) + 8];
									continue;

								case 5:		// MOVE USP,An
									if (!supervisor) {
										pc -= 2;
										takeVector(8);
										continue;
									}
									r[(opcode & 7) + 8] = altSP;
									continue;

								case 6:
									opSize = 0;
									switch (opcode & 7) {
									case 0:		// RESET
										if (!supervisor) {
											pc -= 2;
											takeVector(8);
											continue;
										}
										// Resets the devices only; CPU registers are kept, but the
										// overlay comes back on, so bank 0 reads ROM again.
										reset();
										continue;

									case 2:		// STOP
										if (!supervisor) {
											pc -= 2;
											takeVector(8);
											continue;
										}
										// STOP loads SR; interrupts are taken at the end of the slice
										setStatusRegister((short)fetchWord());
										continue;

									case 3: {	// RTE
										if (!supervisor) {
											pc -= 2;
											takeVector(8);
											continue;
										}
										int tmp = r[15];
										// The frame is popped before SR may switch to the user stack
										r[15] = tmp + 6;
										setStatusRegister(busReadWord(tmp));
										tmp += 2;
										setPc(busReadLong(tmp));
										continue;
									}

									case 4:
										pc -= 2;
										takeVector(4);
										continue;

									case 5:		// RTS
										// Pops the return address; setPc keeps it to 24 bits.
										setPc(busReadLong(r[15]));
										r[15] += 4;
										continue;

									case 6:		// TRAPV
										if (overflow) {
											takeVector(7);
										}
										continue;

									case 7: {	// RTR
										int tmp = r[15];
										// Pops a CCR word and pc, 6 bytes in all; the supervisor
										// part of SR is untouched.
										setCcrFlags(busReadWord(tmp));
										tmp += 2;
										setPc(busReadLong(tmp));
										tmp += 4;
										r[15] = tmp;
										continue;
									}

									default:	// NOP
										continue;
									}

								case 7:
									pc -= 2;
									takeVector(4);
									continue;

								default:
									continue;
								}
							case 2:		// JSR
								opSize = 0;
								resolveEa(opm, opcode & 7);
								// Only memory modes jump. resolveEa has already fetched any
								// extension words, so the pushed pc is the return address.
								if (opMode == 0) {
									r[15] -= 4;
									busWriteLong(r[15], pc);
									setPc(opVal);
								}
								continue;

							case 3:		// JMP
								opSize = 0;
								resolveEa(opm, opcode & 7);
								if (opMode == 0) {
									setPc(opVal);
								}
								continue;

							default:
								continue;
							}
						default:
							continue;
						}
					}

					case 5: {	// ADDQ, SUBQ, Scc, DBcc
						int opm = opcode >> 3 & 7;
						if ((opcode >> 6 & 3) == 3) {
							int cond = opcode >> 8 & 0xF;
							if (opm == 1) {		// DBcc
								opSize = 2;
								// The displacement is resolved as (d16,PC), so the target is the
								// extension word's address plus the displacement; the word is
								// fetched even when the branch is not taken.
								resolveEa(7, 2);
								int target = opVal;
								if (!testCondition(cond)) {
									resolveEa(0, opcode & 7);
									// The counter is the low word of Dn; the loop ends when it
									// steps from 0 to -1.
									int count = readOperand();
									count--;
									writeOperand(count);
									if (count != -1) {
										setPc(target);
									}
								}
								break;
							}
							// Scc
							opSize = 1;
							resolveEa(opm, opcode & 7);
							// Scc writes 0xFF or 0 as a byte.
							writeOperand(testCondition(cond) ? 255 : 0);
							break;
						}
						setOperandSize();
						int op;
						if ((opcode & 0x100) == 0) {
							op = 0;
						}
						else {
							op = 1;
						}
						int data = opcode >> 9 & 7;
						// The 3-bit data field 0 stands for 8. An address-register destination
						// uses the full 32 bits without flags, as in executeArith.
						executeArith(8, data == 0 ? 8 : data, opm, opcode & 7, op);
						break;
					}

					case 6: {		// Bcc, BSR
						int cond = opcode >> 8 & 0xF;
						// An 8-bit displacement of 0 means a 16-bit word follows and 255 a 32-bit
						// long; base is pc after the opcode, before those are fetched.
						int disp = opcode & 0xFF;
						int base = pc;
						int target;
						if (disp == 0) {
							target = base + (short)fetchWord();
						}
						else if (disp == 255) {
							target = base + fetchLong();
						}
						else {
							target = base + (byte)disp;
						}
						// Condition 1 encodes BSR: it pushes pc, which is already past any
						// extension words.
						if (cond == 1) {
							r[15] -= 4;
							busWriteLong(r[15], pc);
							setPc(target);
							break;
						}
						if (testCondition(cond)) {
							setPc(target);
						}
						break;
					}

					case 7: {		// MOVEQ
						// The opcode's low byte, sign-extended to all 32 bits of Dn.
						byte data = (byte)opcode;
						int srr = opcode >> 9 & 7;
						carry = false;
						overflow = false;
						zero = data == 0;
						negative = data < 0;
						r[srr] = data;
						break;
					}

					case 8: {		// OR, DIVU, DIVS, SBCD
						int opt = opcode & 0x100;
						int opm = opcode >> 3 & 7;
						if ((opcode >> 6 & 3) == 3) {
							// 23 is DIVU and 24 DIVS, chosen by bit 8.
							int mode = (opt == 0) ? 23 : 24;
							int rx = opcode & 7;
							int dy = opcode >> 9 & 7;
							opSize = 2;
							resolveEa(opm, rx);
							int val1 = readOperand();
							opSize = 4;
							resolveEa(0, dy);
							int val2 = readOperand();
							// Division by zero takes vector 5, and the writeOperand below stores
							// val2, which is still Dn as read.
							if (val1 == 0) {		// Division by zero
								takeVector(5);
							}
							else {
								switch (mode) {
								case 24: {	// DIVS
									// The quotient has to fit a signed word, else N and V are set
									// and Dn is written back as read. Remainder goes high and
									// quotient low: 100 / 7 gives 14 remainder 2, stored as
									// 0x0002000E.
									int quot = val2 / (short)val1;
									int rem = val2 % (short)val1 & 0xFFFF;
									if ((quot & ~0x7FFF) != 0 && (quot & ~0x7FFF) != -32768) {
										negative = true;
										overflow = true;
										carry = false;
										break;
									}
									if (((short)rem < 0) != (val2 < 0)) {
										rem = -rem;
									}
									carry = false;
									overflow = false;
									zero = (short)quot == 0;
									negative = (short)quot < 0;
									val2 = quot & 0xFFFF | rem << 16;
									break;
								}
								default: {	// DIVU
									// The dividend is all 32 bits unsigned and the divisor the low
									// word unsigned; quotients above 0xFFFF set V and leave Dn as
									// read.
									long dividend = val2 & 0xFFFFFFFFL;
									int divisor = val1 & 0xFFFF;
									int quot = (int)(dividend / divisor);
									int rem = (int)(dividend % divisor);
									if (quot > 0xFFFF) {
										negative = true;
										overflow = true;
										carry = false;
										break;
									}
									carry = false;
									overflow = false;
									zero = (short)quot == 0;
									negative = (short)quot < 0;
									val2 = quot & 0xFFFF | rem << 16;
									break;
								}
								}
							}
							writeOperand(val2);
							break;
						}
						if (opt != 0 && opm < 2) {		// SBCD
							opSize = 1;
							if (opm == 0) {
								executeArith(0, opcode & 7, 0, opcode >> 9 & 7, 5);
								break;
							}
							executeArith(4, opcode & 7, 4, opcode >> 9 & 7, 5);
							break;
						}
						setOperandSize();
						if (opt != 0) {		// OR Dn,<ea>
							executeArith(0, opcode >> 9 & 7, opm, opcode & 7, 6);
							break;
						}
						executeArith(opm, opcode & 7, 0, opcode >> 9 & 7, 6);		// OR <ea>,Dn
						break;
					}

					case 9: {		// SUB, SUBA, SUBX
						int opm = opcode >> 3 & 7;
						if ((opcode >> 6 & 3) == 3) {			// SUBA
							// (opcode >> 7 & 2) + 2 turns bit 8 into the size: 2 for the word form
							// and 4 for the long form.
							opSize = (opcode >> 7 & 2) + 2;
							executeArith(opm, opcode & 7, 1, opcode >> 9 & 7, 1);
							break;
						}
						setOperandSize();
						if ((opcode & 0x100) == 0) {		// SUB <ea>,Dn
							executeArith(opm, opcode & 7, 0, opcode >> 9 & 7, 1);
							break;
						}
						if (opm >= 2) {		// SUB Dn,<ea>
							executeArith(0, opcode >> 9 & 7, opm, opcode & 7, 1);
							break;
						}
						if (opm == 0) {		// SUBX Dy,Dx
							executeArith(0, opcode & 7, 0, opcode >> 9 & 7, 3);
							break;
						}
						executeArith(4, opcode & 7, 4, opcode >> 9 & 7, 3);		// SUBX -(Ay),-(Ax)
						break;
					}

					case 0xA:		// Line A
						pc -= 2;
						takeVector(10);
						break;

					case 0xB: {		// CMP, CMPA, CMPM, EOR
						int opm = opcode >> 3 & 7;
						if ((opcode >> 6 & 3) == 3) {		// CMPA
							opSize = (opcode >> 7 & 2) + 2;
							int srr = opcode & 7;
							int dsr = opcode >> 9 & 7;
							resolveEa(opm, srr);
							int src = readOperand();
							// An address-register source is cut to opSize before the compare.
							if (opm == 1) {
								switch (opSize) {
								case 1:
									src = (byte)src;
									break;
								case 2:
									src = (short)src;
									break;
								default:
									break;
								}
							}
							resolveEa(1, dsr);
							int dst = readOperand();
							// Compares all 32 bits of An with the source; X is left alone.
							boolean sm = src < 0;
							boolean dm = dst < 0;
							int diff = dst - src;
							zero = diff == 0;
							negative = diff < 0;
							overflow = sm != dm && negative != dm;
							carry = sm && !dm || negative && (!dm || sm);
							break;
						}
						if ((opcode & 0x100) != 0 && opm == 1) {		// CMPM
							setOperandSize();
							executeCompare(3, opcode & 7, 3, opcode >> 9 & 7);
							break;
						}
						if ((opcode & 0x100) != 0) {		// EOR
							setOperandSize();
							executeArith(0, opcode >> 9 & 7, opm, opcode & 7, 8);
							break;
						}
						setOperandSize();		// CMP
						executeCompare(opm, opcode & 7, 0, opcode >> 9 & 7);
						break;
					}

					case 0xC: {		// AND, MULU, MULS, ABCD, EXG
						int opm = opcode >> 3 & 7;
						int exgm;
						if ((exgm = opcode >> 6 & 3) == 3) {
							// 21 is MULU and 22 MULS: 16x16 operands with a 32-bit product written
							// to all of Dn. MULU 0xFFFF by 0xFFFF gives 0xFFFE0001, negative as an
							// int, so N is set.
							int mnemonic = (opcode & 0x100) == 0 ? 21 : 22;
							int srr = opcode & 7;
							int dsr = opcode >> 9 & 7;
							opSize = 2;
							resolveEa(opm, srr);
							int src = readOperand();
							resolveEa(0, dsr);
							int dst = readOperand();
							int product;
							switch (mnemonic) {
							case 22:		// MULS
								product = (short)dst * (short)src;
								break;
							default:		// MULU
								product = (dst & 0xFFFF) * (src & 0xFFFF);
								break;
							}
							carry = false;
							overflow = false;
							zero = product == 0;
							negative = product < 0;
							opSize = 4;
							writeOperand(product);
							break;
						}
						if (opm < 2 && (opcode & 0x100) != 0) {
							// Opmode bits 6-7 separate ABCD (0), EXG of two data or two address
							// registers (1) and EXG of a data and an address register (2).
							switch (exgm) {
							case 0:		// ABCD
								opSize = 1;
								if (opm == 0) {
									executeArith(0, opcode & 7, 0, opcode >> 9 & 7, 4);
									continue;
								}
								executeArith(4, opcode & 7, 4, opcode >> 9 & 7, 4);
								continue;
							case 1: {	// EXG
								if (opm == 0) {		// Dn, Dn
									int r0 = opcode >> 9 & 7;
									int r1 = opcode & 7;
									int temp = r[r0];
									r[r0] = r[r1];
									r[r1] = temp;
									continue;
								}
								// An, An
								int r0 = opcode >> 9 & 7;
								int r1 = opcode & 7;
								int temp = r[r0 + 8];
								r[r0 + 8] = r[r1 + 8];
								r[r1 + 8] = temp;
								continue;
							}
							case 2: {	// EXG Dn,An
								int r0 = opcode >> 9 & 7;
								int r1 = opcode & 7;
								int temp = r[r0];
								r[r0] = r[r1 + 8];
								r[r1 + 8] = temp;
								continue;
							}
							default:
								continue;
							}
						}
						setOperandSize();
						if ((opcode & 0x100) != 0) {		// AND Dn,<ea>
							executeArith(0, opcode >> 9 & 7, opm, opcode & 7, 7);
							break;
						}
						executeArith(opm, opcode & 7, 0, opcode >> 9 & 7, 7);		// AND <ea>,Dn
						break;
					}

					case 0xD: {		// ADD, ADDA, ADDX
						int opm = opcode >> 3 & 7;
						if ((opcode >> 6 & 3) == 3) {		// ADDA
							opSize = (opcode >> 7 & 2) + 2;
							executeArith(opm, opcode & 7, 1, opcode >> 9 & 7, 0);
							break;
						}
						setOperandSize();
						if ((opcode & 0x100) == 0) {		// ADD <ea>,Dn
							executeArith(opm, opcode & 7, 0, opcode >> 9 & 7, 0);
							break;
						}
						if (opm >= 2) {		// ADD Dn,<ea>
							executeArith(0, opcode >> 9 & 7, opm, opcode & 7, 0);
							break;
						}
						if (opm == 0) {		// ADDX Dy,Dx
							executeArith(0, opcode & 7, 0, opcode >> 9 & 7, 2);
							break;
						}
						executeArith(4, opcode & 7, 4, opcode >> 9 & 7, 2);		// ADDX -(Ay),-(Ax)
						break;
					}

					case 0xE: {		// Shifts and rotations
						int opm = opcode >> 3 & 7;
						if ((opcode >> 6 & 3) == 3) {		// Memory, by one bit
							// Memory shifts are word-sized and move one bit, with the type in bits
							// 9-11.
							opSize = 2;
							executeArith(8, 1, opm, opcode & 7, shiftOperation(opcode >> 9 & 7));
							break;
						}
						setOperandSize();
						if (opm < 4) {		// Immediate count
							int count = opcode >> 9 & 7;
							// An immediate count of 0 stands for 8.
							executeArith(8, count == 0 ? 8 : count, 0, opcode & 7, shiftOperation(opm & 3));
							break;
						}
						// The count comes from Dn; executeArith takes it mod 64.
						executeArith(0, opcode >> 9 & 7, 0, opcode & 7, shiftOperation(opm & 3));		// Count in register
						break;
					}

					case 0xF:	// Line F
						pc -= 2;
						takeVector(11);
						break;

					default:
						break;
					}
				} while (--currentCycles != 0);

				// An interrupt acknowledge, seen by accessIo, takes vector intLevel+24.
				if (intAck) {
					takeVector(intLevel + 24);
					intAck = false;
				}
				if (intPending) {
					// The VIA is the only source here: irqPending gives level 1, taken only when
					// above the current mask. The frame holds the old mask for RTE to restore, and
					// the mask rises to 1 so the same request is not taken again meanwhile.
					int vector = irqPending ? 1 : 0;
					if (vector > intLevel) {
						takeVector(vector + 24);
						intLevel = vector;
					}
					intPending = false;
				}
				if (tracePending) {
					takeVector(9);		// Trace
				}
				// Any cycles that stopCycles kept back run as the next sub-slice.
				currentCycles = lastRemainingCycles;

			} while (currentCycles != 0);

			long now = System.currentTimeMillis();
			// Ticks are measured in wall time, so guest timers follow the host clock rather than
			// the instruction count.
			if ((now - time) > 16) {		// About 60 times per second
				time = now;

				// Timer 1 VIA
				if (t1Active == 1) {
					int counter;
					// Each tick takes 50000 from the 16-bit count, so any count up to 65535 fires
					// within two ticks: 0x9C40 (40000) fires on the first.
					if ((counter = (t1c_h << 8) + t1c_l - 50000) <= 0) {
						// Bit 6 of acr reloads timer 1 from its latch (free-running). Without
						// it, the timer stops after firing once.
						if ((acr & 0x40) != 0) {
							t1c_h = t1l_h;
							t1c_l = t1l_l;
						}
						else {
							t1c_l = 0;
							t1c_h = 0;
							t1Active = 0;
						}
						raiseInterrupt(6);
					}
					else {
						// What is left goes back as two bytes: 60000 leaves 10000, giving t1c_h
						// 0x27 and t1c_l 0x10.
						t1c_h = counter >> 8 & 0xFF;
						t1c_l = counter & 0xFF;
					}
				}

				// Timer 2 VIA
				if (t2Active == 1) {
					int counter;
					// Timer 2 always stops after firing once.
					if ((counter = (t2c_h << 8) + t2c_l - 50000) <= 0) {
						t2Active = 0;
						t2c_l = 0;
						t2c_h = 0;
						raiseInterrupt(5);
					}
					else {
						t2c_h = counter >> 8 & 0xFF;
						t2c_l = counter & 0xFF;
					}
				}

				// Refresh screen
				if (!painting) {
					repaint();
				}

				// Mouse movement
				if ((wrChA[9] & 8) != 0) {
					// Packed with y in the high word and x in the low word: (256, 171) becomes
					// 0x00AB0100. This runs only while SCC channel A write register 9 has bit 3
					// set.
					int mouseVal = (mouseY << 16) | mouseX;

					// Written only on change: straight into ram at 0x828 and 0x82C, at 0x830
					// through the bus, with the byte at 0x8CE set to 0xFF.
					if (arrayReadLong(ram, 0x828) != mouseVal) {
						arrayWriteLong(ram, 0x828, mouseVal);
						arrayWriteLong(ram, 0x82C, mouseVal);
						busWriteLong(0x830, mouseVal);
						ram[0x8CE] = (byte)0xFF;
					}
				}

				// Keyboard handling
				if (kbdWaitCounter != 0) {
					// A key found while waiting answers the pending 0x10 command at once.
					if (pollKeyboard()) {
						kbdWaitCounter = 0;
					}
					else {
						kbdWaitCounter--;
						if (kbdWaitCounter == 0) {
							// After 16 ticks without a key, the pending 0x10 command is answered
							// with 0x7B.
							sendReply(0x7B);
						}
					}
				}

				// Flag bit 1 is raised on every tick.
				raiseInterrupt(1);

				// Disk driver duties
				if (disk_delay > 0) {
					--disk_delay;
				}
				else if (mountedMask != 0) {
					// Check if we have disk to insert
					int handler = arrayReadLong(disk_var, 0x14);
					for (int i = 0; i < 3; i++) {
						if ((mountedMask & (1 << i)) != 0) {
							synchronized (drives) {		// Mounts set bits from other threads
								mountedMask &= ~(1 << i);
							}
							// Reads the image's first 0x54 bytes from file offset 0, before any
							// header skip.
							if (readBlocks(diskBuf, 0, i, 0, 0x54) == 0) {
								// Skip the image header if there is one
								if (diskBuf[0x52] == 1 && diskBuf[0x53] == 0 && diskBuf[0] < 0x3F && diskBuf[0x3F] == 0) {
									headerLength[i] = 0x54;
								}
								else {
									headerLength[i] = 0;
								}

								disk_delay = 20;

								// Notify
								if (handler != 0) {
									// With a nonzero handler, the guest is entered as if by an
									// exception, with pc and SR pushed.
									enterException(handler);
									// The drive number is then pushed as a long, so it sits at the
									// new SP, just below the SR word.
									r[15] -= 4;
									busWriteLong(r[15], i);
								}
								break;
							}
						}
					}
				}

				// Update clock
				if (--intTime <= 0) {
					// Both copies advance by one second: the four bytes are rebuilt into an int
					// and split again, so 0xFFFFFFFF wraps to 0.
					int secs = (clk[3] << 24) + (clk[2] << 16) + (clk[1] << 8) + clk[0];
					secs++;
					clk[0] = secs & 0xFF;
					clk[1] = secs >> 8 & 0xFF;
					clk[2] = secs >> 16 & 0xFF;
					clk[3] = secs >>> 24;
					secs = (clk_Copy[3] << 24) + (clk_Copy[2] << 16) + (clk_Copy[1] << 8) + clk_Copy[0];
					secs++;
					clk_Copy[0] = secs & 0xFF;
					clk_Copy[1] = secs >> 8 & 0xFF;
					clk_Copy[2] = secs >> 16 & 0xFF;
					clk_Copy[3] = secs >>> 24;
					raiseInterrupt(0);		// One second interrupt
					intTime = 60;
				}
			}
		}
	}

	/**
	 * Builds and starts the machine in dependency order: window, key map, RAM, screen images, file
	 * chooser, drives, clock, device reset, CPU registers from the reset vectors, listeners, the
	 * CPU thread, and finally mounting any images named on the command line.
	 */
	public static void main(String[] args) {
		final Emul emul = new Emul();
		emul.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
        emul.keyMap = new byte[256];
        Arrays.fill(emul.keyMap, (byte)-1);		// No entry

		// Java key code -> Macintosh key code
		emul.keyMap[KeyEvent.VK_ESCAPE] = 0x35;
		emul.keyMap[KeyEvent.VK_1] = 0x12;
		emul.keyMap[KeyEvent.VK_2] = 0x13;
		emul.keyMap[KeyEvent.VK_3] = 0x14;
		emul.keyMap[KeyEvent.VK_4] = 0x15;
		emul.keyMap[KeyEvent.VK_5] = 0x17;
		emul.keyMap[KeyEvent.VK_6] = 0x16;
		emul.keyMap[KeyEvent.VK_7] = 0x1A;
		emul.keyMap[KeyEvent.VK_8] = 0x1C;
		emul.keyMap[KeyEvent.VK_9] = 0x19;
		emul.keyMap[KeyEvent.VK_0] = 0x1D;
		emul.keyMap[KeyEvent.VK_MINUS] = 0x1B;
		emul.keyMap[KeyEvent.VK_EQUALS] = 0x18;
		emul.keyMap[KeyEvent.VK_BACK_SPACE] = 0x33;
		emul.keyMap[KeyEvent.VK_TAB] = 0x30;
		emul.keyMap[KeyEvent.VK_Q] = 0x0C;
		emul.keyMap[KeyEvent.VK_W] = 0x0D;
		emul.keyMap[KeyEvent.VK_E] = 0x0E;
		emul.keyMap[KeyEvent.VK_R] = 0x0F;
		emul.keyMap[KeyEvent.VK_T] = 0x11;
		emul.keyMap[KeyEvent.VK_Y] = 0x10;
		emul.keyMap[KeyEvent.VK_U] = 0x20;
		emul.keyMap[KeyEvent.VK_I] = 0x22;
		emul.keyMap[KeyEvent.VK_O] = 0x1F;
		emul.keyMap[KeyEvent.VK_P] = 0x23;
		emul.keyMap[KeyEvent.VK_OPEN_BRACKET] = 0x21;
		emul.keyMap[KeyEvent.VK_CLOSE_BRACKET] = 0x1E;
		emul.keyMap[KeyEvent.VK_ENTER] = 0x24;
		emul.keyMap[KeyEvent.VK_CONTROL] = 0x37;
		emul.keyMap[KeyEvent.VK_A] = 0x00;
		emul.keyMap[KeyEvent.VK_S] = 0x01;
		emul.keyMap[KeyEvent.VK_D] = 0x02;
		emul.keyMap[KeyEvent.VK_F] = 0x03;
		emul.keyMap[KeyEvent.VK_G] = 0x05;
		emul.keyMap[KeyEvent.VK_H] = 0x04;
		emul.keyMap[KeyEvent.VK_J] = 0x26;
		emul.keyMap[KeyEvent.VK_K] = 0x28;
		emul.keyMap[KeyEvent.VK_L] = 0x25;
		emul.keyMap[KeyEvent.VK_SEMICOLON] = 0x29;
		emul.keyMap[KeyEvent.VK_QUOTE] = 0x27;
		emul.keyMap[KeyEvent.VK_SHIFT] = 0x38;
		emul.keyMap[KeyEvent.VK_BACK_SLASH] = 0x2A;
		emul.keyMap[KeyEvent.VK_Z] = 0x06;
		emul.keyMap[KeyEvent.VK_X] = 0x07;
		emul.keyMap[KeyEvent.VK_C] = 0x08;
		emul.keyMap[KeyEvent.VK_V] = 0x09;
		emul.keyMap[KeyEvent.VK_B] = 0x0B;
		emul.keyMap[KeyEvent.VK_N] = 0x2D;
		emul.keyMap[KeyEvent.VK_M] = 0x2E;
		emul.keyMap[KeyEvent.VK_COMMA] = 0x2B;
		emul.keyMap[KeyEvent.VK_PERIOD] = 0x2F;
		emul.keyMap[KeyEvent.VK_SLASH] = 0x2C;
		emul.keyMap[KeyEvent.VK_MULTIPLY] = 0x43;
		emul.keyMap[KeyEvent.VK_ALT] = 0x3A;
		emul.keyMap[KeyEvent.VK_SPACE] = 0x31;
		emul.keyMap[KeyEvent.VK_CAPS_LOCK] = 0x39;
		emul.keyMap[KeyEvent.VK_F1] = 0x7A;
		emul.keyMap[KeyEvent.VK_F2] = 0x78;
		emul.keyMap[KeyEvent.VK_F3] = 0x63;
		emul.keyMap[KeyEvent.VK_F4] = 0x76;
		emul.keyMap[KeyEvent.VK_F5] = 0x60;
		emul.keyMap[KeyEvent.VK_F6] = 0x61;
		emul.keyMap[KeyEvent.VK_F7] = 0x62;
		emul.keyMap[KeyEvent.VK_F8] = 0x64;
		emul.keyMap[KeyEvent.VK_F9] = 0x65;
		emul.keyMap[KeyEvent.VK_F10] = 0x6D;
		emul.keyMap[KeyEvent.VK_NUMPAD7] = 0x59;
		emul.keyMap[KeyEvent.VK_NUMPAD8] = 0x5B;
		emul.keyMap[KeyEvent.VK_UP] = 0x4D;
		emul.keyMap[KeyEvent.VK_NUMPAD9] = 0x5C;
		emul.keyMap[KeyEvent.VK_SUBTRACT] = 0x4E;
		emul.keyMap[KeyEvent.VK_NUMPAD4] = 0x56;
		emul.keyMap[KeyEvent.VK_LEFT] = 0x46;
		emul.keyMap[KeyEvent.VK_NUMPAD5] = 0x57;
		emul.keyMap[KeyEvent.VK_NUMPAD6] = 0x58;
		emul.keyMap[KeyEvent.VK_RIGHT] = 0x42;
		emul.keyMap[KeyEvent.VK_ADD] = 0x45;
		emul.keyMap[KeyEvent.VK_NUMPAD1] = 0x53;
		emul.keyMap[KeyEvent.VK_NUMPAD2] = 0x54;
		emul.keyMap[KeyEvent.VK_DOWN] = 0x48;
		emul.keyMap[KeyEvent.VK_NUMPAD3] = 0x55;
		emul.keyMap[KeyEvent.VK_NUMPAD0] = 0x52;
		emul.keyMap[KeyEvent.VK_DECIMAL] = 0x41;
		emul.keyMap[KeyEvent.VK_F11] = 0x67;
		emul.keyMap[KeyEvent.VK_F12] = 0x6F;

		// RAM
		emul.ram = new byte[4 * 1024 * 1024];

		// Screen buffers are shown as 1-bit images of copies of the two pages in RAM
		byte[] palette = {-1, 0};
		// Index 0 is white (-1 gives 255 in every channel) and index 1 black, so a set bit draws
		// black.
		IndexColorModel cm = new IndexColorModel(1, 2, palette, palette, palette);
		// Each raster is 512x342 at one bit per pixel, over its own 22784-byte buffer that paint
		// fills.
		WritableRaster raster1 = Raster.createPackedRaster(
			new DataBufferByte(new byte[22784], 22784), 512, 342, 1, new Point());
		WritableRaster raster0 = Raster.createPackedRaster(
			new DataBufferByte(new byte[22784], 22784), 512, 342, 1, new Point());
		emul.buf0 = new BufferedImage(cm, raster0, false, null);
		emul.buf1 = new BufferedImage(cm, raster1, false, null);

		emul.fileChooser.setDialogTitle("Открыть DMG образ");
		emul.fileChooser.setCurrentDirectory(new File("."));
		emul.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		emul.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// Drives must exist before any mountDisk call, and reset must follow the RAM allocation,
		// since mapMemory stores ram in the bank tables.
		emul.createDrives();
		emul.initClock();

		// Reset
		emul.reset();
		// With the overlay on, addresses 0 and 4 read from bios: the long at 4 is the starting pc
		// and the long at 0 the supervisor stack pointer.
		emul.setPc(emul.busReadLong(4));
		emul.r[15] = emul.busReadLong(0);
		emul.supervisor = true;
		emul.tracePending = false;
		emul.intPending = false;
		emul.intAck = false;

		// Condition Codes
		emul.overflow = false;
		emul.negative = false;
		emul.carry = false;
		emul.zero = false;
		emul.trace = false;
		emul.master = false;
		// Mask 7 keeps the VIA request from being taken until guest code lowers the mask.
		emul.intLevel = 7;

		emul.addMouseListener(emul);
		emul.addMouseMotionListener(emul);
		emul.addKeyListener(emul);

		// The CPU thread starts before the window is shown and runs for the life of the process.
		emul.cpuThread = new Thread(emul);
		emul.cpuThread.start();

		emul.setVisible(true);

		// Each argument goes into the next free slot, so a fourth image fails to mount and prints
		// the error.
		if (args.length != 0) {
			for (int i = 0; i < args.length; i++) {
				if (!emul.mountDisk(new File(args[i]))) {
					System.err.println("Cannot mount disk image!");
				}
			}
		}
	}
}
