// Stand-in for the host's pinpad API: the virtual PIN keypad that the host application hands in.
package br.com.talrezo.gertec.bibliotecapinpad;

import android.app.Activity;
import android.view.View;

import br.com.talrezo.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.Map;

public interface TecladoPINVirtual {
    Activity ObtemActivity();

    View ObtemView();

    Map<IdentificacaoTeclaPIN, Integer> ObtemIdentificacaoTeclasPorId();
}
