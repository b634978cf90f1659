// Replacement of a_vcard's VCardComposer, written from this app's calls; not the original.
package a_vcard.android.syncml.pim.vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.StructuredName;

public class VCardComposer {

    public static final int VERSION_VCARD21_INT = 1;
    public static final int VERSION_VCARD30_INT = 2;

    /** The vCard text of one contact: FN and N from the name, TEL per phone, EMAIL per kind 1. */
    public String createVCard(ContactStruct struct, int vcardVersion) throws VCardException {
        if (vcardVersion != VERSION_VCARD21_INT && vcardVersion != VERSION_VCARD30_INT) {
            throw new VCardException("version not match 2.1 or 3.0");
        }
        VCard card = new VCard();
        if (struct.name != null) {
            card.setFormattedName(struct.name);
            StructuredName n = new StructuredName();
            n.setFamily(struct.name);
            card.setStructuredName(n);
        }
        if (struct.phoneList != null) {
            for (ContactStruct.PhoneData phone : struct.phoneList) {
                card.addTelephoneNumber(phone.data, ContactStruct.toVCardPhoneTypes(phone.type));
            }
        }
        if (struct.contactmethodList != null) {
            for (ContactStruct.ContactMethod method : struct.contactmethodList) {
                // Only e-mails have a vCard form here.
                if (method.kind == ContactStruct.KIND_EMAIL) {
                    card.addEmail(method.data, ContactStruct.toVCardEmailType(method.type));
                }
            }
        }
        try {
            return Ezvcard.write(card)
                    .version(vcardVersion == VERSION_VCARD30_INT ? VCardVersion.V3_0 : VCardVersion.V2_1)
                    .prodId(false).go();
        } catch (RuntimeException e) {
            throw new VCardException(e.getMessage());
        }
    }
}
