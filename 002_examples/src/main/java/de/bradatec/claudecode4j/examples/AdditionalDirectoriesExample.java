/*
 * Builds one chat request that grants access to two relative directories, sends it through a
 * default-constructed client and prints the first choice's reply. The client is shut down in the
 * finally block, so shutdown runs after success and after any exception.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

/**
 * Example demonstrating additional directories access functionality.
 */
public class AdditionalDirectoriesExample {
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        
        try {
            // Additional directories
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .additionalDirectories(Arrays.asList("./src", "./docs"))
                .messages(Arrays.asList(
                    new Message("user", "List the files in the src and docs directories.")
                ))
                .build();
            
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Additional directories: ./src, ./docs");
            System.out.println("Question: List files in directories");
            // getFirst throws NoSuchElementException if the choices list is empty, and the catch
            // below then prints that exception's message.
            System.out.println("Response: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
