/*
 * Keeps a fixed lookup table of Egyptian cities as two parallel arrays that share one index, so
 * callers pick a city by position and read its name and coordinates from the same slot; count()
 * gives the number of slots.
 */
package com.jalbevan.mawaqit;

/**
 * Static table of 26 Egyptian cities with display name and lat/lon.
 *
 * Names are Arabic. COORDS[i] holds {latitude, longitude} for NAMES[i].
 */
public final class Cities {

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static members.
     */
    private Cities() {}

    /**
     * Order matters here: an index into this array selects the same city's pair in COORDS, so any
     * insertion or reorder must be mirrored there.
     */
    public static final String[] NAMES = {
        "المنيا",       // Minya
        "أسيوط",         // Asyut
        "القاهرة",        // Cairo
        "الجيزة",         // Giza
        "الإسكندرية",     // Alexandria
        "طنطا",          // Tanta
        "المنصورة",      // Mansoura
        "الزقازيق",      // Zagazig
        "بنها",          // Banha
        "دمنهور",        // Damanhur
        "كفر الشيخ",     // Kafr el-Sheikh
        "دمياط",         // Damietta
        "بورسعيد",       // Port Said
        "الإسماعيلية",     // Ismailia
        "السويس",        // Suez
        "الفيوم",        // Fayoum
        "بني سويف",      // Beni Suef
        "سوهاج",         // Sohag
        "قنا",           // Qena
        "الأقصر",         // Luxor
        "أسوان",          // Aswan
        "الغردقة",        // Hurghada
        "شرم الشيخ",      // Sharm el-Sheikh
        "مرسى مطروح",      // Marsa Matruh
        "العريش",        // El-Arish
        "الطور",         // El-Tor
    };

    /**
     * Values are decimal degrees, with positive meaning north and east; for example, index 2
     * yields 30.0444 north and 31.2357 east.
     */
    public static final double[][] COORDS = {
        {28.0919, 30.7581}, // Minya
        {27.1809, 31.1837}, // Asyut
        {30.0444, 31.2357}, // Cairo
        {30.0131, 31.2089}, // Giza
        {31.2001, 29.9187}, // Alexandria
        {30.7865, 31.0004}, // Tanta
        {31.0409, 31.3785}, // Mansoura
        {30.5877, 31.5020}, // Zagazig
        {30.4660, 31.1830}, // Banha
        {31.0341, 30.4682}, // Damanhur
        {31.1107, 30.9388}, // Kafr el-Sheikh
        {31.4165, 31.8133}, // Damietta
        {31.2653, 32.3019}, // Port Said
        {30.5965, 32.2715}, // Ismailia
        {29.9668, 32.5498}, // Suez
        {29.3084, 30.8428}, // Fayoum
        {29.0661, 31.0994}, // Beni Suef
        {26.5591, 31.6957}, // Sohag
        {26.1551, 32.7160}, // Qena
        {25.6872, 32.6396}, // Luxor
        {24.0889, 32.8998}, // Aswan
        {27.2579, 33.8116}, // Hurghada
        {27.9158, 34.3300}, // Sharm el-Sheikh
        {31.3543, 27.2373}, // Marsa Matruh
        {31.1316, 33.7984}, // El-Arish
        {28.2410, 33.6222}, // El-Tor
    };

    /**
     * Counts NAMES only, so valid indexes run from 0 to count() - 1, here 0 to 25, while COORDS
     * stays the same length.
     */
    public static int count() { return NAMES.length; }
}
