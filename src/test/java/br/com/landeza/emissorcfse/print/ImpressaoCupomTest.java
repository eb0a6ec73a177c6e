/*
 * What ImpressaoUtil prints: the 41-column text of TextoImpressaoCupom, the QR code of NFQRCode
 * and, for "Mobile" printers, the picture of PngCupomFiscal.
 */
package br.com.landeza.emissorcfse.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.landeza.emissorcfse.model.Contribuinte;
import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;
import br.com.landeza.emissorcfse.util.PngCupomFiscal;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Builds coupons in memory and checks the printing classes directly, with no Spring context or
 * database.
 */
class ImpressaoCupomTest {

    /**
     * A 39-character access key. Padded with one space on each side it fills exactly the 41
     * columns of the line checked for it.
     */
    private static final String CHAVE = "431234567800019590001000000007123456789";

    /**
     * The situation decides the contingency line. With comEstacionamento a second item, code 1101,
     * is added with entry and exit times and a plate.
     */
    private static CupomFiscal cupom(ESituacaoCupom situacao, boolean comEstacionamento) {
        CupomFiscal cupom = new CupomFiscal();
        cupom.setChaveAcesso(CHAVE);
        cupom.setSerie("1");
        cupom.setNumero(7);
        cupom.setDataEmissao(new Date());
        cupom.setHoraEmissao("10:30");
        cupom.setSituacao(situacao);
        cupom.setTomadorIdentificado(true);
        cupom.setCnpjCpfTomador("12345678909");
        cupom.setNomeTomador("Maria Souza");
        cupom.setValorServico(45.0);
        cupom.setValorISSQN(1.05);
        cupom.getItens().add(item(1, "101", "Análise e desenvolvimento de sistemas", "0101", 30.0));
        if (comEstacionamento) {
            ItemCupomFiscal estacionamento = item(2, "1101", "Estacionamento", "1101", 15.0);
            estacionamento.setDataEntradaEstacionamento(new Date());
            estacionamento.setHoraEntradaEstacionamento("08:00");
            estacionamento.setDataSaidaEstacionamento(new Date());
            estacionamento.setHoraSaidaEstacionamento("09:15");
            estacionamento.setPlacaEstacionamento("ABC1D23");
            cupom.getItens().add(estacionamento);
        }
        return cupom;
    }

    /**
     * Quantity is 1, so the unit value and the service value are the same amount.
     */
    private static ItemCupomFiscal item(int ordem, String codigo, String descricao, String lei116, double valor) {
        ItemCupomFiscal item = new ItemCupomFiscal();
        item.setOrdem(ordem);
        item.setCodigoServico(codigo);
        item.setDescricaoServico(descricao);
        item.setLei116(lei116);
        item.setQuantidade(1);
        item.setUnidade("UN");
        item.setValorUnitario(valor);
        item.setValorServico(valor);
        return item;
    }

    /**
     * Builds the text for a fixed taxpayer and splits on newline, so each element is one printed
     * line without its line break.
     */
    private static List<String> texto(CupomFiscal cupom) {
        Contribuinte contribuinte = new Contribuinte();
        contribuinte.setNome("Empresa Teste");
        contribuinte.setCnpjCpf("12345678000195");
        contribuinte.setInscricaoMunicipal("123456");
        TextoImpressaoCupom texto = new TextoImpressaoCupom(cupom, "MUNICIPIO EXEMPLO", "http://localhost:8089", contribuinte);
        texto.createImage();
        return Arrays.asList(texto.getTexto().split("\n"));
    }

    @Test
    void textoDe41Colunas() {
        // Not transmitted and with parking: this coupon must show both the contingency line and
        // the parking lines.
        List<String> linhas = texto(cupom(ESituacaoCupom.NAO_TRANSMITIDO, true));

        // only the title, longer than the paper, passes the 41 columns
        linhas.stream().filter(linha -> !linha.startsWith("Cupom Fiscal de Servico")).forEach(linha -> assertEquals(41, linha.length(), linha));
        assertEquals("-".repeat(41), linhas.get(0));
        assertEquals("MUNICIPIO EXEMPLO", linhas.get(1).trim());
        assertEquals("EMPRESA TESTE", linhas.get(2).trim());
        assertEquals("CNPJ: 12.345.678/0001-95", linhas.get(3).trim());
        // Centred lines are padded on both sides. "CFS-e nr: 7    Serie: 1" has 23 characters,
        // leaving 18 spaces, 9 on each side.
        assertTrue(linhas.contains("         CFS-e nr: 7    Serie: 1         "));
        assertTrue(linhas.contains(" " + CHAVE + " "));
        // The CPF 12345678909 is printed as 123.456.789-09, which is 14 characters. The 27 spaces
        // split 13 left and 14 right, so an odd extra space goes to the right.
        assertTrue(linhas.contains("             123.456.789-09              "));
        // An item line is the code padded to 8 columns, the description padded to 24, then the
        // value right-aligned in 9 with a decimal comma: 8 + 24 + 9 = 41.
        assertTrue(linhas.contains("1101    Estacionamento              15,00"));
        assertTrue(linhas.contains("Placa:                           ABC1D23 "));
        // The entry date is the current day, so only the label and the time are checked.
        assertTrue(linhas.stream().anyMatch(l -> l.startsWith("Entrada:") && l.endsWith(" 08:00 ")));
        // the description wraps at 24 characters, without its accents
        assertTrue(linhas.contains("101     Analise e desenvolviment    30,00"));
        // The rest of the wrapped description starts at column 9, under the description column,
        // and is padded to 41 with no value.
        assertTrue(linhas.contains("        o de sistemas                    "));
        // Total lines end in one space, unlike item lines, whose value touches column 41.
        assertTrue(linhas.contains("Valor total de servico:            45,00 "));
        assertTrue(linhas.contains("ISSQN:                              1,05 "));
        assertTrue(linhas.contains("             (contingencia)              "));

        // An approved coupon without parking must have neither the contingency line nor a plate
        // line.
        List<String> enviado = texto(cupom(ESituacaoCupom.APROVADO, false));
        assertFalse(enviado.contains("             (contingencia)              "));
        assertFalse(enviado.stream().anyMatch(l -> l.startsWith("Placa:")));
    }

    @Test
    void qrCodeLevaAoEnderecoDeConsultaComAChave() throws Exception {
        // Reads the PNG back and decodes it with ZXing, so the test checks the QR content and not
        // merely that an image was made.
        BufferedImage imagem = ImageIO.read(new ByteArrayInputStream(new NFQRCode("http://localhost:8089", CHAVE).getPNG()));
        // With scansize equal to the width, getRGB returns the ARGB pixels row by row, the layout
        // RGBLuminanceSource takes.
        int[] pixels = imagem.getRGB(0, 0, imagem.getWidth(), imagem.getHeight(), null, 0, imagem.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(imagem.getWidth(), imagem.getHeight(), pixels)));

        // The expected content is the base URL, then /portal/consulta.jspx?nf=, then the access
        // key.
        assertEquals("http://localhost:8089/portal/consulta.jspx?nf=" + CHAVE, new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    void imagemDoCupomEPdf() throws Exception {
        PngCupomFiscal semEstacionamento = new PngCupomFiscal(cupom(ESituacaoCupom.APROVADO, false));
        semEstacionamento.createImage();
        PngCupomFiscal comEstacionamento = new PngCupomFiscal(cupom(ESituacaoCupom.APROVADO, true));
        comEstacionamento.createImage();

        BufferedImage simples = ImageIO.read(new ByteArrayInputStream(semEstacionamento.getBytesPNG()));
        BufferedImage estacionamento = ImageIO.read(new ByteArrayInputStream(comEstacionamento.getBytesPNG()));
        // Both pictures are 520 pixels wide. Only the height changes, growing with the parking
        // item.
        assertEquals(520, simples.getWidth());
        assertEquals(520, estacionamento.getWidth());
        assertTrue(estacionamento.getHeight() > simples.getHeight());
        // the parking box reads the parking item (the second), so another plate gives another picture
        CupomFiscal outraPlaca = cupom(ESituacaoCupom.APROVADO, true);
        // Index 1 is the parking item added by cupom(..., true).
        outraPlaca.getItens().get(1).setPlacaEstacionamento("XYZ9K87");
        PngCupomFiscal comOutraPlaca = new PngCupomFiscal(outraPlaca);
        comOutraPlaca.createImage();
        assertFalse(Arrays.equals(comEstacionamento.getBytesPNG(), comOutraPlaca.getBytesPNG()));
        // A PDF file starts with the bytes "%PDF". ISO-8859-1 maps each byte to one character, so
        // the first five bytes read as text.
        assertTrue(new String(comEstacionamento.getBytesPDF(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
