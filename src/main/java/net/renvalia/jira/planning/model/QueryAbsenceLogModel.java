package net.renvalia.jira.planning.model;

/**
 * Query of the absence change log's pickers; its content is not read.
 */
public class QueryAbsenceLogModel {
}
