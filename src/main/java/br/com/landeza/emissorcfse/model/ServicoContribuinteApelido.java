/*
 * Another description (alias) under which a service of the taxpayer is offered on the issue
 * screen; owned by ServicoContribuinte.lstApelidos.
 */
package br.com.landeza.emissorcfse.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class ServicoContribuinteApelido implements Serializable {

    @Id
    @GeneratedValue
    private Long id;
    @Column(length = 500)
    private String descricao;
    @ManyToOne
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
