package de.bradatec.api.base;

/**
 * Holds the exception family that API clients throw. Each HTTP_* type names the HTTP status the
 * failure corresponds to.
 */
public class ApiClient {

    /**
     * Base of all API client failures.
     */
    public static class ApiClientException extends RuntimeException {
        public ApiClientException(String message) {
            super(message);
        }

        public ApiClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The request was rejected as invalid (HTTP 400).
     */
    public static class HTTP_400_RequestRejectedException extends ApiClientException {
        public HTTP_400_RequestRejectedException(String message) {
            super(message);
        }
    }

    /**
     * Authentication or authorization failed (HTTP 401).
     */
    public static class HTTP_401_AuthorizationException extends ApiClientException {
        public HTTP_401_AuthorizationException(String message) {
            super(message);
        }
    }

    /**
     * A rate limit or quota was reached (HTTP 429).
     */
    public static class HTTP_429_RateLimitOrQuotaException extends ApiClientException {
        public HTTP_429_RateLimitOrQuotaException(String message) {
            super(message);
        }
    }

    /**
     * The server side failed (HTTP 500).
     */
    public static class HTTP_500_ServerErrorException extends ApiClientException {
        public HTTP_500_ServerErrorException(String message) {
            super(message);
        }

        public HTTP_500_ServerErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The call did not finish in time.
     */
    public static class ApiTimeoutException extends ApiClientException {
        public ApiTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * A response arrived but could not be used.
     */
    public static class ApiResponseUnusableException extends ApiClientException {
        public ApiResponseUnusableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
