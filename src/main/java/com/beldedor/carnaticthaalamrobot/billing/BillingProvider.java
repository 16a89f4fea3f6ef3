package com.beldedor.carnaticthaalamrobot.billing;

/**
 * A provider object for the {@link com.beldedor.carnaticthaalamrobot.acquire.AcquireFragment} to get access to BillingManager
 */
public interface BillingProvider {

    /**
     * Implemented by the host activity. AcquireFragment casts its activity to this type.
     */
    BillingManager getBillingManager();

}
