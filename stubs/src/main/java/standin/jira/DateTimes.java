// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.user.ApplicationUser;

import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats on java.time: DATE is the medium local date, COMPLETE (the default) the medium
 * date with the short time. Users have no zone of their own, so every zone is the default one.
 */
public final class DateTimes implements DateTimeFormatterFactory, DateTimeFormatter {
    private final ZoneId zone;
    private final Locale locale;
    private final DateTimeStyle style;

    public DateTimes(ZoneId zone, Locale locale) {
        this(zone, locale, DateTimeStyle.COMPLETE);
    }

    private DateTimes(ZoneId zone, Locale locale, DateTimeStyle style) {
        this.zone = zone;
        this.locale = locale;
        this.style = style;
    }

    @Override
    public DateTimeFormatter formatter() {
        return this;
    }

    @Override
    public DateTimeFormatter forUser(ApplicationUser user) {
        return this;
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle newStyle) {
        return new DateTimes(zone, locale, newStyle);
    }

    @Override
    public DateTimeFormatter withLocale(Locale newLocale) {
        return new DateTimes(zone, newLocale, style);
    }

    @Override
    public DateTimeFormatter withDefaultZone() {
        return this;
    }

    @Override
    public DateTimeFormatter withSystemZone() {
        return new DateTimes(ZoneId.systemDefault(), locale, style);
    }

    @Override
    public TimeZone getZone() {
        return TimeZone.getTimeZone(zone);
    }

    @Override
    public String format(Date date) {
        java.time.format.DateTimeFormatter format = style == DateTimeStyle.DATE
                ? java.time.format.DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                : java.time.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
        return format.withLocale(locale).withZone(zone).format(date.toInstant());
    }
}
