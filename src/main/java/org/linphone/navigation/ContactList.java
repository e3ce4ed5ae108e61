/*
 * Holds a list of ContactItem entries by reference; setContacts keeps the caller's list as given.
 */
package org.linphone.navigation;

import java.util.ArrayList;

public class ContactList {
    ArrayList<ContactItem> contacts;

    public ArrayList<ContactItem> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }
}
