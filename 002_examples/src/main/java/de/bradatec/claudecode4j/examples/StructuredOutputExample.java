/*
 * Requests a JSON array from the client, parses the reply text with Jackson into a list of
 * ProgrammingLanguage records and prints one line per entry. The system prompt fixes the field
 * names to name, description and usage, which match the record components, so Jackson binds each
 * object by name. Parse failures are wrapped in ApiClient.ApiResponseUnusableException, which the
 * outer catch prints, and shutdown runs on every path.
 */
package de.bradatec.claudecode4j.examples;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bradatec.api.base.ApiClient;
import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;
import java.util.List;

/**
 * Example demonstrating parsing JSON output into structured data.
 */
public class StructuredOutputExample {
    
    /**
     * Data class for programming language information.
     */
    public record ProgrammingLanguage(String name, String description, String usage) {}
    
    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();
        // One mapper serves the single parse below. It uses Jackson defaults, under which an
        // unknown JSON property makes the parse fail.
        ObjectMapper objectMapper = new ObjectMapper();
        
        try {
            // Request JSON output with specific structure
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .outputFormat("json")
                .systemPrompt("Answer as JSON array containing objects with the following fields: \"name\", \"description\", \"usage\". Setze das JSON in keinerlei Delimiter. Gebe nur das JSON aus und sonst nichts.")
                .messages(Arrays.asList(
                    new Message("user", "List 3 programming languages with their primary uses.")
                ))
                .build();
            
            ChatCompletionResponse response = client.chatCompletion(request);
            
            // Get the JSON string from response
            String jsonContent = response.getChoices().getFirst().getMessage().getContent().toString();
            
            // Parse JSON into structured data
            try {
                // The anonymous TypeReference subclass keeps the generic type
                // List<ProgrammingLanguage> at run time, which a plain class literal would lose to
                // erasure. For example, a reply of
                // [{"name":"Go","description":"...","usage":"servers"}] yields one record, while a
                // reply wrapped in a code fence fails here.
                List<ProgrammingLanguage> languages = objectMapper.readValue(
                    jsonContent, 
                    new TypeReference<List<ProgrammingLanguage>>() {}
                );
                
                System.out.println("Structured Output Example - Parsed Programming Languages:");
                for (ProgrammingLanguage lang : languages) {
                    System.out.println("- " + lang.name() + ": " + lang.description() + " (Used for: " + lang.usage() + ")");
                }
                
            } catch (Exception e) {
                // The wrapper keeps the parser exception as its cause. The rethrow is caught by
                // the outer catch, which prints "Failed to parse JSON response into structured
                // data: " followed by the parser's message.
                throw new ApiClient.ApiResponseUnusableException(
                    "Failed to parse JSON response into structured data: " + e.getMessage(), e
                );
            }
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }
}
