/*
 * Public-field pair holding a script parameter's type and its default value, both as strings.
 */
package com.lanteno.analysis.script;

public class ScriptParameterInfo {
    public String type;
    public String defaultValue;

    public ScriptParameterInfo(String type, String defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public ScriptParameterInfo() {
    }
}
