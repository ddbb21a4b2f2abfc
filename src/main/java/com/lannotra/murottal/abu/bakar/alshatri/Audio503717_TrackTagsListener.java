package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Fills the track-info fields from the tags read for one item, then opens dialog 2.
 */
final class Audio503717$17 implements TrackTagsListener {
    final Audio503717 audio;
    final AudioItem item;

    Audio503717$17(Audio503717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags metadata) {
        this.audio.removeDialog(3);
        Audio503717.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Missing tags blank the artist, album and year rather than leaving values from an earlier
        // track.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Cleared on every call so no stream text from an earlier track remains.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio503717.access$4300(this.audio);
        // Set before showDialog so the dialog sees the flag already raised.
        this.audio.showingTrackInfo = true;
        Audio503717.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
