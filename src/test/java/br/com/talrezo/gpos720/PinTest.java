/*
 * Plays the PIN step of a contact transaction of 15.00. Each test runs the kernel's onPinEntry on
 * its own thread and answers each PIN input from the test thread. It then checks the answer the
 * kernel gets, the result, PinPlug's error and block, and the bound keypad view.
 */
package br.com.talrezo.gpos720;

import static br.com.talrezo.gpos720.TransactionExample.awaitPin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import br.com.talrezo.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.gpos720.emv.EmvResult;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private final TransactionExample.Keypad keypad = new TransactionExample.Keypad();
    private Emv emv;
    private EmvResult result;

    @Before
    public void setUp() {
        DeviceServices.getInstance().init(RuntimeEnvironment.getApplication());
        PinPlug.bind(keypad, "pin");
        emv = DeviceServices.getInstance().getEmv();
        result = LEMV.startTransaction("9F0206000000001500", false);
    }

    /** The kernel asks for a PIN on a thread of its own; each action answers one PIN input. */
    @SafeVarargs
    private String pinEntry(int cvm, Consumer<OnPinInputListener>... cardholder) throws Exception {
        // onPinEntry waits until PIN input ends, so it cannot run on the test thread that has to
        // answer it.
        Thread kernel = new Thread(() -> emv.handler.onPinEntry(cvm));
        kernel.start();
        for (Consumer<OnPinInputListener> action : cardholder) {
            // awaitPin hands out only a listener it has not returned before, so each action
            // answers a separate PIN input.
            action.accept(awaitPin(emv));
        }
        // If an input starts with no action left to answer it, this join never returns.
        kernel.join();
        // A stopped kernel outranks any answer; no answer gives null, otherwise the last one
        // counts.
        return emv.stopped ? "stopEMV" : emv.answers.isEmpty() ? null : emv.answers.get(emv.answers.size() - 1);
    }

    private TextView child(int index) {
        // Child 0 is the field tagged "pin", which Keypad adds first; the buttons follow in key
        // order.
        return (TextView) keypad.view.getChildAt(index);
    }

    @Test
    public void offlinePinTakesAnotherTryAfterAWrongPin() throws Exception {
        emv.setTLV("9F17", "03");
        // The wrong PIN leads to a second input, and only one answer, 1F630102, reaches the
        // kernel.
        assertEquals("1F630102", pinEntry(1, pin -> pin.onError(0x63C2), pin -> pin.onSuccess(null)));
        assertEquals(1, emv.answers.size());
        assertEquals(1, result.cvmType);
    }

    @Test
    public void blockedPinAnswersArePending() throws Exception {
        emv.setTLV("9F17", "03");
        // Each error gives its own answer, and the first leaves cvmType at -1.
        assertEquals("1F630101", pinEntry(1, pin -> pin.onError(0x63C0)));
        assertEquals(-1, result.cvmType);
        assertEquals("1F630104", pinEntry(1, pin -> pin.onError(1)));
        assertEquals("1F630105", pinEntry(1, pin -> pin.onError(0x6983)));
    }

    @Test
    public void zeroTriesLeftDropsThePendingAnswer() throws Exception {
        emv.setTLV("9F17", "00");
        // With 9F17 at 00, error 1234 answers 1F630100 and sets code -5.
        assertEquals("1F630100", pinEntry(1, pin -> pin.onError(1234)));
        assertEquals(-5, result.code);
    }

    @Test
    public void noPinIsTakenWithoutTriesOrOnContactless() throws Exception {
        // With no 9F17 set, cvm 1 starts no input, and contactless cvm 2 starts none either.
        assertNull(pinEntry(1));
        LEMV.startTransaction("9F0206000000001500", true);
        assertNull(pinEntry(2));
    }

    @Test
    public void onlinePinGivesTheHostThePinBlock() throws Exception {
        byte[] block = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals("1F630102", pinEntry(2, pin -> pin.onSuccess(block)));
        assertEquals(2, result.cvmType);
        // The block passed to onSuccess is what the host then reads from PinPlug.
        assertArrayEquals(block, PinPlug.getPinBlock());
    }

    private void assertOutcome(String answer, int error, Consumer<OnPinInputListener> cardholder)
            throws Exception {
        assertEquals(answer, pinEntry(2, cardholder));
        assertEquals(error, PinPlug.getError());
        // Every outcome hides the keypad view and empties the field.
        assertEquals(View.GONE, keypad.view.getVisibility());
        assertEquals("", child(0).getText().toString());
    }

    @Test
    public void eachPinPadOutcomeEndsTheCaptureAndClosesThePinScreen() throws Exception {
        // Five captures run in one transaction: errors keep their own code, timeout reports 89 and
        // cancel reports 20.
        assertOutcome("1F630102", 0, pin -> pin.onSuccess(null));
        assertOutcome("1F630100", 27012, pin -> pin.onError(27012));
        assertOutcome("1F630100", -1, pin -> pin.onError(-1));
        assertOutcome("1F630103", 89, OnPinInputListener::onTimeout);
        assertOutcome("stopEMV", 20, OnPinInputListener::onCancel);
    }

    @Test
    public void pinLengthShowsAsAsterisks() throws Exception {
        // The view is hidden first, so the check below proves the capture made it visible.
        keypad.view.setVisibility(View.GONE);
        pinEntry(2, pin -> {
            assertEquals(View.VISIBLE, keypad.view.getVisibility());
            pin.onDispalyPin(4, 0);
            assertEquals("****", child(0).getText().toString());
            pin.onSuccess(null);
        });
    }

    @Test
    public void keypadButtonsGetTheirDigits() throws Exception {
        pinEntry(2, pin -> {
            for (int i = 0; i < 10; i++) {
                // Buttons 1 to 10 after the field carry the digits 0 to 9.
                assertEquals(String.valueOf(i), child(i + 1).getText().toString());
            }
            pin.onSuccess(null);
        });
        assertSame(child(11), DeviceServices.getInstance().getPinSetting().buttonOK);
        keypad.ids.remove(IdentificacaoTeclaPIN.TECLA_APAGA);
        // A key missing from the host's map gives -1.
        assertEquals(-1, PinHandler.findKeyId(keypad.ids, IdentificacaoTeclaPIN.TECLA_APAGA));
        PinPlug.bind(null, null);
        // Binding null clears the activity, and later lookups give -1.
        assertNull(PinHandler.activityRef);
        assertEquals(-1, PinHandler.findKeyId(PinHandler.pinIdsByKey, IdentificacaoTeclaPIN.TECLA_0));
    }

    @Test
    public void hostCancelStopsTheKernel() throws Exception {
        emv.setTLV("9F17", "03");
        // A host cancel stops the kernel with the same error 20 as the pad's cancel.
        assertEquals("stopEMV", pinEntry(1, pin -> PinPlug.cancel()));
        assertEquals(20, PinPlug.getError());
    }
}
