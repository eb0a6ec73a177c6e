/*
 * A rectangular box of the receipt picture drawn by PngCupomFiscal: left, top, width and height in
 * pixels.
 */
package br.com.landeza.emissorcfse.util;

import java.awt.Graphics2D;

public class Quadro {

    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public Quadro(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The next box starts here.
     */
    public int getBottom() {
        return top + height;
    }

    public void drawRect(Graphics2D graph) {
        graph.drawRect(left, top, width, height);
    }
}
