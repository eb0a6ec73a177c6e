/*
 * Periodically sends fiscal coupons still marked NAO_TRANSMITIDO to the NFSE microservice and
 * records the outcome on each coupon. sincronizar loads the pending coupons in series and number
 * order, builds a request map for each with montarJson and posts it. A non-null reply marks the
 * coupon APROVADO, while an exception whose message starts with "Error" marks it REPROVADO with
 * that message. montarJson reads the first Contribuinte row and all ServicoContribuinte rows to
 * pick the ISSQN exigibility and to decide whether rates, bases and ISS go out as zero. Coupons
 * left pending are picked up again on a later run.
 */
package br.com.landeza.emissorcfse.timer;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.model.ServicoContribuinte;
import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.CupomFiscalRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.util.EMicroservico;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SincronizacaoSchedule {

	@Autowired
	private CupomFiscalRepository cupomRepository;

	@Autowired
	private ServicoContribuinteRepository servicoRepository;

	/**
	 * Sent unchanged as codigoLocalTributacao in every request; the placeholder has no default
	 * value.
	 */
	@Value("${codigoLocalTributacao}")
	private String codigoLocalTributacao;

	@Value("${nomeLocalTributacao}")
	private String nomeLocalTributacao;

	@Autowired
	private DefaultRestClient restClient;

	@Autowired
	private ContribuinteRepository contribuinteRepository;

	/**
	 * fixedDelay counts the 10 seconds from the end of one run to the start of the next, so runs
	 * never overlap and a slow batch only pushes the next one back.
	 */
	@SuppressWarnings("rawtypes")
	@Scheduled(fixedDelay = 10000)
	private void sincronizar() {

		// Only NAO_TRANSMITIDO coupons are loaded, sorted by series and then number, so they are
		// sent in numbering order within each series.
		List<CupomFiscal> cupons = cupomRepository
				.findBySituacaoOrderBySerieAscNumeroAsc(ESituacaoCupom.NAO_TRANSMITIDO);
		for (CupomFiscal cupom : cupons) {
			HashMap cupomTransmitido = null;
			// montarJson runs outside the try, so any exception it throws, such as the one from an
			// empty Contribuinte table, ends the whole run rather than just this coupon, and the
			// remaining coupons wait for the next run.
			HashMap jsonCupom = montarJson(cupom);
			System.out.println(jsonCupom);
			try {
				// The coupon's enviarEmailTomador flag becomes the enviarEmail query parameter,
				// giving a path such as "/emissao?enviarEmail=true".
				cupomTransmitido = restClient.postAsObject(EMicroservico.NFSE,
						"/emissao?enviarEmail=" + cupom.isEnviarEmailTomador(), jsonCupom, HashMap.class, false);
				// A null reply changes nothing, so the coupon stays NAO_TRANSMITIDO and is sent
				// again on the next run.
				if (cupomTransmitido != null) {
					cupom.setSituacao(ESituacaoCupom.APROVADO);
					cupomRepository.save(cupom);
				}
			} catch (Exception e) {
				String mensagemErro;
				// Only messages starting with "Error" mark the coupon REPROVADO; any other
				// exception, with or without a message, is printed and leaves it pending for retry.
				if (e.getMessage() != null && e.getMessage().startsWith("Error")) {

					mensagemErro = e.getMessage();
					cupom.setSituacao(ESituacaoCupom.REPROVADO);
					cupom.setMotivoRejeicao(mensagemErro);
					cupomRepository.save(cupom);
				} else {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Builds the request body as nested raw maps: top-level coupon fields, a tomador map, an itens
	 * list with one map per item, and a prestador map. Monetary fields with no source here are
	 * sent as the literal string "0.00".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HashMap montarJson(CupomFiscal cupom) {

		// The first row returned by findAll is taken as the issuing taxpayer; with an empty table,
		// get(0) throws IndexOutOfBoundsException.
		Contribuinte contribuinte = contribuinteRepository.findAll().get(0);

		// Produces timestamps with milliseconds and a numeric zone offset such as -0300, using the
		// JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		String exigibilidade = "NORMAL";// default

		// Each item looks up its service code among all ServicoContribuinte rows, and the break
		// leaves only the inner loop, so the last item with a match decides. For example, if item
		// 1 matches a service with NORMAL and item 2 matches one with another value, the coupon
		// uses item 2's value. Items with no match change nothing, and if no item matches, NORMAL
		// stays.
		for (ItemCupomFiscal item : cupom.getItens()) {
			for (ServicoContribuinte servicoContribuinte : servicoRepository.findAll()) {
				if (item.getCodigoServico().equals(servicoContribuinte.getCodigoServico())) {
					exigibilidade = servicoContribuinte.getExigibilidadeISSQN();
					break;
				}
			}

		}

		// zerarBC is true for every value except the three listed, including a null taken from a
		// service row; NORMAL, for example, gives false and keeps the item's own rate, base and
		// ISS.
		boolean zerarBC = !"SUSPENSA_DECISAO_JUDICIAL".equals(exigibilidade)
				&& !"SUSPENSA_PROC_ADM".equals(exigibilidade) && !"NORMAL".equals(exigibilidade);

		HashMap jsonCupom = new HashMap();
		jsonCupom.put("codigoLocalTributacao", codigoLocalTributacao);
		jsonCupom.put("nomeLocalTributacao", nomeLocalTributacao);
		jsonCupom.put("chaveAcesso", cupom.getChaveAcesso());
		jsonCupom.put("dataEmissao", sdf.format(cupom.getDataEmissao()));
		jsonCupom.put("exigibilidadeISSQN", exigibilidade);
		jsonCupom.put("formaEmissao", "WEB_SERVICE");
		jsonCupom.put("formatoImpressao", "1");
		jsonCupom.put("modelo", "90");
		jsonCupom.put("numero", cupom.getNumero());
		jsonCupom.put("origemEmissao", "CUPOM");
		jsonCupom.put("responsabilidadeISS", "PRESTADOR");
		jsonCupom.put("serie", cupom.getSerie());
		jsonCupom.put("tipoCanhoto", "NENHUM");

		HashMap jsonTomador = new HashMap();
		jsonTomador.put("tomadorIdentificado", cupom.isTomadorIdentificado());
		// The tax id, name and e-mail are added only for an identified tomador; otherwise the map
		// carries just the false flag.
		if (cupom.isTomadorIdentificado() == true) {
			jsonTomador.put("cnpjCpfTomador", cupom.getCnpjCpfTomador());
			jsonTomador.put("nomeTomador", cupom.getNomeTomador());
			jsonTomador.put("emailTomador", cupom.getEmailTomador());
		}
		jsonCupom.put("tomador", jsonTomador);

		List itens = new ArrayList();
		for (ItemCupomFiscal item : cupom.getItens()) {
			HashMap jsonItem = new HashMap();
			// Rate, base and ISS are zeroed together for Simples Nacional taxpayers or when
			// zerarBC holds; otherwise the item's own values go out.
			if (contribuinte.isSimplesNacional() || zerarBC == true) {
				jsonItem.put("aliquota", "0.00");
			} else {
				jsonItem.put("aliquota", item.getAliquota());
			}
			jsonItem.put("codigoServico", item.getCodigoServico());
			jsonItem.put("descontoIncondicional", "0.00");
			jsonItem.put("descricaoPersonalizada", item.getDescricaoServico());
			jsonItem.put("descricaoOriginal", item.getDescricaoOriginal());
			jsonItem.put("lei116", item.getLei116());
			jsonItem.put("ordem", item.getOrdem());
			jsonItem.put("percentualAproxTributos", item.getPercentualAproximado());
			jsonItem.put("descontoIncondicional", "0.00");
			jsonItem.put("percentualCOFINS", "0.00");
			jsonItem.put("percentualCSLL", "0.00");
			jsonItem.put("percentualINSS", "0.00");
			jsonItem.put("percentualIR", "0.00");
			jsonItem.put("percentualPIS", "0.00");

			jsonItem.put("quantidade", item.getQuantidade());
			jsonItem.put("totalRetencoes", "0.00");
			jsonItem.put("unidade", item.getUnidade());
			jsonItem.put("valorAproxTributos", item.getValorAproximado());
			if (contribuinte.isSimplesNacional() || zerarBC == true) {
				jsonItem.put("valorBaseCalculo", "0.00");
			} else {
				jsonItem.put("valorBaseCalculo", item.getValorServico());
			}

			jsonItem.put("valorBaseCalculoCOFINS", "0.00");
			jsonItem.put("valorBaseCalculoCSLL", "0.00");
			jsonItem.put("valorBaseCalculoINSS", "0.00");
			jsonItem.put("valorBaseCalculoIR", "0.00");
			jsonItem.put("valorBaseCalculoPIS", "0.00");
			jsonItem.put("valorCOFINS", "0.00");
			jsonItem.put("valorCSLL", "0.00");
			jsonItem.put("valorDescontoIncondicional", "0.00");
			jsonItem.put("valorINSS", "0.00");
			jsonItem.put("valorIR", "0.00");
			if (contribuinte.isSimplesNacional() || zerarBC == true) {
				jsonItem.put("valorISS", "0.00");
			} else {
				jsonItem.put("valorISS", item.getValorISSQN());
			}

			jsonItem.put("valorPIS", "0.00");
			jsonItem.put("valorReducao", "0.00");
			jsonItem.put("valorServico", item.getValorServico());
			jsonItem.put("valorUnitario", item.getValorUnitario());

			// serviço 1101 (estacionamento): envia os dados de entrada, saída e placa
			if (item.getLei116().equals("1101")) {
				HashMap dadosSegmento = new HashMap();
				// Both dates use the full timestamp pattern, while the entry and exit times are
				// sent separately as stored on the item.
				dadosSegmento.put("dataEntrada", sdf.format(item.getDataEntradaEstacionamento()));
				dadosSegmento.put("dataSaida", sdf.format(item.getDataSaidaEstacionamento()));
				dadosSegmento.put("horaEntrada", item.getHoraEntradaEstacionamento());
				dadosSegmento.put("horaSaida", item.getHoraSaidaEstacionamento());
				dadosSegmento.put("placa", item.getPlacaEstacionamento());
				jsonItem.put("dadosSegmento", dadosSegmento);
			}

			itens.add(jsonItem);

		}
		jsonCupom.put("itens", itens);
		jsonCupom.put("valorAproximadoTributo", cupom.getValorAproximadoTributos());

		// The coupon-level base follows the same zeroing rule as each item's base.
		if (contribuinte.isSimplesNacional() || zerarBC == true) {
			jsonCupom.put("valorBaseCalculo", "0.00");
		} else {
			jsonCupom.put("valorBaseCalculo", cupom.getValorServico());
		}

		jsonCupom.put("valorCOFINS", "0.00");
		jsonCupom.put("valorCSLL", "0.00");
		jsonCupom.put("valorDescontoCondicional", "0.00");
		jsonCupom.put("valorDescontoIncondicional", "0.00");
		jsonCupom.put("valorINSS", "0.00");
		jsonCupom.put("valorIR", "0.00");
		// The total ISS follows the same zeroing rule as the items and the base.
		if (contribuinte.isSimplesNacional() || zerarBC == true) {
			jsonCupom.put("valorISS", "0.00");
		} else {
			jsonCupom.put("valorISS", cupom.getValorISSQN());
		}

		// Net value, service value and total all equal the coupon's service value, which matches
		// every discount, retention and reduction being sent as zero.
		jsonCupom.put("valorLiquido", cupom.getValorServico());
		jsonCupom.put("valorPIS", "0.00");
		jsonCupom.put("valorReducao", "0.00");
		jsonCupom.put("valorServico", cupom.getValorServico());
		jsonCupom.put("valorTotal", cupom.getValorServico());

		HashMap jsonPrestador = new HashMap();
		jsonPrestador.put("bairroPrestador", contribuinte.getBairro());
		jsonPrestador.put("cepPrestador", contribuinte.getCep());
		jsonPrestador.put("cnpjCpfPrestador", contribuinte.getCnpjCpf());
		jsonPrestador.put("codigoCidadePrestador", contribuinte.getCodigoCidade());
		jsonPrestador.put("codigoPaisPrestador", contribuinte.getCodigoPais());
		jsonPrestador.put("complementoPrestador", contribuinte.getComplemento());
		jsonPrestador.put("emailPrestador", contribuinte.getEmail());
		jsonPrestador.put("inscricaoEstadualPrestador", contribuinte.getInscricaoEstadual());
		jsonPrestador.put("inscricaoMunicipalPrestador", contribuinte.getInscricaoMunicipal());
		jsonPrestador.put("logradouroPrestador", contribuinte.getLogradouro());
		jsonPrestador.put("nomeCidadePrestador", contribuinte.getNomeCidade());
		jsonPrestador.put("nomeFantasiaPrestador", contribuinte.getNomeFantasia());
		jsonPrestador.put("nomePaisPrestador", contribuinte.getNomePais());
		jsonPrestador.put("nomePrestador", contribuinte.getNome());
		jsonPrestador.put("numeroLogradouroPrestador", contribuinte.getNumeroLogradouro());
		// The collection regime is always VARIAVEL; only the tax regime depends on the Simples
		// Nacional flag.
		jsonPrestador.put("regimeRecolhimento", "VARIAVEL");
		if (contribuinte.isSimplesNacional()) {
			jsonPrestador.put("regimeTributario", "SIMPLES_NACIONAL");
		} else {
			jsonPrestador.put("regimeTributario", "GERAL");

		}
		jsonPrestador.put("sitePrestador", contribuinte.getSite());
		jsonPrestador.put("telefonePrestador", contribuinte.getTelefone());
		jsonPrestador.put("telefoneSecundariaPrestador", contribuinte.getTelefoneSecundario());
		jsonPrestador.put("ufPrestador", contribuinte.getUf());
		jsonCupom.put("prestador", jsonPrestador);

		return jsonCupom;
	}

}
