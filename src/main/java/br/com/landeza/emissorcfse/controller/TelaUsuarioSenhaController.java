/*
 * Handles the login form. The access button first checks that both fields are filled. It then
 * authenticates through the REST client and loads the user's data. Only if both calls return true
 * does it switch to the main window.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.FXUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelaUsuarioSenhaController implements Initializable {
  @Autowired
  private FXUtil fxUtil;
  @FXML
  private Button btnAcessar;
  @FXML
  private TextField edUsuario;
  @FXML
  private PasswordField edSenha;
  @Autowired
  private DefaultRestClient restClient;
  
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    btnAcessar.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {        
        // A null or empty user or password opens a blocking error dialog and skips both remote
        // calls.
        if ((edUsuario.getText() == null) || (edUsuario.getText().isEmpty())
         || (edSenha.getText() == null) || (edSenha.getText().isEmpty())) {
          Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
          dialogoErro.setTitle("ATENÇÃO");
          dialogoErro.setHeaderText("É necessário informar o usuário e senha para prosseguir.");
          dialogoErro.setContentText(""); 
          dialogoErro.showAndWait();
        } else {
          // The && short-circuits, so user data is loaded only after authentication succeeds; if
          // either call returns false the form simply stays open.
          if (restClient.autenticar(edUsuario.getText(), edSenha.getText()) && 
             restClient.carregaDadosUsuario(edSenha.getText(), null, null)) {
            fxUtil.trocarTela(this, event, "TelaPrincipal.fxml", "Emissor de Cupom Fiscal de Serviço");
          }
        }
      }
    });
  }
}
