/*
 * Backs the printer setup window. On load it reads the first stored taxpayer, fills the combo box
 * with the printers the operating system reports and preselects the taxpayer's saved printer.
 * Testar prints a sample coupon on the selected printer without saving anything. Salvar stores the
 * selection on the taxpayer and closes the window. The taxpayer loaded in initialize is shared by
 * both button handlers.
 */
package br.com.landeza.emissorcfse.controller;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.print.ImpressaoUtil;
import br.com.landeza.emissorcfse.print.TextoImpressaoCupom;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.util.DateUtil;

import java.awt.print.PrinterJob;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.print.PrintService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfigImpressoraController implements Initializable {

	@FXML
	private ComboBox cbImpressoras;
	
	@FXML
	private Button btnTestar;
	
	@FXML
	private Button btnSalvar;
	
	private List<String> impressorasDisponiveis;
	
	@Autowired
	private ContribuinteRepository contribuinteRepository;
	
	/**
	 * Loaded once in initialize and written back by the Salvar handler.
	 */
	private Contribuinte contribuinte;
	
	/**
	 * The same configured server URL is passed both to the coupon text and to the print call.
	 */
	@Value("${url_gif}")
	private String urlMunicipio;
	
	@Value("${nomeMunicipio}")
	private String nomeMunicipio;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Requires at least one stored taxpayer; on an empty table get(0) throws and the window
		// does not initialize.
		contribuinte = contribuinteRepository.findAll().get(0);
		// Filled before the saved printer is applied, so a saved name replaces the default first
		// entry.
		carregarImpressorasDisponiveis(); 
		if(contribuinte.getImpressoraConfigurada() != null && !contribuinte.getImpressoraConfigurada().isEmpty()) {
		  cbImpressoras.setValue(contribuinte.getImpressoraConfigurada());
		}
		btnSalvar.setOnAction(event -> {
		  // Stores whatever the combo box holds, which is null when no printer is installed and
		  // none was saved before.
		  contribuinte.setImpressoraConfigurada((String) cbImpressoras.getValue());
		  contribuinteRepository.save(contribuinte);
		  // The window is found from the clicked button, so the handler needs no stored reference
		  // to the Stage.
		  Node source = (Node) event.getSource(); 
		  Stage stage = (Stage)source.getScene().getWindow();
		  stage.close();
		});
		btnTestar.setOnAction(event -> {
		  try {
		    
		    // Sample data only; nothing built here is saved.
		    CupomFiscal cf = new CupomFiscal();
		    
		    cf.setDataEmissao(new Date());
		    cf.setNomeTomador("TESTE");
		    cf.setCnpjCpfTomador("00000000000");
		    cf.setNumero(10L);
		    cf.setSerie("CF");
		    cf.setTomadorIdentificado(true);
		    cf.setValorAproximadoTributos(98.00);
		    cf.setValorISSQN(20.00);
		    cf.setValorServico(1000.00);
		    cf.setHoraEmissao(DateUtil.getHoraMinuto(new Date()));
		    cf.setChaveAcesso("000000000000000000000000000000000000000");
		    
		    ItemCupomFiscal item = new ItemCupomFiscal();
		    
		    item.setDescricaoServico("TESTE DE IMPRESSÃO");
		    // The values agree with each other: 1 unit at 1000.00 gives 1000.00 of service, and a
		    // 2.00 rate on that gives 20.00 of ISSQN, matching the coupon totals.
		    item.setAliquota(2.00);
		    item.setQuantidade(1.00);
		    item.setUnidade("UN");
		    item.setValorAproximado(98.00);
		    item.setValorISSQN(20.00);
		    item.setValorServico(1000.00);
		    item.setValorUnitario(1000.00);
		    item.setCodigoServico("1000");
		    
		    cf.getItens().add(item);
            
            TextoImpressaoCupom textoImpressao = new TextoImpressaoCupom(cf, nomeMunicipio, urlMunicipio, contribuinte);
            textoImpressao.createImage();
    
            // Prints on the printer currently shown in the combo box, so a choice can be tested
            // before it is saved. A "Mobile" printer draws the sample coupon as a picture.
            ImpressaoUtil.print(textoImpressao.getTexto(), "10", urlMunicipio, (String) cbImpressoras.getValue(), cf);
		    
		  } catch (Exception ex) {
		    ex.printStackTrace();
		    Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
		    dialogoErro.setTitle("ATENÇÃO");
		    dialogoErro.setHeaderText("Não foi possível imprimir o teste");
		    dialogoErro.setContentText(ex.getMessage());
		    dialogoErro.showAndWait();
		  }
		});
		configIcone();
	}
	
	private void carregarImpressorasDisponiveis() {
	  impressorasDisponiveis = new ArrayList<>();
	  // Each print service is listed by its name, and that name is what gets saved and later
	  // passed to ImpressaoUtil.print.
	  for(PrintService p : PrinterJob.lookupPrintServices()) {
	      impressorasDisponiveis.add(p.getName());
	  }
	  cbImpressoras.setItems(FXCollections.observableList(impressorasDisponiveis));
	  // With no printers, an error dialog blocks until it is closed and the combo box stays empty.
	  if(impressorasDisponiveis.size() > 0) {
	    cbImpressoras.setValue(impressorasDisponiveis.get(0));
	  } else {
	    Alert dialogoErro = new Alert(Alert.AlertType.ERROR);
	    dialogoErro.setTitle("ATENÇÃO");
	    dialogoErro.setHeaderText("Impressora");
	    final Label label = new Label("Nenhuma impressora esta instalada no sistema operacional");
	    label.setWrapText(true);
	    dialogoErro.getDialogPane().setContent(label);
	    dialogoErro.showAndWait();
	  }
	}
	
	/**
	 * Both button icons are scaled to 15 by 15 pixels.
	 */
	private void configIcone() {
		Image testarImage = new Image(getClass().getResourceAsStream("/images/imprimir.png"));
		ImageView testarImageView = new ImageView(testarImage);
		testarImageView.setFitWidth(15);
		testarImageView.setFitHeight(15);
		btnTestar.setGraphic(testarImageView);
		Image salvarImage = new Image(getClass().getResourceAsStream("/images/salvar.png"));
		ImageView salvarImageView = new ImageView(salvarImage);
		salvarImageView.setFitWidth(15);
		salvarImageView.setFitHeight(15);
		btnSalvar.setGraphic(salvarImageView);
	}
}
