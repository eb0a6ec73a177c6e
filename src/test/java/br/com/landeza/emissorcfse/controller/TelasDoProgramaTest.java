/*
 * The login, main and registration screens as the program loads them, against the
 * municipal-server stand-in (started on a free port with a copy of its data file).
 */
package br.com.landeza.emissorcfse.controller;

import static br.com.landeza.emissorcfse.FXTeste.disparar;
import static br.com.landeza.emissorcfse.FXTeste.noFX;
import static br.com.landeza.emissorcfse.FXTeste.responderDialogo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.landeza.emissorcfse.FXTeste;
import br.com.landeza.emissorcfse.Inicio;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The datasource name is not shared with any other test class here, so this class gets an
 * in-memory H2 database of its own, apart from the other Spring test contexts.
 */
@SpringBootTest(classes = Inicio.class, properties = "spring.datasource.url=jdbc:h2:mem:principal")
class TelasDoProgramaTest {

    /**
     * A temporary copy of the server's data file. The registration test rewrites it, so the shared
     * file under stubs keeps its content.
     */
    private static Path dados;
    private static HttpServer servidor;

    /**
     * Runs before the Spring context is built. The server therefore has to be running here, so
     * that url_gif can name its port.
     */
    @DynamicPropertySource
    static void urlGif(DynamicPropertyRegistry registro) throws Exception {
        dados = Files.createTempFile("dados", ".json");
        // createTempFile has already made the empty file, so without REPLACE_EXISTING the copy
        // would fail with FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/servidormunicipal/dados.json"), dados, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port. The supplier on the next line reads the
        // chosen port back from the running server.
        servidor = servidormunicipal.ServidorMunicipal.iniciar(0, dados);
        registro.add("url_gif", () -> "http://localhost:" + servidor.getAddress().getPort());
    }

    @AfterAll
    static void parar() throws Exception {
        // Stops the server without waiting for open exchanges, then removes the temporary copy.
        servidor.stop(0);
        Files.delete(dados);
    }

    @Autowired
    private FXMLLoaderService fxmlLoaderService;
    @Autowired
    private DefaultRestClient restClient;
    @Autowired
    private ContribuinteRepository contribuinteRepository;

    @BeforeAll
    static void javafx() {
        // Called once for the class, before abrir or any test creates a Stage.
        FXTeste.iniciar();
    }

    @BeforeEach
    void login() {
        // Every test starts logged in as demo/demo123 with that taxpayer's data saved, so the main
        // and registration screens have a taxpayer to show.
        assertTrue(restClient.autenticar("demo", "demo123"));
        assertTrue(restClient.carregaDadosUsuario("demo123", null, null));
    }

    /**
     * A JavaFX Stage must be built and shown on the application thread, so the FXML load, the
     * Scene and show() all run inside noFX, and the stage is handed back.
     */
    private Stage abrir(String fxml) throws Exception {
        return noFX(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(fxmlLoaderService.getLoader(getClass().getResource("/fxml/" + fxml)).load()));
            stage.show();
            return stage;
        });
    }

    /**
     * Finds a node by its fx:id through a CSS lookup, giving null when none matches. Because the
     * cast is unchecked, a wrong type only fails at the caller's cast.
     */
    private static <T> T no(Stage janela, String id) {
        @SuppressWarnings("unchecked")
        T no = (T) janela.getScene().getRoot().lookup("#" + id);
        return no;
    }

    @Test
    void loginPelasTelas() throws Exception {
        // Removes the taxpayer that login() saved, so the check on the CNPJ below can only pass
        // through the taxpayer this screen login stores.
        contribuinteRepository.deleteAll();
        Stage janela = abrir("TelaLogin.fxml");
        // Takes the certificate path, goes back with Cancelar and advances again. The assertion
        // that follows expects the user and password fields after that round trip.
        noFX(() -> {
            ((RadioButton) no(janela, "radioCertificado")).setSelected(true);
            ((Button) no(janela, "btnAvancar")).fire();
            ((Button) no(janela, "btnCancelar")).fire();
            ((Button) no(janela, "btnAvancar")).fire();
            return null;
        });
        assertNotNull(noFX(() -> no(janela, "edUsuario")), "usuario e senha, o modo marcado de inicio");

        // Pressing Acessar with both fields empty must open a dialog. responderDialogo closes it
        // with OK and returns its text, which must hold the message.
        disparar(() -> ((Button) no(janela, "btnAcessar")).fire());
        assertTrue(responderDialogo(ButtonType.OK).contains("informar o usuário e senha"));
        noFX(() -> {
            ((TextField) no(janela, "edUsuario")).setText("demo");
            ((TextField) no(janela, "edSenha")).setText("demo123");
            ((Button) no(janela, "btnAcessar")).fire();
            return null;
        });

        // A successful login swaps the same window's content for the main screen, recognised by
        // its subScene node.
        assertNotNull(noFX(() -> no(janela, "subScene")), "janela principal");
        // The CNPJ comes from the taxpayer entry in the server's data file.
        assertEquals("12345678000195", contribuinteRepository.findAll().get(0).getCnpjCpf());
        noFX(() -> {
            janela.close();
            return null;
        });
    }

    @Test
    void sairApagaOContribuinteEVoltaAoLogin() throws Exception {
        // Opened directly, without the login screen; it relies on the taxpayer that login() saved.
        Stage janela = abrir("TelaPrincipal.fxml");
        // A SubScene is a Node, not a Parent, so a lookup from the outer root does not enter it.
        // The emission button is therefore searched from the SubScene's own root.
        assertNotNull(noFX(() -> ((javafx.scene.SubScene) janela.getScene().getRoot().lookup("#subScene")).getRoot().lookup("#btnEmitir")),
                "a emissao aparece primeiro");

        // Menu items are not scene-graph nodes, so lookup cannot find them. mSair is taken by id
        // from the items of the second menu (index 1) and fired.
        noFX(() -> {
            ((MenuBar) janela.getScene().getRoot().lookup("#mBarConf")).getMenus().get(1).getItems().stream()
                    .filter(item -> "mSair".equals(item.getId())).findFirst().get().fire();
            return null;
        });

        // Leaving deletes the saved taxpayer and brings the login screen back into the same
        // window.
        assertEquals(0, contribuinteRepository.count());
        assertNotNull(noFX(() -> janela.getScene().getRoot().lookup("#btnAvancar")), "tela de login");
        noFX(() -> {
            janela.close();
            return null;
        });
    }

    @Test
    void atualizarCadastroMostraOValorAlteradoNoServidor() throws Exception {
        // The registration screen is loaded without a Stage, and lookups run on its root Parent.
        // Its fields show the taxpayer saved by login(), with the CNPJ formatted.
        Parent tela = noFX(() -> fxmlLoaderService.getLoader(getClass().getResource("/fxml/MeuCadastro.fxml")).load());
        assertEquals("Empresa Demonstracao Ltda", noFX(() -> ((TextField) tela.lookup("#edNome")).getText()));
        assertEquals("12.345.678/0001-95", noFX(() -> ((TextField) tela.lookup("#edCnpjCpf")).getText()));

        // The server reads its data file again for every login request, so renaming the company in
        // the copy changes what the update button brings back.
        String texto = new String(Files.readAllBytes(dados), StandardCharsets.UTF_8);
        Files.write(dados, texto.replace("Empresa Demonstracao Ltda", "Empresa Renomeada Ltda").getBytes(StandardCharsets.UTF_8));
        disparar(() -> ((Button) tela.lookup("#btnAtualizarCadastro")).fire());
        assertTrue(responderDialogo(ButtonType.OK).contains("atualizados com sucesso"));

        assertEquals("Empresa Renomeada Ltda", noFX(() -> ((TextField) tela.lookup("#edNome")).getText()));
    }
}
