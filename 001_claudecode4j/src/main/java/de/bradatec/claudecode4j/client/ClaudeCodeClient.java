package de.bradatec.claudecode4j.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.bradatec.api.base.ApiClient;
import de.bradatec.claudecode4j.models.ChatCompletionRequest;
import de.bradatec.claudecode4j.models.ChatCompletionResponse;
import de.bradatec.claudecode4j.models.ClaudeCodeResponse;
import de.bradatec.claudecode4j.models.Message;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for interacting with Claude Code CLI.
 *
 * This client builds claude command lines in print mode (claude -p ...), executes them as
 * subprocesses, sends prompts via stdin, and parses responses from stdout.
 *
 * Session handling:
 * - Use setSessionId() to specify a particular session ID
 * - Use --continue flag via setContinueLastSession(true) for continuing last session
 * - Sessions are managed entirely by the Claude CLI, not in application memory
 */
public class ClaudeCodeClient {
    private static final Logger logger = LoggerFactory.getLogger(ClaudeCodeClient.class);

    private final ObjectMapper objectMapper;
    private final String claudeExecutable;
    private final int timeoutSeconds;
    private final Path workingDirectory;
    private final ConcurrentStreamReader streamReader;
    private final boolean debugMode;
    private final boolean verboseErrorMessages;
    private final Thread shutdownHook;

    /**
     * Creates a new ClaudeCodeClient with default settings.
     * Uses a temporary sandbox directory.
     */
    public ClaudeCodeClient() {
        // With a null directory, the client runs in a fresh temporary directory rather than the
        // JVM working directory.
        this(null, 20, "claude", false, true);
    }

    /**
     * Creates a new ClaudeCodeClient with a working directory.
     * If no working directory is specified, creates a temporary sandbox directory.
     */
    public ClaudeCodeClient(Path workingDirectory) {
        this(workingDirectory, 20, "claude", false, true);
    }

    /**
     * Creates a new ClaudeCodeClient with custom settings.
     * If no working directory is specified, creates a temporary sandbox directory.
     */
    public ClaudeCodeClient(Path workingDirectory, int timeoutSeconds, String claudeExecutable) {
        this(workingDirectory, timeoutSeconds, claudeExecutable, false, true);
    }

    /**
     * Creates a new ClaudeCodeClient with all configuration options.
     */
    public ClaudeCodeClient(Path workingDirectory, int timeoutSeconds, String claudeExecutable, boolean debugMode, boolean verboseErrorMessages) {
        // A null executable falls back to "claude", which is then looked up on PATH by the
        // operating system.
        this.claudeExecutable = claudeExecutable != null ? claudeExecutable : "claude";
        // A zero or negative timeout falls back to 20 seconds. The shared stream reader below is
        // sized with this corrected value.
        this.timeoutSeconds = timeoutSeconds > 0 ? timeoutSeconds : 20;
        this.workingDirectory = resolveWorkingDirectory(workingDirectory);
        this.debugMode = debugMode;
        this.verboseErrorMessages = verboseErrorMessages;
        this.streamReader = new ConcurrentStreamReader(this.timeoutSeconds);
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());

        // Register JVM shutdown hook for proper resource cleanup; shutdown() removes it again
        this.shutdownHook = new Thread(() -> {
            logger.debug("Shutdown hook triggered, cleaning up ClaudeCodeClient resources");
            shutdown();
        }, "claude-client-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        logger.info("ClaudeCodeClient initialized with executable: {}, timeout: {}s, workingDir: {}",
                   this.claudeExecutable, this.timeoutSeconds, this.workingDirectory);
    }

    /**
     * Execute a single chat completion.
     *
     * @param request The chat completion request
     * @return ChatCompletionResponse
     * @throws ApiClient.ApiClientException for various error conditions
     */
    public ChatCompletionResponse chatCompletion(ChatCompletionRequest request)
            throws ApiClient.ApiClientException {

        // Argument errors are reported as HTTP 400 exceptions to match the API-style exception
        // family used throughout this client.
        if (request == null) {
            throw new ApiClient.HTTP_400_RequestRejectedException("ChatCompletionRequest cannot be null");
        }

        if (request.getMessages() == null || request.getMessages().isEmpty()) {
            throw new ApiClient.HTTP_400_RequestRejectedException("Messages cannot be null or empty");
        }

        // Validate that at least one user message has non-empty content
        validateUserMessageContent(request.getMessages());

        logger.debug("Creating chat completion with {} messages", request.getMessages().size());

        // Get timeout from request or use default
        int requestTimeout = request.getTimeoutSeconds() != null ?
                request.getTimeoutSeconds() : this.timeoutSeconds;

        // The command is assigned before any statement that can throw IOException or
        // InterruptedException. That is why the catch blocks below can join it without a null
        // check. The process is started before any statement that can throw InterruptedException.
        List<String> command = null;
        Process process = null;
        try {
            // Build Claude command
            command = buildClaudeCommand(request);

            // Execute command
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            configureProcessBuilder(processBuilder);

            process = processBuilder.start();

            // Prepare prompt for stdin - only include user messages
            StringBuilder messageContent = new StringBuilder();
            for (Message msg : request.getMessages()) {
                if ("user".equals(msg.getRole()) && msg.getContent() != null) {
                    // Only messages whose role is exactly "user" go to stdin, one per line.
                    // Assistant and other messages and user messages without content are dropped,
                    // and the system prompt travels as a command-line flag instead.
                    messageContent.append(msg.getContent().toString()).append("\n");
                }
            }

            // Send prompt via stdin if we have content
            if (messageContent.length() > 0) {
                // Closing this writer also closes the process stdin, and the closed stream is what
                // marks end of input for the CLI. When there is no user content, nothing is
                // written, and stdin is closed only by the explicit close below.
                try (PrintWriter writer = new PrintWriter(process.getOutputStream())) {
                    // The trim removes the newline after the last message and any surrounding
                    // whitespace. Example: user "a", assistant "b", user "c" is sent as "a\nc".
                    writer.print(messageContent.toString().trim());
                    writer.flush();
                }
            }

            // Close stdin to signal end of input
            try {
                // If the writer above already ran, this closes stdin a second time. If no prompt
                // was written, this is the close that lets the CLI see end of input instead of
                // waiting for it.
                process.getOutputStream().close();
            } catch (IOException e) {
                logger.warn("Failed to close process output stream: {}", e.getMessage());
            }

            // Read streams concurrently with timeout
            ConcurrentStreamReader.StreamResult streamResult;
            // Create a stream reader with the request timeout if different from client default
            ConcurrentStreamReader requestStreamReader = requestTimeout != this.timeoutSeconds ?
                new ConcurrentStreamReader(requestTimeout) : streamReader;
            try {
                // Both pipes are drained before waitFor, so a child that fills its stdout or
                // stderr buffer cannot stall while the parent waits for it to exit. The total wait
                // can therefore reach about twice requestTimeout: once here, and once in waitFor
                // below.
                streamResult = requestStreamReader.readStreams(process);
            } catch (TimeoutException e) {
                // The child is killed before throwing, so a timed-out request does not leave the
                // CLI process running.
                process.destroyForcibly();
                throw new ApiClient.ApiTimeoutException("Stream reading timed out after " + requestTimeout + " seconds");
            } finally {
                // Clean up temporary stream reader if created, on every path
                if (requestStreamReader != streamReader) {
                    requestStreamReader.shutdown();
                }
            }

            // Wait for process completion
            boolean finished = process.waitFor(requestTimeout, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                throw new ApiClient.ApiTimeoutException("Claude command timed out after " + requestTimeout + " seconds");
            }

            // exitValue() cannot throw here, because waitFor returned true.
            int exitCode = process.exitValue();

            if (exitCode != 0) {
                String errorOutput = streamResult.getStderr().trim();
                String detailedError = buildDetailedErrorMessage(
                    "Claude command failed", exitCode, errorOutput, command, messageContent.toString().trim()
                );

                if (debugMode) {
                    System.err.println("DEBUG: Command failed with exit code " + exitCode);
                    System.err.println("DEBUG: Command: " + String.join(" ", command));
                    System.err.println("DEBUG: Error output: " + errorOutput);
                    System.err.println("DEBUG: Stdout: " + streamResult.getStdout());
                }

                // Classification is based on the trimmed stderr text plus the exit code.
                throw classifyClaudeError(exitCode, errorOutput, detailedError);
            }

            // Parse response
            String responseText = streamResult.getStdout().trim();
            // An exit code of 0 with blank stdout is still treated as a failure and reported as a
            // server error.
            if (responseText.isEmpty()) {
                String detailedError = buildDetailedErrorMessage(
                    "Empty response from Claude command", exitCode, streamResult.getStderr(), command, messageContent.toString().trim()
                );

                if (debugMode) {
                    System.err.println("DEBUG: Empty response received");
                    System.err.println("DEBUG: Command: " + String.join(" ", command));
                    System.err.println("DEBUG: Error output: " + streamResult.getStderr());
                }

                throw new ApiClient.HTTP_500_ServerErrorException(detailedError);
            }

            if (debugMode) {
                System.err.println("DEBUG: Response received " + responseText.length() + " characters");
                // The preview shows at most the first 200 characters, with "..." added only when
                // the response is longer.
                System.err.println("DEBUG: Response preview: " + responseText.substring(0, Math.min(200, responseText.length())) +
                    (responseText.length() > 200 ? "..." : ""));
            }

            return parseClaudeResponse(responseText, request);

        } catch (IOException e) {
            String detailedError = buildIOErrorMessage(e, command);

            if (debugMode) {
                System.err.println("DEBUG: IOException occurred: " + e.getMessage());
                System.err.println("DEBUG: Command: " + String.join(" ", command));
                e.printStackTrace();
            }

            throw new ApiClient.ApiClientException(detailedError, e);
        } catch (InterruptedException e) {
            // The abandoned child is killed, and the interrupt flag is restored so that callers
            // further up can still see the thread was interrupted.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            String detailedError = "Claude command execution was interrupted. This may indicate the command was taking too long or the application is shutting down.";

            if (debugMode) {
                System.err.println("DEBUG: Command interrupted");
                System.err.println("DEBUG: Command: " + String.join(" ", command));
            }

            throw new ApiClient.ApiClientException(detailedError, e);
        }
    }

    /**
     * Validates that at least one user message has non-empty content.
     * Throws HTTP_400_RequestRejectedException if validation fails.
     *
     * @param messages the list of messages to validate
     * @throws ApiClient.HTTP_400_RequestRejectedException if no user message with non-empty content is found
     */
    private void validateUserMessageContent(List<Message> messages) throws ApiClient.HTTP_400_RequestRejectedException {
        // Role matching is exact and case-sensitive. A message whose content is null, or only
        // whitespace after toString().trim(), does not count as a user message.
        boolean hasValidUserMessage = false;

        for (Message message : messages) {
            // Check if message is from user
            if (!"user".equals(message.getRole())) {
                continue;
            }

            // Check if content is non-empty
            Object content = message.getContent();
            if (content == null) {
                continue;
            }

            String contentStr = content.toString().trim();
            if (!contentStr.isEmpty()) {
                hasValidUserMessage = true;
                break;
            }
        }

        if (!hasValidUserMessage) {
            throw new ApiClient.HTTP_400_RequestRejectedException(
                "At least one user message with non-empty content is required. " +
                "The request must contain at least one message with role 'user' and non-empty content to send to Claude."
            );
        }
    }

    /**
     * Builds the claude command with all appropriate flags.
     * Command structure varies based on operating system:
     * - Windows: cmd.exe /C claude -p [with escaped arguments]
     * - Unix/Linux: direct executable call, claude -p [arguments]
     */
    private List<String> buildClaudeCommand(ChatCompletionRequest request) {
        // Determine OS and build command accordingly
        String osName = System.getProperty("os.name").toLowerCase();
        // The platform is chosen from the lower-cased os.name property. Any value containing
        // "windows" takes the cmd.exe path, and everything else is run directly.
        boolean isWindows = osName.contains("windows");

        if (isWindows) {
            return buildWindowsCommand(request);
        } else {
            return buildUnixCommand(request);
        }
    }

    /**
     * Builds Windows-specific command: cmd.exe /C "claude -p [escaped_args]"
     * The whole claude invocation is passed to cmd.exe as a single argument.
     */
    private List<String> buildWindowsCommand(ChatCompletionRequest request) {
        // On Windows the whole claude invocation becomes a single argument after /C, so cmd.exe
        // re-parses it. Every user-supplied value must therefore go through escapeForCmd.
        List<String> command = new ArrayList<>();

        // Windows command structure: cmd.exe /C claude -p [args...]
        command.add("cmd.exe");
        command.add("/C");

        StringBuilder claudeCommand = new StringBuilder();
        claudeCommand.append(claudeExecutable);
        // Print mode: the CLI answers the prompt from stdin and exits instead of staying interactive
        claudeCommand.append(" -p");

        // Add model if specified
        if (request.getModel() != null && !request.getModel().isEmpty()) {
            claudeCommand.append(" --model ").append(escapeForCmd(request.getModel()));
        }

        // Add system prompt if specified
        if (request.getSystemPrompt() != null && !request.getSystemPrompt().isEmpty()) {
            claudeCommand.append(" --append-system-prompt ").append(escapeForCmd(request.getSystemPrompt()));
        }

        // Add session handling if specified
        if (request.getSessionId() != null && !request.getSessionId().isEmpty()) {
            // Session flags: a session id together with continueLastSession gives --resume <id>.
            // An id alone gives --session-id <id>, continueLastSession alone gives --continue, and
            // neither adds nothing. An empty id counts as absent.
            if (Boolean.TRUE.equals(request.getContinueLastSession())) {
                // Use --resume for continuing specific session
                claudeCommand.append(" --resume ").append(escapeForCmd(request.getSessionId()));
            } else {
                // Use --session-id for specifying session ID directly
                claudeCommand.append(" --session-id ").append(escapeForCmd(request.getSessionId()));
            }
        } else if (Boolean.TRUE.equals(request.getContinueLastSession())) {
            // Use --continue for continuing last session
            claudeCommand.append(" --continue");
        }

        // Add tool configuration if specified
        if (request.getAllowedTools() != null && !request.getAllowedTools().isEmpty()) {
            // The flag appears once, followed by each tool as a separate argument.
            claudeCommand.append(" --allowedTools");
            for (String tool : request.getAllowedTools()) {
                claudeCommand.append(" ").append(escapeForCmd(tool));
            }
        }

        if (request.getDisallowedTools() != null && !request.getDisallowedTools().isEmpty()) {
            claudeCommand.append(" --disallowedTools");
            for (String tool : request.getDisallowedTools()) {
                claudeCommand.append(" ").append(escapeForCmd(tool));
            }
        }

        // Add max turns if specified
        if (request.getMaxTurns() != null && request.getMaxTurns() > 0) {
            // A null, zero or negative maxTurns leaves the flag out, so the CLI uses its own
            // default.
            claudeCommand.append(" --max-turns ").append(request.getMaxTurns());
        }

        // Add additional directories if specified
        if (request.getAdditionalDirectories() != null && !request.getAdditionalDirectories().isEmpty()) {
            // --add-dir is repeated once for each directory rather than listing them all after a
            // single flag.
            for (String dir : request.getAdditionalDirectories()) {
                claudeCommand.append(" --add-dir ").append(escapeForCmd(dir));
            }
        }

        // Add input format if specified
        if (request.getInputFormat() != null && !request.getInputFormat().isEmpty()) {
            claudeCommand.append(" --input-format ").append(escapeForCmd(request.getInputFormat()));
        }

        // Add permission mode if specified
        if (request.getPermissionMode() != null && !request.getPermissionMode().isEmpty()) {
            claudeCommand.append(" --permission-mode ").append(escapeForCmd(request.getPermissionMode()));
        }

        // Add permission prompt tool if specified
        if (request.getPermissionPromptTool() != null && !request.getPermissionPromptTool().isEmpty()) {
            claudeCommand.append(" --permission-prompt-tool ").append(escapeForCmd(request.getPermissionPromptTool()));
        }

        // Add skip permissions if specified
        if (Boolean.TRUE.equals(request.getSkipPermissions())) {
            // This flag has no value. It is added only when skipPermissions is exactly
            // Boolean.TRUE, so null counts as false.
            claudeCommand.append(" --dangerously-skip-permissions");
        }

        // Add output format if specified
        if (request.getOutputFormat() != null && !request.getOutputFormat().isEmpty()) {
            claudeCommand.append(" --output-format ").append(escapeForCmd(request.getOutputFormat()));
        }

        // This adds the complete claude command line as one list element. The result is always
        // three elements: cmd.exe, /C and this string.
        command.add(claudeCommand.toString());

        String commandString = String.join(" ", command);
        logger.info("Built Windows claude command: {}", commandString);

        // Show command details in debug mode
        if (debugMode) {
            System.err.println("DEBUG: Executing Windows command: " + commandString);
            System.err.println("DEBUG: Working directory: " + (workingDirectory != null ? workingDirectory : "current"));
            System.err.println("DEBUG: Timeout: " + timeoutSeconds + " seconds");
        } else {
            logger.debug("Executing Windows command: {}", commandString);
        }

        return command;
    }

    /**
     * Builds Unix/Linux command: direct claude executable call, claude -p [args...]
     */
    private List<String> buildUnixCommand(ChatCompletionRequest request) {
        // On Unix each flag and each value is its own list element and no shell is involved, so
        // values are passed verbatim with no quoting.
        List<String> command = new ArrayList<>();
        command.add(claudeExecutable);
        // Print mode: the CLI answers the prompt from stdin and exits instead of staying interactive
        command.add("-p");

        // Add model if specified
        if (request.getModel() != null && !request.getModel().isEmpty()) {
            command.add("--model");
            command.add(request.getModel());
        }

        // Add system prompt if specified
        if (request.getSystemPrompt() != null && !request.getSystemPrompt().isEmpty()) {
            command.add("--append-system-prompt");
            command.add(request.getSystemPrompt());
        }

        // Add session handling if specified
        if (request.getSessionId() != null && !request.getSessionId().isEmpty()) {
            if (Boolean.TRUE.equals(request.getContinueLastSession())) {
                // Use --resume for continuing specific session
                command.add("--resume");
                command.add(request.getSessionId());
            } else {
                // Use --session-id for specifying session ID directly
                command.add("--session-id");
                command.add(request.getSessionId());
            }
        } else if (Boolean.TRUE.equals(request.getContinueLastSession())) {
            // Use --continue for continuing last session
            command.add("--continue");
        }

        // Add tool configuration if specified
        if (request.getAllowedTools() != null && !request.getAllowedTools().isEmpty()) {
            command.add("--allowedTools");
            for (String tool : request.getAllowedTools()) {
                command.add(tool);
            }
        }

        if (request.getDisallowedTools() != null && !request.getDisallowedTools().isEmpty()) {
            command.add("--disallowedTools");
            for (String tool : request.getDisallowedTools()) {
                command.add(tool);
            }
        }

        // Add max turns if specified
        if (request.getMaxTurns() != null && request.getMaxTurns() > 0) {
            command.add("--max-turns");
            command.add(request.getMaxTurns().toString());
        }

        // Add additional directories if specified
        if (request.getAdditionalDirectories() != null && !request.getAdditionalDirectories().isEmpty()) {
            for (String dir : request.getAdditionalDirectories()) {
                command.add("--add-dir");
                command.add(dir);
            }
        }

        // Add input format if specified
        if (request.getInputFormat() != null && !request.getInputFormat().isEmpty()) {
            command.add("--input-format");
            command.add(request.getInputFormat());
        }

        // Add permission mode if specified
        if (request.getPermissionMode() != null && !request.getPermissionMode().isEmpty()) {
            command.add("--permission-mode");
            command.add(request.getPermissionMode());
        }

        // Add permission prompt tool if specified
        if (request.getPermissionPromptTool() != null && !request.getPermissionPromptTool().isEmpty()) {
            command.add("--permission-prompt-tool");
            command.add(request.getPermissionPromptTool());
        }

        // Add skip permissions if specified
        if (Boolean.TRUE.equals(request.getSkipPermissions())) {
            command.add("--dangerously-skip-permissions");
        }

        // Add output format if specified
        if (request.getOutputFormat() != null && !request.getOutputFormat().isEmpty()) {
            command.add("--output-format");
            command.add(request.getOutputFormat());
        }

        String commandString = String.join(" ", command);
        logger.info("Built Unix claude command: {}", commandString);

        // Show command details in debug mode
        if (debugMode) {
            System.err.println("DEBUG: Executing Unix command: " + commandString);
            System.err.println("DEBUG: Working directory: " + (workingDirectory != null ? workingDirectory : "current"));
            System.err.println("DEBUG: Timeout: " + timeoutSeconds + " seconds");
        } else {
            logger.debug("Executing Unix command: {}", commandString);
        }

        return command;
    }

    /**
     * Escapes strings for Windows cmd.exe usage
     * Handles spaces, quotes, and special characters
     */
    private String escapeForCmd(String input) {
        // An empty value becomes a literal pair of quotes so the argument still takes up its
        // position after the flag.
        if (input == null || input.isEmpty()) {
            return "\"\"";
        }

        // If string contains spaces, quotes, or special characters, quote it
        if (input.contains(" ") || input.contains("\t") || input.contains("\"") || input.contains("&") ||
            input.contains("|") || input.contains("<") || input.contains(">") ||
            input.contains("^") || input.contains("%") || input.contains("(") ||
            input.contains(")") || input.contains("!")) {

            // Quote for the program's argument parser (backslashes before quotes doubled,
            // internal quotes escaped with a backslash), then escape every cmd.exe
            // metacharacter with a caret so cmd.exe passes the text through literally
            StringBuilder quoted = new StringBuilder("\"");
            // This counts a run of backslashes. Before a quote the run is doubled and one more is
            // added, so the quote comes through literally. Before any other character the run is
            // copied as is. Example: say "hi" becomes "say \"hi\"".
            int backslashes = 0;
            for (char c : input.toCharArray()) {
                if (c == '\\') {
                    backslashes++;
                } else if (c == '"') {
                    quoted.append("\\".repeat(backslashes * 2 + 1)).append('"');
                    backslashes = 0;
                } else {
                    quoted.append("\\".repeat(backslashes)).append(c);
                    backslashes = 0;
                }
            }
            // Trailing backslashes are doubled so that they do not escape the closing quote.
            // Example: C:\my dir\ becomes "C:\my dir\\".
            quoted.append("\\".repeat(backslashes * 2)).append('"');

            StringBuilder escaped = new StringBuilder();
            for (char c : quoted.toString().toCharArray()) {
                // Quotes are caret-escaped too, so cmd.exe never switches into quoted mode and
                // every metacharacter passes through literally. Example: "say \"hi\"" becomes
                // ^"say \^"hi\^"^".
                if ("()%!^\"<>&|".indexOf(c) >= 0) {
                    escaped.append('^');
                }
                escaped.append(c);
            }
            return escaped.toString();
        }

        // No special characters, return as-is
        return input;
    }

    /**
     * Escapes strings for shell argument usage
     * Handles spaces, quotes, and special shell characters
     */
    private String escapeShellArgument(String input) {
        if (input == null || input.isEmpty()) {
            return "\"\"";
        }

        // If string is already safe (alphanumeric, common paths, etc.), return as-is
        if (input.matches("^[a-zA-Z0-9._/-]+$")) {
            return input;
        }

        // Quote and escape the string
        StringBuilder escaped = new StringBuilder();
        escaped.append("\"");

        for (char c : input.toCharArray()) {
            switch (c) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '$':
                    escaped.append("\\$");
                    break;
                case '`':
                    escaped.append("\\`");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }

        escaped.append("\"");
        return escaped.toString();
    }

    /**
     * Resolves the working directory for Claude CLI execution.
     *
     * Strategy:
     * 1. If explicit working directory provided: use it
     * 2. Otherwise: create temporary sandbox directory
     *
     * The default temporary directory keeps Claude operations away from the
     * parent process's working directory.
     *
     * @param providedWorkingDirectory explicitly provided working directory (can be null)
     * @return resolved working directory path
     * @throws RuntimeException if temporary directory creation fails
     */
    private Path resolveWorkingDirectory(Path providedWorkingDirectory) {
        // If explicit working directory provided, use it
        if (providedWorkingDirectory != null) {
            // A relative path is resolved against the JVM working directory at construction time,
            // not when each command runs.
            Path resolved = providedWorkingDirectory.toAbsolutePath();
            logger.info("Using explicit working directory: {}", resolved);
            return resolved;
        }

        // Default case: Create temporary sandbox directory
        try {
            // Each client built without an explicit directory gets its own new temporary
            // directory.
            Path tempDir = Files.createTempDirectory("claudecode4j-");
            logger.info("Created temporary sandbox directory: {} (OS will clean up automatically)", tempDir);
            return tempDir;
        } catch (Exception e) {
            // A failure here makes the constructor throw, so no client is ever created without a
            // working directory.
            throw new RuntimeException(
                "Failed to create temporary sandbox directory for Claude operations. " +
                "This is required for safe execution when no explicit working directory is specified.", e);
        }
    }

    /**
     * Configures ProcessBuilder with appropriate settings for Claude execution.
     *
     * Sets up:
     * - Working directory (sandbox or explicit)
     * - Environment variables (inherits from parent process)
     *
     * @param processBuilder the ProcessBuilder to configure
     */
    private void configureProcessBuilder(ProcessBuilder processBuilder) {
        // Set working directory to sandbox or explicit directory
        if (workingDirectory != null) {
            // After construction workingDirectory is never null, because resolveWorkingDirectory
            // either returns a path or throws. This branch therefore always runs.
            processBuilder.directory(workingDirectory.toFile());
        }

        // Environment variables are inherited from the parent process
        processBuilder.environment();

        logger.debug("ProcessBuilder configured with working directory: {}", workingDirectory);
    }

    /**
     * Parses the response from Claude command based on output format.
     */
    private ChatCompletionResponse parseClaudeResponse(String responseText, ChatCompletionRequest request)
            throws ApiClient.HTTP_500_ServerErrorException {
        try {
            // Try to parse as JSON if output format was json
            if ("json".equals(request.getOutputFormat())) {
                try {
                    ClaudeCodeResponse claudeResponse = objectMapper.readValue(responseText, ClaudeCodeResponse.class);
                    return convertClaudeResponseToChatCompletion(claudeResponse, request);
                } catch (JsonProcessingException e) {
                    // Output that is not valid JSON is not treated as an error. It falls through
                    // and is returned as the assistant text.
                    logger.debug("Failed to parse as Claude Code JSON, falling back to text parsing", e);
                }
            }

            // Fall back to treating as plain text response
            ChatCompletionResponse response = new ChatCompletionResponse();
            // Plain-text replies carry no id from the CLI, so a random one is generated. The model
            // name is only a label copied from the request, with "sonnet" used when none is set.
            response.setId("claude-" + UUID.randomUUID().toString());
            response.setModel(request.getModel() != null ? request.getModel() : "sonnet");
            // The session id is echoed from the request, so it is null when the request named
            // none.
            response.setSessionId(request.getSessionId()); // Preserve the session ID from request

            // Create assistant message with response
            Message responseMessage = new Message("assistant", responseText);
            ChatCompletionResponse.Choice choice = new ChatCompletionResponse.Choice(0, responseMessage, "stop");
            response.setChoices(Collections.singletonList(choice));

            // Create basic usage statistics (estimated)
            int promptTokens = estimateTokenCount(request);
            int completionTokens = estimateTokenCount(responseText);
            ChatCompletionResponse.Usage usage = new ChatCompletionResponse.Usage(
                promptTokens, completionTokens, promptTokens + completionTokens);
            response.setUsage(usage);

            return response;

        } catch (Exception e) {
            String detailedError = buildParsingErrorMessage(e, responseText, request);

            if (debugMode) {
                System.err.println("DEBUG: Failed to parse Claude response");
                System.err.println("DEBUG: Response text length: " + responseText.length());
                System.err.println("DEBUG: Response preview: " + responseText.substring(0, Math.min(500, responseText.length())));
                System.err.println("DEBUG: Parse error: " + e.getMessage());
                e.printStackTrace();
            }

            throw new ApiClient.HTTP_500_ServerErrorException(detailedError, e);
        }
    }

    /**
     * Converts Claude Code JSON response to ChatCompletionResponse.
     */
    private ChatCompletionResponse convertClaudeResponseToChatCompletion(ClaudeCodeResponse claudeResponse, ChatCompletionRequest request) {
        ChatCompletionResponse response = new ChatCompletionResponse();

        // Map Claude Code response fields to ChatCompletionResponse
        response.setId("claude-" + (claudeResponse.getSessionId() != null ? claudeResponse.getSessionId() : UUID.randomUUID().toString()));
        response.setModel(request.getModel() != null ? request.getModel() : "sonnet");
        // Unlike the plain-text path, the session id here comes from the CLI output, including a
        // newly created one.
        response.setSessionId(claudeResponse.getSessionId());

        // Create assistant message from result
        String content = claudeResponse.getResult() != null ? claudeResponse.getResult() : "";
        Message responseMessage = new Message("assistant", content);
        // A CLI-reported error still returns a normal response with finish reason "error" rather
        // than throwing.
        String finishReason = Boolean.TRUE.equals(claudeResponse.getIsError()) ? "error" : "stop";
        ChatCompletionResponse.Choice choice = new ChatCompletionResponse.Choice(0, responseMessage, finishReason);
        response.setChoices(Collections.singletonList(choice));

        // Map usage statistics if available
        if (claudeResponse.getUsage() != null) {
            // Usage reported by the CLI is preferred. The character-based estimate below is used
            // only when it is missing.
            response.setUsage(claudeResponse.getUsage().toChatCompletionUsage());
        } else {
            // Fallback to estimated usage statistics
            int promptTokens = estimateTokenCount(request);
            int completionTokens = estimateTokenCount(content);
            ChatCompletionResponse.Usage usage = new ChatCompletionResponse.Usage(
                promptTokens, completionTokens, promptTokens + completionTokens);
            response.setUsage(usage);
        }

        logger.debug("Converted Claude response: session_id={}, content_length={}, usage={}",
                    claudeResponse.getSessionId(), content.length(), response.getUsage());

        return response;
    }

    /**
     * Rough token count estimation for fallback usage tracking.
     * This is a very basic implementation - in production, you might want to use a proper tokenizer.
     */
    private int estimateTokenCount(Object content) {
        if (content == null) return 0;

        // For a request, every message is counted, not just the user messages that were actually
        // sent, plus the system prompt.
        if (content instanceof ChatCompletionRequest request) {
            int total = 0;
            if (request.getMessages() != null) {
                for (Message msg : request.getMessages()) {
                    if (msg.getContent() != null) {
                        total += msg.getContent().toString().length();
                    }
                }
            }
            if (request.getSystemPrompt() != null) {
                total += request.getSystemPrompt().length();
            }
            // Rough estimate: ~4 characters per token
            return total / 4;
        }

        // For string content, estimate based on character count
        return content.toString().length() / 4;
    }

    /**
     * Checks if the Claude executable is available and working.
     */
    public boolean isClaudeAvailable() {
        try {
            ProcessBuilder pb = new ProcessBuilder(claudeExecutable, "--version");
            Process process = pb.start();

            // Use waitFor with timeout instead of checking stream synchronously
            boolean finished = process.waitFor(5, TimeUnit.SECONDS);

            if (!finished) {
                process.destroyForcibly();
                return false;
            }

            return process.exitValue() == 0;

        } catch (Exception e) {
            logger.debug("Claude executable not available: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Gets the version of the Claude CLI.
     * Uses ConcurrentStreamReader for proper stream handling.
     */
    public String getClaudeVersion() {
        ConcurrentStreamReader versionReader = null;
        Process process = null;

        try {
            ProcessBuilder pb = new ProcessBuilder(claudeExecutable, "--version");
            process = pb.start();

            // Use dedicated stream reader for version command
            versionReader = new ConcurrentStreamReader(5);
            // Stdout is read before waitFor so the version text is captured even if the process
            // exits quickly. Each of the two steps has its own 5-second limit.
            var result = versionReader.readStreams(process);

            boolean finished = process.waitFor(5, TimeUnit.SECONDS);

            if (!finished) {
                logger.debug("Claude version command timed out");
                process.destroyForcibly();
                return null;
            }

            if (process.exitValue() == 0) {
                String version = result.getStdout().trim();
                logger.debug("Successfully retrieved Claude version: {}", version);
                return version;
            } else {
                logger.debug("Claude version command failed with exit code {}: {}",
                           process.exitValue(), result.getStderr());
            }
        } catch (Exception e) {
            logger.debug("Failed to get claude version: {}", e.getMessage());
        } finally {
            // Clean up resources
            if (versionReader != null) {
                try {
                    versionReader.shutdown();
                } catch (Exception e) {
                    logger.debug("Error shutting down version reader", e);
                }
            }
            // Kills the child on every early-exit path, including exceptions and a read timeout,
            // so no version process is left running.
            if (process != null && process.isAlive()) {
                try {
                    process.destroyForcibly();
                } catch (Exception e) {
                    logger.debug("Error destroying version process", e);
                }
            }
        }
        // This point is reached on a nonzero exit or an exception. Null is then the only signal to
        // the caller, and details appear only in the debug log.
        return null;
    }

    /**
     * Gracefully shuts down the ClaudeCodeClient and its resources.
     * Should be called when the client is no longer needed.
     */
    public void shutdown() {
        // Only the shared stream reader is stopped and the shutdown hook removed, so that the hook
        // no longer keeps this client reachable. Temporary readers are shut down per request, and
        // the working directory is left in place.
        if (streamReader != null && !streamReader.isShutdown()) {
            logger.debug("Shutting down ClaudeCodeClient stream reader");
            streamReader.shutdown();
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                logger.debug("JVM is already shutting down, shutdown hook stays registered");
            }
            logger.info("ClaudeCodeClient shutdown completed");
        } else {
            logger.debug("ClaudeCodeClient already shut down or stream reader is null");
        }
    }

    /**
     * Checks if the client has been shut down.
     */
    public boolean isShutdown() {
        // The client counts as shut down once its shared reader is. chatCompletion does not check
        // this state itself.
        return streamReader == null || streamReader.isShutdown();
    }

    /**
     * Builder class for ClaudeCodeClient.
     */
    public static class Builder {
        private String claudeExecutable = "claude";
        /**
         * These builder defaults match the constructor defaults, so build() with no setters
         * behaves like new ClaudeCodeClient().
         */
        private int timeoutSeconds = 20;
        private Path workingDirectory = null;
        private String apiKey = null;
        private boolean debugMode = false;
        private boolean verboseErrorMessages = true;

        public Builder claudeExecutable(String claudeExecutable) {
            this.claudeExecutable = claudeExecutable;
            return this;
        }

        public Builder timeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder timeout(int seconds) {
            this.timeoutSeconds = seconds;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            // Claude Code client doesn't use retries; accepted and ignored
            return this;
        }

        public Builder workingDirectory(Path workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        public Builder workingDirectory(String workingDirectory) {
            // A null string clears the directory, which makes build() create a temporary directory
            // instead.
            this.workingDirectory = workingDirectory != null ? Paths.get(workingDirectory) : null;
            return this;
        }

        public Builder apiKey(String apiKey) {
            // Stored only; not passed on to the Claude CLI
            this.apiKey = apiKey;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            // Claude Code client doesn't use custom base URLs; accepted and ignored
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder verboseErrorMessages(boolean verboseErrorMessages) {
            this.verboseErrorMessages = verboseErrorMessages;
            return this;
        }

        public ClaudeCodeClient build() {
            return new ClaudeCodeClient(workingDirectory, timeoutSeconds, claudeExecutable, debugMode, verboseErrorMessages);
        }
    }

    /**
     * Creates a new builder for ClaudeCodeClient configuration.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    // ===== ERROR HANDLING METHODS =====

    /**
     * Builds a detailed error message for Claude command failures.
     */
    private String buildDetailedErrorMessage(String baseMessage, int exitCode, String stderr, List<String> command, String input) {
        // Non-verbose messages omit stderr, the command and the input. The caller then sees only
        // the base message and the exit code.
        if (!verboseErrorMessages) {
            return baseMessage + " (exit code: " + exitCode + ")";
        }

        StringBuilder details = new StringBuilder();
        details.append(baseMessage).append("\n");
        details.append("Exit Code: ").append(exitCode).append("\n");
        details.append("Command: ").append(String.join(" ", command)).append("\n");

        if (stderr != null && !stderr.trim().isEmpty()) {
            details.append("Error Output: ").append(stderr.trim()).append("\n");
        }

        if (input != null && !input.trim().isEmpty()) {
            // Only the first 200 characters of the input are kept. Example: a 250-character prompt
            // shows 200 characters followed by "...".
            String inputPreview = input.length() > 200 ? input.substring(0, 200) + "..." : input;
            details.append("Input: ").append(inputPreview).append("\n");
        }

        // Add troubleshooting suggestions
        details.append("\nTroubleshooting suggestions:\n");
        details.append("1. Verify that 'claude' CLI is installed and accessible in PATH\n");
        details.append("2. Check if you're authenticated with Claude Code: run 'claude auth'\n");
        details.append("3. Try running the command manually: ").append(String.join(" ", command)).append("\n");
        details.append("4. Check Claude Code CLI documentation for this error\n");

        return details.toString();
    }

    /**
     * Builds a detailed error message for I/O exceptions.
     */
    private String buildIOErrorMessage(IOException e, List<String> command) {
        if (!verboseErrorMessages) {
            return "Failed to execute claude command: " + e.getMessage();
        }

        StringBuilder details = new StringBuilder();
        details.append("Failed to execute Claude CLI command\n");
        details.append("Command: ").append(String.join(" ", command)).append("\n");
        details.append("IOException: ").append(e.getMessage()).append("\n");

        // Add specific suggestions based on the exception
        details.append("\nTroubleshooting suggestions:\n");

        // The cause is guessed from message text. "No such file or directory" is the POSIX wording
        // and "CreateProcess error=2" is the Windows wording for a missing executable.
        if (e.getMessage().contains("No such file or directory") || e.getMessage().contains("cannot find") || e.getMessage().contains("CreateProcess error=2")) {
            details.append("1. Claude CLI is not installed or not in PATH\n");
            details.append("2. Install Claude Code CLI: follow https://docs.anthropic.com/en/docs/claude-code/installation\n");
            details.append("3. Verify installation: run 'claude --version' in terminal\n");
        } else if (e.getMessage().contains("Permission denied")) {
            details.append("1. Check file permissions for Claude CLI executable\n");
            details.append("2. Try running with appropriate permissions\n");
        } else {
            details.append("1. Check if Claude CLI is installed and accessible\n");
            details.append("2. Verify system PATH includes Claude CLI location\n");
            details.append("3. Try running the command manually in terminal\n");
        }

        return details.toString();
    }

    /**
     * Builds a detailed error message for response parsing failures.
     */
    private String buildParsingErrorMessage(Exception e, String responseText, ChatCompletionRequest request) {
        if (!verboseErrorMessages) {
            return "Failed to parse Claude response: " + e.getMessage();
        }

        StringBuilder details = new StringBuilder();
        details.append("Failed to parse Claude CLI response\n");
        details.append("Parse Error: ").append(e.getMessage()).append("\n");
        details.append("Response Length: ").append(responseText.length()).append(" characters\n");

        if (responseText.length() > 0) {
            // The preview is capped at 500 characters, with "..." added when the text was cut.
            String preview = responseText.length() > 500 ? responseText.substring(0, 500) + "..." : responseText;
            details.append("Response Preview: ").append(preview).append("\n");
        }

        details.append("Expected Format: ").append(request.getOutputFormat() != null ? request.getOutputFormat() : "plain text").append("\n");

        details.append("\nTroubleshooting suggestions:\n");
        details.append("1. Check if the response format matches the expected format\n");
        details.append("2. Try without output format specification for plain text\n");
        details.append("3. Verify Claude CLI is returning valid JSON (if JSON format requested)\n");
        details.append("4. Check Claude CLI version compatibility\n");

        return details.toString();
    }

    /**
     * Classifies Claude CLI errors and returns appropriate exception type.
     */
    private RuntimeException classifyClaudeError(int exitCode, String stderr, String detailedMessage) {
        // Keywords are matched as case-insensitive substrings, and the first matching group wins.
        // Stderr containing both "auth" and "invalid" becomes a 401, and "auth" also matches
        // inside longer words such as "author".
        String errorLower = stderr.toLowerCase();

        // Authentication errors
        if (errorLower.contains("auth") || errorLower.contains("unauthorized") ||
            errorLower.contains("api key") || errorLower.contains("authentication") ||
            exitCode == 401) {
            return new ApiClient.HTTP_401_AuthorizationException(detailedMessage);
        }

        // Rate limiting and quota errors
        if (errorLower.contains("rate limit") || errorLower.contains("too many requests") ||
            errorLower.contains("quota") || exitCode == 429) {
            return new ApiClient.HTTP_429_RateLimitOrQuotaException(detailedMessage);
        }

        // Bad request errors
        if (errorLower.contains("invalid") || errorLower.contains("bad request") ||
            errorLower.contains("malformed") || errorLower.contains("validation") ||
            exitCode == 400) {
            return new ApiClient.HTTP_400_RequestRejectedException(detailedMessage);
        }

        // Command not found errors
        if (exitCode == 127 || exitCode == 126 || errorLower.contains("command not found") ||
            errorLower.contains("no such file")) {
            return new ApiClient.ApiClientException(
                "Claude CLI not found or not executable. Please install Claude Code CLI from " +
                "https://docs.anthropic.com/en/docs/claude-code/installation\n" + detailedMessage
            );
        }

        // Default to server error for other failures
        return new ApiClient.HTTP_500_ServerErrorException(detailedMessage);
    }

    /**
     * Reports whether debug mode is active; debug mode can only be set when building the client.
     */
    public void enableDebugMode() {
        // debugMode is final, so this method can only report the current setting and never change
        // it.
        if (debugMode) {
            System.err.println("DEBUG: Debug mode is already enabled for this client");
        } else {
            System.err.println("INFO: Debug mode cannot be enabled on existing client. Use builder().debugMode(true) when creating client.");
        }
    }

    /**
     * Gets debug mode status.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Gets verbose error messages status.
     */
    public boolean isVerboseErrorMessages() {
        return verboseErrorMessages;
    }
}
