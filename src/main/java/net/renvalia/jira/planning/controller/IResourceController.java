package net.renvalia.jira.planning.controller;

import com.atlassian.activeobjects.tx.Transactional;

import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.ProjectMapping;
import net.renvalia.jira.planning.model.ao.Resource;

/**
 * The UserController-Interface. Use for manage the users who are created in this cms for
 * assigning documents and projects.
 */
@Transactional
public interface IResourceController
{

  /**
   * Fuegt einen neuen User zum Cms hinzu
   *
   * @param mappedResourceId die Jira-User-ID
   */
  public Resource add(Long mappedResourceId);

  /***
   * gibt alle Nutzer zurück
   * @return komplette Liste
   */
  Resource[] getResources();

  /**
   * cleans the complete UserLib Table. For debugging only.
   *
   * @return number of elements deleted.
   */
  public int resetAllResources();

  /**
   * gets user-entry from the cms database with the id:
   *
   * @param resourceId
   *
   * @return Resource
   */
  public Resource getResourceById(int resourceId);

  /**
   * For given ResourceId (String which is the PK of the underlying concept Externalmodel) the Resource is returned
   *
   * @param userKey
   * @return Object of type UserLib
   */
  public Resource getResourceByResourceId(String userKey);

  /**
   * For given Jira user id the Resource is returned
   *
   * @param id Jira user id
   * @return Resource, or null
   */
  public Resource getResourceByMappedResourceId(Long id);

  /**
   * Given a Name retrieve the ResourceId. In this way the ResourceKeys can be pushed into the nextLayer along with the
   * scaffolding
   *
   * @param name
   * @return
   */
  public String getResourceKeyByName(String name);

  /**
   * Returns id of given name
   *
   * @param name
   * @return int id
   */
  public int getResourceIdByName(String name);

  /**
   * Assoziiert Projekte mit Ressourcen
   *
   * @param pm
   * @param resource
   */
  void associateProjectMappingToResource(ProjectMapping pm, Resource resource);

  /**
   * Assoziiert Projekte mit Ressourcen
   *
   * @param projectMappingId
   * @param resourceId
   */
  void associateProjectMappingToResource(int projectMappingId, int resourceId);

  /**
   * Entfernt Projekte von Ressourcen
   *
   * @param projectId
   * @param resourceId
   */
  void removeProjectAssociation(int projectId, int resourceId);

  /**
   * Setzt in einem Filter eine Flag-Wert das ein bestimmter Filter zu den eigenen Favoriten hinzugefuegt wird.
   *
   * @param filter   Filter.
   * @param resource Liste die aktualisiert werden soll.
   */
  void addFilterToFavorites(Filter filter, Resource resource);

  /**
   * Entfernt einen Filter aus Favoriten
   *
   * @param filter   Filter.
   * @param resource Liste die aktualisiert werden soll.
   */
  void removeFilterFromFavorites(Filter filter, Resource resource);


  /**
   * Gibt User zurück, die dem jira-user "ro" Nutzer zugeordnet sind. Kommt direkt aus der Datenbank
   *
   * @return
   */
  public Resource[] getPlannedResourceList();


  /**
   * Gives the resources reserved by a Capacity-Filter
   *
   *
   * @return
   */
  public Resource[] getCapacityResourceList();


  /**
   * Gives the resources reserved by an AbsenceFilter
   *
   *
   * @return
   */
  public Resource[] getAbsenceResourceList();
}
