/*
 * Configures a client through its builder with a working directory, a 30-second timeout and debug
 * mode, then sends a plain question about the current directory and prints the reply.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating client builder configuration.
 */
public class ClientBuilderExample {
    
    public static void main(String[] args) {
        // Client-level configuration
        ClaudeCodeClient client = ClaudeCodeClient.builder()
            .workingDirectory("./examples-workspace")
            .timeoutSeconds(30)
            .debugMode(true)
            .build();
        
        try {
            // The request sets no options beyond its messages, so the only settings given in this
            // run are the client-level ones above.
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .messages(Arrays.asList(
                    new Message("user", "What is the current working directory?")
                ))
                .build();
            
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Client config: 30s timeout, debug mode, custom working dir");
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            // shutdown sits in finally, so it is called on every path out of main, whether or not
            // the call succeeds.
            client.shutdown();
        }
    }
}
