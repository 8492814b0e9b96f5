// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource original;

    protected CharSequenceDownloadableResource(DownloadableResource original) {
        this.original = original;
    }

    protected abstract CharSequence transform(CharSequence original);

    @Override
    public String getContent() {
        return transform(original.getContent()).toString();
    }
}
