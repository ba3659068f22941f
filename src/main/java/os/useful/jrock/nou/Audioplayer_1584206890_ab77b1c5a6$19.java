package os.useful.jrock.nou;

import android.widget.Toast;

final class Audioplayer_1584206890_ab77b1c5a6$19
implements Runnable {
final Audioplayer_1584206890_ab77b1c5a6 audioplayer;

Audioplayer_1584206890_ab77b1c5a6$19(Audioplayer_1584206890_ab77b1c5a6 audioplayer) {
this.audioplayer = audioplayer;
}

@Override
public final void run() {
this.audioplayer.removeDialog(3);
// Dismisses dialog 3, then shows a long toast, since 1 is Toast.LENGTH_LONG.
Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
}
}
