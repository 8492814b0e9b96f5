// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.json.marshal;

import java.io.IOException;
import java.io.Writer;

public interface Jsonable {
    void write(Writer writer) throws IOException;
}
