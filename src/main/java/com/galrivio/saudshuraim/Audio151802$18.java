package com.galrivio.saudshuraim;

/**
 * Shows the info dialog with only the item's title and url, all tag fields left blank.
 */
final class Audio151802$18 implements Runnable {
    final Audio151802 outer;
    final AudioItem item;

    Audio151802$18(Audio151802 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio151802.access$5300(this.outer);
        Audio151802.access$5500(this.outer);
        this.outer.infoTrackTitle = this.item.title;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.uri;
        Audio151802.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        // Dialog 3 was removed at the start of run, and the fields are set before dialog 2 is
        // shown.
        this.outer.showDialog(2);
    }
}
