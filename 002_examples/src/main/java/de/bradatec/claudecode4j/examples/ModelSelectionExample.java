/*
 * Requests a model by the short name "sonnet", asks for a one-sentence answer, and prints the
 * model name the response reports, the reply and the total token count.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating model selection functionality.
 */
public class ModelSelectionExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Model selection
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .model("sonnet")
                .messages(Arrays.asList(
                    new Message("user", "Explain quantum computing in one sentence.")
                ))
                .build();
            
            // The printed model name comes from the response rather than the request, so it shows
            // what the service reports, which need not be the exact string passed to model().
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Model used: " + response.getModel());
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            // getUsage is dereferenced directly. Any exception on this line ends in the catch
            // below after the two earlier lines have already printed.
            System.out.println("Tokens: " + response.getUsage().getTotalTokens());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
