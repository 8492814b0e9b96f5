// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.gadgets.dashboard;

public enum Color {
    color1, color2, color3, color4, color5, color6, color7, color8
}
