// Stand-in: org.json's XML class. Android's org.json has no XML, and org.json's own jar needs
// members Android's JSONObject and JSONTokener lack. toJSONObject reads the document with Android's
// XmlPullParser and builds org.json objects as org.json's XML does: an element is a key holding its
// attributes and child elements (repeated names gather into a JSONArray) and its text under
// "content", or its text alone when it has neither. Values stay text.
package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public final class XML {
    private XML() {
    }

    public static JSONObject toJSONObject(String xml) throws JSONException {
        JSONObject document = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) document.accumulate(parser.getName(), element(parser));
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
        return document;
    }

    private static Object element(XmlPullParser parser) throws Exception {
        JSONObject element = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.accumulate(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) element.accumulate(parser.getName(), element(parser));
            else if (event == XmlPullParser.TEXT) text.append(parser.getText());
            else if (event == XmlPullParser.END_DOCUMENT) throw new JSONException("Unclosed tag");
        }
        String content = text.toString().trim();
        if (element.length() == 0) return content;
        if (!content.isEmpty()) element.accumulate("content", content);
        return element;
    }
}
