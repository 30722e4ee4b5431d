/*
 * Holds the custom permission string used for cloud-to-device messages, as a constant in a nested
 * class.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="my.gov.fenrovik.www.ePenilaianLawatPeriksa.android.gcm.permission.C2D_MESSAGE";
    }
}
