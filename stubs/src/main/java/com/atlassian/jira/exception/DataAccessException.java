/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException
{
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
