// Stand-in for the unavailable yweathergetter4a library (Yahoo weather), written from the app's calls.
package zh.wang.android.apis.yweathergetter4a;

public class WeatherInfo {

    private final String currentTempF;
    private final String currentText;

    public WeatherInfo(String currentTempF, String currentText) {
        this.currentTempF = currentTempF;
        this.currentText = currentText;
    }

    public String getCurrentTempF() {
        return currentTempF;
    }

    public String getCurrentText() {
        return currentText;
    }
}
