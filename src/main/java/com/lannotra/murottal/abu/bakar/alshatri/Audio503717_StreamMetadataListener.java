/*
 * Forwards stream metadata for one item to loadTrackInfo, and for error codes -3 or -1 keeps the
 * returned HTML in lastBadHtml; it ignores other codes.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

final class Audio503717_StreamMetadataListener implements StreamMetadataTask.Listener {
    final Audio503717 audio;
    final AudioItem item;

    Audio503717_StreamMetadataListener(Audio503717 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.loadTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String badHTML, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = badHTML;
        }
    }
}
