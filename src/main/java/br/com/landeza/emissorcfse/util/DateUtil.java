/*
 * Date and time texts printed on the coupon and stored with it.
 */
package br.com.landeza.emissorcfse.util;

import java.util.Date;

public class DateUtil {

    /**
     * Time of day as "HH:mm".
     */
    public static String getHoraMinuto(Date data) {
        return FormatUtil.formatDate(data, "HH:mm");
    }

    /**
     * Date as "dd/MM/yyyy"; null gives an empty text.
     */
    public static String getDateForString(Date data) {
        return FormatUtil.formatDate(data);
    }
}
