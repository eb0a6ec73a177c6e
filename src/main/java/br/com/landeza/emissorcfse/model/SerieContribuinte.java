/*
 * A coupon series of the taxpayer, keyed by its code; ultimoNumero is the number the issue screen
 * offers for the next coupon of the series.
 */
package br.com.landeza.emissorcfse.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class SerieContribuinte implements Serializable {

  @Id
  @Column(length = 5)
  private String serie;
  private long ultimoNumero;

  public String getSerie() {
    return serie;
  }

  public void setSerie(String serie) {
    this.serie = serie;
  }

  public long getUltimoNumero() {
    return ultimoNumero;
  }

  public void setUltimoNumero(long ultimoNumero) {
    this.ultimoNumero = ultimoNumero;
  }

}
