/*
 * Records, as one-way flags, whether the game has loaded, bought or restored products. Nothing
 * here reads or clears them.
 */
package ru.pelraro.mrgservice;

/**
 * Which billing calls the game has made.
 */
public class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    /**
     * volatile makes a flag set on one thread visible on others.
     */
    private volatile boolean bankLoadProductsCalled;
    private volatile boolean bankBuyProductCalled;
    private volatile boolean bankRestoreProductsCalled;

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    public void setBankLoadProductsCalled() {
        bankLoadProductsCalled = true;
    }

    public void setBankBuyProductCalled() {
        bankBuyProductCalled = true;
    }

    public void setBankRestoreProductsCalled() {
        bankRestoreProductsCalled = true;
    }
}
