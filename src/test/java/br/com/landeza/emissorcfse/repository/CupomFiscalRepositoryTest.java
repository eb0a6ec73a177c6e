/*
 * The consult query of ConsultaCupomController, with each of its filters.
 */
package br.com.landeza.emissorcfse.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.landeza.emissorcfse.Inicio;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * url_gif names a local port where no server is started. No test in this class makes a REST call.
 */
@SpringBootTest(classes = Inicio.class, properties = {"spring.datasource.url=jdbc:h2:mem:contexto", "url_gif=http://localhost:1"})
class CupomFiscalRepositoryTest {

    @Autowired
    private CupomFiscalRepository repository;

    @Test
    void filtrosDaConsulta() {
        // Three coupons, numbered 1 to 3, on days 1, 5 and 10. Only the first two have a taxpayer,
        // and the third has none.
        repository.deleteAll();
        repository.save(cupom(1, 1, ESituacaoCupom.NAO_TRANSMITIDO, "12345678909", "Maria Souza"));
        repository.save(cupom(2, 5, ESituacaoCupom.APROVADO, "12345678000195", "Oficina Alfa"));
        repository.save(cupom(3, 10, ESituacaoCupom.REPROVADO, null, null));

        // Without filters, over days 1 to 10 and numbers 1 to 99, all three come back in number
        // order.
        assertEquals(List.of(1L, 2L, 3L), numeros(null, null, null, 1, 10, 1, 99));
        assertEquals(List.of(2L), numeros(ESituacaoCupom.APROVADO, null, null, 1, 10, 1, 99));
        // The CNPJ/CPF filter matches part of the number. "123456789" fits 12345678909 but not
        // 12345678000195, while "12345678" on the next line fits both, and the empty name there
        // does not filter.
        assertEquals(List.of(1L), numeros(null, "123456789", null, 1, 10, 1, 99));
        assertEquals(List.of(1L, 2L), numeros(null, "12345678", "", 1, 10, 1, 99));
        // The name filter ignores case: "SOUZA" finds "Maria Souza".
        assertEquals(List.of(1L), numeros(null, "", "SOUZA", 1, 10, 1, 99));
        // The number range includes both ends, 2 and 3.
        assertEquals(List.of(2L, 3L), numeros(null, null, null, 1, 10, 2, 3));
        // The date range includes its last day: day 5 and the final date are the same start-of-day
        // instant.
        assertEquals(List.of(1L, 2L), numeros(null, null, null, 1, 5, 1, 99));
        assertEquals(List.of(), numeros(null, null, null, 2, 4, 1, 99));
    }

    private List<Long> numeros(ESituacaoCupom situacao, String cnpjCpf, String nome, int diaInicial, int diaFinal,
            long numeroInicial, long numeroFinal) {
        return repository.findAll(dia(diaInicial), dia(diaFinal), situacao, cnpjCpf, nome, numeroInicial, numeroFinal)
                .stream().map(CupomFiscal::getNumero).collect(Collectors.toList());
    }

    /** As the controller makes them: the start of the day. */
    private static Date dia(int dia) {
        return Date.from(LocalDate.of(2026, 3, dia).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    // The taker counts as identified only when a CNPJ/CPF is given.
    private static CupomFiscal cupom(long numero, int dia, ESituacaoCupom situacao, String cnpjCpf, String nome) {
        CupomFiscal cupom = new CupomFiscal();
        cupom.setChaveAcesso("chave" + numero);
        cupom.setSerie("1");
        cupom.setNumero(numero);
        cupom.setDataEmissao(dia(dia));
        cupom.setSituacao(situacao);
        cupom.setTomadorIdentificado(cnpjCpf != null);
        cupom.setCnpjCpfTomador(cnpjCpf);
        cupom.setNomeTomador(nome);
        return cupom;
    }
}
