/*
 * Builds the HTTP client setup: a RestTemplate that reads and writes strings as UTF-8 and can map
 * JSON, and a DefaultRestClient on top of it. The client gets the server URL from configuration
 * and the four repositories injected here.
 */
package br.com.landeza.emissorcfse.config;

import br.com.landeza.emissorcfse.repository.ContribuinteRepository;
import br.com.landeza.emissorcfse.repository.SerieContribuinteRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteApelidoRepository;
import br.com.landeza.emissorcfse.repository.ServicoContribuinteRepository;
import br.com.landeza.emissorcfse.rest.DefaultRestClient;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
public class DefaultConfig {

	@Value("${url_gif}")
	private String urlGIF;

	@Autowired
	private ContribuinteRepository contribuinteRepository;

	@Autowired
	private ServicoContribuinteRepository servicoContribuinteRepository;

	@Autowired
	private SerieContribuinteRepository serieContribuinteRepository;

	@Autowired
	private ServicoContribuinteApelidoRepository servicoContribuinteApelidoRepository;

	@Bean
	public RestTemplate restTemplate() {
		RestTemplate result = new RestTemplate();
		StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter(StandardCharsets.UTF_8);
		// Also advertises the supported charsets in the Accept-Charset header when writing
		// strings.
		stringHttpMessageConverter.setWriteAcceptCharset(true);
		// Converters are tried in list order, so the default string converter is replaced at the
		// same index rather than appended, keeping its priority. The loop stops at the first match
		// because the list has just changed.
		for (int i = 0; i < result.getMessageConverters().size(); i++) {
			if (result.getMessageConverters().get(i) instanceof StringHttpMessageConverter) {
				result.getMessageConverters().remove(i);
				result.getMessageConverters().add(i, stringHttpMessageConverter);
				break;
			}
		}
		// Appended after the default converters, so any earlier converter that accepts the type is
		// tried first.
		result.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		return result;
	}

	@Bean
	public DefaultRestClient restClient() {
		// Inside a @Configuration class, calling restTemplate() returns the container's single
		// RestTemplate bean, not a new one, so the client shares that bean.
		DefaultRestClient restClient = new DefaultRestClient(urlGIF, restTemplate(), contribuinteRepository,
				servicoContribuinteApelidoRepository, serieContribuinteRepository, servicoContribuinteRepository);
		return restClient;
	}

}
