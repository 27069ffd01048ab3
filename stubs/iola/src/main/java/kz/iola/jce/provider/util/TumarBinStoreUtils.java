/*
 * Stand-in for the crypto library's TumarBin helper: formats certificate dates.
 */
package kz.iola.jce.provider.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TumarBinStoreUtils {

    public String parseDateToString(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }
}
