/*
 * Exercises analysis templates and saved analyses over HTTP through the running service and client
 * proxy that the base class sets up. Each test saves records, updates one in place under the same
 * uniqueId, and reads the list and the single record back. It then deletes and expects later
 * reads, deletes and updates on that id to end in NotFoundException, which the JAX-RS client
 * raises for a 404 answer.
 */
package com.lanteno.analysis.rest;

import com.lanteno.analysis.rest.AnalysisPlatformRestService.AnalysisId;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.CreateAnalysisRequest;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.CreateAnalysisTemplateRequest;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.ReadAnalysisDetailsResponse;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.ReadAnalysisResponse;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AnalysisTest extends ServiceTestBase {

    /**
     * Reduces ids to their names so that both the order and the content of a list can be checked
     * in one assertion.
     */
    private static List<String> names(List<AnalysisId> ids) {
        return ids.stream().map(id -> id.name).collect(Collectors.toList());
    }

    @Test
    public void templatesAreSavedUpdatedReadAndDeleted() {
        AnalysisId first = service.saveAnalysisTemplate(new CreateAnalysisTemplateRequest(node(1, "log2", "intensity"), "first"));
        service.saveAnalysisTemplate(new CreateAnalysisTemplateRequest(node(2, "log2", "intensity"), "second"));
        // The update swaps both the plugin and the name but must keep the uniqueId, which the next
        // assertion checks.
        AnalysisId updated = service.updateAnalysisTemplate(first.uniqueId,
                new CreateAnalysisTemplateRequest(node(3, "filterRows", "intensity"), "renamed"));

        assertEquals(first.uniqueId, updated.uniqueId);
        assertEquals(List.of("renamed", "second"), names(service.readAnalysisTemplates()));
        assertEquals("filterRows", service.readAnalysisTemplate(first.uniqueId).getPluginName());
        service.deleteAnalysisTemplate(first.uniqueId);
        assertEquals(List.of("second"), names(service.readAnalysisTemplates()));
        // Once the template is deleted, a read and a second delete of the same id are both
        // expected to fail.
        assertThrows(NotFoundException.class, () -> service.readAnalysisTemplate(first.uniqueId));
        assertThrows(NotFoundException.class, () -> service.deleteAnalysisTemplate(first.uniqueId));
    }

    @Test
    public void analysesKeepTheirIdAndCreationTimeAndAnswer404WhenUnknown() {
        AnalysisId id = service.saveAnalysis(new CreateAnalysisRequest(node(1, "log2", "intensity"), "first", "cube"));
        String created = service.readAnalysisDetails(id.uniqueId).getCreationData();
        // The creation time must be an ISO-8601 UTC timestamp to the second, ending in Z; the
        // string itself serves as the failure message.
        assertTrue(created, created.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));

        // The update changes the tree, the name and the data cube reference, but the checks below
        // require the creation time read before it to stay the same.
        service.updateAnalysis(id.uniqueId, new CreateAnalysisRequest(node(2, "filterRows", "intensity"), "renamed", "other"));
        ReadAnalysisResponse analysis = service.readAnalysis(id.uniqueId);
        assertEquals("other", analysis.dataCubeReference);
        assertEquals("filterRows", analysis.analysis.getPluginName());
        ReadAnalysisDetailsResponse details = service.readAnalysisDetails(id.uniqueId);
        assertEquals("renamed", details.getName());
        assertEquals(created, details.getCreationData());
        assertEquals(List.of("renamed"), names(service.readAnalyses()));

        service.deleteAnalysis(id.uniqueId);
        assertThrows(NotFoundException.class, () -> service.readAnalysis(id.uniqueId));
        // An update of a deleted id is rejected as not found, even when the request is empty.
        assertThrows(NotFoundException.class, () -> service.updateAnalysis(id.uniqueId, new CreateAnalysisRequest()));
    }
}
