package O2;

/**
 * Plain stand-in for Flutter's event channel stream handler.
 */
public interface i_2 {
    void onListen(Object arguments, g_2 events);

    void onCancel(Object arguments);
}
