/*
 * Carries one chat completion result in a snake_case JSON shape whose names are fixed by
 * @JsonProperty. The outer object is filled through setters, while Choice and Usage take every
 * value in their constructors and offer only getters, so they do not change once built. One source
 * of Usage is ClaudeCodeResponse.Usage.toChatCompletionUsage, which sums input and output tokens
 * into the total.
 */
package de.bradatec.claudecode4j.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A chat completion result: the assistant's choices, the session they belong to and the token
 * usage.
 */
public class ChatCompletionResponse {
    /**
     * In the client tests the id is "claude-" followed by the session id, for example "claude-abc"
     * for session "abc".
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("model")
    private String model;

    /**
     * In the client tests this is the session id the request named, or the one the program
     * reported in its JSON output.
     */
    @JsonProperty("session_id")
    private String sessionId;

    @JsonProperty("choices")
    private List<Choice> choices;

    /**
     * Either converted from the program's own token counts or worked out by the client from text
     * lengths, as the client tests show.
     */
    @JsonProperty("usage")
    private Usage usage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    /**
     * One answer: its position, the assistant message and why generation stopped.
     */
    public static class Choice {
        @JsonProperty("index")
        private int index;

        @JsonProperty("message")
        private Message message;

        /**
         * The client tests see "stop" for a normal answer and "error" when the program's JSON
         * output has is_error set to true.
         */
        @JsonProperty("finish_reason")
        private String finishReason;

        public Choice(int index, Message message, String finishReason) {
            this.index = index;
            this.message = message;
            this.finishReason = finishReason;
        }

        public int getIndex() {
            return index;
        }

        public Message getMessage() {
            return message;
        }

        public String getFinishReason() {
            return finishReason;
        }
    }

    /**
     * Token counts of one completion.
     */
    public static class Usage {
        @JsonProperty("prompt_tokens")
        private int promptTokens;

        @JsonProperty("completion_tokens")
        private int completionTokens;

        @JsonProperty("total_tokens")
        private int totalTokens;

        /**
         * The total is not checked against the other two counts; toChatCompletionUsage passes
         * input plus output, so 3 and 4 give 7.
         */
        public Usage(int promptTokens, int completionTokens, int totalTokens) {
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
            this.totalTokens = totalTokens;
        }

        public int getPromptTokens() {
            return promptTokens;
        }

        public int getCompletionTokens() {
            return completionTokens;
        }

        public int getTotalTokens() {
            return totalTokens;
        }
    }
}
