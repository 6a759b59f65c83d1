/*
 * Maps one planned activity with its team, workshop and time units from JSON; an absent timeunits
 * reads as 0.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMPlannedActivities {
	public String planned_order_id;
	public String planned_activity;
	public String team_description;
	public String workshop_description;
	public int timeunits;
}
