// Stand-in for the pay SDK's order query listener (billing is not rebuilt).
package c.b;

public interface QListener {
    void succeed(String state);

    void fail(int code, String reason);
}
