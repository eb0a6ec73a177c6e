/*
 * The REST client as DefaultConfig builds it, against the municipal-server stand-in of stubs/
 * started on a free port.
 */
package br.com.landeza.emissorcfse.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.landeza.emissorcfse.Inicio;
import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.model.ServicoContribuinte;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.CupomFiscalRepository;
import br.com.landeza.emissorcfse.repository.SerieContribuinteRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.timer.SincronizacaoSchedule;
import br.com.landeza.emissorcfse.util.EMicroservico;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The datasource name belongs to this class alone, so the database it gets is apart from the other
 * test classes.
 */
@SpringBootTest(classes = Inicio.class, properties = "spring.datasource.url=jdbc:h2:mem:restclient")
class DefaultRestClientTest {

    /**
     * Runs on the shared data file directly, since no test in this class writes to it.
     */
    private static HttpServer servidor;

    @DynamicPropertySource
    static void urlGif(DynamicPropertyRegistry registro) throws Exception {
        // Port 0 lets the system pick a free port, which url_gif then reads from the running
        // server.
        servidor = servidormunicipal.ServidorMunicipal.iniciar(0, Paths.get("stubs/servidormunicipal/dados.json"));
        registro.add("url_gif", () -> "http://localhost:" + servidor.getAddress().getPort());
    }

    @AfterAll
    static void parar() {
        servidor.stop(0);
    }

    @Autowired
    private DefaultRestClient restClient;
    @Autowired
    private ContribuinteRepository contribuinteRepository;
    @Autowired
    private SerieContribuinteRepository serieRepository;
    @Autowired
    private ServicoContribuinteRepository servicoRepository;
    @Autowired
    private CupomFiscalRepository cupomRepository;
    @Autowired
    private SincronizacaoSchedule sincronizacao;

    @BeforeEach
    void limpar() {
        // Each test starts with no coupons and no taxpayer, so findAll().get(0) always reads the
        // taxpayer that test's own login saved.
        cupomRepository.deleteAll();
        contribuinteRepository.deleteAll();
    }

    @Test
    void loginComUsuarioESenhaGuardaContribuinteSeriesServicosEApelidos() {
        // A wrong password must be refused before the right one is accepted.
        assertFalse(restClient.autenticar("demo", "errada"));
        assertTrue(restClient.autenticar("demo", "demo123"));
        // The password is passed with no certificate path. It is stored on the taxpayer, as the
        // check below shows.
        assertTrue(restClient.carregaDadosUsuario("demo123", null, null));

        Contribuinte contribuinte = contribuinteRepository.findAll().get(0);
        assertEquals("12345678000195", contribuinte.getCnpjCpf());
        assertEquals("demo123", contribuinte.getSenha());
        assertEquals(51999998888L, contribuinte.getTelefoneSecundario());
        // Series CF comes back with last number 1, the value the server gives for it.
        assertEquals(1, serieRepository.findById("CF").get().getUltimoNumero());
        ServicoContribuinte servico = servicoRepository.findAll().stream()
                .filter(s -> s.getCodigoServico().equals("101")).findFirst().get();
        // Service 101 carries two aliases, out of three services saved in all.
        assertEquals(2, servico.getLstApelidos().size());
        assertEquals(3, servicoRepository.count());
    }

    /**
     * A second load of the same user must keep local settings. The printer choice stays, and a
     * local series number higher than the server's is not lowered.
     */
    @Test
    void recargaMantemImpressoraENaoBaixaNumeroDaSerie() {
        assertTrue(restClient.autenticar("demo", "demo123"));
        assertTrue(restClient.carregaDadosUsuario("demo123", null, null));
        Contribuinte contribuinte = contribuinteRepository.findAll().get(0);
        contribuinte.setImpressoraConfigurada("PDF");
        contribuinteRepository.save(contribuinte);
        var serie = serieRepository.findById("CF").get();
        // Raised to 50, above the server's 1 for this series.
        serie.setUltimoNumero(50);
        serieRepository.save(serie);

        assertTrue(restClient.carregaDadosUsuario("demo123", null, null));

        // Still a single taxpayer: the reload updates the saved record instead of adding another.
        assertEquals(1, contribuinteRepository.count());
        assertEquals("PDF", contribuinteRepository.findAll().get(0).getImpressoraConfigurada());
        assertEquals(50, serieRepository.findById("CF").get().getUltimoNumero());
        assertEquals(3, servicoRepository.count());
    }

    @Test
    void loginComCertificadoA1(@TempDir File pasta) throws Exception {
        File certificado = new File(pasta, "demo.p12");
        // Uses the running JDK's keytool to create a PKCS12 file with an RSA key and a self-signed
        // certificate valid for two days. The CN ends in ":12345678000195", and ServidorMunicipal
        // takes the CNPJ after the last colon of the CN.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "demo", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=EMPRESA DEMONSTRACAO LTDA:12345678000195, O=Demo, C=BR",
                "-storetype", "PKCS12", "-keystore", certificado.getPath(), "-storepass", "segredo", "-keypass", "segredo")
                .inheritIO().start();
        // Exit code 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());

        // A wrong password and a missing file must both give false, without an exception reaching
        // the test.
        assertFalse(restClient.autenticarCertificadoDigital(certificado.getPath(), "outra", null));
        assertFalse(restClient.autenticarCertificadoDigital(new File(pasta, "nenhum.p12").getPath(), "segredo", null));
        assertTrue(restClient.autenticarCertificadoDigital(certificado.getPath(), "segredo", null));
        assertTrue(restClient.carregaDadosUsuario("segredo", certificado.getPath(), null));
        assertEquals("12345678000195", contribuinteRepository.findAll().get(0).getCnpjCpf());
    }

    @Test
    void sincronizacaoAprovaOCupomEReprovaARepeticaoComOMotivo() {
        assertTrue(restClient.autenticar("demo", "demo123"));
        assertTrue(restClient.carregaDadosUsuario("demo123", null, null));
        // Two pending coupons in series 2 with the same number 900 but different keys. The server
        // accepts one and rejects a repeated series and number.
        cupomRepository.save(cupom("4312345678000195900CF000000900000000001", 900));
        cupomRepository.save(cupom("4312345678000195900CF000000900000000002", 900));

        // The scheduled method is private, so it is called by reflection instead of waiting for
        // the timer.
        ReflectionTestUtils.invokeMethod(sincronizacao, "sincronizar");

        CupomFiscal aceito = cupomRepository.findById("4312345678000195900CF000000900000000001").get();
        CupomFiscal repetido = cupomRepository.findById("4312345678000195900CF000000900000000002").get();
        assertEquals(ESituacaoCupom.APROVADO, aceito.getSituacao());
        assertEquals(ESituacaoCupom.REPROVADO, repetido.getSituacao());
        // The rejection reason kept on the coupon is the server's refusal text, which starts with
        // "Error".
        assertTrue(repetido.getMotivoRejeicao().startsWith("Error"), repetido.getMotivoRejeicao());

        // the cancel as ConsultaCupomController asks it: only a coupon the server holds accepted
        String cancelar = "/cancelar/12345678000195?chaveAcesso=%s&motivoCancelamento=Serviço não foi prestado";
        // The first cancel of the accepted coupon succeeds and the second must fail as already
        // cancelled. A rejected coupon was never held, so it cannot be cancelled.
        assertTrue(restClient.getAsObject(EMicroservico.NFSE, String.format(cancelar, aceito.getChaveAcesso()), Boolean.class, false));
        assertFalse(restClient.getAsObject(EMicroservico.NFSE, String.format(cancelar, aceito.getChaveAcesso()), Boolean.class, false));
        assertFalse(restClient.getAsObject(EMicroservico.NFSE, String.format(cancelar, repetido.getChaveAcesso()), Boolean.class, false));
    }

    @Test
    @SuppressWarnings("rawtypes")
    void sincronizacaoSegueAposFalhaSemMensagemEServicoIsentoSemIss() {
        assertTrue(restClient.autenticar("demo", "demo123"));
        assertTrue(restClient.carregaDadosUsuario("demo123", null, null));
        cupomRepository.save(cupom("4312345678000195900CF000000910000000001", 910));
        cupomRepository.save(cupom("4312345678000195900CF000000911000000001", 911));
        // The spy's first postAsObject call throws an exception with no message, and later calls
        // go through to the real client. The check expects 910 to be sent first and so left not
        // transmitted, while 911 is still sent and approved.
        DefaultRestClient falhaUmaVez = Mockito.spy(restClient);
        Mockito.doThrow(new NullPointerException()).doCallRealMethod().when(falhaUmaVez)
                .postAsObject(Mockito.any(), Mockito.anyString(), Mockito.any(), Mockito.any(), Mockito.anyBoolean());
        // The scheduled bean's client is swapped for the spy. The finally block puts the real
        // client back even if the sync throws, so other tests keep the real client.
        ReflectionTestUtils.setField(sincronizacao, "restClient", falhaUmaVez);
        try {
            ReflectionTestUtils.invokeMethod(sincronizacao, "sincronizar");
        } finally {
            ReflectionTestUtils.setField(sincronizacao, "restClient", restClient);
        }
        assertEquals(ESituacaoCupom.NAO_TRANSMITIDO, cupomRepository.findById("4312345678000195900CF000000910000000001").get().getSituacao());
        assertEquals(ESituacaoCupom.APROVADO, cupomRepository.findById("4312345678000195900CF000000911000000001").get().getSituacao());

        // Service code 802 is expected to be exempt. Even with 0.6 of ISSQN on the coupon, the
        // JSON carries ISENCAO with base and ISS both "0.00".
        CupomFiscal isento = cupom("4312345678000195900CF000000912000000001", 912);
        isento.getItens().get(0).setCodigoServico("802");
        isento.setValorISSQN(0.6);
        // Builds the JSON that would be sent, without any call to the server.
        Map json = ReflectionTestUtils.invokeMethod(sincronizacao, "montarJson", isento);
        assertEquals("ISENCAO", json.get("exigibilidadeISSQN"));
        assertEquals("0.00", json.get("valorBaseCalculo"));
        assertEquals("0.00", json.get("valorISS"));
    }

    @Test
    void versaoDoProgramaDaCidade() {
        // The server answers the city "exemplo" with version 1.0 and a download address.
        Map<String, String> versao = restClient.getUltimaVersaoPrograma("exemplo");
        assertEquals("1.0", versao.get("version"));
        assertTrue(versao.get("download").startsWith("http"));
    }

    /**
     * Quantity 3 times unit value 10 makes 30, equal to the coupon's total, so the server's check
     * on item sums passes. The item also points back to its coupon.
     */
    private CupomFiscal cupom(String chave, long numero) {
        CupomFiscal cupom = new CupomFiscal();
        cupom.setChaveAcesso(chave);
        cupom.setSerie("2");
        cupom.setNumero(numero);
        cupom.setDataEmissao(new Date());
        cupom.setSituacao(ESituacaoCupom.NAO_TRANSMITIDO);
        cupom.setValorServico(30.0);
        ItemCupomFiscal item = new ItemCupomFiscal();
        item.setCodigoServico("101");
        item.setDescricaoServico("Suporte tecnico");
        item.setLei116("0101");
        item.setOrdem(1);
        item.setQuantidade(3);
        item.setValorUnitario(10);
        item.setValorServico(30.0);
        item.setCupomFiscal(cupom);
        cupom.getItens().add(item);
        return cupom;
    }
}
