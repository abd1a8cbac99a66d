package app.coords;

/**
 * A map layer's attribution: the organization, its copyright URL and the
 * investigator's name, as edited in the layer dialog.
 */
public final class LayerAttribution {
    public String organization = "";
    public String copyrightUrl = "";
    public String investigator = "";
}
