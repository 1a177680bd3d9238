package com.miui.providers.weather;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 2130837504;
    }

    public static final class string {
        public static final int app_label = 2130903040;
        public static final int aqi_quality_index_break = 2130903048;
        public static final int aqi_quality_index_dangerous = 2130903046;
        public static final int aqi_quality_index_good = 2130903042;
        public static final int aqi_quality_index_hazardous = 2130903047;
        public static final int aqi_quality_index_light_pollution = 2130903044;
        public static final int aqi_quality_index_moderate = 2130903043;
        public static final int aqi_quality_index_pure = 2130903041;
        public static final int aqi_quality_index_unhealthy = 2130903045;
        public static final int view_indexes_wind_unit = 2130903049;
    }

    public static final class array {
        public static final int weather_indexes_uv_level = 2130968577;
        public static final int weather_type = 2130968576;
        public static final int wind_direction = 2130968578;
    }
}
