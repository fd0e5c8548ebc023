/*
 * Exercises pipeline runs, each of which links an input data cube reference to an output one, so
 * that saved runs form chains. A read walks a run back through its parent links to the run that
 * produced its input. Deletes either remove a run only while nothing reads its output, or remove
 * it together with the runs downstream.
 */
package com.lanteno.analysis.rest;

import com.lanteno.analysis.rest.AnalysisPlatformRestService.CreatePipelineRunRequest;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.ReadPipelineRunResponse;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class PipelineRunTest extends ServiceTestBase {

    /**
     * Names each run by joining its input and output, so save("A", "B") makes run AB; returns the
     * run's uuid.
     */
    private String save(String input, String output) {
        return service.savePipelineRun(new CreatePipelineRunRequest(node(1, "log2", "intensity"), input + output, input, output)).uuid;
    }

    /**
     * Names of the run that reads the given input and of every run downstream of it, in chain
     * order; for example "B" gives BC then CD.
     */
    private List<String> allFrom(String input) {
        return service.readAllPipelineRunsByInputDC(input).stream().map(run -> run.name).collect(Collectors.toList());
    }

    @Test
    public void aChainOfRunsIsReadByOutputAndByInput() {
        save("A", "B");
        save("B", "C");
        save("C", "D");

        ReadPipelineRunResponse last = service.readPipelineRunByOutputDC("D");
        // Reading by output D follows the parents from CD to BC to AB; AB has no parent because no
        // run outputs A.
        assertEquals(List.of("CD", "BC", "AB"), List.of(last.name, last.parent.name, last.parent.parent.name));
        assertNull(last.parent.parent.parent);
        // Only the run that reads B comes back, together with its parent chain; the "all" variant
        // used by allFrom also returns CD further down.
        List<ReadPipelineRunResponse> fromB = service.readPipelineRunsByInputDC("B");
        assertEquals(List.of("BC", "AB"), List.of(fromB.get(0).name, fromB.get(0).parent.name));
        assertEquals(1, fromB.size());
        assertEquals(List.of("BC", "CD"), allFrom("B"));
        assertThrows(NotFoundException.class, () -> service.readPipelineRunByOutputDC("A"));
    }

    @Test
    public void deletesTakeTheDescendantsAndDeleteIfLastLeavesARunWithAChild() {
        String ab = save("A", "B");
        String bc = save("B", "C");
        String cd = save("C", "D");
        save("X", "Y");
        save("Y", "Z");
        save("P", "Q");
        save("Q", "R");

        // BC still has a child, CD, so this delete is expected to leave the chain unchanged,
        // whereas CD, being last, does go.
        service.deletePipelineRunIfLast(bc);
        assertEquals(List.of("AB", "BC", "CD"), allFrom("A"));
        service.deletePipelineRunIfLast(cd);
        assertEquals(List.of("AB", "BC"), allFrom("A"));
        service.deletePipelineRunWithChildrenById(ab);
        assertEquals(List.of(), allFrom("A"));
        // Deleting by path Y must also remove XY, since the check below finds nothing left that
        // starts from X.
        service.deletePipelineRunWithChildrenByPath("Y");
        assertEquals(List.of(), allFrom("X"));
        // Deleting by input P must clear PQ and also its descendant QR.
        service.deleteAllPipelineRunsByInputDcReference("P");
        assertEquals(List.of(), allFrom("P"));
        assertEquals(List.of(), allFrom("Q"));
        assertThrows(NotFoundException.class, () -> service.deletePipelineRunIfLast(ab));
        assertThrows(NotFoundException.class, () -> service.deletePipelineRunWithChildrenById(ab));
        assertThrows(NotFoundException.class, () -> service.deletePipelineRunWithChildrenByPath("Y"));
    }
}
