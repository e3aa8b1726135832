package ru.pelraro.mrgservice.advertising;

/**
 * An advert as the game holds it; MRGSAdvertisingFactory makes them. The result of a shown
 * campaign comes as the local broadcast "ru.pelraro.mrgs.advertising.callback".
 */
public interface MRGSAdvert {
    /** Asks the server for a campaign for this advert. */
    void load();

    /** Whether a campaign is cached and can be shown. */
    boolean isReady();

    /** Shows the cached campaign on the service's current activity; with none, nothing opens. */
    void show(String payload);
}
