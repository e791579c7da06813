// Stand-in for the host's pinpad API: the keys of the virtual PIN keypad.
package br.com.talrezo.gertec.bibliotecapinpad.definicoes;

public enum IdentificacaoTeclaPIN {
    TECLA_0, TECLA_1, TECLA_2, TECLA_3, TECLA_4, TECLA_5, TECLA_6, TECLA_7, TECLA_8, TECLA_9,
    TECLA_CONFIRMA, TECLA_CANCELA, TECLA_APAGA
}
