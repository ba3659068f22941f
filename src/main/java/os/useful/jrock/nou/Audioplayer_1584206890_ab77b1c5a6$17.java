package os.useful.jrock.nou;

final class Audioplayer_1584206890_ab77b1c5a6$17
implements TrackInfoCallback {
final Audioplayer_1584206890_ab77b1c5a6 audioplayer;
final AudioItem item;

Audioplayer_1584206890_ab77b1c5a6$17(Audioplayer_1584206890_ab77b1c5a6 audioplayer, AudioItem audioItem) {
this.audioplayer = audioplayer;
this.item = audioItem;
}

@Override
public final void onInfoLoaded(TrackInfo info) {
// Dialog 3 is dismissed before info dialog 2 is filled and shown.
this.audioplayer.removeDialog(3);
Audioplayer_1584206890_ab77b1c5a6.access$5400(this.audioplayer);
this.audioplayer.infoTitle = this.item.title;
// A null info clears the fields, so values from a previously shown track never carry over.
if (info != null) {
this.audioplayer.infoArtist = info.artist;
this.audioplayer.infoAlbum = info.album;
this.audioplayer.infoYear = info.year;
} else {
this.audioplayer.infoArtist = "";
this.audioplayer.infoAlbum = "";
this.audioplayer.infoYear = "";
}
// The details are always cleared, whatever the info holds.
this.audioplayer.infoDetails = "";
this.audioplayer.infoLocation = this.item.location;
Audioplayer_1584206890_ab77b1c5a6.access$5100(this.audioplayer);
this.audioplayer.infoDialogShown = true;
Audioplayer_1584206890_ab77b1c5a6.access$5600(this.audioplayer);
this.audioplayer.showDialog(2);
}
}
