/*
 * Holds the types shared by the ride order flow: an immutable RideOrder snapshot with its Stage,
 * the Action values a driver can send, and a Backend whose load and submit both report back
 * through one Callback carrying an order and an error string.
 */
package id.biz.satset.driver;

/** Order model, actions and stages, plus the backend callbacks that load and update an order. */
public final class OrderContract {
  private OrderContract() {}
  public enum Action { ACCEPT, ARRIVE_PICKUP, DEPART, ARRIVE_DESTINATION, COMPLETE, REFRESH }
  public enum Stage { OFFERED, ACCEPTED, AT_PICKUP, ON_TRIP, AT_DESTINATION, COMPLETED }

  /**
   * All fields are final, so a stage change means building a new RideOrder.
   */
  public static final class RideOrder {
    public final String id, customer, pickup, destination, payment, fare;
    public final Stage stage;
    public RideOrder(String id, String customer, String pickup, String destination,
                     String payment, String fare, Stage stage) {
      this.id = id; this.customer = customer; this.pickup = pickup;
      this.destination = destination; this.payment = payment; this.fare = fare; this.stage = stage;
    }
  }

  public interface Callback { void result(RideOrder order, String error); }
  public interface Backend {
    void load(Callback callback);
    void submit(String orderId, Action action, Callback callback);
  }
}
