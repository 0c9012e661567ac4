/*
 * Upgrades the Active Objects model to version 1. It first migrates the three value tables so
 * their new columns exist. It then fills calendar week, day of year and year from each row's
 * stored date.
 */
package net.renvalia.jira.planning.model.ao.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.Calendar;
import java.util.Date;

import net.renvalia.jira.planning.model.ao.AbsenceValue;
import net.renvalia.jira.planning.model.ao.CapacityValue;
import net.renvalia.jira.planning.model.ao.PlanValue;

public class Version1UpgradeTask implements ActiveObjectsUpgradeTask {

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("1");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		// ADD NEW ENTITY COLUMNS DUE TO NEW MODEL
		ao.migrate(CapacityValue.class, AbsenceValue.class, PlanValue.class);
		// Calendar counts days of the year from 1, so a 0 marks a row not yet filled, and a rerun
		// skips rows already done.
		for (CapacityValue capa : ao.find(CapacityValue.class)) {
			if (capa.getDayOfYear() == 0) {
				Date capacityDate = capa.getCapacityDate();
				// Default time zone and locale set week numbering, so 31 December can fall in week
				// 1.
				Calendar cal = Calendar.getInstance();
				cal.setTime(capacityDate);
				capa.setCalendarWeek(cal.get(Calendar.WEEK_OF_YEAR));
				capa.setDayOfYear(cal.get(Calendar.DAY_OF_YEAR));
				capa.setYear(cal.get(Calendar.YEAR));
				// Without save the setters only change the in-memory entity.
				capa.save();
			}
		}
		for (AbsenceValue absence : ao.find(AbsenceValue.class)) {
			if (absence.getDayOfYear() == 0) {
				Date capacityDate = absence.getCapacityDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(capacityDate);
				absence.setCalendarWeek(cal.get(Calendar.WEEK_OF_YEAR));
				absence.setDayOfYear(cal.get(Calendar.DAY_OF_YEAR));
				absence.setYear(cal.get(Calendar.YEAR));
				absence.save();
			}
		}
		for (PlanValue plan : ao.find(PlanValue.class)) {
			if (plan.getDayOfYear() == 0) {
				Date capacityDate = plan.getCapacityDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(capacityDate);
				plan.setCalendarWeek(cal.get(Calendar.WEEK_OF_YEAR));
				plan.setDayOfYear(cal.get(Calendar.DAY_OF_YEAR));
				plan.setYear(cal.get(Calendar.YEAR));
				plan.save();
			}
		}
	}

}
