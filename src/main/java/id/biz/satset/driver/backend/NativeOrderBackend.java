/*
 * Turns the repository's order JSON into screen-ready ride orders for the order screen. Each call
 * hands a job to the runtime's submit. The job either returns an order object or throws, and its
 * completion handler gets either the order or an error string. The shared result method maps a
 * returned order to a RideOrder with a display stage, or passes the error to the callback. load
 * picks which order to show. submit refreshes one order or sends a command, then asks the runtime
 * to poll orders before reporting. Returned orders are copies with the order's key stored under
 * "id".
 */
package id.biz.satset.driver.backend;

import android.content.Context;

import id.biz.satset.driver.OrderContract;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** Native order loader/command bridge; errors are passed through to the callback. */
public final class NativeOrderBackend implements OrderContract.Backend {
    private final Context context;
    private final DriverRuntime runtime;

    public NativeOrderBackend(Context context) {
        // Keeps the application context, which outlives any activity context passed in.
        this.context = context.getApplicationContext();
        this.runtime = DriverRuntime.get(context);
    }

    /**
     * Scans the orders in key iteration order, skipping non-object entries and terminal statuses.
     * The first order assigned to the current driver is returned at once. Otherwise the first one
     * carrying a dispatchOffer445 object is returned. If neither exists, the job throws.
     */
    @Override public void load(OrderContract.Callback callback) {
        runtime.submit(repository -> {
            String uid = DriverSession.get(context).uid();
            JSONObject orders = repository.orders();
            Iterator<String> ids = orders.keys();
            JSONObject pending = null;
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject source = orders.optJSONObject(id);
                if (source == null || OrderCommands.terminal(source)) continue;
                // The driver id is read from driverUid, or from driverId only when driverUid is
                // absent.
                if (uid.equals(source.optString("driverUid", source.optString("driverId")))) {
                    return new JSONObject(source.toString()).put("id", id);
                }
                // Only the first offer is remembered, but a later order assigned to this driver
                // still takes precedence over it.
                if (pending == null && source.optJSONObject("dispatchOffer445") != null) {
                    pending = new JSONObject(source.toString()).put("id", id);
                }
            }
            if (pending != null) return pending;
            throw new IllegalStateException("Tidak ada pesanan aktif.");
        }, (order, error) -> result(callback, order, error));
    }

    /**
     * REFRESH only re-reads the order. Every other action is mapped by name onto
     * OrderCommands.Action, so the two enums' names must match or valueOf throws.
     */
    @Override public void submit(String orderId, OrderContract.Action action, OrderContract.Callback callback) {
        runtime.submit(repository -> {
            JSONObject order = action == OrderContract.Action.REFRESH ? repository.order(orderId)
                    : repository.command(orderId, OrderCommands.Action.valueOf(action.name()), null);
            // A COMPLETE command counts only if the returned status is a completed word, matched
            // case-insensitively. Otherwise the job fails and the driver is told to reload instead
            // of seeing completion.
            if (action == OrderContract.Action.COMPLETE && !order.optString("status")
                    .matches("(?i)COMPLETED|DELIVERED|DONE|FINISHED|SELESAI")) {
                throw new IllegalStateException("Penyelesaian belum dikonfirmasi. Muat ulang status pesanan.");
            }
            return new JSONObject(order.toString()).put("id", orderId);
        }, (order, error) -> {
            // Polls orders after every command or refresh, whether it succeeded or failed, before
            // reporting.
            runtime.pollOrders();
            result(callback, order, error);
        });
    }

    /**
     * Derives the stage by checks in priority order. For example, status ON_TRIP with
     * destinationArrivedAt set gives AT_DESTINATION, because that check comes before ON_TRIP.
     * Status TO_PICKUP with pickupArrivedAt set gives AT_PICKUP. A status matching none of the
     * checks gives OFFERED.
     */
    private static void result(OrderContract.Callback callback, JSONObject order, String error) {
        if (order == null || error != null) { callback.result(null, error); return; }
        String status = order.optString("status");
        OrderContract.Stage stage;
        if (status.matches("(?i)COMPLETED|DELIVERED|DONE|FINISHED|SELESAI")) stage = OrderContract.Stage.COMPLETED;
        else if (order.optLong("destinationArrivedAt") > 0) stage = OrderContract.Stage.AT_DESTINATION;
        else if (status.equalsIgnoreCase("ON_TRIP") || status.equalsIgnoreCase("COMPLETION_PENDING")) stage = OrderContract.Stage.ON_TRIP;
        else if (order.optLong("pickupArrivedAt") > 0) stage = OrderContract.Stage.AT_PICKUP;
        else if (status.matches("(?i)ACCEPTED|TO_PICKUP")) stage = OrderContract.Stage.ACCEPTED;
        else stage = OrderContract.Stage.OFFERED;
        // A missing id becomes an empty string. Fare is formatted with Indonesian grouping, so
        // 25000 shows as "Rp25.000", and a missing fare shows a dash.
        OrderContract.RideOrder item = new OrderContract.RideOrder(
                order.optString("id"),
                DriverRuntime.text(order, "customerName", "recipientName"),
                DriverRuntime.text(order, "pickupAddress", "from"),
                DriverRuntime.text(order, "destinationAddress", "to"),
                DriverRuntime.text(order, "payment", "paymentMethod"),
                order.has("fare")
                        ? "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(order.optLong("fare"))
                        : "\u2014",
                stage);
        callback.result(item, null);
    }
}
