/*
 * Runs each example program's main method by reflection and checks what it prints. The answers
 * come from a local node server that replies with "You said: " and the prompt. The server is
 * started once before all cases and waited for until it prints its first line, then destroyed
 * after them. Each case sends stdout and stderr into one buffer and restores both afterwards. It
 * passes when the buffer contains the expected text and no line starts with "Error:".
 */
package de.bradatec.claudecode4j.examples;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each example's main against the real Claude Code program, which the Surefire settings point
 * at the Messages API stand-in in stubs/, and checks the printed response.
 */
class ExamplesTest {
    /**
     * Shared by all cases and started only once, so every example talks to the same server
     * process.
     */
    private static Process standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The script path is relative, so the test must run from the examples module's directory.
        // Merging stderr into stdout lets the first line read below be an error text as well.
        standIn = new ProcessBuilder("node", "../stubs/anthropic-api.js").redirectErrorStream(true).start();
        // The first line comes once the server listens (or says why it could not)
        System.out.println(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /**
     * Each expected string is a fragment of the printed output. Most are "Response: You said: "
     * followed by the example's prompt.
     */
    static Stream<Arguments> examples() {
        String languages = "List 3 programming languages with their primary uses.";
        String lecture = "You said: Write a detailed explanation of machine learning concepts.";
        // TimeoutExample prints only a length, so its expectation is the length of "You said: "
        // plus the prompt, computed from lecture.
        return Stream.of(
            Arguments.of("AdditionalDirectoriesExample", "Response: You said: List the files in the src and docs directories."),
            Arguments.of("AllowedToolsExample", "Response: You said: Search for the current Bitcoin price"),
            Arguments.of("ClientBuilderExample", "Response: You said: What is the current working directory?"),
            Arguments.of("DisallowedToolsExample", "Response: You said: Help me understand how to implement binary search"),
            Arguments.of("MaxTurnsExample", "Response: You said: Calculate 15% tip on $47.83, then add tax of 8.5%."),
            Arguments.of("ModelSelectionExample", "Response: You said: Explain quantum computing in one sentence."),
            Arguments.of("OutputFormatExample", "Response: [{\"name\":\"" + languages + "\",\"description\""),
            Arguments.of("PermissionModeExample", "Response: You said: Create a simple text file with 'Hello World'."),
            Arguments.of("PersonalExample", "Answer: You said: Nutze das Tool fetch um diese URL zu lesen"),
            Arguments.of("SessionBasicExample", "Message 2: You said: My favorite color is blue. | What is my favorite color?"),
            Arguments.of("SkipPermissionsExample", "Response: You said: List the current directory contents."),
            Arguments.of("StructuredOutputExample", "- " + languages + ": " + languages + " (Used for: " + languages + ")"),
            Arguments.of("SystemPromptExample", "Response: You said: What is a variable in programming?"),
            Arguments.of("TimeoutExample", "Response length: " + lecture.length() + " chars"));
    }

    @ParameterizedTest
    @MethodSource("examples")
    void printsItsResponse(String example, String expected) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        // Both streams go to the same buffer, so an error an example writes to stderr is searched
        // as well.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        System.setErr(System.out);
        try {
            // The cast to Object passes the empty array as the single argument to main, rather
            // than spreading it as varargs to invoke.
            Class.forName(getClass().getPackageName() + "." + example)
                .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String printed = captured.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real stdout so it appears in the test log.
        System.out.println(printed);
        assertTrue(printed.contains(expected), printed);
        // An example that reports a failure on a line starting "Error:" fails the case, even if
        // the expected text also appears.
        assertFalse(printed.lines().anyMatch(line -> line.startsWith("Error:")), printed);
    }
}
