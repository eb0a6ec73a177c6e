/*
 * Static helpers that turn raw values into display text and back: digit strings get masks chosen
 * by their length, numbers are printed in pt-BR, US or default-locale patterns, text is trimmed,
 * cut or stripped of accents, and strings are parsed with logged fallbacks instead of exceptions.
 * The class holds no state, and each formatter and parser is built inside the call that uses it. A
 * few methods are composites that chain the others. formatCnpjCpf dispatches to formatCpf or
 * formatCnpj, and normalizarString runs three cleaners in a fixed order. formatTelefones,
 * formatEnderecoCompleto and formatLastModified delegate to the phone, CEP and HTTP-date
 * formatters.
 */
package br.com.landeza.emissorcfse.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no fields, so each result depends only on the arguments and, where a formatter uses no
 * explicit locale or zone, on the JVM defaults.
 */
public class FormatUtil {

    /**
     * Divides by 1024 once per unit until the value drops below 1024, stopping at GB. For example,
     * 1536 becomes 1.5 and gives "1.5 KB", and a value of 2048 GB or more stays in GB. Below 1024
     * the value is rounded to whole bytes.
     */
    public static String formatBytes(double bytes) {
        double divisor = 1024;
        if (bytes >= divisor) {
            // This pattern takes its separators from the default locale, so the decimal mark can
            // be ',' or '.'.
            DecimalFormat df = new DecimalFormat("###,##0.#");
            String[] multiplos = new String[]{" KB", " MB", " GB"};
            for (int i = 0; i < multiplos.length; i++) {
                bytes = bytes / divisor;
                // The second test forces a return at the last unit, so the loop never falls
                // through with a divided value.
                if (bytes < divisor || i == multiplos.length - 1) {
                    return df.format(bytes) + multiplos[i];
                }
            }
        }
        return Math.round(bytes) + " bytes";
    }

    /**
     * A negative vezes makes the StringBuilder constructor throw NegativeArraySizeException, and
     * zero gives "".
     */
    public static String fill(char c, int vezes) {
        StringBuilder sb = new StringBuilder(vezes);
        for (int i = 0; i < vezes; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Keeps the text on the left and fills with spaces on the right, cutting to exactly tamanho
     * characters: "ab" with 4 gives "ab  ", and "abcdef" with 4 gives "abcd".
     */
    public static String leftPad(String valor, int tamanho) {
        if (valor != null) {
            String result = valor + fill(' ', tamanho);
            return result.substring(0, tamanho);
        } else {
            return null;
        }
    }

    /**
     * Fills spaces on the left so the text ends at the right edge. Longer input keeps its first
     * tamanho characters, so "abcdef" with 4 gives "abcd".
     */
    public static String rightPad(String valor, int tamanho) {
        if (valor != null) {
            int t = valor.length();
            if (t > tamanho) {
                return valor.substring(0, tamanho);
            } else if (t == tamanho) {
                return valor;
            } else {
                return fill(' ', tamanho - t) + valor;
            }
        } else {
            return null;
        }
    }

    /**
     * Same as rightPad except that longer input keeps its last tamanho characters: "abcdef" with 4
     * gives "cdef".
     */
    public static String rightPadUltimos(String valor, int tamanho) {
        if (valor != null) {
            int t = valor.length();
            if (t > tamanho) {
                return valor.substring(t - tamanho, t);
            } else if (t == tamanho) {
                return valor;
            } else {
                return fill(' ', tamanho - t) + valor;
            }
        } else {
            return null;
        }
    }

    /**
     * Appends zeros on the right until the text has 14 characters, for example "123" becomes "123"
     * plus eleven zeros. Null, empty, 14, 15 and longer inputs come back unchanged.
     */
    public static String formatCnpjRaiz(String cnpj) {
        String newCNPJ = cnpj;
        if (cnpj != null && cnpj.length() != 14 && cnpj.length() != 15) {
            int dif = 14 - cnpj.length();
            // dif equals 14 only for an empty string, so this test leaves "" alone. A length above
            // 14 makes dif negative and the loop does not run.
            if (dif < 14) {
                for (int i = 0; i < dif; i++) {
                    newCNPJ = newCNPJ.concat("0");
                }
            }
        }
        return newCNPJ;
    }

    /**
     * Keeps only the digits. When more than 8 digits remain, only the first 8 are returned.
     */
    public static String desformatCnpjRaiz(String cnpj) {
        StringBuilder newCNPJ = new StringBuilder();
        // Null is returned as null rather than "".
        if (cnpj == null) {
            return cnpj;
        }

        char[] val = cnpj.toCharArray();

        int x = val.length;
        for (int i = 0; i < x; i++) {
            if ((val[i] >= '0') && (val[i] <= '9')) {
                newCNPJ.append(val[i]);
            }
        }
        if (newCNPJ.length() > 8) {
            return newCNPJ.substring(0, 8);
        } else {
            return newCNPJ.toString();
        }
    }

    /**
     * The trimmed text is masked only at 14 characters, as 12.345.678/0001-90, or at 15, as
     * 123.456.789/0001-90. Other lengths come back trimmed but unmasked, and null gives "".
     */
    public static String formatCnpj(String cnpj) {
        if (cnpj != null) {
            cnpj = cnpj.trim();
            String result = cnpj;
            if (cnpj.length() == 14) {
                result = cnpj.substring(0, 2) + "."
                        + cnpj.substring(2, 5) + "."
                        + cnpj.substring(5, 8) + "/"
                        + cnpj.substring(8, 12) + "-"
                        + cnpj.substring(12, 14);
            }
            if (cnpj.length() == 15) {
                result = cnpj.substring(0, 3) + "."
                        + cnpj.substring(3, 6) + "."
                        + cnpj.substring(6, 9) + "/"
                        + cnpj.substring(9, 13) + "-"
                        + cnpj.substring(13, 15);
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * Returns the digits only when exactly 14 remain. Otherwise the original input comes back
     * untouched, mask included, so callers cannot assume a digits-only result.
     */
    public static String desformatCnpj(String cnpj) {
        StringBuilder newCNPJ = new StringBuilder();
        if (cnpj == null) {
            return cnpj;
        }

        char[] val = cnpj.toCharArray();

        for (int i = 0; i < val.length; i++) {
            if ((val[i] >= '0') && (val[i] <= '9')) {
                newCNPJ.append(val[i]);
            }
        }
        if (newCNPJ.toString().length() == 14) {
            return newCNPJ.toString();
        }
        return cnpj;
    }

    /**
     * Masks exactly 11 trimmed characters as 123.456.789-01. Other lengths are returned trimmed,
     * and null gives "".
     */
    public static String formatCpf(String cpf) {
        if (cpf != null) {
            cpf = cpf.trim();
            String result = cpf;
            if (cpf.length() == 11) {
                result = cpf.substring(0, 3) + "."
                        + cpf.substring(3, 6) + "."
                        + cpf.substring(6, 9) + "-"
                        + cpf.substring(9, 11);
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * Mirrors desformatCnpj with 11 digits: "123.456.789-01" gives "12345678901", and any other
     * digit count returns the input as given.
     */
    public static String desformatCpf(String cpf) {
        StringBuilder newCPF = new StringBuilder();

        if (cpf == null) {
            return cpf;
        }

        char[] val = cpf.toCharArray();

        for (int i = 0; i < val.length; i++) {
            if ((val[i] >= '0') && (val[i] <= '9')) {
                newCPF.append(val[i]);
            }
        }
        if (newCPF.toString().length() == 11) {
            return newCPF.toString();
        }
        return cpf;
    }

    /**
     * Chooses the mask by trimmed length. 11 goes to formatCpf, 14 and 15 go to formatCnpj,
     * anything else is returned trimmed, and null gives "".
     */
    public static String formatCnpjCpf(String cnpjCpf) {
        String result = "";
        if (cnpjCpf != null) {
            cnpjCpf = cnpjCpf.trim();
            switch (cnpjCpf.length()) {
                case 11:
                    result = FormatUtil.formatCpf(cnpjCpf);
                    break;
                case 14:
                    result = FormatUtil.formatCnpj(cnpjCpf);
                    break;
                case 15:
                    result = FormatUtil.formatCnpj(cnpjCpf);
                    break;
                default:
                    result = cnpjCpf;
            }
        }
        return result;
    }

    /**
     * Uses pt-BR symbols with two fixed decimals and the DecimalFormat default HALF_EVEN rounding:
     * 1234.5 gives "1.234,50". Null gives "0,00" instead of "".
     */
    public static String formatBigDecimal(BigDecimal valor) {
        if (valor != null) {
            NumberFormat nf = NumberFormat.getInstance(new Locale("PT", "BR"));
            // The pattern is applied only when the locale returns a DecimalFormat, otherwise the
            // locale's own default pattern is used.
            if (nf instanceof DecimalFormat) {
                DecimalFormat df = (DecimalFormat) nf;
                df.applyPattern("###,##0.00");
            }
            return nf.format(valor);
        }
        return "0,00";
    }

    /**
     * Turns every comma and every period into a period, so "12,5" becomes "12.5". Null and empty
     * input come back as given.
     */
    public static String trocaVirgula(String valor) {
        StringBuilder newVal = new StringBuilder();

        if (valor == null || valor.length() == 0) {
            return valor;
        }

        char[] val = valor.toCharArray();

        for (int i = 0; i < val.length; i++) {
            if ((val[i] == ',') || (val[i] == '.')) {
                newVal.append('.');
            } else {
                newVal.append(val[i]);
            }
        }
        return newVal.toString();
    }

    public static String formatDate(Date data) {
        return formatDate(data, "dd/MM/yyyy");
    }

    public static String formatDateTime(Date data) {
        return formatDate(data, "dd/MM/yyyy HH:mm:ss");
    }

    /**
     * A new SimpleDateFormat is built on each call, in the default time zone and locale. Null
     * gives "".
     */
    public static String formatDate(Date data, String formato) {
        if (data == null) {
            return "";
        }
        SimpleDateFormat df = new SimpleDateFormat(formato);
        return df.format(data);
    }

    /**
     * Pads with zeros on the left up to zerosEsquerda characters: 42 with 5 gives "00042". Longer
     * numbers are not cut.
     */
    public static String formatLong(long valor, int zerosEsquerda) {
        StringBuilder sb = new StringBuilder();
        String sv = Long.toString(valor);
        int diferenca = zerosEsquerda - sv.length();
        for (int i = 1; i <= diferenca; i++) {
            sb.append('0');
        }
        sb.append(sv);
        return sb.toString();
    }

    /**
     * With casasDecimais 0 the pattern has no decimal mark, which gives no decimal places.
     */
    public static String formatDouble(double valor, int casasDecimais) {
        NumberFormat nf = NumberFormat.getInstance(new Locale("PT", "BR"));
        if (nf instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) nf;
            StringBuilder pattern = new StringBuilder();
            // With casasDecimais above 0 the pattern is "###,##0." plus that many zeros, so
            // 1234.567 with 2 gives "1.234,57" in pt-BR.
            pattern.append(casasDecimais > 0 ? "###,##0." : "###,##0");
            for (int i = 1; i <= casasDecimais; i++) {
                pattern.append('0');
            }
            df.applyPattern(pattern.toString());
        }
        return nf.format(valor);
    }

    /**
     * Uses US symbols and no grouping, so the output has a '.' decimal point: 1234.5 with 2 gives
     * "1234.50".
     */
    public static String formatDoubleXML(double valor, int casasDecimais) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) nf;
            StringBuilder pattern = new StringBuilder();
            pattern.append(casasDecimais > 0 ? "#####0." : "#####0");
            for (int i = 1; i <= casasDecimais; i++) {
                pattern.append('0');
            }
            df.applyPattern(pattern.toString());
        }
        return nf.format(valor);
    }

    /**
     * Rounds to two places by formatting with US symbols and parsing the text back. Values below 1
     * format without a leading zero, as in ".50", which Double.parseDouble still accepts.
     */
    public static double formatDouble2Decimals(double valor) {
        DecimalFormat df = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
        return Double.parseDouble(df.format(valor));
    }

    /**
     * String.valueOf turns a null argument into the text "null", which the third test rejects.
     */
    public static String formatInscricaoEstadual(Object valor) {
        String inscricao = String.valueOf(valor);
        if (inscricao != null
                && inscricao.trim().length() > 3
                && !inscricao.equals("null")
                && !"ISENTO".equalsIgnoreCase(inscricao.trim())) {
            // Splits after the third trimmed character and brings the rest to exactly 7
            // characters, zero-padded on the left or cut: "123456" gives "123/0000456". Blank
            // text, three characters or fewer, "null" and ISENTO in any case all give " - ".
            String inscricaoLeft = inscricao.trim().substring(0, 3);
            String inscricaoRight = inscricao.trim().substring(3);
            if (inscricaoRight.length() > 7) {
                inscricaoRight = inscricaoRight.substring(0, 7);
            } else {
                while (inscricaoRight.length() < 7) {
                    inscricaoRight = "0" + inscricaoRight;
                }
            }
            return inscricaoLeft.concat("/").concat(inscricaoRight);
        }
        return " - ";
    }

    /**
     * Parses the whole text as a BigInteger and groups it with pt-BR dots: "1234567" gives
     * "1.234.567". The parse uses the untrimmed text, so surrounding spaces or a decimal part make
     * it fail. The error is logged at SEVERE and "" is returned.
     */
    public static String formatNumeroParaMilhar(Object valor) {
        String numero = String.valueOf(valor);
        if (numero != null && numero.trim().length() > 0 && !numero.equals("null")) {
            try {
                DecimalFormat df = new DecimalFormat("###,###,###,###,###", new DecimalFormatSymbols(new Locale("pt", "BR")));
                return df.format(new BigInteger(numero));
            } catch (NumberFormatException ex) {
                Logger.getLogger(FormatUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return "";
    }

    /**
     * Inserts '.' before the characters at indexes 2 and 5 and '/' before index 10, whatever the
     * input length: "123456789012" gives "12.345.67890/12". Null and blank give "".
     */
    public static String formatCEI(Object valor) {
        String numero = String.valueOf(valor);
        StringBuilder ceiFormatado = new StringBuilder();
        if (numero != null && numero.trim().length() > 0 && !numero.equals("null")) {
            char[] cei = numero.toCharArray();
            for (int pos = 0; pos < cei.length; pos++) {
                if (pos == 2 || pos == 5) {
                    ceiFormatado.append(".");
                } else if (pos == 10) {
                    ceiFormatado.append("/");
                }
                ceiFormatado.append(cei[pos]);
            }
            return String.valueOf(ceiFormatado);
        }
        return "";
    }

    /**
     * Adds a single leading zero below 10, so 7 gives "07".
     */
    public static String formatDoisZeros(long i) {
        if (i < 10L) {
            return "0" + i;
        } else {
            return Long.toString(i);
        }
    }

    public static String removerAcentuacao(String texto) {
        return removerAcentuacao(texto, false);
    }

    /**
     * Each replaceAll maps a set of accented Latin letters to the plain letter of the same case.
     * Characters outside these sets pass through unchanged.
     */
    public static String removerAcentuacao(String texto, boolean xml) {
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

            if (!xml) {
                // Outside XML mode the characters ' < > | and / are removed. The \\| in the class
                // is an escaped pipe, so backslashes are kept.
                texto = texto.replaceAll("['<>\\|/]", "");
            }
        }
        return texto;
    }

    /**
     * intValue keeps only the low 32 bits of the long, and a null argument throws
     * NullPointerException.
     */
    public static int longToInt(Long l) {
        return l.intValue();
    }

    /**
     * Pads with c on the left to tamanho: "7" with 3 and '0' gives "007". Null or empty input
     * gives tamanho copies of c, and longer input keeps its first tamanho characters.
     */
    public static String padL(String valor, int tamanho, char c) {
        if (valor == null || valor.length() == 0) {
            return fill(c, tamanho);
        } else if (valor.length() >= tamanho) {
            return valor.substring(0, tamanho);
        } else {
            StringBuilder sb = new StringBuilder(tamanho);
            for (int i = 1; i <= (tamanho - valor.length()); i++) {
                sb.append(c);
            }
            sb.append(valor);
            return sb.toString();
        }
    }

    /**
     * Uppercases the first character and every character that follows a space, and lowercases all
     * others: "ana DA silva" gives "Ana Da Silva". Only the space character counts as a separator.
     */
    public static String capitalize(String str) {
        // A whitespace-only string counts as empty here and is returned unchanged.
        if (isEmpty(str)) {
            return str;
        }
        StringBuilder result = new StringBuilder();

        boolean leuEspaco = true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (leuEspaco) {
                result.append(Character.toUpperCase(c));
                leuEspaco = false;
            } else {
                result.append(Character.toLowerCase(c));
            }
            leuEspaco = (c == ' ');

        }
        return result.toString();
    }

    /**
     * Zero-pads to nine digits, so 42 gives "000000042", and longer numbers are not cut. A null
     * argument makes DecimalFormat throw IllegalArgumentException, which is caught, so the result
     * is "".
     */
    public static String formatNumber9(Long numero) {
        DecimalFormat df9 = new DecimalFormat("000000000");
        try {
            return df9.format(numero);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Cuts to tam characters. A null dado throws NullPointerException.
     */
    public static String at(String dado, int tam) {
        if (dado.length() > tam) {
            return dado.substring(0, tam);
        } else {
            return dado;
        }
    }

    /**
     * The value is end minus start, so an end before the start gives a negative duration that is
     * shown with the " (-) " marker.
     */
    public static String formatTempo(Date dInicio, Date dFinal) {
        return formatTempo(dFinal.getTime() - dInicio.getTime());
    }

    /**
     * Breaks milliseconds into days, hours, minutes and seconds, each nested step running only
     * when the previous unit overflows. For example, 90061500 ms gives 1 day, 1 hour, 1 minute, 1
     * second and 500 ms. Units equal to zero are left out, and the remaining milliseconds are
     * always printed with two decimals.
     */
    public static String formatTempo(double ms) {
        StringBuilder sb = new StringBuilder();
        double segundos = 0;
        double minutos = 0;
        double horas = 0;
        double dias = 0;

        if (ms < 0) {
            sb.append(" (-) ");
            ms = Math.abs(ms);
        }

        // The test is strictly greater, so exactly 1000 ms stays as 1000 ms rather than 1 second.
        if (ms > 1000) {
            segundos = Math.floor(ms / 1000);
            ms -= (segundos * 1000);
            if (segundos >= 60) {
                minutos = Math.floor(segundos / 60);
                segundos -= (minutos * 60);
                if (minutos >= 60) {
                    horas = Math.floor(minutos / 60);
                    minutos -= (horas * 60);
                    if (horas >= 24) {
                        dias = Math.floor(horas / 24);
                        horas -= (dias * 24);
                    }
                }
            }
        }
        DecimalFormat dfInt = new DecimalFormat("###0");
        if (dias > 0) {
            sb.append(dfInt.format(dias)).append("dias ");
        }
        if (horas > 0) {
            sb.append(dfInt.format(horas)).append("horas ");
        }
        if (minutos > 0) {
            sb.append(dfInt.format(minutos)).append("min ");
        }
        if (segundos > 0) {
            sb.append(dfInt.format(segundos)).append("seg ");
        }
        // Both DecimalFormats here use the default locale, so the decimal mark of the ms part
        // varies with it.
        DecimalFormat df = new DecimalFormat("###0.00");
        sb.append(df.format(ms)).append("ms ");
        return sb.toString();
    }

    public static String notNull(String valor) {
        if (valor == null) {
            return "";
        } else {
            return valor;
        }
    }

    public static String notNullTrim(String valor) {
        if (valor == null) {
            return "";
        } else {
            return valor.trim();
        }
    }

    /**
     * Unboxes the value when it is not null and otherwise returns the given default.
     */
    public static boolean notNull(Boolean value, boolean valueIfNull) {
        return (value == null) ? valueIfNull : value;
    }

    /**
     * Two nulls are equal. Numbers of any boxed type are compared by doubleValue, so Integer 1,
     * Long 1 and Double 1.0 match, and all other objects use equals.
     */
    public static boolean equals(Object a, Object b) {
        if (a == null) {
            return b == null;
        } else if (b == null) {
            return false;
        } else {
            if ((a instanceof Number) && (b instanceof Number)) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }

            return a.equals(b);
        }
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }
    
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
    
    /**
     * A string of only whitespace counts as empty.
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.trim().isEmpty());
    }

    public static boolean isEmpty(Collection list) {
        return list == null || list.isEmpty();
    }

    /**
     * The numeric overloads treat zero as empty, the same as null.
     */
    public static boolean isEmpty(Long vlr) {
        return vlr == null || vlr == 0;
    }

    public static boolean isEmpty(Integer vlr) {
        return vlr == null || vlr == 0;
    }

    public static boolean isEmpty(Double vlr) {
        return vlr == null || vlr == 0;
    }
    
    /**
     * Inserts a hyphen only when the trimmed text has 8 characters: "12345678" gives "12345-678".
     * Other lengths come back trimmed, and null gives "".
     */
    public static String formatCep(String cep) {
        cep = (cep != null) ? cep.trim() : "";
        if (cep.length() != 8) {
            return cep;
        }
        return cep.substring(0, 5) + "-" + cep.substring(5);
    }
    
    /**
     * A null cep throws NullPointerException.
     */
    public static String desformatCep(String cep) {
        return cep.replace("-", "");
    }

    /**
     * Scans from the right and inserts a single '.' after the third digit when more digits
     * follow, e.g. "12345" gives "12.345" and "123" stays "123". Only one separator is ever
     * added. Any non-digit returns the input unchanged.
     */
    public static String formatarNumeroCaxias(String numero) {
        if (numero == null) {
            return "";
        }

        boolean soNumeros = true;
        Stack<Character> pilha = new Stack<>();

        int cnt = 0;
        // Reads from the last character so the digits can be pushed onto the stack. Popping them
        // later restores the original order with the separator in place.
        for (int i = numero.length() - 1; (i >= 0) && soNumeros; i--) {
            char c = numero.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                pilha.push(c);
                cnt++;
                // The i > 0 test stops a leading '.' when the input has exactly three digits.
                if (cnt == 3 && i > 0) {
                    pilha.push('.');
                }
            } else {
                soNumeros = false;
            }
        }

        if (!soNumeros) {
            return numero;
        }

        StringBuilder result = new StringBuilder();
        while (pilha.size() > 0) {
            result.append(pilha.pop());
        }
        return result.toString();
    }

    /**
     * Appends prefixo, str and sufixo together only when str is non-blank, so a blank value leaves
     * sb untouched with no stray prefix. A null prefixo or sufixo is skipped.
     */
    public static void addIfNotEmpty(String str, StringBuilder sb, String prefixo, String sufixo) {
        if (str != null && str.trim().length() > 0) {
            if (prefixo != null) {
                sb.append(prefixo);
            }
            sb.append(str);

            if (sufixo != null) {
                sb.append(sufixo);
            }
        }
    }

    /**
     * Picks the layout from the digit count. 8 and 9 split the number with one space, 10 and 11
     * add a two-digit area code in parentheses, and 12 and 13 add a "+" and two leading digits
     * before that. Above 13 the tail is not split, and below 8 the text is returned as is. For
     * example, "1123456789" gives "(11) 2345 6789". A null value throws NullPointerException.
     */
    public static String getTelefoneFormatadoVersao11(String telefone) {
        if (telefone.length() == 8) {
            return telefone.substring(0, 4) + " " + telefone.substring(4);
        }

        if (telefone.length() == 9) {
            return telefone.substring(0, 5) + " " + telefone.substring(5);

        }

        if (telefone.length() == 10) {
            return "(" + telefone.substring(0, 2) + ") " + telefone.substring(2, 6) + " " + telefone.substring(6);
        }

        if (telefone.length() == 11) {
            return "(" + telefone.substring(0, 2) + ") " + telefone.substring(2, 7) + " " + telefone.substring(7);

        }

        if (telefone.length() == 12) {
            return "+" + telefone.substring(0, 2) + " (" + telefone.substring(2, 4) + ") " + telefone.substring(4, 8) + " " + telefone.substring(8);

        }

        if (telefone.length() == 13) {
            return "+" + telefone.substring(0, 2) + " (" + telefone.substring(2, 4) + ") " + telefone.substring(4, 9) + " " + telefone.substring(9);
        }

        if (telefone.length() > 13) {
            return "+" + telefone.substring(0, 2) + " (" + telefone.substring(2, 4) + ") " + telefone.substring(4);
        }

        return telefone;
    }

    /**
     * Compares case-insensitively and stops at the first match. A blank org is always false, even
     * when lista holds blanks.
     */
    public static boolean in(String org, String... lista) {
        if (isEmpty(org)) {
            return false;
        }
        boolean result = false;
        int i = 0;
        while (!result && i < lista.length) {
            result = org.equalsIgnoreCase(lista[i]);
            i++;
        }
        return result;
    }

    /**
     * Keeps only the digits and normalizes them to four. 1 digit such as "7" gives "0700", 2
     * digits "14" give "1400", 3 digits "701" give "0701", and more than four keep the first four.
     * Null, empty or digit-free input gives "0000".
     */
    public static String getLei116Limpo(String codigo) {
        if (codigo == null || codigo.length() == 0) {
            return "0000";
        }

        codigo = somenteNumeros(codigo);
        int tam = codigo.length();
        switch (tam) {
            case 0:
                codigo = "0000";
                break;
            case 1:
                codigo = "0" + codigo + "00";
                break;
            case 2:
                codigo = codigo + "00";
                break;
            case 3:
                codigo = "0" + codigo;
                break;
            case 4:
                break;
            default:
                codigo = codigo.substring(0, 4);
        }
        return codigo;
    }

    /**
     * Blank input gives "", as does input with no ASCII digits.
     */
    public static String somenteNumeros(String str) {
        StringBuilder sb = new StringBuilder();

        if (!isEmpty(str)) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Null gives the literal text "null". Longer text is cut and "..." is appended, so the result
     * can be up to maxSize + 3 characters. Math.max keeps a negative maxSize from throwing, which
     * leaves just "...".
     */
    public static String cut(String texto, int maxSize) {
        if (texto == null) {
            return "null";
        } else if (texto.length() > maxSize) {
            return texto.substring(0, Math.max(maxSize, 0)) + "...";
        } else {
            return texto;
        }
    }

    /**
     * Blank input gives 0. Text that Double.parseDouble rejects, such as "1,5" with a comma, is
     * logged at WARNING and also gives 0, so callers cannot tell a failure from a real zero.
     */
    public static double getDouble(String org) {
        try {
            org = (org != null) ? org.trim() : "";
            if (org.length() <= 0) {
                return 0;
            } else {
                return Double.parseDouble(org);
            }
        } catch (Exception e) {
            // Index 0 of the stack trace is getStackTrace itself and index 1 is this method, so
            // index 2 is the caller named in the log.
            StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
            Logger.getLogger(FormatUtil.class.getName()).log(Level.WARNING, "Nao foi possivel converter a string ''{0}'' para double. Chamado a partir de: [ {1} ] {2}", new Object[]{org, ste.toString(), e.getMessage()});
            return 0;
        }
    }

    /**
     * Returns null for blank input and for any failure, including text that does not parse and an
     * invalid pattern, and logs the failure with the caller frame. SimpleDateFormat is lenient by
     * default, so out-of-range fields can roll over instead of failing.
     */
    public static Date getDate(String org, String formato) {
        try {
            org = (org != null) ? org.trim() : "";
            if (org.length() <= 0) {
                return null;
            } else {
                return new SimpleDateFormat(formato).parse(org);
            }
        } catch (Exception e) {
            StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
            Logger.getLogger(FormatUtil.class.getName())
                    .log(Level.WARNING, "Nao foi possivel converter a string ''{0}'' para Date. Chamado a partir de: [ {1} ] {2}"
                            , new Object[]{org, ste.toString(), e.getMessage()});
            return null;
        }
    }

    /**
     * Works the same as getDouble. Blank input, non-integer text and out-of-range values all give
     * 0, and only the failures are logged.
     */
    public static int getInteger(String org) {
        try {
            org = (org != null) ? org.trim() : "";
            if (org.length() <= 0) {
                return 0;
            } else {
                return Integer.parseInt(org);
            }
        } catch (Exception e) {
            StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
            Logger.getLogger(FormatUtil.class.getName())
                    .log(Level.WARNING, "Nao foi possivel converter a string ''{0}'' para int. Chamado a partir de: [ {1} ] {2}"
                            , new Object[]{org, ste.toString(), e.getMessage()});
            return 0;
        }
    }

    /**
     * Cuts the decimal text of valor to casas digits, e.g. 2.678 with 2 gives 2.67. When
     * arredondarUltimaCasa is set and the next digit is 5 or more, one unit of the last place is
     * added, giving 2.68. With casas 0 only the integer part is kept. A negative valor is cut as
     * its magnitude and keeps its sign.
     */
    public static double corrigirArredondamento(double valor, int casas, boolean arredondarUltimaCasa) {
        // Recursing on the magnitude lets the digit scan below assume there is no minus sign.
        if (valor < 0) {
            return -corrigirArredondamento(-valor, casas, arredondarUltimaCasa);
        }
        // toPlainString avoids exponent notation, so the scan sees only digits and one '.'.
        // BigDecimal.valueOf yields text such as "5.0", which always has a digit after the point.
        String str = BigDecimal.valueOf(valor).toPlainString();
        // strInt starts as "0" so an empty integer part still parses, and the extra leading zero
        // does not change the value.
        String strInt = "0";
        String strDec = null;
        int qtdCasas = 0;
        boolean parteInt = true;

        int len = str.length();

        int ic = 0;
        // Copies integer digits, then decimal digits until casas of them are taken. With casas 0
        // the loop runs until the '.' breaks it, and afterwards ic points at the first unread
        // character.
        while ((casas == 0 || qtdCasas < casas) && ic < len) {
            char c = str.charAt(ic);
            if (c == '.') {
                if (casas == 0) {
                    break;
                }
                strDec = "";
                parteInt = false;
                ic++;
                continue;
            }

            if (parteInt) {
                strInt += c;
            } else {
                strDec += c;
                qtdCasas++;
            }

            ic++;

        }

        double result = Double.parseDouble(strInt + "."
                + ((strDec != null) ? strDec : "0"));

        if (arredondarUltimaCasa) {
            // Stepping back and comparing with length - 1 checks that an unread character exists.
            // If valor has fewer decimals than casas, nothing is left and no rounding happens.
            ic--;
            if (ic < (str.length() - 1)) {
                ic++;
                char cTeste = str.charAt(ic);

                // This only occurs with casas 0, where the scan stopped on the '.'. For example,
                // 2.6 with casas 0 reads '6' here and the result goes from 2.0 to 3.0.
                if (cTeste == '.') {
                    ic++;
                    cTeste = str.charAt(ic);
                }

                if (cTeste >= '5') {
                    double escala;
                    if (casas != 0) {

                        BigDecimal base = new BigDecimal(1);
                        BigDecimal pot = new BigDecimal(Math.pow(10, casas));

                        // 1 divided by 10^casas at scale casas is exactly one unit of the last
                        // kept place, for example 0.01 for casas 2.
                        escala = base.divide(pot, casas, RoundingMode.CEILING).doubleValue();
                    } else {
                        escala = 1;
                    }
                    result += escala;
                }
            }
        }

        return result;
    }

    /**
     * The difference counts as inside when its absolute value is at most 0.02. A null argument
     * throws NullPointerException on unboxing.
     */
    public static boolean dentroArredondamento2Centavos(Double v1, Double v2) {
        Double diferente = v1 - v2;
        diferente = Math.abs(diferente);
        if (diferente > 0.02) {
            return false;
        }
        return true;
    }

    public static boolean foraArredondamento2Centavos(Double v1, Double v2) {
        return !dentroArredondamento2Centavos(v1, v2);
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, and an empty string returns true
     * because no character fails.
     */
    public static boolean isDigitos(String texto) {
        if (texto == null) {
            return false;
        }

        for (int i = 0; i < texto.length(); i++) {
            if (!Character.isDigit(texto.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * separador is used as a regular expression by String.split. The method returns the trimmed
     * second piece, so "nome = Ana" with "=" gives "Ana". With no split, or a blank separador, str
     * comes back whole, and blank str gives "".
     */
    public static String getProperty(String str, String separador) {
        if (isEmpty(str)) {
            return "";
        }
        if (isEmpty(separador)) {
            return str;
        }

        String[] aStr = str.split(separador);
        if (aStr.length > 1) {
            return (aStr[1] != null) ? aStr[1].trim() : "";
        }
        return str;
    }

    /**
     * Each overload appends one field followed by ';', so a row built this way ends with a
     * trailing ';'. Strings are wrapped in double quotes, and null becomes an empty field.
     */
    public static void addToCsv(String value, StringBuilder csv) {
        csv.append("\"").append((value != null) ? value : "").append("\"").append(';');
    }

    public static void addToCsv(Number value, StringBuilder csv) {
        // Numbers use two decimals with default-locale separators.
        csv.append((value != null) ? new DecimalFormat("###0.00").format(value) : "").append(';');
    }

    public static void addToCsv(Date value, StringBuilder csv) {
        csv.append((value != null) ? new SimpleDateFormat("dd/MM/yyyy").format(value) : "").append(';');
    }

    /**
     * Lays out SQL for logging with plain, case-sensitive text replacement. Only lowercase
     * keywords surrounded by spaces are matched. Every comma is moved onto a new line, including
     * commas inside literals. Null and blank input give bracketed marker text instead.
     */
    public static String formatSql(String sql) {

        return (sql != null)
                ? ((sql.trim().length() != 0)
                ? sql.replace(",", "\n,\t")
                .replace(" from ", "\nfrom ")
                .replace(" where ", "\nwhere ")
                .replace(" and ", "\n\tand ")
                .replace(" or ", "\n\tor ")
                .replace(" order by ", "\norder by ")
                .replace(" group by ", "\ngroup by") : "[sql is empty]") : "[sql = null]";
    }

    /**
     * Sets each element to 0.0 in place and does nothing for null.
     */
    public static void resetArray(Double[] a) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                a[i] = 0.0;
            }
        }
    }

    /**
     * Returns the text before the first '/', so "12.345.678/0001-90" gives "12.345.678". Text
     * without '/' is returned whole, and blank gives "".
     */
    public static String getCpfCnpjRaiz_formatado(String cpfcnpj_formatado) {
        if (isEmpty(cpfcnpj_formatado)) {
            return "";
        }

        int pos = cpfcnpj_formatado.indexOf("/");
        if (pos >= 0) {
            return cpfcnpj_formatado.substring(0, pos);
        }
        return cpfcnpj_formatado;
    }

    /**
     * Returns the text after the first '/', so "12.345.678/0001-90" gives "0001-90". Text without
     * '/' gives "", unlike the root variant.
     */
    public static String getCpfCnpjFilial_formatado(String cpfcnpj_formatado) {
        if (isEmpty(cpfcnpj_formatado)) {
            return "";
        }

        int pos = cpfcnpj_formatado.indexOf("/");
        if (pos >= 0) {
            return cpfcnpj_formatado.substring(pos + 1);
        }
        return "";
    }

    /**
     * Masks the first nine characters as 12.34.567-89 and drops anything after them. Shorter or
     * blank codes come back unchanged.
     */
    public static String getCodTribDesifFormatado(String cod) {

        if (isEmpty(cod)) {
            return cod;
        }

        if (cod.length() < 9) {
            return cod;
        }

        String formatado = cod.substring(0, 2) + ".";
        formatado += cod.substring(2, 4) + ".";
        formatado += cod.substring(4, 7) + "-";
        formatado += cod.substring(7, 9);

        return formatado;
    }

    /**
     * Keeps only ASCII digits. Blank input is returned as given rather than as "".
     */
    public static String getCodigoDesformatado(String cod) {
        StringBuilder desformat = new StringBuilder();
        if (isEmpty(cod)) {
            return cod;
        }

        char[] val = cod.toCharArray();

        for (int i = 0; i < val.length; i++) {
            if ((val[i] >= '0') && (val[i] <= '9')) {
                desformat.append(val[i]);
            }
        }
        return desformat.toString();
    }

    /**
     * Blank input gives null. Longer text is cut to tam characters with "..." added, so the result
     * can be tam + 3 long.
     */
    public static String getStringCurta(String valor, int tam) {
        if (isEmpty(valor)) {
            return null;
        }
        if (valor.length() > tam) {
            return valor.substring(0, tam) + "...";
        } else {
            return valor;
        }
    }

    /**
     * Masks the first eight characters as 1.2.3.45.67-8 and drops any extra characters. Shorter or
     * blank codes come back unchanged.
     */
    public static String getCosifFormatado(String cod) {
        if (isEmpty(cod)) {
            return cod;
        }

        if (cod.length() < 8) {
            return cod;
        }

        String formatado = cod.substring(0, 1) + ".";
        formatado += cod.substring(1, 2) + ".";
        formatado += cod.substring(2, 3) + ".";
        formatado += cod.substring(3, 5) + ".";
        formatado += cod.substring(5, 7) + "-";
        formatado += cod.substring(7, 8);

        return formatado;
    }

    /**
     * Builds a new reversed list and leaves the original unchanged. Null gives null.
     */
    @SuppressWarnings("rawtypes")
    public static List inverterLista(List original) {
        if (original != null) {
            List destino = new ArrayList(original.size());

            for (int i = original.size() - 1; i >= 0; i--) {
                destino.add(original.get(i));
            }
            return destino;
        }
        return null;
    }

    /**
     * Returns the first argument that is not zero, or 0 when all are zero or none are given.
     */
    public static double primeiroDiferenteZero(double... valores) {
        double result = 0;
        int i = 0;

        while (result == 0 && i < valores.length) {
            result = valores[i];
            i++;
        }

        return result;
    }

    /**
     * Copies characters up to the first cFinal, adding cFinal itself only when inclusive is set:
     * "abc;def" with ';' gives "abc". Without cFinal the whole text is returned, and null gives
     * null.
     */
    public static String lerAte(String texto, char cFinal, boolean inclusive) {
        if (texto == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        int ic = 0;

        while (ic < texto.length()) {
            char c = texto.charAt(ic);
            if (c == cFinal) {
                if (inclusive) {
                    result.append(c);
                }
                break;
            } else {
                result.append(c);
                ic++;
            }
        }

        return result.toString();
    }

    /**
     * Splits exactly 17 characters into 8, 6 and 3 joined by hyphens. Any other length, or blank
     * input, gives "".
     */
    public static String formatIdDeclaracao(String idDeclaracao) {
        if (isEmpty(idDeclaracao) || idDeclaracao.length() != 17) {
            return "";
        } else {
            return idDeclaracao.substring(0, 8)
                    + "-" + idDeclaracao.substring(8, 14)
                    + "-" + idDeclaracao.substring(14);
        }
    }

    /**
     * Trims the text, then skips any CR or LF that comes before the first other character and
     * keeps later line breaks. A null str throws NullPointerException.
     */
    public static String removerQuebraLinhaInicio(String str) {
        String result = str.trim();

        boolean encontrouInicio = false;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '\n' || c == '\r') {
                if (encontrouInicio) {
                    sb.append(c);
                }
            } else {
                encontrouInicio = true;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Trims the text and collapses each run of spaces to one, so "a   b" gives "a b". Tabs and
     * other whitespace are not touched.
     */
    public static String removerEspacosDuplos(String str) {
        String result = str.trim();

        boolean leuEspaco = false;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (!leuEspaco) {
                sb.append(c);
            } else if (c != ' ') {
                sb.append(c);
            }
            leuEspaco = (c == ' ');
        }

        return sb.toString();
    }

    /**
     * Runs the cleaners in this order. Accent removal uses non-XML mode, so ' < > | and / are also
     * removed. Null input throws at the first step.
     */
    public static String normalizarString(String str) {
        String result = removerQuebraLinhaInicio(str);
        result = removerEspacosDuplos(result);
        result = removerAcentuacao(result);
        return result;
    }

    /**
     * Builds "where is null " for a null value or "where = value" otherwise. Only String values
     * are quoted, so ("nome", "D'Ana") gives "nome = 'D''Ana'", and other types are appended
     * through toString.
     */
    public static String getSqlWhereNotNull(String where, Object value) {
        StringBuilder result = new StringBuilder();
        result.append(where);

        if (value == null) {
            result.append(" is null ");
        } else {
            result.append(" = ");
            boolean isString = value instanceof String;
            if (isString) {
                result.append("'");
                // single quotes are doubled so the value cannot close the literal
                result.append(((String) value).replace("'", "''"));
            } else {
                result.append(value);
            }

            if (isString) {
                result.append("'");
            }
        }
        return result.toString();
    }

    /**
     * Wraps the text in single quotes as it is, without doubling inner quotes. Null gives "''".
     */
    public static String quote(String str) {
        if (str != null) {
            return "'" + str + "'";
        }
        return "''";
    }

    /**
     * Pads three characters to four with a leading zero, then puts a '.' after the first two:
     * "701" gives "07.01". The text must have at least two characters, and null gives "".
     */
    public static String formatLei116(String lei116) {
        if (lei116 == null) {
            return "";
        }

        if (lei116.length() == 3) {
            lei116 = "0" + lei116;
        }

        return lei116.substring(0, 2) + "." + lei116.substring(2);
    }

    /**
     * Uppercases only the first character and leaves the rest as they are. Null or empty gives "".
     */
    public static String capitalizarPrimeiraLetra(String valor) {
        if ((valor == null) || (valor.length() < 1)) {
            return "";
        }
        return valor.substring(0, 1).toUpperCase() + valor.substring(1);
    }

    /**
     * The StringBuilder capacity is only an initial size, so longer pieces still fit. A negative
     * vezes throws NegativeArraySizeException.
     */
    public static String repeat(String str, int vezes) {
        StringBuilder sb = new StringBuilder(vezes);
        for (int i = 0; i < vezes; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * File.lastModified returns 0 for a missing file, so the result is then the epoch formatted as
     * an HTTP date.
     */
    public static String formatLastModified(File arquivo) {
        long lastModified = arquivo.lastModified();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(lastModified);
        return formatHTTPDate(gc.getTime());
    }

    /**
     * Formats as "EEE, dd MMM yyyy HH:mm:ss z" with US names in GMT, independent of the JVM
     * defaults.
     */
    public static String formatHTTPDate(Date data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(data);
    }

    public static String formatObject(Object value) {
        return formatObject(value, true);
    }

    /**
     * Dates and GregorianCalendars are shown as dd/MM/yyyy. When formatarNumero is set, Long and
     * Integer get grouping with no decimals and other Numbers get two decimals. Iterables are
     * joined with ", ", and everything else uses toString.
     */
    public static String formatObject(Object value, boolean formatarNumero) {
        String formatoData = "dd/MM/yyyy";
        String formatoNumber = "#,##0.00";
        String formatoLong = "#,##0";

        if (value == null) {
            return "";
        }

        if (value instanceof Date) {
            return new SimpleDateFormat(formatoData).format(value);
        }

        if (value instanceof java.sql.Date) {
            return new SimpleDateFormat(formatoData).format(value);
        }

        // SimpleDateFormat.format does not accept a Calendar, so its Date is formatted.
        if (value instanceof GregorianCalendar) {
            return new SimpleDateFormat(formatoData).format(((GregorianCalendar) value).getTime());
        }

        // Long and Integer have to be tested before the general Number branch, or they would pick
        // up two decimals.
        if (value instanceof Long && formatarNumero) {
            return new DecimalFormat(formatoLong).format(value);
        }

        if (value instanceof Integer && formatarNumero) {
            return new DecimalFormat(formatoLong).format(value);
        }

        if (value instanceof Number && formatarNumero) {
            return new DecimalFormat(formatoNumber).format(value);
        }

        if (value instanceof Iterable) {
            Iterable iterable = (Iterable) value;
            Iterator it = iterable.iterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                // The recursive call uses the single-argument overload, so elements are always
                // number-formatted whatever formatarNumero was.
                sb.append(formatObject(it.next()));
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb.toString();
        }

        return value.toString();

    }

    /**
     * Writes "key=value; " for each entry in keySet order, leaving a trailing "; ". Values go
     * through formatObject, while keys are appended through toString.
     */
    public static String formatMap(Map map) {
        StringBuilder result = new StringBuilder();
        if (map != null) {
            for (Object key : map.keySet()) {
                String value = formatObject(map.get(key));
                result.append(key).append("=").append(value);
                result.append("; ");
            }
        }
        return result.toString();
    }

    /**
     * Both parts must be non-null, otherwise the result is "".
     */
    public static String formatMunicipioUF(String municipio, String uf) {
        if (municipio != null && uf != null) {
            return municipio + " / " + uf;
        } else {
            return "";
        }
    }

    /**
     * Each phone is formatted from its decimal digits, and a null phone becomes "". The two
     * results are always joined by four spaces, even when one is empty.
     */
    public static String formatTelefones(Long telefone1, Long telefone2) {
        String tel1 = "";
        String tel2 = "";

        if (telefone1 != null) {
            tel1 = getTelefoneFormatadoVersao11(String.valueOf(telefone1));
        }

        if (telefone2 != null) {
            tel2 = getTelefoneFormatadoVersao11(String.valueOf(telefone2));
        }
        return tel1 + "    " + tel2;
    }

    /**
     * Only a value whose trimmed length is 39 is masked, as 2-14-2-3-9 characters joined by
     * hyphens and then '/' before the last 9. Other lengths come back as given, and null gives "".
     */
    public static String formatChaveAcesso(String chave) {
        if (chave == null) {
            return "";
        }
        if (chave.trim().length() != 39) {
            return chave;
        }

        return chave.substring(0, 2) + "-"
                + chave.substring(2, 16) + "-"
                + chave.substring(16, 18) + "-"
                + chave.substring(18, 21) + "-"
                + chave.substring(21, 30) + "/"
                + chave.substring(30);
    }

    /**
     * Splits exactly nine trimmed characters into three groups of three with dots, as
     * "123.456.789". Other lengths come back as given, and null gives "".
     */
    public static String formatCodigoVerificacao(String codigoVerificacao) {
        if (codigoVerificacao == null) {
            return "";
        }
        if (codigoVerificacao.trim().length() != 9) {
            return codigoVerificacao;
        }
        return codigoVerificacao.substring(0, 3) + "."
                + codigoVerificacao.substring(3, 6) + "."
                + codigoVerificacao.substring(6, 9);
    }

    /**
     * The number, or the text s\n with a literal backslash when it is missing, is added only when
     * rua is present. Complemento, bairro and CEP each get a ", " prefix, so the result can start
     * with ", " when rua is blank.
     */
    public static String formatEnderecoCompleto(String rua, String numero, String complemento, String bairro, Integer cep) {
        String endereco = "";
        if (!isEmpty(rua)) {
            endereco += rua.trim();
            if (!isEmpty(numero)) {
                endereco += ", " + numero;
            } else {
                endereco += ", s\\n";
            }
        }
        if (!isEmpty(complemento)) {
            endereco += ", " + complemento;
        }
        if (!isEmpty(bairro)) {
            endereco += ", " + bairro;
        }
        // A CEP of 0 counts as empty. Because the CEP is an Integer, any leading zero is lost, and
        // a value with fewer than 8 digits is left without the hyphen by formatCep.
        if (!isEmpty(cep)) {
            endereco += ", CEP " + formatCep(String.valueOf(cep));
        }
        return endereco;
    }

    /**
     * Writes the year and then the month, adding a leading zero to months below 10, so month 3
     * adds "03".
     */
    public static String formatAnoMes(int ano, int mes) {
        StringBuilder sb = new StringBuilder();
        sb.append(ano);
        if (mes < 10) {
            sb.append('0');
        }
        sb.append(mes);
        return sb.toString();
    }
    
    /**
     * Only '&' is replaced, by "&amp;", and every other character is copied as is. A null entrada
     * throws NullPointerException.
     */
    public static String caracterToHTML(String entrada){
        char c;
        StringBuilder saida = new StringBuilder();
        
        for (int i = 0; i < entrada.length(); i++) {
            c = entrada.charAt(i);
            if( c == '&'){
                saida.append("&amp;");
            } else {
                saida.append(c);
            }
        }
        
        return saida.toString();
    }
}
