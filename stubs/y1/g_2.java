// Stand-in for GroMore's MediationAdSlot (obfuscated y1.g_2): the mediation options of a load.
// Nothing in the stand-in SDK depends on them.
package y1;

public class g_2 {
    public static class b_2 {
        public b_2 d(boolean splashShakeButton) {
            return this;
        }

        public b_2 b(boolean muted) {
            return this;
        }

        public b_2 c(String key, Object value) {
            return this;
        }

        public g_2 a() {
            return new g_2();
        }
    }
}
