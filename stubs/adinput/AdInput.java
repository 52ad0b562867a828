// Shared input of the ad SDK stand-ins (CSJ/GroMore, Kuaishou, Baidu, GDT, AnyThink): the ads
// that they serve come from a JSON file named by the setting magic.ad.input (a Java system
// property, or the environment variable MAGIC_AD_INPUT), never from values in the stand-ins.
// The format is in the README ("Ad input"): a network key, then a code id (or "*" for any),
// then the ad's fields.
package adinput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdInput {
    public static final String SETTING = "magic.ad.input";

    private AdInput() {}

    /** The whole input, read anew on each call so that a run may change it; empty when unset. */
    public static JSONObject all() {
        String path = System.getProperty(SETTING);
        if (path == null || path.isEmpty()) path = System.getenv("MAGIC_AD_INPUT");
        if (path == null || path.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("ad input " + path + ": " + e.getMessage(), e);
        }
    }

    /** The network's section, e.g. "csj", "ks", "baidu", "gdt", "anythink"; empty when absent. */
    public static JSONObject network(String network) {
        JSONObject n = all().optJSONObject(network);
        return n != null ? n : new JSONObject();
    }

    /** The ad that a load for this code id serves: its own entry, else "*", else null (no fill). */
    public static JSONObject ad(String network, String codeId) {
        JSONObject n = network(network);
        JSONObject ad = codeId != null ? n.optJSONObject(codeId) : null;
        return ad != null ? ad : n.optJSONObject("*");
    }
}
