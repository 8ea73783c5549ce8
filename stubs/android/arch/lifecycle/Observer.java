// Stand-in for android.arch.lifecycle (not served on Maven Central): the part that the support
// library 28.0.0 calls, written from those calls.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
