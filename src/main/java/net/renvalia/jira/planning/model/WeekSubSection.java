/*
 * Holds a week's values keyed by integer and keeps their sum in step with them. The constructor
 * and addWeekValueSection each recompute sum over every value in the map. overallSum, restSum and
 * effectiveAssignmentLevel are filled from outside and are never derived here.
 */
package net.renvalia.jira.planning.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class WeekSubSection
{
    @XmlElement
	private int title;
    @XmlElement
	private Double sum;
    @XmlElement
    private int effectiveAssignmentLevel;
    @XmlElement
    private Double overallSum;
    @XmlElement
    private Double restSum;
    @XmlElement
	private Map<Integer, Double> sectionValues;
	
	private WeekSubSection(){
	    
	}
	
	public WeekSubSection(int title, Map<Integer, Double> sectionValues){
		this.title = title;
		this.sectionValues = sectionValues;
		sum = calculateSum();
	} 
	
	public Map<Integer, Double> getSectionValues()
	{
	    if (sectionValues==null)
	    {
	        sectionValues = new HashMap<Integer, Double>();
	    }
	    
		return sectionValues;
	}
	
	/**
	 * A map put replaces the value of an existing key, so the sum is rebuilt from scratch. For
	 * example, {1: 2.0, 2: 3.5} sums to 5.5, and adding key 1 with 4.0 gives 7.5. Values put
	 * straight into the map returned by getSectionValues do not update sum.
	 */
	public void addWeekValueSection(Integer title, Double weekValue)
	{ 
		sectionValues.put(title, weekValue); 
		sum = calculateSum();
	}

	public Double getSum()
	{
		return sum;
	}

	/**
	 * Starts at 0.0, so an empty map yields a sum of 0.0.
	 */
	private Double calculateSum()
	{
		Double retval = 0.0;
		
		Iterator<Double> iterator = sectionValues.values().iterator();
		while (iterator.hasNext())
		{
			retval+=iterator.next();
		}
		
		return retval;
	}

    /**
     * @return the overallSum
     */
    public Double getOverallSum()
    {
        return overallSum;
    }

    /**
     * @param overallSum the overallSum to set
     */
    public void setOverallSum(Double overallSum)
    {
        this.overallSum = overallSum;
    }

    /**
     * @return the effectiveAssignmentLevel
     */
    public int getEffectiveAssignmentLevel()
    {
        return effectiveAssignmentLevel;
    }

    /**
     * @param effectiveAssignmentLevel the effectiveAssignmentLevel to set
     */
    public void setEffectiveAssignmentLevel(int effectiveAssignmentLevel)
    {
        this.effectiveAssignmentLevel = effectiveAssignmentLevel;
    }

    public Double getRestSum()
    {
        return restSum;
    }

    public void setRestSum(Double restSum)
    {
        this.restSum = restSum;
    }
}
