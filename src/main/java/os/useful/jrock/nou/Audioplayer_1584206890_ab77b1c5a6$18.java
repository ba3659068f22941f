package os.useful.jrock.nou;

final class Audioplayer_1584206890_ab77b1c5a6$18
implements Runnable {
final Audioplayer_1584206890_ab77b1c5a6 audioplayer;
final AudioItem item;

Audioplayer_1584206890_ab77b1c5a6$18(Audioplayer_1584206890_ab77b1c5a6 audioplayer, AudioItem audioItem) {
this.audioplayer = audioplayer;
this.item = audioItem;
}

@Override
public final void run() {
// Used when no track info is available: only the title and location come from the item, and the
// rest are cleared.
this.audioplayer.removeDialog(3);
Audioplayer_1584206890_ab77b1c5a6.access$5400(this.audioplayer);
Audioplayer_1584206890_ab77b1c5a6.access$5600(this.audioplayer);
this.audioplayer.infoTitle = this.item.title;
this.audioplayer.infoArtist = "";
this.audioplayer.infoAlbum = "";
this.audioplayer.infoYear = "";
this.audioplayer.infoDetails = "";
this.audioplayer.infoLocation = this.item.location;
Audioplayer_1584206890_ab77b1c5a6.access$5100(this.audioplayer);
this.audioplayer.infoDialogShown = true;
this.audioplayer.showDialog(2);
}
}
