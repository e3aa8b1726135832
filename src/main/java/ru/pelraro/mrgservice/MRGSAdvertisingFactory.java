/*
 * Creates advertising objects and registers each one with the advertising module, and fetches the
 * first one registered.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

public class MRGSAdvertisingFactory
{
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo)
    {
        if (!MRGSAdvertisingModule.isInitialized()) MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        // The current count becomes the new advert's id and equals the index addAdvertising gives
        // it: with one advert already stored, the id is 1 and the advert lands at index 1.
        MRGSAdvertImpl _mrgsAdvert = new MRGSAdvertImpl(MRGService.getAppContext(), onlyVideo, true, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        MRGSAdvertisingModule.getInstance().addAdvertising(_mrgsAdvert);
        return _mrgsAdvert;
    }

    public static MRGSAdvert getMRGSAdvertising()
    {
        if (!MRGSAdvertisingModule.isInitialized()) MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        return MRGSAdvertisingModule.getInstance().getAdvertising(0);
    }
}
