/*
 * Drives the main window: initialize puts 15-pixel icons on the menu items, then attaches an
 * action to each item. Three items swap the content of the embedded subScene by loading an FXML
 * view through the shared loader service. The printer item opens a separate window owned by the
 * main one. The exit item deletes the stored contributor records and puts the login view in place
 * of the whole scene. The manual item opens a document through the host's services. The last step
 * fires the issue item, so the coupon issue view is shown first.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.Inicio;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;

import com.sun.deploy.uitoolkit.impl.fx.HostServicesFactory;
import com.sun.javafx.application.HostServicesDelegate;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The handlers read the autowired fields only when a menu item is chosen; configMenu does not use
 * them.
 */
@Component
public class TelaPrincipalController implements Initializable {
  
  /**
   * Holds the current content view; the profile, issue and consult items each replace its root, so
   * only one of those views is shown at a time.
   */
  @FXML
  private SubScene subScene;

  /**
   * Supplies the FXMLLoader for every view this controller opens, both inside subScene and in new
   * scenes.
   */
  @Autowired
  private FXMLLoaderService mFXMLLoaderService;

  @FXML
  private MenuItem mConfig;
  @FXML
  private MenuItem mCupomFiscal;
  @FXML
  private MenuItem mMeuCadastro;
  @FXML
  private MenuItem mManual;

  @FXML
  private MenuBar mBarConf;
  private BorderPane rootLayout;
  @FXML
  private MenuItem mImpressora;
  @FXML
  private MenuItem mEmitir;
  @FXML
  private MenuItem mConsultar;
  /**
   * Used only to find the owner window for the printer dialog.
   */
  @FXML
  private AnchorPane anchorPrincipal;
  @FXML
  private MenuItem mSair;
  
  /**
   * Cleared by the exit handler before it returns to the login view.
   */
  @Autowired
  private ContribuinteRepository contribuinteRepository;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    // Icons are set first; configMenu only sets graphics, so its place before the handlers does
    // not affect them.
    configMenu();
    
    // setRoot is reached only after load succeeds, so a failure is printed and the previous
    // subScene content stays on screen.
    mMeuCadastro.setOnAction(new EventHandler<ActionEvent>() {
      
      @Override
      public void handle(ActionEvent event) {
        try {
          FXMLLoader loader = mFXMLLoaderService.getLoader(getClass().
                  getResource("/fxml/MeuCadastro.fxml"));
          subScene.setRoot(loader.load());                  

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    
    // Fired once at the end of initialize, which makes this the view shown first.
    mEmitir.setOnAction(new EventHandler<ActionEvent>() {
      
      @Override
      public void handle(ActionEvent event) {
        try {
          FXMLLoader loader = mFXMLLoaderService.getLoader(getClass().
                  getResource("/fxml/EmissaoCupom.fxml"));
          subScene.setRoot(loader.load());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    
    mConsultar.setOnAction(new EventHandler<ActionEvent>() {
      
      @Override
      public void handle(ActionEvent event) {
        try {
          FXMLLoader loader = mFXMLLoaderService.getLoader(getClass().
                  getResource("/fxml/ConsultaCupom.fxml"));
          subScene.setRoot(loader.load());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
        
    // The printer view gets its own Stage owned by the main window; showAndWait blocks this
    // handler until that window closes.
    mImpressora.setOnAction((ActionEvent event) -> {
        FXMLLoader loader = mFXMLLoaderService.getLoader(getClass().getResource("/fxml/ConfigImpressora.fxml"));
        Scene scenaImpressora = null;
        try {
            scenaImpressora = new Scene(loader.load());
        } catch (IOException ex) {
            Logger.getLogger(TelaPrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        Stage stageImpressora = new Stage();
        stageImpressora.initOwner(anchorPrincipal.getScene().getWindow());
        stageImpressora.setScene(scenaImpressora);
        stageImpressora.setTitle("Configurar impressora");        
        stageImpressora.showAndWait();
    });    
    
    mSair.setOnAction((ActionEvent event) -> {
      // Contributor records are deleted first, so they are gone even if the login view then fails
      // to load.
      contribuinteRepository.deleteAll();
      try {
        // Reuses the current Stage rather than opening a new one: the whole scene, menu bar
        // included, is replaced by the login view and the stage is re-centred.
        Stage stage = (Stage)subScene.getScene().getWindow();
        FXMLLoader loader = mFXMLLoaderService.getLoader(getClass().getResource("/fxml/TelaLogin.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.centerOnScreen();        
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    });
    
    mManual.setOnAction(
        (ActionEvent event) -> {
          // Host services are resolved from the application instance returned by
          // Inicio.getInstance, and the manual's address is handed to them to open outside the
          // application.
          HostServicesDelegate hostServices
              = HostServicesFactory.getInstance(Inicio.getInstance());
          hostServices.showDocument("https://docs.example/site/wp-content/uploads/Manual-do-Cupom-Fiscal.pdf");
    });
    
    // fire runs the mEmitir handler at once, so the issue view fills subScene before the window is
    // first shown.
    mEmitir.fire();
    
  }
  
  /**
   * Each icon is read from the classpath images folder and scaled to 15 by 15 pixels before it is
   * attached; every resource named here must exist for initialize to finish.
   */
  private void configMenu() {
    Image configImage = new Image(getClass().getResourceAsStream("/images/config.png"));
    ImageView configImageView = new ImageView(configImage);
    configImageView.setFitWidth(15);
    configImageView.setFitHeight(15);
    mConfig.setGraphic(configImageView);

    Image cfsImage = new Image(getClass().getResourceAsStream("/images/cfs.png"));
    ImageView cfsImageView = new ImageView(cfsImage);
    cfsImageView.setFitWidth(15);
    cfsImageView.setFitHeight(15);
    mCupomFiscal.setGraphic(cfsImageView);

    Image emitirImage = new Image(getClass().getResourceAsStream("/images/cupom.png"));
    ImageView emitirImageView = new ImageView(emitirImage);
    emitirImageView.setFitWidth(15);
    emitirImageView.setFitHeight(15);
    mEmitir.setGraphic(emitirImageView);
        
    Image impressoraImage = new Image(getClass().getResourceAsStream("/images/impressora.png"));
    ImageView impressoraImageView = new ImageView(impressoraImage);
    impressoraImageView.setFitWidth(15);
    impressoraImageView.setFitHeight(15);
    mImpressora.setGraphic(impressoraImageView);

    Image consultarImage = new Image(getClass().getResourceAsStream("/images/consultar.png"));
    ImageView consultarImageView = new ImageView(consultarImage);
    consultarImageView.setFitWidth(15);
    consultarImageView.setFitHeight(15);
    mConsultar.setGraphic(consultarImageView);

    Image sairImage = new Image(getClass().getResourceAsStream("/images/logout.png"));
    ImageView sairImageView = new ImageView(sairImage);
    sairImageView.setFitWidth(15);
    sairImageView.setFitHeight(15);
    mSair.setGraphic(sairImageView);
    
    Image meuCadastroImage = new Image(getClass().getResourceAsStream("/images/meucadastro.png"));
    ImageView meuCadastroImageView = new ImageView(meuCadastroImage);
    meuCadastroImageView.setFitWidth(15);
    meuCadastroImageView.setFitHeight(15);
    mMeuCadastro.setGraphic(meuCadastroImageView);
    
    Image manualImage = new Image(getClass().getResourceAsStream("/images/pdf.png"));
    ImageView manualView = new ImageView(manualImage);
    manualView.setFitWidth(15);
    manualView.setFitHeight(15);
    mManual.setGraphic(manualView);
  }
}
