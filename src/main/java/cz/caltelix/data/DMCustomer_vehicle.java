/*
 * Jackson maps one vehicle record with owner, engine, transmission, colour, licence and validity
 * dates, dropping unknown JSON keys.
 */
package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMCustomer_vehicle {
    public Date ec_valid_until;
    public Date ti_valid_until;
    public String colour_code;
    public String colour_description;
    /**
     * Primitive int ids read an absent key or, under Jackson defaults, a JSON null as 0.
     */
    public int customer_id;
    public String customer_label;
    public String engine_code;
    public String engine_no;
    public int fuel_id;
    public Date license_date;
    public String license_tag;
    public Date my;
    /**
     * Boxed, so a missing or null odometer stays null rather than zero.
     */
    public Double odometer;
    public String planned_order_no;
    public String transmission_code;
    public Integer transmission_no;
    public String vehicle_caption;
    public String vehicle_description;
    public int vehicle_id;
    public String vehicle_type;
    public String vin;
    public String driver_name_surn;
    public String brand_id;
}
