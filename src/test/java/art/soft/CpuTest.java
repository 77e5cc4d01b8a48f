package art.soft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A boot image runs 68000 code: STOP, the exceptions through the vector table, the two stacks and
 * some instructions, and leaves its results in RAM from 0x1100.
 */
class CpuTest {

	/**
	 * Handlers that skip an instruction add to the stacked PC at 2(sp), past the stacked SR. The
	 * privilege handler adds 4 because ori.w #0,sr is four bytes long. The trace handler clears
	 * bit 15 of the stacked SR so only the nop traps. The TRAP handler sets the S bit in the
	 * stacked SR so that the move usp after it runs in supervisor mode. Each handler counts into
	 * its own byte from 0x1104 to 0x110B.
	 */
	static final String CODE = ""
		+ "4E72 2000 "                            // 010002 stop #$2000 ; waits for an interrupt, then goes on
		+ "31FC 5354 1100 "                       // 010006 move.w #'ST',$1100.w ; marker after STOP
		+ "46FC 2700 "                            // 01000C move #$2700,sr
		+ "21FC 0001 012E 0010 "                  // 010010 move.l #illegal,$10.w ; vector 4
		+ "21FC 0001 0138 0014 "                  // 010018 move.l #zerodiv,$14.w ; vector 5
		+ "21FC 0001 013E 0018 "                  // 010020 move.l #chk,$18.w ; vector 6
		+ "21FC 0001 0144 0020 "                  // 010028 move.l #priv,$20.w ; vector 8
		+ "21FC 0001 014E 0024 "                  // 010030 move.l #trace,$24.w ; vector 9
		+ "21FC 0001 0158 0028 "                  // 010038 move.l #linea,$28.w ; vector 10
		+ "21FC 0001 0162 002C "                  // 010040 move.l #linef,$2C.w ; vector 11
		+ "21FC 0001 016C 0080 "                  // 010048 move.l #trap,$80.w ; vector 32
		+ "4AFC "                                 // 010050 illegal
		+ "A123 "                                 // 010052 dc.w $A123 ; line A
		+ "F123 "                                 // 010054 dc.w $F123 ; line F
		+ "7200 "                                 // 010056 moveq #0,d1
		+ "84C1 "                                 // 010058 divu d1,d2 ; divide by zero
		+ "720A "                                 // 01005A moveq #10,d1
		+ "7414 "                                 // 01005C moveq #20,d2
		+ "4581 "                                 // 01005E chk d1,d2 ; above the bound
		+ "7405 "                                 // 010060 moveq #5,d2
		+ "4581 "                                 // 010062 chk d1,d2 ; within
		+ "74FF "                                 // 010064 moveq #-1,d2
		+ "4581 "                                 // 010066 chk d1,d2 ; below zero
		+ "46FC A700 "                            // 010068 move #$A700,sr ; trace on
		+ "4E71 "                                 // 01006C nop ; traced
		+ "207C 0001 3000 "                       // 01006E movea.l #$13000,a0
		+ "4E60 "                                 // 010074 move a0,usp
		+ "46FC 0000 "                            // 010076 move #$0000,sr ; user mode
		+ "21CF 1110 "                            // 01007A move.l sp,$1110.w ; the user stack
		+ "007C 0000 "                            // 01007E ori.w #0,sr ; privileged
		+ "4E40 "                                 // 010082 trap #0 ; back in supervisor mode
		+ "4E69 "                                 // 010084 move usp,a1
		+ "21C9 111A "                            // 010086 move.l a1,$111A.w
		+ "46FC 2700 "                            // 01008A move #$2700,sr
		+ "203C 1234 5678 "                       // 01008E move.l #$12345678,d0
		+ "4840 "                                 // 010094 swap d0
		+ "21C0 1120 "                            // 010096 move.l d0,$1120.w
		+ "323C 012C "                            // 01009A move.w #300,d1
		+ "C2FC 03E8 "                            // 01009E mulu #1000,d1
		+ "21C1 1124 "                            // 0100A2 move.l d1,$1124.w
		+ "749C "                                 // 0100A6 moveq #-100,d2
		+ "85FC 0007 "                            // 0100A8 divs #7,d2
		+ "21C2 1128 "                            // 0100AC move.l d2,$1128.w
		+ "7645 "                                 // 0100B0 moveq #$45,d3
		+ "7838 "                                 // 0100B2 moveq #$38,d4
		+ "46FC 2700 "                            // 0100B4 move #$2700,sr ; X clear
		+ "C704 "                                 // 0100B8 abcd d4,d3
		+ "11C3 112C "                            // 0100BA move.b d3,$112C.w
		+ "3A3C 8010 "                            // 0100BE move.w #$8010,d5
		+ "E845 "                                 // 0100C2 asr.w #4,d5
		+ "31C5 112E "                            // 0100C4 move.w d5,$112E.w
		+ "2E0F "                                 // 0100C8 move.l sp,d7
		+ "614E "                                 // 0100CA bsr.s sub
		+ "21C6 1130 "                            // 0100CC move.l d6,$1130.w
		+ "9E8F "                                 // 0100D0 sub.l sp,d7
		+ "21C7 1134 "                            // 0100D2 move.l d7,$1134.w ; stack back where it was
		+ "7000 "                                 // 0100D6 moveq #0,d0
		+ "7209 "                                 // 0100D8 moveq #9,d1
		// sum:
		+ "D041 "                                 // 0100DA add.w d1,d0
		+ "51C9 FFFC "                            // 0100DC dbra d1,sum
		+ "31C0 1138 "                            // 0100E0 move.w d0,$1138.w ; 9+8+...+0
		+ "7005 "                                 // 0100E4 moveq #5,d0
		+ "0C00 0003 "                            // 0100E6 cmpi.b #3,d0
		+ "52C1 "                                 // 0100EA shi d1
		+ "53C2 "                                 // 0100EC sls d2
		+ "11C1 113A "                            // 0100EE move.b d1,$113A.w
		+ "11C2 113B "                            // 0100F2 move.b d2,$113B.w
		+ "41F8 1150 "                            // 0100F6 lea $1150.w,a0
		+ "21FC AB00 CD00 1144 "                  // 0100FA move.l #$AB00CD00,$1144.w
		+ "0308 FFF4 "                            // 010102 movep.w -12(a0),d1 ; from $1144 and $1146
		+ "31C1 113C "                            // 010106 move.w d1,$113C.w
		+ "0388 FFF0 "                            // 01010A movep.w d1,-16(a0) ; to $1140 and $1142
		+ "31FC 444F 1102 "                       // 01010E move.w #'DO',$1102.w ; done
		// idle:
		+ "4E72 2000 "                            // 010114 stop #$2000
		+ "60FA "                                 // 010118 bra.s idle
		// sub:
		+ "4E56 FFF8 "                            // 01011A link a6,#-8
		+ "2D7C 0000 CAFE FFFC "                  // 01011E move.l #$CAFE,-4(a6)
		+ "2C2E FFFC "                            // 010126 move.l -4(a6),d6
		+ "4E5E "                                 // 01012A unlk a6
		+ "4E75 "                                 // 01012C rts
		// illegal:
		+ "5238 1104 "                            // 01012E addq.b #1,$1104.w
		+ "54AF 0002 "                            // 010132 addq.l #2,2(sp) ; past the instruction
		+ "4E73 "                                 // 010136 rte
		// zerodiv:
		+ "5238 1105 "                            // 010138 addq.b #1,$1105.w
		+ "4E73 "                                 // 01013C rte
		// chk:
		+ "5238 1106 "                            // 01013E addq.b #1,$1106.w
		+ "4E73 "                                 // 010142 rte
		// priv:
		+ "5238 1107 "                            // 010144 addq.b #1,$1107.w
		+ "58AF 0002 "                            // 010148 addq.l #4,2(sp) ; past ori.w #0,sr
		+ "4E73 "                                 // 01014C rte
		// trace:
		+ "5238 1108 "                            // 01014E addq.b #1,$1108.w
		+ "0257 7FFF "                            // 010152 andi.w #$7FFF,(sp) ; trace off
		+ "4E73 "                                 // 010156 rte
		// linea:
		+ "5238 1109 "                            // 010158 addq.b #1,$1109.w
		+ "54AF 0002 "                            // 01015C addq.l #2,2(sp)
		+ "4E73 "                                 // 010160 rte
		// linef:
		+ "5238 110B "                            // 010162 addq.b #1,$110B.w
		+ "54AF 0002 "                            // 010166 addq.l #2,2(sp)
		+ "4E73 "                                 // 01016A rte
		// trap:
		+ "5238 110A "                            // 01016C addq.b #1,$110A.w
		+ "31D7 1114 "                            // 010170 move.w (sp),$1114.w ; the SR it came from
		+ "21CF 1116 "                            // 010174 move.l sp,$1116.w ; the supervisor stack
		+ "0057 2000 "                            // 010178 ori.w #$2000,(sp) ; return in supervisor mode
		+ "4E73";                                 // 01017C rte


	static Machine m;

	@BeforeAll
	static void start() throws Exception {
		m = Machine.start(Machine.bootImage(CODE).getPath());
		// 'ST' is stored only after an interrupt ends the STOP, so every test starts past it.
		Machine.waitFor("the boot code", () -> m.word(0x1100) == 0x5354);
	}

	static int count(int address) throws Exception {
		// The byte is signed. The counts stay small here, but one above 127 would read negative.
		return m.ram()[address];
	}

	@Test
	void stopGoesOnWithTheNextInstruction() throws Exception {
		assertEquals(0x5354, m.word(0x1100));
	}

	@Test
	void exceptionsGoThroughTheVectorTable() throws Exception {
		// Each test waits for "DO" itself, so none depends on the order the tests run in.
		Machine.waitFor("the rest of the code", () -> m.word(0x1102) == 0x444F);
		assertEquals(1, count(0x1104), "illegal");
		assertEquals(1, count(0x1105), "divide by zero");
		// CHK traps for 20 (above the bound 10) and for -1 (below zero) but not for 5, so it traps
		// twice.
		assertEquals(2, count(0x1106), "CHK");
		assertEquals(1, count(0x1107), "privilege");
		assertEquals(1, count(0x1108), "trace");
		assertEquals(1, count(0x1109), "line A");
		assertEquals(1, count(0x110B), "line F");
		assertEquals(1, count(0x110A), "TRAP");
	}

	@Test
	void userAndSupervisorStacksAreKeptApart() throws Exception {
		Machine.waitFor("the rest of the code", () -> m.word(0x1102) == 0x444F);
		assertEquals(0x13000, m.longAt(0x1110), "user stack");
		// The SR is the 0x0000 set before TRAP: user mode with no interrupt mask.
		assertEquals(0x0000, m.word(0x1114), "SR stacked by TRAP in user mode");
		int ssp = m.longAt(0x1116);
		// The supervisor stack must differ from the user stack at 0x13000 during the TRAP.
		assertTrue(ssp > 0x7000 && ssp < 0x8000, "supervisor stack in TRAP: " + Integer.toHexString(ssp));
		// USP still holds the 0x13000 set before, after both the privilege exception and the TRAP.
		assertEquals(0x13000, m.longAt(0x111A), "USP after the exceptions");
	}

	@Test
	void instructionsGiveTheirResults() throws Exception {
		Machine.waitFor("the rest of the code", () -> m.word(0x1102) == 0x444F);
		assertEquals(0x56781234, m.longAt(0x1120), "SWAP");
		// 300 * 1000 = 300000 needs the full 32-bit product.
		assertEquals(300000, m.longAt(0x1124), "MULU");
		// -100 / 7 gives quotient -14 (0xFFF2) in the low word and remainder -2 (0xFFFE) in the
		// high word.
		assertEquals(0xFFFEFFF2, m.longAt(0x1128), "DIVS -100/7: remainder -2, quotient -14");
		// X is cleared first, so BCD 45 + 38 = 83 with no carry added.
		assertEquals(0x83, m.ram()[0x112C] & 0xFF, "ABCD 45+38");
		// The sign bit fills in from the left: 0x8010 >> 4 = 0xF801.
		assertEquals(0xF801, m.word(0x112E), "ASR.W #4");
		assertEquals(0xCAFE, m.longAt(0x1130), "LINK frame");
		assertEquals(0, m.longAt(0x1134), "stack after BSR, LINK, UNLK, RTS");
		// DBRA runs the body for d1 = 9 down to 0, ten passes: 45.
		assertEquals(45, m.word(0x1138), "DBRA loop");
		// 5 > 3 unsigned, so HI is true and LS false.
		assertEquals(0xFF, m.ram()[0x113A] & 0xFF, "SHI");
		assertEquals(0x00, m.ram()[0x113B] & 0xFF, "SLS");
		// MOVEP takes every other byte: 0xAB from 0x1144 and 0xCD from 0x1146.
		assertEquals(0xABCD, m.word(0x113C), "MOVEP.W -12(a0),d1");
		assertEquals(0xAB00CD00, m.longAt(0x1140), "MOVEP.W d1,-16(a0)");
	}
}
