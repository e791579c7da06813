// Stand-in for the host's pinpad API: the notifications the PIN screen takes.
package br.com.talrezo.gertec.bibliotecapinpad.definicoes;

public enum TipoNotificacao {
    DSP_ENCERRA_PIN
}
