/*
 * Describes a data cube as three lists: annotation descriptions for its rows, annotation
 * descriptions for its columns, and descriptions of its matrices.
 */
package com.lanteno.analysis.rest.dto;

import java.util.List;

public class DataCubeDescriptionDto {
    private List<AnnotationDescriptionDto> rows;
    private List<AnnotationDescriptionDto> columns;

    private List<MatrixDescriptionDto> matrices;

    /**
     * Stores the three list references as given, without copying, so later changes the caller
     * makes to those lists show through this object.
     */
    public DataCubeDescriptionDto(List<AnnotationDescriptionDto> rows, List<AnnotationDescriptionDto> columns, List<MatrixDescriptionDto> matrices) {
        this.rows = rows;
        this.columns = columns;
        this.matrices = matrices;
    }

    /**
     * Leaves all three lists null until their setters run.
     */
    public DataCubeDescriptionDto() {
    }

    public List<AnnotationDescriptionDto> getRows() {
        return rows;
    }

    public void setRows(List<AnnotationDescriptionDto> rows) {
        this.rows = rows;
    }

    public List<AnnotationDescriptionDto> getColumns() {
        return columns;
    }

    public void setColumns(List<AnnotationDescriptionDto> columns) {
        this.columns = columns;
    }

    public List<MatrixDescriptionDto> getMatrices() {
        return matrices;
    }

    public void setMatrices(List<MatrixDescriptionDto> matrices) {
        this.matrices = matrices;
    }

}
