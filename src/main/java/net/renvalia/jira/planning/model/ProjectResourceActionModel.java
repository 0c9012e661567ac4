package net.renvalia.jira.planning.model;

/**
 * An action on a project and resource of the assignment board; it is answered as posted.
 */
public class ProjectResourceActionModel {
}
