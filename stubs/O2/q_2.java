package O2;

/**
 * Plain stand-in for Flutter's method channel: b sets its handler on the messenger.
 */
public final class q_2 {
    private final f_2 messenger;
    private final String name;

    public q_2(f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void b(o_2 handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
