/*
 * Boots the desktop client by running JavaFX and Spring together. JavaFX constructs this class and
 * calls init, which starts the Spring context from this same class and injects its beans into the
 * JavaFX-created object. start then checks the server for a newer program version and opens either
 * the login or the main screen, and stop closes the context. The update check can also be reached
 * through getInstance with calledFromMenu set to true, which adds the "already up to date" and
 * error dialogs.
 */
package br.com.landeza.emissorcfse;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@Configuration
@EnableAutoConfiguration
@EnableScheduling
@ComponentScan
public class Inicio extends Application {

	private ConfigurableApplicationContext applicationContext;
	/**
	 * Set by every constructor call, so it holds whichever instance was constructed last;
	 * getInstance returns null before any construction.
	 */
	private static Inicio instance;

	@Autowired
	private DefaultRestClient defaultRestClient;

	/**
	 * Parsed as a decimal number in verificaAtualizacao; a value that does not parse sends the
	 * check into the catch block.
	 */
	@Value("${versao_programa_emissor_cfse}")
	private String versaoProgramaClienteCfse;

	@Value("${cidade}")
	private String cidade;

	@Autowired
	private FXMLLoaderService mFXMLLoaderService;

	@Autowired
	private ContribuinteRepository contribuinteRepository;

	public Inicio() {
		instance = this;
	}

	public static Inicio getInstance() {
		return instance;
	}

	@Override
	public void start(Stage stage) throws Exception {
		// Runs before any window is shown; if the server reports a newer version the process may
		// exit here and no screen is loaded.
		verificaAtualizacao(false);
		FXMLLoader loader = null;
		// Verificando se já tem contribuinte configurado
		List<Contribuinte> contribuintes = contribuinteRepository.findAll();
		// No stored taxpayer means the program has not been set up yet, so the login screen is
		// loaded; otherwise the main screen opens.
		if (contribuintes.isEmpty()) {
			loader = mFXMLLoaderService.getLoader(getClass().getResource("/fxml/TelaLogin.fxml"));
		} else {
			loader = mFXMLLoaderService.getLoader(getClass().getResource("/fxml/TelaPrincipal.fxml"));
		}
		Image iconApp = new Image(getClass().getResourceAsStream("/images/desktop.png"));
		Scene scene = new Scene(loader.load());
		stage.setScene(scene);
		stage.setTitle("CFS-e - Programa emissor de Cupom Fiscal de Serviço");
		stage.setResizable(false);
		stage.getIcons().add(iconApp);
		stage.centerOnScreen();
		stage.show();
	}

	/**
	 * verificando se o programa esta atualizado com a versao do servidor
	 * 
	 * @return sempre true
	 */
	public boolean verificaAtualizacao(boolean calledFromMenu) {
		boolean result = true;
		try {
			// Expects the keys version and download; a missing key, a network failure or an
			// unparsable version all end in the catch block.
			Map<String, String> retorno = defaultRestClient.getUltimaVersaoPrograma(cidade);
			String ultimaVersao = retorno.get("version");
			String urlProgramaCliente = retorno.get("download");
			Double ultimaVersaoNumero = Double.valueOf(ultimaVersao);
			Double versaoAtualNumero = Double.valueOf(versaoProgramaClienteCfse);
			// Example: a configured 1.2 against a server 1.3 compares as 1.2 < 1.3, so the prompt
			// appears; equal values go to the next branch, and a configured version above the
			// server's shows nothing.
			if (versaoAtualNumero < ultimaVersaoNumero) {
				// se nao estiver atualizado
				Alert dialogoConfirm = new Alert(Alert.AlertType.CONFIRMATION);
				dialogoConfirm.setTitle("Atualização");
				dialogoConfirm.setHeaderText("Uma atualização do programa está disponível, deseja baixar agora?");
				dialogoConfirm.setContentText("");
				Optional<ButtonType> btnsConfirm = dialogoConfirm.showAndWait();
				if (btnsConfirm.get() == ButtonType.OK) {
					getHostServices().showDocument(urlProgramaCliente);
				}
				// Exits whether or not the user chose to download, so an outdated client never
				// reaches the login or main screen.
				System.exit(0);
			} else if (calledFromMenu && versaoAtualNumero.equals(ultimaVersaoNumero)) {
				Alert dialogoConfirm = new Alert(Alert.AlertType.INFORMATION);
				dialogoConfirm.setTitle("Atualização");
				dialogoConfirm.setHeaderText("O programa já está atualizado!");
				dialogoConfirm.setContentText("");
				dialogoConfirm.showAndWait();
			}
		} catch (Exception e) {
			// At startup a failed check is ignored and start goes on normally; only a call with
			// calledFromMenu true tells the user.
			if (calledFromMenu) {
				Alert dialogoErro = new Alert(Alert.AlertType.INFORMATION);
				dialogoErro.setTitle("Ops");
				dialogoErro.setHeaderText("Não foi possível verificar por atualizações.");
				dialogoErro.setContentText("");
				dialogoErro.show();
			}
		}

		return result;
	}

	@Override
	public void init() throws Exception {
		// init runs on the JavaFX launcher thread before start, so the repositories and REST
		// client are ready when start uses them.
		applicationContext = SpringApplication.run(Inicio.class);
		// JavaFX, not Spring, created this object, so its @Autowired and @Value fields stay empty
		// until they are injected here.
		applicationContext.getAutowireCapableBeanFactory().autowireBean(this);

	}

	@Override
	public void stop() throws Exception {
		super.stop();
		// Closing the context after the JavaFX stop releases the Spring-managed beans and ends the
		// scheduling enabled on this class.
		applicationContext.close();
	}

	public static void main(String[] args) {
		// launch constructs this class and then calls init, start and, on exit, stop in that
		// order.
		Application.launch(args);
	}

}
