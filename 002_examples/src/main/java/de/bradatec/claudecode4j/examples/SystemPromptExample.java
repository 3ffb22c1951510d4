/*
 * Sets a tutor-style system prompt, asks a beginner programming question and prints the reply
 * under fixed labels.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating system prompt functionality.
 */
public class SystemPromptExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // System prompt
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .systemPrompt("You are a helpful coding tutor. Always provide clear, beginner-friendly explanations with examples.")
                .messages(Arrays.asList(
                    new Message("user", "What is a variable in programming?")
                ))
                .build();
            
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("System Prompt: Coding tutor role");
            System.out.println("Question: What is a variable in programming?");
            // Only this line comes from the response, via the first choice. getFirst throws if the
            // choices list is empty, and the catch prints that message after the two labels have
            // already appeared.
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
