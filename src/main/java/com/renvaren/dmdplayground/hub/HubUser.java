/*
 * Mutable profile holder filled through setters, with no constructor logic or parsing. Only id,
 * name, email and avatar have getters; the other fields can be set but are not read anywhere in
 * this class.
 */
package com.renvaren.dmdplayground.hub;

/**
 * Hub user profile, as returned by /user/me and inside the auth replies
 * (login, register, refresh).
 */
public class HubUser {

    private String id;
    private String name;
    private String email;
    private String avatar;
    private String country;
    private String bio;
    private String website;
    /**
     * Kept as the string it is set with; no date parsing happens here.
     */
    private String createdAt;
    /**
     * The four counts stay 0 until set.
     */
    private int gpxCount;
    private int locationsCount;
    private int followersCount;
    private int followingCount;
    /**
     * Stays false until setPremium(true) is called.
     */
    private boolean premium;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getAvatar() { return avatar; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public void setCountry(String country) { this.country = country; }
    public void setBio(String bio) { this.bio = bio; }
    public void setWebsite(String website) { this.website = website; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setGpxCount(int gpxCount) { this.gpxCount = gpxCount; }
    public void setLocationsCount(int locationsCount) { this.locationsCount = locationsCount; }
    public void setFollowersCount(int followersCount) { this.followersCount = followersCount; }
    public void setFollowingCount(int followingCount) { this.followingCount = followingCount; }
    public void setPremium(boolean premium) { this.premium = premium; }
}
