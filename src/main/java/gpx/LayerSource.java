package gpx;

import app.coords.LayerAttribution;
import app.util.Converter;
import xmlbase.GpxElementBase;

import org.w3c.dom.Element;

/**
 * One map layer of the layer list: a tile URL template with its file extension, attribution,
 * zoom range and the visible/selected flags. Ids 1-99 are the bundled, read-only layers.
 */
public final class LayerSource extends GpxElementBase {
    public long id;
    public String name = "";
    public String url = "";
    public String extension = "";
    public LayerAttribution attribution = new LayerAttribution();
    public int minZoom;
    public int maxZoom;

    @Override
    public final void parseElement(Element layer) {
        this.id = (long) Converter.parseDouble(getChildText(layer, "id"));
        this.name = getChildText(layer, "name");
        this.url = getChildText(layer, "url");
        this.extension = getChildText(layer, "extension");
        this.attribution.organization = getChildText(layer, "organization");
        this.attribution.copyrightUrl = getChildText(layer, "copyrightUrl");
        this.attribution.investigator = getChildText(layer, "investigator");
        this.flags = Converter.parseInt(getChildText(layer, "flags"));
        this.minZoom = Converter.parseInt(getChildText(layer, "minZoom"));
        this.maxZoom = Converter.parseInt(getChildText(layer, "maxZoom"));
    }
}
