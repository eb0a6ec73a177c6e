/*
 * Decimal entry in Brazilian form (comma as decimal separator, dot as thousands separator). The
 * Double value follows the text at every change, typed or set by code, so it can be read at once;
 * typed text is rewritten in the "0,00" form only when the field commits (focus lost, Enter).
 */
package br.com.landeza.emissorcfse.util;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.util.StringConverter;

public class MoedaFormatter extends TextFormatter<Double> {

    public MoedaFormatter() {
        this(new Conversor());
    }

    private MoedaFormatter(Conversor conversor) {
        super(conversor, 0.0, new Filtro(conversor));
        ((Filtro) getFilter()).formatter = this;
    }

    private static class Conversor extends StringConverter<Double> {

        /** While set, the text being typed, which the new value writes back unchanged. */
        private String textoDigitado;

        @Override
        public String toString(Double valor) {
            return textoDigitado != null ? textoDigitado : FormatUtil.formatDouble(valor == null ? 0 : valor, 2);
        }

        @Override
        public Double fromString(String texto) {
            if (texto == null || texto.trim().isEmpty()) {
                return 0.0;
            }
            return Double.valueOf(texto.trim().replace(".", "").replace(",", "."));
        }
    }

    private static class Filtro implements UnaryOperator<Change> {

        private final Conversor conversor;
        private MoedaFormatter formatter;
        private boolean ligado;

        Filtro(Conversor conversor) {
            this.conversor = conversor;
        }

        @Override
        public Change apply(Change change) {
            if (!change.getControlNewText().matches("[0-9.,E]*")) {
                return null;
            }
            if (!ligado) {
                ligado = true;
                ((TextInputControl) change.getControl()).textProperty().addListener((observable, antigo, novo) -> {
                    if (conversor.textoDigitado == null) {
                        conversor.textoDigitado = novo;
                        try {
                            formatter.setValue(conversor.fromString(novo));
                        } catch (NumberFormatException e) {
                            // an incomplete number keeps the last value
                        } finally {
                            conversor.textoDigitado = null;
                        }
                    }
                });
            }
            return change;
        }
    }
}
