/*
 * Services of the municipal server that DefaultRestClient calls, each under its own path below
 * url_gif.
 */
package br.com.landeza.emissorcfse.util;

public enum EMicroservico {
    NFSE("/nfse");

    private final String caminho;

    EMicroservico(String caminho) {
        this.caminho = caminho;
    }

    public String getCaminho() {
        return caminho;
    }
}
