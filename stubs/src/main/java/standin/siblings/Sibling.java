// Stand-in host internals (not host API): the base of the stand-ins of the sibling plug-ins the bridges look for.
package standin.siblings;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.lucene.document.Document;

import standin.data.JiraData;

/**
 * A sibling plug-in installed beside the plug-in, enabled, with its modules by key. It may add terms to
 * each issue's document of the "issues" index, as its indexed custom field would. The setting
 * {@code standin.siblings} names the siblings the host installs (see {@link #create}).
 */
public abstract class Sibling implements Plugin {
    /** The siblings installed when the setting is not given. */
    public static final String DEFAULT = "pdf-reports,service-desk,time-tracking";

    private final String key;
    private final String name;
    private final PluginInformation information;
    private final Map<String, ModuleDescriptor<?>> modules = new ConcurrentHashMap<>();

    protected Sibling(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.information = new PluginInformation(version);
    }

    /** The siblings that the comma-separated names ask for (blank: none). */
    public static List<Sibling> create(String names, JiraData data, PluginLicenseManager licences) {
        List<Sibling> siblings = new ArrayList<>();
        for (String name : names.split(",")) {
            switch (name.trim()) {
                case "":
                    break;
                case "pdf-reports":
                    siblings.add(new PdfReports(licences));
                    break;
                case "service-desk":
                    siblings.add(new ServiceDesk(data, licences));
                    break;
                case "time-tracking":
                    siblings.add(new TimeTrackingSibling(data, licences));
                    break;
                default:
                    throw new IllegalArgumentException("No sibling stand-in named " + name.trim());
            }
        }
        return siblings;
    }

    /** Adds the terms this sibling's indexed fields give the issue's document; none by default. */
    public void index(Issue issue, Document document) {
    }

    /**
     * Registers a custom field type of this plug-in under its module key; the type hands the bridge the parameters
     * the supplier gives at each call.
     */
    protected CustomFieldType<?, ?> addFieldType(String completeKey, Supplier<Map<String, Object>> parameters) {
        CustomFieldType<?, ?> type = new CustomFieldType<Object, Object>(completeKey) {
            @Override
            public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem item) {
                return parameters.get();
            }
        };
        modules.put(type.getDescriptor().getKey(), type.getDescriptor());
        return type;
    }

    /**
     * The licence check the sibling hands the bridge: blank while the host's licence manager says licensed,
     * else a {@code license.error.} key.
     */
    protected static Supplier<String> licenceErrorKey(PluginLicenseManager licences) {
        return () -> {
            Option<PluginLicense> licence = licences.getLicense();
            if (!licence.isDefined()) {
                return "license.error.unlicensed";
            }
            return licence.get().isValid() ? "" : "license.error.license-invalid";
        };
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getI18nNameKey() {
        return null;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public PluginState getPluginState() {
        return PluginState.ENABLED;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        return modules.get(moduleKey);
    }
}
