/*
 * Spring Data repository giving CRUD access to SerieContribuinte rows keyed by a String id.
 */
package br.com.landeza.emissorcfse.repository;

import br.com.landeza.emissorcfse.model.SerieContribuinte;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SerieContribuinteRepository extends JpaRepository<SerieContribuinte, String>{

}
