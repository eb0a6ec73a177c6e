/*
 * Transmission states of a coupon; CupomFiscal.getSituacaoFMT gives each one a label.
 */
package br.com.landeza.emissorcfse.model;

public enum ESituacaoCupom {
  NAO_TRANSMITIDO,
  APROVADO, // enviado para o servidor
  REPROVADO, // enviado para o servidor, mas rejeitado
  CANCELADO,
}
