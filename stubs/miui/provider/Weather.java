/*
 * Stand-in for the platform framework's miui.provider.Weather, which no registry serves. It holds
 * only what WeatherProvider reads: the CONTENT_URI of each kind of data, the URI that the provider
 * itself serves for it.
 */
package miui.provider;

import android.net.Uri;

public final class Weather {
    public static final class SelectedCity {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/selected_city");
    }

    public static final class LocalWeather {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/weather");
    }

    public static final class Widget {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/widget");
    }

    public static final class DLCityMetaData {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/dlcitymetadata");
    }

    public static final class AQIInfo {
        public static final Uri CONTENT_URI = Uri.parse("content://weatherinfo/aqi");
    }

    public static final class AlertInfo {
        public static final Uri CONTENT_URI = Uri.parse("content://weatherinfo/alert");
    }

    public static final class RawInfo {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/raw");
    }

    public static final class WeatherBaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/all_weather");
    }

    public static final class DailyWeather {
        public static final Uri CONTENT_URI = Uri.parse("content://weather/daily_weather");
    }
}
