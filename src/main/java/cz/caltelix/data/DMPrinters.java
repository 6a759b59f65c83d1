/*
 * Printer names plus a default one; the list starts empty rather than null.
 */
package cz.caltelix.data;

import java.util.ArrayList;
import java.util.List;

public class DMPrinters {
    public String default_printer;
    public List<String> printers = new ArrayList<>();
}
