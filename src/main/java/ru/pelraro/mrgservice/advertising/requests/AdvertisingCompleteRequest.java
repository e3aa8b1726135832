/*
 * Builds a completion packet with the same GET, POST and SENDING_PARAMS sections as a click, under
 * the completion action.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The statistics packet of a campaign that was shown.
 */
public class AdvertisingCompleteRequest {
    public static MRGSMap createRequest(String campaignId, Optional<String> reward, boolean skipped, String payload) {
        MRGSMap post = new MRGSMap().addObject("campaign_id", campaignId).addObject("skipped", skipped)
                .addObject("payload", payload);
        // The reward key is added only when a reward is present, so an empty Optional leaves the
        // key out of POST entirely rather than sending null.
        if (reward.isPresent()) {
            post.put("reward", reward.get());
        }
        return new MRGSMap().addObject("GET", new MRGSMap().addObject("action", "iuas_complete_campaign"))
                .addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true));
    }
}
