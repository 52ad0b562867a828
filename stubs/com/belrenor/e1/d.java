// Stand-in for the ADX SDK's cached ad (com.belrenor.e1.d, the SDK can't be had here): holds the
// ad's material bean.
package com.belrenor.e1;

import com.belrenor.a3.c;
import org.json.JSONObject;

public class d {
    private final c bean;

    public d(JSONObject in) {
        this.bean = new c(in);
    }
}
