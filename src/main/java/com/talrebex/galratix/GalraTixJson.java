/*
 * Turns GalraTixRecord objects into JSON text by hand with StringBuilder, either one object or a
 * batch wrapped in a "records" array. toJson calls the typed field writers in a fixed key order
 * and passes a boolean "first" flag from each call to the next, so a comma goes before every field
 * except the first one written. Null strings, zero numbers other than collectTime, and false
 * booleans are left out, so a key appears only when the record carries a value. Every key and
 * string value passes through escapeJson.
 */
package com.talrebex.galratix;

import java.util.List;

/**
 * Hand-built JSON writer for GalraTixRecord. Keys come out in a fixed order, and absent values
 * are dropped rather than written as null.
 */
public final class GalraTixJson {

    /**
     * The list itself must be non-null; an empty list gives {"records":[]}, and a null element
     * becomes the literal null through toJson, so positions in the array match the list.
     */
    public static String toBatchJson(List<GalraTixRecord> records) {
        // The capacity of 1024 chars per record is only a starting size; the builder grows beyond
        // it when records are longer.
        StringBuilder builder = new StringBuilder(records.size() * 1024);
        builder.append("{\"records\":[");
        for (int i = 0; i < records.size(); i++) {
            // A comma goes between elements only, so two records give {"records":[{...},{...}]}
            // with no trailing comma.
            if (i > 0) {
                builder.append(',');
            }
            builder.append(toJson(records.get(i)));
        }
        builder.append("]}");
        return builder.toString();
    }

    /**
     * Example: a record with only showId "a" and collectTime 5 yields
     * {"showId":"a","collectTime":5}, because every other field is null or zero and is skipped.
     */
    public static String toJson(GalraTixRecord record) {
        if (record == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(512);
        builder.append('{');
        boolean first = true;
        // Each writer's return value must be assigned back to first. Reordering these calls
        // changes only the key order, and the commas stay correct.
        first = writeStringField(builder, "lifecycleUuid", record.lifecycleUuid, first);
        first = writeStringField(builder, "showId", record.showId, first);
        first = writeStringField(builder, "adCodeId", record.adCodeId, first);
        first = writeStringField(builder, "networkPlacementId", record.networkPlacementId, first);
        first = writeStringField(builder, "networkName", record.networkName, first);
        // Zero is treated as unset, so a real value of 0 cannot be told apart from a missing one
        // and is omitted.
        if (record.networkFirmId != 0) {
            first = writeIntField(builder, "networkFirmId", record.networkFirmId, first);
        }
        first = writeStringField(builder, "adFormat", record.adFormat, first);
        if (record.adSourceAdType != 0) {
            first = writeIntField(builder, "adSourceAdType", record.adSourceAdType, first);
        }
        if (record.placementType != 0) {
            first = writeIntField(builder, "placementType", record.placementType, first);
        }
        // Both 0.0 and -0.0 compare equal to 0D, so either one is omitted.
        if (record.ecpm != 0D) {
            first = writeDoubleField(builder, "ecpm", record.ecpm, first);
        }
        first = writeStringField(builder, "title", record.title, first);
        first = writeStringField(builder, "description", record.description, first);
        first = writeStringField(builder, "ctaText", record.ctaText, first);
        first = writeStringField(builder, "advertiserName", record.advertiserName, first);
        first = writeStringField(builder, "iconUrl", record.iconUrl, first);
        first = writeStringField(builder, "mainImageUrl", record.mainImageUrl, first);
        // These flags are written only when true, so the output never contains a false value for
        // them.
        if (record.hasMainImage) {
            first = writeBooleanField(builder, "hasMainImage", true, first);
        }
        if (record.hasIcon) {
            first = writeBooleanField(builder, "hasIcon", true, first);
        }
        if (record.hasVideoView) {
            first = writeBooleanField(builder, "hasVideoView", true, first);
        }
        // The list is emitted as an escaped JSON string, not as a nested array: the value ["a"] is
        // written as "[\"a\"]".
        first = writeStringField(builder, "imageUrlListJson", record.imageUrlListJson, first);
        first = writeStringField(builder, "videoUrl", record.videoUrl, first);
        first = writeStringField(builder, "videoCoverUrl", record.videoCoverUrl, first);
        first = writeStringField(builder, "endcardUrl", record.endcardUrl, first);
        first = writeStringField(builder, "deeplinkUrl", record.deeplinkUrl, first);
        first = writeStringField(builder, "landingPageUrl", record.landingPageUrl, first);
        first = writeStringField(builder, "downloadUrl", record.downloadUrl, first);
        first = writeStringField(builder, "appStoreUrl", record.appStoreUrl, first);
        if (record.materialType != 0) {
            first = writeIntField(builder, "materialType", record.materialType, first);
        }
        if (record.interactionType != 0) {
            first = writeIntField(builder, "interactionType", record.interactionType, first);
        }
        if (record.videoDurationMs != 0) {
            first = writeLongField(builder, "videoDurationMs", record.videoDurationMs, first);
        }
        first = writeStringField(builder, "videoCountdownText", record.videoCountdownText, first);
        if (record.mainImageWidth != 0) {
            first = writeIntField(builder, "mainImageWidth", record.mainImageWidth, first);
        }
        if (record.mainImageHeight != 0) {
            first = writeIntField(builder, "mainImageHeight", record.mainImageHeight, first);
        }
        if (record.videoWidth != 0) {
            first = writeIntField(builder, "videoWidth", record.videoWidth, first);
        }
        if (record.videoHeight != 0) {
            first = writeIntField(builder, "videoHeight", record.videoHeight, first);
        }
        first = writeStringField(builder, "appName", record.appName, first);
        first = writeStringField(builder, "appPackageName", record.appPackageName, first);
        first = writeStringField(builder, "appVersion", record.appVersion, first);
        first = writeStringField(builder, "publisher", record.publisher, first);
        first = writeStringField(builder, "creativeId", record.creativeId, first);
        first = writeStringField(builder, "offerId", record.offerId, first);
        first = writeStringField(builder, "dspId", record.dspId, first);
        first = writeStringField(builder, "extractSource", record.extractSource, first);
        first = writeStringField(builder, "extractStatus", record.extractStatus, first);
        first = writeStringField(builder, "extractFailReason", record.extractFailReason, first);
        // collectTime is the only numeric field written unconditionally, so it appears even when
        // 0.
        first = writeLongField(builder, "collectTime", record.collectTime, first);
        if (record.costMs != 0) {
            first = writeLongField(builder, "costMs", record.costMs, first);
        }
        // rawJson is embedded as an escaped string, so any JSON it holds is quoted rather than
        // nested.
        first = writeStringField(builder, "rawJson", record.rawJson, first);
        builder.append('}');
        return builder.toString();
    }

    // Each writer returns the new "first field" state; null strings are skipped and keep it unchanged.
    public static boolean writeStringField(StringBuilder builder, String key, String value, boolean first) {
        if (value == null) {
            return first;
        }
        if (!first) {
            builder.append(',');
        }
        builder.append('"').append(escapeJson(key)).append('"').append(':')
                .append('"').append(escapeJson(value)).append('"');
        return false;
    }

    /**
     * append(boolean) writes the bare literal true or false. Like the other non-string writers,
     * this one always writes and returns false.
     */
    public static boolean writeBooleanField(StringBuilder builder, String key, boolean value, boolean first) {
        if (!first) {
            builder.append(',');
        }
        builder.append('"').append(escapeJson(key)).append('"').append(':').append(value);
        return false;
    }

    public static boolean writeIntField(StringBuilder builder, String key, int value, boolean first) {
        if (!first) {
            builder.append(',');
        }
        builder.append('"').append(escapeJson(key)).append('"').append(':').append(value);
        return false;
    }

    /**
     * The number comes from Double.toString, so 0.0001 is written as 1.0E-4, which is still a
     * valid JSON number.
     */
    public static boolean writeDoubleField(StringBuilder builder, String key, double value, boolean first) {
        if (!first) {
            builder.append(',');
        }
        builder.append('"').append(escapeJson(key)).append('"').append(':').append(value);
        return false;
    }

    /**
     * The full long range is written as decimal digits, with no quoting or rounding.
     */
    public static boolean writeLongField(StringBuilder builder, String key, long value, boolean first) {
        if (!first) {
            builder.append(',');
        }
        builder.append('"').append(escapeJson(key)).append('"').append(':').append(value);
        return false;
    }

    public static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        // The extra 16 chars leave room for a few escape sequences before the builder has to grow.
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        builder.append(String.format("\\u%04x", (int) ch));
                    } else {
                        builder.append(ch);
                    }
                    break;
            }
        }
        return builder.toString();
    }
}
