package com.misarel.hei.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RegexUtils {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * Two or more Chinese characters and nothing else.
     */
    public static boolean checkChinese(String str) {
        return str != null && str.matches("[\\u4e00-\\u9fa5]{2,}");
    }

    /**
     * An 18-digit PRC resident ID number: 17 digits, a past birth date (yyyyMMdd) at digits 7-14,
     * and the ISO 7064 MOD 11-2 check character (0-9 or X) last.
     */
    public static boolean checkIdCard(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            Date birth = format.parse(id.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CODES.charAt(sum % 11);
    }

    /**
     * A mainland China mobile number: 11 digits starting 13-19.
     */
    public static boolean isMobile(String num) {
        return num != null && num.matches("1[3-9]\\d{9}");
    }
}
