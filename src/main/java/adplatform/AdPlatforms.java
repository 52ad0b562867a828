package adplatform;

public abstract class AdPlatforms {
    /**
     * The value is expected to be lowercase already; only the keywords are lowercased here, so
     * mixed-case values never match.
     */
    public static boolean containsAny(String value, String... keywords) {
        for (String keyword : keywords) {
            if (value.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the given name mentions the expected ad network under any of its known aliases
    public static boolean matchesPlatform(String name, String expect) {
        // A null on either side means no match rather than an exception.
        if (name == null || expect == null) return false;
        String lowerName = name.toLowerCase();
        // The switch is case-sensitive; for example "CSJ" skips the alias list and only matches
        // names containing "csj".
        switch (expect) {
            case "sigmob":
                return containsAny(lowerName, "sigmob", "windad");
            case "csj":
                return containsAny(lowerName, "csj", "toutiao", "pangle", "bytedance", "穿山甲", "头条");
            case "gdt":
                return containsAny(lowerName, "gdt", "ylh", "tencent", "优量汇", "广点通");
            case "baidu":
                return containsAny(lowerName, "baidu", "百度");
            case "kuaishou":
                // This is a plain substring test, so any name containing "kuai" counts as this
                // network.
                return containsAny(lowerName, "kuaishou", "kuai", "kwai", "快手");
            case "mimo":
                return containsAny(lowerName, "mimo", "xiaomi", "miui", "小米");
            case "vivo":
                return containsAny(lowerName, "vivo");
            case "oppo":
                return containsAny(lowerName, "oppo", "heytap", "opos");
            case "qumeng":
                return containsAny(lowerName, "qumeng", "趣盟");
            case "adx":
                return containsAny(lowerName, "adx", "kuying", "酷盈", "belrenor");
            case "tanx":
                return containsAny(lowerName, "tanx");
            default:
                return lowerName.contains(expect.toLowerCase());
        }
    }
}
