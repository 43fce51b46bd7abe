package com.larvalabs.flow;

import com.larvalabs.flow.weather.WorldWeatherOnlineInfo;

import java.util.HashMap;

/**
 * Utility methods dealing with weather.
 */
public class WeatherUtils {

    /**
     * Day icons keyed by condition code. Codes from different numbering schemes share this one
     * map, so a key used by two schemes keeps whichever put runs last in the static block. It is
     * filled once during class initialization and only read afterwards.
     */
    private static HashMap<Integer,Integer> iconMap = new HashMap<Integer, Integer>();

    /**
     * Night replacements, consulted only when the same code is also present in iconMap. A code
     * added here without a day entry is never returned.
     */
    private static HashMap<Integer,Integer> iconMapNight = new HashMap<Integer, Integer>();

    static {
        // Day icons
        iconMap.put(0, R.drawable.ic_weather__0005s_0005_31); // tornado
        iconMap.put(1, R.drawable.ic_weather__0003s_0002_22); // storm thunderstorm
        iconMap.put(2, R.drawable.ic_weather__0005s_0005_31); // hurricane
        iconMap.put(3, R.drawable.ic_weather__0004s_0005_25); // severe thunder
        iconMap.put(4, R.drawable.ic_weather__0003s_0002_22); // thunderstorms
        iconMap.put(5, R.drawable.ic_weather__0003s_0000_24); // mixed rain and snow
        iconMap.put(6, R.drawable.ic_weather__0003s_0000_24); // mixed rain and sleet
        iconMap.put(7, R.drawable.ic_weather__0003s_0000_24); // mixed snow and sleet
        iconMap.put(8, R.drawable.ic_weather__0003s_0001_23); // drizzle
        iconMap.put(9, R.drawable.ic_weather__0003s_0001_23); // freezing drizzle
        iconMap.put(10, R.drawable.ic_weather__0003s_0000_24); // freezing rain
        iconMap.put(11, R.drawable.ic_weather__0002s_0000_18); // light rain
        iconMap.put(12, R.drawable.ic_weather__0002s_0000_18); // heavy rain
        iconMap.put(13, R.drawable.ic_weather__0003s_0001_23); // snow flurries
        iconMap.put(14, R.drawable.ic_weather__0003s_0001_23); // light snow showers
        iconMap.put(15, R.drawable.ic_weather__0004s_0004_26); // blowing snow
        iconMap.put(16, R.drawable.ic_weather__0003s_0001_23); // snow
        iconMap.put(17, R.drawable.ic_weather__0003s_0001_23); // hail
        iconMap.put(18, R.drawable.ic_weather__0003s_0001_23); // sleet
        iconMap.put(19, R.drawable.ic_weather__0002s_0004_14); // dust
        iconMap.put(20, R.drawable.ic_weather__0001s_0005_7); // foggy
        iconMap.put(21, R.drawable.ic_weather__0000s_0001_5); // haze
        iconMap.put(22, R.drawable.ic_weather__0002s_0003_15); // smoky
        iconMap.put(23, R.drawable.ic_weather__0004s_0003_27); // blustery
        iconMap.put(24, R.drawable.ic_weather__0004s_0003_27); // windy
        iconMap.put(25, R.drawable.ic_weather__0003s_0001_23); // cold
        iconMap.put(26, R.drawable.ic_weather__cloudy); // cloudy
        iconMap.put(27, R.drawable.ic_weather__0001s_0002_10); // mostly cloudy  (night)
        iconMap.put(28, R.drawable.ic_weather__0000s_0002_4); // mostly cloudy
        iconMap.put(29, R.drawable.ic_weather__0001s_0002_10); // partly cloudy  (night)
        iconMap.put(30, R.drawable.ic_weather__0000s_0003_3); // partly cloudy
        iconMap.put(31, R.drawable.ic_weather__0001s_0003_9); // clear (night)
        iconMap.put(32, R.drawable.ic_weather__0000s_0005_1); // sunny
        iconMap.put(33, R.drawable.ic_weather__0001s_0003_9); // fair (night)
        iconMap.put(34, R.drawable.ic_weather__0000s_0004_2); // fair
        iconMap.put(35, R.drawable.ic_weather__0003s_0005_19); // mixed rain and hail
        iconMap.put(36, R.drawable.ic_weather__0006s_0005_37); // hot
        iconMap.put(37, R.drawable.ic_weather__0003s_0004_20); // isolated thunderstorms
        iconMap.put(38, R.drawable.ic_weather__0003s_0004_20); // scattered thunderstorms
        iconMap.put(39, R.drawable.ic_weather__0003s_0004_20); // scattered thunderstorms
        iconMap.put(40, R.drawable.ic_weather__0002s_0000_18); // scattered showers
        iconMap.put(41, R.drawable.ic_weather__0003s_0001_23); // heavy snow
        iconMap.put(42, R.drawable.ic_weather__0003s_0000_24); // scattered snow showers
        iconMap.put(43, R.drawable.ic_weather__0003s_0001_23); // heavy snow
        iconMap.put(44, R.drawable.ic_weather__0000s_0002_4); // partly cloudy
        iconMap.put(45, R.drawable.ic_weather__0003s_0003_21); // thundershowers
        iconMap.put(46, R.drawable.ic_weather__0003s_0000_24); // snow showers
        iconMap.put(47, R.drawable.ic_weather__0003s_0003_21); // isolated thundershowers

        iconMap.put(200, R.drawable.ic_weather__0003s_0002_22); // thunderstorm with light rain
        iconMap.put(201, R.drawable.ic_weather__0003s_0002_22); // thunderstorm with rain
        iconMap.put(202, R.drawable.ic_weather__0003s_0002_22); // thunderstorm with heavy rain
        iconMap.put(210, R.drawable.ic_weather__0003s_0002_22); // light thunderstorm
        iconMap.put(211, R.drawable.ic_weather__0003s_0002_22); // thunderstorm
        iconMap.put(212, R.drawable.ic_weather__0003s_0002_22); // heavy thunderstorm
        iconMap.put(221, R.drawable.ic_weather__0003s_0002_22); // ragged thunderstorm
        iconMap.put(230, R.drawable.ic_weather__0003s_0002_22); // thunderstorm with light drizzle
        iconMap.put(231, R.drawable.ic_weather__0003s_0002_22); // thunderstorm with drizzle
        iconMap.put(232, R.drawable.ic_weather__0003s_0002_22); // thunderstorm with heavy drizzle

        iconMap.put(300, R.drawable.ic_weather__0002s_0000_18); // light intensity drizzle
        iconMap.put(301, R.drawable.ic_weather__0002s_0000_18); // drizzle
        iconMap.put(302, R.drawable.ic_weather__0002s_0000_18); // heavy intensity drizzle
        iconMap.put(310, R.drawable.ic_weather__0002s_0000_18); // light intensity drizzle rain
        iconMap.put(311, R.drawable.ic_weather__0002s_0000_18); // drizzle rain
        iconMap.put(312, R.drawable.ic_weather__0002s_0000_18); // heavy intensity drizzle rain
        iconMap.put(313, R.drawable.ic_weather__0002s_0000_18); // shower rain and drizzle
        iconMap.put(314, R.drawable.ic_weather__0002s_0000_18); // heavy shower rain and drizzle
        iconMap.put(321, R.drawable.ic_weather__0002s_0000_18); // shower drizzle

        iconMap.put(500, R.drawable.ic_weather__0002s_0000_18); // light rain
        iconMap.put(501, R.drawable.ic_weather__0002s_0000_18); // moderate rain
        iconMap.put(502, R.drawable.ic_weather__0002s_0000_18); // heavy intensity rain
        iconMap.put(503, R.drawable.ic_weather__0002s_0000_18); // very heavy rain
        iconMap.put(504, R.drawable.ic_weather__0002s_0000_18); // extreme rain
        iconMap.put(511, R.drawable.ic_weather__0002s_0000_18); // freezing rain
        iconMap.put(520, R.drawable.ic_weather__0002s_0000_18); // light intensity shower rain
        iconMap.put(521, R.drawable.ic_weather__0002s_0000_18); // shower rain
        iconMap.put(522, R.drawable.ic_weather__0002s_0000_18); // heavy intensity shower rain
        iconMap.put(531, R.drawable.ic_weather__0002s_0000_18); // ragged shower rain

        iconMap.put(600, R.drawable.ic_weather__0003s_0001_23); // light snow
        iconMap.put(601, R.drawable.ic_weather__0003s_0001_23); // snow
        iconMap.put(602, R.drawable.ic_weather__0003s_0001_23); // heavy snow
        iconMap.put(611, R.drawable.ic_weather__0003s_0001_23); // sleet
        iconMap.put(612, R.drawable.ic_weather__0003s_0001_23); // shower sleet
        iconMap.put(615, R.drawable.ic_weather__0003s_0000_24); // light rain and snow
        iconMap.put(616, R.drawable.ic_weather__0003s_0000_24); // rain and snow
        iconMap.put(620, R.drawable.ic_weather__0003s_0000_24); // light shower snow
        iconMap.put(621, R.drawable.ic_weather__0003s_0000_24); // shower snow
        iconMap.put(622, R.drawable.ic_weather__0003s_0000_24); // heavy shower snow

        iconMap.put(701, R.drawable.ic_weather__0000s_0001_5); // mist
        iconMap.put(711, R.drawable.ic_weather__0002s_0003_15); // smoke
        iconMap.put(721, R.drawable.ic_weather__0000s_0001_5); // haze
        iconMap.put(731, R.drawable.ic_weather__0002s_0004_14); // sand, dust whirls
        iconMap.put(741, R.drawable.ic_weather__0001s_0005_7); // fog
        iconMap.put(751, R.drawable.ic_weather__0002s_0004_14); // sand
        iconMap.put(761, R.drawable.ic_weather__0002s_0004_14); // dust
        iconMap.put(762, R.drawable.ic_weather__0002s_0004_14); // volcanic ash
        iconMap.put(771, R.drawable.ic_weather__0004s_0003_27); // squalls
        iconMap.put(781, R.drawable.ic_weather__0005s_0005_31); // tornado

        iconMap.put(800, R.drawable.ic_weather__0000s_0005_1); // sunny
        // Night entries exist only for 800, 801, 802, 113 and 116. Every other code shows its day
        // icon even at night.
        iconMapNight.put(800, R.drawable.ic_weather__0001s_0003_9); // clear (night)
        iconMap.put(801, R.drawable.ic_weather__0000s_0003_3); // partly cloudy day
        iconMapNight.put(801, R.drawable.ic_weather__0001s_0002_10); // partly cloudy night
        iconMap.put(802, R.drawable.ic_weather__0000s_0002_4); // a bit cloudy day
        iconMapNight.put(802, R.drawable.ic_weather__0001s_0002_10); // a bit cloudy night
        iconMap.put(803, R.drawable.ic_weather__cloudy); // broken clouds
        iconMap.put(804, R.drawable.ic_weather__cloudy); // overcast clouds

        iconMap.put(903, R.drawable.ic_weather__0003s_0001_23); // cold
        iconMap.put(904, R.drawable.ic_weather__0006s_0005_37); // hot
        iconMap.put(961, R.drawable.ic_weather__0004s_0005_25); // severe thunder
        iconMap.put(962, R.drawable.ic_weather__0004s_0005_25); // storm

        // World Weather Online codes; some of these overwrite entries above
        iconMap.put(395, R.drawable.ic_weather__0003s_0001_23); 
        iconMap.put(392, R.drawable.ic_weather__0003s_0001_23); 
        iconMap.put(389, R.drawable.ic_weather__0003s_0002_22); 
        iconMap.put(386, R.drawable.ic_weather__0003s_0002_22); 
        iconMap.put(377, R.drawable.ic_weather__0003s_0001_23); 
        iconMap.put(374, R.drawable.ic_weather__0003s_0001_23); 
        iconMap.put(371, R.drawable.ic_weather__0003s_0001_23); 
        iconMap.put(368, R.drawable.ic_weather__0003s_0001_23); 
        iconMap.put(365, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(362, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(359, R.drawable.ic_weather__0002s_0000_18);
        iconMap.put(356, R.drawable.ic_weather__0002s_0000_18);
        iconMap.put(353, R.drawable.ic_weather__0002s_0000_18);
        iconMap.put(350, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(338, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(335, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(332, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(329, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(326, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(323, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(320, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(317, R.drawable.ic_weather__0003s_0000_24);
        // 314, 311 and 302 were set to ic_weather__0002s_0000_18 in the drizzle group above.
        // Because these puts run later, those codes now resolve to ic_weather__0003s_0000_24.
        // Reordering the blocks would change that result.
        iconMap.put(314, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(311, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(308, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(305, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(302, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(299, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(296, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(293, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(284, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(281, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(266, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(263, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(260, R.drawable.ic_weather__0001s_0005_7);
        iconMap.put(248, R.drawable.ic_weather__0001s_0005_7);
        // Replaces the earlier 230 entry (ic_weather__0003s_0002_22), so 230 now gives
        // ic_weather__0003s_0001_23.
        iconMap.put(230, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(227, R.drawable.ic_weather__0003s_0001_23);
        // Same key and same drawable as the thunderstorm group above, so this put leaves 200
        // unchanged.
        iconMap.put(200, R.drawable.ic_weather__0003s_0002_22);
        iconMap.put(185, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(182, R.drawable.ic_weather__0003s_0000_24);
        iconMap.put(179, R.drawable.ic_weather__0003s_0001_23);
        iconMap.put(176, R.drawable.ic_weather__0002s_0000_18);
        iconMap.put(143, R.drawable.ic_weather__0001s_0005_7);
        iconMap.put(122, R.drawable.ic_weather__cloudy);
        iconMap.put(119, R.drawable.ic_weather__cloudy);
        iconMap.put(116, R.drawable.ic_weather__0000s_0002_4);
        // The night override for 116 takes effect only because 116 also has a day entry on the
        // line above.
        iconMapNight.put(116, R.drawable.ic_weather__0001s_0002_10);
        iconMap.put(113, R.drawable.ic_weather__0000s_0005_1);
        iconMapNight.put(113, R.drawable.ic_weather__0001s_0003_9);
    }

    /**
     * Returns the drawable resource id for the weather icon for the given condition or if not found, returns
     * a default cloudy icon.
     *
     */
    public static int getIcon(int conditionCode, String serviceSpecifiedIcon) {
        // conditionCode is looked up in the single shared table whatever scheme it comes from.
        // serviceSpecifiedIcon is used only to choose between the day and night icons, and a null
        // value means day.
        Util.log("Getting icon for weather condition code " + conditionCode);

        // Check to see if this is an entry where we specify a night-time override.
        boolean useNightOverrideIfAvail = false;
        // Any icon string whose last character is "n" counts as night, as does one ending with the
        // World Weather Online night postfix. For example, an icon string of "xn" with code 800
        // returns ic_weather__0001s_0003_9.
        if (serviceSpecifiedIcon != null && (serviceSpecifiedIcon.endsWith("n") || serviceSpecifiedIcon.endsWith(WorldWeatherOnlineInfo.getNightWeatherIconPostfix()))) {
            useNightOverrideIfAvail = true;
        }
        // The day map is checked first, so the night map can only refine a known code and never
        // adds new ones. Every stored value is a non-null resource id, so get() after
        // containsKey() cannot unbox null.
        if (iconMap.containsKey(conditionCode)) {
            // With code 801 and a night icon this returns ic_weather__0001s_0002_10. With code 804
            // and a night icon there is no night entry, so it falls back to ic_weather__cloudy.
            if (useNightOverrideIfAvail && iconMapNight.containsKey(conditionCode)) {
                Util.log("Weather icon using night time override icon.");

                return iconMapNight.get(conditionCode);
            } else {
                return iconMap.get(conditionCode);
            }
        } else {
            // Unknown codes, such as negative numbers or gaps like 48 or 999, get this fallback
            // whatever the night flag. It is the same drawable as codes 28, 44, 802 and 116 by
            // day.
            return R.drawable.ic_weather__0000s_0002_4;
        }
    }

}
