-- Stand-in Jira (stubs/): Jira's own data that the plugin reads, loaded on the first start.
-- A file named by -Djira.sql=FILE[,FILE] runs after it, on that start, to add more.
CREATE TABLE app_user (id BIGINT PRIMARY KEY, user_key VARCHAR(255) UNIQUE NOT NULL, user_name VARCHAR(255) UNIQUE NOT NULL,
  display_name VARCHAR(255), active BOOLEAN NOT NULL, locale VARCHAR(20), sys_admin BOOLEAN NOT NULL);
CREATE TABLE membership (user_name VARCHAR(255) NOT NULL, group_name VARCHAR(255) NOT NULL);
CREATE TABLE project (id BIGINT PRIMARY KEY, pkey VARCHAR(255) UNIQUE NOT NULL, pname VARCHAR(255) NOT NULL);
CREATE TABLE project_assignable (project_id BIGINT NOT NULL, user_name VARCHAR(255) NOT NULL);
CREATE TABLE jiraissue (id BIGINT PRIMARY KEY, project BIGINT NOT NULL);
CREATE TABLE worklog (id BIGINT PRIMARY KEY, issueid BIGINT NOT NULL, author VARCHAR(255), startdate TIMESTAMP, timeworked BIGINT);

-- anna's week starts on Monday (de_DE), admin's and bob's on Sunday (en_US); carl is inactive
INSERT INTO app_user VALUES
  (10000, 'admin', 'admin', 'Ada Admin', TRUE, 'en_US', TRUE),
  (10100, 'JIRAUSER10100', 'anna', 'Anna Albers', TRUE, 'de_DE', FALSE),
  (10101, 'JIRAUSER10101', 'bob', 'Bob Brown', TRUE, 'en_US', FALSE),
  (10102, 'JIRAUSER10102', 'carl', 'Carl Clark', FALSE, 'en_US', FALSE);
INSERT INTO membership VALUES
  ('admin', 'jira-administrators'), ('admin', 'jira-users'),
  ('anna', 'jira-users'), ('anna', 'jira-developers'),
  ('bob', 'jira-software-users'), ('carl', 'jira-users');
INSERT INTO project VALUES (10000, 'APOLLO', 'Apollo'), (10001, 'BOREAS', 'Boreas');
INSERT INTO project_assignable VALUES (10000, 'anna'), (10000, 'bob'), (10000, 'carl'), (10001, 'bob');
INSERT INTO jiraissue VALUES (20000, 10000), (20001, 10000), (20002, 10001);
-- worklogs in the current and the last week (Monday-based, as the plugin's worklog query counts)
INSERT INTO worklog VALUES
  (30000, 20000, 'JIRAUSER10100', date_trunc('week', now()) + INTERVAL '1 day 9 hours', 3 * 3600),
  (30001, 20001, 'JIRAUSER10100', date_trunc('week', now()) + INTERVAL '2 days 10 hours', 5400),
  (30002, 20002, 'JIRAUSER10101', date_trunc('week', now()) + INTERVAL '9 hours', 2 * 3600),
  (30003, 20000, 'JIRAUSER10101', date_trunc('week', now()) - INTERVAL '5 days', 4 * 3600),
  (30004, 20000, 'JIRAUSER10100', date_trunc('week', now()) - INTERVAL '3 days', 6 * 3600);
