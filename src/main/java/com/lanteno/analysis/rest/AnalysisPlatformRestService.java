/*
 * Declares the JAX-RS contract of the analysis platform. Each method binds an HTTP verb and route
 * to an operation on plugins, pipeline validation, analyses, templates, pipeline runs, scripts or
 * data cube views, and declares JSON output. Inputs arrive either as query parameters or, on POST,
 * as a JSON body mapped onto one of the nested request classes. Results come back as the nested id
 * and response classes or shared DTOs. Operations on a single script wrap their result in
 * ScriptResponse, so a failure travels as a message instead of a value.
 */
package com.lanteno.analysis.rest;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.PagedItem;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;
import com.lanteno.analysis.rest.dto.AnalysisResult;
import com.lanteno.analysis.rest.dto.DataCubeDescriptionDto;
import com.lanteno.analysis.rest.dto.FilterPluginsResultDto;
import com.lanteno.analysis.rest.dto.PipelineNodeDto;
import com.lanteno.analysis.rest.dto.ValidationCheckResultDto;
import com.lanteno.analysis.script.ScriptInfo;
import com.lanteno.analysis.script.ScriptItem;
import com.lanteno.analysis.script.ScriptParameterInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/")
@Produces("application/json")
public interface AnalysisPlatformRestService {

    @GET
    @Path("getAllPlugins")
    @Consumes("application/json")
    Set<PluginDescription> getAllPlugins();

    /**
     * The unannotated parameter is the request body; its JSON fills the public fields of
     * FilterPluginsRequest.
     */
    @POST
    @Path("filterPlugins")
    @Consumes("application/json")
    FilterPluginsResultDto filterPlugins(FilterPluginsRequest request);

    @POST
    @Path("validatePipeline")
    @Consumes("application/json")
    ValidationCheckResultDto validatePipeline(ValidatePipelineRequest request);

    /**
     * id is a primitive long, so under JAX-RS a request that omits the id parameter yields 0
     * rather than an error.
     */
    @GET
    @Path("readPluginDescription")
    @Consumes("application/json")
    PluginDescription readPluginDescription(@QueryParam("id") long id);

    @POST
    @Path("processAnalysis")
    @Consumes("application/json")
    AnalysisResult processAnalysis(ProcessAnalysisRequest request);

    @POST
    @Path("saveAnalysisTemplate")
    @Consumes("application/json")
    AnalysisId saveAnalysisTemplate(CreateAnalysisTemplateRequest request);

    /**
     * The template to overwrite is chosen by the analysisTemplateId query value, while its new
     * content and name come in the body.
     */
    @POST
    @Path("updateAnalysisTemplate")
    @Consumes("application/json")
    AnalysisId updateAnalysisTemplate(@QueryParam("analysisTemplateId") String templateId, CreateAnalysisTemplateRequest request);

    @GET
    @Path("readAnalysisTemplates")
    @Consumes("application/json")
    List<AnalysisId> readAnalysisTemplates();

    @GET
    @Path("readAnalysisTemplate")
    @Consumes("application/json")
    PipelineNodeDto readAnalysisTemplate(@QueryParam("analysisTemplateId") String uuid);

    /**
     * Shares the readAnalysisTemplate path with the GET above; JAX-RS routes between the two by
     * HTTP method alone.
     */
    @DELETE
    @Path("readAnalysisTemplate")
    @Consumes("application/json")
    void deleteAnalysisTemplate(@QueryParam("analysisTemplateId") String uuid);

    @POST
    @Path("saveAnalysis")
    @Consumes("application/json")
    AnalysisId saveAnalysis(CreateAnalysisRequest analysis);

    /**
     * Same split as updateAnalysisTemplate: the analysisId query value picks the stored analysis,
     * and the body holds the replacement.
     */
    @POST
    @Path("updateAnalysis")
    @Consumes("application/json")
    AnalysisId updateAnalysis(@QueryParam("analysisId") String analysisId, CreateAnalysisRequest request);

    @GET
    @Path("readAnalyses")
    @Consumes("application/json")
    List<AnalysisId> readAnalyses();

    @GET
    @Path("readAnalysis")
    @Consumes("application/json")
    ReadAnalysisResponse readAnalysis(@QueryParam("analysisId") String uuid);

    /**
     * The analysis id is read from the query parameter named analysisDetails, so callers must send
     * it under that key.
     */
    @GET
    @Path("readAnalysisDetails")
    @Consumes("application/json")
    ReadAnalysisDetailsResponse readAnalysisDetails(@QueryParam("analysisDetails") String uuid);

    @DELETE
    @Path("deleteAnalysis")
    @Consumes("application/json")
    void deleteAnalysis(@QueryParam("analysisId") String uuid);

    @POST
    @Path("savePipelineRun")
    @Consumes("application/json")
    PipelineRunId savePipelineRun(CreatePipelineRunRequest pipelineRun);

    /**
     * An output reference yields a single run, whereas the input-reference lookups below return
     * lists.
     */
    @GET
    @Path("readPipelineRunByOutputDCReference")
    @Consumes("application/json")
    ReadPipelineRunResponse readPipelineRunByOutputDC(@QueryParam("outputDCReference") String dataCubeReference);

    @GET
    @Path("readPipelineRunsByInputDCReference")
    @Consumes("application/json")
    List<ReadPipelineRunResponse> readPipelineRunsByInputDC(@QueryParam("inputDCReference") String dataCubeReference);

    @GET
    @Path("readAllPipelineRunsByInputDCReference")
    @Consumes("application/json")
    List<ReadPipelineRunResponse> readAllPipelineRunsByInputDC(@QueryParam("inputDCReference") String dataCubeReference);

    @DELETE
    @Path("deletePipelineRunIfLast")
    @Consumes("application/json")
    void deletePipelineRunIfLast(@QueryParam("pipelineRunId") String uuid);

    /**
     * This delete and the next remove a run with its children but differ in key: a run id here, an
     * output data cube reference there.
     */
    @DELETE
    @Path("deletePipelineRunWithChildrenById")
    @Consumes("application/json")
    void deletePipelineRunWithChildrenById(@QueryParam("pipelineRunId") String uuid);

    @DELETE
    @Path("deletePipelineRunWithChildrenByPath")
    @Consumes("application/json")
    void deletePipelineRunWithChildrenByPath(@QueryParam("outputDataCubeReference") String dataCubeReference);

    @DELETE
    @Path("deleteAllPipelineRunsByInputDcReference")
    @Consumes("application/json")
    void deleteAllPipelineRunsByInputDcReference(@QueryParam("inputDataCubeReference") String dataCubeReference);

    /**
     * Repeated labs values collect into the set, e.g. ?labs=3&labs=7 gives {3, 7}. The page size
     * travels as items. As primitives, missing items and page become 0, and a missing isSortingAsc
     * becomes false.
     */
    @GET
    @Path("readPagedScriptsByType")
    @Consumes("application/json")
    PagedItem<ScriptInfo> readPagedScriptsByType(@QueryParam("actor") long actor,
                                                 @QueryParam("labs") Set<Long> labs,
                                                 @QueryParam("scriptType") String type,
                                                 @QueryParam("items") int pageSize,
                                                 @QueryParam("page") int page,
                                                 @QueryParam("sortingField") String sortingField,
                                                 @QueryParam("isSortingAsc") boolean sortingAsc,
                                                 @QueryParam("filterQuery") String filterQuery);

    @GET
    @Path("readAllScripts")
    @Consumes("application/json")
    PagedItem<ScriptInfo> readAllScripts(@QueryParam("actor") long actor,
                                         @QueryParam("labs") Set<Long> labs,
                                         @QueryParam("items") int pageSize,
                                         @QueryParam("page") int page,
                                         @QueryParam("sortingField") String sortingField,
                                         @QueryParam("isSortingAsc") boolean sortingAsc,
                                         @QueryParam("filterQuery") String filterQuery);

    @GET
    @Path("readUserScripts")
    @Consumes("application/json")
    PagedItem<ScriptInfo> readUserScripts(@QueryParam("actor") long actor,
                                         @QueryParam("labs") Set<Long> labs,
                                         @QueryParam("items") int pageSize,
                                         @QueryParam("page") int page,
                                         @QueryParam("sortingField") String sortingField,
                                         @QueryParam("isSortingAsc") boolean sortingAsc,
                                         @QueryParam("filterQuery") String filterQuery);

    /**
     * Unlike the other paged script reads, this one takes no labs set.
     */
    @GET
    @Path("readPublicScripts")
    @Consumes("application/json")
    PagedItem<ScriptInfo> readPublicScripts(@QueryParam("actor") long actor,
                                            @QueryParam("items") int pageSize,
                                            @QueryParam("page") int page,
                                            @QueryParam("sortingField") String sortingField,
                                            @QueryParam("isSortingAsc") boolean sortingAsc,
                                            @QueryParam("filterQuery") String filterQuery);

    /**
     * Returns every matching script at once as a Set, with no paging or sorting parameters.
     */
    @GET
    @Path("readAllScriptsByType")
    @Consumes("application/json")
    Set<ScriptInfo> readAllScriptsByType(@QueryParam("actor") long actor,
                                         @QueryParam("labs") Set<Long> labs,
                                         @QueryParam("scriptType") String type);

    @GET
    @Path("readScriptParameters")
    @Consumes("application/json")
    ScriptResponse<Map<String, ScriptParameterInfo>> readScriptParameters(@QueryParam("actor") long actor,
                                                                          @QueryParam("labs") Set<Long> labs,
                                                                          @QueryParam("scriptId") long id);

    @GET
    @Path("readScriptDetails")
    @Consumes("application/json")
    ScriptResponse<ScriptItem> readScriptDetails(@QueryParam("actor") long actor,
                                                 @QueryParam("labs") Set<Long> labs,
                                                 @QueryParam("scriptId") long id);

    @POST
    @Path("saveScript")
    @Consumes("application/json")
    ScriptResponse<ScriptId> saveScript(@QueryParam("actor") long actor,
                                        @QueryParam("labs") Set<Long> labs,
                                        CreateScriptRequest request);

    /**
     * Declared with the raw ScriptResponse type, so no payload type is fixed for the response
     * field.
     */
    @DELETE
    @Path("deleteScript")
    @Consumes("application/json")
    ScriptResponse deleteScript(@QueryParam("actor") long actor,
                                @QueryParam("labs") Set<Long> labs,
                                @QueryParam("scriptId") long id);

    /**
     * parentLab carries no JAX-RS annotation, so it is bound from the request body rather than the
     * query string.
     */
    @POST
    @Path("duplicateScript")
    @Consumes("application/json")
    ScriptResponse<ScriptId> duplicateScript(@QueryParam("actor") long actor, long parentLab,
                                        @QueryParam("labs") Set<Long> labs,
                                        @QueryParam("scriptId") long id);

    /**
     * The sharing flag arrives under the query name bPublic.
     */
    @PUT
    @Path("updateScriptSharing")
    @Consumes("application/json")
    ScriptResponse updateScriptSharing(@QueryParam("actor") long actor, @QueryParam("bPublic") boolean isPublic,
                                        @QueryParam("labs") Set<Long> labs,
                                        @QueryParam("scriptId") long id);

    /**
     * Returns the raw DataCubeFetchInfo, so the cell type of its matrices is not fixed here. The
     * index set must be sent under the query name indexesToDispaly exactly as spelled. Being a
     * SortedSet, its values are iterated in ascending order whatever order the client sent them
     * in.
     */
    @GET
    @Path("fetchDataCubeView")
    @Consumes("application/json")
    @Produces("application/json")
    DataCubeFetchInfo fetchDataCube(@QueryParam("actor") long actor,
                                    @QueryParam("searchId") long searchId,
                                    @QueryParam("datacubeReference") String datacubeReference,
                                    @QueryParam("sheetNamesToKeep") Set<String> sheetNamesToKeep,
                                    @QueryParam("indexesToDispaly") SortedSet<Long> indexesToDisplay,
                                    @QueryParam("totalRows") int totalRows,
                                    @QueryParam("contentSorted") boolean contentSorted);

    /**
     * Body of filterPlugins: the data cube to match against plus the analysis already executed on
     * it.
     */
    class FilterPluginsRequest {
        public DataCubeDescriptionDto dataCube;
        public PipelineNodeDto executedAnalysis;

        public FilterPluginsRequest(DataCubeDescriptionDto dataCube, PipelineNodeDto executedAnalysis) {
            this.dataCube = dataCube;
            this.executedAnalysis = executedAnalysis;
        }

        /**
         * Package-private, so code outside this package must build the request through the
         * two-argument constructor.
         */
        FilterPluginsRequest() {
        }
    }

    /**
     * Body of validatePipeline; its state is reachable both through the public fields and through
     * the accessor pair.
     */
    class ValidatePipelineRequest {
        public DataCubeDescriptionDto dataCube;
        public PipelineNodeDto pipelineToValidate;

        public ValidatePipelineRequest(DataCubeDescriptionDto dataCube, PipelineNodeDto pipelineToValidate) {
            this.dataCube = dataCube;
            this.pipelineToValidate = pipelineToValidate;
        }

        ValidatePipelineRequest() {
        }

        public DataCubeDescriptionDto getDataCube() {
            return dataCube;
        }

        public void setDataCube(DataCubeDescriptionDto dataCube) {
            this.dataCube = dataCube;
        }

        public PipelineNodeDto getPipelineToValidate() {
            return pipelineToValidate;
        }

        public void setPipelineToValidate(PipelineNodeDto pipelineToValidate) {
            this.pipelineToValidate = pipelineToValidate;
        }
    }


    /**
     * Body of processAnalysis. Unlike most requests here, its no-arg constructor is public, and it
     * leaves processingRunId at 0 and the rest null.
     */
    class ProcessAnalysisRequest {
        public long processingRunId;
        public String dataCubeReference;
        public String initialDataCubeReference;
        public PipelineNodeDto pipelineToExecute;

        public ProcessAnalysisRequest() {
        }

        public ProcessAnalysisRequest(long processingRunId, String dataCubeReference, String initialDataCubeReference, PipelineNodeDto pipelineToExecute) {
            this.processingRunId = processingRunId;
            this.dataCubeReference = dataCubeReference;
            this.initialDataCubeReference = initialDataCubeReference;
            this.pipelineToExecute = pipelineToExecute;
        }
    }

    /**
     * Body of saveAnalysis and updateAnalysis; unlike the template request, it also names a data
     * cube through dcReference.
     */
    class CreateAnalysisRequest {
        public PipelineNodeDto analysis;
        public String name;
        public String dcReference;

        public CreateAnalysisRequest(PipelineNodeDto analysis, String name, String dcReference) {
            this.analysis = analysis;
            this.name = name;
            this.dcReference = dcReference;
        }

        CreateAnalysisRequest() {
        }
    }

    class CreateAnalysisTemplateRequest {
        public PipelineNodeDto analysis;
        public String name;

        public CreateAnalysisTemplateRequest(PipelineNodeDto analysis, String name) {
            this.analysis = analysis;
            this.name = name;
        }

        CreateAnalysisTemplateRequest() {
        }
    }

    /**
     * Identifier pair returned by the save and update calls and listed by readAnalyses and
     * readAnalysisTemplates.
     */
    class AnalysisId {
        public String uniqueId;
        public String name;

        public AnalysisId(String uniqueId, String name) {
            this.uniqueId = uniqueId;
            this.name = name;
        }

        AnalysisId() {
        }

        /**
         * Guava's helper uses the simple class name, e.g. new AnalysisId("a1", "Growth") prints
         * AnalysisId{uniqueId=a1, name=Growth}.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("uniqueId", uniqueId)
                    .add("name", name)
                    .toString();
        }
    }

    class ReadAnalysisResponse {
        public String dataCubeReference;
        public PipelineNodeDto analysis;

        public ReadAnalysisResponse(String dataCubeReference, PipelineNodeDto analysis) {
            this.dataCubeReference = dataCubeReference;
            this.analysis = analysis;
        }

        ReadAnalysisResponse() {
        }
    }

    /**
     * Its fields are private, so the getters and setters are the only access path. creationData is
     * kept as a String, unlike the Date used by ReadPipelineRunResponse.
     */
    class ReadAnalysisDetailsResponse {
        private String name;
        private String creationData;

        public ReadAnalysisDetailsResponse(String name, String creationData) {
            this.name = name;
            this.creationData = creationData;
        }

        public ReadAnalysisDetailsResponse() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCreationData() {
            return creationData;
        }

        public void setCreationData(String creationData) {
            this.creationData = creationData;
        }
    }

    /**
     * Wraps the identifier that savePipelineRun returns for the stored run.
     */
    class PipelineRunId {
        public String uuid;

        public PipelineRunId(String uuid) {
            this.uuid = uuid;
        }

        PipelineRunId() {
        }
    }

    class CreatePipelineRunRequest {
        public PipelineNodeDto pipeline;
        public String name;
        public String inputDCReference;
        public String outputDCReference;

        public CreatePipelineRunRequest(PipelineNodeDto pipeline, String name, String inputDCReference, String outputDCReference) {
            this.pipeline = pipeline;
            this.name = name;
            this.inputDCReference = inputDCReference;
            this.outputDCReference = outputDCReference;
        }

        CreatePipelineRunRequest() {
        }
    }

    class ReadPipelineRunResponse {
        /**
         * Holds another response of the same type, so one response can nest a chain of ancestor
         * runs. It is serialized as nested JSON.
         */
        public ReadPipelineRunResponse parent;
        public PipelineNodeDto pipeline;
        public String name;
        public Date creationDate;
        public String inputDCReference;
        public String outputDCReference;

        public ReadPipelineRunResponse(ReadPipelineRunResponse parent, PipelineNodeDto pipeline,
                                       String name, Date creationDate, String inputDCReference, String outputDCReference) {
            this.parent = parent;
            this.pipeline = pipeline;
            this.name = name;
            this.creationDate = creationDate;
            this.inputDCReference = inputDCReference;
            this.outputDCReference = outputDCReference;
        }

        ReadPipelineRunResponse() {
        }
    }


    class CreateScriptRequest {
        /**
         * id and lab are boxed Longs, so a request may leave either null, whereas ScriptId holds a
         * primitive.
         */
        public Long id;
        public Long lab;
        public String type;
        public ScriptItem details;

        public CreateScriptRequest(Long id, Long lab, String type, ScriptItem details) {
            this.id = id;
            this.lab = lab;
            this.type = type;
            this.details = details;
        }

        public CreateScriptRequest() {
        }
    }

    class ScriptId {
        public long id;

        public ScriptId(long id) {
            this.id = id;
        }

        ScriptId() {
        }
    }

    /**
     * Holds either a response value or an error message.
     */
    class ScriptResponse<T> {
        public T response;
        public String errorMessage;

        /**
         * Success case: sets only response, leaving errorMessage null.
         */
        public ScriptResponse(T response) {
            this.response = response;
        }

        /**
         * Failure case: sets only errorMessage. For ScriptResponse<String> this constructor and
         * the generic one take the same argument type, so a one-argument call is ambiguous and
         * does not compile.
         */
        public ScriptResponse(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * Leaves both fields null.
         */
        public ScriptResponse() {
        }
    }
}
