/*
 * Makes the FXMLLoaders of the screens, taking each controller from the Spring context so that the
 * @Component controllers get their @Autowired and @Value fields.
 */
package br.com.landeza.emissorcfse.util;

import java.net.URL;

import javafx.fxml.FXMLLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class FXMLLoaderService {

    @Autowired
    private ApplicationContext applicationContext;

    public FXMLLoader getLoader(URL url) {
        FXMLLoader loader = new FXMLLoader(url);
        loader.setControllerFactory(applicationContext::getBean);
        return loader;
    }
}
