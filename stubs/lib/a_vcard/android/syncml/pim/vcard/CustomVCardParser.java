// Replacement of this app's a_vcard addition CustomVCardParser, written from its calls; not the original.
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.util.List;

public class CustomVCardParser {

    /**
     * Parses every vCard (2.1, 3.0 or 4.0) of the text into the builder. The text is already
     * decoded, so charset is not needed. False when non-blank text holds no vCard.
     */
    public boolean parse(String text, String charset, VDataBuilder builder) {
        List<VCard> cards = Ezvcard.parse(text).all();
        for (VCard card : cards) {
            builder.vNodeList.add(new VNode(card));
        }
        return !cards.isEmpty() || text.trim().isEmpty();
    }
}
