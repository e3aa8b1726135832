/*
 * Builds a click packet with three sections: GET names the action, POST holds the campaign id and
 * user agent, and SENDING_PARAMS sets SEND_NOW to true.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The statistics packet of a click on a campaign.
 */
public class AdvertisingClickAction {
    public static MRGSMap createRequest(String campaignId, String userAgent) {
        return new MRGSMap().addObject("GET", new MRGSMap().addObject("action", "iuas_click_campaign"))
                .addObject("POST", new MRGSMap().addObject("campaign_id", campaignId).addObject("user_agent", userAgent))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true));
    }
}
