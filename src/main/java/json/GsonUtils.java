package json;

import com.google.gson.Gson;

public abstract class GsonUtils {

    public static String toJson(Object val) {
        // A new Gson is built on every call.
        return new Gson().toJson(val);
    }

}
