/*
 * Persistent record of a service fiscal coupon, keyed by its access key. It holds the taker's
 * data, the totals, a rejection reason and the transmission state, and it owns its items. The item
 * list is mapped by ItemCupomFiscal.cupomFiscal, so each item must point back to this coupon for
 * the link to be stored. Persistence operations cascade to the items, which are loaded together
 * with the coupon. The FMT getters turn raw fields into display strings through FormatUtil.
 */
package br.com.landeza.emissorcfse.model;

import br.com.landeza.emissorcfse.util.FormatUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class CupomFiscal implements Serializable {
  
  /**
   * Primary key with no generated value, so it must be set before the coupon is saved.
   */
  @Id
  @Column(length = 39)
  private String chaveAcesso;
  @Column(length = 5)
  private String serie;
  private long numero;
  /**
   * Only the date part is stored; the time of issue is kept apart in horaEmissao as text of up to
   * 5 characters.
   */
  @Temporal(TemporalType.DATE)
  private Date dataEmissao;
  @Column(length = 5)
  private String horaEmissao;
  /**
   * Also mapped as a date only, so any time of day set here is not kept.
   */
  @Temporal(TemporalType.DATE)  
  private Date dataRegistro;
  private boolean tomadorIdentificado;
  @Column(length = 14)
  private String cnpjCpfTomador;
  @Column(length = 500)
  private String nomeTomador;
  @Column(length = 60)
  private String emailTomador;
  private boolean enviarEmailTomador;
  private double valorServico;
  private double valorISSQN;
  private double valorAproximadoTributos;
  @Column(length = 500)
  private String motivoRejeicao;
  @Column(length = 30)
  private ESituacaoCupom situacao;
  /**
   * EAGER fetch loads every item whenever a coupon is read, and CascadeType.ALL saves or removes
   * items along with the coupon.
   */
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "cupomFiscal")
  private List<ItemCupomFiscal> itens;

  public String getChaveAcesso() {
    return chaveAcesso;
  }

  public void setChaveAcesso(String chaveAcesso) {
    this.chaveAcesso = chaveAcesso;
  }

  public String getSerie() {
    return serie;
  }

  public void setSerie(String serie) {
    this.serie = serie;
  }

  public long getNumero() {
    return numero;
  }

  public void setNumero(long numero) {
    this.numero = numero;
  }

  public Date getDataEmissao() {
    return dataEmissao;
  }

  public void setDataEmissao(Date dataEmissao) {
    this.dataEmissao = dataEmissao;
  }

  public Date getDataRegistro() {
    return dataRegistro;
  }

  public void setDataRegistro(Date dataRegistro) {
    this.dataRegistro = dataRegistro;
  }

  public boolean isTomadorIdentificado() {
    return tomadorIdentificado;
  }

  public void setTomadorIdentificado(boolean tomadorIdentificado) {
    this.tomadorIdentificado = tomadorIdentificado;
  }

  public String getCnpjCpfTomador() {
    return cnpjCpfTomador;
  }

  public void setCnpjCpfTomador(String cnpjCpfTomador) {
    this.cnpjCpfTomador = cnpjCpfTomador;
  }

  public String getNomeTomador() {
    return nomeTomador;
  }

  public void setNomeTomador(String nomeTomador) {
    this.nomeTomador = nomeTomador;
  }

  public String getEmailTomador() {
    return emailTomador;
  }

  public void setEmailTomador(String emailTomador) {
    this.emailTomador = emailTomador;
  }

  public boolean isEnviarEmailTomador() {
    return enviarEmailTomador;
  }

  public void setEnviarEmailTomador(boolean enviarEmailTomador) {
    this.enviarEmailTomador = enviarEmailTomador;
  }

  public double getValorServico() {
    return valorServico;
  }

  public void setValorServico(double valorServico) {
    this.valorServico = valorServico;
  }

  public double getValorISSQN() {
    return valorISSQN;
  }

  public void setValorISSQN(double valorISSQN) {
    this.valorISSQN = valorISSQN;
  }

  public double getValorAproximadoTributos() {
    return valorAproximadoTributos;
  }

  public void setValorAproximadoTributos(double valorAproximadoTributos) {
    this.valorAproximadoTributos = valorAproximadoTributos;
  }

  /**
   * Creates and keeps an empty list on first access, so callers can add items without a null check
   * and later reads see the same list.
   */
  public List<ItemCupomFiscal> getItens() {
    if (itens == null) {
      itens = new ArrayList<>();
    }
    return itens;
  }

  public void setItens(List<ItemCupomFiscal> itens) {
    this.itens = itens;
  }

  public ESituacaoCupom getSituacao() {
    return situacao;
  }

  public void setSituacao(ESituacaoCupom situacao) {
    this.situacao = situacao;
  }
  
  /**
   * Always two decimal places, as are the ISSQN total and the item values.
   */
  public String getValorServicoFMT() {
    return FormatUtil.formatDouble(valorServico, 2);
  }
  
  public String getValorISSQNFMT() {
    return FormatUtil.formatDouble(valorISSQN, 2);
  }

  /**
   * Formatting of the raw digits is left entirely to FormatUtil.formatCnpjCpf.
   */
  public String getCnpjCpfFMT() {
    return FormatUtil.formatCnpjCpf(cnpjCpfTomador);
  }

  /**
   * Maps each state to a display label; a null state gives an empty string, and so would any
   * constant missing from the switch.
   */
  public String getSituacaoFMT() {
    if (null != situacao) {
      switch (situacao) {
        case APROVADO:
          return "Enviado";
        case CANCELADO:
          return "Cancelado";
        case NAO_TRANSMITIDO:
          return "Não enviado";
        case REPROVADO:
          return "Rejeitado";
      }
    }
    return "";
  }
  
  public String getDataEmissaoFMT() {
    return FormatUtil.formatDate(dataEmissao);
  }

  public String getMotivoRejeicao() {
    return motivoRejeicao;
  }

  public void setMotivoRejeicao(String motivoRejeicao) {
    this.motivoRejeicao = motivoRejeicao;
  }

  public String getHoraEmissao() {
    return horaEmissao;
  }

  public void setHoraEmissao(String horaEmissao) {
    this.horaEmissao = horaEmissao;
  }
  
}
