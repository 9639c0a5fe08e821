package e0;

/**
 * Stand-in for the USB serial library's write buffer (the library is not served). Writers append
 * to i and notify this object, whose monitor guards i; the device's writer thread sends what i
 * holds.
 */
public class c_2 {
    public final okio.Buffer i = new okio.Buffer();
}
