package com.drarotro.easycapture.core.model.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kind of value an index holds; it says how the text read on the page is normalised.
 */
public enum DocIndexType {
    VARCHAR, DATE, AMOUNT;

    private static final Pattern DATE_YMD = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})");
    private static final Pattern DATE_DMY = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2,4})");
    private static final Pattern DATE_D_MONTH_Y = Pattern.compile("(\\d{1,2})(?:er)? ([a-z]+)\\.? (\\d{4})");
    private static final Pattern DATE_MONTH_D_Y = Pattern.compile("([a-z]+)\\.? (\\d{1,2}),? (\\d{4})");
    // French and English month prefixes, accents removed
    private static final String[][] MONTHS = {{"jan"}, {"fev", "feb"}, {"mar"}, {"avr", "apr"}, {"mai", "may"},
            {"juin", "jun"}, {"juil", "jul"}, {"aou", "aug"}, {"sep"}, {"oct"}, {"nov"}, {"dec"}};

    /**
     * The normalised text: dates as dd/MM/yyyy, amounts as plain decimals with two digits, spaces trimmed.
     * A text that can't be read as its type is only trimmed; null gives "".
     */
    public String format(final String pRaw) {
        if (pRaw == null) {
            return "";
        }
        final String text = pRaw.trim().replaceAll("\\s+", " ");
        if (this == DATE) {
            final String date = toDate(text);
            return date != null ? date : text;
        }
        if (this == AMOUNT) {
            final BigDecimal amount = toNumber(text);
            return amount != null ? amount.setScale(2, RoundingMode.HALF_UP).toPlainString() : text;
        }
        return text;
    }

    /**
     * The number written in the text ("1 234,56 €", "1,234.56", "20 %"), or null when the text is not a number.
     * The last separator followed by one or two digits is the decimal one, the others group thousands.
     */
    public static BigDecimal toNumber(final String pText) {
        if (pText == null) {
            return null;
        }
        String number = pText.replaceAll("(?i)[\\s\\u00a0€$£%]|eur|usd|gbp|chf", "");
        if (!number.matches("[-+]?[\\d.,]*\\d")) {
            return null;
        }
        final int last = Math.max(number.lastIndexOf(','), number.lastIndexOf('.'));
        final int decimals = number.length() - last - 1;
        if (last >= 0 && decimals <= 2) {
            number = number.substring(0, last).replaceAll("[,.]", "") + "." + number.substring(last + 1);
        } else {
            number = number.replaceAll("[,.]", "");
        }
        try {
            return new BigDecimal(number.startsWith("+") ? number.substring(1) : number);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toDate(final String pText) {
        final String text = Normalizer.normalize(pText.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        int day;
        int month;
        int year;
        Matcher matcher;
        if ((matcher = DATE_YMD.matcher(text)).find()) {
            year = Integer.parseInt(matcher.group(1));
            month = Integer.parseInt(matcher.group(2));
            day = Integer.parseInt(matcher.group(3));
        } else if ((matcher = DATE_DMY.matcher(text)).find()) {
            day = Integer.parseInt(matcher.group(1));
            month = Integer.parseInt(matcher.group(2));
            year = Integer.parseInt(matcher.group(3));
        } else if ((matcher = DATE_D_MONTH_Y.matcher(text)).find()) {
            day = Integer.parseInt(matcher.group(1));
            month = month(matcher.group(2));
            year = Integer.parseInt(matcher.group(3));
        } else if ((matcher = DATE_MONTH_D_Y.matcher(text)).find()) {
            month = month(matcher.group(1));
            day = Integer.parseInt(matcher.group(2));
            year = Integer.parseInt(matcher.group(3));
        } else {
            return null;
        }
        if (year < 100) {
            year += 2000;
        }
        if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1000) {
            return null;
        }
        return String.format("%02d/%02d/%04d", day, month, year);
    }

    private static int month(final String pName) {
        for (int i = 0; i < MONTHS.length; i++) {
            for (final String prefix : MONTHS[i]) {
                if (pName.startsWith(prefix)) {
                    return i + 1;
                }
            }
        }
        return 0;
    }
}
