// Stand-in for GroMore's (CSJ mediation) load result of one waterfall ad source, repackaged as
// mediation.MediationAdLoadInfo. Its values come from the ad input (README "Ad input", "csj").
package mediation;

import org.json.JSONObject;

public class MediationAdLoadInfo {
    private final JSONObject in;
    private final JSONObject err;

    public MediationAdLoadInfo(JSONObject in) {
        this.in = in;
        JSONObject e = in.optJSONObject("loadError");
        this.err = e != null ? e : new JSONObject();
    }

    public String getAdnName() {
        return in.optString("networkName");
    }

    public String getMediationRit() {
        return in.optString("networkPlacementId");
    }

    public String getAdType() {
        return in.optString("adType");
    }

    public int getErrCode() {
        return err.optInt("code");
    }

    public String getErrMsg() {
        return err.optString("msg");
    }
}
