/*
 * Routes the login choice screen to either the username and password screen or the certificate
 * screen, depending on which radio button is selected when the advance button is pressed. Each
 * screen switch goes through FXUtil.trocarTela with the target FXML file and window title.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.util.FXUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelaLoginController implements Initializable {
    
    @FXML
    private RadioButton radioUsuarioSenha;
    
    @FXML
    private RadioButton radioCertificado;
    
    @FXML
    private Button btnAvancar;
    
    @Autowired
    private FXUtil fxUtil;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnAvancar.setOnAction(
                new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                // Any other state, including neither radio button selected, leads to the
                // certificate screen.
                if(radioUsuarioSenha.isSelected()){
                    // Inside this anonymous handler, this is the EventHandler, not the controller,
                    // unlike the lambdas in the certificate screen.
                    fxUtil.trocarTela(this, event, "TelaUsuarioSenha.fxml", "CFS-e - Login via Usuário e Senha");
                }else{
                    fxUtil.trocarTela(this, event, "TelaCertificadoDigital.fxml", "CFS-e - Login via Certificado Digital");
                }
                
            }
        });
        
    }
      
}
