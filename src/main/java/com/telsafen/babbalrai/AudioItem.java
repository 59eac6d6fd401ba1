/*
 * Describes one playable track or stream by its URI, text fields and Kind, and says where it comes
 * from: an asset when the URI has no scheme, downloadable when it is http or https. Builder fills
 * only uri, title, description and kind, leaving album, artist and year null. isSameItem is the
 * loose comparison AudioService uses to decide whether the track in the player is still the
 * playlist's current one. The Parcel code writes and reads all seven fields in one fixed order.
 */
package com.telsafen.babbalrai;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable so it can travel in intents and saved state.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri, title, description;
        public Kind kind = Kind.AUDIO;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.kind = kind;
            return item;
        }
    }

    public String uri, title, description, album, artist, year;
    public Kind kind = Kind.AUDIO;

    private AudioItem() {
    }

    public boolean hasUri() {
        // An empty string counts as no URI, the same as null.
        return uri != null && uri.length() > 0;
    }

    /**
     * A uri without a scheme is an asset path, relative to the playlist's folder.
     */
    public boolean isAsset() {
        // For example, "music/intro.mp3" has no scheme and is an asset, while a URI starting with
        // http: is not.
        return hasUri() && Uri.parse(uri).getScheme() == null;
    }

    /**
     * The asset path of this item in folder; null or "" means the root of the assets.
     */
    public String assetPath(String folder) {
        // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
        return (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    /**
     * Only http(s) uris can be downloaded into the cache.
     */
    public boolean isCacheable() {
        String scheme = hasUri() ? Uri.parse(uri).getScheme() : null;
        // Calling equalsIgnoreCase on the literals makes a null scheme simply false, and it also
        // accepts HTTP in capitals.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Trimmed, lower-cased and without a trailing slash, so two spellings of one address match.
     */
    public static String normalize(String uri) {
        String s = uri.trim().toLowerCase(Locale.ROOT);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Equal items, or two items whose uris normalize alike. Null matches only null.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Full equality is tried first; otherwise only the URIs count, so the same address with a
        // different title still matches.
        return a.equals(b) || (a.uri != null && b.uri != null && normalize(a.uri).equals(normalize(b.uri)));
    }

    /**
     * An item with no uri, standing for "no track".
     */
    public static AudioItem none() {
        return new AudioItem();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // All seven fields take part, as in hashCode below, so equal items hash alike.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, kind);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The kind travels as its enum name and createFromParcel turns it back with valueOf, so
        // the read order there must stay exactly this.
        dest.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
