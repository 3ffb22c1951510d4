/*
 * Sends a prompt asking for a file to be written, with the permission mode set to "default", and
 * prints the reply after fixed labels describing the run.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating permission mode functionality.
 */
public class PermissionModeExample {
    
    /**
     * The prompt asks for a file write, so this run exercises the "default" permission mode, which
     * asks before acting.
     */
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Permission mode
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .permissionMode("default")
                .messages(Arrays.asList(
                    new Message("user", "Create a simple text file with 'Hello World'.")
                ))
                .build();
            
            // This code only reports the reply text; it never checks the filesystem to see whether
            // a file was actually written.
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Permission mode: default");
            System.out.println("Question: Create text file");
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            // shutdown in finally runs on both the success path and the error path.
            client.shutdown();
        }
    }
}
