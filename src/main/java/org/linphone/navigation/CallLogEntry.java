package org.linphone.navigation;

/**
 * One call in the call history; time is epoch milliseconds as a String.
 */
public class CallLogEntry {
    String name;
    String number;
    String time;
    String photoUri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    /**
     * The time is the key CallHistoryManager.deleteEntry matches on.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * "nil" when the call has no picture.
     */
    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
