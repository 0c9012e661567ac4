package net.renvalia.jira.planning.model;

/**
 * Query of the capacity change log's pickers; its content is not read.
 */
public class QueryCapacityLogModel {
}
