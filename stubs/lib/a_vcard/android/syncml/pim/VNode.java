// Replacement of a_vcard's VNode, written from this app's calls; not the original.
package a_vcard.android.syncml.pim;

import ezvcard.VCard;

/** One parsed vCard; its properties are held by ez-vcard. */
public class VNode {

    public final VCard vCard;

    public VNode(VCard vCard) {
        this.vCard = vCard;
    }
}
