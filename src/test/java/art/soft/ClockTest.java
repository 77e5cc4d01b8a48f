package art.soft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * A boot image talks to the clock chip through its serial lines on VIA register 0: it writes a
 * parameter RAM byte and reads it back, reads the validity byte and the four seconds bytes.
 */
class ClockTest {

	/**
	 * The guest stores its results at 0x1100 (byte read back), 0x1101 (validity byte) and
	 * 0x1104-0x1107 (seconds byte 3 first), so the long at 0x1104 reads as the count. The seconds
	 * loop runs while d5 stays negative as a byte: $8D, $89, $85, $81, then $7D ends it after four
	 * reads.
	 */
	static final String CODE = ""
		+ "46FC 2700 "                            // 010002 move #$2700,sr ; masked: the ROM's handlers stay out
		+ "41F9 00EF E1FE "                       // 010006 lea $EFE1FE,a0 ; VIA register 0: the clock chip's lines
		+ "43F9 00EF E5FE "                       // 01000C lea $EFE5FE,a1 ; its direction register
		+ "7045 "                                 // 010012 moveq #$45,d0 ; write parameter RAM $01
		+ "765A "                                 // 010014 moveq #$5A,d3
		+ "6128 "                                 // 010016 bsr.s rtc
		+ "70C5 "                                 // 010018 moveq #$C5,d0 ; read it back
		+ "6124 "                                 // 01001A bsr.s rtc
		+ "11C0 1100 "                            // 01001C move.b d0,$1100.w
		+ "70A1 "                                 // 010020 moveq #$A1,d0 ; read parameter RAM $10, the validity byte
		+ "611C "                                 // 010022 bsr.s rtc
		+ "11C0 1101 "                            // 010024 move.b d0,$1101.w
		+ "45F8 1104 "                            // 010028 lea $1104.w,a2
		+ "7A8D "                                 // 01002C moveq #$8D,d5 ; read seconds byte 3
		// sec:
		+ "1005 "                                 // 01002E move.b d5,d0
		+ "610E "                                 // 010030 bsr.s rtc
		+ "14C0 "                                 // 010032 move.b d0,(a2)+
		+ "5905 "                                 // 010034 subq.b #4,d5 ; then bytes 2, 1 and 0
		+ "6BF6 "                                 // 010036 bmi.s sec
		+ "31FC 444F 1102 "                       // 010038 move.w #'DO',$1102.w ; done
		// idle:
		+ "60FE "                                 // 01003E bra.s idle
		// rtc:
		+ "12BC 0087 "                            // 010040 move.b #$87,(a1) ; data line an output
		+ "6128 "                                 // 010044 bsr.s send ; the command
		+ "4A00 "                                 // 010046 tst.b d0
		+ "6A1A "                                 // 010048 bpl.s write
		+ "12BC 0086 "                            // 01004A move.b #$86,(a1) ; data line an input
		+ "7E07 "                                 // 01004E moveq #7,d7
		// rbit:
		+ "10BC 0000 "                            // 010050 move.b #0,(a0) ; clock low
		+ "10BC 0002 "                            // 010054 move.b #2,(a0) ; clock high: the chip's next bit
		+ "1210 "                                 // 010058 move.b (a0),d1
		+ "E209 "                                 // 01005A lsr.b #1,d1 ; data bit to X
		+ "E310 "                                 // 01005C roxl.b #1,d0
		+ "51CF FFF0 "                            // 01005E dbra d7,rbit
		+ "6004 "                                 // 010062 bra.s end
		// write:
		+ "1003 "                                 // 010064 move.b d3,d0
		+ "6106 "                                 // 010066 bsr.s send ; the data byte
		// end:
		+ "10BC 0004 "                            // 010068 move.b #4,(a0) ; enable high: the transfer ends
		+ "4E75 "                                 // 01006C rts
		// send:
		+ "7E07 "                                 // 01006E moveq #7,d7
		// sbit:
		+ "E318 "                                 // 010070 rol.b #1,d0 ; next bit to bit 0
		+ "7201 "                                 // 010072 moveq #1,d1
		+ "C200 "                                 // 010074 and.b d0,d1
		+ "1081 "                                 // 010076 move.b d1,(a0) ; clock low, enable low, data
		+ "5401 "                                 // 010078 addq.b #2,d1
		+ "1081 "                                 // 01007A move.b d1,(a0) ; clock high
		+ "51CF FFF2 "                            // 01007C dbra d7,sbit
		+ "4E75";                                 // 010080 rts


	@Test
	void guestReadsAndWritesTheClockChip() throws Exception {
		// Off UTC, a count taken in UTC would miss by five hours and fail. The default is not
		// restored, so later tests in this JVM see it too.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));	// Local time is not UTC here
		Machine m = Machine.start(Machine.bootImage(CODE).getPath());
		// 0x444F ("DO") is stored last, so every result is in RAM once it shows.
		Machine.waitFor("the clock read", () -> m.word(0x1102) == 0x444F);
		assertEquals(0x5A, m.ram()[0x1100] & 0xFF, "parameter RAM $01 written and read back");
		assertEquals(0xA8, m.ram()[0x1101] & 0xFF, "validity byte");
		// Both ends are LocalDateTime, so the gap counts local seconds, as the guest's clock does.
		long mac = Duration.between(LocalDateTime.of(1904, 1, 1, 0, 0), LocalDateTime.now()).getSeconds();
		// Masked to unsigned: counts from 1904 are now past 2^31 and would read negative as an
		// int.
		long read = m.longAt(0x1104) & 0xFFFFFFFFL;
		// The slack covers the time between the guest's read and this line.
		assertTrue(Math.abs(mac - read) < 5, "seconds since 1904 in local time: " + read + ", host " + mac);
	}
}
