/*
 * Spring Data repository giving CRUD access to Contribuinte rows by Long id.
 */
package br.com.landeza.emissorcfse.repository;

import br.com.landeza.emissorcfse.model.Contribuinte;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContribuinteRepository extends JpaRepository<Contribuinte, Long> {


}
