// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

/** The user of the request the current thread serves; the host sets it per request. */
public final class Auth implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> current = new ThreadLocal<>();
    private final I18n i18n;
    private final Locale locale;

    public Auth(I18n i18n, Locale locale) {
        this.i18n = i18n;
        this.locale = locale;
    }

    /** Sets the user of this thread; null makes it anonymous. */
    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            current.remove();
        } else {
            current.set(user);
        }
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return current.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return current.get() != null;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18n.getInstance(locale);
    }
}
