/*
 * Parses an ads response into AdData objects and the token. A missing ads array gives an empty
 * list, while an element that is not an object throws JSONException. Only ads and token are read
 * here.
 */
package com.bralavo.core.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer to an ads request: {"unitId","offset","total","token","ads":[...]}.
 */
public class CampaignResponse {
    private final List<AdData> ads = new ArrayList<>();
    private final String token;

    public CampaignResponse(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("ads");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each AdData stamps loadTime with the current time if the server sent none.
                ads.add(new AdData(array.getJSONObject(i)));
            }
        }
        // null for a missing key or JSON null.
        token = json.isNull("token") ? null : json.optString("token");
    }

    public List<AdData> getAds() {
        return ads;
    }

    public String getToken() {
        return token;
    }
}
