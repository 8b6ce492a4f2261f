package com.quasanor.VRSportTV.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Game metadata. Only summary and notes read back as "" when unset; the other string getters can
 * return null.
 */
public class SportRecordItem {
    private String code;
    private int version;
    private String name;
    private String summary;
    private String releaseDate;
    private String platform;
    private String language;
    private String region;
    private String tags;
    private String author;
    private String notes;
    private String category;
    private String genre;
    private String coverUrl;
    private String imageUrl;
    private String iconUrl;
    private int level;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getLevel() {
        return level;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getSummary() {
        return summary == null ? "" : summary;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getCategory() {
        return category;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getGenre() {
        return genre;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPlatform() {
        return platform;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRegion() {
        return region;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLanguage() {
        return language;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Gives the summary form-encoded for a URL. Spaces become '+', and a null summary encodes to
     * "".
     */
    public String getEncodedSummary() {
        String summary;
        try {
            // getSummary is used rather than the field, so null never reaches the encoder.
            summary = URLEncoder.encode(getSummary(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported on Java, so this fallback of "" is not expected to run.
            summary = "";
        }

        return summary;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getAuthor() {
        return author;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getTags() {
        return tags;
    }

    public String getNotes() {
        return notes == null ? "" : notes;
    }
}
