// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.servlet;

/** A resource served to the browser; the stand-in host reads its text. */
public interface DownloadableResource {
    String getContent();
}
