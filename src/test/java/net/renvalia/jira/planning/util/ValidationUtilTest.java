/*
 * Checks ValidationUtil's limits at their edges: hours per day from 0 to 24 and per week from 0 to
 * 168 pass with both bounds included, and filter contents pass up to 449 characters.
 */
package net.renvalia.jira.planning.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationUtilTest {

	@Test
	public void dayAndWeekLimitsIncludeTheirBounds() {
		assertTrue(ValidationUtil.validateWeekDay(0.0));
		assertTrue(ValidationUtil.validateWeekDay(24.0));
		assertFalse(ValidationUtil.validateWeekDay(24.5));
		assertFalse(ValidationUtil.validateWeekDay(-0.5));

		assertTrue(ValidationUtil.validateSingleWeekValue(0.0));
		assertTrue(ValidationUtil.validateSingleWeekValue(168.0));
		assertFalse(ValidationUtil.validateSingleWeekValue(168.5));
		assertFalse(ValidationUtil.validateSingleWeekValue(-1.0));
	}

	@Test
	public void filterContentsStayUnder450Characters() {
		StringBuilder ids = new StringBuilder();
		// 449 digits pass; the appended comma makes 450, which fails.
		while (ids.length() < 449) {
			ids.append('1');
		}
		assertTrue(ValidationUtil.validateFilterContents(ids.toString()));
		assertFalse(ValidationUtil.validateFilterContents(ids.append(',').toString()));
	}
}
