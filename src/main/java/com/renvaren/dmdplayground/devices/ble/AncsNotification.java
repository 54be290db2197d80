/*
 * Decodes an ANCS notification-source event into fields: byte 0 is the event id, byte 1 the flags,
 * byte 2 the category index and bytes 4 to 7 the notification UID, while byte 3 is not read. A
 * null array or one shorter than 8 bytes yields event 0, no flags, category OTHER and an all-zero
 * UID. App id, title and message start as null and are set only through the setters.
 */
package com.renvaren.dmdplayground.devices.ble;

/**
 * Represents an ANCS notification event from iOS
 */
public class AncsNotification {
    
    // ANCS category names for UI display and matching
    public static final String[] CATEGORIES = {
        "OTHER",                    // 0
        "INCOMING_CALL",            // 1
        "MISSED_CALL",              // 2
        "VOICE_CALL",               // 3
        "SOCIAL",                   // 4
        "SCHEDULE",                 // 5
        "EMAIL",                    // 6
        "HEALTH_AND_FITNESS",       // 7
        "NEWS",                     // 8
        "BUSINESS_AND_FINANCE",     // 9
        "LOCATION",                 // 10
        "ENTERTAINMENT"             // 11
    };
    
    private final int eventId;
    private final byte eventFlags;
    private final int categoryId;
    private final String category;
    private final byte[] nid;  // 4-byte notification UID from iOS
    
    private String appIdentifier;
    private String title;
    private String message;

    public AncsNotification(byte[] eventData) {
        if (eventData != null && eventData.length >= 8) {
            this.eventId = eventData[0] & 0xFF;
            this.eventFlags = eventData[1];
            
            int catValue = eventData[2] & 0xFF;
            // Index values 0 to 11 map into CATEGORIES; any higher byte value, up to 255, becomes
            // category 0, OTHER.
            if (catValue >= 0 && catValue < CATEGORIES.length) {
                this.categoryId = catValue;
                this.category = CATEGORIES[catValue];
            } else {
                this.categoryId = 0;
                this.category = CATEGORIES[0];
            }
            this.nid = new byte[]{ eventData[4], eventData[5], eventData[6], eventData[7] };
        } else {
            this.eventId = 0;
            this.eventFlags = 0;
            this.categoryId = 0;
            this.category = CATEGORIES[0];
            this.nid = new byte[]{ 0, 0, 0, 0 };
        }
    }
    
    public boolean isPreExisting() {
        // Tests bit 0x04 of the flags byte; for example, flags 0x06 return true and flags 0x02
        // return false.
        return (eventFlags & 0x04) != 0;
    }
    
    public int getEventId() {
        return eventId;
    }
    
    public String getCategory() {
        return category;
    }
    
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Per-notification UID (4 bytes) from iOS ANCS.
     */
    public byte[] getNid() {
        // Returns the stored array itself rather than a copy, so changes made by a caller also
        // show up in getNidAsInt.
        return nid;
    }

    /**
     * UID as a 32-bit integer (little-endian). 0 if nid not set.
     */
    public int getNidAsInt() {
        if (nid == null || nid.length < 4) return 0;
        // Byte 0 is the least significant: bytes 01 02 00 00 give 0x00000201 = 513, and a set top
        // bit in byte 3 makes the result negative.
        return (nid[0] & 0xFF) | ((nid[1] & 0xFF) << 8) | ((nid[2] & 0xFF) << 16) | ((nid[3] & 0xFF) << 24);
    }
    
    public String getAppIdentifier() {
        return appIdentifier;
    }
    
    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
