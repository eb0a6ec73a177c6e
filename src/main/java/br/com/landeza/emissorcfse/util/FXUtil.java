/*
 * Swaps the scene of the window that raised an event for another screen of /fxml.
 */
package br.com.landeza.emissorcfse.util;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FXUtil {

    @Autowired
    private FXMLLoaderService mFXMLLoaderService;

    /**
     * Loads /fxml/tela into the window of the event's source (a node of the current screen) and
     * sets the title; the caller may be any object, its class only finds the resource.
     */
    public void trocarTela(Object caller, ActionEvent event, String tela, String titulo) {
        try {
            Parent root = mFXMLLoaderService.getLoader(caller.getClass().getResource("/fxml/" + tela)).load();
            Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle(titulo);
            stage.centerOnScreen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
