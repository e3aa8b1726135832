package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * A campaign as the server sends it: "id", "link", "skip_seconds", "send_time",
 * "click_in_seconds", and the addresses of its content ("image", "video", "playable",
 * "background"), each optional.
 */
public class MRGSAdvertisingCampaign {
    static final String[] CONTENT = {"image", "video", "playable", "background"};

    private final MRGSMap data;

    private MRGSAdvertisingCampaign(MRGSMap data) {
        this.data = data;
    }

    /** The campaign of the map, or null when there is no map or it has no id. */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap data) {
        return data == null || data.get("id") == null ? null : new MRGSAdvertisingCampaign(data);
    }

    public MRGSMap toMRGSMap() {
        return data;
    }

    public String getId() {
        return String.valueOf(data.get("id"));
    }

    public String getLink() {
        return (String) data.get("link");
    }

    public int getSkipSeconds() {
        return number("skip_seconds").intValue();
    }

    public double getSendTime() {
        return number("send_time").doubleValue();
    }

    public int getClickInSeconds() {
        return number("click_in_seconds").intValue();
    }

    /** The address of one kind of content, or null. */
    String getContentUrl(String kind) {
        return (String) data.get(kind);
    }

    private Number number(String key) {
        Object value = data.get(key);
        return value instanceof Number ? (Number) value : 0;
    }
}
