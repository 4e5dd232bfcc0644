package E2;

import O2.f_2;

/**
 * Plain stand-in for Flutter's Dart executor: field o is the binary messenger.
 */
public class b_2 {
    public final f_2 o = new f_2();
}
