/*
 * Asks for JSON output and, through the system prompt, for a bare array of objects with name,
 * description and usage fields and no surrounding delimiters, then prints the raw reply text.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating output format functionality.
 */
public class OutputFormatExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // JSON output
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .outputFormat("json")
                .systemPrompt("Answer as JSON array containing objects with the following fields: \"name\", \"description\", \"usage\". Setze das JSON in keinerlei Delimiter. Gebe nur das JSON aus und sonst nichts.")
                .messages(Arrays.asList(
                    new Message("user", "List 3 programming languages with their primary uses.")
                ))
                .build();
            
            // The reply is printed unparsed. StructuredOutputExample sends the same request and
            // parses the text into records, and that is where the no-delimiter instruction
            // matters, because a fenced block would not parse as JSON.
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Output format: JSON");
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
