/*
 * Pairs a description text with a ServicoContribuinte as a plain mutable holder, exposing each
 * through a getter and setter with no checks.
 */
package br.com.landeza.emissorcfse.util;

import br.com.landeza.emissorcfse.model.ServicoContribuinte;

public class ServicoDescricaoDTO {
	private String descricao;
	private ServicoContribuinte servico;
	
	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public ServicoContribuinte getServico() {
		return servico;
	}

	public void setServico(ServicoContribuinte servico) {
		this.servico = servico;
	}
	
}
