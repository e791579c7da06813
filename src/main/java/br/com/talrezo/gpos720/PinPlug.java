package br.com.talrezo.gpos720;

import android.view.View;
import android.widget.TextView;

import br.com.talrezo.gertec.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.concurrent.CountDownLatch;

/**
 * The Java side of one PIN capture. The native layer calls capture(), which runs the SDK's PIN pad
 * on the host's keypad until PinHandler reports the outcome and calls finish().
 */
public class PinPlug {
    private static final Logger logger = new Logger(PinPlug.class.getSimpleName());

    private static String screenTag;
    private static int outcome;
    private static int error;
    private static byte[] pinBlock;
    private static volatile boolean canceled;
    private static CountDownLatch finished = new CountDownLatch(1);

    static void setOutcome(int outcome) {
        PinPlug.outcome = outcome;
    }

    static void setError(int error) {
        PinPlug.error = error;
    }

    static void setPinBlock(byte[] pinBlock) {
        PinPlug.pinBlock = pinBlock;
    }

    static void finish() {
        finished.countDown();
    }

    static boolean isCanceled() {
        return canceled;
    }

    /** The host hands in its keypad and the view tag of its PIN field. Null unbinds. */
    public static void bind(TecladoPINVirtual pinPad, String screenTag) {
        PinPlug.screenTag = screenTag;
        PinHandler.bind(pinPad);
    }

    /**
     * Called from the native layer. Returns 0 when a PIN was entered or another try follows, -1 on
     * an error, -2 when cancelled and -3 on timeout.
     */
    static int capture(int tries) {
        logger.debug("capture :: tries = {}", tries);
        outcome = -1;
        error = 0;
        pinBlock = null;
        canceled = false;
        finished = new CountDownLatch(1);

        PinHandler handler = new PinHandler(screenTag);
        View view = PinHandler.viewRef.get();
        TextView[] digits = new TextView[10];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = view.findViewById(keyId(IdentificacaoTeclaPIN.valueOf("TECLA_" + i)));
        }
        handler.pinSetting.setButtonNum(digits);
        handler.pinSetting.setButtonOK(view.findViewById(keyId(IdentificacaoTeclaPIN.TECLA_CONFIRMA)));
        handler.pinSetting.setButtonCancel(view.findViewById(keyId(IdentificacaoTeclaPIN.TECLA_CANCELA)));
        handler.pinSetting.setButtonDel(view.findViewById(keyId(IdentificacaoTeclaPIN.TECLA_APAGA)));

        UI.updatePinLength(screenTag, 0);
        handler.emv.StartPinInput(handler.pinSetting, handler.pinListener);
        try {
            finished.await();
        } catch (InterruptedException ignore) {
            // ignore
        }
        logger.debug("capture :: outcome = {} error = {}", outcome, error);
        return outcome;
    }

    private static int keyId(IdentificacaoTeclaPIN key) {
        return PinHandler.findKeyId(PinHandler.pinIdsByKey, key);
    }

    /** The host aborts the capture: the PIN pad then reports onCancel. */
    public static void cancel() {
        logger.debug("cancel");
        canceled = true;
        DeviceServices.getInstance().getDevice().cancelOperation();
    }

    public static byte[] getPinBlock() {
        return pinBlock;
    }

    public static int getError() {
        return error;
    }
}
