/*
 * Plain holder for one contact row: name, number, photo bitmap and a selection flag that the
 * constructor sets to false, so isSelected never returns null unless setSelected(null) is called.
 */
package org.linphone.navigation;

import android.graphics.Bitmap;

public class ContactItem {
    String name;
    String number;
    Boolean selected;
    Bitmap photo;

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public ContactItem(){
        this.selected = false;
    }
    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * Equality looks only at the number. For example, "Ann" and "Bob" with the same number are
     * equal, and name, photo and selection are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        ContactItem item = (ContactItem) obj;
        return item.getNumber().equals(number);
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    public void setLabel(String lbl) {
    }
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
