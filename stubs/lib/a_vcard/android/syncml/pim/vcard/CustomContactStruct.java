// Replacement of this app's a_vcard addition CustomContactStruct, written from its calls; not the original.
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VNode;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public class CustomContactStruct extends ContactStruct {

    /** The contact of one parsed vCard: FN (or N) as name, TEL as phones, EMAIL as kind 1. */
    public static CustomContactStruct constructContactFromVNode(VNode node, int nameOrderType) {
        VCard card = node.vCard;
        CustomContactStruct contact = new CustomContactStruct();

        FormattedName fn = card.getFormattedName();
        if (fn != null && fn.getValue() != null && !fn.getValue().isEmpty()) {
            contact.name = fn.getValue();
        } else if (card.getStructuredName() != null) {
            StructuredName n = card.getStructuredName();
            StringBuilder name = new StringBuilder();
            for (String part : new String[] { n.getGiven(), n.getFamily() }) {
                if (part != null && !part.isEmpty()) {
                    name.append(name.length() > 0 ? " " : "").append(part);
                }
            }
            contact.name = name.toString();
        }

        for (Telephone tel : card.getTelephoneNumbers()) {
            String number = tel.getText() != null ? tel.getText()
                    : tel.getUri() != null ? tel.getUri().getNumber() : null;
            if (number != null) {
                contact.addPhone(toPhoneType(tel.getTypes()), number, null, false);
            }
        }
        for (Email email : card.getEmails()) {
            if (email.getValue() != null) {
                contact.addContactmethod(KIND_EMAIL, toEmailType(email.getTypes()), email.getValue(), null, false);
            }
        }
        return contact;
    }
}
