package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Shows track info from the item alone, with every tag field blanked, after first removing dialog
 * 3.
 */
final class Audio503717$18 implements Runnable {
    final Audio503717 audio;
    final AudioItem item;

    Audio503717$18(Audio503717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio503717.access$4500(this.audio);
        Audio503717.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The fields are all assigned before this call and before dialog 2 opens.
        Audio503717.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
