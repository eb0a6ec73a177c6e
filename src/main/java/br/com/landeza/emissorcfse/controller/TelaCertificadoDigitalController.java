/*
 * Lets the user choose a digital certificate, authenticate with it, load the user's data and go on
 * to the main screen. On Windows the key entries of the Windows-MY store (provider SunMSCAPI) are
 * listed in a combo box by the CN of their subject, and radio buttons switch between that
 * automatic mode and a manual mode with a file path and password. On other systems only the manual
 * path and password panes are shown. On Acessar, automatic mode scans the store again for the
 * alias whose CN matches the chosen name. The path, password and alias then go to the REST client,
 * first to authenticate and then to load data.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.FXUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelaCertificadoDigitalController implements Initializable {

    @Autowired
    private FXUtil fxUtil;

    @FXML
    private RadioButton radioAutomatico;
    @FXML
    private RadioButton radioManual;
    @FXML
    private Button escolherA1;
    @FXML
    private Button btnAcessar;
    @FXML
    private Button btnCancelar;
    @FXML
    private TextField caminhoCertificado;

    @FXML
    private Pane paneCertificadosInstalados;
    @FXML
    private Pane paneCertificadoManual;

    @FXML
    private Pane paneModoConfiguracao;
    @FXML
    private Pane paneSenha;

    @FXML
    private PasswordField fieldPassword;

    @FXML
    private ComboBox cbCertificado;

    @Autowired
    private DefaultRestClient restClient;

    /**
     * One chooser reused for every pick; titled, rooted and filtered once in initialize.
     */
    final FileChooser fileChooser = new FileChooser();

    /**
     * Stays null unless running on Windows; there it holds the CN names in store order, the same
     * list the combo box shows.
     */
    private List<String> lstCertificadosWindows;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        configureFileChooser(fileChooser);
        configuraPeloSistemaOperacional();
        // Binding managed to visible makes a hidden pane take no layout space, so switching modes
        // collapses the unused pane.
        paneModoConfiguracao.managedProperty().bind(paneModoConfiguracao.visibleProperty());
        paneCertificadoManual.managedProperty().bind(paneCertificadoManual.visibleProperty());
        paneCertificadosInstalados.managedProperty().bind(paneCertificadosInstalados.visibleProperty());
        escolherA1.setOnAction(
                (final ActionEvent e) -> {
                    // showOpenDialog returns null on cancel, which leaves the previous path in the
                    // field.
                    File file = fileChooser.showOpenDialog(escolherA1.getScene().getWindow());
                    if (file != null) {
                        caminhoCertificado.setText(file.getAbsoluteFile().toString());
                    }
                });

        radioManual.setOnAction(
                (event) -> {
                    paneCertificadosInstalados.setVisible(false);
                    paneCertificadoManual.setVisible(true);
                    paneSenha.setVisible(true);
                });

        radioAutomatico.setOnAction(
                (event) -> {
                    paneCertificadosInstalados.setVisible(true);
                    paneCertificadoManual.setVisible(false);
                    paneSenha.setVisible(false);
                });

        btnCancelar.setOnAction(
                (event) -> {
                    fxUtil.trocarTela(this, event, "TelaLogin.fxml", "Emissor de Cupom Fiscal de Serviço");
                });

        btnAcessar.setOnAction(
                (event) -> {
                    System.out.println("aqu!!!");
                    // Rejects when manual mode is selected with an empty password, or when no
                    // installed list exists and the path is empty; the list is null only off
                    // Windows, so on Windows the path is never required here, even in manual mode.
                    if ((radioManual.isSelected() && (fieldPassword.getText() == null || fieldPassword.getText().isEmpty()))
                            || ((lstCertificadosWindows == null) && (caminhoCertificado.getText() == null || caminhoCertificado.getText().isEmpty()))) {
                        Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                        dialogoErro.setTitle("ATENÇÃO");
                        dialogoErro.setHeaderText("É necessário informar o certificado e a senha para prosseguir.");
                        dialogoErro.setContentText("");
                        dialogoErro.showAndWait();
                    } else {
                        String camCertificado = caminhoCertificado.getText();
                        String aliasChoose = null;
                        // The alias is looked up only in automatic mode on Windows; in every other
                        // case aliasChoose stays null.
                        if (isWindows() && radioAutomatico.isSelected()) {
                            try {
                                KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                                ks.load(null, null);
                                Enumeration<String> al = ks.aliases();
                                while (al.hasMoreElements()) {
                                    String alias = al.nextElement();
                                    if (ks.isKeyEntry(alias)) {
                                        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                                        // The loop does not stop at a match, so if several entries
                                        // share the chosen CN the last one scanned is used.
                                        if (cbCertificado.getValue().equals(getNomeCertificado(cert))) {
                                            aliasChoose = alias;
                                        }
                                    }
                                }

                            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException ex) {
                                // A store failure is only logged, and authentication still goes
                                // ahead with a null alias.
                                Logger.getLogger(TelaCertificadoDigitalController.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        }
                        
                        // Data is loaded only after authentication succeeds, and the screen
                        // changes only when both succeed; a failure leaves this screen as it is.
                        if (restClient.autenticarCertificadoDigital(camCertificado, fieldPassword.getText(), aliasChoose)) {
                            if (restClient.carregaDadosUsuario(fieldPassword.getText(), caminhoCertificado.getText(), aliasChoose)) {
                                fxUtil.trocarTela(this, event, "TelaPrincipal.fxml", "Emissor de Cupom Fiscal de Serviço");
                            }
                        }

                    }
                });

    }

    /**
     * Starts in the user's home directory and offers only the listed certificate extensions as
     * filters.
     */
    private void configureFileChooser(final FileChooser fileChooser) {
        fileChooser.setTitle("Selecione seu certificado A1");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Certificado Digital A1 - PFX", "*.pfx"), new FileChooser.ExtensionFilter("Certificado Digital A1 - P12", "*.p12"),
                new FileChooser.ExtensionFilter("Certificado Digital A1 - P7 ", "*.p7"), new FileChooser.ExtensionFilter("Certificado Digital A1 - JKS", "*.jks"));
    }

    /**
     * On Windows the mode switch and installed list are shown and the manual path and password
     * hidden; elsewhere the reverse. Only Windows loads the store.
     */
    private void configuraPeloSistemaOperacional() {
        paneModoConfiguracao.setVisible(isWindows());
        paneCertificadoManual.setVisible(!isWindows());
        paneCertificadosInstalados.setVisible(isWindows());
        paneSenha.setVisible(!isWindows());
        if (isWindows()) {
            loadCertificadosInstalados();
        }
    }

    private boolean isWindows() {
        // Substring test on the os.name property, e.g. "Windows 10" gives true.
        return System.getProperty("os.name").contains("Windows");
    }

    private void loadCertificadosInstalados() {
        try {
            // The list is created before the store is opened, so on Windows it is non-null even
            // when loading fails.
            lstCertificadosWindows = new ArrayList<String>();
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            ks.load(null, null);
            Enumeration<String> al = ks.aliases();
            while (al.hasMoreElements()) {
                String alias = al.nextElement();
                // Only key entries are listed; entries holding just a certificate are skipped.
                if (ks.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    lstCertificadosWindows.add(getNomeCertificado(cert));
                }
            }
            cbCertificado.setItems(FXCollections.observableList(lstCertificadosWindows));
            // With certificates found, the first is preselected and automatic mode selected; with
            // none, radioManual is deselected and the panes keep the visibility set by
            // configuraPeloSistemaOperacional.
            if (!lstCertificadosWindows.isEmpty()) {
                cbCertificado.setValue(lstCertificadosWindows.get(0));
                radioAutomatico.setSelected(true);
            } else {
                radioManual.setSelected(false);
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException ex) {
            // A store failure shows a blocking error dialog while the screen initializes; the
            // combo box is then left without items.
            Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
            dialogoErro.setTitle("ATENÇÃO");
            dialogoErro.setHeaderText("Não foi possível carregar os certificados instalados no Windows");
            dialogoErro.setContentText("");
            dialogoErro.showAndWait();
        }
    }

    // Returns the CN value of the first component of the subject DN, or null
    private String getNomeCertificado(X509Certificate cert) {
        String nome = null;
        // Example: a subject "CN=Nome Exemplo, O=Org" splits at commas into "CN=Nome Exemplo" and
        // " O=Org", and the text after "CN=" gives "Nome Exemplo"; a subject whose first part
        // lacks "CN=" gives null.
        String dn = cert.getSubjectDN().getName();
        String[] dados = dn.split(",");

        if (dados[0].contains("CN=")) {

            nome = dados[0].substring(dados[0].indexOf("CN=") + 3, dados[0].length());
        }

        return nome;
    }

}
