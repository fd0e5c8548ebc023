package com.lanteno.analysis.script;

/**
 * owner is the actor that created the script; lab is null for a script in no lab.
 */
public class ScriptInfo {
    public long id;
    public String name;
    public String type;
    public long owner;
    public Long lab;
    public boolean isPublic;

    public ScriptInfo(long id, String name, String type, long owner, Long lab, boolean isPublic) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.owner = owner;
        this.lab = lab;
        this.isPublic = isPublic;
    }

    public ScriptInfo() {
    }
}
