package O2;

/**
 * Plain stand-in for Flutter's method call handler.
 */
public interface o_2 {
    void onMethodCall(m_2 call, p_2 result);
}
