package E2;

/**
 * Plain stand-in for Flutter's engine (FlutterEngine): no Dart runs here; field c is its Dart
 * executor, which holds the in-process messenger that the channels register with.
 */
public class c_2 {
    public final b_2 c = new b_2();
}
