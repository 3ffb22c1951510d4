/*
 * Sends a coding question while denying a list of tools and tool patterns, then prints the first
 * reply.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating disallowed tools functionality.
 */
public class DisallowedToolsExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Disallowed tools
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .disallowedTools(Arrays.asList("Bash(curl:*)", "Write", "Edit", "Read(./.env)", "Read(./secrets/**)"))
                .messages(Arrays.asList(
                    new Message("user", "Help me understand how to implement binary search in Python.")
                ))
                .build();
            
            // The deny list covers curl through Bash, the Write and Edit tools, reads of .env and
            // reads of anything under ./secrets, where "**" matches nested paths. The question can
            // be answered without any of these tools.
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Disallowed tools: curl commands, file writing/editing, secrets");
            System.out.println("Question: Binary search implementation");
            // The summary line above is fixed text and does not come from the response.
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
