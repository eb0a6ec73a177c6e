/*
 * Spring Data repository for CupomFiscal rows keyed by a String id, adding a filtered search and a
 * lookup by situation, both sorted by series and then number.
 */
package br.com.landeza.emissorcfse.repository;

import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CupomFiscalRepository extends JpaRepository<CupomFiscal, String> {

	/**
	 * Date and number ranges are inclusive bounds and, unlike the other filters, have no null
	 * guard. A null situacao, or a null or empty tomador filter, matches every row. The tax id
	 * matches as a prefix and the name as a case-insensitive substring.
	 */
	@Query(value = "SELECT c "
			+ "from CupomFiscal c "
			+ " where c.dataEmissao between :dataInicial and :dataFinal "
			+ "     and (:situacao is null or :situacao = c.situacao) "
			+ "     and (:cnpjCpfTomador is null or :cnpjCpfTomador = '' or " 
			+ " c.cnpjCpfTomador like CONCAT(:cnpjCpfTomador,'%')) "
			+ "    and c.numero between :numeroInicial and :numeroFinal "
			+ "     and (:nomeTomador is null or :nomeTomador = '' or " 
			+ " LOWER(c.nomeTomador) like LOWER(CONCAT('%',:nomeTomador,'%'))) "
			+ "order by c.serie, c.numero ")
	public List<CupomFiscal> findAll(@Param("dataInicial") Date dataInicial, @Param("dataFinal") Date dataFinal,
			@Param("situacao") ESituacaoCupom esituacao, @Param("cnpjCpfTomador") String cnpjCpfTomador,
			@Param("nomeTomador") String nomeTomador, @Param("numeroInicial") Long numeroInicial,
			@Param("numeroFinal") Long numeroFinal);

	/**
	 * Derived query with an exact match on situacao, ordered by serie and then numero ascending.
	 */
	public List<CupomFiscal> findBySituacaoOrderBySerieAscNumeroAsc(@Param("situacao") ESituacaoCupom esituacao);

}
