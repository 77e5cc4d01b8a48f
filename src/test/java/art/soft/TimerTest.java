package art.soft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A boot image with its own level-1 handler (counting timer 1 interrupts at 0x1400) runs the VIA
 * timers and waits for the VBL and one-second flags; its results are in RAM from 0x1400.
 */
class TimerTest {

	/**
	 * The via handler counts at 0x1400 and clears flag 6. The spurious one counts vector 24 at
	 * 0x140C, and 'DO' at 0x1410 is written after every result.
	 */
	static final String CODE = ""
		+ "46FC 2700 "                            // 010002 move #$2700,sr
		+ "21FC 0001 00E0 0064 "                  // 010006 move.l #via,$64.w ; level-1 autovector
		+ "21FC 0001 00EE 0060 "                  // 01000E move.l #spurious,$60.w ; vector 24
		+ "13FC 007F 00EF FDFE "                  // 010016 move.b #$7F,$EFFDFE ; IER: all off
		+ "13FC 00C0 00EF FDFE "                  // 01001E move.b #$C0,$EFFDFE ; IER: timer 1
		+ "13FC 0010 00EF EDFE "                  // 010026 move.b #$10,$EFEDFE ; T1 latch low
		+ "13FC 0000 00EF EFFE "                  // 01002E move.b #0,$EFEFFE ; T1 latch high: timer 1 starts
		// t1:
		+ "0839 0006 00EF FBFE "                  // 010036 btst #6,$EFFBFE ; IFR: timer 1
		+ "67F6 "                                 // 01003E beq.s t1
		+ "31F8 1400 1402 "                       // 010040 move.w $1400.w,$1402.w ; interrupts while masked
		+ "46FC 2000 "                            // 010046 move #$2000,sr ; mask lowered
		+ "4E71 "                                 // 01004A nop
		+ "31F8 1400 1404 "                       // 01004C move.w $1400.w,$1404.w
		+ "6172 "                                 // 010052 bsr.s frames
		+ "31F8 1400 1406 "                       // 010054 move.w $1400.w,$1406.w ; one-shot: no more
		+ "13FC 0040 00EF F7FE "                  // 01005A move.b #$40,$EFF7FE ; ACR: timer 1 free-running
		+ "13FC 0000 00EF EFFE "                  // 010062 move.b #0,$EFEFFE ; T1 latch high: timer 1 starts
		+ "615A "                                 // 01006A bsr.s frames
		+ "31F8 1400 1408 "                       // 01006C move.w $1400.w,$1408.w ; free-running: one a frame
		+ "13FC 0000 00EF F7FE "                  // 010072 move.b #0,$EFF7FE ; ACR: one-shot
		+ "13FC 0010 00EF F1FE "                  // 01007A move.b #$10,$EFF1FE ; T2 low
		+ "13FC 0000 00EF F3FE "                  // 010082 move.b #0,$EFF3FE ; T2 high: timer 2 starts
		// t2:
		+ "0839 0005 00EF FBFE "                  // 01008A btst #5,$EFFBFE ; IFR: timer 2
		+ "67F6 "                                 // 010092 beq.s t2
		+ "1039 00EF F1FE "                       // 010094 move.b $EFF1FE,d0 ; T2 low read: clears flag 5
		+ "11F9 00EF FBFE 140A "                  // 01009A move.b $EFFBFE,$140A.w ; IFR
		+ "13FC 0001 00EF FBFE "                  // 0100A2 move.b #1,$EFFBFE ; clear flag 0
		// sec:
		+ "0839 0000 00EF FBFE "                  // 0100AA btst #0,$EFFBFE ; IFR: one second
		+ "67F6 "                                 // 0100B2 beq.s sec
		+ "4A39 00FF FFF0 "                       // 0100B4 tst.b $FFFFF0 ; autovector at the end of the slice
		+ "31FC 444F 1410 "                       // 0100BA move.w #'DO',$1410.w ; done
		// idle:
		+ "4E72 2000 "                            // 0100C0 stop #$2000
		+ "60FA "                                 // 0100C4 bra.s idle
		// frames:
		+ "7204 "                                 // 0100C6 moveq #4,d1 ; five frames
		// vbl:
		+ "13FC 0002 00EF FBFE "                  // 0100C8 move.b #2,$EFFBFE ; clear flag 1
		// wait:
		+ "0839 0001 00EF FBFE "                  // 0100D0 btst #1,$EFFBFE ; IFR: VBL
		+ "67F6 "                                 // 0100D8 beq.s wait
		+ "51C9 FFEC "                            // 0100DA dbra d1,vbl
		+ "4E75 "                                 // 0100DE rts
		// via:
		+ "5278 1400 "                            // 0100E0 addq.w #1,$1400.w
		+ "13FC 0040 00EF FBFE "                  // 0100E4 move.b #$40,$EFFBFE ; clear flag 6
		+ "4E73 "                                 // 0100EC rte
		// spurious:
		+ "5278 140C "                            // 0100EE addq.w #1,$140C.w
		+ "4E73";                                 // 0100F2 rte

	@Test
	void timersAndFlagsInterruptWhenTheMaskAllows() throws Exception {
		Machine m = Machine.start(Machine.bootImage(CODE).getPath());
		// 'DO' is stored last, so every result below is already in RAM.
		Machine.waitFor("the boot code", () -> m.word(0x1410) == 0x444F);
		// Timer 1 ran out while SR was $2700, so no level-1 interrupt could be taken yet.
		assertEquals(0, m.word(0x1402), "timer 1 interrupts while masked");
		// The pending interrupt is taken once, right after the mask drops to $2000.
		assertEquals(1, m.word(0x1404), "timer 1 interrupt once the mask is lowered");
		// One-shot: five frames later the count is still the single interrupt from before.
		assertEquals(1, m.word(0x1406), "one-shot timer 1 five frames later");
		// Only a lower bound: free-running timer 1 adds to the count taken at 0x1406 over five VBL
		// waits.
		assertTrue(m.word(0x1408) >= 4, "free-running timer 1 five frames later: " + m.word(0x1408));
		// Bit 5 of the IFR saved at 0x140A is the timer 2 flag; reading T2 low must have cleared
		// it.
		assertEquals(0, m.ram()[0x140A] & 0x20, "timer 2 flag after its counter is read");
		// The tst.b at 0xFFFFF0 must take vector 24 exactly once.
		assertEquals(1, m.word(0x140C), "autovector taken for the access at 0xFFFFF0");
	}
}
