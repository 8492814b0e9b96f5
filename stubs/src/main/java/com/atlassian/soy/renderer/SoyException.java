// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
