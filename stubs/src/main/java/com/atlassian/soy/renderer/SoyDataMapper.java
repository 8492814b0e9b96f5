// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.soy.renderer;

public interface SoyDataMapper<F, T> {
    String getName();

    T convert(F input);
}
