/*
 * Adds translations to labels using a shared static map keyed by trimmed, lower-cased text;
 * nothing in this class adds entries to that map.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class LabelMapper {

    public static final HashMap<String, String> labels = new HashMap<>();

    public static String translateLabel(String label) {
        if (label == null) {
            return null;
        }
        String key = label.trim();
        key = key.toLowerCase();
        String result = labels.get(key);
        if (result == null) {
            return label;
        }
        // The original untrimmed label is kept and the match is appended: " Cat " with
        // "cat"→"gato" gives " Cat  (gato)". Labels with no match come back unchanged.
        label = label + " (" + result + ")";
        return label;
    }

    public static List<String> translateLabels(List<String> labels) {
        List<String> list = new ArrayList<>();
        // A null list gives an empty list; null elements stay null.
        if (labels != null) {
            for (String label : labels) {
                list.add(translateLabel(label));
            }
        }
        return list;
    }
}
