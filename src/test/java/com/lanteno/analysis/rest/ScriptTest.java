/*
 * Exercises stored scripts, where each call names the acting user and the set of labs that user
 * belongs to. The tests expect an actor to see their own scripts, the scripts in one of their labs
 * and the public ones. Only the owner may save over, share or delete a script, and only into one
 * of the labs passed in. Paging, sorting by a named field, filtering by a name substring and
 * duplicating into the actor's own copy are checked as well.
 */
package com.lanteno.analysis.rest;

import com.lanteno.analysis.PagedItem;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.CreateScriptRequest;
import com.lanteno.analysis.rest.AnalysisPlatformRestService.ScriptResponse;
import com.lanteno.analysis.script.ScriptInfo;
import com.lanteno.analysis.script.ScriptItem;
import com.lanteno.analysis.script.ScriptParameterInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ScriptTest extends ServiceTestBase {
    private static final Set<Long> NO_LABS = Set.of();
    private static final Set<Long> LAB_10 = Set.of(10L);

    /**
     * Creates a new script, with a null id, owned by the actor; the lab becomes the actor's only
     * lab, or there is none. The script has code "code" and one int parameter k defaulting to "3",
     * and its new id is returned.
     */
    private long save(long actor, Long lab, String type, String name) {
        return service.saveScript(actor, lab == null ? NO_LABS : Set.of(lab), new CreateScriptRequest(null, lab, type,
                new ScriptItem(name, "code", Map.of("k", new ScriptParameterInfo("int", "3"))))).response.id;
    }

    private static List<String> names(Collection<ScriptInfo> scripts) {
        return scripts.stream().map(script -> script.name).collect(Collectors.toList());
    }

    /**
     * Names on the first page of up to 10 scripts the actor can see, sorted ascending by id, with
     * no filter.
     */
    private List<String> visible(long actor, Set<Long> labs) {
        return names(service.readAllScripts(actor, labs, 10, 0, "id", true, null).items);
    }

    @Test
    public void theOwnerSavesReadsAndUpdatesAScript() {
        long id = save(1, null, "R", "normalize");
        assertEquals("3", service.readScriptParameters(1, NO_LABS, id).response.get("k").defaultValue);

        // Saving with an existing id overwrites the name, type, code and lab in place, and the
        // read-back below expects the script to stay private.
        service.saveScript(1, LAB_10, new CreateScriptRequest(id, 10L, "Python", new ScriptItem("cluster", "pass", null)));
        assertEquals("pass", service.readScriptDetails(1, NO_LABS, id).response.code);
        ScriptInfo info = service.readAllScriptsByType(1, NO_LABS, "Python").iterator().next();
        assertEquals(List.of(id, "cluster", 1L, 10L, false), List.of(info.id, info.name, info.owner, info.lab, info.isPublic));
    }

    @Test
    public void browsingShowsOwnLabAndPublicScriptsButNotAnothers() {
        save(1, null, "R", "own");
        save(2, 10L, "R", "lab");
        long shared = save(3, null, "Python", "public");
        // Owned by actor 4 in lab 40, so actor 1 in lab 10 must not see it.
        long other = save(4, 40L, "R", "another's");
        service.updateScriptSharing(3, true, NO_LABS, shared);

        // Actor 1 sees its own script, actor 2's script in lab 10 and the shared script, in id
        // order.
        assertEquals(List.of("own", "lab", "public"), visible(1, LAB_10));
        assertEquals(List.of("own", "lab"), names(service.readUserScripts(1, LAB_10, 10, 0, "id", true, null).items));
        assertEquals(List.of("public"), names(service.readPublicScripts(1, 10, 0, "id", true, null).items));
        assertEquals(List.of("own", "lab"), names(service.readPagedScriptsByType(1, LAB_10, "R", 10, 0, "id", true, null).items));
        assertEquals(List.of("public"), names(service.readAllScriptsByType(1, LAB_10, "Python")));
        // A script the actor cannot see is reported as not found rather than refused.
        assertEquals("Script " + other + " not found", service.readScriptDetails(1, LAB_10, other).errorMessage);
    }

    @Test
    public void onlyTheOwnerChangesAScriptAndOnlyInTheActorsLabs() {
        long id = save(1, 10L, "R", "lab");
        String notOwner = "Only the owner can change script " + id;

        // Actor 2 shares lab 10 and can see the script, but every change it tries still gets the
        // owner error.
        assertEquals(notOwner, service.saveScript(2, LAB_10, new CreateScriptRequest(id, 10L, "R", new ScriptItem())).errorMessage);
        assertEquals(notOwner, service.deleteScript(2, LAB_10, id).errorMessage);
        assertEquals(notOwner, service.updateScriptSharing(2, true, LAB_10, id).errorMessage);
        // Even the owner cannot move a script into a lab outside the labs passed in.
        assertEquals("Lab 20 is not one of the actor's labs",
                service.saveScript(1, LAB_10, new CreateScriptRequest(id, 20L, "R", new ScriptItem())).errorMessage);
        assertEquals(List.of("lab"), visible(2, LAB_10));
    }

    @Test
    public void pagesAreSortedAndFiltered() {
        List<String> names = List.of("beta", "Alpha", "gamma", "alpaca", "delta");
        for (int i = 0; i < names.size(); i++) {
            save(1, null, i % 2 == 0 ? "R" : "Python", names.get(i));
        }

        // Filter L matches Alpha, alpaca and delta regardless of case, giving 3 items. Sorted by
        // name descending with uppercase first, that is delta, alpaca, Alpha, so zero-based page 1
        // of size 2 holds only Alpha.
        PagedItem<ScriptInfo> page = service.readAllScripts(1, NO_LABS, 2, 1, "name", false, "L");
        assertEquals(List.of("Alpha"), names(page.items));
        assertEquals(3, page.totalItems);
        // By type, the Python scripts Alpha and alpaca come before the R scripts, and scripts of
        // the same type stay in save order.
        assertEquals(List.of("Alpha", "alpaca", "beta", "gamma", "delta"),
                names(service.readAllScripts(1, NO_LABS, 5, 0, "type", true, null).items));
        // Descending by id puts the last two saved scripts first, delta and then alpaca.
        assertEquals(List.of("delta", "alpaca"), names(service.readAllScripts(1, NO_LABS, 2, 0, "id", false, null).items));
    }

    @Test
    public void aVisibleScriptIsDuplicatedIntoTheActorsOwnCopy() {
        long id = save(1, 10L, "R", "normalize");

        // Actor 2 can see the lab 10 script, so it gets a private copy it owns in lab 20; actor 3,
        // with no labs, cannot see the script and gets not found.
        long copy = service.duplicateScript(2, 20L, LAB_10, id).response.id;
        ScriptInfo info = service.readUserScripts(2, NO_LABS, 10, 0, "id", true, null).items.get(0);
        assertEquals(List.of(copy, "normalize", 2L, 20L, false), List.of(info.id, info.name, info.owner, info.lab, info.isPublic));
        assertEquals("code", service.readScriptDetails(2, NO_LABS, copy).response.code);
        assertEquals("Script " + id + " not found", service.duplicateScript(3, 30L, NO_LABS, id).errorMessage);
    }

    @Test
    public void theOwnerSharesAndDeletesAScript() {
        long id = save(1, null, "R", "normalize");

        assertNull(service.updateScriptSharing(1, true, NO_LABS, id).errorMessage);
        assertEquals(List.of("normalize"), visible(2, NO_LABS));
        service.updateScriptSharing(1, false, NO_LABS, id);
        assertEquals(List.of(), visible(2, NO_LABS));
        ScriptResponse deleted = service.deleteScript(1, NO_LABS, id);
        assertNull(deleted.errorMessage);
        // A successful delete returns neither an error nor a payload.
        assertNull(deleted.response);
        assertEquals(List.of(), visible(1, NO_LABS));
    }
}
