package br.com.talrezo.gpos720;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.talrezo.gertec.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.gpos720.emv.EmvResult;
import br.com.talrezo.gpos720.emv.EmvState;
import br.com.talrezo.gpos720.emv.EmvStateMachine;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.emv.OnEmvResponse;
import com.ftpos.library.smartpos.pin.OnPinInputListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of one contact transaction, with the card and the cardholder played through the
 * terminal SDK's stand-in. Run it with: mvn -B test -Dtest=TransactionExample
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionExample {
    @Test
    public void contactTransaction() throws Exception {
        ShadowLog.stream = System.out;
        EmvStateMachine machine = EmvStateMachine.getInstance();

        // The host: the terminal's services, its keypad and the transaction data (amount 15.00).
        DeviceServices.getInstance().init(RuntimeEnvironment.getApplication());
        PinPlug.bind(new Keypad(), "pin");
        EmvResult result = LEMV.startTransaction("9F02060000000015009F1B0400002710", false);

        // The terminal: the kernel's callbacks, in its order, for a card with one application.
        Emv emv = DeviceServices.getInstance().getEmv();
        Thread card = new Thread(() -> {
            OnEmvResponse kernel = emv.handler;
            kernel.onSearchCard();
            emv.searchCallback.onSuccess(2, null);
            kernel.onAppSelect(false, List.of(new CandidateAIDInfo()));
            emv.setTLV("4F", "A0000000041010");
            kernel.onProcessInteractionPoint(1);
            kernel.onUpdateTransAmount();
            kernel.onProcessInteractionPoint(2);
            kernel.onProcessInteractionPoint(3);
            emv.setTLV("9F17", "03");
            kernel.onPinEntry(1);
            kernel.onProcessInteractionPoint(6);
            kernel.onOnlineProcess("");
            kernel.onObtainData(5, HexUtils.fromHex("1F10"), null);
            kernel.onEndProcess(66, "");
        });
        card.start();

        // The host's application side answers the kernel.
        await(EmvState.EMV_STATE_KNL_FINAL_SELECT);
        machine.setState(EmvState.EMV_STATE_APP_END_SELECT);
        await(EmvState.EMV_STATE_KNL_READ_RECORD);
        machine.setState(EmvState.EMV_STATE_APP_INIT_PROCESS);

        // The cardholder: a wrong PIN, then the right one.
        awaitPin(emv).onError(0x63C2);
        emv.setTLV("9F17", "02");
        awaitPin(emv).onSuccess(null);

        // The issuer approves.
        await(EmvState.EMV_STATE_KNL_ONLINE_PROCESS);
        result.decision = 1;
        machine.setState(EmvState.EMV_STATE_APP_COMPLETE);
        await(EmvState.EMV_STATE_KNL_END_PROCESS);
        card.join();

        System.out.printf("%s: status %d, AID %s, cvm %d, kernel answers %s%n",
                result.decision == 1 ? "APPROVED" : "DECLINED", result.status, result.aid,
                result.cvmType, emv.answers);
    }

    /** The host's virtual keypad: the PIN field tagged "pin", ten digits, OK, cancel and clear. */
    public static class Keypad implements TecladoPINVirtual {
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final LinearLayout view = new LinearLayout(activity);
        public final Map<IdentificacaoTeclaPIN, Integer> ids = new EnumMap<>(IdentificacaoTeclaPIN.class);

        public Keypad() {
            TextView pin = new TextView(activity);
            pin.setTag("pin");
            view.addView(pin);
            for (IdentificacaoTeclaPIN key : IdentificacaoTeclaPIN.values()) {
                Button button = new Button(activity);
                button.setId(key.ordinal() + 1);
                view.addView(button);
                ids.put(key, button.getId());
            }
            activity.setContentView(view);
        }

        @Override
        public Activity ObtemActivity() {
            return activity;
        }

        @Override
        public View ObtemView() {
            return view;
        }

        @Override
        public Map<IdentificacaoTeclaPIN, Integer> ObtemIdentificacaoTeclasPorId() {
            return ids;
        }
    }

    /** Runs the UI thread's work until the state has been reached. */
    public static void await(EmvState state) {
        while (!EmvStateMachine.getInstance().waitForState(state, 5)) {
            shadowOf(getMainLooper()).idle();
        }
    }

    private static OnPinInputListener lastPin;

    /** Runs the UI thread's work until a new PIN input waits for the cardholder. */
    public static OnPinInputListener awaitPin(Emv emv) throws InterruptedException {
        while (emv.pinListener == null || emv.pinListener == lastPin) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return lastPin = emv.pinListener;
    }
}
