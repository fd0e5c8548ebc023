/*
 * Implements the analysis platform's REST operations over in-memory maps plus cube files on disk.
 * A pipeline is a tree of nodes. It is validated by passing cube descriptions down the tree, and
 * only if no node fails is it run, writing each node's output cube and recording flagged nodes as
 * pipeline runs. Pipeline runs are linked into chains and trees by matching one run's input cube
 * reference to another's output reference. Scripts are split into summary records and details
 * under the same numeric id; visibility comes from owner, lab or public flag, and only the owner
 * may change a script. Every method that touches the maps is synchronized on the instance, so they
 * share one lock.
 */
package com.lanteno.analysis.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lanteno.analysis.PagedItem;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.pipeline.plugin.BuiltInPlugin;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;
import com.lanteno.analysis.rest.DataCubeFetchInfo.MinMaxPairItem;
import com.lanteno.analysis.rest.dto.AnalysisResult;
import com.lanteno.analysis.rest.dto.DataCubeDescriptionDto;
import com.lanteno.analysis.rest.dto.FilterPluginsResultDto;
import com.lanteno.analysis.rest.dto.PipelineNodeDto;
import com.lanteno.analysis.rest.dto.ValidationCheckResultDto;
import com.lanteno.analysis.script.ScriptInfo;
import com.lanteno.analysis.script.ScriptItem;
import com.lanteno.analysis.script.ScriptParameterInfo;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.NotFoundException;

/**
 * Serves AnalysisPlatformRestService. Templates, analyses, pipeline runs and scripts live in
 * memory and are lost on restart; data cubes are the JSON files of the dataCubes folder.
 */
public class AnalysisPlatformRestServiceImpl implements AnalysisPlatformRestService {
    /**
     * Root folder of the cube JSON files; each cube reference becomes a relative path under it.
     */
    private final Path dataCubes;
    /**
     * Keyed by random UUID strings. The LinkedHashMap makes listings come back in save order.
     */
    private final Map<String, CreateAnalysisTemplateRequest> templates = new LinkedHashMap<>();
    private final Map<String, CreateAnalysisRequest> analyses = new LinkedHashMap<>();
    /**
     * Shares its keys with analyses and holds each creation instant truncated to seconds in
     * ISO-8601 form.
     */
    private final Map<String, String> analysisCreationTimes = new HashMap<>();
    /**
     * Insertion order matters: runByOutput returns the first stored run with a matching output.
     */
    private final Map<String, ReadPipelineRunResponse> pipelineRuns = new LinkedHashMap<>();
    /**
     * scripts and scriptDetails are kept under the same ids. Listing, paging and permission checks
     * read scripts, while detail reads go to scriptDetails.
     */
    private final Map<Long, ScriptInfo> scripts = new LinkedHashMap<>();
    private final Map<Long, ScriptItem> scriptDetails = new HashMap<>();
    /**
     * Starts at 0 and is pre-incremented, so the first script id is 1. Deleted ids are never
     * reused.
     */
    private long lastScriptId;

    public AnalysisPlatformRestServiceImpl(Path dataCubes) {
        this.dataCubes = dataCubes;
    }

    /**
     * Turns a null lookup result into a 404. The callers pass the value returned by get, replace
     * or remove, which is null when the key has no entry.
     */
    private static <T> T found(T value) {
        if (value == null) {
            throw new NotFoundException();
        }
        return value;
    }

    @Override
    public Set<PluginDescription> getAllPlugins() {
        return Arrays.stream(BuiltInPlugin.values()).map(BuiltInPlugin::getPluginDescription)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public FilterPluginsResultDto filterPlugins(FilterPluginsRequest request) {
        // The plugins offered are those that fit the state after the whole executed analysis.
        // Errors met on the way are discarded, and a failing node leaves the state as it was.
        DataCubeDescriptionDto state = request.executedAnalysis == null
                ? request.dataCube : describeInTurn(request.executedAnalysis, request.dataCube);
        return new FilterPluginsResultDto(state, Arrays.stream(BuiltInPlugin.values()).filter(plugin -> plugin.appliesTo(state))
                .map(plugin -> plugin.getPluginDescription().name).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    @Override
    public ValidationCheckResultDto validatePipeline(ValidatePipelineRequest request) {
        Map<Long, String> errors = new LinkedHashMap<>();
        // Errors are keyed by node id in depth-first order, and an empty map means the pipeline is
        // valid.
        validate(request.pipelineToValidate, request.dataCube, errors);
        return new ValidationCheckResultDto(errors);
    }

    @Override
    public PluginDescription readPluginDescription(long id) {
        return Arrays.stream(BuiltInPlugin.values()).map(BuiltInPlugin::getPluginDescription)
                .filter(description -> description.id == id).findFirst().orElseThrow(NotFoundException::new);
    }

    @Override
    public synchronized AnalysisResult processAnalysis(ProcessAnalysisRequest request) {
        // Throws a 404 before any validation when the reference has no cube file.
        DataCube cube = DataCube.read(dataCubes, request.dataCubeReference);
        Map<Long, String> errors = new LinkedHashMap<>();
        validate(request.pipelineToExecute, cube.describe(), errors);
        // A single failing node anywhere stops the whole run, so either every node writes its cube
        // or none does.
        if (errors.isEmpty()) {
            run(request.pipelineToExecute, cube, request.dataCubeReference, request);
        }
        // Returns the same node tree that run has filled with output references, or the untouched
        // tree when there were errors.
        return new AnalysisResult(request.processingRunId, request.pipelineToExecute, errors);
    }

    private static List<PipelineNodeDto> children(PipelineNodeDto node) {
        return node.getChildren() == null ? Collections.emptyList() : node.getChildren();
    }

    /**
     * The description that node leaves when it gets description. A node that cannot run leaves it
     * as it is, and its error goes into errors under the node's id.
     */
    private static DataCubeDescriptionDto describe(PipelineNodeDto node, DataCubeDescriptionDto description, Map<Long, String> errors) {
        // The error is recorded under the outer node's id, while the plugin and parameters come
        // from the execution node.
        PipelineNodeDto execution = PipelineNodeDto.getExecutionNode(node);
        String error = BuiltInPlugin.check(execution, description);
        if (error != null) {
            errors.put(node.getId(), error);
            return description;
        }
        return BuiltInPlugin.forName(execution.getPluginName()).describe(description, execution.getParams());
    }

    /**
     * Checks node and the nodes below it, each against the description that its parent leaves.
     */
    private static void validate(PipelineNodeDto node, DataCubeDescriptionDto description, Map<Long, String> errors) {
        DataCubeDescriptionDto output = describe(node, description, errors);
        // Every child is checked against its parent's output, so sibling branches do not see each
        // other's changes.
        for (PipelineNodeDto child : children(node)) {
            validate(child, output, errors);
        }
    }

    /**
     * The description after node and then each node below it in turn, depth first.
     */
    private static DataCubeDescriptionDto describeInTurn(PipelineNodeDto node, DataCubeDescriptionDto description) {
        // Unlike validate, siblings are chained: each child gets the state left by the previous
        // child and its subtree. For example, a root with children A and B yields root, A, then B,
        // with A's subtree applied between A and B.
        DataCubeDescriptionDto state = describe(node, description, new HashMap<>());
        for (PipelineNodeDto child : children(node)) {
            state = describeInTurn(child, state);
        }
        return state;
    }

    /**
     * Called only after validation found no errors, which is why forName is not expected to return
     * null here.
     */
    private void run(PipelineNodeDto node, DataCube input, String inputReference, ProcessAnalysisRequest request) {
        PipelineNodeDto execution = PipelineNodeDto.getExecutionNode(node);
        DataCube output = BuiltInPlugin.forName(execution.getPluginName()).process(input, execution.getParams());
        // Output paths are built from the initial reference rather than the one read. For example,
        // initial "cubeA", run 7 and node 3 give "cubeA/7/3", stored as cubeA/7/3.json, and write
        // creates the missing folders.
        String reference = request.initialDataCubeReference + "/" + request.processingRunId + "/" + node.getId();
        output.write(dataCubes, reference);
        node.setDataCubeReference(reference);
        if (node.isSaveWhenProcessed()) {
            // The recorded input is the parent's output reference, or the request's cube for the
            // root, so the saved runs form the chain that withParents follows. savePipelineRun is
            // synchronized too, and the lock is reentrant, so this call does not block the running
            // thread.
            savePipelineRun(new CreatePipelineRunRequest(node, node.getSavedName(), inputReference, reference));
        }
        for (PipelineNodeDto child : children(node)) {
            // Every child receives this node's output cube, matching the parent-to-child
            // description flow that validate checked.
            run(child, output, reference, request);
        }
    }

    @Override
    public synchronized AnalysisId saveAnalysisTemplate(CreateAnalysisTemplateRequest request) {
        String id = UUID.randomUUID().toString();
        templates.put(id, request);
        return new AnalysisId(id, request.name);
    }

    @Override
    public synchronized AnalysisId updateAnalysisTemplate(String templateId, CreateAnalysisTemplateRequest request) {
        // replace stores only when the id already exists, and returns null otherwise, which found
        // turns into a 404 with nothing stored.
        found(templates.replace(templateId, request));
        return new AnalysisId(templateId, request.name);
    }

    @Override
    public synchronized List<AnalysisId> readAnalysisTemplates() {
        return templates.entrySet().stream().map(template -> new AnalysisId(template.getKey(), template.getValue().name))
                .collect(Collectors.toList());
    }

    @Override
    public synchronized PipelineNodeDto readAnalysisTemplate(String uuid) {
        return found(templates.get(uuid)).analysis;
    }

    @Override
    public synchronized void deleteAnalysisTemplate(String uuid) {
        found(templates.remove(uuid));
    }

    @Override
    public synchronized AnalysisId saveAnalysis(CreateAnalysisRequest analysis) {
        String id = UUID.randomUUID().toString();
        analyses.put(id, analysis);
        // The creation time is set only here, so updating an analysis keeps its original time.
        analysisCreationTimes.put(id, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return new AnalysisId(id, analysis.name);
    }

    @Override
    public synchronized AnalysisId updateAnalysis(String analysisId, CreateAnalysisRequest request) {
        found(analyses.replace(analysisId, request));
        return new AnalysisId(analysisId, request.name);
    }

    @Override
    public synchronized List<AnalysisId> readAnalyses() {
        return analyses.entrySet().stream().map(analysis -> new AnalysisId(analysis.getKey(), analysis.getValue().name))
                .collect(Collectors.toList());
    }

    @Override
    public synchronized ReadAnalysisResponse readAnalysis(String uuid) {
        CreateAnalysisRequest analysis = found(analyses.get(uuid));
        return new ReadAnalysisResponse(analysis.dcReference, analysis.analysis);
    }

    @Override
    public synchronized ReadAnalysisDetailsResponse readAnalysisDetails(String uuid) {
        return new ReadAnalysisDetailsResponse(found(analyses.get(uuid)).name, analysisCreationTimes.get(uuid));
    }

    @Override
    public synchronized void deleteAnalysis(String uuid) {
        found(analyses.remove(uuid));
        // Removed after the analysis itself, so an unknown id throws before either map changes.
        analysisCreationTimes.remove(uuid);
    }

    @Override
    public synchronized PipelineRunId savePipelineRun(CreatePipelineRunRequest pipelineRun) {
        String id = UUID.randomUUID().toString();
        // The parent is left null in storage and rebuilt on every read by withParents. The
        // creation date is the time of saving.
        pipelineRuns.put(id, new ReadPipelineRunResponse(null, pipelineRun.pipeline, pipelineRun.name, new Date(),
                pipelineRun.inputDCReference, pipelineRun.outputDCReference));
        return new PipelineRunId(id);
    }

    private Optional<Map.Entry<String, ReadPipelineRunResponse>> runByOutput(String reference) {
        // A null reference matches no run rather than a run whose output is null.
        return pipelineRuns.entrySet().stream()
                .filter(run -> reference != null && reference.equals(run.getValue().outputDCReference)).findFirst();
    }

    private Map<String, ReadPipelineRunResponse> runsByInput(String reference) {
        // Guava's filterValues returns a live view of pipelineRuns rather than a copy.
        return Maps.filterValues(pipelineRuns, run -> reference != null && reference.equals(run.inputDCReference));
    }

    /**
     * The run with its parent, the run whose output is its input, and so on up the chain.
     */
    private ReadPipelineRunResponse withParents(ReadPipelineRunResponse run) {
        // Recurses up through outputs until no run produced the input. The copies carry the
        // parents, while the stored runs keep a null parent.
        ReadPipelineRunResponse parent = runByOutput(run.inputDCReference).map(Map.Entry::getValue).map(this::withParents).orElse(null);
        return new ReadPipelineRunResponse(parent, run.pipeline, run.name, run.creationDate, run.inputDCReference, run.outputDCReference);
    }

    /**
     * The given runs and every run whose input is the output of one already listed.
     */
    private Map<String, ReadPipelineRunResponse> withDescendants(Map<String, ReadPipelineRunResponse> runs) {
        // Breadth-first worklist over a fresh LinkedHashMap, so the result is independent of
        // pipelineRuns. outputs grows during the loop, and putIfAbsent adds each run and its
        // output only once. For example, run A outputs x, B reads x and outputs y, and C reads y,
        // so starting from A yields A, B, C.
        Map<String, ReadPipelineRunResponse> all = new LinkedHashMap<>(runs);
        List<String> outputs = runs.values().stream().map(run -> run.outputDCReference).collect(Collectors.toList());
        for (int i = 0; i < outputs.size(); i++) {
            runsByInput(outputs.get(i)).forEach((id, run) -> {
                if (all.putIfAbsent(id, run) == null) {
                    outputs.add(run.outputDCReference);
                }
            });
        }
        return all;
    }

    @Override
    public synchronized ReadPipelineRunResponse readPipelineRunByOutputDC(String dataCubeReference) {
        return withParents(runByOutput(dataCubeReference).orElseThrow(NotFoundException::new).getValue());
    }

    @Override
    public synchronized List<ReadPipelineRunResponse> readPipelineRunsByInputDC(String dataCubeReference) {
        return runsByInput(dataCubeReference).values().stream().map(this::withParents).collect(Collectors.toList());
    }

    @Override
    public synchronized List<ReadPipelineRunResponse> readAllPipelineRunsByInputDC(String dataCubeReference) {
        return withDescendants(runsByInput(dataCubeReference)).values().stream().map(this::withParents).collect(Collectors.toList());
    }

    @Override
    public synchronized void deletePipelineRunIfLast(String uuid) {
        // Removes the run only when no stored run takes its output as input. Otherwise the call
        // returns without change, and an unknown id gives a 404.
        if (runsByInput(found(pipelineRuns.get(uuid)).outputDCReference).isEmpty()) {
            pipelineRuns.remove(uuid);
        }
    }

    @Override
    public synchronized void deletePipelineRunWithChildrenById(String uuid) {
        // Removes the run and every run downstream of it. Runs upstream that produced its input
        // stay.
        pipelineRuns.keySet().removeAll(withDescendants(ImmutableMap.of(uuid, found(pipelineRuns.get(uuid)))).keySet());
    }

    @Override
    public synchronized void deletePipelineRunWithChildrenByPath(String dataCubeReference) {
        Map.Entry<String, ReadPipelineRunResponse> run = runByOutput(dataCubeReference).orElseThrow(NotFoundException::new);
        pipelineRuns.keySet().removeAll(withDescendants(ImmutableMap.of(run.getKey(), run.getValue())).keySet());
    }

    @Override
    public synchronized void deleteAllPipelineRunsByInputDcReference(String dataCubeReference) {
        // Starts from every run that reads the given cube, so a reference with no readers removes
        // nothing.
        pipelineRuns.keySet().removeAll(withDescendants(runsByInput(dataCubeReference)).keySet());
    }

    private static boolean isVisible(ScriptInfo script, long actor, Set<Long> labs) {
        // A script is visible to its owner, to any member of its lab, and to everyone once it is
        // public.
        return script.owner == actor || labs.contains(script.lab) || script.isPublic;
    }

    private ScriptInfo visibleScript(long actor, Set<Long> labs, long id) {
        ScriptInfo script = scripts.get(id);
        return script != null && isVisible(script, actor, labs) ? script : null;
    }

    private static String scriptNotFound(long id) {
        return "Script " + id + " not found";
    }

    /**
     * Why the actor may not change the script, or null when it may.
     */
    private String changeError(long actor, Set<Long> labs, long id) {
        // An invisible script gets the same "not found" message as a missing one. Only a visible
        // script can get the owner message.
        ScriptInfo script = visibleScript(actor, labs, id);
        if (script == null) {
            return scriptNotFound(id);
        }
        return script.owner == actor ? null : "Only the owner can change script " + id;
    }

    /**
     * sortingField "name" or "type" sorts by that field and anything else by id; filterQuery keeps
     * the scripts whose name contains it, ignoring case.
     */
    private PagedItem<ScriptInfo> page(Predicate<ScriptInfo> matches, int pageSize, int page, String sortingField,
                                       boolean sortingAsc, String filterQuery) {
        // nullsFirst orders scripts with a null name or type before the others, and reversed also
        // moves those nulls to the end.
        Comparator<ScriptInfo> order = "name".equals(sortingField) || "type".equals(sortingField)
                ? Comparator.comparing(script -> "name".equals(sortingField) ? script.name : script.type,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                : Comparator.comparingLong(script -> script.id);
        // With a query given, scripts without a name are dropped.
        List<ScriptInfo> found = scripts.values().stream().filter(matches)
                .filter(script -> filterQuery == null
                        || script.name != null && script.name.toLowerCase().contains(filterQuery.toLowerCase()))
                .sorted(sortingAsc ? order : order.reversed()).collect(Collectors.toList());
        // Pages are counted from 0, and the long cast keeps page * pageSize from overflowing int.
        // For example, page 2 of size 10 returns items 20 to 29. The total is the match count
        // before paging.
        return new PagedItem<>(found.stream().skip((long) page * pageSize).limit(pageSize).collect(Collectors.toList()), found.size());
    }

    @Override
    public synchronized PagedItem<ScriptInfo> readPagedScriptsByType(long actor, Set<Long> labs, String type, int pageSize, int page,
                                                                     String sortingField, boolean sortingAsc, String filterQuery) {
        return page(script -> isVisible(script, actor, labs) && Objects.equals(script.type, type), pageSize, page, sortingField, sortingAsc, filterQuery);
    }

    @Override
    public synchronized PagedItem<ScriptInfo> readAllScripts(long actor, Set<Long> labs, int pageSize, int page, String sortingField,
                                                             boolean sortingAsc, String filterQuery) {
        return page(script -> isVisible(script, actor, labs), pageSize, page, sortingField, sortingAsc, filterQuery);
    }

    @Override
    public synchronized PagedItem<ScriptInfo> readUserScripts(long actor, Set<Long> labs, int pageSize, int page, String sortingField,
                                                              boolean sortingAsc, String filterQuery) {
        // Unlike readAllScripts, this leaves out public scripts unless the actor owns them or
        // shares their lab.
        return page(script -> script.owner == actor || labs.contains(script.lab), pageSize, page, sortingField, sortingAsc, filterQuery);
    }

    @Override
    public synchronized PagedItem<ScriptInfo> readPublicScripts(long actor, int pageSize, int page, String sortingField,
                                                                boolean sortingAsc, String filterQuery) {
        // Depends only on the public flag, so actor does not affect the result.
        return page(script -> script.isPublic, pageSize, page, sortingField, sortingAsc, filterQuery);
    }

    @Override
    public synchronized Set<ScriptInfo> readAllScriptsByType(long actor, Set<Long> labs, String type) {
        return scripts.values().stream().filter(script -> isVisible(script, actor, labs) && Objects.equals(script.type, type))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public synchronized ScriptResponse<Map<String, ScriptParameterInfo>> readScriptParameters(long actor, Set<Long> labs, long id) {
        ScriptResponse<ScriptItem> details = readScriptDetails(actor, labs, id);
        // A not-found error passes through as is; otherwise only the details' parameter map is
        // returned.
        return details.response == null ? new ScriptResponse<>(details.errorMessage) : new ScriptResponse<>(details.response.parameters);
    }

    @Override
    public synchronized ScriptResponse<ScriptItem> readScriptDetails(long actor, Set<Long> labs, long id) {
        return visibleScript(actor, labs, id) == null
                ? new ScriptResponse<>(scriptNotFound(id)) : new ScriptResponse<>(scriptDetails.get(id));
    }

    @Override
    public synchronized ScriptResponse<ScriptId> saveScript(long actor, Set<Long> labs, CreateScriptRequest request) {
        // The lab check runs before the id check, so a bad lab is reported even for a script that
        // does not exist.
        if (request.lab != null && !labs.contains(request.lab)) {
            return new ScriptResponse<>("Lab " + request.lab + " is not one of the actor's labs");
        }
        ScriptInfo script;
        if (request.id == null) {
            // A new script is owned by the actor and starts private, and its remaining fields are
            // filled just below. An existing script keeps its owner and sharing flag.
            script = new ScriptInfo(++lastScriptId, null, null, actor, null, false);
            scripts.put(script.id, script);
        } else {
            String error = changeError(actor, labs, request.id);
            if (error != null) {
                return new ScriptResponse<>(error);
            }
            script = scripts.get(request.id);
        }
        script.name = request.details.name;
        script.type = request.type;
        script.lab = request.lab;
        // The request's details replace any earlier ones under this id.
        scriptDetails.put(script.id, request.details);
        return new ScriptResponse<>(new ScriptId(script.id));
    }

    @Override
    public synchronized ScriptResponse deleteScript(long actor, Set<Long> labs, long id) {
        String error = changeError(actor, labs, id);
        if (error == null) {
            scripts.remove(id);
            scriptDetails.remove(id);
        }
        // A null error message means the script and its details were removed.
        return new ScriptResponse<>(error);
    }

    @Override
    public synchronized ScriptResponse<ScriptId> duplicateScript(long actor, long parentLab, Set<Long> labs, long id) {
        ScriptInfo original = visibleScript(actor, labs, id);
        if (original == null) {
            return new ScriptResponse<>(scriptNotFound(id));
        }
        // The copy belongs to the actor under parentLab and starts private. Its details are the
        // same object as the source's, not a separate copy.
        ScriptInfo copy = new ScriptInfo(++lastScriptId, original.name, original.type, actor, parentLab, false);
        scripts.put(copy.id, copy);
        scriptDetails.put(copy.id, scriptDetails.get(id));
        return new ScriptResponse<>(new ScriptId(copy.id));
    }

    @Override
    public synchronized ScriptResponse updateScriptSharing(long actor, boolean isPublic, Set<Long> labs, long id) {
        String error = changeError(actor, labs, id);
        if (error == null) {
            scripts.get(id).isPublic = isPublic;
        }
        return new ScriptResponse<>(error);
    }

    @Override
    public synchronized DataCubeFetchInfo fetchDataCube(long actor, long searchId, String datacubeReference, Set<String> sheetNamesToKeep,
                                                        SortedSet<Long> indexesToDisplay, int totalRows, boolean contentSorted) {
        DataCube cube = DataCube.read(dataCubes, datacubeReference);
        int rowCount = cube.rowCount();
        // Without explicit indexes the first totalRows rows are shown, and 0 means all of them.
        // For example, 50 rows with totalRows 20 show rows 0 to 19, and with 80 they show rows 0
        // to 49. Given indexes come from a SortedSet and so are shown in ascending order.
        List<Integer> shown = indexesToDisplay.isEmpty()
                ? IntStream.range(0, totalRows == 0 ? rowCount : Math.min(totalRows, rowCount)).boxed().collect(Collectors.toList())
                : indexesToDisplay.stream().map(Long::intValue).collect(Collectors.toList());
        Map<String, Double[][]> data = new LinkedHashMap<>();
        Map<String, MinMaxPairItem> stats = new LinkedHashMap<>();
        cube.matrices.forEach((name, matrix) -> {
            // An empty name set keeps every matrix.
            if (sheetNamesToKeep.isEmpty() || sheetNamesToKeep.contains(name)) {
                data.put(name, shown.stream().map(row -> Arrays.stream(matrix[row]).boxed().toArray(Double[]::new)).toArray(Double[][]::new));
                // Min and max cover the whole matrix, not just the shown rows; an empty matrix
                // gives +Infinity and -Infinity.
                DoubleSummaryStatistics values = Arrays.stream(matrix).flatMapToDouble(Arrays::stream).summaryStatistics();
                stats.put(name, new MinMaxPairItem(values.getMin(), values.getMax()));
            }
        });
        // The column count is taken from the first column annotation's size, and is 0 when there
        // are none.
        int columnCount = cube.columns.values().stream().findFirst().map(List::size).orElse(0);
        // Every matrix name is listed, while the first kept matrix is the default sheet. Each
        // shown row and each column gets a live Guava view of its annotation values. The last flag
        // tells whether any stored run takes this cube as input.
        return new DataCubeFetchInfo<>(data, stats, new ArrayList<>(cube.matrices.keySet()), data.keySet().stream().findFirst().orElse(null),
                shown.stream().map(row -> Maps.transformValues(cube.rows, values -> values.get(row))).collect(Collectors.toList()),
                IntStream.range(0, columnCount).mapToObj(column -> Maps.transformValues(cube.columns, values -> values.get(column)))
                        .collect(Collectors.toList()),
                rowCount, contentSorted, pipelineRuns.values().stream().anyMatch(run -> datacubeReference.equals(run.inputDCReference)));
    }
}
