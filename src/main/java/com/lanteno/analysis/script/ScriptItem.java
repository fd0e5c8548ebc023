/*
 * Public-field holder for a script's name, its code and its parameters keyed by parameter name;
 * ScriptTest sometimes leaves parameters null.
 */
package com.lanteno.analysis.script;

import java.util.Map;

public class ScriptItem {
    public String name;
    public String code;
    public Map<String, ScriptParameterInfo> parameters;

    public ScriptItem(String name, String code, Map<String, ScriptParameterInfo> parameters) {
        this.name = name;
        this.code = code;
        this.parameters = parameters;
    }

    public ScriptItem() {
    }
}
