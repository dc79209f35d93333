/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package zenvorix.lite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
