// Replacement of a_vcard's VCardException, written from this app's calls; not the original.
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {

    public VCardException(String message) {
        super(message);
    }
}
