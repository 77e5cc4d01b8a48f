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

	static final String CODE = ""
		+ "4E72 2000 "                            // 010002 stop #$2000 ; waits for an interrupt, then goes on
		+ "31FC 5354 1100 "                       // 010006 move.w #'ST',$1100.w ; marker after STOP
		+ "46FC 2700 "                            // 01000C move #$2700,sr
		+ "21FC 0001 010C 0010 "                  // 010010 move.l #illegal,$10.w ; vector 4
		+ "21FC 0001 0116 0014 "                  // 010018 move.l #zerodiv,$14.w ; vector 5
		+ "21FC 0001 011C 0018 "                  // 010020 move.l #chk,$18.w ; vector 6
		+ "21FC 0001 0122 0020 "                  // 010028 move.l #priv,$20.w ; vector 8
		+ "21FC 0001 012C 0024 "                  // 010030 move.l #trace,$24.w ; vector 9
		+ "21FC 0001 0136 0028 "                  // 010038 move.l #linea,$28.w ; vector 10
		+ "21FC 0001 0140 0080 "                  // 010040 move.l #trap,$80.w ; vector 32
		+ "4AFC "                                 // 010048 illegal
		+ "A123 "                                 // 01004A dc.w $A123 ; line A
		+ "7200 "                                 // 01004C moveq #0,d1
		+ "84C1 "                                 // 01004E divu d1,d2 ; divide by zero
		+ "720A "                                 // 010050 moveq #10,d1
		+ "7414 "                                 // 010052 moveq #20,d2
		+ "4581 "                                 // 010054 chk d1,d2 ; above the bound
		+ "7405 "                                 // 010056 moveq #5,d2
		+ "4581 "                                 // 010058 chk d1,d2 ; within
		+ "74FF "                                 // 01005A moveq #-1,d2
		+ "4581 "                                 // 01005C chk d1,d2 ; below zero
		+ "46FC A700 "                            // 01005E move #$A700,sr ; trace on
		+ "4E71 "                                 // 010062 nop ; traced
		+ "207C 0001 3000 "                       // 010064 movea.l #$13000,a0
		+ "4E60 "                                 // 01006A move a0,usp
		+ "46FC 0000 "                            // 01006C move #$0000,sr ; user mode
		+ "21CF 1110 "                            // 010070 move.l sp,$1110.w ; the user stack
		+ "007C 0000 "                            // 010074 ori.w #0,sr ; privileged
		+ "4E40 "                                 // 010078 trap #0 ; back in supervisor mode
		+ "4E69 "                                 // 01007A move usp,a1
		+ "21C9 111A "                            // 01007C move.l a1,$111A.w
		+ "46FC 2700 "                            // 010080 move #$2700,sr
		+ "203C 1234 5678 "                       // 010084 move.l #$12345678,d0
		+ "4840 "                                 // 01008A swap d0
		+ "21C0 1120 "                            // 01008C move.l d0,$1120.w
		+ "323C 012C "                            // 010090 move.w #300,d1
		+ "C2FC 03E8 "                            // 010094 mulu #1000,d1
		+ "21C1 1124 "                            // 010098 move.l d1,$1124.w
		+ "749C "                                 // 01009C moveq #-100,d2
		+ "85FC 0007 "                            // 01009E divs #7,d2
		+ "21C2 1128 "                            // 0100A2 move.l d2,$1128.w
		+ "7645 "                                 // 0100A6 moveq #$45,d3
		+ "7838 "                                 // 0100A8 moveq #$38,d4
		+ "46FC 2700 "                            // 0100AA move #$2700,sr ; X clear
		+ "C704 "                                 // 0100AE abcd d4,d3
		+ "11C3 112C "                            // 0100B0 move.b d3,$112C.w
		+ "3A3C 8010 "                            // 0100B4 move.w #$8010,d5
		+ "E845 "                                 // 0100B8 asr.w #4,d5
		+ "31C5 112E "                            // 0100BA move.w d5,$112E.w
		+ "2E0F "                                 // 0100BE move.l sp,d7
		+ "6136 "                                 // 0100C0 bsr.s sub
		+ "21C6 1130 "                            // 0100C2 move.l d6,$1130.w
		+ "9E8F "                                 // 0100C6 sub.l sp,d7
		+ "21C7 1134 "                            // 0100C8 move.l d7,$1134.w ; stack back where it was
		+ "7000 "                                 // 0100CC moveq #0,d0
		+ "7209 "                                 // 0100CE moveq #9,d1
		// sum:
		+ "D041 "                                 // 0100D0 add.w d1,d0
		+ "51C9 FFFC "                            // 0100D2 dbra d1,sum
		+ "31C0 1138 "                            // 0100D6 move.w d0,$1138.w ; 9+8+...+0
		+ "7005 "                                 // 0100DA moveq #5,d0
		+ "0C00 0003 "                            // 0100DC cmpi.b #3,d0
		+ "52C1 "                                 // 0100E0 shi d1
		+ "53C2 "                                 // 0100E2 sls d2
		+ "11C1 113A "                            // 0100E4 move.b d1,$113A.w
		+ "11C2 113B "                            // 0100E8 move.b d2,$113B.w
		+ "31FC 444F 1102 "                       // 0100EC move.w #'DO',$1102.w ; done
		// idle:
		+ "4E72 2000 "                            // 0100F2 stop #$2000
		+ "60FA "                                 // 0100F6 bra.s idle
		// sub:
		+ "4E56 FFF8 "                            // 0100F8 link a6,#-8
		+ "2D7C 0000 CAFE FFFC "                  // 0100FC move.l #$CAFE,-4(a6)
		+ "2C2E FFFC "                            // 010104 move.l -4(a6),d6
		+ "4E5E "                                 // 010108 unlk a6
		+ "4E75 "                                 // 01010A rts
		// illegal:
		+ "5238 1104 "                            // 01010C addq.b #1,$1104.w
		+ "54AF 0002 "                            // 010110 addq.l #2,2(sp) ; past the instruction
		+ "4E73 "                                 // 010114 rte
		// zerodiv:
		+ "5238 1105 "                            // 010116 addq.b #1,$1105.w
		+ "4E73 "                                 // 01011A rte
		// chk:
		+ "5238 1106 "                            // 01011C addq.b #1,$1106.w
		+ "4E73 "                                 // 010120 rte
		// priv:
		+ "5238 1107 "                            // 010122 addq.b #1,$1107.w
		+ "58AF 0002 "                            // 010126 addq.l #4,2(sp) ; past ori.w #0,sr
		+ "4E73 "                                 // 01012A rte
		// trace:
		+ "5238 1108 "                            // 01012C addq.b #1,$1108.w
		+ "0257 7FFF "                            // 010130 andi.w #$7FFF,(sp) ; trace off
		+ "4E73 "                                 // 010134 rte
		// linea:
		+ "5238 1109 "                            // 010136 addq.b #1,$1109.w
		+ "54AF 0002 "                            // 01013A addq.l #2,2(sp)
		+ "4E73 "                                 // 01013E rte
		// trap:
		+ "5238 110A "                            // 010140 addq.b #1,$110A.w
		+ "31D7 1114 "                            // 010144 move.w (sp),$1114.w ; the SR it came from
		+ "21CF 1116 "                            // 010148 move.l sp,$1116.w ; the supervisor stack
		+ "0057 2000 "                            // 01014C ori.w #$2000,(sp) ; return in supervisor mode
		+ "4E73";                                 // 010150 rte

	static Machine m;

	@BeforeAll
	static void start() throws Exception {
		m = Machine.start(Machine.bootImage(CODE).getPath());
		Machine.waitFor("the boot code", () -> m.word(0x1100) == 0x5354);
	}

	static int count(int address) throws Exception {
		return m.ram()[address];
	}

	@Test
	void stopGoesOnWithTheNextInstruction() throws Exception {
		assertEquals(0x5354, m.word(0x1100));
	}

	@Test
	void exceptionsGoThroughTheVectorTable() throws Exception {
		Machine.waitFor("the rest of the code", () -> m.word(0x1102) == 0x444F);
		assertEquals(1, count(0x1104), "illegal");
		assertEquals(1, count(0x1105), "divide by zero");
		assertEquals(2, count(0x1106), "CHK");
		assertEquals(1, count(0x1107), "privilege");
		assertEquals(1, count(0x1108), "trace");
		assertEquals(1, count(0x1109), "line A");
		assertEquals(1, count(0x110A), "TRAP");
	}

	@Test
	void userAndSupervisorStacksAreKeptApart() throws Exception {
		Machine.waitFor("the rest of the code", () -> m.word(0x1102) == 0x444F);
		assertEquals(0x13000, m.longAt(0x1110), "user stack");
		assertEquals(0x0000, m.word(0x1114), "SR stacked by TRAP in user mode");
		int ssp = m.longAt(0x1116);
		assertTrue(ssp > 0x7000 && ssp < 0x8000, "supervisor stack in TRAP: " + Integer.toHexString(ssp));
		assertEquals(0x13000, m.longAt(0x111A), "USP after the exceptions");
	}

	@Test
	void instructionsGiveTheirResults() throws Exception {
		Machine.waitFor("the rest of the code", () -> m.word(0x1102) == 0x444F);
		assertEquals(0x56781234, m.longAt(0x1120), "SWAP");
		assertEquals(300000, m.longAt(0x1124), "MULU");
		assertEquals(0xFFFEFFF2, m.longAt(0x1128), "DIVS -100/7: remainder -2, quotient -14");
		assertEquals(0x83, m.ram()[0x112C] & 0xFF, "ABCD 45+38");
		assertEquals(0xF801, m.word(0x112E), "ASR.W #4");
		assertEquals(0xCAFE, m.longAt(0x1130), "LINK frame");
		assertEquals(0, m.longAt(0x1134), "stack after BSR, LINK, UNLK, RTS");
		assertEquals(45, m.word(0x1138), "DBRA loop");
		assertEquals(0xFF, m.ram()[0x113A] & 0xFF, "SHI");
		assertEquals(0x00, m.ram()[0x113B] & 0xFF, "SLS");
	}
}
