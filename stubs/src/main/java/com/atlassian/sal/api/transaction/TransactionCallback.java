/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T>
{
    T doInTransaction();
}
