package ru.pelraro.mrgservice.advertising;

/**
 * An advert as the game holds it; MRGSAdvertisingFactory makes them.
 */
public interface MRGSAdvert {
}
