/*
 * Sends a prompt that invites a long answer with a 45-second request timeout, measures the
 * wall-clock time of the call and prints that time and the length of the reply.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating custom timeout functionality.
 */
public class TimeoutExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Custom timeout
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .timeout(45)
                .messages(Arrays.asList(
                    new Message("user", "Write a detailed explanation of machine learning concepts.")
                ))
                .build();
            
            // Timing wraps only chatCompletion, so building the request is excluded. If the call
            // throws, duration is never computed and only the error is printed. For example, a
            // start of 1000 and an end of 13500 give 12500ms, which can be compared with the
            // 45-second limit of 45000ms.
            long startTime = System.currentTimeMillis();
            ChatCompletionResponse response = client.chatCompletion(request);
            long duration = System.currentTimeMillis() - startTime;
            
            System.out.println("Custom timeout: 45 seconds");
            System.out.println("Actual response time: " + duration + "ms");
            // length() counts the UTF-16 chars of the content's string form, not words or tokens.
            System.out.println("Response length: " + response.getChoices().getFirst().getMessage().getContent().toString().length() + " chars");
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
