/*
 * Declares the configuration store behind the planning boards. It covers global capacity settings,
 * per-user filter ids for the capacity, absence, plan-resource and plan-project views, four
 * default colors, free-form global and per-user properties, and the analytics number format. It
 * also computes background and font colors for an analytics cell from a value and the total
 * capacity.
 */
package net.renvalia.jira.planning.service;

import net.renvalia.jira.planning.model.Config;

public interface IConfigResourceService {

    Config getCapacityConfigValues();

    /**
     * Filter ids are stored and returned as strings per user. The absence board passes the user's
     * key and turns the result into an int with ResourcePlaningUtil.getFilterId.
     */
    String getCapacityFilterString(String loggedInUser);
    void setCapacityFilterString(String loggedInUser, String filterId);

    String getAbsenceFilterString(String loggedInUser);
    void setAbsenceFilterString(String loggedInUser, String filterId);

    String getPlanResourceFilterString(String loggedInUser);
    void setPlanResourceFilterString(String loggedInUser, String filterId);

    String getPlanProjectFilterString(String loggedInUser);
    void setPlanProjectFilterString(String loggedInUser, String filterId);

    String getDefaultColorFine();
    void setDefaultColorFine(String color);
    String getDefaultColorLight();
    void setDefaultColorLight(String color);
    String getDefaultColorMiddle();
    void setDefaultColorMiddle(String color);
    String getDefaultColorBad();
    void setDefaultColorBad(String color);

    String getProperty(String key);
    /**
     * Per-user properties take the same user argument as the filter setters, next to a key.
     */
    void setProperty(String key, String value);
    String getUserProperty(String loggedInUser, String key);
    void setUserProperty(String loggedInUser, String key, String value);

    String calculateAnalyticsBackgroundColor(Double value, Double totalCapa);
    String calculateAnalyticsFontColor(Double value, Double totalCapa);

    String getAnalyticsNumberFormat();
    void setAnalyticsNumberFormat(String analyticsNumberFormat);

}
