/*
 * Jackson maps one described value with its sort index; unknown JSON keys are ignored.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMCustomerInfo {
    public String description;
    public String sort_idx;
    public String value;
}
