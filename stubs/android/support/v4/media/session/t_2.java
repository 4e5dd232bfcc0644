package android.support.v4.media.session;

import O2.f_2;
import O2.i_2;

/**
 * Plain stand-in for Flutter's event channel, under its packaged name: A0 sets its stream handler
 * on the messenger.
 */
public final class t_2 {
    private final f_2 messenger;
    private final String name;

    public t_2(f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void A0(i_2 handler) {
        messenger.setStreamHandler(name, handler);
    }
}
