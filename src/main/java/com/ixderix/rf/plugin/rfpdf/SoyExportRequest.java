/*
 * Pairs a Soy template name with its parameter map, stored by reference without copying and
 * readable through the public fields or the getters.
 */
package com.ixderix.rf.plugin.rfpdf;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class SoyExportRequest {
    public final String soyTemplateName;
    public final Map<@NonNull String, Object> soyTemplateParams;

    public SoyExportRequest(final String soyTemplateName, final Map<@NonNull String, Object> soyTemplateParams) {
        this.soyTemplateName = soyTemplateName;
        this.soyTemplateParams = soyTemplateParams;
    }

    public final String getSoyTemplateName() {
        return this.soyTemplateName;
    }

    /**
     * Returns the same map instance as the field, so changes made through it are visible to every
     * holder of this request.
     */
    public final Map<String, Object> getSoyTemplateParams() {
        return this.soyTemplateParams;
    }
}
