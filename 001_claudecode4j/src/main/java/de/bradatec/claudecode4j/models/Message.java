package de.bradatec.claudecode4j.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One chat message: a role ("user", "assistant", "system") and its content.
 */
public class Message {
    @JsonProperty("role")
    private String role;

    @JsonProperty("content")
    private Object content;

    public Message(String role, Object content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public Object getContent() {
        return content;
    }
}
