/*
 * Exercises the plugin side of the service against a small data cube file written into the
 * temporary folder before each test. The cube has three proteins as rows, two samples as columns
 * and two matrices. The tests cover listing plugins, finding which plugins apply after a pipeline,
 * validating a pipeline node by node, and processing a pipeline into new cube files named by
 * analysis name, analysis id and node id. They also cover viewing chosen rows and sheets of a cube
 * with its annotations and statistics.
 */
package com.lanteno.analysis.rest;

import com.lanteno.analysis.rest.AnalysisPlatformRestService.FilterPluginsRequest;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.ProcessAnalysisRequest;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.ValidatePipelineRequest;
import com.lanteno.analysis.rest.DataCubeFetchInfo.MinMaxPairItem;
import com.lanteno.analysis.rest.dto.AnalysisResult;
import com.lanteno.analysis.rest.dto.AnnotationDescriptionDto;
import com.lanteno.analysis.rest.dto.DataCubeDescriptionDto;
import com.lanteno.analysis.rest.dto.MatrixDescriptionDto;
import com.lanteno.analysis.rest.dto.PipelineNodeDto;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PluginTest extends ServiceTestBase {
    /**
     * The description lists only the intensity matrix, even though the cube file also holds
     * counts.
     */
    private static final DataCubeDescriptionDto DESCRIPTION = new DataCubeDescriptionDto(List.of(new AnnotationDescriptionDto("protein")),
            List.of(new AnnotationDescriptionDto("sample")), List.of(new MatrixDescriptionDto("intensity")));
    /**
     * An empty row selection; the views below then fall back on totalRows to decide how many rows
     * to return.
     */
    private static final SortedSet<Long> NO_INDEXES = new TreeSet<>();

    @Before
    public void writeCube() throws Exception {
        // Intensity rows P1 to P3 are (1,2), (4,8) and (0.5,16), and the counts rows are (1,1),
        // (2,2) and (3,3); the expected values below are traced from these.
        Files.writeString(dataCubes.getRoot().toPath().resolve("cube.json"), "{\"rows\": {\"protein\": [\"P1\", \"P2\", \"P3\"]},"
                + " \"columns\": {\"sample\": [\"S1\", \"S2\"]},"
                + " \"matrices\": {\"intensity\": [[1, 2], [4, 8], [0.5, 16]], \"counts\": [[1, 1], [2, 2], [3, 3]]}}");
    }

    /**
     * Fetches a view with the first two arguments fixed at 1 and the last at false. The tests
     * expect sheets to pick the matrices returned and indexes to pick the rows, and without
     * indexes totalRows limits the rows, where 0 returns all of them.
     */
    private DataCubeFetchInfo view(String reference, Set<String> sheets, SortedSet<Long> indexes, int totalRows) {
        return service.fetchDataCube(1, 1, reference, sheets, indexes, totalRows, false);
    }

    @Test
    public void pluginsAreListedAndReadById() {
        assertEquals(Set.of("log2", "filterRows"), service.getAllPlugins().stream().map(plugin -> plugin.name).collect(Collectors.toSet()));
        assertEquals("filterRows", service.readPluginDescription(2).name);
        assertThrows(NotFoundException.class, () -> service.readPluginDescription(7));
    }

    @Test
    public void filterPluginsGivesTheStateAfterThePipelineAndThePluginsThatApply() {
        // Each log2 node adds a matrix named by prefixing "log2 " to its input, so two chained
        // nodes turn intensity into three matrices.
        DataCubeDescriptionDto state = service.filterPlugins(new FilterPluginsRequest(DESCRIPTION,
                node(1, "log2", "intensity", node(2, "log2", "log2 intensity")))).getState();
        assertEquals(List.of("intensity", "log2 intensity", "log2 log2 intensity"),
                state.getMatrices().stream().map(MatrixDescriptionDto::getName).collect(Collectors.toList()));
        // With no pipeline both plugins apply to the description, and a description with no
        // matrices lets none of them apply.
        assertEquals(Set.of("log2", "filterRows"), service.filterPlugins(new FilterPluginsRequest(DESCRIPTION, null)).getFilteredPlugins());
        assertEquals(Set.of(), service.filterPlugins(new FilterPluginsRequest(
                new DataCubeDescriptionDto(List.of(), List.of(), List.of()), null)).getFilteredPlugins());
    }

    @Test
    public void validationNamesEachNodeThatCannotRunOnWhatItsParentLeaves() {
        // Node 3 names an unknown plugin, node 4 names none, node 5 asks for area, which the
        // description lacks, and node 6 fails because its parent made no log2 area; node 2 passes
        // because node 1 makes log2 intensity.
        PipelineNodeDto pipeline = node(1, "log2", "intensity", node(2, "filterRows", "log2 intensity"),
                node(3, "zscore", null), node(4, null, null), node(5, "log2", "area", node(6, "log2", "log2 area")));
        assertEquals(Map.of(3L, "Unknown plugin zscore", 4L, "No plugin assigned", 5L, "No matrix area", 6L, "No matrix log2 area"),
                service.validatePipeline(new ValidatePipelineRequest(DESCRIPTION, pipeline)).getErrorMessages());
        assertEquals(Map.of(), service.validatePipeline(new ValidatePipelineRequest(DESCRIPTION, node(1, "log2", "intensity"))).getErrorMessages());
    }

    @Test
    public void processingRunsLog2ThenFilterRowsAndWritesEachOutput() {
        // Log2 turns intensity into the rows (0,1), (2,3) and (-1,4); with min 1 only P2, whose
        // values are 2 and 3, is kept, and counts is cut to that same row.
        PipelineNodeDto filter = node(2, "filterRows", null);
        filter.setParams(Map.of("matrix", "log2 intensity", "min", 1));
        filter.setSaveWhenProcessed(true);
        AnalysisResult result = service.processAnalysis(new ProcessAnalysisRequest(7, "cube", "first", node(1, "log2", "intensity", filter)));

        assertEquals(Map.of(), result.getErrorMessages());
        // Outputs are named after the analysis name, the analysis id and the node id, so node 2 of
        // analysis 7 lands at first/7/2.
        assertEquals("first/7/1", result.getExecutedAnalysis().getDataCubeReference());
        assertEquals("first/7/2", result.getExecutedAnalysis().getChildren().get(0).getDataCubeReference());
        DataCubeFetchInfo filtered = view("first/7/2", Set.of(), NO_INDEXES, 0);
        assertEquals(List.of(Map.of("protein", "P2")), filtered.getRowsInfo());
        assertArrayEquals(new Object[][] {{2.0, 3.0}}, (Object[][]) filtered.getData().get("log2 intensity"));
        assertArrayEquals(new Object[][] {{2.0, 2.0}}, (Object[][]) filtered.getData().get("counts"));
        // Processing also records a pipeline run whose input is the parent node's output.
        assertEquals("first/7/1", service.readPipelineRunByOutputDC("first/7/2").inputDCReference);
        // The intermediate output that node 2 read from is reported as a parent data cube.
        assertTrue(view("first/7/1", Set.of(), NO_INDEXES, 0).isParentDataCube());

        // A pipeline that fails validation returns its errors, and no output folder is written for
        // that analysis.
        assertEquals(Map.of(1L, "No matrix area"),
                service.processAnalysis(new ProcessAnalysisRequest(8, "cube", "first", node(1, "log2", "area"))).getErrorMessages());
        assertFalse(Files.exists(dataCubes.getRoot().toPath().resolve("first/8")));
    }

    @Test
    public void aTagNodeRunsAsItsAssignedNode() {
        // The tag node wraps node 9; the output is named after the tag's id 3, not 9, and the
        // inner log2 adds log2 counts to the cube.
        PipelineNodeDto tag = new PipelineNodeDto(3L, Set.of("tag"), "tag", node(9, "log2", "counts"), List.of());
        AnalysisResult result = service.processAnalysis(new ProcessAnalysisRequest(1, "cube", "cube", tag));

        assertEquals("cube/1/3", result.getExecutedAnalysis().getDataCubeReference());
        assertEquals(List.of("intensity", "counts", "log2 counts"), view("cube/1/3", Set.of(), NO_INDEXES, 0).getAvailableMatrices());
    }

    @Test
    public void theViewShowsTheChosenRowsOfTheKeptSheets() {
        // Keeping counts without indexes and with totalRows 2 returns only the first two rows, yet
        // the stats span all three rows, min 1 and max 3, and the total reported is 3.
        DataCubeFetchInfo firstRows = view("cube", Set.of("counts"), NO_INDEXES, 2);
        assertArrayEquals(new Object[][] {{1.0, 1.0}, {2.0, 2.0}}, (Object[][]) firstRows.getData().get("counts"));
        assertEquals(Set.of("counts"), firstRows.getData().keySet());
        MinMaxPairItem stats = (MinMaxPairItem) firstRows.getStats().get("counts");
        assertEquals(List.of(1.0, 3.0, "counts", 3, false), List.of(stats.min, stats.max, firstRows.getSheetToDisplay(),
                firstRows.getTotalRows(), firstRows.isParentDataCube()));
        assertEquals(List.of(Map.of("sample", "S1"), Map.of("sample", "S2")), firstRows.getColumnsInfo());

        // Indexes 2 and 0 come back in ascending order, as P1 then P3, and an empty sheet set
        // keeps every matrix in file order.
        DataCubeFetchInfo chosen = view("cube", Set.of(), new TreeSet<>(List.of(2L, 0L)), 1);
        assertEquals(List.of(Map.of("protein", "P1"), Map.of("protein", "P3")), chosen.getRowsInfo());
        assertEquals(List.of("intensity", "counts"), List.copyOf(chosen.getData().keySet()));
        assertEquals(3, view("cube", Set.of(), NO_INDEXES, 0).getRowsInfo().size());
        // An unknown cube reference answers 404.
        assertThrows(NotFoundException.class, () -> view("missing", Set.of(), NO_INDEXES, 0));
    }
}
