/*
 * Renders a QR code for looking up a receipt on a municipal portal and returns it as PNG bytes.
 * The URL and access key are fixed at construction, and getPNG builds a new image on each call.
 */
package br.com.landeza.emissorcfse.print;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class NFQRCode {

    private String urlMunicipio;
    private String chaveAcesso;

    public NFQRCode(String urlMunicipio, String chaveAcesso) {
        this.urlMunicipio = urlMunicipio;
        this.chaveAcesso = chaveAcesso;
    }

    /**
     * Draws on a 300x200 white canvas. The QR matrix is requested at 180x180, and ZXing may return
     * a larger matrix when the content needs it. Each set module becomes one black pixel, and the
     * code is centred horizontally at the top: a 180-wide code lands at x = (300 - 180) / 2 = 60.
     * The method returns null when encoding or PNG writing throws.
     */
    public byte[] getPNG() {
        try {
            BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_USHORT_565_RGB);
            Graphics2D graph = image.createGraphics();
            graph.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Graphics graphLocal = image.getGraphics();

            graphLocal.setColor(Color.white);
            graphLocal.fillRect(0, 0, image.getWidth(), image.getHeight());

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The encoded content is the municipal URL, the consulta.jspx path and the access key
            // as the nf parameter.
            BitMatrix byteMatrix = qrCodeWriter.encode(this.urlMunicipio + "/portal/consulta.jspx?nf=" + chaveAcesso, BarcodeFormat.QR_CODE, 180, 180, null);
            int qrSize = byteMatrix.getWidth();
            BufferedImage imageQrCode = new BufferedImage(qrSize, qrSize, BufferedImage.TYPE_INT_RGB);
            imageQrCode.createGraphics();

            Graphics2D graphics = (Graphics2D) imageQrCode.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, qrSize, qrSize);
            graphics.setColor(Color.BLACK);

            for (int i = 0; i < qrSize; i++) {
                for (int j = 0; j < qrSize; j++) {
                    if (byteMatrix.get(i, j)) {
                        graphics.fillRect(i, j, 1, 1);
                    }
                }
            }

            image.getGraphics().drawImage(imageQrCode, (300 - imageQrCode.getWidth()) / 2, 0, imageQrCode.getWidth(), imageQrCode.getHeight(), null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
