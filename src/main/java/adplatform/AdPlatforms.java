package adplatform;

public abstract class AdPlatforms {
    /**
     * The value is expected to be lowercase already; only the keywords are lowercased here, so
     * mixed-case values never match.
     */
    public static boolean containsAny(String warpValue, String... expected) {
        for (String keyword : expected) {
            if (warpValue.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the given name mentions the expected ad network under any of its known aliases
    public static boolean matchesPlatform(String warp, String expect) {
        // A null on either side means no match rather than an exception.
        if (warp == null || expect == null) return false;
        String warpLower = warp.toLowerCase();
        // The switch is case-sensitive; for example "CSJ" skips the alias list and only matches
        // names containing "csj".
        switch (expect) {
            case "sigmob":
                return containsAny(warpLower, "sigmob", "windad");
            case "csj":
                return containsAny(warpLower, "csj", "toutiao", "pangle", "bytedance", "穿山甲", "头条");
            case "gdt":
                return containsAny(warpLower, "gdt", "ylh", "tencent", "优量汇", "广点通");
            case "baidu":
                return containsAny(warpLower, "baidu", "百度");
            case "kuaishou":
                // This is a plain substring test, so any name containing "kuai" counts as this
                // network.
                return containsAny(warpLower, "kuaishou", "kuai", "kwai", "快手");
            case "mimo":
                return containsAny(warpLower, "mimo", "xiaomi", "miui", "小米");
            case "vivo":
                return containsAny(warpLower, "vivo");
            case "oppo":
                return containsAny(warpLower, "oppo", "heytap", "opos");
            case "qumeng":
                return containsAny(warpLower, "qumeng", "趣盟");
            case "adx":
                return containsAny(warpLower, "adx", "kuying", "酷盈", "belrenor");
            case "tanx":
                return containsAny(warpLower, "tanx");
            default:
                return warpLower.contains(expect.toLowerCase());
        }
    }
}
