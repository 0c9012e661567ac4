package net.renvalia.jira.planning.model;

/**
 * Query of the assignment change log's pickers; its content is not read.
 */
public class QueryAssignmentLogModel {
}
