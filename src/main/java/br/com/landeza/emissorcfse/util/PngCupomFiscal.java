/*
 * Renders a fiscal service receipt as a 520-pixel-wide raster image, then exports it as PNG bytes,
 * as a PNG file or as a page in an A4 PDF. createImage runs three steps in a fixed order.
 * montarLayout wraps item descriptions and stacks the section boxes, each one starting at the
 * bottom of the box above. desenharCupom sizes the image from the last box and draws the frames,
 * and preencherNota writes text and a QR code into each box. All drawing goes through the shared
 * graph field, whose current font is also what the one-argument width measurement uses, and the
 * export methods need createImage to have run first.
 */
package br.com.landeza.emissorcfse.util;

import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.model.ESituacaoCupom;
import br.com.landeza.emissorcfse.model.ItemCupomFiscal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * Each instance renders one receipt; the boxes, the image and the graphics context are built once
 * by createImage and then reused by every export method.
 */
public class PngCupomFiscal {

	private CupomFiscal cupomFiscal;

	private int leftMargin;
	private int topMargin;
	private int bottomMargin;
	private int rightMargin;
	/**
	 * Vertical step between text lines in pixels; getPosicaoLinha and getTamanhoServico both use
	 * it, so changing it moves the text and resizes the service box together.
	 */
	private int lineHeight;
	private int maxHeightLogoPrefeitura;
	private int maxWidthLogoPrefeitura;
	private int maxHeightLogoPrestador;
	private int maxWidthLogoPrestador;
	private Font fontLabel;
	private Font fontDados;
	private Font fontTitulo;
	/**
	 * Null until desenharCupom runs; getBytesPNG, saveToPNG and addToPdf all read it.
	 */
	private BufferedImage image;
	/**
	 * Shared drawing context; escreve changes its font on every call, and the one-argument
	 * getTextWidth measures with whatever font it currently holds.
	 */
	private Graphics2D graph;

	private Quadro qGridPrestador;
	private Quadro qGridTitulo;
	private Quadro qGridDescricao;
	private Quadro qGridTomador;
	private Quadro qGridEstacionamento;
	private Quadro qGridServico;
	private Quadro qGridTotais;
	private Quadro qGridRodape;

	/**
	 * Decided in the constructor; when false, the parking box is not laid out, drawn or filled,
	 * and the service box sits directly under the customer box.
	 */
	private boolean estacionamento;
	/**
	 * First item with any parking data, or null when estacionamento is false.
	 */
	private ItemCupomFiscal itemEstacionamento;

	public PngCupomFiscal(CupomFiscal cupomFiscal) {
		this.cupomFiscal = cupomFiscal;
		this.lineHeight = 12;
		this.rightMargin = 5;
		this.leftMargin = 5;
		this.topMargin = 5;
		this.bottomMargin = 5;
		this.maxHeightLogoPrefeitura = 65;
		this.maxWidthLogoPrefeitura = 75;
		this.maxHeightLogoPrestador = 65;
		this.maxWidthLogoPrestador = 75;

		String fonteStyle = "Free Sans";
		fontLabel = new Font(fonteStyle, Font.BOLD, 11);
		fontTitulo = new Font(fonteStyle, Font.BOLD, 14);
		fontDados = new Font(fonteStyle, Font.PLAIN, 11);

		// The parking section is shown if any item has a plate, entry date or exit date. Once
		// true, the flag stays true for the rest of the loop, and the first such item is kept.
		for (ItemCupomFiscal item : cupomFiscal.getItens()) {
			estacionamento = estacionamento
					|| !FormatUtil.isEmpty(item.getPlacaEstacionamento())
					|| item.getDataEntradaEstacionamento() != null
					|| item.getDataSaidaEstacionamento() != null;
			if (estacionamento && itemEstacionamento == null) {
				itemEstacionamento = item;
			}
		}

	}

	/**
	 * Order matters: the layout must exist before desenharCupom sizes the image from the footer
	 * box, and the image and graph must exist before preencherNota writes into them.
	 */
	public void createImage() {
		montarLayout();
		desenharCupom();
		preencherNota();
	}

	private void montarLayout() {
		// Runs before graph exists, so wrapping measures text through the font-taking
		// getTextWidth, which builds a scratch context; it stores each item's wrapped lines, which
		// getTamanhoServico reads below.
		calcQtdeLinhasDetalhe(cupomFiscal.getItens(), fontDados);
		// Every box gets getWidth() - 1 as its third argument and starts at the previous box's
		// bottom, so the boxes stack without gaps; only the service and footer heights vary.
		qGridPrestador = new Quadro(0, 1, getWidth() - 1, 80);
		qGridTitulo = new Quadro(0, qGridPrestador.getBottom(), getWidth() - 1, 30);
		qGridDescricao = new Quadro(0, qGridTitulo.getBottom(), getWidth() - 1, 100);
		qGridTomador = new Quadro(0, qGridDescricao.getBottom(), getWidth() - 1, 45);

		if (estacionamento) {
			qGridEstacionamento = new Quadro(0, qGridTomador.getBottom(),
					getWidth() - 1, 75);
			qGridServico = new Quadro(0, qGridEstacionamento.getBottom(), getWidth() - 1,
					getTamanhoServico());
		} else {
			qGridServico = new Quadro(0, qGridTomador.getBottom(),
					getWidth() - 1, getTamanhoServico());
		}

		qGridTotais = new Quadro(0, qGridServico.getBottom(), getWidth() - 1, 80);
		// The not-transmitted footer is 30 pixels taller, which leaves room for the two
		// contingency lines that preencherRodape adds below the QR code.
		qGridRodape = new Quadro(0, qGridTotais.getBottom(), getWidth() - 1,
				cupomFiscal.getSituacao() == ESituacaoCupom.NAO_TRANSMITIDO ? 240
						: 210);
	}

	private void desenharCupom() {
		// The height comes from the footer box's bottom, so montarLayout must have run first;
		// TYPE_USHORT_565_RGB stores each pixel in 16 bits.
		image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_USHORT_565_RGB);
		graph = image.createGraphics();
		graph.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The white background is filled through a separate Graphics before graph switches to
		// black, so every later frame and text is drawn on white.
		Graphics graphLocal = image.getGraphics();
		graphLocal.setColor(Color.white);
		graphLocal.fillRect(0, 0, image.getWidth(), image.getHeight());
		graph.setColor(Color.BLACK);

		//BORDA
		graph.drawRect(0, 0, getWidth()
				- 1, getHeight() - 1);

		//desenhar fundo
		qGridPrestador.drawRect(graph);
		qGridTitulo.drawRect(graph);
		qGridDescricao.drawRect(graph);
		qGridTomador.drawRect(graph);
		if (estacionamento) {
			qGridEstacionamento.drawRect(graph);
		}
		qGridServico.drawRect(graph);
		qGridTotais.drawRect(graph);
		qGridTitulo.drawRect(graph);
		qGridRodape.drawRect(graph);
	}

	private void preencherNota() {
		preencherPrestador();
		preencherTitulo();
		preencherDescricao();
		preencherTomador();
		if (estacionamento) {
			preencherEstacionamento();
		}
		preencherServicos();
		preencherTotal();
		preencherRodape();
	}

	private void preencherPrestador() {
		int numLinha = 0;
		int top = qGridPrestador.getTop() + 8;
		String texto = "";

		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);
		texto = "MUNICIPIO EXEMPLO";
		// This setFont is what getTextoCentralizado measures with, because it calls the
		// one-argument getTextWidth; escreve then sets the same font again before drawing.
		graph.setFont(fontTitulo);
		escreve(texto.toUpperCase(), getTextoCentralizado(texto.toUpperCase(), qGridPrestador, 0), linha, fontTitulo);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		texto = "EMPRESA EXEMPLO LTDA";
		graph.setFont(fontLabel);
		// The extra 5 and 10 pixels widen the gaps between lines, giving 17-pixel steps instead of
		// 12.
		escreve(texto.toUpperCase(), getTextoCentralizado(texto.toUpperCase(), qGridPrestador, 0), linha + 5, fontLabel);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		texto = "CNPJ: 00.000.000/0000-00      Inscrição Municipal: 000000";
		graph.setFont(fontDados);
		escreve(texto, getTextoCentralizado(texto, qGridPrestador, 0), linha + 10, fontDados);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
	}

	private void preencherTitulo() {
		int numLinha = 0;
		int top = qGridTitulo.getTop() + 8;
		String texto = "";

		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);
		graph.setFont(fontTitulo);
		texto = "Cupom Fiscal de Serviço eletrônico (CFS-e)";
		escreve(texto, getTextoCentralizado(texto, qGridTitulo, 0), linha, fontTitulo);
	}

	private void preencherDescricao() {
		int numLinha = 0;
		int top = qGridDescricao.getTop() + 8;
		String texto = "";

		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);
		graph.setFont(fontDados);
		// getSerie() must be non-null because trim is called on it; the other parts are
		// concatenated as they come.
		texto = "CFS-e nº: " + cupomFiscal.getNumero() + "    Série: " + cupomFiscal.getSerie().trim()
				+ "    Data de Emissão: " + cupomFiscal.getDataEmissaoFMT() + "  "
				+ cupomFiscal.getHoraEmissao();
		escreve(texto, getTextoCentralizado(texto, qGridDescricao, 0), linha, fontDados);

		texto = "Consulta pela Chave de Acesso em: ";
		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve(texto, getTextoCentralizado(texto, qGridDescricao, 0), linha + 5, fontDados);

		texto = "https://cfse.example/site";
		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve(texto, getTextoCentralizado(texto, qGridDescricao, 0), linha + 10, fontDados);


		graph.setFont(fontLabel);
		texto = "CHAVE DE ACESSO";
		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve(texto, getTextoCentralizado(texto, qGridDescricao, 0), linha + 15, fontLabel);

		graph.setFont(fontDados);
		// A null key measures as width 0, and escreve draws it as an empty string.
		texto = cupomFiscal.getChaveAcesso();
		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve(texto, getTextoCentralizado(texto, qGridDescricao, 0), linha + 20, fontDados);
	}

	private void preencherTomador() {
		int numLinha = 0;
		int top = qGridTomador.getTop() + 8;
		String texto = "";

		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);
		graph.setFont(fontLabel);
		texto = "TOMADOR DE SERVIÇO";
		escreve(texto, getTextoCentralizado(texto, qGridTomador, 0), linha, fontLabel);

		graph.setFont(fontDados);
		texto = "Tomador não identificado";
		// A null document or the eleven-zero value keeps the 'Tomador não identificado' text; any
		// other value is formatted by FormatUtil.
		if(cupomFiscal.getCnpjCpfTomador() != null
				&& !cupomFiscal.getCnpjCpfTomador().equals("00000000000")){
			texto = FormatUtil.formatCnpjCpf(cupomFiscal.getCnpjCpfTomador());
		}
		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve(texto, getTextoCentralizado(texto, qGridDescricao, 0), linha + 5, fontDados);
	}

	/**
	 * Prints the plate and times of the first item that carries parking data. A null plate becomes
	 * an empty string in escreve.
	 */
	private void preencherEstacionamento() {
		int numLinha = 0;
		int top = qGridEstacionamento.getTop() + 8;
		String texto = "";

		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);
		graph.setFont(fontLabel);
		texto = "ESTACIONAMENTO";
		escreve(texto, getTextoCentralizado(texto, qGridEstacionamento, 0), linha, fontLabel);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve("Placa:", leftMargin, linha, fontDados);
		graph.setFont(fontLabel);
		// The value column starts at the fixed x = 80, while the labels start at leftMargin.
		escreve(itemEstacionamento.getPlacaEstacionamento(), 80, linha, fontLabel);

		String estacionamentoEntrada = DateUtil.getDateForString(itemEstacionamento.getDataEntradaEstacionamento()) + " " +
				itemEstacionamento.getHoraEntradaEstacionamento();

		String estacionamentoSaida = DateUtil.getDateForString(itemEstacionamento.getDataSaidaEstacionamento())
				+ " " + itemEstacionamento.getHoraSaidaEstacionamento();

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve("Entrada:", leftMargin, linha + 5, fontDados);
		graph.setFont(fontLabel);
		escreve(estacionamentoEntrada, 80, linha + 5, fontLabel);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve("Saída:", leftMargin, linha + 10, fontDados);
		graph.setFont(fontLabel);
		escreve(estacionamentoSaida, 80, linha + 10, fontLabel);
	}

	private void preencherServicos() {

		int numLinha = 0;
		// Column x positions are fixed: code 5, description 85, quantity 285, unit 325, unit value
		// 365 and total 445. The 200-pixel description wrap width fills the space from 85 to 285.
		int top = qGridServico.getTop() + 5;
		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);

		escreve("Código", leftMargin, linha, fontLabel);
		escreve("Descrição", 85, linha, fontLabel);
		escreve("Qtde", 285, linha, fontLabel);
		escreve("Un", 325, linha, fontLabel);
		escreve("Vlr Unit.", 365, linha, fontLabel);
		escreve("Vlr Total", 445, linha, fontLabel);
		// The 2-pixel shift applies only to the item rows below the header, which has already been
		// placed.
		top = top + 2;

		graph.setFont(fontDados);

		for (ItemCupomFiscal det : cupomFiscal.getItens()) {
			boolean primeiro = true;
			// Each wrapped line takes its own row, and only an item's first row carries the code,
			// quantity, unit and values. An item with a null description still has one null line,
			// which is drawn empty.
			for (String descricao : det.getDescricaoQuebrada()) {
				numLinha++;
				linha = getPosicaoLinha(top, numLinha);
				if (primeiro) {
					primeiro = false;
					escreve(det.getCodigoServico(), leftMargin, linha, fontDados);
					escreve(descricao, 85, linha, fontDados);
					escreve(FormatUtil.formatDouble(det.getQuantidade(), 2), 285, linha, fontDados);
					escreve(det.getUnidade(), 325, linha, fontDados);
					String valorUnitario = FormatUtil.formatDouble(det.getValorUnitario(), 2);
					// Right-aligns within 365..429 (520 - 5 - 86); for example, a 40-pixel value
					// lands at 429 - 40 - 2 = 387, while a value as wide as the column or wider
					// falls back to x = 365.
					escreve(
							valorUnitario,
							getXAlignRight(valorUnitario, 365, getWidth() - rightMargin - 86),
							linha,
							fontDados);
					// Right-aligns within 445..510, so a 40-pixel total starts at 510 - 40 - 2 =
					// 468.
					String valorTotal = FormatUtil.formatDouble(det.getValorServico(), 2);
					escreve(
							valorTotal,
							getXAlignRight(valorTotal, 445, getWidth() - rightMargin - 5),
							linha,
							fontDados);
				} else {
					escreve(descricao, 85, linha, fontDados);
				}
			}
		}
	}

	private void preencherTotal() {

		int numLinha = 0;
		int top = qGridTotais.getTop() + 5;
		numLinha++;
		int linha = getPosicaoLinha(top, numLinha);

		String valorServico = FormatUtil.formatDouble(cupomFiscal.getValorServico(), 2);
		String valorBC = FormatUtil.formatDouble(cupomFiscal.getValorServico(), 2);
		String valorISS = FormatUtil.formatDouble(cupomFiscal.getValorISSQN(), 2);
		String valorAprox = FormatUtil.formatDouble(cupomFiscal.getValorAproximadoTributos(), 2);

		escreve("Valor total de serviço:", leftMargin, linha, fontDados);
		graph.setFont(fontLabel);
		// Values right-align against 510, with leftMargin as the fallback start when the text does
		// not fit.
		escreve(valorServico, getXAlignRight(valorServico, leftMargin, getWidth()
				- rightMargin - 5), linha, fontLabel);

		graph.setFont(fontDados);
		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve("Base de cálculo:", leftMargin, linha + 5, fontDados);
		escreve(valorBC, getXAlignRight(valorBC, leftMargin, getWidth()
				- rightMargin - 5), linha + 5, fontDados);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve("ISSQN:", leftMargin, linha + 10, fontDados);
		escreve(valorISS, getXAlignRight(valorISS, leftMargin, getWidth()
				- rightMargin - 5), linha + 10, fontDados);

		numLinha++;
		linha = getPosicaoLinha(top, numLinha);
		escreve("Valor aproximado de tributos:", leftMargin, linha + 15, fontDados);
		escreve(valorAprox, getXAlignRight(valorAprox, leftMargin, getWidth()
				- rightMargin - 5), linha + 15, fontDados);
	}


	private void preencherRodape() {

		try {
			QRCodeWriter qrCodeWriter = new QRCodeWriter();
			// The payload is the fixed address plus the access key, requested at 180 by 180;
			// qrSize is read back from the matrix and used for both sides.
			BitMatrix byteMatrix = qrCodeWriter.encode("https://cfse-homolog.example/nfse/consultaExterna/"
					+ cupomFiscal.getChaveAcesso(), BarcodeFormat.QR_CODE, 180, 180, null);
			int qrSize = byteMatrix.getWidth();
			BufferedImage imageQrCode = new BufferedImage(qrSize, qrSize, BufferedImage.TYPE_INT_RGB);
			imageQrCode.createGraphics();

			Graphics2D graphics = (Graphics2D) imageQrCode.getGraphics();
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, qrSize, qrSize);
			graphics.setColor(Color.BLACK);

			// Copies the matrix into the image one pixel per cell, painting black wherever the bit
			// is set over the white fill.
			for (int i = 0; i < qrSize; i++) {
				for (int j = 0; j < qrSize; j++) {
					if (byteMatrix.get(i, j)) {
						graphics.fillRect(i, j, 1, 1);
					}
				}
			}
			// Centered horizontally, so a 180-pixel code gives x = (520 - 180) / 2 = 170; it sits
			// 15 pixels below the footer top.
			image.getGraphics().drawImage(imageQrCode, (getWidth() - imageQrCode.getWidth()) / 2,
					qGridRodape.getTop() + 15, imageQrCode.getWidth(), imageQrCode.getHeight(), null);

			// The contingency lines go 25 and 40 pixels below the code's height, inside the taller
			// footer that montarLayout reserves for this state.
			if (cupomFiscal.getSituacao() == ESituacaoCupom.NAO_TRANSMITIDO) {
				graph.setFont(fontLabel);
				String textoLinha1 = "CFS-e emitido fora da internet (contingência)";
				escreve(textoLinha1,
						getTextoCentralizado(textoLinha1, qGridRodape, 0),
						qGridRodape.getTop() + imageQrCode.getHeight() + 25,
						fontLabel);
				String textoLinha2 = "Consulte-o pela Chave de Acesso em até 3 dias";
				escreve(textoLinha2,
						getTextoCentralizado(textoLinha2, qGridRodape, 0),
						qGridRodape.getTop() + imageQrCode.getHeight() + 40,
						fontLabel);
			}
		} catch (Exception e) {
			//Ignorar o erro
		}
	}

	/**
	 * Height of the service box is 24 fixed pixels plus 12 per wrapped line; for example, items
	 * wrapping to 1 and 2 lines give 5 + 12 + 2 + 36 + 5 = 60. It needs calcQtdeLinhasDetalhe to
	 * have set each item's wrapped lines.
	 */
	private int getTamanhoServico() {

		int linhas = 0;
		for (ItemCupomFiscal det : cupomFiscal.getItens()) {
			linhas += det.getDescricaoQuebrada().size();
		}
		return topMargin + lineHeight + 2 + (linhas * lineHeight) + 5;
	}

	/**
	 * Returns an x at which the text ends 2 pixels before right, measured in graph's current font.
	 * If the text is empty or does not fit strictly inside right - left, it returns left instead.
	 */
	private int getXAlignRight(String text, int left, int right) {

		int tamanhoTexto = (int) getTextWidth(text);
		int espaco = right - left;

		if (tamanhoTexto > 0 && espaco > 0 && tamanhoTexto < espaco) {
			return right - tamanhoTexto - 2;
		}
		return left;
	}

	/**
	 * Centers by halving the box width minus the text width; for example, a 500-wide box with
	 * 100-pixel text gives 200 + left + extra. Text wider than the box gives a negative offset and
	 * starts left of the box.
	 */
	private int getTextoCentralizado(String text, Quadro quadro, int extra) {
		int tamanhoTexto = (int) getTextWidth(text);
		int posicao = quadro.getWidth() - tamanhoTexto;
		posicao /= 2;
		return posicao + quadro.getLeft() + extra;
	}

	/**
	 * Requires createImage first; before that image is null, which ImageIO.write rejects.
	 */
	public byte[] getBytesPNG() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The image height is wherever the footer box ends, so it grows with item lines and with the
	 * parking and contingency sections.
	 */
	private int getHeight() {
		return qGridRodape.getBottom();
	}

	private int getWidth() {
		return 520;
	}

	public byte[] getBytesPDF() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document pdf = createPDFDocument();
		PdfWriter writer = null;
		// Any error while writing is printed and swallowed; whatever bytes were written, possibly
		// none, are still returned after the finally block closes the document and writer.
		try {
			writer = PdfWriter.getInstance(pdf, out);
			addToPdf(pdf, writer);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			pdf.close();
			if (writer != null) {
				writer.close();
			}
		}
		return out.toByteArray();
	}

	/**
	 * Builds an A4 document with 5-point margins; addToPdf opens it later if it is still closed.
	 */
	public Document createPDFDocument() {
		Document pdf = new Document();
		pdf.newPage();
		pdf.setPageSize(PageSize.A4);
		pdf.setMargins(5, 5, 5, 5);
		pdf.addAuthor("MUNICIPIO EXEMPLO");
		pdf.addCreationDate();
		pdf.addKeywords("Cupom Fiscal");
		return pdf;
	}

	public void addToPdf(Document pdf, PdfWriter writer)
			throws BadElementException, DocumentException, IOException, Exception {
		// Opens the document on demand, so callers may pass a fresh or an already open one; each
		// call adds a new page holding one receipt image.
		if (!pdf.isOpen()) {
			pdf.open();
		}
		pdf.newPage();
		com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(image, null);

		// Scales proportionally to fit A4 minus 10 points each way, matching the 5-point margins
		// set by createPDFDocument.
		img.scaleToFit(PageSize.A4.getWidth() - 10,
				PageSize.A4.getHeight() - 10);

		pdf.add(img);

		writer.flush();
	}

	/**
	 * Returns the top offset that centers a logo vertically in a box of the given height, or 2
	 * when the logo is as tall or taller. For example, height 65 and a 40-pixel logo give 32 - 20
	 * = 12, with both halves truncated by integer division.
	 */
	protected int getTopLogoCentralizado(java.awt.Image logo, int height) {
		int tamLogo = logo.getHeight(null);
		if (tamLogo >= height) {
			return 2;
		} else {
			int meioQuadro = Math.round(height / 2);
			int meioLogo = Math.round(tamLogo / 2);
			return meioQuadro - meioLogo;
		}
	}

	/**
	 * Null text becomes empty so drawString never receives null; the font is set before drawing
	 * and stays set afterwards.
	 */
	private void escreve(String texto, int x, int y, Font font) {
		if (texto == null) {
			texto = "";
		}
		graph.setFont(font);
		graph.drawString(texto, x, y);
	}

	public int getPosicaoLinha(int aPartirDe, int linha) {
		return aPartirDe + (linha * lineHeight);
	}

	/**
	 * Retorna a largura em pixels do texto na fonte atual do objeto gráfico
	 * @param text texto
	 * @return tamanho em pixels
	 */
	protected long getTextWidth(String text) {
		if (text == null) {
			return 0;
		}
		// Depends on graph, so this overload can run only after desenharCupom; the width is
		// rounded to the nearest pixel.
		double width = graph.getFont().getStringBounds(text, graph.getFontRenderContext()).getWidth();
		return Math.round(width);
	}

	/**
	 * Efetuar a quebra de linha dos detalhes da nota que não cabem na mesma linha.
	 * @param detalhes
	 * @param fonteCorpo
	 * @see #quebrarLinha(String, int, Font)
	 * @return Número de linhas dentro dos itens.
	 */
	protected int calcQtdeLinhasDetalhe(Collection<ItemCupomFiscal> detalhes, Font fonteCorpo) {
		int result = 0;
		for (ItemCupomFiscal detalhe : detalhes) {

			List<String> linhas = new ArrayList<String>();

			// Every description is wrapped at 200 pixels, the width between the description and
			// quantity columns in preencherServicos.
			linhas.addAll(quebrarLinha(detalhe.getDescricaoServico(), 200, fonteCorpo));
			result += linhas.size();
			detalhe.setDescricaoQuebrada(linhas);
		}
		return result;
	}

	/**
	 * Verificar se a linha passada por parâmetro cabe na mesma linha da impressão. 
	 * Se o tamanho da linha for maior que o tamanho máximo, ela é quebrada em outras
	 * @param linha
	 * @return Lista de string com as linhas quebradas
	 */
	protected List<String> quebrarLinha(String linha, int limitePixels, Font fonte) {

		List<String> result = new ArrayList<String>();

		// A line that fits, including a null line that measures as 0, is kept as the only element.
		long larguraTexto = getTextWidth(linha, fonte);
		if (larguraTexto <= limitePixels) {
			result.add(linha);
		} else {
			// Greedy wrap on spaces: each word is measured with a trailing space and appended
			// while the running width stays within the limit. For example, at 200 pixels three
			// 70-pixel words reach 70, then 140, then 210 exceeds the limit, so the third word
			// opens a new line; each line keeps its trailing space.
			StringTokenizer st = new StringTokenizer(linha, " ");
			long cnt = 0;
			StringBuffer frase = new StringBuffer();
			while (st.hasMoreTokens()) {
				String palavra = st.nextToken();
				if (palavra != null && palavra.length() > 0) {
					long tamPalavra = getTextWidth(palavra + ' ', fonte);
					if (cnt + tamPalavra <= limitePixels) {
						frase.append(palavra);
						frase.append(' ');
						cnt += tamPalavra;
					} else {
						result.add(frase.toString());
						frase = new StringBuffer();
						frase.append(palavra);
						frase.append(' ');
						cnt = tamPalavra;
					}
				}
			}
			// The last partial line is added only if it holds at least one word.
			String sobra = frase.toString();
			if (sobra != null && sobra.length() > 0) {
				result.add(sobra);
			}
		}
		return result;
	}

	/**
	 * Retorna a largura em pixels dos caracteres em uma fonte.
	 * A fonte é passada por parâmetro
	 * @param text texto
	 * @return tamanho em pixels
	 */
	protected long getTextWidth(String text, Font font) {
		if (text == null) {
			return 0;
		}
		Graphics2D graphTmp = null;
		// Before graph exists, this measures through a throwaway 2x2 image's context; afterwards
		// it borrows graph's context but still uses the passed font, leaving graph's own font
		// unchanged.
		if (graph == null) {
			graphTmp = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).createGraphics();
			graphTmp.setFont(font);
		} else {
			graphTmp = graph;
		}
		double width = font.getStringBounds(text, graphTmp.getFontRenderContext()).getWidth();
		return Math.round(width);
	}

	/**
	 * Same precondition as getBytesPNG: createImage must have run first.
	 */
	public void saveToPNG(File arquivo) throws IOException {
		ImageIO.write(image, "png", arquivo);
	}

}
