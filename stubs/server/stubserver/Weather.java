/*
 * Replacement server, weather part: OpenWeatherMap's current-weather call, answered with the
 * conditions of the nearest place in data/weather.tsv, in the requested units.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

class Weather {

    // columns: name, lat, lon, temp, temp_min, temp_max (degrees Celsius), id, main, description, icon
    static Map<String, Object> current(File table, double lat, double lon, String units) throws IOException {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] c = line.split("\t");
            double distance = distanceKm(lat, lon, Double.parseDouble(c[1]), Double.parseDouble(c[2]));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        Map<String, Object> main = new LinkedHashMap<String, Object>();
        main.put("temp", convert(Double.parseDouble(best[3]), units));
        main.put("temp_min", convert(Double.parseDouble(best[4]), units));
        main.put("temp_max", convert(Double.parseDouble(best[5]), units));
        Map<String, Object> weather = new LinkedHashMap<String, Object>();
        weather.put("id", Integer.parseInt(best[6]));
        weather.put("main", best[7]);
        weather.put("description", best[8]);
        weather.put("icon", best[9]);
        // Only name, main and weather are filled in; the real current-weather answer also has
        // fields such as coord, wind and cod, and its main also holds pressure and humidity.
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("name", best[0]);
        answer.put("main", main);
        answer.put("weather", new Object[]{weather});
        return answer;
    }

    static double convert(double celsius, String units) {
        if ("imperial".equals(units)) {
            return Math.round((celsius * 9 / 5 + 32) * 100) / 100.0;
        } else if ("metric".equals(units)) {
            return celsius;
        }
        return Math.round((celsius + 273.15) * 100) / 100.0;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
