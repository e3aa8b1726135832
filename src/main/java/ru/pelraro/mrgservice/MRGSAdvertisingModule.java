/*
 * Keeps the list of advertising objects in a process-wide singleton that is set during init. Init
 * also creates the default advert at index 0 and subscribes to two transfer actions. Server
 * replies for those actions arrive in uploadFinished, which parses the JSON, picks the target
 * advert and hands it the response map. Lifecycle and failure callbacks do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Null until init runs; isInitialized and getInstance read it, so the factory depends on init
     * having been called first.
     */
    private static MRGSAdvertisingModule self = null;
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<MRGSAdvertImpl>();

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }


    /**
     * Returns the index of the added advert, which getAdvertising accepts as its id.
     */
    int addAdvertising(MRGSAdvertImpl advert) {
        _mrgsAdverts.add(advert);
        return _mrgsAdverts.size() - 1;
    }

    MRGSAdvertImpl getAdvertising(int id) {
        return _mrgsAdverts.get(id);
    }

    int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public boolean init(MRGService service, Bundle options, Bundle sdks) {

        // Set before the default advert is created, because the factory reaches this module
        // through getInstance.
        self = this;

        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public String getName() {
        return "MRGSAdvertisingModule";
    }

    @Override
    public String getVersion() {
        return "4.1.6";
    }

    @Override
    public String getBuild() {
        return "11248";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public void uploadFinished(String loadData, MRGSMap info) {

        MRGSMap server_response = MRGSJson.mapWithString(loadData);

        if (server_response != null && server_response.containsKey("response") && _mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advertInstance = _mrgsAdverts.get(0);

            final String VIDEO_ADVERTISING_ID = "advertisingid";
            // An Integer advertisingid in the request's sending parameters selects which advert
            // gets the reply. A missing, non-Integer or too large id leaves the first advert as
            // the target; for example, id 3 with two adverts falls back to index 0.
            Object _advertInstanceId =  info.getFromPath("SENDING_PARAMS", VIDEO_ADVERTISING_ID);
            if (_advertInstanceId != null && _advertInstanceId instanceof Integer) {
                int bannerId = (int) _advertInstanceId;
                if (bannerId < _mrgsAdverts.size())
                    advertInstance = _mrgsAdverts.get(bannerId);
            }

            final String RESPONSE_TYPE_KEY = "response_type";
            // The reply counts as a roller only when response_type equals the string roller.
            boolean isRoller = server_response.containsKey(RESPONSE_TYPE_KEY) && server_response.get(RESPONSE_TYPE_KEY).equals("roller");

            Object response = server_response.get("response");
            if (response != null && response instanceof MRGSMap) {
                advertInstance.processContentCheck((MRGSMap) response, isRoller);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap obj, String error, MRGSMap info) {

    }
}
