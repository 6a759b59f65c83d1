package cz.caltelix.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a vehicle's history. The text fields are named by the tags of
 * GrdColumnsSettings.getVozidloHistoryCS; personal_id_color colours the row's first cell.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMVehicleHistory {
    public boolean brief_history;
    public String history_type_txt;
    public String history_description;
    public String item_no;
    public String personal_tag;
    public String personal_id_color;
}
