/*
 * Jira Spring component that Soy looks up by NAME to render any Ratio as its plain quotient.
 */
package com.ixderix.rf.util.data;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.soy.renderer.SoyDataMapper;

@Profile("jira")
@JiraComponent
@ExportAsService
public final class RatioSoyDataMapper implements SoyDataMapper<Ratio, Number> {

    /**
     * Must match the value named in Ratio's CustomSoyDataMapper annotation.
     */
    public static final String NAME = "com.qotilabs.jira.rich-filters-plugin::RatioSoyDataMapper";

    public String getName() {
        return NAME;
    }

    @Override
    public Number convert(Ratio input) {
        return input.getRatio();
    }

}
