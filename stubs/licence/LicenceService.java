package com.drarotro.licence;

import java.util.Date;

/**
 * Stand-in for the maker's licence service, which can't be had here. It refuses every licence key,
 * so no licence is ever in force.
 */
public final class LicenceService {

    /** What a licence grants once the service accepts its key. */
    public interface Terms {

        int getMaxClients();

        /** Documents allowed from one birth date to the next. */
        int getMaxDocuments();

        Date getBirthDate();
    }

    private LicenceService() {
    }

    /**
     * @return the terms that the key grants on that machine, or null when the key is refused; this
     *         stand-in refuses every key
     */
    public static Terms verify(final String pLicenceKey, final String pMachineID) {
        return null;
    }
}
