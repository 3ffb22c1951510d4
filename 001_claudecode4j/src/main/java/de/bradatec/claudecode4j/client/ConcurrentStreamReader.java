package de.bradatec.claudecode4j.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for reading stdout and stderr streams concurrently
 * with timeout support using CompletableFuture.
 */
public class ConcurrentStreamReader {

    private static final Logger logger = LoggerFactory.getLogger(ConcurrentStreamReader.class);

    /**
     * Shared by every readStreams call. A thread for each stream lets stdout and stderr drain at
     * the same time, also when several calls run at once.
     */
    private final ExecutorService executor;
    private final long timeoutSeconds;
    /**
     * Volatile so that a shutdown() on one thread is seen by readStreams on another.
     */
    private volatile boolean shutdown = false;

    public ConcurrentStreamReader(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        // Create a dedicated thread pool with daemon threads for stream reading
        this.executor = Executors.newCachedThreadPool(r -> {
            // Every reader thread carries this exact name, and shutdown() finds leftover threads
            // by it.
            Thread t = new Thread(r, "stream-reader");
            t.setDaemon(true); // Ensure threads don't prevent JVM shutdown
            // supplyAsync captures task exceptions in the future, so this handler only sees what
            // escapes outside a task.
            t.setUncaughtExceptionHandler((thread, ex) -> {
                logger.debug("Stream reader thread {} terminated with exception: {}",
                           thread.getName(), ex.getMessage());
            });
            return t;
        });
    }

    /**
     * Result container for concurrent stream reading.
     */
    public static class StreamResult {
        /**
         * Neither field is ever null, because null input becomes "". Callers can use the getters
         * without null checks.
         */
        private final String stdout;
        private final String stderr;

        public StreamResult(String stdout, String stderr) {
            this.stdout = stdout != null ? stdout : "";
            this.stderr = stderr != null ? stderr : "";
        }

        public String getStdout() {
            return stdout;
        }

        public String getStderr() {
            return stderr;
        }

        /**
         * Whitespace-only output, such as a lone "\n", counts as no output.
         */
        public boolean hasStdout() {
            return !stdout.trim().isEmpty();
        }

        public boolean hasStderr() {
            return !stderr.trim().isEmpty();
        }

        @Override
        public String toString() {
            return String.format("StreamResult{stdout=%d chars, stderr=%d chars}",
                               stdout.length(), stderr.length());
        }
    }

    /**
     * Reads stdout and stderr streams concurrently from the given process.
     *
     * @param process The process to read streams from
     * @return StreamResult containing the content of both streams
     * @throws RuntimeException if streams cannot be read
     * @throws TimeoutException if the streams are not fully read within the timeout
     */
    public StreamResult readStreams(Process process) throws InterruptedException, TimeoutException {
        // Refused once shutdown() has started, because the executor would reject new tasks.
        if (shutdown) {
            throw new IllegalStateException("ConcurrentStreamReader has been shut down");
        }

        // Both pipes must be drained at once. A process that fills one pipe while only the other
        // is being read would block and never finish.
        InputStream stdout = process.getInputStream();
        InputStream stderr = process.getErrorStream();

        // Create futures for both stream readers
        CompletableFuture<String> stdoutFuture = CompletableFuture
                .supplyAsync(() -> readStreamWithInterruption(stdout, "stdout"), executor);

        CompletableFuture<String> stderrFuture = CompletableFuture
                .supplyAsync(() -> readStreamWithInterruption(stderr, "stderr"), executor);

        try {
            // Wait for both streams to complete (or timeout)
            CompletableFuture<Void> allDone = CompletableFuture.allOf(stdoutFuture, stderrFuture);
            // One timeout covers both streams together, not each stream separately.
            allDone.get(timeoutSeconds, TimeUnit.SECONDS);

            // Both futures completed successfully
            String stdoutContent = stdoutFuture.get();
            String stderrContent = stderrFuture.get();

            return new StreamResult(stdoutContent, stderrContent);

        } catch (ExecutionException e) {
            // Unwrap the execution exception to get the real cause
            Throwable cause = e.getCause();
            // The reader wraps every failure in a RuntimeException, so its own message reaches the
            // caller without an extra layer.
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new RuntimeException("Stream reading failed", cause);

        } catch (TimeoutException e) {
            // Clean up resources before rethrowing
            logger.debug("Stream reading timed out, cleaning up resources");
            // Closing the pipes here ends both reads. After a timeout the caller cannot use the
            // process streams any more.
            cleanupFuturesAndStreams(stdoutFuture, stderrFuture, stdout, stderr);
            throw e;

        } catch (InterruptedException e) {
            // Clean up resources before rethrowing
            logger.debug("Stream reading was interrupted, cleaning up resources");
            cleanupFuturesAndStreams(stdoutFuture, stderrFuture, stdout, stderr);
            // Restores the interrupt flag that the InterruptedException cleared, before passing
            // the exception on.
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /**
     * Reads a single stream with interruption support.
     *
     * @param inputStream The stream to read
     * @param streamName The name of the stream for error reporting
     * @return The complete content of the stream as a string
     * @throws RuntimeException if stream cannot be read or thread is interrupted
     */
    private String readStreamWithInterruption(InputStream inputStream, String streamName) {
        // Each line is appended with "\n", so CRLF endings are normalized and a final newline
        // always appears. For example, "a\r\nb" becomes "a\nb\n", and an empty stream gives "".
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            String line;
            // The interrupt flag is only checked between lines. A readLine blocked on an idle pipe
            // keeps waiting until data arrives or the stream is closed.
            while ((line = reader.readLine()) != null) {
                // Check for thread interruption after each line
                if (Thread.currentThread().isInterrupted()) {
                    logger.debug("Thread interrupted while reading {} stream", streamName);
                    throw new InterruptedException("Stream reading interrupted");
                }

                content.append(line).append("\n");
            }

        } catch (InterruptedException e) {
            logger.debug("Stream reading for {} was interrupted", streamName);
            // Restore interrupted status and throw a descriptive exception
            Thread.currentThread().interrupt();
            throw new RuntimeException("Stream reading interrupted", e);

        } catch (IOException e) {
            // The interrupt flag separates an interrupted read from a plain I/O failure, such as a
            // stream closed during cleanup.
            if (Thread.currentThread().isInterrupted()) {
                logger.debug("Stream reading for {} interrupted during IO", streamName);
                Thread.currentThread().interrupt();
                throw new RuntimeException("Stream reading interrupted during IO", e);
            }
            logger.warn("Error reading {} stream", streamName, e);
            throw new RuntimeException("Failed to read " + streamName, e);

        } finally {
            // Always try to close the reader to cleanup resources
            if (reader != null) {
                try {
                    // Closing the reader also closes the process stream it wraps.
                    reader.close();
                } catch (IOException e) {
                    logger.debug("Error closing reader for {} stream", streamName, e);
                }
            }
        }

        logger.debug("Finished reading {} stream: {} characters", streamName, content.length());
        return content.toString();
    }

    /**
     * Cleans up futures and streams during error/timeout scenarios.
     */
    private void cleanupFuturesAndStreams(
            CompletableFuture<String> stdoutFuture,
            CompletableFuture<String> stderrFuture,
            InputStream stdout,
            InputStream stderr) {

        // Cancel pending futures
        try {
            // CompletableFuture ignores the mayInterruptIfRunning flag. This marks the futures
            // cancelled but does not stop a read already running; closing the streams below does
            // that.
            stdoutFuture.cancel(true);
            stderrFuture.cancel(true);
        } catch (Exception e) {
            logger.debug("Error canceling futures during cleanup", e);
        }

        // Close streams to unblock any readers
        try {
            if (stdout != null) stdout.close();
        } catch (Exception e) {
            logger.debug("Error closing stdout stream during cleanup", e);
        }

        try {
            if (stderr != null) stderr.close();
        } catch (Exception e) {
            logger.debug("Error closing stderr stream during cleanup", e);
        }
    }

    /**
     * Shuts down the internal thread pool.
     */
    public void shutdown() {
        // Set first so that readStreams refuses new work while the pool drains.
        shutdown = true;

        logger.debug("Initiating shutdown of ConcurrentStreamReader");

        // Lets queued and running reads finish, and accepts no new tasks. The worst-case wait is 5
        // s graceful, then 10 s forced, then up to 1 s per matching thread.
        executor.shutdown();
        try {
            // Give threads a moderate time to finish gracefully
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.debug("Graceful shutdown timed out, forcing shutdown");

                // Force shutdown all remaining threads
                executor.shutdownNow();

                // Wait a bit more for forced shutdown
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    // The name filter matches reader threads of every ConcurrentStreamReader in
                    // the JVM, not only this one's, because all of them share the name.
                    logger.warn("Forced shutdown timed out, aggressively interrupting threads");

                    // Only interrupt threads named as stream readers
                    Thread.getAllStackTraces().keySet().stream()
                          .filter(t -> t.getName().contains("stream-reader"))
                          .forEach(t -> {
                              logger.debug("Directly interrupting thread: {}", t.getName());
                              try {
                                  t.interrupt();
                                  // Give it one more chance to finish
                                  t.join(1000);
                                  if (t.isAlive()) {
                                      logger.warn("Thread {} is still alive after direct interruption", t.getName());
                                  } else {
                                      logger.debug("Thread {} terminated after direct interruption", t.getName());
                                  }
                              } catch (InterruptedException e) {
                                  // With the flag set, the joins on the remaining threads throw at
                                  // once. Those threads are still interrupted but not waited for.
                                  Thread.currentThread().interrupt();
                                  logger.debug("Interrupted while waiting for thread {} to terminate", t.getName());
                              }
                          });
                } else {
                    logger.debug("Forced shutdown completed successfully");
                }
            } else {
                logger.debug("Graceful shutdown completed successfully");
            }
        } catch (InterruptedException e) {
            logger.debug("Shutdown was interrupted, forcing immediate shutdown");

            // If we're interrupted during shutdown, force it immediately
            executor.shutdownNow();

            // Restore our own interrupt status
            Thread.currentThread().interrupt();
        }

        logger.debug("ConcurrentStreamReader shutdown complete");
    }

    /**
     * Checks if this reader has been shut down.
     *
     * @return true if shutdown has been initiated
     */
    public boolean isShutdown() {
        return shutdown;
    }
}
