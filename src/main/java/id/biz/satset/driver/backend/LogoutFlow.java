/*
 * Runs the logout steps in a fixed order: resolve the owner, go offline, load the orders, refuse
 * if the owner still holds a non-terminal order, unregister, and finally clear. An empty owner
 * skips straight to clear.
 */
package id.biz.satset.driver.backend;

import java.util.Iterator;

import org.json.JSONObject;

public final class LogoutFlow {
    public interface Steps {
        String owner() throws Exception;
        void offline() throws Exception;
        JSONObject orders() throws Exception;
        void unregister() throws Exception;
        void clear() throws Exception;
    }

    public static void run(Steps steps) throws Exception {
        String uid = steps.owner();
        if (!uid.isEmpty()) {
            steps.offline();
            JSONObject orders = steps.orders();
            if (orders == null) throw new IllegalStateException("Pesanan belum terkonfirmasi. Coba keluar lagi.");
            Iterator<String> ids = orders.keys();
            while (ids.hasNext()) {
                JSONObject order = orders.optJSONObject(ids.next());
                // Ownership is read from driverUid, with driverId used when driverUid is absent.
                if (order != null && uid.equals(order.optString("driverUid", order.optString("driverId")))
                        && !OrderCommands.terminal(order))
                    throw new IllegalStateException("Selesaikan pesanan aktif sebelum keluar.");
            }
            // Unregistering is best effort, so its failure still lets clear run. A failure in any
            // earlier step aborts the flow before clear.
            try { steps.unregister(); } catch (Exception ignored) {}
        }
        steps.clear();
    }

    private LogoutFlow() {}
}
