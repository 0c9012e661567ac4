package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

/**
 * load,generate,change,delete Filter.
 */
@Transactional
public interface IFilterController
{
  /**
   * With this method a new Cms-Filter get persisted in the databes and return the new Filter.
   *
   * @param name      ist der Name des Filters.
   * @param filter    JSON-String der das Datenmodell darstellt
   * @param shared    gibt an ob das Filter für alle SCRUM-Master Sichtbar ist.
   * @param userKey   ist der UserKey des Besitzers des Filters.
   * @param userName  ist der Name des Besitzers (wird nur aus Gruenden der Effizienz uebergeben)
   * @param isProject ist eine Flag das aussagt ob es sich um einen Projekt-Filter handelt.
   * @param visible   ist eine Flag das bestimmt ob das Filter ausgewaehlt werden kann.
   * @return new filter.
   */
  net.renvalia.jira.planning.model.ao.Filter add(String name,
                                              String filter,
                                              Boolean shared,
                                              String userKey,
                                              String userName,
                                              boolean isProject,
                                              boolean visible);

  /**
   * With this method a Filter in the cms database will be changed and return the filter-object.
   * It has to set the filterId, name and values with filterId to change a filter.
   *
   * @param filterId
   * @param name
   * @param filter
   * @param userName
   * @return filter
   */
  public net.renvalia.jira.planning.model.ao.Filter change(int filterId, String name, String filter, String userName);

  /**
   * Adds a project id to the filter with the given id.
   *
   * @param filterId  is the FilterId.
   * @param projectId ist die ProjektID.
   */
  void addProjectIdToFilter(int filterId, String projectId);

  /**
   * Adds a resource id to the filter with the given id.
   *
   * @param filterId is the FilterId.
   * @param userKey  is the UserKey.
   */
  void addResourceIdToFilter(int filterId, String userKey);

  /**
   * Get a filter-object by the filterId.
   *
   * @param filterId FilterId (Internal).
   * @return filter-object.
   */
  public net.renvalia.jira.planning.model.ao.Filter getFilterById(int filterId);

  /**
   * Get a filter-object by the filter name and the flag projectFilter.
   *
   * @param name
   * @param isProject - if set null filter will be returned with given name and maybe null
   *                  otherwise condition will be extended with isProject or not.
   * @return filter-object.
   */
  public net.renvalia.jira.planning.model.ao.Filter getFilterByName(String name, Boolean isProject);

  /**
   * Check, if the filter-name exist. <br/>
   * This method do the same as getFilterByName, but more comfortably.
   *
   * @param name      FilterName.
   * @param isProject flag, if the filter an project-filter ist.
   * @return true if a filter alredy exist in the database, otherwise false.
   */
  public boolean checkFilterName(String name, Boolean isProject);

  /**
   * With this method load the associated filters for a master from the cms database. It defines people who not belongs to a scrum-master filters and filters which
   * shared with all masters.
   *
   * @param userKey UserKey.
   * @return FilterList.
   */
  public net.renvalia.jira.planning.model.ao.Filter[] getResourceFilterByResourceId(String userKey);

  /**
   * With this method load the associated filters for a master from our cms database as well as all project filters. It defines people who
   * not belongs to a scrum-master filters and filters which shared with all masters.
   *
   * @param userKey UserKey.
   * @return FilterList.
   */
  public net.renvalia.jira.planning.model.ao.Filter[] getResourceAndProjectFilterByResourceId(String userKey);


  /**
   * cleans the complete filter table. For debugging only.
   *
   * @return no. of filters deleted.
   */
  int resetAllFilters();

  /**
   * Cleans all filters, where userKey is the owner of the filter.
   *
   * @param userKey Userkey.
   * @return no. of deleted filters.
   */
  int resetFiltersForUser(String userKey);

  /**
   * Cleans all filters, where userKey is the userKey of the responsible user (very, very dangerous).
   *
   * @param userKey Userkey.
   * @return no. of deleted filters.
   */
  int resetFiltersForResourceId(String userKey);

  /**
   * Hat der Nutzer irgendeine Kapazität gepflegt? (für Filter im Capacity-Bereich)
   *
   * @param userKey Userkey
   * @return true wenn ein Wert gepflegt wurde für diesen Nutzer
   */
  boolean hasCapacity(String userKey);

  /**
   * Hat der Nutzer irgendeine Absence gepflegt? (für Filter im Absence-Bereich)
   *
   * @param userKey Userkey
   * @return true wenn ein Wert gepflegt wurde für diesen Nutzer
   */
  boolean hasAbsence(String userKey);

  /**
   * Hat der Nutzer ein Assignement für ein bestimmtes Projekt gepflegt?
   *
   * @param projectId  ProjectId
   * @param userKey    Userkey
   * @return true wenn für das Projekt  ein Assignement für diesen Nutzer vorhanden ist
   */
  boolean hasAssignement(String userKey, String projectId);

  /**
   * Hat der Nutzer mindestens ein Assignement gepflegt?
   *
   * @param userKey Userkey
   * @return true wenn für irgend ein Projekt  ein Assignement für diesen Nutzer vorhanden ist
   */
  boolean hasAssignement(String userKey);
}
