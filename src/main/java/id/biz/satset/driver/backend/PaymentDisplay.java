/*
 * Computes the driver's net service fee from an order and formats it for display. It returns NaN,
 * shown as a dash, whenever any amount is missing, malformed or inconsistent, rather than
 * estimating.
 */
package id.biz.satset.driver.backend;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Exact net service fee display; invalid amounts are never estimated. */
public final class PaymentDisplay {
    private PaymentDisplay() {}

    /**
     * Only a finite, non-negative, whole Number is accepted, so the text "5000" gives NaN. An
     * absent optional key gives 0, and an absent required key gives NaN.
     */
    private static double amount(JSONObject order, String key, boolean optional) {
        if (!order.has(key)) return optional ? 0.0 : Double.NaN;
        Object value = order.opt(key);
        if (!(value instanceof Number)) return Double.NaN;
        double result = ((Number) value).doubleValue();
        return Double.isFinite(result) && result >= 0 && result == Math.rint(result) ? result : Double.NaN;
    }

    /**
     * Example: fee 5000, discount 2000 and promo 500 give a net discount of 1500 and a result of
     * 3500. A promo above the discount, or a net discount above the fee, gives NaN. A promo object
     * without an amount also gives NaN.
     */
    public static double netServiceFee(JSONObject order) {
        double fee = amount(order, "customerServiceFee", false);
        double discount = amount(order, "discount", true);
        JSONObject promo = order.optJSONObject("merchantPromo277");
        double promoAmount = promo == null ? 0.0 : amount(promo, "amount", false);
        double netDiscount = discount - promoAmount;
        if (!Double.isFinite(fee) || !Double.isFinite(discount) || !Double.isFinite(promoAmount)
                || promoAmount > discount || netDiscount > fee) return Double.NaN;
        return fee - netDiscount;
    }

    public static String netServiceFeeText(JSONObject order) {
        double fee = netServiceFee(order);
        if (!Double.isFinite(fee)) return "\u2014";
        // Formats with Indonesian grouping and a space after the prefix, so 3500 shows as "Rp
        // 3.500".
        return "Rp " + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(fee);
    }
}
