/*
 * Process-wide map from phone number to a contact id and an optional name, created lazily by
 * instance() and emptied by reset(); the two-argument put stores a null name.
 */
package it.rawfish.virtualphone.utils;

import java.util.HashMap;

public class ContactCache extends HashMap<String, ContactCache.ContactData>{

    private static ContactCache sInstance;

    /**
     * Creates the map on the first call; later calls return the same object, because reset() only
     * clears its entries.
     */
    public static ContactCache instance(){
        if(sInstance==null)
            sInstance = new ContactCache();
        return sInstance;
    }

    public void put(String phoneNumber, long id, String name) {
        put(phoneNumber, new ContactData(id, name));
    }

    public void put(String phoneNumber, long id) {
        put(phoneNumber, new ContactData(id, null));
    }

    public void reset(){
        clear();
    }

    public static class ContactData {
        public long id;
        public String name;
        public ContactData(long id, String name){
            this.id = id;
            this.name = name;
        }
    }

}
