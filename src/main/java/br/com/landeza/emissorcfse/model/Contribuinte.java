/*
 * Persistent record of the logged-in taxpayer, as the municipal server sends it, plus the password
 * used at login and the printer chosen on this machine.
 */
package br.com.landeza.emissorcfse.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Persistent JPA entity, and the target of the Jackson conversion in
 * DefaultRestClient.carregaDadosUsuario, which maps the server's "contribuinte" object onto these
 * fields by property name; properties the server sends without a matching field are ignored, and
 * fields it leaves out stay null, or false for simplesNacional.
 */
@Entity
public class Contribuinte implements Serializable {

  /**
   * Generated when a row is first inserted; carregaDadosUsuario copies the id of the first stored
   * row onto each new download, so save updates that row instead of adding another.
   */
  @Id
  @GeneratedValue
  private Long id;
  private String nome;
  private String nomeFantasia;
  /**
   * Used as the login user when carregaDadosUsuario has no certificate and no credentials accepted
   * in this run; in the controller test it is "12345678901" and shows up in the access key padded
   * with zeros to 14 digits.
   */
  private String cnpjCpf;
  private String inscricaoMunicipal;
  private String inscricaoEstadual;
  private String logradouro;
  private String numeroLogradouro;
  private String complemento;
  private String bairro;
  private String cep;
  private String codigoCidade;
  private String nomeCidade;
  private String uf;
  private String codigoPais;
  private String nomePais;
  /**
   * Held as a number, so any formatting the server sends must convert to a Long or the whole
   * conversion fails and carregaDadosUsuario returns false.
   */
  private Long telefone;
  private Long telefoneSecundario;
  private String email;
  private String site;
  /**
   * Never taken from the server: carregaDadosUsuario overwrites it on every load with the password
   * it was called with, and that stored value is what a later login by CNPJ/CPF relies on.
   */
  private String senha;
  /**
   * Primitive, so a missing value reads as false rather than null.
   */
  private boolean simplesNacional;
  /**
   * Also not sent by the server; carregaDadosUsuario carries it over from the stored row, so
   * refreshing the taxpayer's data keeps the printer chosen on this machine.
   */
  private String impressoraConfigurada;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getNome() {
    return nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public String getNomeFantasia() {
    return nomeFantasia;
  }

  public void setNomeFantasia(String nomeFantasia) {
    this.nomeFantasia = nomeFantasia;
  }

  public String getCnpjCpf() {
    return cnpjCpf;
  }

  public void setCnpjCpf(String cnpjCpf) {
    this.cnpjCpf = cnpjCpf;
  }

  public String getInscricaoMunicipal() {
    return inscricaoMunicipal;
  }

  public void setInscricaoMunicipal(String inscricaoMunicipal) {
    this.inscricaoMunicipal = inscricaoMunicipal;
  }

  public String getInscricaoEstadual() {
    return inscricaoEstadual;
  }

  public void setInscricaoEstadual(String inscricaoEstadual) {
    this.inscricaoEstadual = inscricaoEstadual;
  }

  public String getLogradouro() {
    return logradouro;
  }

  public void setLogradouro(String logradouro) {
    this.logradouro = logradouro;
  }

  public String getNumeroLogradouro() {
    return numeroLogradouro;
  }

  public void setNumeroLogradouro(String numeroLogradouro) {
    this.numeroLogradouro = numeroLogradouro;
  }

  public String getComplemento() {
    return complemento;
  }

  public void setComplemento(String complemento) {
    this.complemento = complemento;
  }

  public String getBairro() {
    return bairro;
  }

  public void setBairro(String bairro) {
    this.bairro = bairro;
  }

  public String getCep() {
    return cep;
  }

  public void setCep(String cep) {
    this.cep = cep;
  }

  public String getCodigoCidade() {
    return codigoCidade;
  }

  public void setCodigoCidade(String codigoCidade) {
    this.codigoCidade = codigoCidade;
  }

  public String getNomeCidade() {
    return nomeCidade;
  }

  public void setNomeCidade(String nomeCidade) {
    this.nomeCidade = nomeCidade;
  }

  public String getUf() {
    return uf;
  }

  public void setUf(String uf) {
    this.uf = uf;
  }

  public String getCodigoPais() {
    return codigoPais;
  }

  public void setCodigoPais(String codigoPais) {
    this.codigoPais = codigoPais;
  }

  public String getNomePais() {
    return nomePais;
  }

  public void setNomePais(String nomePais) {
    this.nomePais = nomePais;
  }

  public Long getTelefone() {
    return telefone;
  }

  public void setTelefone(Long telefone) {
    this.telefone = telefone;
  }

  public Long getTelefoneSecundario() {
    return telefoneSecundario;
  }

  public void setTelefoneSecundario(Long telefoneSecundario) {
    this.telefoneSecundario = telefoneSecundario;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getSite() {
    return site;
  }

  public void setSite(String site) {
    this.site = site;
  }

  public String getSenha() {
    return senha;
  }

  public void setSenha(String senha) {
    this.senha = senha;
  }

  public boolean isSimplesNacional() {
    return simplesNacional;
  }

  public void setSimplesNacional(boolean simplesNacional) {
    this.simplesNacional = simplesNacional;
  }

  public String getImpressoraConfigurada() {
    return impressoraConfigurada;
  }

  public void setImpressoraConfigurada(String impressoraConfigurada) {
    this.impressoraConfigurada = impressoraConfigurada;
  }

}
