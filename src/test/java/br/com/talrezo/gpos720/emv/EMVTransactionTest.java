/*
 * Calls EMVTransaction's kernel callbacks directly against the EMV object that DeviceServices
 * returns, starting each test from a fresh contact transaction on TLV. Callbacks that block run on
 * a second thread while the test, acting as the application, sets states on the shared
 * EmvStateMachine. Checks read the EmvResult, the kernel's answers, stop flag and stored tags, and
 * the machine's states.
 */
package br.com.talrezo.gpos720.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.talrezo.gpos720.DeviceServices;
import br.com.talrezo.gpos720.HexUtils;

import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.Emv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMVTransactionTest {
    /** Amount 120.00, other amount 5.00, limit 100.00. */
    private static final String TLV = "9F02060000000120009F03060000000005009F1B0400002710";
    private static final String AID = "A0000000041010";

    private final EmvStateMachine machine = EmvStateMachine.getInstance();
    private Emv emv;
    private EmvResult result;
    private EMVTransaction transaction;

    @Before
    public void setUp() {
        DeviceServices.getInstance().init(RuntimeEnvironment.getApplication());
        emv = DeviceServices.getInstance().getEmv();
        // Each start makes a new result and handler, so tests that restart read both afresh.
        start(TLV, false);
    }

    private void start(String tlv, boolean ctls) {
        result = LEMV.startTransaction(tlv, ctls);
        // LEMV gives the transaction itself to the kernel as its handler, so the cast reaches the
        // callbacks.
        transaction = (EMVTransaction) emv.handler;
    }

    private static String kernelValue(String tag) {
        byte[] value = new byte[16];
        // readTag gives -1 for an absent tag, and copyOf would then throw, so use this only on
        // tags that are set.
        return HexUtils.toHex(Arrays.copyOf(value, LEMV.readTag(tag, value)));
    }

    private Thread kernel(Runnable callback) {
        Thread thread = new Thread(callback);
        thread.start();
        return thread;
    }

    @Test
    public void startHandsTheKernelTheTransactionAndItsAmount() {
        start("9F02060000000015009F1B0400002710", false);
        // 15.00 reaches the kernel as 1500, and with no 9F03 the other amount is 0.
        assertEquals(1500, emv.amount.getmAmount());
        assertEquals(0, emv.amount.getmOtherAmount());
    }

    @Test
    public void cardSearchRunsTheBuzzerAndReportsErrors() {
        transaction.onSearchCard();
        // The buzzer value goes from 0 to 1 only once a card is found; the first search gets 1
        // second, a repeat search gets 30.
        assertEquals(0, DeviceServices.getInstance().getDevice().buzzer);
        assertEquals(1, emv.searchSeconds);
        emv.searchCallback.onSuccess(2, null);
        assertEquals(1, DeviceServices.getInstance().getDevice().buzzer);
        assertEquals(Collections.singletonList(null), emv.answers);

        transaction.onSearchCardAgain();
        assertEquals(30, emv.searchSeconds);
        // Error 89 keeps 89 as status with code -23 and stops the kernel; error 7 then sets code
        // 0.
        emv.searchCallback.onError(89);
        assertEquals(89, result.status);
        assertEquals(-23, result.code);
        assertTrue(emv.stopped);
        emv.searchCallback.onError(7);
        assertEquals(0, result.code);
    }

    @Test
    public void appSelectAnswersTheFirstCandidate() {
        transaction.onAppSelect(false, Collections.emptyList());
        // Even an empty candidate list is answered 1F660100.
        assertEquals(List.of("1F660100"), emv.answers);
    }

    @Test
    public void eachInteractionPointSetsItsStateAndAnswersNull() {
        // Points 1 and 3 are left out because they wait on the application; point 10 sets no
        // listed state yet is still answered, so there are eight null answers.
        int[] steps = {2, 4, 5, 6, 7, 8, 9};
        EmvState[] states = {EmvState.EMV_STATE_KNL_GET_PROCESS_OPTION,
                EmvState.EMV_STATE_KNL_OFFLINE_DATA_AUTHENTICATION, EmvState.EMV_STATE_KNL_PROCESS_LIMIT,
                EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY, EmvState.EMV_STATE_KNL_TERMINAL_RISK,
                EmvState.EMV_STATE_KNL_TERMINAL_ACTION_ANALYSIS, EmvState.EMV_STATE_KNL_ISSUER_AUTHENTICATION};
        for (int i = 0; i < steps.length; i++) {
            transaction.onProcessInteractionPoint(steps[i]);
            assertTrue(machine.isCurrentState(states[i]));
        }
        transaction.onProcessInteractionPoint(10);
        assertEquals(Collections.nCopies(8, null), emv.answers);
    }

    @Test
    public void finalSelectWaitsForTheApplicationAndKeepsTheAid() throws Exception {
        emv.setTLV("4F", AID);
        Thread kernel = kernel(() -> transaction.onProcessInteractionPoint(1));
        assertTrue(machine.waitForState(EmvState.EMV_STATE_KNL_FINAL_SELECT, 5000));
        assertTrue(emv.answers.isEmpty());
        // END_SELECT releases the wait; then come the answer and the AID read from 4F.
        machine.setState(EmvState.EMV_STATE_APP_END_SELECT);
        kernel.join();
        assertEquals(Collections.singletonList(null), emv.answers);
        assertEquals(AID, result.aid);
    }

    @Test
    public void contactReadRecordStopsTheKernelWhenTheApplicationNeverAnswers() throws Exception {
        machine.setState(EmvState.EMV_STATE_APP_INIT_PROCESS);
        // With INIT_PROCESS already reached, read record returns at once and the kernel runs on.
        transaction.onProcessInteractionPoint(3);
        assertFalse(emv.stopped);

        start(TLV, false);
        Thread kernel = kernel(() -> transaction.onProcessInteractionPoint(3));
        assertTrue(machine.waitForState(EmvState.EMV_STATE_KNL_READ_RECORD, 5000));
        kernel.interrupt(); // ends the 60 s wait at once
        kernel.join();
        // A wait that ends without the state stops the kernel.
        assertTrue(emv.stopped);
    }

    @Test
    public void contactlessKeepsTheAidAndWritesTheAmountsBeforeGpo() {
        // Contactless waits at neither point 1 nor point 3, so all three run on this thread; point
        // 2 writes 9F02 and 9F03 from the TLV into the kernel.
        start(TLV, true);
        emv.setTLV("4F", AID);
        transaction.onProcessInteractionPoint(1);
        assertEquals(AID, result.aid);
        transaction.onProcessInteractionPoint(2);
        assertEquals("000000012000", kernelValue("9F02"));
        assertEquals("000000000500", kernelValue("9F03"));
        transaction.onProcessInteractionPoint(3);
        assertFalse(emv.stopped);
    }

    @Test
    public void onlineProcessWaitsForTheHostAndSendsItsDecision() throws Exception {
        Thread kernel = kernel(() -> transaction.onOnlineProcess(""));
        assertTrue(machine.waitForState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS, 5000));
        // While the kernel waits for the host, the decision reads 2.
        assertEquals(2, result.decision);
        result.decision = 1;
        machine.setState(EmvState.EMV_STATE_APP_COMPLETE);
        kernel.join();

        transaction.onObtainData(5, HexUtils.fromHex("1F10"), null);
        // Asked for 1F10 afterwards, the transaction writes the host's decision 1 as "01" and
        // leaves the state at APP_COMPLETE.
        assertEquals("01", kernelValue("1F10"));
        assertTrue(machine.isCurrentState(EmvState.EMV_STATE_APP_COMPLETE));
    }

    @Test
    public void obtainDataSendsTheAmountOverTheLimit() {
        transaction.onObtainData(5, HexUtils.fromHex("1F3E"), null);
        // The excess is amount plus other amount minus limit: 12000 + 500 - 10000 = 2500, which is
        // 0x9C4.
        assertEquals("000009C4", kernelValue("1F3E"));
        start("9F0206000000001500" + "9F1B0400002710", false);
        transaction.onObtainData(5, HexUtils.fromHex("1F3E"), null);
        assertEquals("00000000", kernelValue("1F3E"));
        // Clearing the stored value makes the next zero come from the call itself: with no 9F1B
        // the excess is 0.
        emv.setTLV("1F3E", "");
        start("9F0206000000012000", false);
        transaction.onObtainData(5, HexUtils.fromHex("1F3E"), null);
        assertEquals("00000000", kernelValue("1F3E"));
    }

    @Test
    public void endProcessReports38As23AfterCardholderVerificationOnContact() {
        transaction.onEndProcess(38, "");
        // Outside cardholder verification, status 38 is kept and the end state is set.
        assertEquals(38, result.status);
        assertTrue(machine.isCurrentState(EmvState.EMV_STATE_KNL_END_PROCESS));
        machine.setState(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY);
        // On contact after CARDHOLDER_VERIFY, 38 becomes 23; on contactless it stays 38.
        transaction.onEndProcess(38, "");
        assertEquals(23, result.status);

        start(TLV, true);
        machine.setState(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY);
        transaction.onEndProcess(38, "");
        assertEquals(38, result.status);
    }

    @Test
    public void endProcessStatusOneInAppInitialLeavesTheState() {
        transaction.onEndProcess(1, "");
        // Status 1 in APP_INITIAL does not reach END_PROCESS; after READ_RECORD it does.
        assertFalse(machine.wasReached(EmvState.EMV_STATE_KNL_END_PROCESS));
        machine.setState(EmvState.EMV_STATE_KNL_READ_RECORD);
        transaction.onEndProcess(1, "");
        assertTrue(machine.wasReached(EmvState.EMV_STATE_KNL_END_PROCESS));
    }

    @Test
    public void endProcessDecisionTable() {
        int[][] decisions = {{50, 2}, {53, 2}, {62, 2}, {63, 2}, {66, 1}, {69, 1},
                {67, 0}, {70, 0}, {71, 0}, {73, 0}, {23, -1}};
        for (int[] row : decisions) {
            // Reset each row so a decision left by the previous status cannot pass; status 23 must
            // leave it at -1.
            result.decision = -1;
            transaction.onEndProcess(row[0], "");
            assertEquals("status " + row[0], row[1], result.decision);
        }
    }

    @Test
    public void amountUpdateReadsTheTransactionAmounts() {
        Amount amount = transaction.onUpdateTransAmount();
        // 120.00 and 5.00 in the TLV come back as 12000 and 500.
        assertEquals(12000, amount.getmAmount());
        assertEquals(500, amount.getmOtherAmount());
    }

    @Test
    public void tagForCode() {
        String[] tags = {"1F07", "1F08", "1F04", "1F05", "1F06", "1F09", "1F0B"};
        for (int i = 0; i < tags.length; i++) {
            // Codes 7941 to 7947 map in order to these tags, which are not in numeric order.
            assertEquals(tags[i], EMVTransaction.tagForCode(7941 + i));
        }
    }

    @Test
    public void tlvDataReadsEachTagAndLengthForm() {
        // Covers a two-byte tag, the 81 and 82 length forms, a three-byte tag whose middle byte 81
        // has bit 8 set, and an absent tag.
        TlvData data = new TlvData("9F0206000000001500" + "8C8103ABCDEF" + "9F7F820002ABCD" + "DF810101FF");
        assertEquals("000000001500", data.getValue(0x9F02));
        assertEquals("ABCDEF", data.getValue(0x8C));
        assertEquals("ABCD", data.getValue(0x9F7F));
        assertEquals("FF", data.getValue(0xDF8101));
        assertEquals("", data.getValue(0x50));
    }

    @Test
    public void aWaitEndsOnceItsStateWasReachedSinceTheReset() {
        machine.setState(EmvState.EMV_STATE_KNL_FINAL_SELECT);
        machine.setState(EmvState.EMV_STATE_KNL_READ_RECORD);
        // FINAL_SELECT was left behind, yet a zero-length wait still succeeds; END_PROCESS, never
        // reached, fails after 20 ms.
        assertTrue(machine.waitForState(EmvState.EMV_STATE_KNL_FINAL_SELECT, 0));
        assertFalse(machine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 20));
        // reset forgets every reached state and goes back to APP_INITIAL.
        EmvStateMachine.reset();
        assertFalse(machine.wasReached(EmvState.EMV_STATE_KNL_FINAL_SELECT));
        assertTrue(machine.isCurrentState(EmvState.EMV_STATE_APP_INITIAL));
    }
}
