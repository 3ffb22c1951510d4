/*
 * Checks ClaudeCodeClient end to end by writing a shell script named claude into a temporary
 * directory and pointing the client at it. Most scripts begin with RECORD, so each test can read
 * back the exact argument list and stdin the client produced. Other scripts print fixed text,
 * write to stderr, exit with a chosen code or hang, and the tests then inspect the mapped
 * ChatCompletionResponse or the ApiClient exception type and message. The Windows test changes the
 * JVM-wide os.name property and restores it in a finally block.
 */
package de.bradatec.claudecode4j.client;

import de.bradatec.api.base.ApiClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.Message;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives ClaudeCodeClient against small scripts that stand where the claude executable would be,
 * for the exit codes, error texts and hangs that the real program cannot be made to produce.
 */
class ClaudeCodeClientTest {
    /** Script lines that record the arguments and stdin beside the script. */
    private static final String RECORD = "printf '%s\\n' \"$@\" > \"$0.args\"\ncat > \"$0.stdin\"\n";

    /**
     * JUnit gives each test a fresh directory. The script, its .args, .stdin and .pid files and
     * the marker files all live in it.
     */
    @TempDir
    Path dir;

    /**
     * Always writes to the same path, dir/claude, so RECORD's output files are claude.args and
     * claude.stdin. The execute bit is needed because the client runs the path directly.
     */
    private String fakeClaude(String body) throws Exception {
        Path script = dir.resolve("claude");
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        script.toFile().setExecutable(true);
        return script.toString();
    }

    /**
     * Sets the working directory to dir, so pwd in a script prints dir rather than a new temporary
     * directory.
     */
    private ClaudeCodeClient client(String body) throws Exception {
        return ClaudeCodeClient.builder().claudeExecutable(fakeClaude(body)).workingDirectory(dir).build();
    }

    /**
     * RECORD prints one argument per line, so an argument that contained a newline would show up
     * here split into two entries.
     */
    private List<String> recordedArgs() throws Exception {
        return Files.readAllLines(dir.resolve("claude.args"));
    }

    private static ChatCompletionRequest.Builder ask(String text) {
        return ChatCompletionRequest.builder().messages(List.of(new Message("user", text)));
    }

    @Test
    void plainCompletionPassesEveryOptionAndOnlyUserMessages() throws Exception {
        ChatCompletionRequest request = ChatCompletionRequest.builder()
            .model("opus").systemPrompt("be brief").sessionId("s-1")
            .allowedTools(List.of("Read", "Bash(git log:*)")).disallowedTools(List.of("Write"))
            .maxTurns(2).additionalDirectories(List.of("a", "b")).inputFormat("text")
            .permissionMode("plan").permissionPromptTool("mcp__perm").skipPermissions(true).outputFormat("text")
            .messages(List.of(new Message("user", "first"), new Message("assistant", "ignored"),
                new Message("user", "second")))
            .build();

        // The echoed answer ends with a newline, but the content assertion below expects "Hello
        // there" without it.
        ChatCompletionResponse response = client(RECORD + "echo 'Hello there'").chatCompletion(request);

        // The order is fixed. -p comes first and --output-format last. Both tools follow one
        // --allowedTools flag, while --add-dir is repeated for each directory.
        assertEquals(List.of("-p", "--model", "opus", "--append-system-prompt", "be brief", "--session-id", "s-1",
            "--allowedTools", "Read", "Bash(git log:*)", "--disallowedTools", "Write", "--max-turns", "2",
            "--add-dir", "a", "--add-dir", "b", "--input-format", "text", "--permission-mode", "plan",
            "--permission-prompt-tool", "mcp__perm", "--dangerously-skip-permissions", "--output-format", "text"),
            recordedArgs());
        // Only user messages reach stdin. They are joined by a newline with no newline at the end,
        // and the assistant message "ignored" is dropped.
        assertEquals("first\nsecond", Files.readString(dir.resolve("claude.stdin")));
        ChatCompletionResponse.Choice choice = response.getChoices().getFirst();
        assertEquals("Hello there", choice.getMessage().getContent());
        assertEquals("assistant", choice.getMessage().getRole());
        assertEquals("stop", choice.getFinishReason());
        assertEquals("s-1", response.getSessionId());
        assertEquals("opus", response.getModel());
        // (5 + 7 + 6 characters of messages + 8 of system prompt) / 4, plus 11 / 4 for the answer
        assertEquals(8, response.getUsage().getTotalTokens());
    }

    @Test
    void sessionFlagsFollowSessionIdAndContinue() throws Exception {
        ClaudeCodeClient client = client(RECORD + "echo ok");

        // When a session id is set it is sent with --resume instead of --session-id, and the
        // continue flag adds nothing.
        client.chatCompletion(ask("hi").sessionId("s-1").continueLastSession(true).build());
        assertEquals(List.of("-p", "--resume", "s-1"), recordedArgs());

        // Without a session id, continuing gives --continue. A max turns of 0 and skipPermissions
        // false add no flags at all.
        client.chatCompletion(ask("hi").continueLastSession(true).maxTurns(0).skipPermissions(false).build());
        assertEquals(List.of("-p", "--continue"), recordedArgs());
    }

    @Test
    void userMessageWithoutContentIsLeftOutOfStdin() throws Exception {
        ChatCompletionResponse response = client(RECORD + "echo ok").chatCompletion(ChatCompletionRequest.builder()
            .messages(List.of(new Message("user", "hi"), new Message("user", null))).build());

        // The user message with null content adds neither text nor a separator, so stdin is just
        // "hi".
        assertEquals("hi", Files.readString(dir.resolve("claude.stdin")));
        assertEquals("ok", response.getChoices().getFirst().getMessage().getContent());
    }

    @Test
    void concurrentRequestsOnOneClientDrainBothPipesOfEachProcess() throws Exception {
        // Each process fills more than a pipe of stderr, then waits for the other to have done so
        ClaudeCodeClient client = ClaudeCodeClient.builder().timeout(5).workingDirectory(dir).claudeExecutable(
            fakeClaude("read who\nyes | head -c 200000 >&2\ntouch \"$0.$who\"\n"
                + "while [ ! -f \"$0.a\" ] || [ ! -f \"$0.b\" ]; do sleep 0.1; done\necho \"$who\"")).build();
        ExecutorService callers = Executors.newFixedThreadPool(2);
        try {
            Future<ChatCompletionResponse> a = callers.submit(() -> client.chatCompletion(ask("a").build()));
            Future<ChatCompletionResponse> b = callers.submit(() -> client.chatCompletion(ask("b").build()));
            assertEquals("a", a.get().getChoices().getFirst().getMessage().getContent());
            assertEquals("b", b.get().getChoices().getFirst().getMessage().getContent());
        } finally {
            // Interrupts a caller that is still waiting when an assertion failed first.
            callers.shutdownNow();
        }
    }

    @Test
    void jsonOutputIsParsedAndOtherTextFallsBack() throws Exception {
        // The extra fields type, subtype and service_tier must be ignored. Because is_error is
        // true, the finish reason becomes "error" even though a result is present.
        String json = "{\"type\":\"result\",\"subtype\":\"success\",\"is_error\":true,\"result\":\"four\","
            + "\"session_id\":\"abc\",\"usage\":{\"input_tokens\":3,\"output_tokens\":4,\"service_tier\":\"x\"}}";
        ChatCompletionResponse response = client(RECORD + "echo '" + json + "'")
            .chatCompletion(ask("2+2?").outputFormat("json").build());

        assertEquals("four", response.getChoices().getFirst().getMessage().getContent());
        assertEquals("error", response.getChoices().getFirst().getFinishReason());
        assertEquals("abc", response.getSessionId());
        assertEquals("claude-abc", response.getId());
        assertEquals(3, response.getUsage().getPromptTokens());
        assertEquals(4, response.getUsage().getCompletionTokens());
        assertEquals(7, response.getUsage().getTotalTokens());

        // Output that is not JSON is kept as plain text with finish reason "stop", rather than
        // failing.
        ChatCompletionResponse text = client(RECORD + "echo 'not json'")
            .chatCompletion(ask("2+2?").outputFormat("json").build());
        assertEquals("not json", text.getChoices().getFirst().getMessage().getContent());
        assertEquals("stop", text.getChoices().getFirst().getFinishReason());
    }

    @Test
    void requestsWithoutUserTextAreRejected() throws Exception {
        // A null request, an empty message list, and a list with only an assistant message and a
        // blank user message are all rejected. A content of "  " counts as no user text.
        ClaudeCodeClient client = client(RECORD + "echo ok");
        assertThrows(ApiClient.HTTP_400_RequestRejectedException.class, () -> client.chatCompletion(null));
        assertThrows(ApiClient.HTTP_400_RequestRejectedException.class,
            () -> client.chatCompletion(ChatCompletionRequest.builder().messages(List.of()).build()));
        assertThrows(ApiClient.HTTP_400_RequestRejectedException.class,
            () -> client.chatCompletion(ChatCompletionRequest.builder()
                .messages(List.of(new Message("assistant", "hi"), new Message("user", "  "))).build()));
        // No claude.args file means the script was never started, so the checks happen before any
        // process launch.
        assertFalse(Files.exists(dir.resolve("claude.args")));
    }

    @ParameterizedTest
    @CsvSource({
        "'Invalid API key · Please run /login', 1, HTTP_401_AuthorizationException",
        "'Rate limit reached, retry later', 1, HTTP_429_RateLimitOrQuotaException",
        "'error: option --max-turns has an invalid value', 1, HTTP_400_RequestRejectedException",
        "'', 127, ApiClientException",
        "'Something went wrong', 1, HTTP_500_ServerErrorException"
    })
    void failuresAreClassifiedFromStderrAndExitCode(String stderr, int exitCode, String expected) throws Exception {
        // The stderr texts choose the exception type; 127 is the shell's code for a command that
        // could not be found.
        ClaudeCodeClient client = client(RECORD + "echo '" + stderr + "' >&2\nexit " + exitCode);
        ApiClient.ApiClientException e = assertThrows(ApiClient.ApiClientException.class,
            () -> client.chatCompletion(ask("hi").build()));
        // The exception is compared by simple name, so a subclass or superclass of the expected
        // type fails the test. Every message must quote the exit code.
        assertEquals(expected, e.getClass().getSimpleName());
        assertTrue(e.getMessage().contains("Exit Code: " + exitCode), e.getMessage());
    }

    @Test
    void emptyOutputMissingExecutableAndShortMessages() throws Exception {
        // The script records its input, prints nothing and exits with 0. Empty output on success
        // is still a server error.
        assertThrows(ApiClient.HTTP_500_ServerErrorException.class,
            () -> client(RECORD).chatCompletion(ask("hi").build()));

        ClaudeCodeClient missing = ClaudeCodeClient.builder().claudeExecutable(dir.resolve("none").toString()).build();
        ApiClient.ApiClientException e = assertThrows(ApiClient.ApiClientException.class,
            () -> missing.chatCompletion(ask("hi").build()));
        // The check is for the exact base class, not a subclass, when the executable path does not
        // exist.
        assertEquals(ApiClient.ApiClientException.class, e.getClass());
        assertTrue(e.getMessage().contains("Claude CLI is not installed or not in PATH"), e.getMessage());

        ClaudeCodeClient terse = ClaudeCodeClient.builder().claudeExecutable(fakeClaude(RECORD + "exit 3"))
            .verboseErrorMessages(false).build();
        e = assertThrows(ApiClient.ApiClientException.class, () -> terse.chatCompletion(ask("hi").build()));
        // With verbose messages off, only the exit code is reported: no command line and no
        // stderr.
        assertEquals("Claude command failed (exit code: 3)", e.getMessage());
    }

    @Test
    void timeoutsKillTheChildProcess() throws Exception {
        // exec replaces the shell with sleep under the same pid. The recorded pid is therefore the
        // process the client must kill.
        String hang = "echo $$ > \"$0.pid\"\nexec sleep 30";
        ClaudeCodeClient clientTimeout = ClaudeCodeClient.builder().claudeExecutable(fakeClaude(hang)).timeout(1).build();
        assertThrows(ApiClient.ApiTimeoutException.class, () -> clientTimeout.chatCompletion(ask("hi").build()));
        assertChildGone();

        ClaudeCodeClient slowDefault = client(hang);
        long start = System.nanoTime();
        // The client default from client(hang) is overridden by the request's 1 s limit. Elapsed
        // time under 10 s, against a 30 s sleep, shows that the request value applied.
        assertThrows(ApiClient.ApiTimeoutException.class, () -> slowDefault.chatCompletion(ask("hi").timeout(1).build()));
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        assertChildGone();
    }

    /**
     * Killing is asynchronous, so the check polls up to 50 times 100 ms, about 5 s. A pid for
     * which ProcessHandle.of finds nothing counts as gone.
     */
    private void assertChildGone() throws Exception {
        long pid = Long.parseLong(Files.readString(dir.resolve("claude.pid")).trim());
        for (int i = 0; i < 50 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false); i++) {
            Thread.sleep(100);
        }
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void workingDirectoryIsTheGivenOneOrANewTemporaryOne() throws Exception {
        Object given = client("pwd").chatCompletion(ask("hi").build()).getChoices().getFirst().getMessage().getContent();
        // The comparison uses dir's real path, so a temporary directory reached through a symbolic
        // link still matches what pwd prints.
        assertEquals(dir.toRealPath().toString(), given);

        ClaudeCodeClient temporary = ClaudeCodeClient.builder().claudeExecutable(fakeClaude("pwd")).build();
        Object content = temporary.chatCompletion(ask("hi").build()).getChoices().getFirst().getMessage().getContent();
        // Without a working directory, the client runs the program in a new temporary directory
        // whose name starts with "claudecode4j-".
        assertTrue(Path.of(content.toString()).getFileName().toString().startsWith("claudecode4j-"), content.toString());

        assertFalse(temporary.isShutdown());
        temporary.shutdown();
        assertTrue(temporary.isShutdown());
    }

    @Test
    void probesReportVersionAndAvailability() throws Exception {
        ClaudeCodeClient working = client("echo '2.1.351 (Claude Code)'");
        assertTrue(working.isClaudeAvailable());
        // The version is the script's output line without its trailing newline.
        assertEquals("2.1.351 (Claude Code)", working.getClaudeVersion());

        ClaudeCodeClient missing = ClaudeCodeClient.builder().claudeExecutable(dir.resolve("none").toString()).build();
        assertFalse(missing.isClaudeAvailable());
        // A missing executable is reported as unavailable with a null version, not as an
        // exception.
        assertNull(missing.getClaudeVersion());
    }

    @Test
    void windowsCommandLineHasTheSameFlagsEscapedForCmd() throws Exception {
        String osName = System.getProperty("os.name");
        // os.name is a JVM-wide property, so it must be restored below even when the assertion
        // fails.
        System.setProperty("os.name", "Windows 11");
        try {
            ApiClient.ApiClientException e = assertThrows(ApiClient.ApiClientException.class,
                () -> new ClaudeCodeClient(dir).chatCompletion(ask("hi").model("opus").systemPrompt("say \"hi\"")
                    .sessionId("s-1").allowedTools(List.of("Read", "Bash(git log:*)")).maxTurns(2)
                    .additionalDirectories(List.of("a", "b")).skipPermissions(true).outputFormat("json").build()));
            // new ClaudeCodeClient(dir) uses the plain name claude and launches it through cmd.exe
            // /C. Where cmd.exe cannot be started, the failure message carries the command line.
            // An argument with spaces or parentheses is wrapped in ^"...^", inner quotes become
            // \^" and parentheses become ^( and ^). Plain arguments stay unquoted, and "hi" does
            // not appear because it goes to stdin.
            assertTrue(e.getMessage().contains("Command: cmd.exe /C claude -p --model opus --append-system-prompt "
                + "^\"say \\^\"hi\\^\"^\" --session-id s-1 --allowedTools Read ^\"Bash^(git log:*^)^\" --max-turns 2 "
                + "--add-dir a --add-dir b --dangerously-skip-permissions --output-format json\n"), e.getMessage());
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void toBuilderCopiesEveryFieldIntoANewRequest() throws Exception {
        ChatCompletionRequest original = ask("hi").model("opus").systemPrompt("s").sessionId("id")
            .continueLastSession(true).allowedTools(List.of("Read")).disallowedTools(List.of("Write")).maxTurns(3)
            .outputFormat("json").inputFormat("text").additionalDirectories(List.of("d")).permissionMode("plan")
            .permissionPromptTool("t").skipPermissions(true).timeout(9).build();

        ChatCompletionRequest copy = original.toBuilder().build();
        assertNotSame(original, copy);
        // Every declared field must be set on the original, so a field added to
        // ChatCompletionRequest without a value here fails the assertNotNull check.
        for (Field field : ChatCompletionRequest.class.getDeclaredFields()) {
            field.setAccessible(true);
            assertNotNull(field.get(original), field.getName());
            assertEquals(field.get(original), field.get(copy), field.getName());
        }

        // Changing the builder that toBuilder returns must leave the original request as it was.
        original.toBuilder().model("haiku").build();
        assertEquals("opus", original.getModel());
    }
}
