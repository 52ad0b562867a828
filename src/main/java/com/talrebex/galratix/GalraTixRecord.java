/*
 * Holds one collected ad record in public mutable fields, which GalraTixJson.toJson reads
 * directly. Null strings, zero numbers and false flags mean "unset", and the serializer relies on
 * that to drop keys. copyMaterialFrom merges a second record into this one, mostly filling only
 * unset fields. The extract fields follow their own precedence rules, and rawJson payloads are
 * concatenated. toString gives a short summary for logs.
 */
package com.talrebex.galratix;

import java.io.Serializable;

/**
 * Every field starts at its Java default (null, 0 or false), which both the merge and the
 * serializer treat as absent.
 */
public final class GalraTixRecord implements Serializable {
    public String lifecycleUuid;
    public String showId;
    public String adCodeId;
    public String networkPlacementId;
    public String networkName;
    /**
     * A value of 0 means unset, here and in toJson.
     */
    public int networkFirmId;
    public String adFormat;
    public int adSourceAdType;
    public int placementType;
    public double ecpm;

    public String title;
    public String description;
    public String ctaText;
    public String advertiserName;
    public String iconUrl;
    public String mainImageUrl;
    public boolean hasMainImage;
    public boolean hasVideoView;
    public String videoUrl;
    public String imageUrlListJson;
    public boolean hasIcon;
    public String videoCoverUrl;
    public String endcardUrl;
    public String deeplinkUrl;
    public String landingPageUrl;
    public String downloadUrl;
    public String appStoreUrl;
    public int materialType;
    public int interactionType;
    public long videoDurationMs;
    public String videoCountdownText;
    public int mainImageWidth;
    public int mainImageHeight;
    public int videoWidth;
    public int videoHeight;

    public String appName;
    public String appPackageName;
    public String appVersion;
    public String publisher;

    public String creativeId;
    public String offerId;
    public String dspId;

    public String extractSource;
    public String extractStatus;
    public String extractFailReason;

    /**
     * collectTime is never merged and is always serialized, even when 0.
     */
    public long collectTime;
    public long costMs;
    /**
     * rawJson can hold several payloads joined by "|" after merges.
     */
    public String rawJson;

    /**
     * A null other is a no-op. Only creative, app, id and extract fields are merged.
     * lifecycleUuid, showId, adCodeId, networkPlacementId, networkName, networkFirmId, adFormat,
     * adSourceAdType, placementType, ecpm, collectTime and costMs keep this record's values. An
     * empty string counts as set and is not replaced.
     */
    public void copyMaterialFrom(GalraTixRecord other) {
        if (other == null) {
            return;
        }
        if (title == null) {
            title = other.title;
        }
        if (description == null) {
            description = other.description;
        }
        if (ctaText == null) {
            ctaText = other.ctaText;
        }
        if (advertiserName == null) {
            advertiserName = other.advertiserName;
        }
        if (iconUrl == null) {
            iconUrl = other.iconUrl;
        }
        if (mainImageUrl == null) {
            mainImageUrl = other.mainImageUrl;
        }
        // The flags are ORed, so once either record reports a flag as true it stays true.
        hasMainImage = hasMainImage || other.hasMainImage;
        hasIcon = hasIcon || other.hasIcon;
        hasVideoView = hasVideoView || other.hasVideoView;
        if (imageUrlListJson == null) {
            imageUrlListJson = other.imageUrlListJson;
        }
        if (videoUrl == null) {
            videoUrl = other.videoUrl;
        }
        if (videoCoverUrl == null) {
            videoCoverUrl = other.videoCoverUrl;
        }
        if (endcardUrl == null) {
            endcardUrl = other.endcardUrl;
        }
        if (deeplinkUrl == null) {
            deeplinkUrl = other.deeplinkUrl;
        }
        if (landingPageUrl == null) {
            landingPageUrl = other.landingPageUrl;
        }
        if (downloadUrl == null) {
            downloadUrl = other.downloadUrl;
        }
        if (appStoreUrl == null) {
            appStoreUrl = other.appStoreUrl;
        }
        // Numeric fields are filled only while they are still 0, so a nonzero value already here
        // wins.
        if (materialType == 0) {
            materialType = other.materialType;
        }
        if (interactionType == 0) {
            interactionType = other.interactionType;
        }
        if (videoDurationMs == 0) {
            videoDurationMs = other.videoDurationMs;
        }
        if (videoCountdownText == null) {
            videoCountdownText = other.videoCountdownText;
        }
        if (mainImageWidth == 0) {
            mainImageWidth = other.mainImageWidth;
        }
        if (mainImageHeight == 0) {
            mainImageHeight = other.mainImageHeight;
        }
        if (videoWidth == 0) {
            videoWidth = other.videoWidth;
        }
        if (videoHeight == 0) {
            videoHeight = other.videoHeight;
        }
        if (appName == null) {
            appName = other.appName;
        }
        if (appPackageName == null) {
            appPackageName = other.appPackageName;
        }
        if (appVersion == null) {
            appVersion = other.appVersion;
        }
        if (publisher == null) {
            publisher = other.publisher;
        }
        if (creativeId == null) {
            creativeId = other.creativeId;
        }
        if (offerId == null) {
            offerId = other.offerId;
        }
        if (dspId == null) {
            dspId = other.dspId;
        }
        // A "METADATA_ONLY" source counts as replaceable: "METADATA_ONLY" merged with another
        // non-null source becomes that source.
        if ((extractSource == null || "METADATA_ONLY".equals(extractSource)) && other.extractSource != null) {
            extractSource = other.extractSource;
        }
        // The other record's status replaces a null status, and a "SUCCESS" status always wins. As
        // a result, "SUCCESS" here is never replaced by a different status.
        if (other.extractStatus != null && (extractStatus == null || "SUCCESS".equals(other.extractStatus))) {
            extractStatus = other.extractStatus;
        }
        // The fail reason is filled only when null, independent of which status was chosen above.
        if (extractFailReason == null) {
            extractFailReason = other.extractFailReason;
        }
        // Example: "A" merged with "B" gives "A|B", and merging "B" again changes nothing. The
        // contains check also skips a payload that appears as a substring of the existing text.
        if (other.rawJson != null && !other.rawJson.isEmpty()) {
            if (rawJson == null) {
                rawJson = other.rawJson;
            } else if (!rawJson.contains(other.rawJson)) {
                rawJson = rawJson + "|" + other.rawJson;
            }
        }
    }

    @Override
    public String toString() {
        return "GalraTixRecord{"
                + "networkName='" + networkName + '\''
                + ", adCodeId='" + adCodeId + '\''
                + ", extractSource='" + extractSource + '\''
                + ", extractStatus='" + extractStatus + '\''
                + ", title='" + title + '\''
                + ", hasVideoUrl=" + (videoUrl != null)
                + ", hasImageUrl=" + (mainImageUrl != null)
                + ", costMs=" + costMs
                + '}';
    }
}
