package O2;

/**
 * Plain stand-in for Flutter's method call result: a success, b error, c not implemented.
 */
public interface p_2 {
    void a(Object result);

    void b(String errorCode, String errorMessage, Object errorDetails);

    void c();
}
