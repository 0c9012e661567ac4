/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate
{
    <T> T execute(TransactionCallback<T> action);
}
