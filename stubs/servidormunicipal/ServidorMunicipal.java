/*
 * STAND-IN for the municipal server that the program reaches at url_gif, which cannot be had here.
 * A small HTTP server on this machine (loopback only) that reads its taxpayers, series, services
 * and program versions from dados.json beside this file, again at each request, and does the real
 * work of the calls the program makes: it checks user and password, or takes the taxpayer from the
 * CNPJ/CPF in the CN of a certificate whose key signed the request; it keeps the coupons it
 * accepts, rejects with a reason starting "Error" a coupon that repeats an accepted series and
 * number or whose items do not add up to its totals, and cancels only a coupon it holds accepted.
 * Start: mvn compile exec:java [-Dexec.args="PORT DATA_FILE"]; the port defaults to url_gif's.
 */
package servidormunicipal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ServidorMunicipal {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path arquivoDados;
    /** Accepted coupons by access key. */
    private final Map<String, Map> cupons = new ConcurrentHashMap<>();
    private final Set<String> cancelados = ConcurrentHashMap.newKeySet();

    private ServidorMunicipal(Path arquivoDados) {
        this.arquivoDados = arquivoDados;
    }

    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : portaDaUrlGif();
        Path dados = Paths.get(args.length > 1 ? args[1] : "stubs/servidormunicipal/dados.json");
        iniciar(porta, dados);
        System.out.println("Servidor municipal (stand-in) em http://localhost:" + porta + " com " + dados);
    }

    /** Starts on the port (0 takes a free one) and returns the running server. */
    public static HttpServer iniciar(int porta, Path arquivoDados) throws IOException {
        ServidorMunicipal servidor = new ServidorMunicipal(arquivoDados);
        servidor.lerDados();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/", servidor::atender);
        http.start();
        return http;
    }

    private static int portaDaUrlGif() throws IOException {
        Properties propriedades = new Properties();
        propriedades.load(ServidorMunicipal.class.getResourceAsStream("/application.properties"));
        return URI.create(propriedades.getProperty("url_gif")).getPort();
    }

    private Map lerDados() throws IOException {
        return JSON.readValue(arquivoDados.toFile(), Map.class);
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            Map<String, String> parametros = parametros(troca.getRequestURI().getRawQuery());
            Object resposta;
            if (caminho.equals("/versao")) {
                resposta = ((Map) lerDados().get("versoes")).get(parametros.get("cidade"));
                if (resposta == null) {
                    throw new Recusa(404, "Error: cidade desconhecida");
                }
            } else if (caminho.equals("/autenticar")) {
                resposta = contribuinte(corpo(troca)).get("contribuinte");
            } else if (caminho.equals("/dados")) {
                resposta = dados(contribuinte(corpo(troca)));
            } else if (caminho.equals("/nfse/emissao")) {
                resposta = emitir(corpo(troca));
            } else if (caminho.startsWith("/nfse/cancelar/")) {
                resposta = cancelar(caminho.substring("/nfse/cancelar/".length()), parametros.get("chaveAcesso"));
            } else {
                throw new Recusa(404, "Error: caminho desconhecido " + caminho);
            }
            responder(troca, 200, "application/json", JSON.writeValueAsBytes(resposta));
        } catch (Recusa recusa) {
            responder(troca, recusa.status, "text/plain; charset=UTF-8", recusa.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            responder(troca, 500, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The taxpayer entry of dados.json that the login names, or a refusal. */
    private Map contribuinte(Map login) throws Exception {
        String cnpjCertificado = login.get("certificado") != null ? cnpjDoCertificado(login) : null;
        for (Map entrada : (List<Map>) lerDados().get("contribuintes")) {
            Object cnpjCpf = ((Map) entrada.get("contribuinte")).get("cnpjCpf");
            boolean aceito = cnpjCertificado != null ? cnpjCertificado.equals(cnpjCpf)
                    : (entrada.get("usuario").equals(login.get("usuario")) || cnpjCpf.equals(login.get("usuario")))
                            && entrada.get("senha").equals(login.get("senha"));
            if (aceito) {
                return entrada;
            }
        }
        throw new Recusa(401, "Error: usuario, senha ou certificado nao aceitos");
    }

    /** Checks the certificate's dates and the signature made with its key; gives the CNPJ/CPF of its CN. */
    private String cnpjDoCertificado(Map login) throws Exception {
        X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) login.get("certificado"))));
        certificado.checkValidity();
        Signature assinatura = Signature.getInstance("SHA256withRSA");
        assinatura.initVerify(certificado.getPublicKey());
        assinatura.update(((String) login.get("conteudo")).getBytes(StandardCharsets.UTF_8));
        if (!assinatura.verify(Base64.getDecoder().decode((String) login.get("assinatura")))) {
            throw new Recusa(401, "Error: assinatura nao confere com o certificado");
        }
        for (Rdn rdn : new LdapName(certificado.getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN")) {
                String cn = rdn.getValue().toString();
                return cn.substring(cn.lastIndexOf(':') + 1);
            }
        }
        throw new Recusa(401, "Error: certificado sem CN");
    }

    /** The taxpayer, its series (each at least one above its highest accepted number) and services. */
    private Map dados(Map entrada) {
        String cnpjCpf = (String) ((Map) entrada.get("contribuinte")).get("cnpjCpf");
        List<Map> series = new ArrayList<>();
        for (Map serie : (List<Map>) entrada.get("series")) {
            long proximo = (long) valor(serie.get("ultimoNumero"));
            for (Map cupom : cupons.values()) {
                if (cnpjCpf.equals(prestador(cupom)) && serie.get("serie").equals(cupom.get("serie"))) {
                    proximo = Math.max(proximo, (long) valor(cupom.get("numero")) + 1);
                }
            }
            Map copia = new HashMap(serie);
            copia.put("ultimoNumero", proximo);
            series.add(copia);
        }
        Map resposta = new HashMap();
        resposta.put("contribuinte", entrada.get("contribuinte"));
        resposta.put("series", series);
        resposta.put("servicos", entrada.get("servicos"));
        return resposta;
    }

    private Map emitir(Map cupom) throws Exception {
        String chave = (String) cupom.get("chaveAcesso");
        if (!cupons.containsKey(chave)) {
            String cnpjCpf = prestador(cupom);
            boolean cadastrado = false;
            for (Map entrada : (List<Map>) lerDados().get("contribuintes")) {
                cadastrado |= ((Map) entrada.get("contribuinte")).get("cnpjCpf").equals(cnpjCpf);
            }
            if (!cadastrado) {
                throw new Recusa(400, "Error: prestador " + cnpjCpf + " nao cadastrado");
            }
            for (Map aceito : cupons.values()) {
                if (cnpjCpf.equals(prestador(aceito)) && cupom.get("serie").equals(aceito.get("serie"))
                        && valor(cupom.get("numero")) == valor(aceito.get("numero"))) {
                    throw new Recusa(400, "Error: ja existe cupom aceito da serie " + cupom.get("serie") + " com o numero " + cupom.get("numero"));
                }
            }
            double servico = 0;
            double aproximado = 0;
            for (Map item : (List<Map>) cupom.get("itens")) {
                servico += valor(item.get("valorServico"));
                aproximado += valor(item.get("valorAproxTributos"));
            }
            if (Math.abs(servico - valor(cupom.get("valorServico"))) > 0.005
                    || Math.abs(aproximado - valor(cupom.get("valorAproximadoTributo"))) > 0.005) {
                throw new Recusa(400, "Error: a soma dos itens nao confere com os totais do cupom");
            }
            cupons.put(chave, cupom);
        }
        return cupons.get(chave);
    }

    private boolean cancelar(String cnpjCpf, String chave) {
        Map cupom = cupons.get(chave);
        return cupom != null && cnpjCpf.equals(prestador(cupom)) && cancelados.add(chave);
    }

    private static String prestador(Map cupom) {
        return (String) ((Map) cupom.get("prestador")).get("cnpjCpfPrestador");
    }

    private static double valor(Object valor) {
        return Double.parseDouble(String.valueOf(valor));
    }

    private static Map corpo(HttpExchange troca) throws IOException {
        return JSON.readValue(troca.getRequestBody(), Map.class);
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> parametros = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] nomeValor = par.split("=", 2);
                parametros.put(URLDecoder.decode(nomeValor[0], StandardCharsets.UTF_8),
                        nomeValor.length > 1 ? URLDecoder.decode(nomeValor[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parametros;
    }

    private static void responder(HttpExchange troca, int status, String tipo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(status, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    private static class Recusa extends Exception {
        private final int status;

        Recusa(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }
}
