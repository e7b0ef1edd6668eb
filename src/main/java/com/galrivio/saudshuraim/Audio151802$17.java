package com.galrivio.saudshuraim;

/**
 * Fills the track info fields from the lookup and shows dialog 2 after closing dialog 3.
 */
final class Audio151802$17 implements TrackInfoCallback {
    final Audio151802 outer;
    final AudioItem item;

    Audio151802$17(Audio151802 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio151802.access$5300(this.outer);
        this.outer.infoTrackTitle = this.item.title;
        // A null result still shows the dialog, with blank tag fields and only the item's title
        // and url.
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.uri;
        Audio151802.access$5100(this.outer);
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        this.outer.showingTrackInfo = true;
        Audio151802.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
