// Stand-in for the pay SDK (billing is not rebuilt). It opens orders but takes no money, so every
// payment fails and every order it opened stays unpaid.
package c.b;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BP {
    private static final int PLUGIN_VERSION = 1;
    private static final int NOT_PAID = 7001;
    private static final int NO_ORDER = 7002;
    private static final String UNPAID = "NOTPAY";

    private static final Set<String> orders = ConcurrentHashMap.newKeySet();

    public static void pay(String name, String intro, double price, boolean isZhiPay, PListener listener) {
        String orderId = UUID.randomUUID().toString().replace("-", "");
        orders.add(orderId);
        listener.orderId(orderId);
        listener.fail(NOT_PAID, "not paid: this stand-in takes no money");
    }

    public static void query(String orderId, QListener listener) {
        if (orderId != null && orders.contains(orderId)) {
            listener.succeed(UNPAID);
        } else {
            listener.fail(NO_ORDER, "no such order: " + orderId);
        }
    }

    public static int getPluginVersion() {
        return PLUGIN_VERSION;
    }
}
