/*
 * Holds the settings of one chat request: the messages, model and system prompt, plus optional
 * session, tool, turn, format, directory, permission and timeout settings, most with a JSON name
 * given by Jackson annotations. Instances are made only through builder() or toBuilder(). Each
 * Builder setter writes straight into a single request object, and build() returns that object.
 * toBuilder copies every field into a fresh request, so the new one can be changed without
 * touching this one, except that the lists stay shared.
 */
package de.bradatec.claudecode4j.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ChatCompletionRequest {
    @JsonProperty("messages")
    private List<Message> messages;

    @JsonProperty("model")
    private String model;

    @JsonProperty("system")
    private String systemPrompt;

    // Optional Claude Code CLI specific parameters
    @JsonProperty("session_id")
    private String sessionId;
    
    /**
     * This is the only field with a non-null default. A request built without calling
     * continueLastSession reads false here, while skipPermissions reads null.
     */
    @JsonProperty("continue_last_session")
    private Boolean continueLastSession = false;
    
    @JsonProperty("allowed_tools")
    private List<String> allowedTools;
    
    @JsonProperty("disallowed_tools")
    private List<String> disallowedTools;
    
    /**
     * The explicit null defaults here and below are the same as Java's own default, so an option
     * that is never set reads null, not zero, false or an empty list.
     */
    @JsonProperty("max_turns")
    private Integer maxTurns = null;
    
    @JsonProperty("output_format")
    private String outputFormat = null;

    @JsonProperty("input_format")
    private String inputFormat = null;

    @JsonProperty("additional_directories")
    private List<String> additionalDirectories = null;

    @JsonProperty("permission_mode")
    private String permissionMode = null;

    @JsonProperty("permission_prompt_tool")
    private String permissionPromptTool = null;

    @JsonProperty("skip_permissions")
    private Boolean skipPermissions = null;

    // Process timeout in seconds
    private Integer timeoutSeconds;

    /**
     * Private, so new instances come only from the Builder's field initializer and from toBuilder.
     */
    private ChatCompletionRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The one request this builder fills. Every setter changes it in place and build() returns
         * it, so setter calls after build() also change the request already returned, and two
         * build() calls give the same object.
         */
        private ChatCompletionRequest request = new ChatCompletionRequest();

        public Builder messages(List<Message> messages) {
            request.messages = messages;
            return this;
        }

        public Builder model(String model) {
            request.model = model;
            return this;
        }

        public Builder systemPrompt(String systemPrompt) {
            request.systemPrompt = systemPrompt;
            return this;
        }

        public Builder sessionId(String sessionId) {
            request.sessionId = sessionId;
            return this;
        }

        /**
         * Passing null replaces the false default with null.
         */
        public Builder continueLastSession(Boolean continueLastSession) {
            request.continueLastSession = continueLastSession;
            return this;
        }

        public Builder allowedTools(List<String> allowedTools) {
            request.allowedTools = allowedTools;
            return this;
        }

        public Builder disallowedTools(List<String> disallowedTools) {
            request.disallowedTools = disallowedTools;
            return this;
        }

        public Builder maxTurns(Integer maxTurns) {
            request.maxTurns = maxTurns;
            return this;
        }

        public Builder outputFormat(String outputFormat) {
            request.outputFormat = outputFormat;
            return this;
        }

        public Builder inputFormat(String inputFormat) {
            request.inputFormat = inputFormat;
            return this;
        }

        public Builder additionalDirectories(List<String> additionalDirectories) {
            request.additionalDirectories = additionalDirectories;
            return this;
        }

        public Builder permissionMode(String permissionMode) {
            request.permissionMode = permissionMode;
            return this;
        }

        public Builder permissionPromptTool(String permissionPromptTool) {
            request.permissionPromptTool = permissionPromptTool;
            return this;
        }

        public Builder skipPermissions(Boolean skipPermissions) {
            request.skipPermissions = skipPermissions;
            return this;
        }

        public Builder timeout(Integer timeoutSeconds) {
            request.timeoutSeconds = timeoutSeconds;
            return this;
        }

        /**
         * Does no checking or copying, so messages, model and any other field may still be null.
         */
        public ChatCompletionRequest build() {
            return request;
        }
    }

    // Getters for all fields
    public List<Message> getMessages() {
        return messages;
    }

    public String getModel() {
        return model;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Boolean getContinueLastSession() {
        return continueLastSession;
    }

    public List<String> getAllowedTools() {
        return allowedTools;
    }

    public List<String> getDisallowedTools() {
        return disallowedTools;
    }

    public Integer getMaxTurns() {
        return maxTurns;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public List<String> getAdditionalDirectories() {
        return additionalDirectories;
    }

    public String getPermissionMode() {
        return permissionMode;
    }

    public String getPermissionPromptTool() {
        return permissionPromptTool;
    }

    public Boolean getSkipPermissions() {
        return skipPermissions;
    }

    /**
     * Unlike the other fields, timeoutSeconds has no JsonProperty name; callers set it through the
     * Builder's timeout method.
     */
    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Creates a new builder pre-populated with the values from this request.
     * This allows for easy modification of an existing request.
     * 
     * @return a new Builder with all current values set
     */
    public Builder toBuilder() {
        // The Builder constructor already made a request. The next line swaps it for a fresh one,
        // so the copy never shares its object with this request.
        Builder builder = new Builder();
        // Copy all current values to the new builder's request
        builder.request = new ChatCompletionRequest();
        // Fields are copied by reference, so the lists for messages, tools and directories are
        // shared. Changing a list's contents through either request shows in both, but passing a
        // new list to a setter affects only that builder's request.
        builder.request.messages = this.messages;
        builder.request.model = this.model;
        builder.request.systemPrompt = this.systemPrompt;
        builder.request.sessionId = this.sessionId;
        builder.request.continueLastSession = this.continueLastSession;
        builder.request.allowedTools = this.allowedTools;
        builder.request.disallowedTools = this.disallowedTools;
        builder.request.maxTurns = this.maxTurns;
        builder.request.outputFormat = this.outputFormat;
        builder.request.inputFormat = this.inputFormat;
        builder.request.additionalDirectories = this.additionalDirectories;
        builder.request.permissionMode = this.permissionMode;
        builder.request.permissionPromptTool = this.permissionPromptTool;
        builder.request.skipPermissions = this.skipPermissions;
        builder.request.timeoutSeconds = this.timeoutSeconds;
        return builder;
    }
}
