package os.useful.jrock.nou;

final class Audioplayer_1584206890_ab77b1c5a6$16
implements TrackResolver.Callback {
final Audioplayer_1584206890_ab77b1c5a6 audioplayer;
final AudioItem item;

Audioplayer_1584206890_ab77b1c5a6$16(Audioplayer_1584206890_ab77b1c5a6 audioplayer, AudioItem audioItem) {
this.audioplayer = audioplayer;
this.item = audioItem;
}

@Override
public final void onError(String value, int n) {
// Only codes -1 and -3 store the message. Every other code is ignored.
switch (n) {
case -1: 
case -3: {
this.audioplayer.errorMessage = value;
return;
}
}
}

@Override
public final void onResult(ResolvedTrack result) {
// Forwards the result together with the item this callback was created for.
Audioplayer_1584206890_ab77b1c5a6.access$3300(this.audioplayer, this.item, result);
}
}
