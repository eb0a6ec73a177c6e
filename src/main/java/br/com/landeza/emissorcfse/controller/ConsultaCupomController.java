/*
 * Drives a JavaFX screen that searches stored fiscal receipts (CupomFiscal records) and offers
 * actions on each row. initialize fills the filters with defaults, binds the table columns to
 * CupomFiscal properties and wires the Consultar button, whose handler turns the filters into one
 * CupomFiscalRepository.findAll call and shows the result. Each row's MenuItemCell offers print,
 * cancel through the NFSE REST service, show rejection reason and resend, showing only those that
 * fit the receipt's status. Actions that change a receipt save it and then fire Consultar, so the
 * table reloads with the filters still on screen. The contribuinte field is shared by initialize
 * and the print and cancel handlers.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.print.ImpressaoUtil;
import br.com.landeza.emissorcfse.print.TextoImpressaoCupom;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.CupomFiscalRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.EMicroservico;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;
import br.com.landeza.emissorcfse.util.FormatUtil;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConsultaCupomController implements Initializable {


    @FXML
    private DatePicker edDataInicial;
    @FXML
    private DatePicker edDataFinal;
    @FXML
    private TextField edNumeroInicial;
    @FXML
    private TextField edNumeroFinal;
    @FXML
    private TextField edCnpjCpfTomador;
    @FXML
    private TextField edNomeTomador;
    @FXML
    private ComboBox cbSituacao;
    @FXML
    private Button btnConsultar;
    @FXML
    private TableColumn cSerie;
    @FXML
    private TableColumn cNumero;
    @FXML
    private TableColumn cCnpjCpf;
    @FXML
    private TableColumn cDataEmissao;
    @FXML
    private TableColumn cValorServico;
    @FXML
    private TableColumn cValorISSQN;
    @FXML
    private TableColumn cSituacao;
    @FXML
    private TableColumn cAcoes;
    @FXML
    private TableView tblCupons;
    /**
     * Combo options: index 0 is the "all" entry and the rest are the four status labels below, in
     * the order they are shown.
     */
    private List<String> situacoes;
    @Autowired
    private CupomFiscalRepository cupomRepository;
    /**
     * Result of the last search; the table shows it wrapped in an observable list, and each search
     * replaces it.
     */
    private List<CupomFiscal> cupons;
    @Autowired
    private DefaultRestClient restClient;

    /**
     * These labels are both shown in the combo and compared with its value to pick an
     * ESituacaoCupom, so changing one changes both.
     */
    private final String NAO_ENVIADA = "Não enviado para o Município";
    private final String SINCRONIZADA = "Aceito pelo Município";
    private final String REJEITADA = "Rejeitado pelo Município";
    private final String CANCELADA = "Cancelado";
    /**
     * Loaded in initialize and reread by the print handler; its CNPJ/CPF goes into the cancel URL
     * and its printer setting decides whether printing goes ahead.
     */
    private Contribuinte contribuinte;

    /**
     * Root pane, used only to find the window that owns the printer setup dialog.
     */
    @FXML
    private AnchorPane anchor;
    @Autowired
    private FXMLLoaderService mFXMLLoaderService;
    @Autowired
    private ContribuinteRepository contribuinteRepository;
    /**
     * Passed both to the receipt text and to ImpressaoUtil.print when printing.
     */
    @Value("${url_gif}")
    private String urlMunicipio;
    @Value("${nomeMunicipio}")
    private String nomeMunicipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Expects at least one stored Contribuinte; with none, get(0) throws and the screen does
        // not initialize.
        contribuinte = contribuinteRepository.findAll().get(0);


        Image consultarImage = new Image(this.getClass().getResourceAsStream("/images/consultar.png"));
        ImageView consultarImageView = new ImageView(consultarImage);
        consultarImageView.setFitWidth(15);
        consultarImageView.setFitHeight(15);
        btnConsultar.setGraphic(consultarImageView);


        // Default search is today to today, numbers 1 to 99999999, all statuses.
        edDataInicial.setValue(LocalDate.now());
        edDataFinal.setValue(LocalDate.now());
        edNumeroInicial.setText("1");
        edNumeroFinal.setText("99999999");

        situacoes = new ArrayList<>();
        situacoes.add("- Todas - ");
        situacoes.add(NAO_ENVIADA);
        situacoes.add(REJEITADA);
        situacoes.add(SINCRONIZADA);
        situacoes.add(CANCELADA);
        cbSituacao.setItems(FXCollections.observableList(situacoes));
        // Selecting index 0 means the Consultar handler matches no status label and searches with
        // a null status.
        cbSituacao.setValue(situacoes.get(0));

        // PropertyValueFactory finds each value by property name on CupomFiscal, so "serie" needs
        // a matching getter or property; the FMT columns take values that are already formatted
        // text.
        cSerie.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("serie"));
        cSerie.setStyle(" -fx-alignment: CENTER;");
        cNumero.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("numero"));
        cNumero.setStyle(" -fx-alignment: CENTER;");
        cCnpjCpf.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("cnpjCpfFMT"));
        cCnpjCpf.setStyle(" -fx-alignment: CENTER;");
        cDataEmissao.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("dataEmissaoFMT"));
        cDataEmissao.setStyle(" -fx-alignment: CENTER;");
        cValorServico.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("valorServicoFMT"));
        cValorServico.setStyle(" -fx-alignment: CENTER-RIGHT;");
        cValorISSQN.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("valorISSQNFMT"));
        cValorISSQN.setStyle(" -fx-alignment: CENTER-RIGHT;");
        cSituacao.setCellValueFactory(new PropertyValueFactory<CupomFiscal, String>("situacaoFMT"));
        cAcoes.setStyle(" -fx-alignment: CENTER;");
        // cAcoes has no cell value factory, so its cells' item is always null; MenuItemCell takes
        // the receipt from the row instead.
        cAcoes.setCellFactory(new Callback<TableColumn<CupomFiscal, Task>, TableCell<CupomFiscal, Task>>() {
            @Override
            public TableCell<CupomFiscal, Task> call(TableColumn<CupomFiscal, Task> column) {
                return new MenuItemCell();
            }
        });

        btnConsultar.setOnAction(event -> {
            ESituacaoCupom situacao = null;
            String situacaoCB = (String) cbSituacao.getValue();

            // "- Todas - " matches none of these branches, so situacao stays null and is passed on
            // as null to findAll.
            if (situacaoCB.equals(NAO_ENVIADA)) {
                situacao = ESituacaoCupom.NAO_TRANSMITIDO;
            } else if (situacaoCB.equals(CANCELADA)) {
                situacao = ESituacaoCupom.CANCELADO;
            } else if (situacaoCB.equals(REJEITADA)) {
                situacao = ESituacaoCupom.REPROVADO;
            } else if (situacaoCB.equals(SINCRONIZADA)) {
                situacao = ESituacaoCupom.APROVADO;
            }

            // Both dates are required; the handler shows an error and stops before querying if
            // either is missing.
            if (edDataInicial.getValue() == null) {
                Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                dialogoErro.setTitle("ATENÇÃO");
                dialogoErro.setHeaderText("Data inicial não informada");
                dialogoErro.setContentText("");
                dialogoErro.showAndWait();
                return;
            }

            if (edDataFinal.getValue() == null) {
                Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                dialogoErro.setTitle("ATENÇÃO");
                dialogoErro.setHeaderText("Data final não informada");
                dialogoErro.setContentText("");
                dialogoErro.showAndWait();
                return;
            }

            // Both bounds become midnight at the start of the chosen day in the system time zone;
            // how the final bound is compared is up to the repository query.
            Date dataInicial = Date.from(edDataInicial.getValue().atStartOfDay()
                    .atZone(ZoneId.systemDefault())
                    .toInstant());
            Date dataFinal = Date.from(edDataFinal.getValue().atStartOfDay()
                    .atZone(ZoneId.systemDefault())
                    .toInstant());
            // The listeners below keep these fields to digits only; an empty field takes the bound
            // the screen starts with, and more than 19 digits overflows a long.
            Long numeroInicial = edNumeroInicial.getText().isEmpty() ? 1L : Long.parseLong(edNumeroInicial.getText());
            Long numeroFinal = edNumeroFinal.getText().isEmpty() ? 99999999L : Long.parseLong(edNumeroFinal.getText());
            String cnpjCpfTomador = edCnpjCpfTomador.getText();
            String nomeTomador = edNomeTomador.getText();

            // The field may hold the mask the focus listener writes, so it goes through
            // FormatUtil.somenteNumeros before the query.
            if (!FormatUtil.isEmpty(cnpjCpfTomador)) {
                cnpjCpfTomador = FormatUtil.somenteNumeros(cnpjCpfTomador);
            }

            System.out.println(cnpjCpfTomador);
            System.out.println(nomeTomador);
            // All seven filters go to the repository in one call, and the table then shows the new
            // list.
            cupons = cupomRepository.findAll(dataInicial, dataFinal, situacao, cnpjCpfTomador, nomeTomador, numeroInicial, numeroFinal);
            tblCupons.setItems(FXCollections.observableList(cupons));
        });

        // Strips any non-digit as it is typed: "12a3" becomes "123". The setText fires this
        // listener again with "123", which matches \d* and stops.
        edNumeroInicial.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (!newValue.matches("\\d*")) {
                    edNumeroInicial.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });

        edNumeroFinal.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                if (!newValue.matches("\\d*")) {
                    edNumeroFinal.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });


        // Ao perder o foco, formata o campo como CPF (11 caracteres) ou CNPJ (14 caracteres)
        edCnpjCpfTomador.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean fieldChange) {
                // Starts from the current text, so unless a rule below applies, the field is
                // written back unchanged, even when focus is gained.
                String value = edCnpjCpfTomador.getText();
                // Formatting runs only when the field loses focus. A CPF is masked from exactly 11
                // characters and a CNPJ from 14 digits, so a masked CPF (14 characters, 11 digits)
                // is kept as it is.
                if (!fieldChange) {
                    // An 11-character text holding non-digits, such as "123.456.789", is stripped
                    // to 9 digits, the pattern does not match, and the field ends up as
                    // "123456789".
                    if (edCnpjCpfTomador.getText().length() == 11) {
                        value = value.replaceAll("[^0-9]", "");
                        // Example: "11122233344" becomes "111.222.333-44".
                        value = value.replaceFirst("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{2})$", "$1.$2.$3-$4");
                    }

                    if (edCnpjCpfTomador.getText().replaceAll("[^0-9]", "").length() == 14) {
                        value = value.replaceAll("[^0-9]", "");
                        // Example: "11222333444455" or any masked form of it becomes
                        // "11.222.333/4444-55".
                        value = value.replaceFirst("([0-9]{2})([0-9]{3})([0-9]{3})([0-9]{4})([0-9]{2})$", "$1.$2.$3/$4-$5");
                    }
                }

                edCnpjCpfTomador.setText(value);
                if (edCnpjCpfTomador.getText() != value) {
                    edCnpjCpfTomador.setText("");
                    edCnpjCpfTomador.insertText(0, value);
                }
            }
        });

    }

    /**
     * Cell of the actions column: holds one MenuButton with four items, built once per cell and
     * shown or hidden per row in updateItem.
     */
    private class MenuItemCell extends TableCell<CupomFiscal, Task> {
        private MenuButton menuItem;
        private MenuItem menuItemImprimir;
        private MenuItem menuItemCancelar;
        private MenuItem menuItemRejeicao;
        private MenuItem menuItemReprocessar;


        /**
         * Icons come from classpath resources under /images; "Reenviar" has no icon.
         */
        MenuItemCell() {
            menuItemImprimir = new MenuItem("Imprimir");

            Image imprimirImage = new Image(this.getClass().getResourceAsStream("/images/impressora.png"));
            ImageView imprimirImageView = new ImageView(imprimirImage);
            imprimirImageView.setFitWidth(15);
            imprimirImageView.setFitHeight(15);
            menuItemImprimir.setGraphic(imprimirImageView);

            menuItemCancelar = new MenuItem("Cancelar");

            Image cancelarImage = new Image(this.getClass().getResourceAsStream("/images/cancelar.png"));
            ImageView cancelarImageView = new ImageView(cancelarImage);
            cancelarImageView.setFitWidth(15);
            cancelarImageView.setFitHeight(15);
            menuItemCancelar.setGraphic(cancelarImageView);

            menuItemRejeicao = new MenuItem("Abrir motivo rejeição");
            menuItemReprocessar = new MenuItem("Reenviar");

            Image rejeicaoImage = new Image(this.getClass().getResourceAsStream("/images/rejeicao.png"));
            ImageView rejeicaoImageView = new ImageView(rejeicaoImage);
            rejeicaoImageView.setFitWidth(15);
            rejeicaoImageView.setFitHeight(15);
            menuItemRejeicao.setGraphic(rejeicaoImageView);

            // Created with a null graphic, which the actions icon below replaces.
            menuItem = new MenuButton("Ações", null, menuItemImprimir, menuItemCancelar, menuItemRejeicao, menuItemReprocessar);

            Image acoesImage = new Image(this.getClass().getResourceAsStream("/images/acoes.png"));
            ImageView acoesImageView = new ImageView(acoesImage);
            acoesImageView.setFitWidth(15);
            acoesImageView.setFitHeight(15);
            menuItem.setGraphic(acoesImageView);
        }

        @Override
        protected void updateItem(Task record, boolean empty) {
            // The superclass call keeps the cell's item and empty state current, as TableCell
            // subclasses must.
            super.updateItem(record, empty);

            if (!empty) {
                // The table reuses cells for other rows, so handlers are set again on each update
                // and capture the receipt now in this row.
                CupomFiscal cupom = this.getTableRow().getItem();

                menuItemImprimir.setOnAction(event -> {

                    // With no printer on record, opens the printer setup screen first; showAndWait
                    // blocks until that window closes.
                    if (contribuinte.getImpressoraConfigurada() == null || contribuinte.getImpressoraConfigurada().isEmpty()) {
                        FXMLLoader loader = mFXMLLoaderService.getLoader(getClass().getResource("/fxml/ConfigImpressora.fxml"));
                        Scene scenaImpressora = null;
                        try {
                            scenaImpressora = new Scene(loader.load());
                        } catch (IOException ex) {
                            Logger.getLogger(TelaPrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        Stage stageImpressora = new Stage();
                        stageImpressora.initOwner(anchor.getScene().getWindow());
                        stageImpressora.setScene(scenaImpressora);
                        stageImpressora.setTitle("Configurar impressora");
                        stageImpressora.showAndWait();
                    }
                    // Rereads the first Contribuinte so a printer saved while the dialog was open
                    // is seen; if there is still none, the click does nothing more.
                    contribuinte = contribuinteRepository.findAll().get(0);

                    if (contribuinte.getImpressoraConfigurada() != null && !contribuinte.getImpressoraConfigurada().isEmpty()) {
                        try {
                            // The receipt text is built and its image created before
                            // ImpressaoUtil.print is given the text, access key, URL and printer
                            // name.
                            TextoImpressaoCupom textoImpressao = new TextoImpressaoCupom(cupom, nomeMunicipio, urlMunicipio, contribuinte);
                            textoImpressao.createImage();
                            ImpressaoUtil.print(textoImpressao.getTexto(), cupom.getChaveAcesso(), urlMunicipio, contribuinte.getImpressoraConfigurada(), cupom);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                            dialogoErro.setTitle("ATENÇÃO");
                            dialogoErro.setHeaderText("Impressão");
                            dialogoErro.setContentText("Não foi possível realizar a impressão.\nVerifique suas configurações.");
                            dialogoErro.showAndWait();
                        }
                    }
                });

                menuItemCancelar.setOnAction(event -> {
                    List<String> listaMotivo = new ArrayList<>();
                    listaMotivo.add("Serviço não foi prestado");
                    listaMotivo.add("NFS-e emitida com informações incorretas, porém vedada sua correção ou substituição");

                    // The first reason is preselected; closing the dialog without choosing gives
                    // an empty Optional, so nothing is sent.
                    ChoiceDialog dialogoMotivo = new ChoiceDialog("Serviço não foi prestado", listaMotivo);
                    dialogoMotivo.setTitle("Cancelamanto de cupom fiscal de serviço");
                    dialogoMotivo.setHeaderText("Selecione o motivo do cancelamento");
                    dialogoMotivo.setContentText("Motivo:");
                    Optional<String> resultado = dialogoMotivo.showAndWait();
                    resultado.ifPresent((r) -> {
                        String motivo = r.toString();

                        try {
                            System.out.println(cupom.getChaveAcesso());
                            // Asks the NFSE service to cancel, with the contributor's CNPJ/CPF in
                            // the path and the access key and chosen reason as query parameters;
                            // the reply is read as a Boolean.
                            Boolean cupomCancelado = restClient.getAsObject(EMicroservico.NFSE, "/cancelar/"+contribuinte.getCnpjCpf()+"?chaveAcesso="+cupom.getChaveAcesso()+"&motivoCancelamento="+motivo, Boolean.class, false);
                            // Only a true reply marks the receipt CANCELADO and saves it; a false
                            // reply changes nothing and shows no message.
                            if (cupomCancelado) {
                                cupom.setSituacao(ESituacaoCupom.CANCELADO);
                                cupomRepository.save(cupom);
                                // Re-runs the search so the row picks up the new status, which
                                // hides its actions menu.
                                btnConsultar.fire();
                                Alert dialogoErro = new Alert(Alert.AlertType.INFORMATION);
                                dialogoErro.setTitle("ATENÇÃO");
                                dialogoErro.setHeaderText("Cancelamento");
                                dialogoErro.setContentText("Seu cupom fiscal foi cancelado com sucesso");
                                dialogoErro.showAndWait();
                            }
                        } catch (Exception e) {
                            Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                            dialogoErro.setTitle("ATENÇÃO");
                            dialogoErro.setHeaderText("Cancelamento");
                            Label label = new Label("Não foi possível cancelar o cupom fiscal.\nMotivo: " + e.getMessage());
                            label.setWrapText(true);
                            dialogoErro.getDialogPane().setContent(label);
                            dialogoErro.showAndWait();
                        }
                    });

                });

                menuItemRejeicao.setOnAction(event -> {
                    Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                    dialogoErro.setTitle("ATENÇÃO");
                    dialogoErro.setHeaderText("Motivo da rejeição do cupom fiscal");
                    // The rejection reason is shown in a wrapping label instead of as content
                    // text, so long messages fit the dialog.
                    Label label = new Label(cupom.getMotivoRejeicao());
                    label.setWrapText(true);
                    dialogoErro.getDialogPane().setContent(label);
                    dialogoErro.showAndWait();
                });

                menuItemReprocessar.setOnAction(event -> {
                    ESituacaoCupom situacao = null;
                    String situacaoCB = (String) cbSituacao.getValue();

                    if (situacaoCB.equals(NAO_ENVIADA)) {
                        situacao = ESituacaoCupom.NAO_TRANSMITIDO;
                    } else if (situacaoCB.equals(CANCELADA)) {
                        situacao = ESituacaoCupom.CANCELADO;
                    } else if (situacaoCB.equals(REJEITADA)) {
                        situacao = ESituacaoCupom.REPROVADO;
                    } else if (situacaoCB.equals(SINCRONIZADA)) {
                        situacao = ESituacaoCupom.APROVADO;
                    }

                    // Resending only puts the receipt back to NAO_TRANSMITIDO with an empty
                    // rejection reason and saves it; the refreshed search then shows it as not
                    // sent.
                    cupom.setSituacao(ESituacaoCupom.NAO_TRANSMITIDO);
                    cupom.setMotivoRejeicao("");
                    cupomRepository.save(cupom);
                    btnConsultar.fire();
                });

                // Status decides the items: APROVADO shows print and cancel, REPROVADO shows
                // rejection reason and resend, NAO_TRANSMITIDO shows print only.
                menuItemCancelar.setVisible(cupom.getSituacao() == ESituacaoCupom.APROVADO);
                menuItemRejeicao.setVisible(cupom.getSituacao() == ESituacaoCupom.REPROVADO);
                menuItemReprocessar.setVisible(cupom.getSituacao() == ESituacaoCupom.REPROVADO);
                menuItemImprimir.setVisible(cupom.getSituacao() == ESituacaoCupom.APROVADO || cupom.getSituacao() == ESituacaoCupom.NAO_TRANSMITIDO);
                // A cancelled receipt gets no actions menu at all.
                menuItem.setVisible(cupom.getSituacao() != ESituacaoCupom.CANCELADO);

                setGraphic(menuItem);
            } else {
                // Empty rows get no button, so a reused cell does not keep a stale menu.
                setGraphic(null);
            }
        }

    }
}
