package com.dranorix.plugin;

/** What hosts the page: plugins answer the page through it. */
public interface PluginHost {
    /** Evaluates the script in the page; any thread may call it. */
    void runJavascript(String script);
}
