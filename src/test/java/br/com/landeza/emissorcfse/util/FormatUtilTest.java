/*
 * FormatUtil's text rules on plain values: calendars, negative amounts, short numbers and a
 * partly typed CNPJ root.
 */
package br.com.landeza.emissorcfse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class FormatUtilTest {

    @Test
    void formataCalendarioNegativoNumeroCurtoERaizIncompleta() {
        // GregorianCalendar months start at 0, so 2 is March, printed day first as 05/03/2024.
        assertEquals("05/03/2024", FormatUtil.formatObject(new GregorianCalendar(2024, 2, 5)));
        // With false, -2.678 is cut toward zero to -2.67. With true it is rounded to -2.68, and
        // 0.00015 becomes 0.0.
        assertEquals(-2.67, FormatUtil.corrigirArredondamento(-2.678, 2, false), 0.0001);
        assertEquals(-2.68, FormatUtil.corrigirArredondamento(-2.678, 2, true), 0.0001);
        assertEquals(0.0, FormatUtil.corrigirArredondamento(0.00015, 2, false), 1e-9);
        assertEquals("123", FormatUtil.formatarNumeroCaxias("123"));
        assertEquals("12.345", FormatUtil.formatarNumeroCaxias("12345"));
        // Punctuation is stripped from a partly typed root. A full CNPJ keeps only its first 8
        // digits, the root.
        assertEquals("123456", FormatUtil.desformatCnpjRaiz("12.345.6/"));
        assertEquals("12345678", FormatUtil.desformatCnpjRaiz("12.345.678/0001-95"));
    }
}
