package com.lanteno.analysis.rest.dto;

import java.util.Map;

/**
 * The pipeline as run, each node's dataCubeReference set to its output; errorMessages maps node
 * ids to messages and is empty when the pipeline ran.
 */
public class AnalysisResult {
    private long processingRunId;
    private PipelineNodeDto executedAnalysis;
    private Map<Long, String> errorMessages;

    public AnalysisResult(long processingRunId, PipelineNodeDto executedAnalysis, Map<Long, String> errorMessages) {
        this.processingRunId = processingRunId;
        this.executedAnalysis = executedAnalysis;
        this.errorMessages = errorMessages;
    }

    public AnalysisResult() {
    }

    public long getProcessingRunId() {
        return processingRunId;
    }

    public void setProcessingRunId(long processingRunId) {
        this.processingRunId = processingRunId;
    }

    public PipelineNodeDto getExecutedAnalysis() {
        return executedAnalysis;
    }

    public void setExecutedAnalysis(PipelineNodeDto executedAnalysis) {
        this.executedAnalysis = executedAnalysis;
    }

    public Map<Long, String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Map<Long, String> errorMessages) {
        this.errorMessages = errorMessages;
    }
}
