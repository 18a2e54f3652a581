/*
 * Supplies the fixed choice lists for driver vehicle registration: brand names, colour names and a
 * run of model years counting down from a given latest year.
 */
package id.biz.satset.driver;

/**
 * Data pendaftaran motor untuk pendaftaran Driver.
 */
public final class VehicleOptions {
    /**
     * Each name must match a VehicleCatalog key exactly, or models() returns an empty list for
     * it.
     */
    public static final String[] BRANDS = {
            "Honda", "Yamaha", "Suzuki", "Kawasaki", "TVS", "Vespa", "Piaggio", "SYM", "Kymco",
            "Benelli", "Keeway", "KTM", "Husqvarna", "Bajaj", "Royal Enfield", "BMW Motorrad",
            "Ducati", "Aprilia", "Moto Guzzi", "Triumph", "Harley-Davidson", "CFMoto", "QJMotor", "Zontes",
            "Viar", "SM Sport", "Minerva", "Kaisar", "Gazgas", "Volta", "Gesits", "Alva", "Polytron", "United",
            "Selis", "Uwinfly", "Yadea", "Aima", "NIU", "Segway", "Smoot", "Charged", "Electrum", "Ilectra",
            "ION Mobility", "Davigo", "Rakata", "Greentech", "Exotic", "Pacific", "Goda", "Sunra", "Enine", "Tangkas",
            "Quest", "BF Goodrich", "Tomida", "Maka"
    };
    public static final String[] COLORS = {
            "Hitam", "Putih", "Merah", "Biru", "Abu-abu", "Silver", "Hijau", "Kuning", "Oranye", "Cokelat", "Krem",
            "Ungu", "Merah muda", "Emas", "Hitam Putih", "Hitam Merah", "Hitam Biru"
    };

    /**
     * Returns 16 year strings in descending order from latest. For latest = 100 the array runs
     * "100", "99" down to "85". No bound is applied, so small or negative inputs give negative
     * years as text.
     */
    public static String[] years(int latest) {
        String[] value = new String[16];
        for (int index = 0; index < value.length; index++) value[index] = Integer.toString(latest - index);
        return value;
    }
    private VehicleOptions() {}
}
