package app.coords;

/**
 * A map layer's attribution: the organization (label), its copyright URL (extra) and the
 * investigator's name (note), as edited in the layer dialog.
 */
public final class CoordinateConverter {
    public String label = "";
    public String extra = "";
    public String note = "";
}
