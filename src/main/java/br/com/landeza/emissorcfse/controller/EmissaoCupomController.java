/*
 * Runs the screen that issues a service coupon. The user picks a series and a service, enters
 * quantity, unit price and approximate tax share, adds items to a table, can identify the
 * customer, and then issues the coupon. initialize loads the first contribuinte and all series and
 * services, then wires the listeners and both button handlers, which read the fields it fills. The
 * servicoAberto flag records whether the service form is open. Issuing totals the items, builds an
 * access key, saves the coupon, advances the series number, offers to print, and resets the screen
 * through novoCupomFiscal.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.model.SerieContribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinteApelido;
import br.com.landeza.emissorcfse.print.ImpressaoUtil;
import br.com.landeza.emissorcfse.print.TextoImpressaoCupom;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.CupomFiscalRepository;
import br.com.landeza.emissorcfse.repository.SerieContribuinteRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.util.DateUtil;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;
import br.com.landeza.emissorcfse.util.MoedaFormatter;
import br.com.landeza.emissorcfse.util.ServicoDescricaoDTO;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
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
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmissaoCupomController implements Initializable {

    @FXML
    private CheckBox checkTomador;
    @FXML
    private Pane paneServico;
    @FXML
    private Pane paneTomador;
    @FXML
    private Pane paneEstacionamento;
    /**
     * Raw ComboBox whose items are SerieContribuinte objects, so code that reads its value casts
     * it.
     */
    @FXML
    private ComboBox cbSerie;
    /**
     * Raw ComboBox whose items are ServicoDescricaoDTO entries built in configServico, so code
     * that reads its value casts it.
     */
    @FXML
    private ComboBox cbServico;
    @FXML
    private DatePicker edDataEmissao;
    @FXML
    private Button btnEmitir;
    @FXML
    private Button btnSalvarServico;
    @FXML
    private TextField edNumero;
    @FXML
    private TextField edCnpjCpf;
    @FXML
    private TextField edNome;
    @FXML
    private TextField edEmail;
    @FXML
    private CheckBox checkEmailTomador;
    @FXML
    private TextField edQuantidade;
    @FXML
    private TextField edUnidade;
    @FXML
    private TextField edValorUnitario;
    @FXML
    private TextField edPercentualAprox;
    @FXML
    private TextField edValorAprox;
    @FXML
    private DatePicker edDataEntrada;
    @FXML
    private TextField edHoraEntrada;
    @FXML
    private DatePicker edDataSaida;
    @FXML
    private TextField edHoraSaida;
    @FXML
    private TextField edPlaca;
    /**
     * Shows itens. Each method that replaces itens binds the table again, because the table keeps
     * the list it was given.
     */
    @FXML
    private TableView tblItens;
    @FXML
    private TableColumn cDescricao;
    @FXML
    private TableColumn cQuantidade;
    @FXML
    private TableColumn cValorUnitario;
    @FXML
    private TableColumn cValorServico;
    @FXML
    private TableColumn cISSQN;
    @FXML
    private TableColumn cAcoes;
    @Autowired
    private SerieContribuinteRepository serieRepository;
    @Autowired
    private ServicoContribuinteRepository servicoRepository;
    @Autowired
    private ContribuinteRepository contribuinteRepository;
    /**
     * Loaded once in configSerie and shared with the series converter.
     */
    private List<SerieContribuinte> lstSerie;
    private List<ServicoContribuinte> lstServico;
    /**
     * One entry per service, followed by one entry for each of that service's aliases. Every entry
     * points back to its ServicoContribuinte.
     */
    private List<ServicoDescricaoDTO> apelidos;
    /**
     * Last value computed by verificarValorAprox. When edValorAprox loses focus, the text is
     * compared with this value to detect a manual edit.
     */
    private double valorAproximado;
    /**
     * Items of the coupon being built. The issued coupon keeps this list, so novoCupomFiscal and
     * excluirItem replace it rather than clear it.
     */
    private List<ItemCupomFiscal> itens;
    /**
     * True while the service form is on screen and its contents have not yet been added to itens.
     */
    private boolean servicoAberto;
    @Autowired
    private CupomFiscalRepository cupomFiscalRepository;
    /**
     * First row of contribuinteRepository. It is read again after the printer dialog so that a
     * printer chosen there is seen.
     */
    private Contribuinte contribuinte;
    @FXML
    private AnchorPane anchor;
    @Autowired
    private FXMLLoaderService mFXMLLoaderService;
    @Value("${url_gif}")
    private String urlMunicipio;
    @Value("${nomeMunicipio}")
    private String nomeMunicipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	 // Only the first contribuinte is used. An empty table makes get(0) throw, so the screen
    	 // cannot open.
    	 contribuinte = contribuinteRepository.findAll().get(0);
        itens = new ArrayList<ItemCupomFiscal>();
        servicoAberto = true;
        configIcone();
        configInput();
        configSerie();
        configServico();
        configTomador();
        configCalculo();
        configTable();
        // The approximate tax percentage starts from the service selected by configServico,
        // written with a comma decimal, e.g. 13.45 becomes "13,45".
        edPercentualAprox.setText(parseDouble(((ServicoDescricaoDTO) cbServico.getValue())
                .getServico().getPercentualAproxTributos()));
        
        //Linhas para tornar o botão salvar persistente com a tecla enter
        btnSalvarServico.defaultButtonProperty().bind(btnSalvarServico.focusedProperty());
        btnEmitir.defaultButtonProperty().bind(btnEmitir.focusedProperty());
        // The Save button has two jobs. While the form is open it adds the form as an item. When
        // the form is closed it reopens a blank form set to the first service.
        btnSalvarServico.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (servicoAberto) {
                    adicionarServico();
                } else {
                    btnSalvarServico.setText("Salvar Serviço");
                    paneServico.setVisible(true);
                    // Selecting the first entry fires the cbServico listener, which also fills the
                    // parking dates and times when that service needs them.
                    cbServico.setValue(apelidos.get(0));
                    edQuantidade.setText("1,00");
                    edValorUnitario.setText("0,00");
                    edUnidade.setText("UN");
                    edPercentualAprox.setText(parseDouble(apelidos.get(0)
                            .getServico().getPercentualAproxTributos()));
                    edValorAprox.setText("0,00");
                    edPlaca.setText("");
                    if (apelidos.get(0).getServico().getLei116().equals("1101")) {
                        paneEstacionamento.setVisible(true);
                    }
                    servicoAberto = true;
                }
            }
        });
        // Issues the coupon. Every check that fails shows an alert and returns, so nothing is
        // saved and the entered items stay in place.
        btnEmitir.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An open form is added first. If adicionarServico rejects it, for example because
                // the value is zero, the whole issue stops.
                if (servicoAberto) {
                    if (!adicionarServico()) {
                        return;
                    }
                }
                CupomFiscal cupomFiscal = new CupomFiscal();
                if (edDataEmissao.getValue() != null) {
                    // The chosen date becomes a Date at local midnight.
                    cupomFiscal.setDataEmissao(Date.from(edDataEmissao.getValue().atStartOfDay()
                            .atZone(ZoneId.systemDefault()).toInstant()));
                    cupomFiscal.setDataRegistro(new Date());
                    // The number is the text in edNumero, which shows the series' ultimoNumero.
                    // Non-numeric text makes parseLong throw.
                    cupomFiscal.setNumero(Long.parseLong(edNumero.getText()));
                    SerieContribuinte serie = (SerieContribuinte) cbSerie.getValue();
                    cupomFiscal.setSerie(serie.getSerie());
                    cupomFiscal.setSituacao(ESituacaoCupom.NAO_TRANSMITIDO);
                    cupomFiscal.setTomadorIdentificado(checkTomador.isSelected());
                    cupomFiscal.setItens(itens);
                    double valorServico = 0;
                    double valorISSQN = 0;
                    // This local total shadows the field of the same name, so the field keeps the
                    // form's last computed value.
                    double valorAproximado = 0;
                    // Sums the item totals and links each item back to the coupon.
                    for (ItemCupomFiscal item : cupomFiscal.getItens()) {
                        valorServico = valorServico + item.getValorServico();
                        valorISSQN = valorISSQN + item.getValorISSQN();
                        valorAproximado = valorAproximado + item.getValorAproximado();
                        item.setCupomFiscal(cupomFiscal);
                    }
                    cupomFiscal.setValorServico(valorServico);
                    // A Simples Nacional contribuinte always gets zero ISSQN, matching the
                    // per-item rule in adicionarServico.
                    if (contribuinte.isSimplesNacional()) {
                        cupomFiscal.setValorISSQN(0.00);
                    } else {
                        cupomFiscal.setValorISSQN(valorISSQN);
                    }
                    cupomFiscal.setValorAproximadoTributos(valorAproximado);
                    // The key is built before the checks below. A check that fails throws this key
                    // away, and the next attempt builds a new random one.
                    cupomFiscal.setChaveAcesso(gerarChaveAcesso(cupomFiscal));
                    if (cupomFiscal.isTomadorIdentificado()) {
                        String cnpjCpf = edCnpjCpf.getText();
                        // Removes mask punctuation, e.g. "123.456.789-09" becomes "12345678909".
                        cupomFiscal.setCnpjCpfTomador(cnpjCpf.replace(".", "").replace("-", "").replace("/", ""));
                        cupomFiscal.setEmailTomador(edEmail.getText());
                        cupomFiscal.setEnviarEmailTomador(checkEmailTomador.isSelected());
                        cupomFiscal.setNomeTomador(edNome.getText());
                        
                        // Only an empty CPF/CNPJ is rejected here. Its length and digits are not
                        // checked.
                        if ((cupomFiscal.getCnpjCpfTomador() == null) || (cupomFiscal.getCnpjCpfTomador().isEmpty())) {
                            Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                            dialogoErro.setTitle("ATENÇÃO");
                            dialogoErro.setHeaderText("Informe o CNPJ/CPF do tomador");
                            dialogoErro.setContentText("");
                            dialogoErro.showAndWait();
                            return;
                        }
                    }
                    if (cupomFiscal.getValorServico() == 0) {
                        Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                        dialogoErro.setTitle("ATENÇÃO");
                        dialogoErro.setHeaderText("Informe o valor de serviço");
                        dialogoErro.setContentText("");
                        dialogoErro.showAndWait();
                        return;
                    }
                    cupomFiscal.setHoraEmissao(DateUtil.getHoraMinuto(new Date()));
                                      
                    // The saved entity returned by the repository replaces the local one, and
                    // printing uses the saved entity.
                    cupomFiscal = cupomFiscalRepository.save(cupomFiscal);
                    // The series counter advances only after the coupon is saved. novoCupomFiscal
                    // then shows this new ultimoNumero as the next number.
                    serie.setUltimoNumero(serie.getUltimoNumero() + 1);
                    serieRepository.save(serie);
                    
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Impressão");
                    alert.setContentText("Deseja imprimir este cupom fiscal?");
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        // With no printer recorded, a modal configuration window owned by this
                        // screen opens. showAndWait blocks until the user closes it.
                        if ((contribuinte.getImpressoraConfigurada() == null) || (contribuinte.getImpressoraConfigurada().isEmpty())) {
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
                        // Reading the contribuinte again picks up a printer saved by the dialog.
                        // If the dialog was cancelled, the check below skips printing without a
                        // message.
                        contribuinte = contribuinteRepository.findAll().get(0);
                        if ((contribuinte.getImpressoraConfigurada() != null) && (!contribuinte.getImpressoraConfigurada().isEmpty())) {
                        	TextoImpressaoCupom textoImpressao;
							try {
								textoImpressao = new TextoImpressaoCupom(
									    cupomFiscal,
									    nomeMunicipio,
									    urlMunicipio,
									    contribuinte);
								// The coupon image is built before the text is sent to the
								// printer.
								textoImpressao.createImage();
	                            ImpressaoUtil.print(textoImpressao.getTexto(), cupomFiscal.getChaveAcesso(), urlMunicipio, contribuinte.getImpressoraConfigurada(), cupomFiscal);
							} catch (Exception e) {
								e.printStackTrace();
	                            Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
	                            dialogoErro.setTitle("ATENÇÃO");
	                            dialogoErro.setHeaderText("Impressão");
	                            dialogoErro.setContentText("Não foi possível realizar a impressão.\nVerifique suas configurações.");
	                            dialogoErro.showAndWait();
							}
                        }
                    }
                    // The screen resets whether or not the user chose to print.
                    novoCupomFiscal();
                } else {
                    Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                    dialogoErro.setTitle("ATENÇÃO");
                    dialogoErro.setHeaderText("Informe a data de emissão");
                    dialogoErro.setContentText("");
                    dialogoErro.showAndWait();
                }
            }
        });
        edDataEmissao.setValue(LocalDate.now());
        // Binding managed to visible means hidden panes take no layout space.
        paneServico.managedProperty().bind(paneServico.visibleProperty());
        paneEstacionamento.managedProperty().bind(paneEstacionamento.visibleProperty());
        cbSerie.requestFocus();
    }

    /**
     * Reads the form into a new ItemCupomFiscal, checks it, and appends it to itens. It returns
     * false and leaves itens and the form unchanged when a check fails. Both buttons rely on this
     * result.
     */
    private boolean adicionarServico() {
        ItemCupomFiscal item = new ItemCupomFiscal();
        
        ServicoDescricaoDTO servico = (ServicoDescricaoDTO) cbServico.getValue();
        item.setAliquota(servico.getServico().getAliquota());
        item.setCnae(servico.getServico().getCnae());
        item.setCodigoServico(servico.getServico().getCodigoServico());
        // The stored description is the alias text the user picked. descricaoOriginal keeps the
        // service's own description.
        item.setDescricaoServico(servico.getDescricao());
        item.setDescricaoOriginal(servico.getServico().getDescricaoServico());
        // Services whose lei116 is "1101" carry the parking fields. A missing date leaves that
        // field unset, and the check below catches it.
        if (servico.getServico().getLei116().equals("1101")) {
            LocalDate dataEntrada = edDataEntrada.getValue();
            if (dataEntrada != null) {
                item.setDataEntradaEstacionamento(Date.from(dataEntrada.atStartOfDay()
                        .atZone(ZoneId.systemDefault()).toInstant()));
            }
            LocalDate dataSaida = edDataSaida.getValue();
            if (dataSaida != null) {
                item.setDataSaidaEstacionamento(Date.from(dataSaida.atStartOfDay()
                        .atZone(ZoneId.systemDefault()).toInstant()));
            }
            item.setHoraEntradaEstacionamento(edHoraEntrada.getText());
            item.setHoraSaidaEstacionamento(edHoraSaida.getText());
            item.setPlacaEstacionamento(edPlaca.getText());
        }
        item.setLei116(servico.getServico().getLei116());
        // The four numeric values come from the MoedaFormatter values installed in configInput,
        // not from the raw text.
        item.setPercentualAproximado((Double) edPercentualAprox.getTextFormatter().getValue());
        item.setQuantidade((Double) edQuantidade.getTextFormatter().getValue());
        item.setUnidade(edUnidade.getText());
        item.setValorUnitario((Double) edValorUnitario.getTextFormatter().getValue());
        item.setValorAproximado((Double) edValorAprox.getTextFormatter().getValue());
        // Example: quantity 2 at unit price 15.50 gives 31.0, and a rate of 5 gives ISSQN of 31.0
        // × 5 / 100 = 1.55.
        double valorServico = item.getQuantidade() * item.getValorUnitario();
        double valorISSQN = (valorServico * item.getAliquota()) / 100;
        if (contribuinte.isSimplesNacional()) {
            valorISSQN = 0.00;
        }
        item.setValorServico(valorServico);
        item.setValorISSQN(valorISSQN);
        // A zero total, from zero quantity or zero price, is rejected before the parking check.
        if (valorServico == 0) {
            Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
            dialogoErro.setTitle("ATENÇÃO");
            dialogoErro.setHeaderText("Informe o valor do item de serviço.");
            dialogoErro.setContentText("");
            dialogoErro.showAndWait();
            return false;
        }
        // For parking services, both dates, both times and the plate must all be filled in.
        if (servico.getServico().getLei116().equals("1101")) {
            if ((item.getDataSaidaEstacionamento() == null)
                    || (item.getDataEntradaEstacionamento() == null)
                    || (item.getHoraEntradaEstacionamento() == null)
                    || (item.getHoraEntradaEstacionamento().isEmpty())
                    || (item.getHoraSaidaEstacionamento() == null)
                    || (item.getHoraSaidaEstacionamento().isEmpty())
                    || (item.getPlacaEstacionamento() == null)
                    || (item.getPlacaEstacionamento().isEmpty())) {
                Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
                dialogoErro.setTitle("ATENÇÃO");
                dialogoErro.setHeaderText("Preencha todas as informações do estacionamento");
                dialogoErro.setContentText("");
                dialogoErro.showAndWait();
                return false;
            }
        }
        // The new ordem is the highest existing ordem plus one, e.g. existing orders 1 and 3 give
        // 4, and an empty list gives 1. This keeps ordem unique, which excluirItem relies on.
        int ordem = 0;
        for (ItemCupomFiscal i : itens) {
            if (i.getOrdem() > ordem) {
                ordem = i.getOrdem();
            }
        }
        ordem++;
        item.setOrdem(ordem);
        item.setServico(servico);
        itens.add(item);
        // The form closes after a successful add, and the Save button changes its label to offer
        // adding another service.
        paneServico.setVisible(false);
        paneEstacionamento.setVisible(false);
        tblItens.setItems(FXCollections.observableList(itens));
        servicoAberto = false;
        btnSalvarServico.setText("Adicionar Serviço");
        return true;
    }

    /**
     * Puts a 15×15 icon on both buttons. Both icons are loaded from the same image resource.
     */
    private void configIcone() {
        Image emitirImage = new Image(getClass().getResourceAsStream("/images/emitir.png"));
        ImageView emitirImageView = new ImageView(emitirImage);
        emitirImageView.setFitWidth(15);
        emitirImageView.setFitHeight(15);
        btnEmitir.setGraphic(emitirImageView);
        Image salvarImage = new Image(getClass().getResourceAsStream("/images/emitir.png"));
        ImageView salvarImageView = new ImageView(salvarImage);
        salvarImageView.setFitWidth(15);
        salvarImageView.setFitHeight(15);
        btnSalvarServico.setGraphic(salvarImageView);
    }

    /**
     * Installs MoedaFormatter on the four numeric fields. Text in these fields uses comma decimals
     * such as "1,00", and the code reads their values as Double.
     */
    private void configInput() {
        edQuantidade.setTextFormatter(new MoedaFormatter());
        edValorUnitario.setTextFormatter(new MoedaFormatter());
        edPercentualAprox.setTextFormatter(new MoedaFormatter());
        edValorAprox.setTextFormatter(new MoedaFormatter());
        edUnidade.setText("UN");
    }

    /**
     * Loads the series and selects the first one, so an empty series table makes get(0) throw. The
     * converter displays each series by its serie code.
     */
    private void configSerie() {
        lstSerie = serieRepository.findAll();
        cbSerie.setItems(FXCollections.observableList(lstSerie));
        cbSerie.setConverter(new StringConverter<SerieContribuinte>() {
            @Override
            public String toString(SerieContribuinte object) {
                return object.getSerie();
            }

            @Override
            public SerieContribuinte fromString(String string) {
                for (SerieContribuinte serieContribuinte : lstSerie) {
                    if (serieContribuinte.equals(string)) {
                        return serieContribuinte;
                    }
                }
                return null;
            }
        });
        cbSerie.setValue(lstSerie.get(0));
        // The number shown is the series' ultimoNumero itself, and the listener below refreshes it
        // whenever the series changes.
        edNumero.setText(String.valueOf(lstSerie.get(0).getUltimoNumero()));
        cbSerie.valueProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                edNumero.setText(String.valueOf(((SerieContribuinte) newValue).getUltimoNumero()));
            }
        });
    }

    /**
     * Builds the service list. For example, service A with aliases X and Y gives the entries A, X
     * and Y, all backed by A's data, so an item's rates and codes come from the service whatever
     * description was picked.
     */
    private void configServico() {
        lstServico = servicoRepository.findAll();
        apelidos = new ArrayList<>();
        for (ServicoContribuinte servicoContribuinte : lstServico) {
            ServicoDescricaoDTO servico = new ServicoDescricaoDTO();
            servico.setDescricao(servicoContribuinte.getDescricaoServico());
            servico.setServico(servicoContribuinte);
            apelidos.add(servico);
            for (ServicoContribuinteApelido apelido : servicoContribuinte.getLstApelidos()) {
                ServicoDescricaoDTO servicoApelido = new ServicoDescricaoDTO();
                servicoApelido.setDescricao(apelido.getDescricao());
                servicoApelido.setServico(servicoContribuinte);
                apelidos.add(servicoApelido);
            }
        }
        cbServico.setItems(FXCollections.observableList(apelidos));
        cbServico.setConverter(new StringConverter<ServicoDescricaoDTO>() {
            @Override
            public String toString(ServicoDescricaoDTO object) {
                return object.getDescricao();
            }

            @Override
            public ServicoDescricaoDTO fromString(String string) {
                // Returns the first entry whose description matches exactly, so a repeated
                // description always resolves to its earliest entry.
                for (ServicoDescricaoDTO servicoContribuinte : apelidos) {
                    if (servicoContribuinte.getDescricao().equals(string)) {
                        return servicoContribuinte;
                    }
                }
                return null;
            }
        });
        // Shows the parking pane for services with lei116 "1101" and fills entry and exit with
        // today's date and the current time. "1101".equals also handles a null lei116.
        cbServico.valueProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                ServicoDescricaoDTO servico = (ServicoDescricaoDTO) newValue;
                if ("1101".equals(servico.getServico().getLei116())) {
                    paneEstacionamento.setVisible(true);
                    edDataEntrada.setValue(LocalDate.now());
                    edHoraEntrada.setText(DateUtil.getHoraMinuto(new Date()));
                    edDataSaida.setValue(LocalDate.now());
                    edHoraSaida.setText(DateUtil.getHoraMinuto(new Date()));
                } else {
                    paneEstacionamento.setVisible(false);
                }
            }
        });
        // The listener is registered before this selection, so selecting the first service sets
        // the parking pane's initial visibility. An empty service list makes get(0) throw.
        cbServico.setValue(apelidos.get(0));
    }

    /**
     * The customer pane follows the checkbox and starts hidden and unselected.
     */
    private void configTomador() {
        paneTomador.managedProperty().bind(paneTomador.visibleProperty());
        checkTomador.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                    Boolean newValue) {
                if (newValue == true) {
                    paneTomador.setVisible(true);
                } else {
                    paneTomador.setVisible(false);
                }
            }
        });
        checkTomador.setSelected(false);
        paneTomador.setVisible(false);
        // When the field loses focus, the digits are masked. For example, "12345678000199" becomes
        // "12.345.678/0001-99". When the field gains focus, the text is written back unchanged.
        edCnpjCpf.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                String value = edCnpjCpf.getText();
                if (!newValue) {
                    // Only exactly 11 characters (CPF) or 14 digits (CNPJ) get masked when focus
                    // leaves, so a masked CPF, 14 characters long, is kept as it is.
                    if (edCnpjCpf.getText().length() == 11) {
                        value = value.replaceAll("[^0-9]", "");
                        value = value.replaceFirst("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{2})$", "$1.$2.$3-$4");
                    }
                    if (edCnpjCpf.getText().replaceAll("[^0-9]", "").length() == 14) {
                        value = value.replaceAll("[^0-9]", "");
                        value = value.replaceFirst("([0-9]{2})([0-9]{3})([0-9]{3})([0-9]{4})([0-9]{2})$", "$1.$2.$3/$4-$5");
                    }
                }
                edCnpjCpf.setText(value);
                if (edCnpjCpf.getText() != value) {
                    edCnpjCpf.setText("");
                    edCnpjCpf.insertText(0, value);
                }
            }
        });
    }

    /**
     * Each focus change on any of the four numeric fields recomputes the approximate tax value.
     */
    private void configCalculo() {
        edQuantidade.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                verificarValorAprox();
            }
        });
        edValorUnitario.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                verificarValorAprox();
            }
        });
        edPercentualAprox.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                verificarValorAprox();
            }
        });
        edValorAprox.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // If the user typed an approximate value that differs from the computed one, the
                // percentage is set to "0,00". verificarValorAprox only writes when the percentage
                // is positive, so the typed value is kept.
                if (!newValue) {
                    if (valorAproximado != (Double) edValorAprox.getTextFormatter().getValue()) {
                        edPercentualAprox.setText("0,00");
                    }
                }
                verificarValorAprox();
            }
        });
        edQuantidade.setText("1,00");
    }

    /**
     * The value columns read properties with the FMT suffix, so the table shows preformatted text,
     * not raw doubles.
     */
    private void configTable() {
        tblItens.setItems(FXCollections.observableList(itens));
        cAcoes.setCellFactory((Callback<TableColumn<ItemCupomFiscal, Task>, TableCell<ItemCupomFiscal, Task>>) (TableColumn<ItemCupomFiscal, Task> param) -> new MenuItemCell());
        cAcoes.setStyle(" -fx-alignment: CENTER;");
        cDescricao.setCellValueFactory(new PropertyValueFactory<>("descricaoServico"));
        cQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidadeFMT"));
        cQuantidade.setStyle(" -fx-alignment: CENTER-RIGHT;");
        cValorUnitario.setCellValueFactory(new PropertyValueFactory<>("valorUnitarioFMT"));
        cValorUnitario.setStyle(" -fx-alignment: CENTER-RIGHT;");
        cValorServico.setCellValueFactory(new PropertyValueFactory<>("valorServicoFMT"));
        cValorServico.setStyle(" -fx-alignment: CENTER-RIGHT;");
        cISSQN.setCellValueFactory(new PropertyValueFactory<>("valorISSQNFMT"));
        cISSQN.setStyle(" -fx-alignment: CENTER-RIGHT;");
        // Masks the entry time. Non-digits are dropped, a colon goes after two digits, and the
        // result is capped at five characters. For example, "14305" becomes "14:305" and then
        // "14:30". Setting the text triggers this listener again, which leaves "14:30" as it is.
        edHoraEntrada.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() < 11) {
                    String value = edHoraEntrada.getText();
                    value = value.replaceAll("[^0-9]", "");
                    value = value.replaceFirst("(\\d{2})(\\d)", "$1:$2");
                    if (value.length() > 5) {
                        value = value.substring(0, 5);
                    }
                    edHoraEntrada.setText(value);
                    positionCaret(edHoraEntrada);
                }
            }
        });
        edHoraSaida.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() < 11) {
                    String value = edHoraSaida.getText();
                    value = value.replaceAll("[^0-9]", "");
                    value = value.replaceFirst("(\\d{2})(\\d)", "$1:$2");
                    if (value.length() > 5) {
                        value = value.substring(0, 5);
                    }
                    edHoraSaida.setText(value);
                    positionCaret(edHoraSaida);
                }
            }
        });
    }

    /**
     * The caret is moved in a later pulse, so the text change in progress completes first and the
     * caret ends up at the end of the text.
     */
    private static void positionCaret(final TextField textField) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                textField.positionCaret(textField.getText().length());
            }
        });
    }

    /**
     * Example: quantity 2 at unit price 50 with percentage 10 gives 100 × 10 / 100 = 10.0, shown
     * as "10,0". A percentage of zero or less leaves edValorAprox as it is.
     */
    private void verificarValorAprox() {
        double quantidade = (Double) edQuantidade.getTextFormatter().getValue();
        double valorUnitario = (Double) edValorUnitario.getTextFormatter().getValue();
        double percentual = (Double) edPercentualAprox.getTextFormatter().getValue();
        double valorServico = quantidade * valorUnitario;
        if (percentual > 0) {
            valorAproximado = (valorServico * percentual) / 100;
            edValorAprox.setText(String.valueOf(valorAproximado).replace(".", ","));
        }
    }

    /**
     * Row cell for the actions column. It shows a menu with Editar and Excluir in non-empty rows
     * and nothing in empty ones.
     */
    private class MenuItemCell extends TableCell<ItemCupomFiscal, Task> {

        private MenuButton menuItem;
        private MenuItem menuItemEditar = new MenuItem("Editar");
        private MenuItem menuItemExcluir;

        MenuItemCell() {
            Image editarImage = new Image(getClass().getResourceAsStream("/images/editar.png"));
            ImageView editarImageView = new ImageView(editarImage);
            editarImageView.setFitWidth(15);
            editarImageView.setFitHeight(15);
            menuItemEditar.setGraphic(editarImageView);
            menuItemExcluir = new MenuItem("Excluir");
            Image excluirImage = new Image(getClass().getResourceAsStream("/images/excluir.png"));
            ImageView excluirImageView = new ImageView(excluirImage);
            excluirImageView.setFitWidth(15);
            excluirImageView.setFitHeight(15);
            menuItemExcluir.setGraphic(excluirImageView);
            menuItem = new MenuButton("Ações", null, menuItemEditar, menuItemExcluir);
            Image acoesImage = new Image(getClass().getResourceAsStream("/images/acoes.png"));
            ImageView acoesImageView = new ImageView(acoesImage);
            acoesImageView.setFitWidth(15);
            acoesImageView.setFitHeight(15);
            menuItem.setGraphic(acoesImageView);
        }

        @Override
        protected void updateItem(Task record, boolean empty) {
            // Cells are reused for different rows, so the handlers are set again on each update.
            // They read getIndex when clicked, so they act on the row the cell shows at that
            // moment.
            super.updateItem(record, empty);
            if (!empty) {
                menuItemEditar.setOnAction((ActionEvent event) -> {
                    ItemCupomFiscal item = getTableView().getItems().get(getIndex());
                    // Editing loads the item into the form and removes it from the list. Saving
                    // then adds it back as a new item with a new ordem.
                    editarItem(item);
                    excluirItem(item);
                });
                menuItemExcluir.setOnAction((ActionEvent event) -> {
                    ItemCupomFiscal itemExcluir = getTableView().getItems().get(getIndex());
                    excluirItem(itemExcluir);
                });
                setGraphic(menuItem);
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * Fills the form from an item and reopens it. The parking pane shows only for lei116 "1101"
     * services.
     */
    private void editarItem(ItemCupomFiscal item) {
        // Set first: the service listener resets the parking dates and times loaded below.
        cbServico.setValue(item.getServico());
        edQuantidade.setText(parseDouble(item.getQuantidade()));
        edUnidade.setText(item.getUnidade());
        edValorUnitario.setText(parseDouble(item.getValorUnitario()));
        edPercentualAprox.setText(parseDouble(item.getPercentualAproximado()));
        edValorAprox.setText(parseDouble(item.getValorAproximado()));
        if (item.getDataEntradaEstacionamento() != null) {
            edDataEntrada.setValue(item.getDataEntradaEstacionamento().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate());
        }
        if (item.getDataSaidaEstacionamento() != null) {
            edDataSaida.setValue(item.getDataSaidaEstacionamento().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate());
        }
        edHoraEntrada.setText(item.getHoraEntradaEstacionamento());
        edHoraSaida.setText(item.getHoraSaidaEstacionamento());
        edPlaca.setText(item.getPlacaEstacionamento());
        // Setting servicoAberto means the next Save or Emitir adds the edited form as an item.
        paneServico.setVisible(true);
        servicoAberto = true;
        paneEstacionamento.setVisible(item.getServico().getServico().getLei116().equals("1101"));
    }

    /**
     * Formats a double with a comma decimal using Double.toString, e.g. 1.5 becomes "1,5".
     */
    private String parseDouble(double valor) {
        return String.valueOf(valor).replace(".", ",");
    }

    /**
     * Builds a new list without the items whose ordem matches, then binds the table to it. Because
     * ordem is unique, one item is removed.
     */
    private void excluirItem(ItemCupomFiscal itemExcluir) {
        List<ItemCupomFiscal> itensNovo = new ArrayList<ItemCupomFiscal>();
        for (ItemCupomFiscal item : itens) {
            if (item.getOrdem() != itemExcluir.getOrdem()) {
                itensNovo.add(item);
            }
        }
        itens = itensNovo;
        tblItens.setItems(FXCollections.observableList(itens));
    }

    /**
     * Builds the access key in this order: a two-character code, the CNPJ/CPF left-padded with
     * zeros to 14, a two-character model, the series padded to 3, a 9-digit number and a 9-digit
     * random part. That is 2+14+2+3+9+9 = 39 characters. The key is then padded or cut to exactly
     * 39.
     */
    public String gerarChaveAcesso(CupomFiscal cupom) {

        StringBuilder chave = new StringBuilder(39);

        // codigo da UF
        String sUF = "43";

        if (sUF.length() != 2) {
            DecimalFormat dc = new DecimalFormat("00");
            sUF = dc.format(Integer.valueOf(sUF));
        }
        chave.append(sUF);

        // completa os primeiros espaços com o cnpj do contribuinte
        String sCNPJ = contribuinte.getCnpjCpf();
        // An 11-digit CPF gets three leading zeros to fill 14 positions.
        for (int i = 1; i <= (14 - sCNPJ.length()); i++) {
            chave.append('0');
        }
        chave.append(sCNPJ.trim());

        // Modelo da nota
        String sMod = "90";
        for (int i = 1; i <= (2 - sMod.length()); i++) {
            chave.append('0');
        }
        chave.append(sMod);

        // Serie da nota
        String sSerie = (cupom.getSerie() != null ? cupom.getSerie() : "000");
        // A series of "1" becomes "001". A null series gives "000".
        for (int i = 1; i <= (3 - sSerie.length()); i++) {
            chave.append('0');
        }
        chave.append(sSerie);

        // Numero da nota
        DecimalFormat df = new DecimalFormat("000000000");
        // The number is zero-padded to nine digits, e.g. 42 becomes "000000042".
        String sNota = df.format(cupom.getNumero());

        // Codigo randomico
        Long lRandom = (long) (Math.random() * 999999999);
        DecimalFormat lr = new DecimalFormat("000000000");
        String sRandom = lr.format(lRandom);

        chave.append(sNota);
        chave.append(sRandom);

        // Pads with trailing zeros or cuts at 39 characters, so a longer CNPJ or series still
        // yields exactly 39.
        if (chave.length() < 39) {
            int loop = 39 - chave.length();
            for (int i = 0; i < loop; i++) {
                chave.append("0");
            }
        }
        String retorno = null;

        if (chave.length() > 39) {
            retorno = chave.substring(0, 39);
        } else {
            retorno = chave.toString();
        }

        return retorno;
    }

    /**
     * Resets the screen after an issue while keeping the selected series and service. The number
     * shown is the series' ultimoNumero, already increased after the save.
     */
    private void novoCupomFiscal() {
        edDataEmissao.setValue(LocalDate.now());
        edNumero.setText(String.valueOf(((SerieContribuinte) cbSerie.getValue()).getUltimoNumero()));
        edCnpjCpf.setText("");
        edNome.setText("");
        edEmail.setText("");
        checkEmailTomador.setSelected(false);
        // The parking fields are reset to now. Visibility is then corrected below for the selected
        // service.
        paneEstacionamento.setVisible(true);
        edDataEntrada.setValue(LocalDate.now());
        edHoraEntrada.setText(DateUtil.getHoraMinuto(new Date()));
        edDataSaida.setValue(LocalDate.now());
        edHoraSaida.setText(DateUtil.getHoraMinuto(new Date()));
        // A new list is used so that the coupon just saved keeps its own item list.
        itens = new ArrayList<ItemCupomFiscal>();
        tblItens.setItems(FXCollections.observableList(itens));
        edQuantidade.setText("1,00");
        edValorUnitario.setText("0,00");
        edUnidade.setText("UN");
        edPercentualAprox.setText(parseDouble(((ServicoDescricaoDTO) cbServico.getValue())
                .getServico().getPercentualAproxTributos()));
        edValorAprox.setText("0,00");
        paneServico.setVisible(true);
        if (((ServicoDescricaoDTO) cbServico.getValue()).getServico().getLei116().equals("1101")) {
            paneEstacionamento.setVisible(true);
        } else {
            paneEstacionamento.setVisible(false);
        }
        cbSerie.requestFocus();
        // The form is open again, so the next Save or Emitir treats the form as an item to add.
        servicoAberto = true;
    }
}
