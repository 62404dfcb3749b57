// Stand-in for the AppCompat activity base (obfuscated android.support.v7.a.b): a plain framework Activity.
package android.support.v7.a;

public class b extends android.app.Activity {
}
