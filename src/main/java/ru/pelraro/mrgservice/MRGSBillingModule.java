/*
 * Sets up the billing backend named in the options and forwards activity start and stop to it as
 * resume and pause. Replies to BankCheckReceipt transfers become billing success or failure
 * callbacks. init must run updateOptions before the backend checks, since that is where the
 * billing instance is created. The Google or Samsung backend is then initialised only when its
 * name matches the chosen billing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate{


	/**
	 * Collects Samsung SDK parameters from the sdk bundle; whether it is enabled and its operation
	 * mode decide the Samsung setup in init.
	 */
	private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

	private static MRGSBillingModule self = null;

	@Override
	public boolean init(MRGService service, Bundle options, Bundle samsungBillingConfig) {
		self = this;
		service.registerTransferManagerDelegate("BankCheckReceipt", this);
		boolean res = updateOptions(options);
        // Both steps always run, and &= makes init report false if either fails; updateSdkParams
        // itself always returns true.
        res &= updateSdkParams(samsungBillingConfig);

		if(MRGSBilling.instance().getBillingName().equals(MRGSGoogleBillingV2.NAME)) {
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
		}

		if(MRGSBilling.instance().getBillingName().equals(MRGSSamsungIAP.NAME) && samsungBillingSdk.isEnable()) {
		    MRGSSamsungIAP.instance().init(MRGService.getAppContext(),samsungBillingSdk.getOperationMode());
        }

		return res;
	}

	@Override
	public String getName() {
		return "MRGSBillingModule";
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

		if(MRGSBilling.isInstantiated())
		    MRGSBilling.instance().onResume();
	}

	@Override
	public void onStop(Activity activity) {

		if(MRGSBilling.isInstantiated())
		    MRGSBilling.instance().onPause();
	}

	@Override
	public void onAppStart(Activity activity) {

	}

	@Override
	public void onAppStop(Activity activity) {

	}



	boolean updateOptions(Bundle options) {

		MRGSLog.function();
		// Stays false when options is null or lacks a billing key, and in that case no billing
		// instance is created.
		boolean res = false;

		if (options != null) {
			if(options.containsKey("billing")) {
				MRGSBilling.createInstance((String)options.get("billing"));
				res = true;
			}
			else {
				MRGSLog.error("MRGSBillingModule updateOptions billing is empty");
			}
		}
		return res;
	}


    boolean updateSdkParams(Bundle options){
        MRGSLog.function();
        boolean res = true;
        Bundle sdkParams = options.getBundle(samsungBillingSdk.getSdkName());
        if(sdkParams != null){
            Set<String> keys = sdkParams.keySet();
            for(String key : keys){
                // Each entry of the bundle named after the SDK is passed on as a string parameter.
                samsungBillingSdk.setParam(key,sdkParams.getString(key));
            }
        }
        return res;
    }


	@Override
	public void uploadFinished(String obj, MRGSMap info) {

		MRGSLog.v("MRGSBillingModule uploadFinished");

		MRGSMap mapObj = MRGSJson.mapWithString(obj);

		if (mapObj == null || mapObj.valueForKey("action") == null) {
			return;
		}

		if (MRGSBilling.isInstantiated()) {
			boolean statOnly = false;
			// A true PAYMENT_STAT_ONLY flag on the request means no billing callback fires for
			// this reply.
			Object buf =  info.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
			if (buf != null) {
				statOnly = (Boolean) buf;
			}

			if (!statOnly) {
				buf = mapObj.valueForKey("errorText");
				Object sq = mapObj.valueForKey("sq");
				// An errorText in the reply turns it into a failure tagged [SrvAns]; otherwise the
				// response field is passed on as a success. A missing sq is sent as an empty
				// string.
				if (buf != null) {
					String errorText = buf.toString();
					MRGSBilling.instance().requestFail("[SrvAns]"+ errorText, sq != null ? sq.toString() : "", info);
				}
				else {
					MRGSBilling.instance().requestSuccess(mapObj.valueForKey("response").toString(), sq != null ? sq.toString() : "", info);
				}
			}
		}
		else {
			MRGSLog.v("MRGSBillingModule no billing instance");
		}
	}

	@Override
	public void uploadFailed(MRGSMap objectToSave, String error, MRGSMap info) {

		MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);

		// A failure tagged [NetProblem] is reported with the action taken from params.GET of the
		// saved request and a null sq. Nothing is reported when the error is null or any step of
		// that path is missing.
		if (objectToSave != null) {
			MRGSMap params = (MRGSMap)objectToSave.valueForKey("params");
			if (params != null) {
				MRGSMap GET = (MRGSMap)params.valueForKey("GET");
				if (GET != null) {
					String action = (String)GET.valueForKey("action");
					if (MRGSBilling.isInstantiated()) {
						MRGSPayLog.log("uploadFailed", action + " - " + error);
						if (error != null) {
							MRGSBilling.instance().requestFail("[NetProblem] " + action + " - " + error, null, info);
						}
					}
				}
			}
		}
	}
}
