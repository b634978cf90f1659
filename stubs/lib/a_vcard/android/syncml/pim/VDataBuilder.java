// Replacement of a_vcard's VDataBuilder, written from this app's calls; not the original.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

/** Collects the vCards a parser reads, in file order. */
public class VDataBuilder {

    public List<VNode> vNodeList = new ArrayList<VNode>();
}
