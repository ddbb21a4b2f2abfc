package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Shows track info from the item alone, with every tag field blanked, after first removing the
 * get track info dialog.
 */
final class Audio503717_ShowItemTrackInfo implements Runnable {
    final Audio503717 audio;
    final AudioItem item;

    Audio503717_ShowItemTrackInfo(Audio503717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio503717.GET_TRACK_INFO_DIALOG);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The fields are all assigned before the track info dialog opens.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio503717.TRACK_INFO_DIALOG);
    }
}
