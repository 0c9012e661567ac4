/* Stand-in Jira (stubs/): SAL's I18nResolver over the plugin's i18n bundle, in the logged-in
   user's locale; a missing key is answered with the key itself. */
package jira.standin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.atlassian.sal.api.message.I18nResolver;

public class StandInI18nResolver implements I18nResolver
{
    private final String bundle;
    private final ClassLoader loader;
    private final JiraData jira;

    public StandInI18nResolver(String bundle, ClassLoader loader, JiraData jira)
    {
        this.bundle = bundle;
        this.loader = loader;
        this.jira = jira;
    }

    public String getText(String key)
    {
        try
        {
            return ResourceBundle.getBundle(bundle, jira.getLocaleFor(jira.getLoggedInUser()), loader).getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
