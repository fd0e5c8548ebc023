/*
 * Holds one data cube view returned by fetchDataCube. It carries matrices of cells keyed by
 * string, min/max statistics per key, the available matrix names, the sheet to show, row and
 * column descriptors, a row total and two flags. It is a plain holder filled either by the full
 * constructor or by the setters. T fixes the cell type of every matrix in data.
 */
package com.lanteno.analysis.rest;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class DataCubeFetchInfo<T> {
    private Map<String, T[][]> data;
    private Map<String, MinMaxPairItem> stats;
    /**
     * Starts as an empty list, so a no-arg instance reports no matrices instead of null.
     */
    private List<String> availableMatrices = Lists.newLinkedList();
    private String sheetToDisplay;
    /**
     * Raw lists: their element type is not declared here.
     */
    private List rowsInfo;
    private List columnsInfo;
    private int totalRows;
    private boolean ignoreSorting;
    private boolean parentDataCube;

    public DataCubeFetchInfo() {

    }

    /**
     * Stores each argument reference directly without copying. Passing null for availableMatrices
     * replaces the empty default list with null.
     */
    public DataCubeFetchInfo(Map<String, T[][]> data, Map<String, MinMaxPairItem> stats, List<String> availableMatrices, String sheetToDisplay, List rowsInfo, List columnsInfo, int totalRows, boolean ignoreSorting, boolean parentDataCube) {
        this.data = data;
        this.stats = stats;
        this.availableMatrices = availableMatrices;
        this.sheetToDisplay = sheetToDisplay;
        this.rowsInfo = rowsInfo;
        this.columnsInfo = columnsInfo;
        this.totalRows = totalRows;
        this.ignoreSorting = ignoreSorting;
        this.parentDataCube = parentDataCube;
    }

    public Map<String, T[][]> getData() {
        return data;
    }

    public void setData(Map<String, T[][]> data) {
        this.data = data;
    }

    public Map<String, MinMaxPairItem> getStats() {
        return stats;
    }

    public void setStats(Map<String, MinMaxPairItem> stats) {
        this.stats = stats;
    }

    public List<String> getAvailableMatrices() {
        return availableMatrices;
    }

    public void setAvailableMatrices(List<String> availableMatrices) {
        this.availableMatrices = availableMatrices;
    }

    public String getSheetToDisplay() {
        return sheetToDisplay;
    }

    public void setSheetToDisplay(String sheetToDisplay) {
        this.sheetToDisplay = sheetToDisplay;
    }

    public List getRowsInfo() {
        return rowsInfo;
    }

    public void setRowsInfo(List rowsInfo) {
        this.rowsInfo = rowsInfo;
    }

    public List getColumnsInfo() {
        return columnsInfo;
    }

    public void setColumnsInfo(List columnsInfo) {
        this.columnsInfo = columnsInfo;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public boolean isIgnoreSorting() {
        return ignoreSorting;
    }

    public void setIgnoreSorting(boolean ignoreSorting) {
        this.ignoreSorting = ignoreSorting;
    }

    public boolean isParentDataCube() {
        return parentDataCube;
    }

    public void setParentDataCube(boolean parentDataCube) {
        this.parentDataCube = parentDataCube;
    }

    /**
     * Lower and upper bounds stored in the stats map.
     */
    public static class MinMaxPairItem {
        public double min;
        public double max;

        /**
         * Leaves min and max at 0.0.
         */
        public MinMaxPairItem() {
        }

        public MinMaxPairItem(double min, double max) {
            this.min = min;
            this.max = max;
        }
    }
}
