/*
 * Spring Data repository giving CRUD access to ServicoContribuinteApelido rows keyed by a Long id.
 */
package br.com.landeza.emissorcfse.repository;

import br.com.landeza.emissorcfse.model.ServicoContribuinteApelido;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServicoContribuinteApelidoRepository extends JpaRepository<ServicoContribuinteApelido, Long>{

}
