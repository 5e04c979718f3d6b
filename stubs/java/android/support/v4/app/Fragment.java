// Stand-in for the support library's Fragment, which Glide 3.7.0's API names; the app uses AndroidX and never makes one.
package android.support.v4.app;

public class Fragment {
}
