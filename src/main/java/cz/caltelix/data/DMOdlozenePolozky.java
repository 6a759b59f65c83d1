/*
 * Maps a demand description with its sell price, held as text, from JSON.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMOdlozenePolozky {
    public String demand_description;
    public String sell_price;
}
