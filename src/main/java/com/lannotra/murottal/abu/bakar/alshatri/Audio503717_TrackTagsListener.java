/*
 * Serves as the tag-reading callback for a single item: the title and description always come from
 * the item, and the tags supply only the artist, album and year.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Fills the track-info fields from the tags read for one item, then opens the track info dialog.
 */
final class Audio503717_TrackTagsListener implements TrackTagsListener {
    final Audio503717 audio;
    final AudioItem item;

    Audio503717_TrackTagsListener(Audio503717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags metadata) {
        this.audio.removeDialog(Audio503717.GET_TRACK_INFO_DIALOG);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result sets the artist, album and year to empty strings. The shoutcast field is
        // always blank on this path.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(Audio503717.TRACK_INFO_DIALOG);
    }
}
