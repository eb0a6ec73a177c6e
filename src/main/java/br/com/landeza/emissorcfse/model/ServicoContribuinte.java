/*
 * JPA entity for one of a taxpayer's services, keyed by its service code. It holds the
 * description, rate, CNAE, a lei116 code of up to four characters, the approximate tax percentage,
 * the ISSQN exigibility and a list of aliases. The alias list is mapped through the alias entity's
 * servico field, loaded eagerly, and every persistence operation cascades to it. The two FMT
 * getters build display strings from stored fields through FormatUtil.
 */
package br.com.landeza.emissorcfse.model;

import br.com.landeza.emissorcfse.util.FormatUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class ServicoContribuinte implements Serializable {

    /**
     * Primary key supplied by the caller, since no generation strategy is declared; required and
     * at most 20 characters.
     */
    @Id
    @Column(length = 20, nullable = false)
    private String codigoServico;
    @Column(length = 500, nullable = false)
    private String descricaoServico;
    private double aliquota;
    @Column(length = 20)
    private String cnae;
    @Column(length = 4)
    private String lei116;
    private double percentualAproxTributos;
    /**
     * Inverse side of the relation: the alias's servico field owns it, so an alias added to this
     * list is linked in the database only if its servico also points to this entity.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "servico")
    private List<ServicoContribuinteApelido> lstApelidos;
    @Column(length = 50, nullable = false)
    private String exigibilidadeISSQN;

    public String getCodigoServico() {
        return codigoServico;
    }

    public void setCodigoServico(String codigoServico) {
        this.codigoServico = codigoServico;
    }

    public String getDescricaoServico() {
        return descricaoServico;
    }

    public void setDescricaoServico(String descricaoServico) {
        this.descricaoServico = descricaoServico;
    }

    public double getAliquota() {
        return aliquota;
    }

    public void setAliquota(double aliquota) {
        this.aliquota = aliquota;
    }

    public String getCnae() {
        return cnae;
    }

    public void setCnae(String cnae) {
        this.cnae = cnae;
    }

    public String getLei116() {
        return lei116;
    }

    public void setLei116(String lei116) {
        this.lei116 = lei116;
    }

    public double getPercentualAproxTributos() {
        return percentualAproxTributos;
    }

    public void setPercentualAproxTributos(double percentualAproxTributos) {
        this.percentualAproxTributos = percentualAproxTributos;
    }

    /**
     * Creates and keeps an empty list when the field is unset, so callers can add aliases without
     * a null check.
     */
    public List<ServicoContribuinteApelido> getLstApelidos() {
        if (lstApelidos == null) {
            lstApelidos = new ArrayList<>();
        }
        return lstApelidos;
    }

    public void setLstApelidos(List<ServicoContribuinteApelido> lstApelidos) {
        this.lstApelidos = lstApelidos;
    }

    public String getExigibilidadeISSQN() {
        return exigibilidadeISSQN;
    }

    public void setExigibilidadeISSQN(String exigibilidadeISSQN) {
        this.exigibilidadeISSQN = exigibilidadeISSQN;
    }

    /**
     * Derived on each call, not stored: the lei116 code passed through FormatUtil.formatLei116.
     */
    public String getLei116FMT() {
        return FormatUtil.formatLei116(lei116);
    }

    /**
     * Rate rendered with two decimal places by FormatUtil.formatDouble.
     */
    public String getAliquotaFMT() {
        return FormatUtil.formatDouble(aliquota, 2);
    }

}
