/*
 * Sends a receipt to a printer found by matching part of its name, and writes text to files. print
 * first resolves the printer through detectaImpressoras. For a printer whose configured name
 * contains "Mobile", it prints one PNG of the whole receipt built by PngCupomFiscal. For any other
 * printer, it prints the receipt text and then, as a second job, a PNG with the QR code from
 * NFQRCode. Both paths label their jobs with the access key.
 */
package br.com.landeza.emissorcfse.print;

import br.com.landeza.emissorcfse.model.CupomFiscal;
import br.com.landeza.emissorcfse.util.PngCupomFiscal;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.JOptionPane;

public class ImpressaoUtil {

    /**
     * If no printer matches, this shows an error dialog and returns without printing. The text is
     * encoded with the platform default charset.
     */
    public static void print(String texto, String chaveAcesso, String urlMunicipio, String impressoraConfigurada, CupomFiscal cupom) throws Exception {
        PrintService impressora = detectaImpressoras(impressoraConfigurada);

        if (impressora == null) {
            JOptionPane.showMessageDialog(null, "Selecione um impressora", "ATENÇÃO", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        DocPrintJob dpj = impressora.createPrintJob();

        byte[] conteudo = texto.getBytes();

        PrintRequestAttributeSet printerAttributes = new HashPrintRequestAttributeSet();
        printerAttributes.add(new JobName("Cupom Fiscal NRº " + chaveAcesso, null));

        // This stream is read only by the text branch; the Mobile branch builds its own stream
        // from the PNG bytes.
        InputStream stream = new ByteArrayInputStream(conteudo);

        // The match is case-sensitive. In this branch the texto argument is ignored, because the
        // image is rendered from the cupom object on ISO A6 media.
        if (impressoraConfigurada.contains("Mobile")) {
            PngCupomFiscal cupomPNG = new PngCupomFiscal(cupom);
            cupomPNG.createImage();
            conteudo = cupomPNG.getBytesPNG();

            DocFlavor flavor = DocFlavor.INPUT_STREAM.PNG;
            DocAttributeSet das = new HashDocAttributeSet();

            das.add(MediaSizeName.ISO_A6);
            Doc doc = new SimpleDoc(new ByteArrayInputStream(conteudo), flavor, das);

            dpj.print(doc, printerAttributes);

        } else {
            // AUTOSENSE leaves the printer service to work out the format of the raw text bytes.
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

            DocAttributeSet das = new HashDocAttributeSet();
            das.add(PrintQuality.HIGH);
            Doc doc = new SimpleDoc(stream, flavor, das);

            dpj.print(doc, printerAttributes);

            // A DocPrintJob is used for a single print call, so the QR image needs a fresh job on
            // the same printer.
            dpj = impressora.createPrintJob();

            //qrcode no cupom
            NFQRCode qrCode = new NFQRCode(urlMunicipio, chaveAcesso);
            conteudo = qrCode.getPNG();
            stream = new ByteArrayInputStream(conteudo);

            flavor = DocFlavor.INPUT_STREAM.PNG;

            das = new HashDocAttributeSet();
            das.add(PrintQuality.HIGH);
            // Printable area of 80 by 50 millimetres, starting at the origin, for the QR image.
            das.add(new MediaPrintableArea(0, 0, 80, 50, MediaPrintableArea.MM));
            doc = new SimpleDoc(stream, flavor, das);

            dpj.print(doc, printerAttributes);
        }
    }

    /**
     * Lists the services that can print Printable content and returns the first one whose name
     * contains the given text. For example, "EPSON" matches any service with that substring, and
     * the order of the lookup decides which one wins. The method returns null when nothing matches
     * or when the lookup throws, including a null argument.
     */
    public static PrintService detectaImpressoras(String impressoraSelecionada) {
        try {
            DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            PrintService[] ps = PrintServiceLookup.lookupPrintServices(df, null);

            for (PrintService p : ps) {
                if (p.getName() != null && p.getName().contains(impressoraSelecionada)) {
                    return p;
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Grava o conteudo em um arquivo txt
     *
     * @param nomeArquivo caminho onde sera armazenado o txt
     * @param conteudo
     *
     */
    public static void saveArquivo(String nomeArquivo, String conteudo) throws IOException {

        // A null content writes nothing and creates no file; otherwise the file is overwritten,
        // using the platform default encoding.
        if (conteudo != null) {
            FileWriter fw = null;

            try {
                fw = new FileWriter(nomeArquivo);
                fw.write(conteudo);
                fw.close();
            } finally {
                if (fw != null) {
                    fw.close();
                }
            }
        }
    }

}
