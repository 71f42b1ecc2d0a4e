/*
 * Links UI nodes to help topic ids and opens the shared help window at the topic for a node. It
 * also reads the HTML help file for its headings, its marks and text search. setHelpId fills a
 * static map, and getHelpId walks up the parents until it finds a node with an id. installHelp
 * binds F1 to showContextSensitiveHelp, which shows the help stage and scrolls to that id. The
 * file methods parse the help file as windows-1250 with Jsoup, and searchText wraps hits in mark
 * tags through markTextInHTML and numbers them.
 */
package hu.zensafen.keaesz.standalone.utils;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.view.help.HelpStage;
import hu.zensafen.keaesz.standalone.view.settings.SettingsTabPane;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HelpUtils.class);
    /**
     * Holds one id per node for the whole application; a later setHelpId for the same node
     * replaces the earlier id.
     */
    private static final Map<Node, String> helpMap = new HashMap<>();

    public static void setHelpId(Node node, String id) {
        if (helpMap.keySet().contains(node)) {
            helpMap.remove(node);
        }
        helpMap.put(node, id);
    }

    /**
     * Returns the id of the node or of its nearest ancestor that has one, or null if no node on
     * the way up has one. A tab pane is looked up by its selected tab's content instead (for a
     * SettingsTabPane, the center of that BorderPane), so a tab must be selected; the walk still
     * goes on from the pane's own parent. An id ending in "_" gets "exp" in expert mode and "sim"
     * otherwise, so "settings_" becomes "settings_exp".
     */
    public static String getHelpId(Node node) {
        if (node != null) {
            Node parent = node.getParent();
            if (node instanceof SettingsTabPane) {
                node = ((SettingsTabPane) node).getSelectionModel().getSelectedItem().getContent();
                node = ((BorderPane) node).getCenter();
            } else if (node instanceof TabPane) {
                node = ((TabPane) node).getSelectionModel().getSelectedItem().getContent();
            }
            // A parent's result already carries its suffix, so it no longer ends in "_" and is not
            // suffixed a second time here.
            String value = helpMap.get(node) != null ? helpMap.get(node) : getHelpId(parent);
            if (null != value && value.endsWith("_")) {
                value = VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode() ? value.concat("exp") : value.concat("sim");
            }
            return value;
        }
        return null;
    }

    public static void installHelp(Scene scene) {
        // F1 shows help for whichever node has focus, and Enter fires a focused button; both keys
        // are consumed so the event goes no further.
        scene.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.F1) {
                showContextSensitiveHelp(scene.getFocusOwner());
                keyEvent.consume();
            } else if (keyEvent.getCode() == KeyCode.ENTER && scene.getFocusOwner() instanceof Button) {
                ((Button) scene.getFocusOwner()).fire();
                keyEvent.consume();
            }
        });
    }

    /**
     * Only F1 is bound, and help is shown for this node rather than for the focused one.
     */
    public static void installHelp(Node node) {
        node.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.F1) {
                showContextSensitiveHelp(node);
                keyEvent.consume();
            }
        });
    }

    public static void showContextSensitiveHelp(Node node) {
        // The stage is created once and kept in VELTAVO.helpStage, so later calls reuse the same
        // window; it is shown before scrolling to the resolved id.
        if (VELTAVO.helpStage == null) {
            VELTAVO.helpStage = new HelpStage();
        }
        VELTAVO.helpStage.show();
        VELTAVO.helpStage.getContentBrowser().scrollTo(HelpUtils.getHelpId(node));
    }

    /**
     * Maps numbered h1 to h3 heading texts to anchor names, with all h1 first, then h2, then h3,
     * not in page order. A heading counts when it starts with one digit, dots, an optional number
     * part and whitespace, as in "1. Intro" or "2.1.3 Colours". On a parse error the failure is
     * logged and an empty map is returned.
     */
    public static Map<String, String> listHeaders(File file) {
        Map<String, String> map = new LinkedHashMap<>();
        boolean idMode = false;
        try {
            Document doc = Jsoup.parse(file, "windows-1250");
            Elements headers = doc.getElementsByTag("h1");
            headers.addAll(doc.getElementsByTag("h2"));
            headers.addAll(doc.getElementsByTag("h3"));
            String anchor;
            for (Element e : headers) {
                String s = e.text().replace("\u00a0", "").trim();
                if (s.matches("^[0-9]\\.+([0-9]+)?(\\.[0-9]+)?\\s.*")) { //regex match headers only
                    if (idMode) {
                        map.put(s, e.attr("id")); //save header text and id
                    } else {
                        anchor = "";
                        // The entry is rewritten for each link, so a heading keeps the name of the
                        // last link not starting with "_", or "" if none qualifies; a heading
                        // without links gets no entry.
                        Elements anchors = e.getElementsByTag("a");
                        for (Element a : anchors) {
                            if (!(a.attr("name").startsWith("_"))) //look for a name starting without "_" character
                                anchor = a.attr("name");
                            map.put(s, anchor); //save header text and anchor name
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            LOGGER.error("Parsing error", ex);
        }
        return map;
    }

    public static List<String> getMarkIDs(File file) {
        List<String> ids = new ArrayList<>();
        try {
            Document doc = Jsoup.parse(file, "windows-1250");
            Elements marks = doc.getElementsByTag("mark");
            for (Element e : marks) { //handle <mark id="ID"> tags
                ids.add(e.id());
            }
        } catch (IOException ex) {
            LOGGER.error("Parsing error", ex);
        }
        return ids;
    }

    /**
     * Returns the whole page with hits in h1, h2, h3 and p elements wrapped in mark tags, numbered
     * searchResult_1, searchResult_2 and so on in page order. The result is null when nothing got
     * marked and "" when the file cannot be read.
     */
    public static String searchText(File file, String text, String baseUrl) {
        String response = "";
        try {
            Document doc = Jsoup.parse(file, "windows-1250", baseUrl);
            Elements elements = doc.getElementsByTag("h1");
            elements.addAll(doc.getElementsByTag("h2"));
            elements.addAll(doc.getElementsByTag("h3"));
            elements.addAll(doc.getElementsByTag("p"));
            for (Element e : elements) {
                // Accents are dropped by splitting each letter into base letter and combining mark
                // and deleting all non-ASCII characters, so "Beállítás" becomes "Beallitas" before
                // the lowercase compare.
                String normalizedText = Normalizer.normalize(e.text(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                String normalizedSearchText = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                if (normalizedText.toLowerCase().contains(normalizedSearchText.toLowerCase())) {
                    String newHTML = markTextInHTML(e.html(), text);
                    e.html(newHTML);
                }
            }
            response = doc.html();
            response = response.replace("src=\"VELTAVO_elemei", "src=\"" + baseUrl + "VELTAVO_elemei");
            // Mark tags that came out escaped as text are turned back into markup, so the re-parse
            // below sees them as elements to number.
            response = response.replace("&lt;mark&gt;", "<mark>");
            response = response.replace("&lt;/mark&gt;", "</mark>");
            Document docWithMarks = Jsoup.parse(response);
            int counter = 0;
            for (Element e : docWithMarks.getElementsByTag("mark")) {
                e.attr("id", "searchResult_" + ++counter);
            }
            response = docWithMarks.html();
            if (counter == 0)
                response = null;
        } catch (IOException ex) {
            LOGGER.error("Parsing error", ex);
        }
        return response;
    }

    /**
     * Null html or null text returns html unchanged. Each search character is escaped if it is
     * special in a regex, Hungarian vowels are widened to their accent class, and tags are allowed
     * between characters, so "él" becomes "[eé](<[^>]*>)*l".
     */
    private static String markTextInHTML(String html, String text) {
        String response = html;
        if (html != null && text != null) {
            // Inserted between every pair of characters so a word split by inline tags still
            // matches; each tag ends at its first '>', so no text between tags is taken.
            String addPattern = "(<[^>]*>)*";
            String patternText = "";
            for (int i = 0; i < text.length(); i++) {
                String character = text.substring(i, i + 1);
                String escapedCharacter = character.replaceAll("[\\<\\(\\[\\{\\\\\\^\\-\\=\\$\\!\\|\\]\\}\\)\u200c\u200b\\?\\*\\+\\.\\>]", "\\\\$0");
                if ("a".equals(escapedCharacter) || "\u00E1".equals(escapedCharacter)) escapedCharacter = "[a\u00E1]";
                if ("e".equals(escapedCharacter) || "\u00E9".equals(escapedCharacter)) escapedCharacter = "[e\u00E9]";
                if ("i".equals(escapedCharacter) || "\u00ED".equals(escapedCharacter)) escapedCharacter = "[i\u00ED]";
                // Any of o, ó, ö, ő in the search matches all four, and the same for u; only
                // lowercase inputs are mapped, while CASE_INSENSITIVE with UNICODE_CASE handles
                // case, accented letters included.
                if ("o".equals(escapedCharacter) || "\u00F3".equals(escapedCharacter) || "\u00F6".equals(escapedCharacter) || "\u0151".equals(escapedCharacter)) escapedCharacter = "[o\u00F3\u00F6\u0151]";
                if ("u".equals(escapedCharacter) || "\u00FA".equals(escapedCharacter) || "\u00FC".equals(escapedCharacter) || "\u0171".equals(escapedCharacter)) escapedCharacter = "[u\u00FA\u00FC\u0171]";
                patternText = patternText + escapedCharacter;
                if (i + 1 != text.length())
                    patternText = patternText + addPattern;
            }
            Pattern pattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(html);
            // Matches are found in the unchanged html but spliced into response, which grows by 13
            // characters per mark ("<mark>" is 6 plus "</mark>" 7). So a match at 40 in html,
            // after one earlier insertion, goes in at 53.
            int shift = 0;
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String matcherGroup = matcher.group();
                // Matches spanning an image tag, or starting inside tag markup (a tag name, an
                // attribute or a link address), are left unmarked.
                if (matcherGroup.toLowerCase().contains("<img") || html.lastIndexOf('<', start) > html.lastIndexOf('>', start)){
                    continue;
                }
                response = response.substring(0, start + shift) + "<mark>" + matcherGroup + "</mark>" + response.substring(end + shift);
                shift += 13;
            }
        }
        return response;
    }
}
