/*
 * Carries validation error messages keyed by Long identifiers and offers the first non-empty one
 * as a summary.
 */
package com.lanteno.analysis.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;

import java.util.Map;

public class ValidationCheckResultDto {
    private Map<Long, String> errorMessages;

    public ValidationCheckResultDto(Map<Long, String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public ValidationCheckResultDto() {
    }

    public Map<Long, String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Map<Long, String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    /**
     * Hidden from Jackson, so the derived message is not written as a property of its own.
     */
    @JsonIgnore
    public String getFirstErrorMessage() {
        // Follows the map's own iteration order, so in {1:"", 2:"bad"} the empty value is skipped
        // and "bad" is returned. errorMessages must be non-null before this call.
        for (Long key : errorMessages.keySet()) {
            String errorMessage = errorMessages.get(key);
            if (!Strings.isNullOrEmpty(errorMessage)) {
                return errorMessage;
            }
        }
        // Reached for an empty map or one holding only null or empty messages.
        return null;
    }
}
