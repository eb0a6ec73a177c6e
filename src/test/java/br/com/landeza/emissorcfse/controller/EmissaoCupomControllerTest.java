/*
 * The issue view as the program loads it (its Spring context, EmissaoCupom.fxml through
 * FXMLLoaderService), on an in-memory database holding a taxpayer, a series and services.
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
import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.model.SerieContribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinteApelido;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.CupomFiscalRepository;
import br.com.landeza.emissorcfse.repository.SerieContribuinteRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;
import br.com.landeza.emissorcfse.util.ServicoDescricaoDTO;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Uses its own in-memory database name, so rows saved here do not meet those of
 * InicioContextoTest.
 */
@SpringBootTest(classes = Inicio.class, properties = {"spring.datasource.url=jdbc:h2:mem:emissao", "url_gif=http://localhost:1"})
class EmissaoCupomControllerTest {

    @Autowired
    private FXMLLoaderService fxmlLoaderService;
    @Autowired
    private EmissaoCupomController controller;
    @Autowired
    private ContribuinteRepository contribuinteRepository;
    @Autowired
    private SerieContribuinteRepository serieRepository;
    @Autowired
    private ServicoContribuinteRepository servicoRepository;
    @Autowired
    private CupomFiscalRepository cupomRepository;

    // Root of the screen, loaded again before each test; campo finds controls in it by fx:id.
    private Parent tela;

    // Starting the toolkit is tolerated when an earlier class already did it.
    @BeforeAll
    static void javafx() {
        FXTeste.iniciar();
    }

    @BeforeEach
    void abrirTela() throws Exception {
        cupomRepository.deleteAll();
        // The series is not deleted here: it is keyed by its code, so saving "1" again below
        // resets ultimoNumero to 7 for every test.
        contribuinteRepository.deleteAll();
        servicoRepository.deleteAll();
        Contribuinte contribuinte = new Contribuinte();
        contribuinte.setNome("Empresa Teste");
        contribuinte.setCnpjCpf("12345678901");
        contribuinte.setSimplesNacional(false);
        contribuinteRepository.save(contribuinte);
        SerieContribuinte serie = new SerieContribuinte();
        serie.setSerie("1");
        // Seven is the number the screen offers first; the emission test expects the coupon to get
        // 7 and the series to move on to 8.
        serie.setUltimoNumero(7);
        serieRepository.save(serie);
        ServicoContribuinte suporte = servico("101", "Suporte", "0101", 2.0);
        // The alias is linked both ways, as carregaDadosUsuario does, and gives the combo its
        // third entry.
        ServicoContribuinteApelido apelido = new ServicoContribuinteApelido();
        apelido.setDescricao("Manutencao");
        apelido.setServico(suporte);
        suporte.getLstApelidos().add(apelido);
        servicoRepository.saveAll(List.of(suporte, servico("1101", "Estacionamento", "1101", 3.0)));
        // Loading must happen on the JavaFX thread; placing the root in a Scene lets applyCss and
        // layout in the tests build the control skins.
        tela = noFX(() -> {
            Parent raiz = fxmlLoaderService.getLoader(getClass().getResource("/fxml/EmissaoCupom.fxml")).load();
            new Scene(raiz);
            return raiz;
        });
    }

    // Every service gets the same 10 percent approximate tax and NORMAL exigibility; aliquota is a
    // percentage, as the ISSQN check below shows.
    private static ServicoContribuinte servico(String codigo, String descricao, String lei116, double aliquota) {
        ServicoContribuinte servico = new ServicoContribuinte();
        servico.setCodigoServico(codigo);
        servico.setDescricaoServico(descricao);
        servico.setLei116(lei116);
        servico.setAliquota(aliquota);
        servico.setPercentualAproxTributos(10.0);
        servico.setExigibilidadeISSQN("NORMAL");
        return servico;
    }

    // Unchecked cast to whatever type the caller names; a wrong type only fails when the control
    // is used.
    @SuppressWarnings("unchecked")
    private <T> T campo(String id) {
        return (T) tela.lookup("#" + id);
    }

    @Test
    @SuppressWarnings("unchecked")
    void emiteCupomComDoisItensUmDeEstacionamento() throws Exception {
        noFX(() -> {
            ComboBox<ServicoDescricaoDTO> cbServico = campo("cbServico");
            // Two services plus one alias.
            assertEquals(3, cbServico.getItems().size(), "cada servico e cada apelido");
            this.<TextField>campo("edQuantidade").setText("3,00");
            this.<TextField>campo("edValorUnitario").setText("10,00");
            // The asserts below show that these two fires together leave one item of 3 × 10 = 30.
            this.<Button>campo("btnSalvarServico").fire();
            this.<Button>campo("btnSalvarServico").fire();
            // Index 2 picks the entry whose item later carries lei116 "1101", which shows the
            // parking fields.
            cbServico.setValue(cbServico.getItems().get(2));
            assertTrue(tela.lookup("#paneEstacionamento").isVisible());
            this.<TextField>campo("edValorUnitario").setText("5,00");
            this.<TextField>campo("edPlaca").setText("ABC1D23");
            return null;
        });
        // Fired without waiting, because emitting opens a dialog with showAndWait that would block
        // a noFX task; responderDialogo polls for it and Cancel declines printing.
        disparar(() -> this.<Button>campo("btnEmitir").fire());
        assertTrue(responderDialogo(ButtonType.CANCEL).contains("Deseja imprimir"));

        CupomFiscal cupom = cupomRepository.findAll().get(0);
        assertEquals(1, cupomRepository.count());
        assertEquals(7, cupom.getNumero());
        assertEquals(ESituacaoCupom.NAO_TRANSMITIDO, cupom.getSituacao());
        // 3 × 10 + 1 × 5 = 35.
        assertEquals(35.0, cupom.getValorServico(), 0.001);
        // ISSQN per item: 30 × 2% = 0.60 plus 5 × 3% = 0.15.
        assertEquals(0.6 + 0.15, cupom.getValorISSQN(), 0.001);
        assertEquals(39, cupom.getChaveAcesso().length());
        assertEquals(2, cupom.getItens().size());
        ItemCupomFiscal estacionamento = cupom.getItens().stream().filter(i -> "1101".equals(i.getLei116())).findFirst().get();
        assertEquals("ABC1D23", estacionamento.getPlacaEstacionamento());
        assertNotNull(estacionamento.getDataEntradaEstacionamento());
        // The series advances in the database and the screen already offers the next number.
        assertEquals(8, serieRepository.findById("1").get().getUltimoNumero());
        assertEquals("8", noFX(() -> this.<TextField>campo("edNumero").getText()));
    }

    // After the item is saved the combo falls back to the first service, so editing must restore
    // the parking service together with both times.
    @Test
    @SuppressWarnings("unchecked")
    void editarItemDeEstacionamentoMantemEntradaESaida() throws Exception {
        noFX(() -> {
            ComboBox<ServicoDescricaoDTO> cbServico = campo("cbServico");
            cbServico.setValue(cbServico.getItems().get(2));
            this.<TextField>campo("edValorUnitario").setText("5,00");
            this.<TextField>campo("edHoraEntrada").setText("08:00");
            this.<TextField>campo("edHoraSaida").setText("09:30");
            this.<TextField>campo("edPlaca").setText("ABC1D23");
            this.<Button>campo("btnSalvarServico").fire();
            this.<Button>campo("btnSalvarServico").fire();
            assertEquals("101", cbServico.getValue().getServico().getCodigoServico());
            // CSS and layout make the table create its row cells; without them the lookup of the
            // row's menu button finds nothing.
            tela.applyCss();
            tela.autosize();
            tela.layout();
            ((MenuButton) tela.lookup("#tblItens").lookup(".menu-button")).getItems().get(0).fire();
            assertEquals("1101", cbServico.getValue().getServico().getCodigoServico());
            assertEquals("08:00", this.<TextField>campo("edHoraEntrada").getText());
            assertEquals("09:30", this.<TextField>campo("edHoraSaida").getText());
            return null;
        });
    }

    @Test
    void itemSemValorRecusadoENadaSalvo() throws Exception {
        disparar(() -> this.<Button>campo("btnEmitir").fire());
        // OK closes the rejection dialog raised by the empty value.
        assertTrue(responderDialogo(ButtonType.OK).contains("Informe o valor do item de serviço."));
        // Waits for the JavaFX work queued after the dialog, so the counts below are read once the
        // handler has finished.
        noFX(() -> null);
        assertEquals(0, cupomRepository.count());
        // A refused emission leaves the series number untouched.
        assertEquals(7, serieRepository.findById("1").get().getUltimoNumero());
    }

    // Calls the controller bean directly, without the screen.
    @Test
    void chaveDeAcessoComUfCnpjModeloSerieENumero() {
        CupomFiscal cupom = new CupomFiscal();
        cupom.setSerie("1");
        cupom.setNumero(123);
        String chave = controller.gerarChaveAcesso(cupom);
        assertEquals(39, chave.length());
        // Layout traced for this coupon: "43", CNPJ/CPF padded to 14 digits, "90", series "1" as
        // "001" and number 123 as "000000123", 30 digits in all.
        assertEquals("43" + "00012345678901" + "90" + "001" + "000000123", chave.substring(0, 30));
        // The last nine characters are only checked to be digits, making 39 in all.
        assertTrue(chave.substring(30).matches("\\d{9}"));
    }
}
