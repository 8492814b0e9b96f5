// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Web resources: i18n text for transformers, and the contexts the page of the current request asks for. */
public final class WebResources implements WebResourceIntegration, PageBuilderService, WebResourceAssembler, RequiredResources {
    private final standin.jira.I18n i18n;
    private final ThreadLocal<Set<String>> requiredContexts = ThreadLocal.withInitial(LinkedHashSet::new);

    public WebResources(standin.jira.I18n i18n) {
        this.i18n = i18n;
    }

    @Override
    public String getI18nText(Locale locale, String key) {
        return i18n.getInstance(locale).getText(key);
    }

    @Override
    public String getI18nRawText(Locale locale, String key) {
        return i18n.getRawText(key);
    }

    /** The texts never change while the host runs. */
    @Override
    public String getI18nStateHash() {
        return "1";
    }

    /** The host's locale: the stand-in has one for every user. */
    @Override
    public Locale getLocale() {
        return i18n.getInstance((Locale) null).getLocale();
    }

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public RequiredResources requireContext(String context) {
        requiredContexts.get().add(context);
        return this;
    }

    /** The contexts required on this thread since the last call, which forgets them. */
    Set<String> takeRequiredContexts() {
        Set<String> contexts = requiredContexts.get();
        requiredContexts.remove();
        return contexts;
    }
}
