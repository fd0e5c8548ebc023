/*
 * Mutable bean carrying one matrix name; data cube descriptions list these, and filterPlugins
 * reports each derived matrix as one more.
 */
package com.lanteno.analysis.rest.dto;

public class MatrixDescriptionDto {
    private String name;

    public MatrixDescriptionDto(String name) {
        this.name = name;
    }

    public MatrixDescriptionDto() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
