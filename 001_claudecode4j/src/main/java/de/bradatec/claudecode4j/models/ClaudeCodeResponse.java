package de.bradatec.claudecode4j.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON object that the Claude Code program prints with --output-format json. Only the fields
 * the client reads are mapped; the others are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaudeCodeResponse {
    @JsonProperty("result")
    private String result;

    @JsonProperty("session_id")
    private String sessionId;

    @JsonProperty("is_error")
    private Boolean isError;

    @JsonProperty("usage")
    private Usage usage;

    public String getResult() {
        return result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Boolean getIsError() {
        return isError;
    }

    public Usage getUsage() {
        return usage;
    }

    /**
     * Token usage as the program reports it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Usage {
        @JsonProperty("input_tokens")
        private int inputTokens;

        @JsonProperty("output_tokens")
        private int outputTokens;

        public int getInputTokens() {
            return inputTokens;
        }

        public int getOutputTokens() {
            return outputTokens;
        }

        /**
         * Converts to chat completion usage, with the total as input plus output tokens.
         */
        public ChatCompletionResponse.Usage toChatCompletionUsage() {
            return new ChatCompletionResponse.Usage(inputTokens, outputTokens, inputTokens + outputTokens);
        }
    }
}
