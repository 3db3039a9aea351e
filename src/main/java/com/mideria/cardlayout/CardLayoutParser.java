/*
 * Parses an XML string with SAX and turns each cardLayout element into a LayoutEntry appended to
 * the caller's list. The private handler rebuilds the text of every cardLayout element, with its
 * tags, escaped attribute values and escaped text, while separately capturing the text of its Name
 * and Description children. When the element closes, the rebuilt XML goes to
 * CardConverter.makeCard and the entry is added. Parse errors are only logged, so entries
 * completed before a failure stay in the list.
 */
package com.mideria.cardlayout;

import android.support.annotation.NonNull;
import android.util.Log;

import com.mideria.card.Card2;
import com.mideria.card.CardConverter;
import com.mideria.util.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CardLayoutParser {
    @NonNull
    private final List<LayoutEntry> layouts;

    /**
     * The list is kept by reference and only appended to; parse never clears it, so repeated calls
     * accumulate entries.
     */
    public CardLayoutParser(@NonNull List<LayoutEntry> layouts) {
        this.layouts = layouts;
    }

    private static String escapeXml(String value) {
        // The ampersand must be replaced first, or the entities added by later replacements would
        // be escaped again; for example a<b becomes a&lt;b, not a&amp;lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void parse(String xml) {
        try {
            // Null or blank input is skipped, leaving the list unchanged.
            if (!StringUtils2.isBlank(xml)) {
                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                LayoutHandler handler = new LayoutHandler();
                byte[] xmlBytes = xml.getBytes("UTF-8");
                sp.parse(new ByteArrayInputStream(xmlBytes), handler);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.wtf("CardLayoutParser", e);
        }
    }

    /**
     * Handler state: rawXml is non-null only while inside a cardLayout element, text only while
     * inside Name or Description, and pendingText holds character data not yet written to rawXml.
     */
    private class LayoutHandler extends DefaultHandler {
        private LayoutEntry layout;
        private StringBuilder rawXml;
        private StringBuilder text;
        private final StringBuilder pendingText = new StringBuilder();

        private void flushText() {
            // Character data is trimmed before it is written, so whitespace between tags is
            // dropped; for example "  Hi " is written as Hi.
            rawXml.append(escapeXml(pendingText.toString().trim()));
            pendingText.setLength(0);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // using the presence of element name or qualified name is not very robust and
            // does not respect xml namespaces.

            switch(qName) {
                case "cardLayout":
                    rawXml = new StringBuilder();
                    layout = new LayoutEntry();
                    break;

                case "Name":
                case "Description":
                    text = new StringBuilder();
                    break;
            }

            // Because the cardLayout case above has just created rawXml, the cardLayout start tag
            // itself becomes the first tag of the rebuilt XML; flushing first keeps any preceding
            // text ahead of the new tag.
            if(rawXml != null) {
                flushText();
                rawXml.append("<").append(String.format("%s", qName));
                for(int i = 0; i < attributes.getLength(); i++){
                    rawXml.append(" ").append(attributes.getQName(i)).append("=").append("\"").append(escapeXml(attributes.getValue(i))).append("\"");
                }
                rawXml.append(">");
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            if(rawXml != null) {
                pendingText.append(ch, start, length);
            }

            if(text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The closing tag is written before the switch below clears rawXml, so the rebuilt XML
            // also ends with the closing cardLayout tag.
            if(rawXml != null) {
                flushText();
                rawXml.append(String.format("</%s>", qName));
            }

            switch(qName) {
                case "Name":
                    layout.name = text.toString();
                    text = null;
                    break;

                case "Description":
                    layout.description = text.toString();
                    text = null;
                    break;

                case "cardLayout":
                    layout.card = CardConverter.makeCard(rawXml.toString(), 536, 846);
                    layouts.add(layout);
                    // Clearing layout and rawXml stops capture until the next cardLayout start
                    // tag.
                    layout = null;
                    rawXml = null;
                    break;

            }
        }
    }

    public class LayoutEntry {
        public String name;
        public String description;
        public Card2 card;
    }
}
