/*
 * Sends a directory-listing prompt with permission checks switched off through
 * skipPermissions(true), printing a warning line first and the reply afterwards.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating skip permissions functionality.
 */
public class SkipPermissionsExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Skip permissions (WARNING: bypasses all safety checks)
            System.out.println("⚠️ WARNING: This bypasses all permission checks!");
            
            // The warning is printed before the request is built, so it appears even if the call
            // later fails.
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .skipPermissions(true)
                .messages(Arrays.asList(
                    new Message("user", "List the current directory contents.")
                ))
                .build();
            
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Skip permissions: true");
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            // shutdown runs in finally, so it is called after both a successful reply and a caught
            // exception.
            client.shutdown();
        }
    }
}
