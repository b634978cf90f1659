// Replacement of a_vcard's ContactStruct, written from this app's calls; not the original.
package a_vcard.android.syncml.pim.vcard;

import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as a vCard carries it: a name, phones and contact methods (kind 1 = e-mail). Phone
 * and e-mail types are the Android contacts' type numbers.
 */
public class ContactStruct {

    public static final int KIND_EMAIL = 1;

    public static class PhoneData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public static class ContactMethod {
        public int kind;
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public String name;
    public List<PhoneData> phoneList;
    public List<ContactMethod> contactmethodList;

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneData>();
        }
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phone.label = label;
        phone.isPrimary = isPrimary;
        phoneList.add(phone);
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        if (contactmethodList == null) {
            contactmethodList = new ArrayList<ContactMethod>();
        }
        ContactMethod method = new ContactMethod();
        method.kind = kind;
        method.type = type;
        method.data = data;
        method.label = label;
        method.isPrimary = isPrimary;
        contactmethodList.add(method);
    }

    // Android phone types 1..7 (home, mobile, work, work fax, home fax, pager, other) as vCard TEL
    // types; the index is the Android type. Others are written as "voice" and read back as other.
    static final TelephoneType[][] PHONE_TYPES = {
            null,
            { TelephoneType.HOME },
            { TelephoneType.CELL },
            { TelephoneType.WORK },
            { TelephoneType.WORK, TelephoneType.FAX },
            { TelephoneType.HOME, TelephoneType.FAX },
            { TelephoneType.PAGER },
            { TelephoneType.VOICE },
    };
    static final int PHONE_TYPE_OTHER = 7;

    static TelephoneType[] toVCardPhoneTypes(int type) {
        return type > 0 && type < PHONE_TYPES.length ? PHONE_TYPES[type] : PHONE_TYPES[PHONE_TYPE_OTHER];
    }

    static int toPhoneType(List<TelephoneType> types) {
        boolean fax = types.contains(TelephoneType.FAX);
        if (types.contains(TelephoneType.CELL)) {
            return 2;
        } else if (types.contains(TelephoneType.WORK)) {
            return fax ? 4 : 3;
        } else if (types.contains(TelephoneType.HOME)) {
            return fax ? 5 : 1;
        } else if (types.contains(TelephoneType.PAGER)) {
            return 6;
        }
        return PHONE_TYPE_OTHER;
    }

    // Android e-mail types: 1 home, 2 work, 3 other, 4 mobile.
    static EmailType toVCardEmailType(int type) {
        switch (type) {
            case 1:
                return EmailType.HOME;
            case 2:
                return EmailType.WORK;
            case 4:
                return EmailType.get("cell");
            default:
                return EmailType.INTERNET;
        }
    }

    static int toEmailType(List<EmailType> types) {
        if (types.contains(EmailType.HOME)) {
            return 1;
        } else if (types.contains(EmailType.WORK)) {
            return 2;
        } else if (types.contains(EmailType.get("cell"))) {
            return 4;
        }
        return 3;
    }
}
