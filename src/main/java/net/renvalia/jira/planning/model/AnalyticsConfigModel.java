/*
 * Carries the analytics board's four colours, three thresholds and number format through JSON; the
 * thresholds are boxed Integers, so one stays null when a request leaves it out.
 */
package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Colours, difference thresholds and number format of the analytics board.
 */
@XmlRootElement
public class AnalyticsConfigModel {

	@XmlElement
	private String color0;
	@XmlElement
	private String color1;
	@XmlElement
	private String color2;
	@XmlElement
	private String color3;
	/**
	 * The analytics test sets threshold2 to 80 and color2 to #222222, and a week with logged hours
	 * 75 % over plan then takes color2; at threshold2 50 it took another colour.
	 */
	@XmlElement
	private Integer threshold0;
	@XmlElement
	private Integer threshold1;
	@XmlElement
	private Integer threshold2;
	/**
	 * A format pattern for hours: with "%.1f h" the analytics board shows 7 hours as "7.0 h", and
	 * with "%.2f" it shows 3 hours as "3.00".
	 */
	@XmlElement
	private String numberFormat;

	public String getColor0() {
		return color0;
	}

	public void setColor0(String color0) {
		this.color0 = color0;
	}

	public String getColor1() {
		return color1;
	}

	public void setColor1(String color1) {
		this.color1 = color1;
	}

	public String getColor2() {
		return color2;
	}

	public void setColor2(String color2) {
		this.color2 = color2;
	}

	public String getColor3() {
		return color3;
	}

	public void setColor3(String color3) {
		this.color3 = color3;
	}

	public Integer getThreshold0() {
		return threshold0;
	}

	public void setThreshold0(Integer threshold0) {
		this.threshold0 = threshold0;
	}

	public Integer getThreshold1() {
		return threshold1;
	}

	public void setThreshold1(Integer threshold1) {
		this.threshold1 = threshold1;
	}

	public Integer getThreshold2() {
		return threshold2;
	}

	public void setThreshold2(Integer threshold2) {
		this.threshold2 = threshold2;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(String numberFormat) {
		this.numberFormat = numberFormat;
	}
}
