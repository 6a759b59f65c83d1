/*
 * Plain record that Jackson fills from JSON by matching keys to these snake_case fields, ignoring
 * any unknown keys.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMUser
{
    public String  brand_id;
    public int     department_id;
    public String  department_name;
    public String  name;
    public String  personal_id;
    public String  surname;
}
