/*
 * Declares the pipeline steps that a node can name, each both as a description rewrite and as a
 * cube transform. The service first calls check and describe down a pipeline tree to validate it
 * without data, then calls process on real cubes, so describe has to predict the names that
 * process creates. Parameters come from the node's params map. A name the map does not contain
 * falls back to the default stored in the constant's PluginDescription. That PluginDescription is
 * built once per constant from its constructor arguments.
 */
package com.lanteno.analysis.pipeline.plugin;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.rest.dto.DataCubeDescriptionDto;
import com.lanteno.analysis.rest.dto.MatrixDescriptionDto;
import com.lanteno.analysis.rest.dto.PipelineNodeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The built-in plugins. Each checks a cube description, gives the description it leaves and
 * processes a cube; a parameter that a node does not give takes its default.
 */
public enum BuiltInPlugin {
    /**
     * Adds a matrix named "log2 " plus the source name and leaves the other matrices unchanged.
     * For example, source "raw" gives "log2 raw". A value of 8 becomes ln 8 / ln 2 = 3.
     */
    LOG2(1, "log2", "matrix", null) {
        @Override
        public DataCubeDescriptionDto describe(DataCubeDescriptionDto description, Map<String, Object> params) {
            List<MatrixDescriptionDto> matrices = new ArrayList<>(description.getMatrices());
            matrices.add(new MatrixDescriptionDto("log2 " + matrix(params)));
            return new DataCubeDescriptionDto(description.getRows(), description.getColumns(), matrices);
        }

        @Override
        public DataCube process(DataCube cube, Map<String, Object> params) {
            Map<String, double[][]> matrices = new LinkedHashMap<>(cube.matrices);
            matrices.put("log2 " + matrix(params), Arrays.stream(cube.matrices.get(matrix(params)))
                    .map(row -> Arrays.stream(row).map(value -> Math.log(value) / Math.log(2)).toArray())
                    .toArray(double[][]::new));
            return new DataCube(cube.rows, cube.columns, matrices);
        }
    },
    /**
     * Keeps only the rows in which every value of the chosen matrix is at least min. The default
     * min is 0, so a row [1, -2] is dropped and a row [0, 5] is kept.
     */
    FILTER_ROWS(2, "filterRows", "matrix", null, "min", 0) {
        @Override
        public DataCubeDescriptionDto describe(DataCubeDescriptionDto description, Map<String, Object> params) {
            // Dropping rows changes no annotation or matrix name, so the description passes
            // through unchanged.
            return description;
        }

        @Override
        public DataCube process(DataCube cube, Map<String, Object> params) {
            // String.valueOf accepts min given either as a number or as text. For example, 0 and
            // "0" both parse to 0.0.
            double min = Double.parseDouble(String.valueOf(param(params, "min")));
            double[][] values = cube.matrices.get(matrix(params));
            int[] kept = IntStream.range(0, values.length)
                    .filter(row -> Arrays.stream(values[row]).allMatch(value -> value >= min)).toArray();
            // Every row annotation and every matrix is cut to the same kept indexes, so they stay
            // aligned row for row. Column annotations are untouched.
            Map<String, List<Object>> rows = new LinkedHashMap<>();
            cube.rows.forEach((name, annotation) ->
                    rows.put(name, Arrays.stream(kept).mapToObj(annotation::get).collect(Collectors.toList())));
            Map<String, double[][]> matrices = new LinkedHashMap<>();
            cube.matrices.forEach((name, matrix) ->
                    matrices.put(name, Arrays.stream(kept).mapToObj(row -> matrix[row]).toArray(double[][]::new)));
            return new DataCube(rows, cube.columns, matrices);
        }
    };

    private final PluginDescription pluginDescription;

    /**
     * The arguments alternate between a name and its default, so an odd count would fail on the
     * missing default. The LinkedHashMap keeps the parameters in the order given.
     */
    BuiltInPlugin(long id, String name, Object... parameterNamesAndDefaults) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < parameterNamesAndDefaults.length; i += 2) {
            parameters.put((String) parameterNamesAndDefaults[i], parameterNamesAndDefaults[i + 1]);
        }
        pluginDescription = new PluginDescription(id, name, parameters);
    }

    public abstract DataCubeDescriptionDto describe(DataCubeDescriptionDto description, Map<String, Object> params);

    public abstract DataCube process(DataCube cube, Map<String, Object> params);

    public PluginDescription getPluginDescription() {
        return pluginDescription;
    }

    /**
     * Any plugin is offered as soon as the description has one matrix; the plugin's own parameters
     * are not consulted.
     */
    public boolean appliesTo(DataCubeDescriptionDto description) {
        return !description.getMatrices().isEmpty();
    }

    /**
     * A name present in params wins even when its value is null. The default is used only when the
     * key is absent or params itself is null.
     */
    Object param(Map<String, Object> params, String name) {
        return params != null && params.containsKey(name) ? params.get(name) : pluginDescription.parameters.get(name);
    }

    String matrix(Map<String, Object> params) {
        return (String) param(params, "matrix");
    }

    /**
     * Gives null when no constant has that name, which includes a null name.
     */
    public static BuiltInPlugin forName(String name) {
        return Arrays.stream(values()).filter(plugin -> plugin.pluginDescription.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * Why the execution node cannot run on a cube of this description, or null when it can.
     */
    public static String check(PipelineNodeDto execution, DataCubeDescriptionDto description) {
        // forName runs before the null test, but no constant has a null name, so a null plugin
        // name still reaches the "No plugin assigned" branch.
        BuiltInPlugin plugin = forName(execution.getPluginName());
        if (execution.getPluginName() == null) {
            return "No plugin assigned";
        } else if (plugin == null) {
            return "Unknown plugin " + execution.getPluginName();
        }
        String matrix = plugin.matrix(execution.getParams());
        if (description.getMatrices().stream().noneMatch(candidate -> candidate.getName().equals(matrix))) {
            return "No matrix " + matrix;
        }
        return null;
    }
}
