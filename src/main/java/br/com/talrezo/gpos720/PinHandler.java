/*
 * Drives PIN entry for one screen. The constructor reads the card's remaining PIN tries (EMV tag
 * 9F17), and the PIN library calls back into PinListener. Each final callback stores an outcome,
 * an error code and, on success, a PIN block in PinPlug, calls PinPlug.finish() and tells the UI
 * to close the PIN screen. The listener also sets EMVTransaction's static offline-PIN retry flag
 * and passes wrong-PIN codes to EMVTransaction.applyPinResult. The keypad's activity, view and key
 * map sit in static fields set by bind, so every handler shares them.
 */
package br.com.talrezo.gpos720;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import br.com.talrezo.gertec.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.gertec.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.emv.EMVTransaction;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PinHandler {
    final Logger logger = new Logger(PinHandler.class.getSimpleName());

    final PinSeting pinSetting;

    final OnPinInputListener pinListener;

    final String screenTag;

    final Emv emv = DeviceServices.getInstance().getEmv();

    /**
     * Holds the byte read from tag 9F17, or -1 when the read returns 0 or less; each wrong-PIN
     * error lowers it by one.
     */
    private int triesLeft;

    /**
     * Weak references, so a bound keypad does not keep its activity or view alive; get() returns
     * null once they are collected.
     */
    static WeakReference<Activity> activityRef;
    static WeakReference<View> viewRef;
    static Map<IdentificacaoTeclaPIN, Integer> pinIdsByKey;

    PinHandler(String screenTag) {
        pinSetting = DeviceServices.getInstance().getPinSetting();
        pinListener = new PinListener();
        this.screenTag = screenTag;

        byte[] tempData = new byte[1];
        int rc = LEMV.readTag("9F17", tempData);
        triesLeft = rc >  0 ? tempData[0] : -1;
    }

    /**
     * Replaces all three static fields together; passing null clears them, after which onSetDigits
     * has no activity to post to.
     */
    static void bind(TecladoPINVirtual pinPad) {
        if (pinPad != null) {
            activityRef = new WeakReference<>(pinPad.ObtemActivity());
            viewRef = new WeakReference<>(pinPad.ObtemView());
            pinIdsByKey = pinPad.ObtemIdentificacaoTeclasPorId();
        } else {
            activityRef = null;
            viewRef = null;
            pinIdsByKey = null;
        }
    }

    /**
     * Gives -1 both when the key has no id and when pinIds is null, because the
     * NullPointerException from calling get on a null map is caught.
     */
    static int findKeyId(Map<IdentificacaoTeclaPIN, Integer> pinIds, IdentificacaoTeclaPIN key) {
        try {
            Integer ret = pinIds.get(key);
            return ret == null ? -1 : ret;
        } catch (NullPointerException ex) {
            // ignore
            return -1;
        }
    }

    /**
     * Every final callback follows the same order: set EMVTransaction's retry flag, store outcome
     * and error in PinPlug, call finish(), then send DSP_ENCERRA_PIN, so the stored values are in
     * place before finish runs.
     */
    final class PinListener implements OnPinInputListener {
        @Override
        public final void onDispalyPin(int pinLen, int pinType) {
            logger.debug("onDisplayPin :: pinLength = {} type = {}", pinLen, pinType);

            logger.debug("updatePassword :: len = {}", pinLen);
            UI.updatePinLength(screenTag, pinLen);
        }

        @Override
        public final void onSuccess(byte[] bytes) {
            logger.debug("onSuccess");
            if (bytes != null) {
                logger.debug("pin block length = {}", bytes.length);
            }

            // Clearing the flag ends the do-while in EMVTransaction.onPinEntry that repeats
            // getOfflinePIN.
            EMVTransaction.setRetryOfflinePin(false);

            logger.debug("notifyFinish :: outcome = {} error = {}", 0, 0);
            PinPlug.setOutcome(0);
            PinPlug.setError(0);
            PinPlug.setPinBlock(bytes);
            PinPlug.finish();

            UI.sendNotification(screenTag, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        @Override
        public final void onError(int errCode) {
            logger.debug("onError :: errCode = {} tries = {}", errCode, triesLeft);
            // These codes end PIN entry with outcome -1, but applyPinResult still records them for
            // the EMV side; 27011 also marks the PIN as failed there.
            if (errCode == 27011 ||
                    errCode == 27012 ||
                    errCode == 25536) {
                --triesLeft;
                EMVTransaction.applyPinResult(errCode);
                EMVTransaction.setRetryOfflinePin(false);

                logger.debug("notifyFinish :: outcome = {} error = {}", -1, errCode);
                PinPlug.setOutcome(-1);
                PinPlug.setError(errCode);
                PinPlug.finish();

                UI.sendNotification(screenTag, TipoNotificacao.DSP_ENCERRA_PIN);
            } else if (errCode == 25537 || (errCode & 0xfff0) == 25536) {
                // offline PIN wrong, another try follows
                --triesLeft;
                // Since 25536 is 0x63C0, the mask accepts 25537 through 25551 here, while 25536
                // itself takes the branch above. Outcome 0 with a null block and a true retry flag
                // lets onPinEntry call getOfflinePIN again when that call returned 0.
                EMVTransaction.setRetryOfflinePin(true);
                EMVTransaction.applyPinResult(errCode);

                logger.debug("notifyFinish :: outcome = {} error = {}", 0, 0);
                PinPlug.setOutcome(0);
                PinPlug.setError(0);
                PinPlug.setPinBlock(null);
                PinPlug.finish();

                UI.sendNotification(screenTag, TipoNotificacao.DSP_ENCERRA_PIN);
            } else {
                // Any other code ends entry with outcome -1 and the raw code as the error, without
                // going through applyPinResult.
                EMVTransaction.setRetryOfflinePin(false);

                logger.debug("notifyFinish :: outcome = {} error = {}", -1, errCode);
                PinPlug.setOutcome(-1);
                PinPlug.setError(errCode);
                PinPlug.finish();

                UI.sendNotification(screenTag, TipoNotificacao.DSP_ENCERRA_PIN);
            }
        }

        @Override
        public final void onTimeout() {
            logger.debug("onTimeout");

            EMVTransaction.setRetryOfflinePin(false);

            logger.debug("notifyFinish :: outcome = {} error = {}", -3, 89);
            PinPlug.setOutcome(-3);
            PinPlug.setError(89);
            PinPlug.finish();

            UI.sendNotification(screenTag, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        @Override
        public final void onCancel() {
            logger.debug("onCancel");

            // When the cancel was not flagged through PinPlug, the handler pauses 50 ms before
            // reporting; an interrupt only cuts the pause short.
            if (!PinPlug.isCanceled()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                    // ignore
                }
            }
            EMVTransaction.setRetryOfflinePin(false);

            logger.debug("notifyFinish :: outcome = {} error = {}", -2, 20);
            PinPlug.setOutcome(-2);
            PinPlug.setError(20);
            PinPlug.finish();

            UI.sendNotification(screenTag, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        @Override
        public final void onSetDigits(Object button, final char c) {
            logger.debug("onSetDigits c = {}", c);
            // button must be a TextView, or this cast throws. activityRef must be bound, or get()
            // and runOnUiThread fail.
            final TextView key = (TextView) button;
            final String s = String.valueOf(c);
            // Written on the UI thread and read by this thread's polling loop; AtomicBoolean makes
            // the write visible without a lock.
            final AtomicBoolean done = new AtomicBoolean();

            Activity activity = activityRef.get();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    key.setText(s);
                    if (s.equals("9")) {
                        done.set(true);
                    }
                    logger.debug("onSetDigits digit {} set", s);
                }
            });
            // the last digit waits until the UI thread has shown it
            while (c == '9' && !done.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignore) {
                    // ignore
                }
            }
            logger.debug("onSetDigits return");
        }
    }
}
