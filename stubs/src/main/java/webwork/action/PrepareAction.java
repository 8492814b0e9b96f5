// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package webwork.action;

public interface PrepareAction {
    void prepare() throws Exception;
}
