/*
 * Holds a fixed list of motorcycle models for each brand, split into scooter ("Matik"), manual and
 * electric groups, and answers lookups by brand and category label. The static block fills DATA
 * once, when the class loads. models() then picks one group by its category position and splits
 * the pipe-joined string, so each call returns a new array. An unmatched brand, an unmatched
 * category or an empty group yields an empty array.
 */
package id.biz.satset.driver;

import java.util.LinkedHashMap;
import java.util.Map;

/** Data katalog model motor per merek dan jenis untuk pendaftaran. */
public final class VehicleCatalog {
    /**
     * Maps each brand to three pipe-joined model strings in the order Matik, manual, electric.
     * LinkedHashMap keeps brands in the order they were put, and only the static block below
     * writes to the map.
     */
    private static final Map<String, String[]> DATA = new LinkedHashMap<>();

    /**
     * A null or unknown brand misses the map, and a null category matches none of the labels, so
     * both give an empty array rather than an exception.
     */
    public static String[] models(String brand, String category) {
        String[] groups = DATA.get(brand);
        if (groups == null) return new String[0];
        // Category labels must equal these strings exactly. For example, "Motor listrik" picks
        // index 2, while a lower-case "matik" maps to -1.
        int index = "Matik".equals(category) ? 0 : "Manual / bebek / kopling".equals(category)
                ? 1 : "Motor listrik".equals(category) ? 2 : -1;
        // The empty check is needed because splitting "" yields one empty element, which would
        // show up as a blank model. For Suzuki with "Motor listrik" the group is "", so the result
        // has length 0. The pipe is escaped because split takes a regex.
        return index < 0 || groups[index].isEmpty() ? new String[0] : groups[index].split("\\|");
    }
    private VehicleCatalog() {}

    static {
    // Keys mirror VehicleOptions.BRANDS, and a brand listed there with no entry here gets no
    // models. Every array needs all three elements, trailing empty ones included. A shorter array
    // makes models() throw ArrayIndexOutOfBoundsException. Model names must not contain "|".
    DATA.put("Honda", new String[]{
"BeAT|BeAT Street|Scoopy|Vario 110|Vario 125|Vario 150|Vario 160|Stylo 160|Genio|PCX 125|PCX 150|PCX 160|ADV 150|ADV 160|Spacy|Forza 250",
"Supra X 125|Supra GTR 150|Revo|Revo Fit|Revo X|Blade|Sonic 150R|CB150R Streetfire|CB150 Verza|Verza 150|CBR150R|CBR250RR|MegaPro|Tiger|CRF150L|CRF250L|Win",
"EM1 e:|ICON e:|CUV e:"});
    DATA.put("Yamaha", new String[]{
"Mio|Mio J|Mio GT|Mio M3|Mio Z|Mio S|Soul GT|X-Ride|Fino|FreeGo|Gear 125|Gear Ultima|Fazzio|Grand Filano|Lexi 125|Lexi LX 155|NMAX|NMAX Turbo|Aerox 155|Aerox Alpha|XMAX",
"Jupiter Z|Jupiter Z1|Jupiter MX|MX King 150|Vega R|Vega ZR|Vega Force|Force|V-Ixion|Vixion R|Byson|XSR 155|R15|R25|MT-15|MT-25|WR155R|Scorpio|RX-King",
"E01"});
    DATA.put("Suzuki", new String[]{
"Address|Nex|Nex II|Nex Crossover|Burgman Street 125 EX|Skywave|Skydrive|Spin",
"Satria F150|Satria Pro|Smash|Smash FI|Shogun 125|Shogun Axelo|GSX-R150|GSX-S150|GSX150 Bandit|Raider|Thunder 125|TS 125",
""});
    DATA.put("Kawasaki", new String[]{
"J300",
"Ninja 150|Ninja 250|Ninja 250 SL|Ninja ZX-25R|Ninja ZX-4RR|KLX 150|KLX 230|KLX 250|D-Tracker 150|D-Tracker X|W175|W175TR|W250|Z125 Pro|Z250|Athlete|Edge|Blitz",
"Ninja e-1|Z e-1"});
    DATA.put("TVS", new String[]{
"Dazz|Callisto|Ntorq 125|Jupiter",
"Neo XR|Rockz|Max 125|Apache RTR 160|Apache RTR 180|Apache RTR 200|Ronin",
"iQube"});
    DATA.put("Vespa", new String[]{
"LX 125|LX 150|S 125|S 150|Primavera 150|Sprint 150|GTS 150|GTS 300|946",
"PX 150|PX 200|Excel|Exclusive",
"Elettrica"});
    DATA.put("Piaggio", new String[]{
"Liberty 100|Liberty 150|Medley 150|Beverly|MP3|Zip",
"",
"1"});
    DATA.put("SYM", new String[]{
"Attila|Jet 14|Jet X|Fiddle|Joyride|Cruisym|Maxsym",
"Sport Rider",
""});
    DATA.put("Kymco", new String[]{
"Like 150i|Like 200i|Racing King|GP 125|Downtown 250i|X-Town 250i|AK 550|Agility|Free LX",
"",
"Ionex"});
    DATA.put("Benelli", new String[]{
"Panarea 125|Caffenero 150|Zafferano 250",
"Motobi 152|Motobi 200|Patagonian Eagle|TNT 135|TNT 249S|TRK 251|Leoncino 250|Leoncino 500",
""});
    DATA.put("Keeway", new String[]{
"Shiny 150",
"V250 FI|SCR 250V|Versilia",
""});
    // Brands with no scooters keep "" in the first slot so that their manual list stays at index
    // 1.
    DATA.put("KTM", new String[]{
"",
"Duke 200|Duke 250|Duke 390|RC 200|RC 250|RC 390|Adventure 250|Adventure 390",
""});
    DATA.put("Husqvarna", new String[]{
"",
"Svartpilen 200|Svartpilen 250|Svartpilen 401|Vitpilen 401",
""});
    DATA.put("Bajaj", new String[]{
"",
"Pulsar 135 LS|Pulsar 180|Pulsar 200 NS|Pulsar 220|Discover 125",
""});
    DATA.put("Royal Enfield", new String[]{
"",
"Classic 350|Bullet 350|Meteor 350|Hunter 350|Himalayan|Interceptor 650|Continental GT 650",
""});
    DATA.put("BMW Motorrad", new String[]{
"C 400 X|C 400 GT",
"G 310 R|G 310 GS|F 750 GS|F 850 GS|R 1250 GS",
"CE 04|CE 02"});
    DATA.put("Ducati", new String[]{
"",
"Monster|Scrambler|Multistrada|Panigale|Diavel",
""});
    DATA.put("Aprilia", new String[]{
"SR GT 200",
"RS 125|RS 660|Tuono 660",
""});
    DATA.put("Moto Guzzi", new String[]{
"",
"V7|V9|V85 TT",
""});
    DATA.put("Triumph", new String[]{
"",
"Speed 400|Scrambler 400 X|Bonneville|Trident 660|Tiger Sport 660",
""});
    DATA.put("Harley-Davidson", new String[]{
"",
"Street 500|Sportster|Iron 883|Street Bob|Road King",
""});
    DATA.put("CFMoto", new String[]{
"",
"150 NK|250 NK|250 SR|450 SR|450 MT|650 MT",
""});
    DATA.put("QJMotor", new String[]{
"Fort 250",
"SRK 250|SRV 250|SRT 550",
""});
    DATA.put("Zontes", new String[]{
"350D|350E",
"155U|155G|350T",
""});
    DATA.put("Viar", new String[]{
"",
"Star|Cross X 150|Vintech 200",
"Q1|N1|N2|C2|NX"});
    DATA.put("SM Sport", new String[]{
"SM Classic",
"SM Sport 110|SM Sport 125|SM Sport 150|V16",
""});
    DATA.put("Minerva", new String[]{
"GTR 150",
"Sachs 150|R150|R200|X-Road 150",
""});
    DATA.put("Kaisar", new String[]{
"",
"Ruby V250|Ruby 150|Ruby 100",
""});
    DATA.put("Gazgas", new String[]{
"",
"Hummer 150|Gorilla 110|Raptor 100",
""});
    // Electric-only brands put "" in both earlier slots, so their list stays at index 2 and Matik
    // or manual lookups for them return nothing.
    DATA.put("Volta", new String[]{
"",
"",
"401|402|403|Virgo|Mandala|Eagle|Patriot"});
    DATA.put("Gesits", new String[]{
"",
"",
"G1|Raya G|Raya E"});
    DATA.put("Alva", new String[]{
"",
"",
"One|One XP|Cervo|Cervo Boost Charge|N3"});
    DATA.put("Polytron", new String[]{
"",
"",
"Fox-R|Fox-S|Fox-500|Fox-200"});
    DATA.put("United", new String[]{
"",
"",
"T1800|TX1800|TX3000|MX1200|C2000"});
    DATA.put("Selis", new String[]{
"",
"",
"E-Max|E-Max Dual Lithium|Agats|Go Plus"});
    DATA.put("Uwinfly", new String[]{
"",
"",
"T3|T3 Pro|T5|T60|N9|N9 Pro|D8"});
    DATA.put("Yadea", new String[]{
"",
"",
"G6|E8S Pro|T9|Velax|Minio|Oris"});
    DATA.put("Aima", new String[]{
"",
"",
"Mileo|Q7|Big Bear|Adora"});
    DATA.put("NIU", new String[]{
"",
"",
"NQi|NQi Sport|NQi GTS|Gova 03|Gova F600"});
    // From here on each brand sits on one line, with the same three-element layout as above.
    DATA.put("Segway", new String[]{"", "", "E110L|E200P"});
    DATA.put("Smoot", new String[]{"", "", "Tempur|Zuzu"});
    DATA.put("Charged", new String[]{"", "", "Anoa|Rimau|Maleo"});
    DATA.put("Electrum", new String[]{"", "", "H5|H3"});
    DATA.put("Ilectra", new String[]{"", "", "ALVA One|ALVA Cervo"});
    DATA.put("ION Mobility", new String[]{"", "", "M1-S"});
    DATA.put("Davigo", new String[]{"", "", "Dragon|Space|Forza|Gora|F90"});
    DATA.put("Rakata", new String[]{"", "", "S9|X5|NX3|NX8"});
    DATA.put("Greentech", new String[]{"", "", "Aero|Scood|VP|Unity|New VP"});
    DATA.put("Exotic", new String[]{"", "", "Sterato|Vito|Sprinter|Mizone|Whizz"});
    // Exotic and Pacific share several model names, but lookups start from the brand, so each list
    // is returned only for its own key.
    DATA.put("Pacific", new String[]{"", "", "Sterato|Vito|Whizz|Mizone"});
    DATA.put("Goda", new String[]{"", "", "Golden|Golden Raptor|Golden Eagle"});
    DATA.put("Sunra", new String[]{"", "", "Robo-S|Dream|Legend|Future"});
    DATA.put("Enine", new String[]{"", "", "V5|V8|M1"});
    DATA.put("Tangkas", new String[]{"", "", "Eagle|P6|E6|V8"});
    DATA.put("Quest", new String[]{"", "", "Atom|Atom Alpha"});
    DATA.put("BF Goodrich", new String[]{"", "", "D1|V7|Q7"});
    DATA.put("Tomida", new String[]{"", "", "M1|T3"});
    DATA.put("Maka", new String[]{"", "", "Cavalry"});
    }
}
