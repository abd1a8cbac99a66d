/*
 * Keeps the map layers as a list of LayerSource read from the <layer> elements of an XML file or a
 * bundled asset, and writes them back in the same element layout. loadFile and save(path) record
 * the path that the no-argument save() later writes to, while loadAsset leaves that path as it
 * was. Parsing appends to whatever the list already holds.
 */
package app.survey;

import android.content.Context;

import app.util.Converter;
import gpx.LayerSource;
import xmlutil.XmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The map layer list, read from and written to an XML file of <layer> elements (or read from a
 * bundled asset). save() writes back to the file last loaded or saved.
 */
public final class LayerList extends ArrayList<LayerSource> {
    /**
     * Target of save(); null until loadFile or save(path) succeeds.
     */
    public String filePath;

    public LayerList(int capacity) {
        super(capacity);
    }

    public final void clearSelection() {
        for (LayerSource layer : this) {
            layer.setSelected(false);
        }
    }

    public final void loadFile(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            parse(in);
        }
        // Set only after parsing returns, so a file that fails to parse throws and keeps the
        // earlier path.
        this.filePath = path;
    }

    /**
     * Does not touch filePath, so a later save() still writes to the last file loaded or saved, or
     * to nothing.
     */
    public final void loadAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            parse(in);
        }
    }

    /**
     * Each <layer> element anywhere below the root, in document order, becomes a new LayerSource
     * added to the end; existing entries are not cleared first.
     */
    private void parse(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        NodeList nl = root.getElementsByTagName("layer");
        for (int i = 0; i < nl.getLength(); i++) {
            LayerSource layer = new LayerSource();
            layer.parseElement((Element) nl.item(i));
            add(layer);
        }
    }

    /**
     * Does nothing without a recorded path; an IOException from the write is dropped here.
     */
    public final void save() {
        if (this.filePath != null) {
            try {
                save(this.filePath);
            } catch (IOException e) {
            }
        }
    }

    public final void save(String path) throws IOException {
        // Text fields pass through XmlUtils.escape, while id, flags and zoom limits are written as
        // plain values.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<layers>\n");
        for (LayerSource layer : this) {
            sb.append("\t<layer>\n");
            sb.append("\t\t<id>").append(layer.id).append("</id>\n");
            sb.append("\t\t<name>").append(XmlUtils.escape(layer.name)).append("</name>\n");
            sb.append("\t\t<url>").append(XmlUtils.escape(layer.url)).append("</url>\n");
            sb.append("\t\t<extension>").append(XmlUtils.escape(layer.extension)).append("</extension>\n");
            sb.append("\t\t<organization>").append(XmlUtils.escape(layer.attribution.organization)).append("</organization>\n");
            sb.append("\t\t<copyrightUrl>").append(XmlUtils.escape(layer.attribution.copyrightUrl)).append("</copyrightUrl>\n");
            sb.append("\t\t<investigator>").append(XmlUtils.escape(layer.attribution.investigator)).append("</investigator>\n");
            sb.append("\t\t<flags>").append(layer.flags).append("</flags>\n");
            sb.append("\t\t<minZoom>").append(layer.minZoom).append("</minZoom>\n");
            sb.append("\t\t<maxZoom>").append(layer.maxZoom).append("</maxZoom>\n");
            sb.append("\t</layer>\n");
        }
        sb.append("</layers>\n");
        Converter.writeFile(path, sb.toString());
        // Recorded only once the write returns, so a failed write keeps the previous path.
        this.filePath = path;
    }
}
