package com.seldalio.adapters;

import com.seldalio.common.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the quick-search list: headerText fills the group row and each entry of addressList
 * fills one child row.
 */
public class ExpandableItem {

    public String headerText;
    public List<Address> addressList;
    public String premise = null;
    public String description = "";
    public boolean numbered = false;// this addres can be number condensed or used for disambiguation where no number is relevent
    public boolean isAnAddressShortcutList = false;// this is a group that lists some quick address

    public ExpandableItem(String header) {
        headerText = header;
        // Starts as an empty list and is never null, so child counts work before any address is
        // added.
        addressList = new ArrayList<Address>();
    }

    public List<Address> getChildItems() {
        return addressList;
    }
}
