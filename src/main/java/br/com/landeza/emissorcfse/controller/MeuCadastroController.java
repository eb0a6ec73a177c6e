/*
 * Shows the stored taxpayer's registration data in text fields and its services in a table, and
 * lets the user reload that data through the REST client. On initialization the screen is filled
 * from the first stored Contribuinte and from all ServicoContribuinte records, and the update
 * button is wired. The button asks the REST client to reload the user's data with the stored
 * password, then fills the screen again from the repositories. Since the refill only re-reads the
 * repositories, the shown values change only if the reload updated the stored records.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinte;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.FormatUtil;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MeuCadastroController implements Initializable {

    @Autowired
    private ContribuinteRepository contribuinteRepository;
    @Autowired
    private ServicoContribuinteRepository servicoContribuinteRepository;

    /**
     * Record last loaded by preencherDadosUsuario; it is replaced on every refill.
     */
    private Contribuinte contribuinte;
    /**
     * Every stored service, read on each refill and copied into the table's item list.
     */
    private List<ServicoContribuinte> servicos;

    @FXML
    private Button btnAtualizarCadastro;

    @FXML
    private TextField edNome;

    @FXML
    private TextField edInscricaoMunicipal;

    @FXML
    private TextField edCnpjCpf;

    @FXML
    private TextField edInscricaoEstadual;

    @FXML
    private TextField edNomeFantasia;

    @FXML
    private TextField edLogradouro;

    @FXML
    private TextField edNumeroLogradouro;

    @FXML
    private TextField edComplemento;

    @FXML
    private TextField edBairro;

    @FXML
    private TextField edCidade;

    @FXML
    private TextField edUF;

    @FXML
    private TextField edPais;

    @FXML
    private TextField edTelefone;

    @FXML
    private TextField edEmail;

    @FXML
    private TextField edSite;

    @FXML
    private TextField edTelefoneSecundario;

    @FXML
    private TableView tableServicos;

    @FXML
    private TableColumn cCodigo;

    @FXML
    private TableColumn cDescricao;

    @FXML
    private TableColumn cLei116;

    @FXML
    private TableColumn cCNAE;

    @FXML
    private TableColumn cAliquota;

    @Autowired
    private DefaultRestClient restClient;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs before the button is wired; findAll().get(0) throws IndexOutOfBoundsException when
        // no Contribuinte is stored, so the screen needs at least one record.
        preencherDadosUsuario();

        btnAtualizarCadastro.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Reads the stored record again for its saved password; the two null arguments
                // pass no certificate path and no alias.
                Contribuinte contribuinte = contribuinteRepository.findAll().get(0);

                boolean isCarregadoComSucesso = restClient.carregaDadosUsuario(contribuinte.getSenha(),
                        null, null);

                // When the reload fails nothing happens here: no dialog and no refill.
                if (isCarregadoComSucesso) {
                    // Refilling after the reload makes the fields and table show whatever the
                    // reload stored.
                    preencherDadosUsuario();
                    Alert dialogoErro = new Alert(Alert.AlertType.INFORMATION);
                    dialogoErro.setTitle("Atualização efetuada com sucesso");
                    dialogoErro.setHeaderText("Dados cadastrais atualizados com sucesso!");
                    dialogoErro.setContentText("");
                    dialogoErro.showAndWait();
                }
            }
        });

    }

    private void preencherDadosUsuario() {

        // Only the first record returned is shown, whatever the record count.
        contribuinte = contribuinteRepository.findAll().get(0);
        edNome.setText(contribuinte.getNome());
        edInscricaoMunicipal.setText(contribuinte.getInscricaoMunicipal());
        // CNPJ/CPF and both phone numbers pass through FormatUtil for display; the other fields
        // are copied as stored.
        edCnpjCpf.setText(FormatUtil.formatCnpjCpf(contribuinte.getCnpjCpf()));
        edInscricaoEstadual.setText(contribuinte.getInscricaoEstadual());
        edNomeFantasia.setText(contribuinte.getNomeFantasia());
        edLogradouro.setText(contribuinte.getLogradouro());
        edNumeroLogradouro.setText(contribuinte.getNumeroLogradouro());
        edComplemento.setText(contribuinte.getComplemento());
        edBairro.setText(contribuinte.getBairro());
        edCidade.setText(contribuinte.getNomeCidade());
        edUF.setText(contribuinte.getUf());
        edPais.setText(contribuinte.getNomePais());
        edTelefone.setText(FormatUtil.formatTelefones(contribuinte.getTelefone(), null));
        edEmail.setText(contribuinte.getEmail());
        edTelefoneSecundario.setText(FormatUtil.formatTelefones(contribuinte.getTelefoneSecundario(), null));
        edSite.setText(contribuinte.getSite());

        // Cell factories and styles are set again on every refill, which is harmless because each
        // call sets the same values.
        servicos = servicoContribuinteRepository.findAll();
        // PropertyValueFactory looks up each name as a JavaFX property or a getter on
        // ServicoContribuinte, e.g. "lei116FMT" resolves to getLei116FMT().
        cCodigo.setCellValueFactory(new PropertyValueFactory<ServicoContribuinte, Integer>("codigoServico"));
        cCodigo.setStyle(" -fx-alignment: CENTER;");
        cDescricao.setCellValueFactory(new PropertyValueFactory<ServicoContribuinte, String>("descricaoServico"));
        cLei116.setCellValueFactory(new PropertyValueFactory<ServicoContribuinte, String>("lei116FMT"));
        cLei116.setStyle(" -fx-alignment: CENTER;");
        cCNAE.setCellValueFactory(new PropertyValueFactory<ServicoContribuinte, String>("cnae"));
        cCNAE.setStyle(" -fx-alignment: CENTER;");
        cAliquota.setCellValueFactory(new PropertyValueFactory<ServicoContribuinte, String>("aliquotaFMT"));
        cAliquota.setStyle(" -fx-alignment: CENTER-RIGHT;");

        // A new observable list is built on each call, so the table's previous items are replaced,
        // not merged.
        ObservableList itens = FXCollections.observableArrayList(servicos);

        tableServicos.setItems(itens);

    }

}
