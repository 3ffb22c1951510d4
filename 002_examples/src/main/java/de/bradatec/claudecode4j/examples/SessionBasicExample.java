package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;
import java.util.UUID;

/**
 * Example demonstrating basic session management functionality.
 */
public class SessionBasicExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        // A random UUID gives each run a new id, so a run does not continue an earlier one. The CLI
        // accepts only UUIDs as session ids.
        String sessionId = UUID.randomUUID().toString();
        
        try {
            // Start new session
            ChatCompletionRequest request1 = ChatCompletionRequest.builder()
                .sessionId(sessionId)
                .messages(Arrays.asList(
                    new Message("user", "My favorite color is blue.")
                ))
                .build();
            
            // If this call throws, the shared try skips the second request entirely.
            ChatCompletionResponse response1 = client.chatCompletion(request1);
            System.out.println("Message 1: " + response1.getChoices().getFirst().getMessage().getContent());
            
            // Continue session - same client, same sessionId
            ChatCompletionRequest request2 = ChatCompletionRequest.builder()
                .sessionId(sessionId)
                .continueLastSession(true)
                .messages(Arrays.asList(
                    new Message("user", "What is my favorite color?")
                ))
                .build();
            
            ChatCompletionResponse response2 = client.chatCompletion(request2);
            System.out.println("Message 2: " + response2.getChoices().getFirst().getMessage().getContent());
            // Shows the id the response reports, for comparison with the one generated above.
            System.out.println("Session ID: " + response2.getSessionId());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            // One shutdown covers both requests.
            client.shutdown();
        }
    }
}
