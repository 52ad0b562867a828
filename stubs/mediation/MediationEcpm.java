// Stand-in for GroMore's (CSJ mediation) ecpm info of one ad source, repackaged as
// mediation.MediationEcpm. Its values come from the ad input (README "Ad input", "csj").
package mediation;

import org.json.JSONObject;

public class MediationEcpm {
    private final JSONObject in;

    public MediationEcpm(JSONObject in) {
        this.in = in;
    }

    private String get(String key) {
        return in.has(key) ? in.optString(key) : null;
    }

    public String getEcpm() {
        return get("ecpm");
    }

    public String getSdkName() {
        return get("networkName");
    }

    public String getSlotId() {
        return get("networkPlacementId");
    }

    public String getRequestId() {
        return get("requestId");
    }

    public String getErrorMsg() {
        JSONObject err = in.optJSONObject("loadError");
        return err != null ? err.optString("msg") : null;
    }

    @Override
    public String toString() {
        return in.toString();
    }
}
