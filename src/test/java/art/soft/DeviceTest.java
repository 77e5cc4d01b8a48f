package art.soft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A boot image uses the keyboard Test command and the SCC, SCSI and IWM registers, then the RESET
 * instruction; its results are in RAM from 0x1500.
 */
class DeviceTest {

	/**
	 * The guest waits until the word at 0x150C is nonzero. After RESET the overlay puts the ROM at
	 * 0, so it first jumps into the RAM at $600000: $0100B2 + $600000 = $6100B2. Its later stores
	 * go through $60xxxx and show in the array at their low addresses.
	 */
	static final String CODE = ""
		+ "46FC 2700 "                            // 010002 move #$2700,sr ; masked: the ROM's handlers stay out
		+ "13FC 001C 00EF F7FE "                  // 010006 move.b #$1C,$EFF7FE ; VIA ACR: shift out
		+ "13FC 0036 00EF F5FE "                  // 01000E move.b #$36,$EFF5FE ; keyboard command Test
		+ "13FC 000C 00EF F7FE "                  // 010016 move.b #$0C,$EFF7FE ; VIA ACR: shift in
		+ "11F9 00EF F5FE 1500 "                  // 01001E move.b $EFF5FE,$1500.w ; its answer
		+ "13FC 000C 00BF FFF9 "                  // 010026 move.b #12,$BFFFF9 ; SCC channel B pointer: register 12
		+ "13FC 005A 00BF FFF9 "                  // 01002E move.b #$5A,$BFFFF9 ; WR12
		+ "11F9 009F FFFA 1501 "                  // 010036 move.b $9FFFFA,$1501.w ; SCC channel A RR0
		+ "11F9 009F FFF8 1502 "                  // 01003E move.b $9FFFF8,$1502.w ; SCC channel B RR0
		+ "13FC 003C 0058 0020 "                  // 010046 move.b #$3C,$580020 ; SCSI register 4
		+ "11F9 0058 0020 1503 "                  // 01004E move.b $580020,$1503.w
		+ "13FC 0080 0058 0011 "                  // 010056 move.b #$80,$580011 ; SCSI register 3 bit 7
		+ "11F9 0058 0010 1504 "                  // 01005E move.b $580010,$1504.w ; register 2
		+ "11F9 0058 0020 1505 "                  // 010066 move.b $580020,$1505.w ; register 4
		+ "31F8 0B22 1506 "                       // 01006E move.w $0B22.w,$1506.w ; RAM word 2850
		+ "4A39 00DF FBFF "                       // 010074 tst.b $DFFBFF ; IWM line $40 on
		+ "13FC 001F 00DF FFFF "                  // 01007A move.b #$1F,$DFFFFF ; IWM mode (motor off)
		+ "11F9 00DF FDFF 1508 "                  // 010082 move.b $DFFDFF,$1508.w ; IWM status
		+ "4A39 00DF F3FF "                       // 01008A tst.b $DFF3FF ; IWM motor on
		+ "13FC 0000 00DF FFFF "                  // 010090 move.b #0,$DFFFFF ; mode not written now
		+ "11F9 00DF FDFF 1509 "                  // 010098 move.b $DFFDFF,$1509.w ; IWM status
		+ "31FC 5731 150A "                       // 0100A0 move.w #'W1',$150A.w ; registers written
		// wait:
		+ "4A78 150C "                            // 0100A6 tst.w $150C.w ; set by the test
		+ "67FA "                                 // 0100AA beq.s wait
		+ "4EF9 0061 00B2 "                       // 0100AC jmp mirror+$600000 ; RAM stays at $600000 after RESET
		// mirror:
		+ "4E70 "                                 // 0100B2 reset
		+ "23F8 0000 0060 1510 "                  // 0100B4 move.l $0.w,$601510 ; overlay on: ROM at 0
		+ "13F9 00EF FDFE 0060 1514 "             // 0100BC move.b $EFFDFE,$601514 ; VIA IER
		+ "33FC 444F 0060 1516 "                  // 0100C6 move.w #'DO',$601516 ; done
		// idle:
		+ "60FE";                                 // 0100CE bra.s idle

	@Test
	void registersKeepWhatIsWrittenAndResetClearsThem() throws Exception {
		Machine m = Machine.start(Machine.bootImage(CODE).getPath());
		// 0x5731 is "W1", stored after all the device results.
		Machine.waitFor("the registers written", () -> m.word(0x150A) == 0x5731);
		byte[] ram = m.ram();
		assertEquals(0x7D, ram[0x1500] & 0xFF, "keyboard Test answer");
		// WR12 is write-only for the guest, so it is read from the field.
		assertEquals(0x5A, ((int[])m.field("wrChB"))[12], "SCC channel B WR12");
		assertEquals(4, ram[0x1501], "SCC channel A RR0");
		assertEquals(4, ram[0x1502], "SCC channel B RR0");
		assertEquals(0x3C, ram[0x1503], "SCSI register 4 read back");
		assertEquals(0x80, ram[0x1504] & 0xFF, "SCSI register 2 after register 3 bit 7");
		assertEquals(0, ram[0x1505], "SCSI register 4 after register 3 bit 7");
		// Only bit 15 is checked; the other bits are left to the emulator.
		assertEquals(0x8000, m.word(0x1506) & 0x8000, "RAM word 2850 bit 15");
		assertEquals(0x1F, ram[0x1508], "IWM status after a mode write");
		assertEquals(0x3F, ram[0x1509], "IWM status with the motor on");

		// The array is live guest RAM. Setting the low byte makes the guest's tst.w of 0x150C
		// nonzero, which releases it to the RESET.
		ram[0x150D] = 1;
		Machine.waitFor("the RESET", () -> m.word(0x1516) == 0x444F);
		assertEquals(0x8000, m.longAt(0x1510), "long 0 from the ROM: overlay on");
		// The guest stored this at $601514; reading it at 0x1514 checks that $600000 mirrors low
		// RAM.
		assertEquals(0, ram[0x1514], "VIA IER");
		assertEquals(0, ((int[])m.field("wrChB"))[12], "SCC WR12");
		// RESET must clear all 16 SCSI registers, not only the two written.
		assertArrayEquals(new int[16], m.field("scsiRegs"));
		assertEquals(0, (int)m.field("iwmStatus"));
	}
}
