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
   * @param mappedResourceId ist die Resource-ID des Besitzers des Filters.
   * @param resourceId       ist der UserKey des Besitzers des Filters.
   * @param filterName       ist der Name des Filters.
   * @param isProjectFilter  ist eine Flag das aussagt ob es sich um einen Projekt-Filter handelt.
   * @param resourceFilter   Komma-Liste der Resource-IDs.
   * @param projectFilter    Komma-Liste der ProjectMapping-IDs.
   * @return new filter.
   */
  net.renvalia.jira.planning.model.ao.Filter add(int mappedResourceId,
                                              String resourceId,
                                              String filterName,
                                              Boolean isProjectFilter,
                                              String resourceFilter,
                                              String projectFilter);

  /**
   * With this method a Filter in the cms database will be changed and return the filter-object.
   * It has to set the filterId, name and values with filterId to change a filter.
   *
   * @param filterId
   * @param resourceFilter
   * @param projectFilter
   * @return filter
   */
  public net.renvalia.jira.planning.model.ao.Filter change(int filterId, String resourceFilter, String projectFilter);

  /**
   * Renames the filter with the given id.
   *
   * @param filterId is the FilterId.
   * @param name     is the new name.
   */
  void changeFilterName(int filterId, String name);

  /**
   * Deletes the filter with the given id.
   *
   * @param id is the FilterId.
   */
  void removeFilterById(int id);

  /**
   * Adds a project id to the filter with the given id.
   *
   * @param filterId     is the FilterId.
   * @param projectToAdd ist die ProjectMapping-ID.
   */
  void addProjectIdToFilter(int filterId, Integer projectToAdd);

  /**
   * Adds a resource id to the filter with the given id.
   *
   * @param filterId      is the FilterId.
   * @param resourceToAdd is the Resource-ID.
   */
  void addResourceIdToFilter(int filterId, Integer resourceToAdd);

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
   * @param resourceId      Resource-ID of the owner.
   * @param filterName      FilterName.
   * @param isProjectFilter flag, if the filter an project-filter ist.
   * @return true if the owner has no filter of that name yet, otherwise false.
   */
  public boolean checkFilterName(int resourceId, String filterName, Boolean isProjectFilter);

  /**
   * With this method load the associated filters for a master from the cms database. It defines people who not belongs to a scrum-master filters and filters which
   * shared with all masters.
   *
   * @param mappedResourceId Resource-ID.
   * @return FilterList.
   */
  public net.renvalia.jira.planning.model.ao.Filter[] getResourceFilterByResourceId(int mappedResourceId);

  /**
   * With this method load the associated filters for a master from our cms database as well as all project filters. It defines people who
   * not belongs to a scrum-master filters and filters which shared with all masters.
   *
   * @param mappedResourceId Resource-ID.
   * @return FilterList.
   */
  public net.renvalia.jira.planning.model.ao.Filter[] getResourceAndProjectFilterByResourceId(int mappedResourceId);

  /**
   * The id of the user's temporary assignment filter, made when missing.
   *
   * @param mappedResourceId Resource-ID.
   * @return FilterId.
   */
  int getDefaultAssignmentFilterIdForUser(int mappedResourceId);

  /**
   * The id of the user's temporary resource filter, made when missing.
   *
   * @param mappedResourceId Resource-ID.
   * @return FilterId.
   */
  int getDefaultResourceFilterIdForUser(int mappedResourceId);


  /**
   * cleans the complete filter table. For debugging only.
   *
   * @return no. of filters deleted.
   */
  int resetAllFilters();

  /**
   * Cleans all filters, where userKey is the owner of the filter.
   *
   * @param mappedResourceId Resource-ID.
   * @return no. of deleted filters.
   */
  int resetFiltersForUser(int mappedResourceId);

  /**
   * Cleans all filters, where userKey is the userKey of the responsible user (very, very dangerous).
   *
   * @param mappedResourceId Resource-ID.
   * @return no. of deleted filters.
   */
  int resetFiltersForResourceId(int mappedResourceId);

  /**
   * Hat der Nutzer irgendeine Kapazität gepflegt? (für Filter im Capacity-Bereich)
   *
   * @param mappedResourceId Resource-ID
   * @return true wenn ein Wert gepflegt wurde für diesen Nutzer
   */
  boolean hasCapacity(int mappedResourceId);

  /**
   * Hat der Nutzer irgendeine Absence gepflegt? (für Filter im Absence-Bereich)
   *
   * @param mappedResourceId Resource-ID
   * @return true wenn ein Wert gepflegt wurde für diesen Nutzer
   */
  boolean hasAbsence(int mappedResourceId);

  /**
   * Hat der Nutzer ein Assignement für ein bestimmtes Projekt gepflegt?
   *
   * @param mappedResourceId Resource-ID
   * @param mappedProjectId  ProjectMapping-ID
   * @return true wenn für das Projekt  ein Assignement für diesen Nutzer vorhanden ist
   */
  boolean hasAssignement(int mappedResourceId, int mappedProjectId);

  /**
   * Hat das Projekt mindestens ein Assignement?
   *
   * @param mappedProjectId ProjectMapping-ID
   * @return true wenn für das Projekt irgend ein Assignement vorhanden ist
   */
  boolean hasAssignement(int mappedProjectId);
}
