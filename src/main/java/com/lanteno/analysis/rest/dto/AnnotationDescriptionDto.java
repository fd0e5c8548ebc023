/*
 * Mutable bean carrying one annotation name; PluginTest builds the row and column annotations of a
 * data cube description from these.
 */
package com.lanteno.analysis.rest.dto;

public class AnnotationDescriptionDto {
    private String name;

    public AnnotationDescriptionDto(String name) {
        this.name = name;
    }

    public AnnotationDescriptionDto() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
