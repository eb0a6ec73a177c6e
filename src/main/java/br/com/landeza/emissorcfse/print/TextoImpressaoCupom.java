/*
 * Builds the plain-text body of a service receipt in 41-character lines for a text printer.
 * createImage appends the header, receipt details, customer, items, totals and contingency footer
 * to one StringBuilder, in that order, and getTexto returns the result. Calling createImage again
 * appends a second copy. Item layout depends on shared state: createItens sets tamanhoServico
 * before calcLinhasServico uses it to split each item's description into lines. Those lines are
 * stored on the items themselves.
 */
package br.com.landeza.emissorcfse.print;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.util.DateUtil;
import br.com.landeza.emissorcfse.util.FormatUtil;

import java.util.ArrayList;

public class TextoImpressaoCupom {

    private final CupomFiscal cupomFiscal;
    private final String nomeMunicipio;
    private final String urlMunicipio;
    private final Contribuinte contribuinte;
    /**
     * Every layout calculation uses this width. At 41, the formatted access key (width 44 or more)
     * and the quantity, unit and price columns (width 52 or more) are never printed.
     */
    private final int width;
    private StringBuilder texto;

    /**
     * Width of the description column, set in createItens and read by calcLinhasServico.
     */
    private int tamanhoServico;

    public TextoImpressaoCupom(CupomFiscal cupomFiscal, String nomeMunicipio, String urlMunicipio, Contribuinte contribuinte) {
        this.cupomFiscal = cupomFiscal;
        this.nomeMunicipio = nomeMunicipio;
        this.urlMunicipio = urlMunicipio;
        this.contribuinte = contribuinte;
        this.width = 41;

        this.texto = new StringBuilder();
    }

    public void createImage() {
        createCabecalho();
        createDetalheCupom();
        createTomador();
        createItens();
        createTotais();
        createRodape();
    }

    private void createCabecalho() {

        linhaSeparadora();
        escreveCentralizado(nomeMunicipio);
        escreveCentralizado(contribuinte.getNome().toUpperCase());
        escreveCentralizado("CNPJ: " + FormatUtil.formatCnpjCpf(contribuinte.getCnpjCpf()));
        escreveCentralizado("Inscricao Municipal: " + contribuinte.getInscricaoMunicipal());
        linhaSeparadora();
        escreveCentralizado("Cupom Fiscal de Servico eletronico (CFS-e)");
    }

    private void createDetalheCupom() {
        linhaSeparadora();
        escreveCentralizado("CFS-e nr: " + cupomFiscal.getNumero() + "    Serie: " + cupomFiscal.getSerie());
        escreveCentralizado("Data de Emissao: " + DateUtil.getDateForString(cupomFiscal.getDataEmissao()) + " " + cupomFiscal.getHoraEmissao());
        
        escreveCentralizado("Consulta pela Chave de Acesso em:");
        escreveCentralizado(urlMunicipio + "/site");
        escreveCentralizado("CHAVE DE ACESSO");
        
        if (width >= 44) {
            escreveCentralizado(FormatUtil.formatCnpjCpf(cupomFiscal.getChaveAcesso()));
        } else {
           escreveCentralizado(cupomFiscal.getChaveAcesso());
        }
        
    }

    private void createTomador() {
        linhaSeparadora();
        escreveCentralizado("TOMADOR DE SERVICO");

        // An identified customer shows a formatted CNPJ or CPF, plus the name only when it is
        // non-empty.
        if (cupomFiscal.isTomadorIdentificado()) {
            escreveCentralizado(FormatUtil.formatCnpjCpf(cupomFiscal.getCnpjCpfTomador()));
            if (cupomFiscal.getNomeTomador() != null && !cupomFiscal.getNomeTomador().isEmpty()) {
                escreveCentralizado(cupomFiscal.getNomeTomador());
            }
        } else {
            escreveCentralizado("Tomador nao identificado");
        }
    }

    /**
     * Printed under items whose lei116 code is "1101": entry and exit date-times and the plate,
     * each with its label on the left and its value on the right.
     */
    private void createEstacionamento(ItemCupomFiscal item) {
        String estacionamentoEntrada = DateUtil.getDateForString(item.getDataEntradaEstacionamento()) + " " + item.getHoraEntradaEstacionamento();
        escreveEsquerdaDireita("Entrada:", estacionamentoEntrada);

        String estacionamentoSaida = DateUtil.getDateForString(item.getDataSaidaEstacionamento()) + " " + item.getHoraSaidaEstacionamento();
        escreveEsquerdaDireita("Saida:", estacionamentoSaida);

        escreveEsquerdaDireita("Placa:", item.getPlacaEstacionamento());
    }

    private void createItens() {
        linhaSeparadora();

        boolean detalhar = width >= 52;

        String linha = " Cod    Descricao";
        int tamanhoCod = 8;
        String extra = "";
        if (detalhar) {
            extra = "  Qtd  UN  Vl.Uni ";
        }
        // At width 41 without details: 41 - 0 - 8 - 8 = 25 columns. The header " Cod    Descricao"
        // has 17 characters; adding 25 - 9 = 16 spaces and the 8-character " Vl.Ttl " makes
        // exactly 41.
        tamanhoServico = width - extra.length() - " Vl.Ttl ".length() - tamanhoCod;
        for (int i = 0; i < tamanhoServico - 9; i++) {
            linha += " ";
        }

        if (detalhar) {
            linha += extra;
        }

        linha += " Vl.Ttl \n";
        int tamanhoVlr = 8;

        texto.append(linha);

        //calcula quebra de texto exibir em mais de uma linha com o mesmo codigo
        calcLinhasServico();

        for (ItemCupomFiscal det : cupomFiscal.getItens()) {
            boolean primeiro = true;
            // Items after the first in order are separated by a dashed line.
            if (det.getOrdem() > 1) {
                linhaSeparadora();
            }

            for (String descricao : det.getDescricaoQuebrada()) {
                // Each chunk is trimmed and stripped of accents. Apostrophes, angle brackets,
                // pipes and slashes are removed, so the padding below uses the cleaned length.
                descricao = removerAcentuacao(descricao.trim());

                if (primeiro) {
                    primeiro = false;

                    linha = "";

                    //codigo servico
                    String cod = det.getCodigoServico();
                    // The code is padded to 8 columns; a longer code is not cut and pushes the
                    // rest of the row right.
                    for (int i = cod.length(); i < tamanhoCod; i++) {
                        cod += " ";
                    }
                    linha += cod;

                    //descricao servico
                    String desc = descricao;
                    for (int i = 0; i < this.tamanhoServico - descricao.length(); i++) {
                        desc += " ";
                    }
                    linha += desc;

                    if (detalhar) {
                        //quantidade
                        int tamanhoQtd = 7;
                        String txtQtd = " " + FormatUtil.formatDouble(det.getQuantidade(), 2);
                        for (int i = txtQtd.length(); i < tamanhoQtd; i++) {
                            txtQtd += " ";
                        }
                        linha += txtQtd;

                        //unidade
                        int tamanhoUn = 4;
                        String txtUn = det.getUnidade();
                        for (int i = txtUn.length(); i < tamanhoUn; i++) {
                            txtUn += " ";
                        }
                        linha += txtUn;

                        //valor unitario
                        int tamanhoVlrUni = 8;
                        String txtVlrUni = FormatUtil.formatDouble(det.getValorUnitario(), 2);
                        for (int i = txtVlrUni.length(); i < tamanhoVlrUni; i++) {
                            txtVlrUni += " ";
                        }
                        linha += txtVlrUni;
                    }

                    //valor
                    String vlr = FormatUtil.formatDouble(det.getValorServico(), 2);
                    // The value is right-aligned in 8 columns: a 5-character value gets 3 leading
                    // spaces, so 8 + 25 + 8 fills the 41-column row.
                    for (int i = vlr.length(); i < tamanhoVlr; i++) {
                        vlr = " " + vlr;
                    }
                    linha += vlr;

                    texto.append(linha);

                } else {//complemento texto servico
                    linha = "";
                    // Continuation lines leave the code column blank and pad the description chunk
                    // out to the full width.
                    for (int i = 0; i < tamanhoCod; i++) {
                        linha += " ";
                    }

                    String desc = descricao;
                    for (int i = linha.length() + descricao.length(); i < width; i++) {
                        desc += " ";
                    }
                    linha += desc;

                    texto.append(linha);
                }
                texto.append("\n");

            }

            //estacionamento
            if (det.getLei116() != null && det.getLei116().equals("1101")) {
                createEstacionamento(det);
            }

        }
    }

    private void createTotais() {
        linhaSeparadora();
        // Base of calculation prints the same service total as the line above.
        escreveEsquerdaDireita("Valor total de servico:", FormatUtil.formatDouble(cupomFiscal.getValorServico(), 2));
        escreveEsquerdaDireita("Base de calculo:", FormatUtil.formatDouble(cupomFiscal.getValorServico(), 2));
        escreveEsquerdaDireita("ISSQN:", FormatUtil.formatDouble(cupomFiscal.getValorISSQN(), 2));
        escreveEsquerdaDireita("Valor aprox. de trib:", FormatUtil.formatDouble(cupomFiscal.getValorAproximadoTributos(), 2));
        linhaSeparadora();
    }

    private void createRodape() {

        // The contingency notice appears only for receipts still marked as not transmitted.
        if (cupomFiscal.getSituacao() == ESituacaoCupom.NAO_TRANSMITIDO) {
            escreveCentralizado("CFS-e emitido fora da internet");
            escreveCentralizado("(contingencia)");
            escreveCentralizado("Consulte-o pela Chave de Acesso");
            escreveCentralizado("em ate 3 dias");
            linhaSeparadora();
        }
    }

    public String getTexto() {
        return texto.toString();
    }

    /**
     * Centres text with left padding of (width - length) / 2, then pads on the right up to the
     * full width. "TOMADOR DE SERVICO" (18 characters) gets 11 spaces before it. Text longer than
     * the width gets no padding and overflows the line.
     */
    private void escreveCentralizado(String palavra) {
        String linha = "";
        int inicio = (width - palavra.length()) / 2;
        for (int i = 0; i < inicio; i++) {
            linha += " ";
        }
        linha += palavra;
        for (int i = linha.length(); i < width; i++) {
            linha += " ";
        }
        texto.append(linha);
        texto.append("\n");
    }

    /**
     * One trailing space is added to the right text, then the gap is filled with spaces. With
     * "ISSQN:" (6 characters) and a 4-character value, 41 - 5 - 6 = 30 spaces separate them. If
     * the two texts together are longer than the width, they are written with no gap.
     */
    private void escreveEsquerdaDireita(String textoEsquerda, String textoDireita) {
        textoDireita += " ";

        texto.append(textoEsquerda);
        for (int i = 0; i < width - textoDireita.length() - textoEsquerda.length(); i++) {
            texto.append(" ");
        }
        texto.append(textoDireita);
        texto.append("\n");
    }

    private void linhaSeparadora() {
        for (int i = 0; i < width; i++) {
            texto.append("-");
        }
        texto.append("\n");
    }

    /**
     * Cuts the trimmed description into chunks of tamanhoServico - 1 characters, which is 24 at
     * width 41. The remainder is always added as a final chunk. For example, 30 characters give
     * chunks of 24 and 6, and exactly 48 give two full chunks plus an empty one.
     */
    private void calcLinhasServico() {
        for (ItemCupomFiscal det : cupomFiscal.getItens()) {
            String aux = "";
            det.setDescricaoQuebrada(new ArrayList<String>());

            for (char letra : det.getDescricaoServico().trim().toCharArray()) {
                aux += letra;
                if (aux.length() >= tamanhoServico - 1) {
                    det.getDescricaoQuebrada().add(aux);
                    aux = "";
                }
            }
            det.getDescricaoQuebrada().add(aux);
        }
    }

    /**
     * Null is returned unchanged. Common accented Latin letters are mapped to their ASCII base
     * letters, and apostrophes, angle brackets, pipes and slashes are removed.
     */
    public static String removerAcentuacao(String texto) {
        if (texto != null) {
            texto = texto.replaceAll("[ÂÀÁÄÃ]", "A");
            texto = texto.replaceAll("[âãàáä]", "a");
            texto = texto.replaceAll("[ÊÈÉË]", "E");
            texto = texto.replaceAll("[êèéë]", "e");
            texto = texto.replaceAll("[ÎÍÌÏ]", "I");
            texto = texto.replaceAll("[îíìï]", "i");
            texto = texto.replaceAll("[ÔÕÒÓÖ]", "O");
            texto = texto.replaceAll("[ôõòóö]", "o");
            texto = texto.replaceAll("[ÛÙÚÜ]", "U");
            texto = texto.replaceAll("[ûúùü]", "u");
            texto = texto.replaceAll("Ç", "C");
            texto = texto.replaceAll("ç", "c");
            texto = texto.replaceAll("[ýÿ]", "y");
            texto = texto.replaceAll("Ý", "Y");
            texto = texto.replaceAll("ñ", "n");
            texto = texto.replaceAll("Ñ", "N");

            texto = texto.replaceAll("['<>\\|/]", "");

        }
        return texto;
    }

}
