package ru.pelraro.mrgservice.advertising;

import android.content.Context;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Tracks the statistics of one campaign shown to the user, so that each of the show and click
 * events is queued at most once per instance.
 */
public class MRGSAdvertisingLifeCycle {
    private MRGSAdvertisingCampaign campaign;

    private boolean showEventAlreadySent;
    private boolean clickEventAlreadySent;
    private Optional<String> payload;

    public MRGSAdvertisingLifeCycle(MRGSAdvertisingCampaign campaign, Optional<String> payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    /**
     * Adds the necessary packet to the sending buffer. The packet includes statistical information about the fact of
     * showing an advertising campaign, is sent only once
     */
    public void sendShowCampaignEvent() {
        if (!showEventAlreadySent) {
            // The flag is set before the request is built, so a failure while building or queuing
            // still counts as sent and is not retried on a later call.
            showEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getId());

            MRGSMap request = AdvertisingCompleteRequest
                    .createRequest(campaign.getId(), Optional.empty(), false, payload.orElse(""));
            MRGSTransferManager.addToSendingBuffer(request);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getId());
        }
    }

    /**
     * Adds the necessary packet to the sending buffer. The packet includes statistical information about the fact of
     * clicking on an advertising campaign, is sent only once
     *
     * @param context - context to obtain the User-Agent
     */
    public void sendAdvertisingClicked(Context context) {
        if (!clickEventAlreadySent) {
            clickEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked id: " + campaign.getId());

            MRGSMap request = AdvertisingClickAction
                    .createRequest(campaign.getId(), MRGSAdvertisingUtils.getUserAgent(context).orElse(""));
            MRGSTransferManager.addToSendingBuffer(request);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked already sent id: " + campaign.getId());
        }
    }
}
