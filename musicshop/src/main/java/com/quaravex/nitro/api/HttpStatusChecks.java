package com.quaravex.nitro.api;

/**
 * A collections of helper class to check status
 * codes received from api calls.
 *
 */
@SuppressWarnings({"unused", "SimplifiableIfStatement"})
public final class HttpStatusChecks {

    /**
     * Check if status is client or server error.
     *
     * @param statusCode The status code to check.
     * @return true for errors else false.
     */
    public static boolean isClientOrServerError(int statusCode) {
        // clientErrors are between 400-499,
        // serverErrors are between 500-599,
        // -1 means no response was received
        int responseType = statusCode / 100;
        // Integer division keeps the hundreds digit, so 404 gives 4 and 503 gives 5. -1 gives 0
        // and needs its own check. Codes of 600 and up count as no error.
        return responseType == 4 || responseType == 5 || statusCode == -1;
    }

    /**
     * Check if server returned an error response.
     *
     * @param statusCode The status code to check.
     * @return true for errors else false.
     */
    public static boolean isErrorResponse(int statusCode, Object body) {
        // A null body counts as an error even with a 2xx status.
        return isClientOrServerError(statusCode) || body == null;
    }

    /**
     * Check if status code is successful.
     *
     * @param statusCode The status code to check.
     * @return true for success else false.
     */
    public static boolean isSuccessful(int statusCode) {
        // True for 200 to 299, for example 204. -1 is never successful.
        return (statusCode / 100) == 2;
    }

    /**
     * Check if status code is 404 not found
     *
     * @param statusCode The status code to check.
     * @return true if the status code is 404, else false.
     */
    public static boolean isNotFound(int statusCode) {
        return statusCode == 404;
    }

    /**
     * Check if status code is a timeout error code
     *
     * @param statusCode The status code to check
     * @return true if the status code is a timeout error code
     */
    public static boolean isTimeout(int statusCode) {
        // Only 408 and 504 count as timeouts. Other 5xx codes and -1 do not.
        switch (statusCode) {
            case 408:
                return true;
            case 504:
                return true;
        }
        return false;
    }

}
