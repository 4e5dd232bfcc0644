package u2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for Flutter's FlutterActivity: creating the activity builds the engine and lets
 * the subclass configure it; nothing is drawn.
 */
public class c_2 extends Activity {
    private E2.c_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new E2.c_2();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(E2.c_2 flutterEngine) {
    }

    public E2.c_2 getFlutterEngine() {
        return flutterEngine;
    }
}
