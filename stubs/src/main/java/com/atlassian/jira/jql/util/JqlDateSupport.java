// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** JQL dates: "yyyy/MM/dd [HH:mm]", "yyyy-MM-dd [HH:mm]", or a duration from now such as "-1w 2d", "4h". */
public class JqlDateSupport {
    private static final Pattern DURATION = Pattern.compile("([-+]?)\\s*((\\d+\\s*[wdhmWDHM]\\s*)+)");
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([wdhmWDHM])");
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    public boolean isDuration(String s) {
        return s != null && DURATION.matcher(s.trim()).matches();
    }


    /** The date the text stands for, or null if it is neither a date nor a duration. */
    public Date convertToDate(String s) {
        if (s == null) return null;
        String t = s.trim();
        Matcher m = DURATION.matcher(t);
        if (m.matches()) {
            long millis = 0;
            Matcher p = PART.matcher(m.group(2));
            while (p.find()) {
                long n = Long.parseLong(p.group(1));
                switch (Character.toLowerCase(p.group(2).charAt(0))) {
                    case 'w': millis += n * 7 * 86_400_000L; break;
                    case 'd': millis += n * 86_400_000L; break;
                    case 'h': millis += n * 3_600_000L; break;
                    default: millis += n * 60_000L;
                }
            }
            return new Date(System.currentTimeMillis() + ("-".equals(m.group(1)) ? -millis : millis));
        }
        String norm = t.replace('/', '-');
        try {
            if (norm.length() > 10) {
                return Date.from(LocalDateTime.parse(norm, DateTimeFormatter.ofPattern("yyyy-M-d H:mm", Locale.ROOT))
                        .atZone(ZoneId.systemDefault()).toInstant());
            }
            return Date.from(LocalDate.parse(norm, DateTimeFormatter.ofPattern("yyyy-M-d", Locale.ROOT))
                    .atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public String getDateString(Date date) {
        return OUT.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }
}
