/*
 * Spring Data repository over ServicoContribuinte rows by Long id; its findAll feeds the
 * scheduler's exigibility lookup.
 */
package br.com.landeza.emissorcfse.repository;

import br.com.landeza.emissorcfse.model.ServicoContribuinte;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServicoContribuinteRepository extends JpaRepository<ServicoContribuinte, Long> {

}
