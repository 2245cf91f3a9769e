/*
 * Stand-in for the billing SDK's launch-limited trial. Nothing is ever bought here, so every
 * launch counts against a fixed allowance kept in a record store, and past it the trial is over.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {

    private static final int ALLOWED_LAUNCHES = 5;

    private static final String STORE = "trialLaunches";

    /**
     * True when the allowance is used up and the game must not start. A store that cannot be
     * read counts as used up.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            return readLaunches() >= ALLOWED_LAUNCHES;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Called once the check has passed and the game starts: counts this launch.
     */
    public static void setIsCheckedExpiration() {
        try {
            byte[] count = new byte[] {(byte) (readLaunches() + 1)};
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(count, 0, 1);
            } else {
                rs.setRecord(1, count, 0, 1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static int readLaunches() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        int launches = rs.getNumRecords() == 0 ? 0 : rs.getRecord(1)[0];
        rs.closeRecordStore();
        return launches;
    }
}
