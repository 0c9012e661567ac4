/*
 * Keeps a week of values in an integer-keyed map and a sum field holding the total of keys 1
 * through 7. The sum is recomputed when built from a map, on each setValueForKey and on each
 * getSum, so the serialized sum follows the map.
 */
package net.renvalia.jira.planning.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class WeekValueSection {

	@XmlElement
	private Double sum;
	@XmlElement
	private int effectiveAssignmentLevel;

	@XmlElement
	private Map<Integer, Double> values;

	/**
	 * Key 0 is filled too but never summed: with 8.0 at keys 1 to 7 and 4.0 at key 0 the sum is
	 * 56.0.
	 */
	public static WeekValueSection getInitializedInstance() {
		Map<Integer, Double> defaultPlanValues = new HashMap<Integer, Double>() {
			{
				put(1, new Double(0.0d));
				put(2, new Double(0.0d));
				put(3, new Double(0.0d));
				put(4, new Double(0.0d));
				put(5, new Double(0.0d));
				put(6, new Double(0.0d));
				put(7, new Double(0.0d));
				put(0, new Double(0.0d));
			}
		};
		return new WeekValueSection(defaultPlanValues);
	}

	public WeekValueSection() {
		values = new HashMap<>();
	}

	public WeekValueSection(Map<Integer, Double> values) {
		this.values = values;
		calculateSum();
	}

	public Double getSum() {
		sum = calculateSum();
		return sum;
	}

	private Double calculateSum() {
		// Fewer than seven entries give 0.0, as with the empty map from the no-arg constructor.
		if (values == null || values.size() < 7) {
			sum = new Double(0.0d);
			return sum;
		}
		Double retVal = new Double(0.0d);
		retVal += getValueForKey(1);
		retVal += getValueForKey(2);
		retVal += getValueForKey(3);
		retVal += getValueForKey(4);
		retVal += getValueForKey(5);
		retVal += getValueForKey(6);
		retVal += getValueForKey(7);
		sum = retVal;
		return sum;
	}

	/**
	 * Returns the live map; changes made through it reach the sum field only at the next getSum or
	 * setValueForKey.
	 */
	public Map<Integer, Double> getValues() {
		return values;
	}

	public Double getValueForKey(int key) {
		return values.get(key);
	}

	public void setValueForKey(Integer key, Double value) {
		values.put(key, value);
		calculateSum();
	}

}
