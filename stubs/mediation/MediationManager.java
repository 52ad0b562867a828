// Stand-in for GroMore's (CSJ mediation) manager of a loaded ad, repackaged as
// mediation.MediationManager: the shown ad source's ecpm, the best ecpm, the waterfall load
// results and the bidding results, all from the ad's entry in the ad input.
package mediation;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationManager {
    private final JSONObject ad;

    public MediationManager(JSONObject ad) {
        this.ad = ad;
    }

    /** The ad source that won: ecpm, networkName, networkPlacementId and requestId of the ad's entry. */
    public MediationEcpm getShowEcpm() {
        if (!ad.has("ecpm")) return null;
        try {
            return new MediationEcpm(new JSONObject(ad, new String[] {"ecpm", "networkName", "networkPlacementId", "requestId"}));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public MediationEcpm getBestEcpm() {
        try {
            return ad.has("bestEcpm") ? new MediationEcpm(new JSONObject().put("ecpm", ad.optString("bestEcpm"))) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<MediationAdLoadInfo> getAdLoadInfo() {
        List<MediationAdLoadInfo> list = new ArrayList<>();
        JSONArray a = ad.optJSONArray("loadInfos");
        for (int i = 0; a != null && i < a.length(); i++) list.add(new MediationAdLoadInfo(a.optJSONObject(i)));
        return list;
    }

    public List<MediationEcpm> getMultiBiddingEcpm() {
        List<MediationEcpm> list = new ArrayList<>();
        JSONArray a = ad.optJSONArray("biddings");
        for (int i = 0; a != null && i < a.length(); i++) list.add(new MediationEcpm(a.optJSONObject(i)));
        return list;
    }
}
