package gpx;

import android.content.Context;

import app.coord.CoordinateConverter;
import app.gnss.BaseStation;
import app.survey.SurveySettings;
import app.util.Converter;
import xmlutil.XmlUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The waypoints of one GPX file with the survey settings of its header. load reads a file written
 * by toXml: the gpx root declaring the b: extension prefix, the settings under metadata/extensions,
 * then one wpt per point.
 */
public final class WayPointList extends ArrayList<GpxWaypoint> {
    public static final String NAMESPACE = "http://www.topografix.com/GPX/1/1";
    public static final String EXTENSION_NAMESPACE = "urn:gnss-survey:gpx-extensions:1";

    public SurveySettings settings = new SurveySettings(this);
    public CoordinateConverter converter;

    public final SurveySettings getSettings() {
        return this.settings;
    }

    // Without append the list and its settings are replaced by the file's; a file that cannot be
    // read leaves the points read so far and gives false (a missing file reads as an empty one)
    public final boolean load(String path, boolean append) {
        if (!append) {
            clear();
            this.settings = new SurveySettings(this);
        }
        try (InputStream in = new FileInputStream(path)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList meta = root.getElementsByTagName("metadata");
            if (!append && meta.getLength() > 0) {
                readSettings((Element) meta.item(0));
            }
            NodeList nl = root.getElementsByTagName("wpt");
            for (int i = 0; i < nl.getLength(); i++) {
                GpxWaypoint wp = new GpxWaypoint();
                wp.parseElement((Element) nl.item(i));
                add(wp);
            }
        } catch (Exception e) {
            return !new java.io.File(path).exists();
        }
        return true;
    }

    private void readSettings(Element meta) {
        SurveySettings s = this.settings;
        s.session = XmlUtils.getText(meta, "b:session");
        s.workerName = XmlUtils.getText(meta, "b:workerName");
        s.surveyType = XmlUtils.getText(meta, "b:surveyType");
        s.startPointNumber = Converter.parseInt(XmlUtils.getText(meta, "b:surveyTypeIndex"));
        s.obsMethod = XmlUtils.getText(meta, "b:obsMethod");
        s.receiverModel = XmlUtils.getText(meta, "b:receiverModel");
        s.rcvName = XmlUtils.getText(meta, "b:rcvName");
        s.rcvSerial = XmlUtils.getText(meta, "b:rcvSerial");
        s.antType = XmlUtils.getText(meta, "b:antType");
        s.antNum = XmlUtils.getText(meta, "b:antNum");
        s.refPosNum = XmlUtils.getText(meta, "b:refPosNum");
        s.refPosName = XmlUtils.getText(meta, "b:refPosName");
        s.refRecvName = XmlUtils.getText(meta, "b:refRecvName");
        s.refRecvNum = XmlUtils.getText(meta, "b:refRecvNum");
        s.refAntNum = XmlUtils.getText(meta, "b:refAntNum");
        s.refAntName = XmlUtils.getText(meta, "b:refAntName");
        s.refInterval = Converter.parseFloat(XmlUtils.getText(meta, "b:refInterval"));
        s.refMinElevation = Converter.parseShort(XmlUtils.getText(meta, "b:refMinElevation"));
        s.refAntBottom = Converter.parseDouble(XmlUtils.getText(meta, "b:refAntBottom"));
        s.refAntConst = Converter.parseDouble(XmlUtils.getText(meta, "b:refAntConst"));
        // a header with a session or a receiver was filled in, so it is not seeded from the
        // preferences again; the blank header of a new file is
        s.headerFilled = !s.session.equals("") || !s.rcvName.equals("");
    }

    public final String toXml(Context context) {
        SurveySettings s = this.settings;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<gpx version=\"1.1\" creator=\"" + XmlUtils.escape(context.getPackageName()) + "\" xmlns=\"" + NAMESPACE
                + "\" xmlns:b=\"" + EXTENSION_NAMESPACE + "\">\r\n");
        sb.append("\t<metadata>\r\n\t\t<extensions>\r\n\t\t\t<b:surveySettings>\r\n");
        tag(sb, "b:session", s.session);
        tag(sb, "b:workerName", s.workerName);
        tag(sb, "b:surveyType", s.surveyType);
        tag(sb, "b:surveyTypeIndex", Integer.toString(s.startPointNumber));
        tag(sb, "b:obsMethod", s.obsMethod);
        tag(sb, "b:receiverModel", s.receiverModel);
        tag(sb, "b:rcvName", s.rcvName);
        tag(sb, "b:rcvSerial", s.rcvSerial);
        tag(sb, "b:antType", s.antType);
        tag(sb, "b:antNum", s.antNum);
        tag(sb, "b:refPosNum", s.refPosNum);
        tag(sb, "b:refPosName", s.refPosName);
        tag(sb, "b:refRecvName", s.refRecvName);
        tag(sb, "b:refRecvNum", s.refRecvNum);
        tag(sb, "b:refAntNum", s.refAntNum);
        tag(sb, "b:refAntName", s.refAntName);
        tag(sb, "b:refInterval", Float.toString(s.refInterval));
        tag(sb, "b:refMinElevation", Short.toString(s.refMinElevation));
        tag(sb, "b:refAntBottom", String.format(Locale.ROOT, "%.3f", s.refAntBottom));
        tag(sb, "b:refAntConst", String.format(Locale.ROOT, "%.3f", s.refAntConst));
        sb.append("\t\t\t</b:surveySettings>\r\n\t\t</extensions>\r\n\t</metadata>\r\n");
        for (GpxWaypoint wp : this) {
            // points read from the file write their base-station grid through the list's converter
            if (wp.converter == null) {
                wp.converter = this.converter;
            }
            sb.append("\t").append(wp.toGpxString("\t"));
        }
        sb.append("</gpx>\r\n");
        return sb.toString();
    }

    private static void tag(StringBuilder sb, String tag, String value) {
        sb.append("\t\t\t\t<" + tag + ">" + XmlUtils.escape(value) + "</" + tag + ">\r\n");
    }

    // True when every point with a base station has this one
    public final boolean isSameBase(BaseStation base) {
        for (GpxWaypoint wp : this) {
            if (wp.baseStation != null && !base.matches(wp.baseStation)) {
                return false;
            }
        }
        return true;
    }

    // The reference of a new point must be the base station of the points already in the list
    public final boolean applyReference(BaseStation reference) {
        return isSameBase(reference);
    }
}
