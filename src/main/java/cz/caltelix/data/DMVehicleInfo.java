/*
 * Jackson-bound row of vehicle info: a description, its value and a sort index kept as text.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMVehicleInfo
{
    public String description;
    public String sort_idx;
    public String value;
}
