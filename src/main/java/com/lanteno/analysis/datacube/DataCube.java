package com.lanteno.analysis.datacube;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteno.analysis.rest.dto.AnnotationDescriptionDto;
import com.lanteno.analysis.rest.dto.DataCubeDescriptionDto;
import com.lanteno.analysis.rest.dto.MatrixDescriptionDto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

/**
 * A data cube, kept as the JSON file R.json in the data cube folder for its reference R: row
 * annotations with one value per row, column annotations with one value per column, and named
 * matrices of rows x columns numbers.
 */
public class DataCube {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public Map<String, List<Object>> rows = new LinkedHashMap<>();
    public Map<String, List<Object>> columns = new LinkedHashMap<>();
    public Map<String, double[][]> matrices = new LinkedHashMap<>();

    public DataCube(Map<String, List<Object>> rows, Map<String, List<Object>> columns, Map<String, double[][]> matrices) {
        this.rows = rows;
        this.columns = columns;
        this.matrices = matrices;
    }

    public DataCube() {
    }

    /**
     * Throws NotFoundException, which answers 404, when the folder has no cube at reference.
     */
    public static DataCube read(Path folder, String reference) {
        Path file = folder.resolve(reference + ".json");
        if (!Files.isRegularFile(file)) {
            throw new NotFoundException("No data cube " + reference);
        }
        try {
            return MAPPER.readValue(file.toFile(), DataCube.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(Path folder, String reference) {
        Path file = folder.resolve(reference + ".json");
        try {
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DataCubeDescriptionDto describe() {
        return new DataCubeDescriptionDto(
                rows.keySet().stream().map(AnnotationDescriptionDto::new).collect(Collectors.toList()),
                columns.keySet().stream().map(AnnotationDescriptionDto::new).collect(Collectors.toList()),
                matrices.keySet().stream().map(MatrixDescriptionDto::new).collect(Collectors.toList()));
    }

    public int rowCount() {
        return matrices.isEmpty() ? 0 : matrices.values().iterator().next().length;
    }
}
