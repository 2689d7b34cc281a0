/*
 * A Parcelable value describing one playable track and how to find it: an asset path, or a uri for
 * network types. Two notions of identity are kept. areSame needs both uri and title to match.
 * matches needs only the uri and never accepts the shared empty item. The type flags say how the
 * service opens the track and whether it can be kept offline. Parceling writes and reads the eight
 * fields in one fixed order.
 */
package com.mivorio.dev616728.app618328;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed that
 * expands into its episodes.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The names in the screens' track type arrays; anything unknown is an asset file. */
        static TrackType parse(String name) {
            // The match ignores case, so "remote_file" gives REMOTE_FILE. A null or unrecognised
            // name matches nothing and falls through to ASSET.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }

            return ASSET;
        }
    }

    /**
     * A single shared instance, so a reference comparison with empty() is enough to test for "no
     * track".
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, "", "", "", "");

    /** What identifies the track: its file name for an asset, the address it plays from otherwise. */
    public String uri;
    public String title;
    public String description;
    /** Where an asset lies under the app's assets: the playlist's folder, then the file. */
    public String path;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(TrackType type, String uri, String title, String description, String folder) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;

        if (type == TrackType.ASSET) {
            // For example, folder "jazz" and uri "a.mp3" give "jazz/a.mp3", and an empty folder
            // gives "a.mp3". Non-asset items keep a null path.
            path = TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
        }
    }

    /** The one shared item that stands for no track; the screens compare it by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }

        // Equal references, including two nulls, count as the same. Otherwise both items must be
        // non-null and agree on uri and title; TextUtils.equals treats two null fields as equal.
        return (a != null) && (b != null) && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** True when the other item is the same track; the empty item matches nothing. */
    public boolean matches(AudioItem other) {
        // Only the uri is compared, so a retitled copy of a track still matches.
        return (other != null) && (other != EMPTY) && (this != EMPTY) && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Played from the network rather than from the app. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isUrl() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isStream() {
        return type == TrackType.LIVE_STREAM;
    }

    /** A remote file can be downloaded, and so kept for offline play. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isCacheable() {
        return isDownloadable();
    }

    /** Only an address means something to whoever the track is shared with. */
    public boolean isUriShareable() {
        return isUrl();
    }

    protected AudioItem(Parcel in) {
        // valueOf throws on a name that is not a TrackType. The reads below must stay in the same
        // order as the writes in writeToParcel.
        type = TrackType.valueOf(in.readString());
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        path = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes first, as its name string, because the parcel constructor reads it first.
        dest.writeString(type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(path);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
