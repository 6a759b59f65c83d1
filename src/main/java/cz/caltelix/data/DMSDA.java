/*
 * Maps an action's number, type and text from JSON, ignoring unknown keys.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSDA {
	public String action_no;
	public String action_type;
	public String action_txt;
}
