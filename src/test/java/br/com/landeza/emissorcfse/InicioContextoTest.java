/*
 * The program's Spring context as Inicio.init starts it, on an in-memory database.
 */
package br.com.landeza.emissorcfse;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.landeza.emissorcfse.repository.CupomFiscalRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;
import br.com.landeza.emissorcfse.timer.SincronizacaoSchedule;
import br.com.landeza.emissorcfse.util.FXMLLoaderService;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Swaps the database for an H2 in-memory one named for this class and points url_gif at a local
 * address, so the context starts without the municipal server and without sharing data with other
 * test classes.
 */
@SpringBootTest(classes = Inicio.class, properties = {"spring.datasource.url=jdbc:h2:mem:contexto", "url_gif=http://localhost:1"})
class InicioContextoTest {

    @Autowired
    private CupomFiscalRepository cupomFiscalRepository;
    @Autowired
    private DefaultRestClient restClient;
    @Autowired
    private SincronizacaoSchedule sincronizacaoSchedule;
    @Autowired
    private FXMLLoaderService fxmlLoaderService;

    // Only checks that the context wires the client, the scheduler, the loader service and the
    // repository together.
    @Test
    void contextoSobeComRepositoriosClienteEAgendador() {
        assertNotNull(restClient);
        assertNotNull(sincronizacaoSchedule);
        assertNotNull(fxmlLoaderService);
        // Runs the seven-argument query from the epoch to now with a 0 to 99999999 range; an empty
        // list still passes, so this shows the query is valid against the schema, not that it
        // finds anything.
        assertNotNull(cupomFiscalRepository.findAll(new Date(0), new Date(), null, null, null, 0L, 99999999L));
    }
}
