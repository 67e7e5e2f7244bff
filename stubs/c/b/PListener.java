// Stand-in for the pay SDK's pay listener (billing is not rebuilt).
package c.b;

public interface PListener {
    void unknow();

    void succeed();

    void orderId(String orderId);

    void fail(int code, String reason);
}
