/*
 * Represents one node of a pipeline tree. A node may carry a plugin name with parameters and
 * references, a list of child nodes that forms the tree, and an assigned node that starts a
 * separate chain. The static getExecutionNode walks that chain and returns its last node.
 */
package com.lanteno.analysis.rest.dto;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PipelineNodeDto {
    private Long id;
    /**
     * Link to another node; chains of these links are what getExecutionNode follows, and null
     * marks the end of a chain.
     */
    private PipelineNodeDto assignedNode;
    private Set<String> tags;
    private String pluginName;
    private Map<String, Object> params;
    private List<PipelineNodeDto> children;
    private String type;
    private String dataCubeReference;
    private String extraContentReference;
    private String savedName;
    /**
     * Primitive, so it is false whenever neither the constructor used nor a setter sets it.
     */
    private boolean saveWhenProcessed;


    /**
     * Builds a plugin node; tags and assignedNode are left null.
     */
    public PipelineNodeDto(Long id, String type, String pluginName, Map<String, Object> params, List<PipelineNodeDto> children, String dataCubeReference, String savedName, boolean saveWhenProcessed, String extraContentReference) {
        this.id = id;
        this.type = type;
        this.pluginName = pluginName;
        this.params = params;
        this.children = children;
        this.dataCubeReference = dataCubeReference;
        this.savedName = savedName;
        this.saveWhenProcessed = saveWhenProcessed;
        this.extraContentReference = extraContentReference;
    }

    /**
     * Builds a node that points at an assigned node; pluginName, params and both references stay
     * null, and saveWhenProcessed stays false.
     */
    public PipelineNodeDto(Long id, Set<String> tags, String type, PipelineNodeDto assignedNode, List<PipelineNodeDto> children) {
        this.id = id;
        this.type = type;
        this.assignedNode = assignedNode;
        this.tags = tags;
        this.children = children;
    }

    @Override
    public String toString() {
        // Leaves out type, tags, assignedNode and extraContentReference, and prints children
        // through their own toString, so one call renders the whole subtree below this node.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("pluginName", pluginName)
                .add("params", params)
                .add("children", children)
                .add("savedName", savedName)
                .add("saveWhenProcessed", saveWhenProcessed)
                .add("dataCubeReference", dataCubeReference)
                .toString();
    }

    public PipelineNodeDto() {
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<PipelineNodeDto> getChildren() {
        return children;
    }

    public void setChildren(List<PipelineNodeDto> children) {
        this.children = children;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataCubeReference() {
        return dataCubeReference;
    }

    public void setDataCubeReference(String dataCubeReference) {
        this.dataCubeReference = dataCubeReference;
    }

    public String getExtraContentReference() {
        return extraContentReference;
    }

    public void setExtraContentReference(String extraContentReference) {
        this.extraContentReference = extraContentReference;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PipelineNodeDto getAssignedNode() {
        return assignedNode;
    }

    public void setAssignedNode(PipelineNodeDto assignedNode) {
        this.assignedNode = assignedNode;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public String getSavedName() {
        return savedName;
    }

    public void setSavedName(String savedName) {
        this.savedName = savedName;
    }

    public boolean isSaveWhenProcessed() {
        return saveWhenProcessed;
    }

    public void setSaveWhenProcessed(boolean saveWhenProcessed) {
        this.saveWhenProcessed = saveWhenProcessed;
    }

    // Follows the chain of assigned nodes down to the last one
    public static PipelineNodeDto getExecutionNode(PipelineNodeDto pipelineNodeDto) {
        // A null argument gives null rather than an exception.
        if (pipelineNodeDto == null) {
            return null;
        }
        // Recurses once per link: for A assigned to B assigned to C, the call returns C, and a
        // node with no assigned node returns itself. The chain must not loop back to an earlier
        // node.
        if (pipelineNodeDto.getAssignedNode() != null) {
            return getExecutionNode(pipelineNodeDto.getAssignedNode());
        } else {
            return pipelineNodeDto;
        }
    }
}
