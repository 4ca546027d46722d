/*
 * Moves a fixed set of public String fields as one group by reflection: copyMetadata copies each
 * from another instance, writeMetadata puts the ones that are set into a JSONObject under the
 * field's own name, and readMetadata reads them back as strings. All three walk the same list from
 * fields(), which holds only the instance fields declared in this class. Fields that subclasses
 * declare, such as a playlist's path or name, are not part of it.
 */
package com.pridetia.britishradio;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The descriptive fields of a playlist (text only), which the playlist services copy from the playlist
 * being expanded to its expander, and which are saved with the playlist. {@link #folder} is the asset
 * folder.
 */
abstract class PlaylistMetadata {
    /**
     * Each field here must stay a String: readMetadata stores optString results through
     * reflection, and Field.set rejects a String for a field of another type.
     */
    public String adCount, albumArtHeight, albumArtInfo, albumArtScaled, albumArtWidth, annotation, artist,
            artwork, artworkUrl, attributes, author, baseDescription, baseFilename, baseTitle, baseType,
            baseUrl, category, checksum, copyright, count, country, created, createdAt, creator,
            currentPosition, currentTrack, date, defaultDescription, defaults, defaultTitle,
            defaultTrackType, description, descriptionPrefix, descriptions, directory, extension, extra,
            extras, fileExtension, filename, fileNamePrefix, filePrefix, files, fileSuffix, flags, folder,
            format, genre, homepage, icon, image, imageName, imagesUrl, imageUrl, info, intTrackTypeCodes,
            jingleCount, kind, language, lastUpdated, license, link, listName, location, logoUrl, maxTracks,
            metadata, mode, options, orderTracks, origin, pageUrl, playlistIntTrackTypeCodes,
            playlistItemsPerTrackType, playlistTotalItems, playlistTotalItemsPerTrackType,
            playlistTrackTypeDesc, playMode, position, prefix, properties, quality, readerType, region,
            repeat, server, settings, shuffle, siteUrl, songCount, sortOrder, source, sourcePath, sourceUrl,
            subtitle, suffix, summary, tags, timeshifted, timestamp, title, titlePrefix, titles,
            totalDuration, totalPlaylistItems, totalTracksPerTrackType, trackFiles, tracks, trackType,
            trackTypePrefix, trackTypes, type, updated, updatedAt, url, urlPrefix, username, version, website;

    /** Copies every metadata field of other. */
    void copyMetadata(PlaylistMetadata other) {
        // Nulls are copied too, so a field left unset in other is cleared here as well.
        for (Field field : fields()) {
            try {
                field.set(this, field.get(other));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Puts the fields that are set into object, under their names. */
    void writeMetadata(JSONObject object) throws JSONException {
        for (Field field : fields()) {
            try {
                // putOpt skips null values, so fields that are not set leave no key in the file.
                object.putOpt(field.getName(), field.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads the fields that object holds. */
    void readMetadata(JSONObject object) {
        for (Field field : fields()) {
            try {
                // isNull is true both for a missing key and for a JSON null, so such fields keep
                // their current value.
                if (!object.isNull(field.getName())) {
                    // optString turns a number or boolean in the file into its text.
                    field.set(this, object.optString(field.getName()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Field[] fields() {
        // getDeclaredFields gives back a new array on each call, so it can be compacted in place.
        Field[] declared = PlaylistMetadata.class.getDeclaredFields();
        int count = 0;
        for (Field field : declared) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // Instance fields are moved to the front of the same array. The write slot never
                // passes the read slot, so no field that is still to be read is overwritten. For
                // example, [static s, a, b] becomes [a, b, b] with count 2.
                declared[count++] = field;
            }
        }
        // Copying only the first count entries drops the leftover tail.
        return java.util.Arrays.copyOf(declared, count);
    }
}
