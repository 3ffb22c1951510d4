/*
 * Sends a prompt that needs live web data while the request is limited to a fixed list of allowed
 * tools, then prints the first reply. The list mixes bare tool names with entries that carry a
 * pattern in parentheses, and each entry is a plain string handed to the builder as written.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating allowed tools functionality.
 */
public class AllowedToolsExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Allowed tools
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .allowedTools(Arrays.asList("Read", "Bash(git log:*)", "Bash(npm run test:*)", "WebSearch"))
                .timeout(120)
                .messages(Arrays.asList(
                    new Message("user", "Search for the current Bitcoin price and calculate the value of 0.5 BTC.")
                ))
                .build();
            
            // The per-request timeout of 120 seconds leaves room for a web lookup followed by a
            // calculation. chatCompletion returns only when it has a response, and any exception
            // it throws goes to the single catch.
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Allowed tools: web_search, calculator");
            System.out.println("Question: Bitcoin price calculation");
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
