package com.lanteno.analysis.pipeline.plugin;

import java.util.Map;

/**
 * parameters maps each parameter's name to its default value, null where it has none.
 */
public class PluginDescription {
    public long id;
    public String name;
    public Map<String, Object> parameters;

    public PluginDescription(long id, String name, Map<String, Object> parameters) {
        this.id = id;
        this.name = name;
        this.parameters = parameters;
    }

    public PluginDescription() {
    }
}
