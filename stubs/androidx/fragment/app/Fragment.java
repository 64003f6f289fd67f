// Stand-in for androidx.fragment's Fragment: the project only tests whether a value is one.
package androidx.fragment.app;

public class Fragment {
}
