/*
 * Client of the municipal server at url_gif. It checks the program's newest version, logs the
 * taxpayer in (user and password, or an A1 certificate whose key signs the request), stores the
 * taxpayer's data through the repositories, and makes the JSON calls to the server's services
 * (EMicroservico). Login and data calls answer false on any failure; the service calls throw, a
 * rejection by the server with the server's own reason as message.
 */
package br.com.landeza.emissorcfse.rest;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.SerieContribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinte;
import br.com.landeza.emissorcfse.model.ServicoContribuinteApelido;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.SerieContribuinteRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteApelidoRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.util.EMicroservico;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class DefaultRestClient {

    private static final Logger LOG = Logger.getLogger(DefaultRestClient.class.getName());

    private final String urlGIF;
    private final RestTemplate restTemplate;
    private final ContribuinteRepository contribuinteRepository;
    private final ServicoContribuinteApelidoRepository servicoContribuinteApelidoRepository;
    private final SerieContribuinteRepository serieContribuinteRepository;
    private final ServicoContribuinteRepository servicoContribuinteRepository;
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The credentials the server last accepted in this run; after a restart only the stored
     * taxpayer's CNPJ/CPF and senha are known.
     */
    private Map<String, String> credenciais;

    public DefaultRestClient(String urlGIF, RestTemplate restTemplate, ContribuinteRepository contribuinteRepository,
            ServicoContribuinteApelidoRepository servicoContribuinteApelidoRepository,
            SerieContribuinteRepository serieContribuinteRepository,
            ServicoContribuinteRepository servicoContribuinteRepository) {
        this.urlGIF = urlGIF;
        this.restTemplate = restTemplate;
        this.contribuinteRepository = contribuinteRepository;
        this.servicoContribuinteApelidoRepository = servicoContribuinteApelidoRepository;
        this.serieContribuinteRepository = serieContribuinteRepository;
        this.servicoContribuinteRepository = servicoContribuinteRepository;
    }

    /**
     * The newest version of the program for the city, with the keys "version" and "download".
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getUltimaVersaoPrograma(String cidade) {
        return restTemplate.getForObject(urlGIF + "/versao?cidade={cidade}", Map.class, cidade);
    }

    public boolean autenticar(String usuario, String senha) {
        return autenticar(credenciaisUsuario(usuario, senha));
    }

    private static Map<String, String> credenciaisUsuario(String usuario, String senha) {
        Map<String, String> login = new HashMap<>();
        login.put("usuario", usuario);
        login.put("senha", senha);
        return login;
    }

    /**
     * The certificate is an A1 file (PKCS#12 or JKS) opened with senha, or, when alias is given,
     * the entry of the Windows store.
     */
    public boolean autenticarCertificadoDigital(String caminho, String senha, String alias) {
        try {
            return autenticar(credenciaisCertificado(caminho, senha, alias));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Certificado nao pode ser lido", e);
            return false;
        }
    }

    private boolean autenticar(Map<String, String> login) {
        try {
            restTemplate.postForObject(urlGIF + "/autenticar", login, Map.class);
            credenciais = login;
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Autenticacao recusada", e);
            return false;
        }
    }

    /**
     * Fetches the logged-in taxpayer's data and stores it: the taxpayer with senha (keeping the
     * printer chosen here), its series (never lowering a stored ultimoNumero) and its services with
     * their aliases (replacing the stored ones).
     */
    @SuppressWarnings("unchecked")
    public boolean carregaDadosUsuario(String senha, String caminhoCertificado, String alias) {
        try {
            List<Contribuinte> salvos = contribuinteRepository.findAll();
            Map<String, String> login;
            if ((caminhoCertificado != null && !caminhoCertificado.isEmpty()) || alias != null) {
                login = credenciaisCertificado(caminhoCertificado, senha, alias);
            } else if (credenciais != null) {
                login = credenciais;
            } else {
                login = credenciaisUsuario(salvos.get(0).getCnpjCpf(), senha);
            }
            Map<String, Object> dados = restTemplate.postForObject(urlGIF + "/dados", login, Map.class);

            Contribuinte contribuinte = mapper.convertValue(dados.get("contribuinte"), Contribuinte.class);
            contribuinte.setSenha(senha);
            if (!salvos.isEmpty()) {
                contribuinte.setId(salvos.get(0).getId());
                contribuinte.setImpressoraConfigurada(salvos.get(0).getImpressoraConfigurada());
            }
            contribuinteRepository.save(contribuinte);

            for (SerieContribuinte serie : mapper.convertValue(dados.get("series"), new TypeReference<List<SerieContribuinte>>() {})) {
                serieContribuinteRepository.findById(serie.getSerie())
                        .filter(salva -> salva.getUltimoNumero() > serie.getUltimoNumero())
                        .ifPresent(salva -> serie.setUltimoNumero(salva.getUltimoNumero()));
                serieContribuinteRepository.save(serie);
            }

            List<ServicoContribuinte> servicos = mapper.convertValue(dados.get("servicos"), new TypeReference<List<ServicoContribuinte>>() {});
            servicoContribuinteApelidoRepository.deleteAll();
            servicoContribuinteRepository.deleteAll();
            for (ServicoContribuinte servico : servicos) {
                for (ServicoContribuinteApelido apelido : servico.getLstApelidos()) {
                    apelido.setServico(servico);
                }
            }
            servicoContribuinteRepository.saveAll(servicos);
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Dados do contribuinte nao carregados", e);
            return false;
        }
    }

    /**
     * GET on the service; exibirErro is not shown here: errors always reach the caller as
     * exceptions, since the scheduler calls off the JavaFX thread.
     */
    public <T> T getAsObject(EMicroservico servico, String caminho, Class<T> tipo, boolean exibirErro) {
        try {
            return restTemplate.getForObject(urlGIF + servico.getCaminho() + caminho, tipo);
        } catch (HttpStatusCodeException e) {
            throw rejeicao(e);
        }
    }

    /**
     * POST of corpo as JSON; a rejection by the server throws with the server's reason ("Error:
     * ..."), a server that cannot be reached throws the client's own exception.
     */
    public <T> T postAsObject(EMicroservico servico, String caminho, Object corpo, Class<T> tipo, boolean exibirErro) {
        try {
            return restTemplate.postForObject(urlGIF + servico.getCaminho() + caminho, corpo, tipo);
        } catch (HttpStatusCodeException e) {
            throw rejeicao(e);
        }
    }

    private RuntimeException rejeicao(HttpStatusCodeException e) {
        String motivo = e.getResponseBodyAsString(StandardCharsets.UTF_8);
        return new IllegalStateException(motivo.isEmpty() ? e.getMessage() : motivo, e);
    }

    /**
     * The certificate and a signature made with its private key, from which the server takes the
     * taxpayer (the CNPJ/CPF after ':' in the subject's CN).
     */
    private Map<String, String> credenciaisCertificado(String caminho, String senha, String alias) throws Exception {
        KeyStore ks;
        char[] senhaChave = null;
        if (alias != null) {
            ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            ks.load(null, null);
        } else {
            senhaChave = senha.toCharArray();
            ks = KeyStore.getInstance(new File(caminho), senhaChave);
            for (String a : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(a)) {
                    alias = a;
                }
            }
        }
        String conteudo = String.valueOf(System.currentTimeMillis());
        Signature assinatura = Signature.getInstance("SHA256withRSA");
        assinatura.initSign((PrivateKey) ks.getKey(alias, senhaChave));
        assinatura.update(conteudo.getBytes(StandardCharsets.UTF_8));
        Map<String, String> login = new HashMap<>();
        login.put("certificado", Base64.getEncoder().encodeToString(ks.getCertificate(alias).getEncoded()));
        login.put("conteudo", conteudo);
        login.put("assinatura", Base64.getEncoder().encodeToString(assinatura.sign()));
        return login;
    }
}
