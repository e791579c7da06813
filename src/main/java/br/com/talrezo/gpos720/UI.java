package br.com.talrezo.gpos720;

import android.view.View;
import android.widget.TextView;

import br.com.talrezo.gertec.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * The host's PIN screen, as bound by PinHandler.bind(). Each change runs on the bound activity's
 * UI thread.
 */
final class UI {
    private static final Logger logger = new Logger(UI.class.getSimpleName());

    private UI() {
    }

    /** Shows the bound view with len asterisks in the PIN field tagged screenTag. */
    static void updatePinLength(String screenTag, int len) {
        show(screenTag, new String(new char[len]).replace('\0', '*'), View.VISIBLE);
    }

    static void sendNotification(String screenTag, TipoNotificacao type) {
        logger.debug("sendNotification :: {} {}", screenTag, type);
        if (type == TipoNotificacao.DSP_ENCERRA_PIN) {
            show(screenTag, "", View.GONE);
        }
    }

    private static void show(final String screenTag, final String pin, final int visibility) {
        final View view = PinHandler.viewRef.get();
        PinHandler.activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) view.findViewWithTag(screenTag)).setText(pin);
                view.setVisibility(visibility);
            }
        });
    }
}
