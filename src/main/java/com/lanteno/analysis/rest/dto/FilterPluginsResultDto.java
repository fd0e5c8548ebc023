/*
 * Pairs a data cube description, held as the state, with a set of plugin name strings reported as
 * filtered, and offers getters, setters and a readable toString.
 */
package com.lanteno.analysis.rest.dto;

import com.google.common.base.MoreObjects;

import java.util.Set;

public class FilterPluginsResultDto {
    private DataCubeDescriptionDto state;
    private Set<String> filteredPlugins;

    public FilterPluginsResultDto(DataCubeDescriptionDto state, Set<String> filteredPlugins) {
        this.state = state;
        this.filteredPlugins = filteredPlugins;
    }

    public FilterPluginsResultDto() {
    }

    public DataCubeDescriptionDto getState() {
        return state;
    }

    public void setState(DataCubeDescriptionDto state) {
        this.state = state;
    }

    public Set<String> getFilteredPlugins() {
        return filteredPlugins;
    }

    public void setFilteredPlugins(Set<String> filteredPlugins) {
        this.filteredPlugins = filteredPlugins;
    }

    @Override
    public String toString() {
        // Guava's helper prints both fields in order, as in FilterPluginsResultDto{state=...,
        // filteredPlugins=[a, b]}, and prints null fields as null.
        return MoreObjects.toStringHelper(this)
                .add("state", state)
                .add("filteredPlugins", filteredPlugins)
                .toString();
    }
}
