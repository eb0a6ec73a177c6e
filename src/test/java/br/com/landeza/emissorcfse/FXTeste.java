/*
 * Test helper: starts the JavaFX toolkit once, runs actions on its thread and answers the dialogs
 * that the screens open with showAndWait.
 */
package br.com.landeza.emissorcfse;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

public final class FXTeste {

    private FXTeste() {
    }

    public static void iniciar() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException jaIniciado) {
            // started by an earlier test class
        }
        Platform.setImplicitExit(false);
    }

    /** Runs on the JavaFX thread and waits for the result. */
    public static <T> T noFX(Callable<T> acao) throws Exception {
        FutureTask<T> tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        return tarefa.get(30, TimeUnit.SECONDS);
    }

    /** Starts an action that may open a dialog, without waiting for it. */
    public static void disparar(Runnable acao) {
        Platform.runLater(acao);
    }

    /** Waits for the open dialog, closes it with the button and gives its header and text. */
    public static String responderDialogo(ButtonType botao) throws Exception {
        for (int tentativa = 0; tentativa < 100; tentativa++) {
            String texto = noFX(() -> {
                for (Window janela : Window.getWindows()) {
                    Node no = janela.isShowing() ? janela.getScene().getRoot().lookup(".dialog-pane") : null;
                    if (no instanceof DialogPane) {
                        DialogPane dialogo = (DialogPane) no;
                        String conteudo = dialogo.getContent() instanceof Label ? ((Label) dialogo.getContent()).getText() : dialogo.getContentText();
                        ((Button) dialogo.lookupButton(botao)).fire();
                        return dialogo.getHeaderText() + " | " + conteudo;
                    }
                }
                return null;
            });
            if (texto != null) {
                return texto;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nenhum diálogo aberto");
    }
}
