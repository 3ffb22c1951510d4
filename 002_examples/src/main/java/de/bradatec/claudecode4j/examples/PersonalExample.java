/*
 * Lets the request use only the web fetch tool, with a 120-second timeout, and asks in German for
 * the products listed on a given web page, then prints the reply.
 */
package de.bradatec.claudecode4j.examples;

import de.bradatec.claudecode4j.client.ClaudeCodeClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import java.util.Arrays;

public class PersonalExample {

    public static void main(String[] args) {
        ClaudeCodeClient client = new ClaudeCodeClient();

        try {
            // Allowed tools
            ChatCompletionRequest request = ChatCompletionRequest.builder()
                .allowedTools(Arrays.asList("WebFetch"))
                .timeout(120)
                .messages(Arrays.asList(
                    new Message("user", "Nutze das Tool fetch um diese URL zu lesen: https://anna-beispiel.example/ Welche Produkte bietet Anna Beispiel dort an?")
                ))
                .build();
            
            // The prompt names both the tool and the page, so the answer relies on the fetch. If
            // the call throws, its message is printed by the catch and no answer line appears.
            ChatCompletionResponse response = client.chatCompletion(request);
            
            System.out.println("Answer: " + response.getChoices().getFirst().getMessage().getContent());
            
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            client.shutdown();
        }
    }

    
}
