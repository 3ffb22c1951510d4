/*
 * Sends a two-step arithmetic question with the turn count capped at 2 and only one tool allowed,
 * then prints the first reply.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating max turns limit functionality.
 */
public class MaxTurnsExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Max turns
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .maxTurns(2)
                .allowedTools(Arrays.asList("calculator"))
                .messages(Arrays.asList(
                    new Message("user", "Calculate 15% tip on $47.83, then add tax of 8.5%.")
                ))
                .build();
            
            // Worked numbers for checking the answer: 15% of 47.83 is 7.1745, which gives 55.0045.
            // Adding 8.5% tax to that gives about 59.68, so a reader can see whether the capped
            // run finished both steps.
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Max turns: 2");
            System.out.println("Question: Calculate tip and tax");
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
