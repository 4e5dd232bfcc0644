package O2;

/**
 * Plain stand-in for Flutter's event sink: a sends one event.
 */
public interface g_2 {
    void a(Object event);
}
